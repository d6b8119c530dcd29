/*
 * Runs a file-transfer or post-processing node of an execution graph. execute walks the node's
 * destination-to-source map, copies pairs whose hosts are both local right away, and stores every
 * other pair as a pending transfer record. At most ten TransferOp objects work through those
 * records at a time. Each TransferOp connects through the connection manager or a session status
 * subscriber, pulls or sends its file, reports progress, and on finishing calls
 * removeActiveTransfer, which starts the next record. FileSizeChecker replies raise the byte total
 * used by progress events, and transfersDone finishes the node once nothing is pending.
 */
package execution.command;

import data.LoopIterator;
import data.URL;
import data.file.SceneFile;

import entity.dao.FileTransferDAO;
import entity.ram.FileTransferRAM;

import execution.ExecutionGraph;
import execution.ExecutionManager;
import execution.SchedulerCommand;
import execution.event.ExecutionListener;
import execution.fileTransfer.FileTransferEngine;
import execution.node.ExecutableNode;
import execution.node.ExecutionNode;
import execution.node.FileTransferNode;
import execution.node.PostProcessingNode;
import execution.status.StatusSubscriber;
import execution.status.StatusSubscriberListener;
import execution.status.StatusSubscriberManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import network.ConnectionManager;
import network.NetworkAdapter;
import network.PLConnection;
import network.net.CommunicatorInfo;
import network.net.DirListing;
import network.net.FileCheck;
import network.net.FileTransferProgress;
import network.net.ProblemReply;

import pipeline.Constants;

import server.util.SudoCopy;

import util.FileCopier;

public class FileTransferExecuteNodeCommand extends SchedulerCommand {

    /**
     * The session id and node name are the keys under which FileTransferDAO stores this command's
     * transfer records.
     */
    public FileTransferExecuteNodeCommand(ExecutionNode execNode, LoopIterator iterator,
            FileTransferEngine ftEngine, ExecutionListener execListener,
            ExecutionManager executionManager, boolean usePrivilegeEscalation) {
        super(execNode, execListener, null, iterator);
        // Any other node type is rejected here, so the later casts to FileTransferNode or
        // PostProcessingNode always hold.
        if (!(execNode instanceof FileTransferNode) && !(execNode instanceof PostProcessingNode)) {
            throw new IllegalArgumentException("Only FileTransferNodes and PostProcessingNodes are allowed (Given node " + execNode.getName());
        }
        
        this.ftEngine = ftEngine;
        this.executionManager = executionManager;
        ssManager = StatusSubscriberManager.getStatusSubscriberManager();
        sessionId = execNode.getSessionId();
        fileNodeName = execNode.getName();
        this.usePrivilegeEscalation = usePrivilegeEscalation;
        actualTotalBytesSoFar = 0;
        totalTransferSize = 0;
        lastEventSentTime = 0;
        transferFiles = new HashMap<URL, URL>();
        duplicateFiles = new HashMap<URL, URL>();
                
        sceneFiles = new LinkedList<SceneFile>();
        // Both are synchronized wrappers because TransferOp callbacks read them without holding
        // the command's lock, for example pendingTransfers.size() in netTransferProgress.
        pendingTransfers = Collections.synchronizedList(new LinkedList<FileTransferRAM>());
        activeTransfers = Collections.synchronizedMap(new HashMap<TransferOp, FileTransferRAM>());
        fileSizeCheckers = new HashSet<FileSizeChecker>();
    }

