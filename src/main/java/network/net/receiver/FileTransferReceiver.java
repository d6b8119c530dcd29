/*
 * Receives one file over the data stream and writes it to disk, reporting progress to the
 * communicator's FileTransferAcceptor. receive first reads the transfer parameters. When running
 * as a server with privilege escalation, it redirects the write to a staging file. It then checks
 * that the target is writable and copies length-prefixed blocks until fileLength bytes have
 * arrived. A staged file is copied into place as its owner and the staging directory is removed.
 * Failures are reported both locally through communicatorProblemReply and to the peer through
 * sendProblemReply.
 */
package network.net.receiver;

import data.PreferencesConstants;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Map;

import network.net.Communicator;
import network.net.DataObject;
import network.net.FileHelper;
import network.net.FileTransferAcceptor;
import network.net.FileTransferProgress;
import network.net.ProblemReply;

import pipeline.Constants;
import pipeline.Preferences;

import util.NativeCalls;

public class FileTransferReceiver extends AbstractReceiver {
	
	private DataInputStream    dataInputStream = null;
	
	private Communicator generalCommunicator   = null;
	
	private String communicatorID = null;
	
	/**
	 * Size of the read buffer; a block larger than this is read in several pieces.
	 */
	private int packetSize = -1;
	
	private FileTransferAcceptor acceptor      = null;
	
	private Preferences prefs;
	
	/**
	 * Constructor
	 * @param dataInputStream
	 * @param generalCommunicator
	 * @param communicatorID
	 * @param packetSize
	 */
	public FileTransferReceiver( DataInputStream dataInputStream, 
								 Communicator generalCommunicator, 
								 String communicatorID, 
								 int packetSize ) {
		
		this.dataInputStream    = dataInputStream;
		this.generalCommunicator= generalCommunicator;
		this.communicatorID     = communicatorID;
		this.packetSize         = packetSize;
		
		// The communicator passed in must also implement FileTransferAcceptor, or construction
		// fails with ClassCastException.
		this.acceptor           = (FileTransferAcceptor)generalCommunicator;
		
		this.prefs = Preferences.getPreferences();
	}
	
