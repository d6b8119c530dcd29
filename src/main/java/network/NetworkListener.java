/*
 * Declares a callback interface for receiving network results; each method takes one kind of
 * network.net value object, covering connection state, transfer progress, failures, file checks,
 * directory listings and known connections.
 */
package network;

import java.util.List;

import network.net.CommunicatorInfo;
import network.net.ConnectionStatus;
import network.net.DirListing;
import network.net.FileCheck;
import network.net.FileTransferProgress;
import network.net.ProblemReply;

public interface NetworkListener {
    public void netConnectionStatus(ConnectionStatus cs);
    public void netTransferProgress(FileTransferProgress cs);
    public void netOpFailed(ProblemReply cs);
    public void netFileCheckResponse(FileCheck fcr);
    public void netConnectionsList(List<CommunicatorInfo> communicatorInfos);
    public void netFoundConnection(String communicatorID,CommunicatorInfo info);
    public void netDirListing(DirListing dl);
}