    /**
     * Holds the command's lock while it queues, so a transfer that ends meanwhile waits in
     * removeActiveTransfer and counts the files queued after it before it completes the node.
     */
    @Override
    public synchronized void execute() {
        Map<URL, URL> transferMap = null;
        boolean isAllParentsDone = true;
        // A post-processing node counts its parents as the graph nodes whose child names include
        // it, and checks that every one of them is complete.
        if (!(execNode instanceof FileTransferNode)) { // post processing node
            PostProcessingNode ppn = (PostProcessingNode) execNode;
            transferMap = ppn.getFileTransferMap();
            ExecutionGraph graph = ppn.getGraph();
            for (ExecutionNode en : graph.getNodes()) {
                if (!en.getChildrenNames().contains(ppn.getName())) {
                    // if en is not a parent of ppn
                    continue;
                }
                // Each parent is cast to ExecutableNode so that isComplete can be read.
                ExecutableNode enode = (ExecutableNode) en;
                if (!enode.isComplete()) {
                    isAllParentsDone = false;
                    break;
                }
            }
            // A linked node with nothing to move completes at once. With a total of 0 and no
            // pending records, sendTransferEvent passes its check because 0 + 0 >= 0, and it
            // reports 0 of 0.
            if (transferMap.isEmpty() && ppn.isLinked()) {
                if (isAllParentsDone) {
                    sendTransferEvent(totalTransferSize, null, null, 1);
                }
                execNode.fireInstanceCompleteEvent(null, 0, 0);
                return;
            }  
        } else {
            transferMap = ((FileTransferNode) execNode).getFileTransferMap();
        }

        boolean hasError = false;
        // Keys are destinations and values are sources, so several destinations can name the same
        // source.
        for (URL destURL : transferMap.keySet()) {
            if (!continueRunning) {
                break;
            }

            URL srcURL = transferMap.get(destURL);
            if (srcURL == null) {
                // Assume that this file has already been downloaded
                continue;
            }

            String src_host = srcURL.getHost();
            String dest_host = destURL.getHost();
            if (PLConnection.isLocal(src_host) && PLConnection.isLocal(dest_host)) {
                // The local total is computed on the first local pair only. If the local sources
                // sum to zero bytes, it is computed again for each later local pair.
                if (totalTransferSize == 0) {
                    calculateLocalTotalBytes(transferMap);
                }

                if(!copyLocally(srcURL, destURL)){
                    hasError = true;
                }
                File f = new File(srcURL.getPath());
                // hasError never resets, so after one failed copy the later local copies still run
                // but report no progress.
                if (isAllParentsDone && !hasError) {
                    increaseTransferProgress(getFileSize(f), srcURL, destURL, 1);
                }
            } else {
                // Each non-local end gets a checker whose size reply adds to totalTransferSize, so
                // the estimate grows while transfers are running.
                if (!PLConnection.isLocal(srcURL.getHost())){
                    FileSizeChecker fsc = new FileSizeChecker(srcURL);
                    fileSizeCheckers.add(fsc);
                }
                if (!PLConnection.isLocal(destURL.getHost())){
                    FileSizeChecker fsc = new FileSizeChecker(destURL);
                    fileSizeCheckers.add(fsc);
                }

                // A repeated source is not transferred twice. Given {d1→s, d2→s}, with d1 reached
                // first in HashMap order, d1 is queued and transferFiles maps s to d1, while
                // duplicateFiles maps d2 to d1 for a later local copy.
                if (transferFiles.containsKey(srcURL)) {
                    URL transferredDstURL = transferFiles.get(srcURL);
                    duplicateFiles.put(destURL, transferredDstURL);
                } else {
                    // addPendingTransfer returns false only when the transfer engine has stopped,
                    // and then no more pairs are queued.
                    if (!addPendingTransfer(srcURL, destURL)) {
                        break; // breaking out because fileTranferEngine has stopped
                    }
                    transferFiles.put(srcURL, destURL);
                }
            }
        }
        
        // A failed local copy ends the node through the listener and skips the instance-complete
        // event.
        if(hasError){
            execListener.nodeComplete(execNode.createEntityRequest(iterator));
            return;
        }

//       if all parentNodes are Completed and pendingTransfers is empty, send instance complete 
        if (isAllParentsDone && pendingTransfers.isEmpty()) {
            execNode.fireInstanceCompleteEvent(null, 0, 0);
        }


    }

    /**
     * Starts TransferOps for pending records in list order, working from a snapshot of the list.
     * It skips records that are already active or have a null URL, and it stops at ten active ops
     * or when the engine is not running. Creating a TransferOp is what starts the work, since its
     * constructor asks for a connection.
     */
    private synchronized void  updateActiveTransfers() {
        List<FileTransferRAM> fileTransfers  = new LinkedList<FileTransferRAM> ();
        fileTransfers.addAll(pendingTransfers);
        int index = 0;
        while (activeTransfers.size() < MAX_ACTIVE_TRANSFERS && index < fileTransfers.size()) {
            FileTransferRAM ft = fileTransfers.get(index++);
            if(activeTransfers.containsValue(ft)){
                continue;
            }
            URL srcURL = ft.getSrcURL();
            URL dstURL = ft.getDstURL();
            if (srcURL == null || dstURL == null) {
                continue;
            }
            if(!ftEngine.isRunning()){
                break;
            }
            TransferOp op = new TransferOp(srcURL, dstURL, this);
            activeTransfers.put(op, ft);
        }
    }