	/**
	 * Receives the send file command 
	 * @param parameterMapping
	 */
	@Override
	public void receive(Map<String, DataObject> parameterMapping) {
		
		String uuid = null;
		boolean updateFlag = true;
		String destLocation = null;
		long fileLength = 0;
		String fileOwner = null;
		String finalDest = null;
		File tempDir = null;
		
		try {
			
			DataObject uuidObject = parameterMapping.get( "uuid" );
			uuid = uuidObject.getValue();
			
			DataObject updateFlagObject = parameterMapping.get( "update" );
			updateFlag = Boolean.parseBoolean(updateFlagObject.getValue());
			
			DataObject destLocationObject = parameterMapping.get( "destinationLocation" );
			destLocation = destLocationObject.getValue();
			
			DataObject fileLengthObject = parameterMapping.get( "fileLength" );
			fileLength = Long.parseLong(fileLengthObject.getValue());
			
			DataObject fileOwnerObject = parameterMapping.get( "fileowner" );
			fileOwner = fileOwnerObject.getValue();
			// On a server the sender's owner name is translated through Constants.getMappedUser
			// before any later use.
			if(fileOwner != null && Constants.isServer()) {
				fileOwner = Constants.getMappedUser(fileOwner);
			}
		}
		catch( Exception ex ) {
			
			// A missing parameter or an unparsable number lands here; uuid is still null if its
			// own entry was the one missing.
			ex.printStackTrace();
			
			this.generalCommunicator.communicatorProblemReply( uuid, 
				new ProblemReply( ProblemReply.IO_EXCEPTION, ex.toString(), uuid ) );
			
			this.generalCommunicator.sendProblemReply( uuid, ProblemReply.IO_EXCEPTION, ex.toString() );
			
			return;
		}
				
		if(fileOwner != null && fileOwner.trim().length()>0 ) {

			if(Constants.isServer()) {
				
				// Staging applies only on a non-Windows server, with a non-blank owner and the
				// privilege escalation preference set to true.
				boolean usePrivilegeEscalation = Boolean.parseBoolean( prefs.getPref( PreferencesConstants.KEY_UsePrivilegeEscalation ))
												 && !Constants.isWindows;
				
				if(usePrivilegeEscalation){
					// finalDest becomes non-null only in this branch, and that later selects the
					// copy-into-place step.
					finalDest = destLocation;
					File finalDestFile = new File(finalDest);

					if(!finalDestFile.getParentFile().exists()){
						// The missing parent directory is created as the file owner, so the later
						// copy, which runs as that owner, can write into it.
						NativeCalls.makeDir(finalDestFile.getParent(), fileOwner);
					}

					String cache = prefs.getPref( PreferencesConstants.KEY_TempFileLocation );
					String tmpdir = NativeCalls.generateTempDirServer(cache, true, fileOwner);

					tempDir = new File(tmpdir);

					// From here on destLocation names the staged file inside the temporary
					// directory, not the requested target. The writability check, the progress
					// reports and the write itself all use it.
					destLocation = tmpdir + "stagedFile";
				}
			}
		}
		
		// Checked before the output file is opened; on failure both sides are told and nothing is
		// written.
		if(!FileHelper.checkWritability(destLocation) ){
			
			this.generalCommunicator.communicatorProblemReply( uuid, 
					new ProblemReply( ProblemReply.UNABLE_TO_WRITE_TO_SINK, destLocation, uuid ) );
				
				this.generalCommunicator.sendProblemReply( uuid, ProblemReply.UNABLE_TO_WRITE_TO_SINK, destLocation );
				
				return;
		}
		
		File file = new File( destLocation );
		
		try {
			OutputStream fileOutputStream = new BufferedOutputStream(new FileOutputStream(file));
			
			FileTransferProgress ftp = 
				new FileTransferProgress( this.communicatorID, destLocation, 0L, fileLength );
			
			// An opening report at 0 bytes is always sent, whatever updateFlag says.
			this.acceptor.communicatorFileTransferProgress( uuid, ftp );
			
			long i = 0;
			int lengthRead;
			byte[] byteBuff = new byte[packetSize];
			// Starting at 0 makes the first block that does not finish the file report progress at
			// once.
			long lastUpdate = 0;
			
			// Wire format: an int block length followed by that many bytes, repeated until
			// fileLength bytes are counted. With fileLength 0 the loop never runs and an empty
			// file is left.
			while( i < fileLength ) {
				
				int nextBlock = dataInputStream.readInt();
				
				//check if error just occured (negative int = error)
				if( nextBlock < 0 ) {
					
					// A negative length means the sender hit an error. The partial file is closed
					// and deleted, and no problem reply is sent from here.
					fileOutputStream.close();
					file.delete();

					return;
				}
				else {
					
					for( int b=0 ; b<nextBlock ; b+= lengthRead ){
						
						// Reads at most one buffer at a time and never past the block. Example:
						// packetSize 4096 and a 10000-byte block give reads of up to 4096, 4096
						// and 1808 bytes.
						lengthRead = dataInputStream.read( byteBuff, 0, Math.min( byteBuff.length, nextBlock - b ) );
						fileOutputStream.write( byteBuff, 0, lengthRead );
						i += lengthRead;
					}
					
					//if total number of read bytes != total file length then report 
					//at most once every second
					if( updateFlag && i != fileLength && System.currentTimeMillis() - lastUpdate > 1000 ) {
						
						ftp = new FileTransferProgress( this.communicatorID, destLocation, i, fileLength );
						this.acceptor.communicatorFileTransferProgress( uuid, ftp );
						
						lastUpdate = System.currentTimeMillis();
					}
				}
			}
			
			// Flushed and closed before any copy, so the staged file is complete on disk.
			fileOutputStream.flush();
			fileOutputStream.close();
		
			if(finalDest!=null){
				Process cpProcess = null;
				try {
					// copy the staged file to its final place as the file owner
					cpProcess = Runtime.getRuntime().exec( new String[] { "sudo", "-u", fileOwner, "cp", "-r", destLocation, finalDest } );
					// Blocks until cp exits; a non-zero exit status is reported as unable to write
					// to sink.
					int rv = cpProcess.waitFor();
					if(rv!=0){
						this.generalCommunicator.communicatorProblemReply( uuid, 
								new ProblemReply( ProblemReply.UNABLE_TO_WRITE_TO_SINK, destLocation, uuid ) );

						this.generalCommunicator.sendProblemReply( uuid, ProblemReply.UNABLE_TO_WRITE_TO_SINK, finalDest );

					}

				} catch(Exception e) {
					this.generalCommunicator.communicatorProblemReply( uuid, 
							new ProblemReply( ProblemReply.UNABLE_TO_WRITE_TO_SINK, destLocation, uuid ) );

					this.generalCommunicator.sendProblemReply( uuid, ProblemReply.UNABLE_TO_WRITE_TO_SINK, finalDest);

				} finally{
					// Runs whether the copy succeeded or failed, and removes the whole staging
					// directory as the file owner.
					NativeCalls.deleteFile(tempDir, fileOwner);
				}
			}
			// The final report shows fileLength of fileLength even when the copy step reported a
			// problem; for a staged transfer its path is the staged file.
			ftp = new FileTransferProgress( this.communicatorID, file.getPath(), fileLength, fileLength );
			this.acceptor.communicatorFileTransferProgress( uuid, ftp );
			
		}
		catch ( Exception ex ) {
			
			this.generalCommunicator.communicatorProblemReply( uuid, 
					new ProblemReply( ProblemReply.IO_EXCEPTION, ex.toString(), uuid ) );
				
			this.generalCommunicator.sendProblemReply( uuid, ProblemReply.IO_EXCEPTION,"unknown" );
			
			// Any failure while opening, reading or writing removes the partly written file. The
			// peer gets "unknown" as detail, while the local report carries the exception text.
			file.delete();
		}
	}
}
