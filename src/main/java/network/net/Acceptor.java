/*
 * Declares the callbacks through which communicators and pipeline servers report their events to
 * one receiver. Most callbacks pass the Communicator or PipelineServer that raised the event along
 * with a uuid, so the receiver can tell which connection or request each event concerns. File
 * transfer progress carries only the uuid. Message transfers and mkdir requests carry the user
 * name instead of a uuid.
 */
package network.net;

import messaging.Message;

/**
 * The interface for any wanting to receive the events of the general communicators and the
 * pipeline servers: messages, file checks, problems, progress, statuses and listings.
 */
public interface Acceptor {

	void communicatorMessageTransfer(Communicator communicator, Message message, String username);

	void communicatorFileCheck(Communicator communicator, String uuid, FileCheck fileCheck);

	void communicatorProblemReply(Communicator communicator, String uuid, ProblemReply problemReply);

	void communicatorFileTransferProgress(String uuid, FileTransferProgress fileTransferProgress);

	void pipelineServerBirth(PipelineServer pipelineServer, String uuid);

	void pipelineServerDeath(PipelineServer pipelineServer, String uuid);

	void communicatorConnectionStatus(Communicator communicator, String uuid, ConnectionStatus connectionStatus);

	void communicatorMkdir(Communicator communicator, String path, String userName);

	void communicatorDirListing(Communicator communicator, String uuid, DirListing dirListing);
}