    /**
     * Deletes the stored record of a finished or failed op, drops it from the pending list, and
     * refills the free slot. An unknown op only triggers the refill.
     */
    private synchronized void removeActiveTransfer(TransferOp op) {
        FileTransferRAM fileTransfer = activeTransfers.remove(op);
        if(fileTransfer != null){
            FileTransferDAO.delete(fileTransfer.getId());
            pendingTransfers.remove(fileTransfer);
        }
        
        updateActiveTransfers();
    }

    /**
     * The record is stored through the DAO before it enters the pending list, and it is removed
     * from both in removeActiveTransfer or stop.
     */
    private synchronized boolean addPendingTransfer(URL srcURL, URL destURL) {
        if(!ftEngine.isRunning()){ // in case the ftEngine is stopped before this happens
            return false;
        }
        FileTransferRAM fileTransfer = FileTransferDAO.add(sessionId, fileNodeName, srcURL, destURL);
        pendingTransfers.add(fileTransfer);
        
        updateActiveTransfers();
        return true;
    }

    /**
     * Sums the sizes of sources for pairs whose hosts are both local. It sleeps for one second at
     * most once per call, when a source is missing, to allow for network filesystem delay. A
     * source still missing after that adds nothing.
     */
    private void calculateLocalTotalBytes(Map<URL, URL> transferMap) {
        boolean waited = false;

        for (URL destURL : transferMap.keySet()) {
            URL srcURL = transferMap.get(destURL);
            if (srcURL != null && PLConnection.isLocal(srcURL.getHost()) && PLConnection.isLocal(destURL.getHost())) {
                // get file size
                File f = new File(srcURL.getPath());
                if (!f.exists() && !waited) { // wait for nfs latency
                    try {
                        Thread.sleep(1000);
                        waited = true;
                    } catch (Exception e) {
                    }
                }
                if (f.exists()) {
                    totalTransferSize += getFileSize(f);
                }
            }
        }
    }

    /**
     * The event is sent before the running total grows, so it reports the previous total plus this
     * amount.
     */
    private void increaseTransferProgress(long bytesTransferred, URL origSrcURL, URL origDstURL, int retryCount) {
        sendTransferEvent(bytesTransferred, origSrcURL, origDstURL, retryCount);
        actualTotalBytesSoFar += bytesTransferred;

    }

    private void sendTransferEvent(long bytesTransferred, URL origSrcURL, URL origDstURL, int retryCount) {
        long currentTime = System.currentTimeMillis();
        // Events are throttled to one per second, except an event that brings the running total
        // to or past totalTransferSize. For example, with a total of 500 bytes, 300 done and 200
        // just transferred, the event goes out regardless.
        if (currentTime - lastEventSentTime > 1000 || actualTotalBytesSoFar + bytesTransferred >= totalTransferSize) {
            // The event's total is raised when actual bytes exceed the estimate, so the reported
            // progress never passes the total; the estimate itself grows only by the checked sizes,
            // which may come after the files. While a file is still moving the total stays above
            // what has moved, so the client shows the staging until the last file is in.
            execNode.fireTransferEvent(iterator, actualTotalBytesSoFar + bytesTransferred, Math.max(totalTransferSize,
                    actualTotalBytesSoFar + bytesTransferred + (pendingTransfers.isEmpty() ? 0 : 1)));
            // The timestamp moves only when an event is actually sent, so skipped events do not
            // delay the next one.
            lastEventSentTime = currentTime;
        }
    }
    
    /**
     * With privilege escalation the copy runs as the user mapped from the node's username, and an
     * exit status of 0 counts as success. The sudoCopy field is set only during that copy so that
     * stop can interrupt it. Without escalation the source must exist and be readable, and
     * FileCopier must return true.
     */
    private boolean copyLocally(URL src, URL dst){
        boolean success = true;
        if(usePrivilegeEscalation){
            String username = Constants.getMappedUser(execNode.getUsername());
            sudoCopy = new SudoCopy(username, src.getPath(), dst.getPath());
            success = (sudoCopy.doCopy() == 0);
            sudoCopy = null;
        } else {
            File f = new File(src.getPath());
            if (f.exists() && f.canRead() && FileCopier.copy(src.getPath(), dst.getPath())) {
            } else{
                // todo: log error
                success = false;
            }
        }        
        if (!success){
            String errMsg = "Unable to copy: src=" + src.getPath() + ", dest=" + dst.getPath();            
            execNode.fireErrorEvent(null, -1, errMsg, new Exception(), true);
        }
        return success;
    }

