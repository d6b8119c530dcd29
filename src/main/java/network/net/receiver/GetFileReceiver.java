/*
 * Serves a request from the peer to fetch a path from this side. receive checks that the source
 * exists, is readable and is allowed by the Permission, then either describes a directory back to
 * the peer or starts a file send. Every refusal is answered with a ProblemReplySender queued on
 * the communicator. For a directory, the peer is first told to create the sink, then sent a
 * listing of the children with source and sink paths built in pairs.
 */
package network.net.receiver;

import java.io.DataOutputStream;
import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import network.net.Acceptor;
import network.net.Communicator;
import network.net.DataObject;
import network.net.FileHelper;
import network.net.ProblemReply;
import network.net.sender.GetDirListSender;
import network.net.sender.MkdirSender;
import network.net.sender.ProblemReplySender;
import network.net.sender.Sender;

import security.Permission;

public class GetFileReceiver extends AbstractReceiver {
	
	private final DataOutputStream dataOutputStream;
	
	private final Acceptor acceptor;
	
	private final Communicator communicator;
	
	private final Permission permission;
	
	public GetFileReceiver( final Communicator communicator, final Acceptor acceptor, final DataOutputStream dataOutputStream, Permission permission ) {
		
		this.communicator = communicator;
		this.dataOutputStream = dataOutputStream;
		this.acceptor = acceptor;
		this.permission = permission;
	}
	
	/**
	 * Receives the command
	 */
	@Override
	public void receive( Map<String, DataObject> parameterMapping ) {
		
		try {
			
			// A missing key throws NullPointerException, which is caught and printed, and a null
			// value returns early; neither sends any reply to the peer.
			DataObject uuidObject = parameterMapping.get( "uuid" );
			String uuid           = uuidObject.getValue();
			
			DataObject updateFlagObject = parameterMapping.get( "update" );
			boolean updateFlag = Boolean.parseBoolean(updateFlagObject.getValue());
			
			DataObject sourceObject = parameterMapping.get( "source" );
			String source           = sourceObject.getValue();
			
			DataObject sinkObject   = parameterMapping.get( "sink" );
			String sink             = sinkObject.getValue();
			
			DataObject separatorObject = parameterMapping.get( "fileSeparator" );
			// The separator used on the requesting side, needed because sink paths are built for
			// that side's file system.
			String senderSideFileSeparator = separatorObject.getValue();
			
			if( uuid == null || source == null ||
								sink == null || 
								senderSideFileSeparator == null ) {
				
				return;
			}
			
			// if the source file is a dir
			File file = new File( source );
			// The directory branch is tried first; existence, type and readability must all hold.
			if( file.exists() && file.isDirectory() 
							  && FileHelper.dirCanRead(source)) {
				
				if( this.permission.isFileAllowed( source ) ) {
					
					replyGetDir( uuid, source, sink, updateFlag, senderSideFileSeparator );
				}
				// permission denied - send problem reply
				else {
					Sender sender =
						new ProblemReplySender( this.communicator, this.acceptor, this.dataOutputStream, uuid, ProblemReply.INSUFFICIENT_PERMISSIONS, source );
					
					this.communicator.executeCommand( sender );
				}
			}
			// if the source file is a file
			else if( file.exists() && file.isFile() 
								   && FileHelper.fileCanRead(source) ) {
								
				if( this.permission.isFileAllowed( source ) ) {
					
					replyGetFile( uuid, source, sink, updateFlag, senderSideFileSeparator );
				}
				// permission denied - send problem reply
				else {
					Sender sender =
						new ProblemReplySender( this.communicator, this.acceptor, this.dataOutputStream, uuid, ProblemReply.INSUFFICIENT_PERMISSIONS, source );
					
					this.communicator.executeCommand( sender );
				}
			}
			// the source file doesnt exist - send problem reply
			else {
				
				// Also reached by an existing path that is neither a readable directory nor a
				// readable file, which is likewise reported as not existing.
				Sender sender = 
					new ProblemReplySender( this.communicator, this.acceptor, this.dataOutputStream, uuid, ProblemReply.SOURCE_FILE_DOES_NOT_EXISTS, source );
				
				this.communicator.executeCommand( sender );
			}
		}
		catch ( Exception ex ) {
			
			ex.printStackTrace();
		}
	}
	
	/**
	 * Build a command to get a dir
	 * @param uuid
	 * @param source
	 * @param sink
	 * @param updateFlag
	 * @param senderSideFileSeparator
	 */
	private void replyGetDir( String uuid, String source, 
							  String sink, boolean updateFlag, String senderSideFileSeparator ) {
		
		//add a file separator character if necessary
		String sourceFilePath = source;
		// Makes sure the source ends in a separator so child names can be appended directly.
		// Example: /data/in becomes /data/in/ where File.separator is '/'.
		if( !sourceFilePath.endsWith("\\\\") &&
			!sourceFilePath.endsWith("/") ) {
			
			sourceFilePath = sourceFilePath + File.separator;
		}
		
		// Queued before the listing, so the peer is asked to create the sink directory before it
		// gets the children.
		Sender mkdirSender = new MkdirSender( this.dataOutputStream, sink );
		this.communicator.executeCommand( mkdirSender );
		
		String sinkFilePath = sink;
		// Uses the peer's separator. Example: sink C:\out with separator \ gives C:\out\, so child
		// a.txt maps to C:\out\a.txt while its source is /data/in/a.txt.
		if( !sinkFilePath.endsWith(senderSideFileSeparator) ) {
			
			sinkFilePath += senderSideFileSeparator;
		}
		
		List<String> sinkList = new LinkedList<String>();
		List<String> sourceList = new LinkedList<String>();
		
		long listingSize = 0;
		
		// Only direct children are listed; a subdirectory appears as a single entry.
		String[] children = new File(source).list();
		 
		for( String child : children ) {
			
			String sourcePath = sourceFilePath + child;
			String sinkPath = sinkFilePath + child;
			
			sourceList.add( sourcePath );
			sinkList.add( sinkPath );
			
			File childFile = new File( sourcePath );
			// listingSize adds up only regular child files, so subdirectory contents are not
			// counted. Example: files of 100 and 250 bytes plus one subdirectory give 350.
			if( childFile.isFile() )
				listingSize += childFile.length();
		}
			
		Sender sender = new GetDirListSender( this.dataOutputStream, uuid, sink, sourceList, sinkList, listingSize );
		
		this.communicator.executeCommand( sender );	
	}
	
	/**
	 * Run a send file command
	 * @param uuid
	 * @param source
	 * @param sink
	 * @param updateFlag
	 * @param senderSideFileSeparator
	 */
	private void replyGetFile( String uuid, String source, 
						       String sink, boolean updateFlag, String senderSideFileSeparator ) {
		
		File file = new File(source);
		// Checked again, so a path that is now a directory is still answered with a listing;
		// otherwise the communicator sends the file.
		if( file.isDirectory() && FileHelper.dirCanRead(source)){
			
			replyGetDir( uuid, source, sink, updateFlag, senderSideFileSeparator );
		}
		else {
		
			//Run the send file command
			communicator.sendFile( uuid, source, sink, updateFlag );
		}		
	}
}
