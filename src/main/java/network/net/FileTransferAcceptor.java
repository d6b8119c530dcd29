/*
 * Callback contract through which a file transfer communicator reports connection status changes,
 * transfer progress and problems to its owner; FileTransferCommunicator forwards all of its events
 * to one implementation.
 */
package network.net;

/**
 * The interface for any wanting to receieve the generic Acceptor methods back 
 * from the Communicator on a few events.
 */
public interface FileTransferAcceptor {
    /**
     * Method call by the Communicator to notify the server of a change in 
     * the connection status of a Communicator.
     * @param fileTransferCommunicator
     * @param communicatorUUID
     * @param connectionStatus
     */
    void communicatorConnectionStatus(FileTransferCommunicator fileTransferCommunicator, String communicatorUUID, ConnectionStatus connectionStatus);
    /**
     * Method call by the Communicator to notify the server of any 
     * file transfer progress for a given file transfer.
     * @param communicatorUUID
     * @param fileTransferProgress
     */
    void communicatorFileTransferProgress(String communicatorUUID, FileTransferProgress fileTransferProgress);
    
    /**
     * Reports a problem with its context; PipelineServer calls it with a null communicator when it
     * cannot open its server socket.
     */
    void communicatorProblemReply(FileTransferCommunicator communicator, String communicatorUUID, ProblemReply problemReply);
}