    @Override
    public void stop() {
        // Cleared here and checked by the loops in execute, netDirListing, netTransferProgress and
        // DuplicateFilesCopier, which then stop queueing or copying.
        continueRunning = false;
        
        if(sudoCopy != null)sudoCopy.stopCopy();
        // clean up pending transfers
        while (true) {
            List<FileTransferRAM> fileTransfers  = new ArrayList<FileTransferRAM> ();
            fileTransfers.addAll(pendingTransfers);
            for(FileTransferRAM ft: fileTransfers){
                FileTransferDAO.delete(ft.getId());
                pendingTransfers.remove(ft);
            }
            if(pendingTransfers.isEmpty()) break;
        }
        
        // The active ops are copied before being stopped, and each one cancels its download by
        // communicator id and destination path.
        List<TransferOp> activeTransferOps  = new LinkedList<TransferOp> ();
        activeTransferOps.addAll(activeTransfers.keySet());
        for(TransferOp op : activeTransferOps){
            op.stopTransfer();
        }
        activeTransfers.clear();
    }

    /**
     * Works recursively: a file gives its length, and a directory gives the sum of its children.
     * An empty or unlistable directory gives 0. For example, a folder holding a 10-byte file and a
     * subfolder with a 5-byte file gives 15.
     */
    public long getFileSize(File file) {
        if (file.isFile()) {
            return file.length();
        }

        File[] children = file.listFiles();
        if (children == null || children.length == 0) {
            return 0;
        }
        long size = 0;
        for (File f : children) {
            size += getFileSize(f);
        }
        return size;
    }
    private SudoCopy sudoCopy = null;
    private boolean continueRunning = true;
    
    private final StatusSubscriberManager ssManager;
    private final FileTransferEngine ftEngine;
    private final ExecutionManager executionManager;
    /**
     * Maps each running op to its stored record. removeActiveTransfer deletes that record, and
     * updateActiveTransfers keeps the map at no more than MAX_ACTIVE_TRANSFERS entries.
     */
    private final Map<TransferOp, FileTransferRAM> activeTransfers;
    private final List<FileTransferRAM> pendingTransfers;
    private final Set<FileSizeChecker> fileSizeCheckers;
    /**
     * Maps each source to the first destination queued for it, so that later repeats of the source
     * can be recognised.
     */
    private Map<URL, URL> transferFiles;
    /**
     * Maps each extra destination to the destination that already receives the same source.
     * DuplicateFilesCopier copies between them locally.
     */
    private Map<URL, URL> duplicateFiles;
    private List<SceneFile> sceneFiles;
    /**
     * An estimate of all bytes to move. It is raised by calculateLocalTotalBytes and by
     * FileSizeChecker replies, and sendTransferEvent reads it as the progress total.
     */
    private long totalTransferSize;
    private final String sessionId;
    private final String fileNodeName;
    private final boolean usePrivilegeEscalation;
    private long actualTotalBytesSoFar;
    private long lastEventSentTime;
    private final int MAX_ACTIVE_TRANSFERS = 10;

    /**
     * Asks the host holding a path for its size. A client path waits for the session's status
     * subscriber, and any other host goes through the connection manager. The reply adds the size
     * to totalTransferSize and removes the checker from fileSizeCheckers.
     */
    private class FileSizeChecker extends NetworkAdapter implements StatusSubscriberListener {

        private String commId = null;
        private URL pathURL;
        private StatusSubscriber client;

        public FileSizeChecker(URL pathurl) {
            pathURL = pathurl;
            boolean isClientSource = pathurl.getHost().equals(URL.CLIENT);

            if (isClientSource) {
                ssManager.addListener(this, sessionId);
            } else {
                String host = pathurl.getHost();
                int port = pathurl.getPort();

                ConnectionManager cm = ConnectionManager.getConnectionManager();
                cm.getConnection(host, port, null, null, this);
            }
        }

