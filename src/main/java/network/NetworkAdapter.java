/*
 * Implements every NetworkListener callback as an empty method, so a listener can extend this
 * class and override only the events it cares about. Events it does not override are received and
 * ignored without any effect, and the class is abstract so it is never used without a subclass.
 */
package network;

import java.util.List;

import network.net.CommunicatorInfo;
import network.net.ConnectionStatus;
import network.net.DirListing;
import network.net.FileCheck;
import network.net.FileTransferProgress;
import network.net.ProblemReply;

/**
 * A NetworkListener that does nothing; subclasses override the calls they want.
 */
public abstract class NetworkAdapter implements NetworkListener {
    @Override
    public void netConnectionStatus(ConnectionStatus cs) {
    }

    @Override
    public void netTransferProgress(FileTransferProgress cs) {
    }

    @Override
    public void netOpFailed(ProblemReply cs) {
    }

    @Override
    public void netFileCheckResponse(FileCheck fcr) {
    }

    @Override
    public void netConnectionsList(List<CommunicatorInfo> communicatorInfos) {
    }

    @Override
    public void netFoundConnection(String communicatorID, CommunicatorInfo info) {
    }

    @Override
    public void netDirListing(DirListing dl) {
    }
}