        @Override
        public void netFoundConnection(String commId, CommunicatorInfo commInfo) {
            // As in TransferOp, a one-character id is not taken as a connection, so no size is
            // requested.
            if(commId.length() != 1){
                // wait until the connection is actually established and get commId from cm
                this.commId = commId;
                getFileSize();
            }
        }

        public void getFileSize() {
            executionManager.getRemoteFileSize(pathURL, commId, this);
        }

        @Override
        public void netFileCheckResponse(FileCheck fileCheck) {
            totalTransferSize += fileCheck.length();
            synchronized(fileSizeCheckers){
                fileSizeCheckers.remove(this);
            }
        }

        @Override
        public void statusSubscriberAdded(StatusSubscriber subscriber) {
            client = subscriber;
            commId = client.communicatorId;
            getFileSize();
        }

        @Override
        public void statusSubscriberRemoved(StatusSubscriber subscriber) {
            // Only the subscriber this checker used is forgotten, so its communicator id is not
            // reused.
            if(subscriber.equals(client)){
                // should delete this file size checker
                commId = null;
                client = null;
            }

        }
    }

    /**
     * Moves one source to one destination and frees its slot when it finishes, fails for good, or
     * turns into per-file transfers for a directory.
     */
    private class TransferOp extends NetworkAdapter implements StatusSubscriberListener {

        public TransferOp(URL srcURL, URL dstURL, FileTransferExecuteNodeCommand ftExecNodeCommand) {
            origSrcURL = srcURL;
            origDstURL = dstURL;
            commId = null;
            retryCount = 0;

            // Client sources, and client destinations of a local source, wait for a status
            // subscriber. When the source is localhost and the destination is not, the file is
            // sent to the destination host; otherwise it is pulled from the source host.
            isClientSource = srcURL.getHost().equals(URL.CLIENT);
            // Example: a source on localhost and a destination on host B gives a local source, so
            // the file is sent to B. A remote source with a localhost destination is pulled from
            // the source host.
            isLocalSource = (srcURL.getHost().equals("localhost") && !dstURL.getHost().equals("localhost"));

            // create the connection
            if (isClientSource || (isLocalSource && dstURL.getHost().equals(URL.CLIENT))) {
                ssManager.addListener(this, sessionId);
            } else {
                // fileSource is the host which is the pipeline server
                // that we want to get the file from or put file to
                String host = srcURL.getHost();
                int port = srcURL.getPort();
                // For a send, the connection goes to the destination's host and port instead of
                // the source's.
                if (isLocalSource) {
                    host = dstURL.getHost();
                    port = dstURL.getPort();
                }

                ConnectionManager cm = ConnectionManager.getConnectionManager();
                cm.getConnection(host, port, null, null, this);
            }
        }

        /**
         * A local source is sent with the owner taken from the connection info. Otherwise the
         * remote file is requested. Both calls pass this op as the listener for replies.
         */
        public void getFile(boolean increaseCount) {
            if(!ftEngine.isRunning()){
                return; // in case the ftEngine is stopped before this happens
            }
            
            if(increaseCount || retryCount == 0){
                retryCount ++;
            }
            retryCount++;
            
            if (isLocalSource) { // send file
                executionManager.sendRemoteFile(origSrcURL, origDstURL, this.fileOwner, commId, true, this);
            } else {
                executionManager.getRemoteFile(origSrcURL, origDstURL, commId, true, this);
            }
        }

        @Override
        public void netDirListing(DirListing dirListing) {
            // A directory transfer answers with paired source and sink paths, and the sink list
            // must be at least as long as the source list. Each pair is queued as its own transfer
            // to the host and port of the original destination, and this op then frees its slot.
            Iterator<String> srcIter = dirListing.source.iterator();
            Iterator<String> dstIter = dirListing.sink.iterator();

            while (srcIter.hasNext()) {
                String srcPath = srcIter.next();
                URL srcURL = new URL();
                srcURL.setProtocol("pipeline");
                srcURL.setHost(origSrcURL.getHost());
                srcURL.setPort(origSrcURL.getPort());
                srcURL.setPath(srcPath);

                String dstPath = dstIter.next();
                URL dstURL = new URL();
                dstURL.setProtocol("pipeline");
                dstURL.setHost(origDstURL.getHost());
                dstURL.setPort(origDstURL.getPort());
                dstURL.setPath(dstPath);

                // Stops queueing when the engine or the command has stopped, and the remaining
                // listed pairs are then dropped.
                if (!addPendingTransfer(srcURL, dstURL) || !continueRunning) {
                    break;
                }
            }
            // The directory op gives up its slot and its stored record, and the per-file records
            // queued above take over the free slots.
            removeActiveTransfer(this);
            ssManager.removeListener(this, sessionId);
        }

        @Override
        public void netFoundConnection(String commId, CommunicatorInfo commInfo) {
            if(commId.length() != 1){
                // authorized connection
                // wait until the connection is actually established and get commId from cm
                this.commId = commId;
                // The username from the connection info becomes the owner passed when sending a
                // local source.
                if (commInfo != null) {
                    fileOwner = commInfo.getUsername();
                }
                getFile(false);
            } else {
                // no connection to that host (a name of no server, or one not reached): the
                // transfer fails, as a module on an unreachable server does
                URL remote = isLocalSource ? origDstURL : origSrcURL;
                execNode.fireErrorEvent(null, -1, "Unable to reach " + remote.getHost() + ":" + remote.getPort()
                        + " to transfer " + origSrcURL, new Exception(), true);
            }
        }

        @Override
        public void netOpFailed(ProblemReply reply) {
            
            // for meta data files (which should end with .prov) indicate an error that we should ignore
            boolean isProvenanceFile = origSrcURL.getPath().endsWith(".prov");
            
            if (isProvenanceFile) {
                // the transfer is dropped; the node still completes once nothing is pending.
                removeActiveTransfer(this);
                // If the dropped file was the last pending one, transfersDone still finishes the
                // node.
                if (pendingTransfers.isEmpty()) {
                    transfersDone();
                }
                return;
            }
            String problem = reply.getProblem();
            
            // A missing source on a local node is retried up to five times, with a five-second
            // sleep on the callback thread each time. On the sixth such failure the count is 5,
            // and the failure falls through to the error handling below.
            if ("source file does not exist".equals(problem) && execNode.isLocal() && (retryNFSDelayCount < 5)) {
                // retry this file a few times in case of latency 
                try{
                    Thread.sleep(5000);
                } catch(Exception e){
                    
                }
                retryNFSDelayCount++;
                getFile(true);
                return;      
            } 
            
            
            System.err.println("Problem staging for " + sessionId + ":" + fileNodeName);
            System.err.println(reply);
            // The slot and stored record are freed before the retry decision, so the next pending
            // record can start meanwhile.
            removeActiveTransfer(this);

            boolean success = true;
            if ("invalid communicator id".equals(problem)) {
                // A stale communicator id is retried only while retryCount is below 3. After that
                // the failure is reported as an error event.
                if (retryCount < 3) {
                    System.out.println("TransferOp::netOpFailed Retrying file request");
                    commId = null;
                    // A client source, or a client destination of a local source, cannot reconnect
                    // through the connection manager; it is requested again when a subscriber is
                    // added.
                    if (!isClientSource && !(isLocalSource && origDstURL.getHost().equals(URL.CLIENT))) {
                        ConnectionManager cm = ConnectionManager.getConnectionManager();
                        URL remote = isLocalSource ? origDstURL : origSrcURL;
                        cm.getConnection(remote.getHost(), remote.getPort(), null, null, this);
                    }
                } else {
                    success = false;
                }
            } else {
                success = false;
            }
            if (!success) {
                String errMsg = "Unable to transfer file: " + reply.toString();
                execNode.fireErrorEvent(null, -1, errMsg, new Exception(), true);
            }
        }

        @Override
        public void netTransferProgress(FileTransferProgress progress) {
            int numPendingTransfers = -1;

                numPendingTransfers = pendingTransfers.size();
                // Partial progress sends a throttled event while records are pending. Once the
                // reported bytes equal the total size, the op finishes below.
                if ((!progress.getBytesTransfered().equals(progress.getTotalSize())) && numPendingTransfers != 0) { 
                    sendTransferEvent(progress.getBytesTransfered(), origSrcURL, origDstURL, retryCount);
                } else {
                    if (progress.getBytesTransfered().equals(progress.getTotalSize())) {

                        // add scene and reference files to ftQueue and create SceneObj for each scene file added
                        if (progress.getFilePath().endsWith(".scene") && execNode instanceof FileTransferNode && ((FileTransferNode) execNode).isViewer()) {
                            SceneFile sf = new SceneFile(origSrcURL, origDstURL);
                            Map<URL, URL> refFiles = sf.getRefFromScene();
                            if (refFiles != null && refFiles.size() > 0) {                                
                                sceneFiles.add(sf);
                                for (Map.Entry<URL, URL> entry : refFiles.entrySet()) {
                                    URL source = entry.getKey();
                                    URL dest = entry.getValue();
                                    FileSizeChecker fsc = new FileSizeChecker(source);
                                    fileSizeCheckers.add(fsc);
                                    if (!continueRunning) {
                                        break;
                                    }
 
                                    if (transferFiles.containsKey(source)) {
                                        URL transferredDstURL = transferFiles.get(source);
                                        duplicateFiles.put(dest, transferredDstURL);
                                        continue;
                                    }
                                    if(!addPendingTransfer(source, dest)){
                                        break; // breaking because the file transfer engine stopped
                                    }
                                    transferFiles.put(source, dest);
                                }
                            } 
                        }
                    }
                    // The slot is freed before the count is read again, so the count reflects the
                    // files still left, including references just queued. Example: with 2 pending,
                    // removing this op leaves 1, progress is added, and the node is not done yet.
                    removeActiveTransfer(this);
                    if (numPendingTransfers > 0) {
                        numPendingTransfers = pendingTransfers.size(); // get remaining number
                        increaseTransferProgress(progress.getTotalSize(), origSrcURL, origDstURL, retryCount);
                    }

                    // Zero here means this op was the last pending one (or none were pending when
                    // the progress arrived), so the node finishes.
                    if (numPendingTransfers == 0) {
                        transfersDone();
                    }
                    
                    ssManager.removeListener(this, execNode.getSessionId());
                }
        }

        /**
         * Rewrites remote references in any collected scene files first. A post-processing node
         * then completes at once. A file transfer node starts a duplicate copier unless the node
         * already reports its transferring as done.
         */
        private void transfersDone() {
            if(sceneFiles.size() > 0){
                for (SceneFile sf: sceneFiles) {
                    sf.replaceRemoteRef();
                }
            }
            if (execNode instanceof FileTransferNode) {
                if (!((FileTransferNode) execNode).getTransferringDone()) {
                    DuplicateFilesCopier dfc = new DuplicateFilesCopier();
                    dfc.start();
                }
            } else {
                execNode.fireInstanceCompleteEvent(null, 0, 0);
            }
        }

        public class DuplicateFilesCopier extends Thread {

            @Override
            public void run() {

                // Copies each extra destination from the destination already holding the same
                // source, and adds the copied size to the progress. The node is marked done after
                // the loop, including when the loop stops early.
                for (URL dstURL : duplicateFiles.keySet()) {
                    if (!continueRunning) {
                        break;
                    }

                    FileCopier.copy(duplicateFiles.get(dstURL).getPath(), dstURL.getPath());
                    File f = new File(dstURL.getPath());
                    increaseTransferProgress(FileTransferExecuteNodeCommand.this.getFileSize(f), origSrcURL, origDstURL, retryCount);
                }

                ((FileTransferNode) execNode).setTransferringDone(true);

            }
        }

        @Override
        public void statusSubscriberAdded(StatusSubscriber subscriber) {
            // A client-side transfer starts once the session's subscriber appears, using its
            // communicator id.
            client = subscriber;
            commId = client.communicatorId;
            getFile(false);
        }

        @Override
        public void statusSubscriberRemoved(StatusSubscriber subscriber) {
            // Only this op's own subscriber is forgotten. A later statusSubscriberAdded supplies a
            // new id and requests the file again.
            if(subscriber.equals(client)){
                commId = null;
                client = null;
            }
        }
        
        /**
         * The download is cancelled by communicator id and destination path, which is how stop
         * reaches each active op.
         */
        public void stopTransfer(){
             executionManager.stopFileDownload(commId, origDstURL.getPath());            
        }
        private final URL origSrcURL;
        private final URL origDstURL;
        private String commId;
        private int retryCount;
        /**
         * Counts the missing-file retries in netOpFailed and starts at 0, separately from
         * retryCount.
         */
        private int retryNFSDelayCount;
        private final boolean isClientSource;
        private final boolean isLocalSource;
        private String fileOwner;
        private StatusSubscriber client;
    }
}
