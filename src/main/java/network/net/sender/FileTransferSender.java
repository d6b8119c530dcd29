/*
 * Streams one file to the peer over the file-transfer connection taken from the general
 * communicator. It first sends a length-prefixed fileTransfer XML header, then the content as a
 * series of int-length-prefixed chunks. Progress is reported to the acceptor at the start, at most
 * once a second while updateFlag is set, and at the end. A large .out, .error or .meta file in a
 * directory ending in streams is sent truncated: the first 3 MiB, a warning frame, then the last
 * 256 bytes. stopFileTransfer sets a flag that send checks before fetching the connection and
 * before every chunk.
 */
package network.net.sender;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import network.net.Communicator;
import network.net.DataObject;
import network.net.FileHelper;
import network.net.FileTransferAcceptor;
import network.net.FileTransferCommunicator;
import network.net.FileTransferProgress;
import network.net.ProblemReply;
import network.net.XMLProtocolGenerator;

import util.TransferProgressCalculator;

public class FileTransferSender extends AbstractSender
{
	/**
	 * 1024 * 1024 * 3 = 3,145,728 bytes of head sent from a truncated stream file.
	 */
	private static final long STREAM_MAX_FILE_LENGTH = 1024 * 1024 * 3;
	/**
	 * Size of the tail, in bytes, sent after the warning for a truncated stream file.
	 */
	private static final long STREAM_ENDING_LENGTH = 256;

	/**
	 * Set by stopFileTransfer and polled by send. Once it is set, a transfer in progress ends with
	 * a -1 length frame.
	 */
	private boolean shouldStop = false;
	private Communicator generalCommunicator = null;
	private String communicatorID = null;
	private String source = null;
	private String destLocation = null;
	private int packetSize = -1;
	private String uuid = null;
	private Boolean updateFlag = false;
	
	private FileTransferAcceptor acceptor = null;
	private File file = null; 
	
	private String fileOwner = null;
	private long fileLength = 0;
	
	public FileTransferSender(Communicator communicator,String communicatorID,int packetSize,String source,String destLocation,String fileOwner,String uuid,boolean updateFlag)
	{
		this.generalCommunicator = communicator;
		this.communicatorID = communicatorID;
		this.source = source;
		this.destLocation = destLocation;
		this.uuid = uuid;
		this.packetSize = packetSize;
		this.updateFlag = updateFlag;
		// The same Communicator object also serves as the FileTransferAcceptor that receives
		// progress and problem reports.
		this.acceptor = communicator;
		this.file = new File(source);
		// The length is captured once here. The no-argument generateXML instead re-reads
		// file.length() when it is called.
		this.fileLength = file.length();
		this.fileOwner = fileOwner;
	}
	
	public void stopFileTransfer()
	{
		shouldStop = true;
	}
	
	public boolean stoped()
	{
		return shouldStop;
	}
	
	public String getDestLocation()
	{
		return destLocation;
	}
	
	public String getSource()
	{
		return source;
	}
	
	public void send()
	{
		if (shouldStop)
		{
			return;
		}
		
		// An unreadable source returns without any progress or problem report.
		if (!FileHelper.fileCanRead(source))
		{
			return;
		}
		
		FileTransferCommunicator ftc = null;
		try
		{
			// getFileCommunicator can throw InterruptedException. In that case ftc is still null
			// when the problem reply is sent.
			ftc = generalCommunicator.getFileCommunicator();
		}
		catch(InterruptedException ex)
		{
			ex.printStackTrace();
			ProblemReply pr = new ProblemReply("ioException",ex.toString(),communicatorID);
			acceptor.communicatorProblemReply(ftc,uuid, pr);
			return;
		}
		
		DataOutputStream dataOutputStream = ftc.getDataOutputStream();
		if (shouldStop)
		{
			return;
		}
		
		InputStream fileInputStream = null;
		try
		{
			fileInputStream = new BufferedInputStream(new FileInputStream(file));			
		
			String path = file.getPath();
			FileTransferProgress ftp = new FileTransferProgress(communicatorID,path,0L,fileLength);
			ftp.setSrcPath(file.getPath());
			ftp.setDestPath(destLocation);
			
			acceptor.communicatorFileTransferProgress(uuid,ftp);
			
			String xml = null;
			
			String warningMsg = null;
			long skipLength = 0;
			int warningMsgLength = 0;
			
			// Large stream output files are sent truncated: the beginning, a warning text and the last bytes
			if (
					(file.getParent().endsWith("streams"))
					&&
					(source.endsWith(".out") || source.endsWith(".error") || source.endsWith(".meta"))
					&&
					(fileLength > (STREAM_MAX_FILE_LENGTH + STREAM_ENDING_LENGTH))
			)
			{
				skipLength = (fileLength - STREAM_MAX_FILE_LENGTH - STREAM_ENDING_LENGTH) ;
			
	            warningMsg = "\n\n\n"
	          		+ "######################################################################\n"
	          		+ "#             W A R N I N G                                             \n"
	          		+ "######################################################################\n"
	          		+ "#\n"
	          		+ "# This file is too large for displaying in this window ("+ TransferProgressCalculator.getSizeString(fileLength) + ").\n"
	          		+ "# Pipeline is displaying only the beginning (see above) and" + "\n"
	          		+ "# the end (see below) of the actual file." + "\n"
	          		+ "#\n"
	          		+ "# For more details, please access the file on server (see path below)." + "\n"
	          		+ "#\n"
	          		+ "######################################################################\n"
	          		+ "\n\n\n";
	            
	            // The header length counts warning characters, while the frame below sends
	            // warningMsg.getBytes(). The two match only when every character encodes to one
	            // byte.
	            warningMsgLength = warningMsg.length();
	            xml = generateXML(STREAM_MAX_FILE_LENGTH + warningMsgLength + STREAM_ENDING_LENGTH);
			}
						
			if (xml == null)
			{
				xml = generateXML();
			}
		
			byte xmlBytes[] = xml.getBytes();
	
			dataOutputStream.writeInt(xmlBytes.length);
			dataOutputStream.flush();
			dataOutputStream.write(xmlBytes);
			dataOutputStream.flush();
			
			xml = null;
			xmlBytes = null;
	
			// numPackets counts whole packets only; any remainder is sent after the loop. For
			// example, fileLength 10,000 with packetSize 4096 gives 2 packets, then a 1808-byte
			// last frame.
			int numPackets = (int)(fileLength/packetSize);
			if (skipLength > 0)
			{
				// The packet that reaches the end of the head is sent short, so it is in the loop.
				numPackets = (int)((STREAM_MAX_FILE_LENGTH + packetSize - 1) / packetSize);
			}
			byte byteBuff[] = new byte[packetSize];
			
			long lastUpdate = 0;
			
			boolean skipped = false;
			
			boolean lastPacketSent = false;
			for (int i = 1; i<=numPackets; i++)
			{
				if (shouldStop)
				{		
					// A length of -1 tells the receiver the transfer was cancelled. The file is
					// closed and no final progress is sent.
					dataOutputStream.writeInt(-1);
					dataOutputStream.flush();
					fileInputStream.close();
					return;
				}
				
				// offset is the position just past chunk i. The cast to long keeps i * packetSize
				// from overflowing int on large files.
				long offset = (long)i * packetSize;
				
				int chunkLength = packetSize;
				if (skipLength > 0 && offset > STREAM_MAX_FILE_LENGTH)
				{
					// Shortens the chunk that crosses the head's end. With packetSize 5000, packet
					// 630 has offset 3,150,000, so chunkLength = 3,145,728 - 3,145,000 = 728, and
					// offset is clamped to 3,145,728.
					chunkLength = (int)(STREAM_MAX_FILE_LENGTH - (offset - packetSize));
					offset = STREAM_MAX_FILE_LENGTH;
				}
				dataOutputStream.writeInt(chunkLength);
				dataOutputStream.flush();
	
				// Reads at most chunkLength bytes into the shared buffer; the number actually read
				// is not checked.
				fileInputStream.read(byteBuff, 0, chunkLength);
				
				dataOutputStream.write(byteBuff, 0, chunkLength);
				dataOutputStream.flush();
								
				// Runs once, when the head is complete. It sends the warning frame, skips the
				// middle, sends the 256-byte tail frame, then leaves the loop.
				if (!skipped && (skipLength > 0) && (offset >= STREAM_MAX_FILE_LENGTH ))
				{
					dataOutputStream.writeInt(warningMsgLength);
					dataOutputStream.flush();
					
					dataOutputStream.write(warningMsg.getBytes());
					dataOutputStream.flush();
					
					long remainingSkip = skipLength;
					// skip may move past fewer bytes than asked, so it repeats until skipLength is
					// consumed or no progress is made.
					while (remainingSkip > 0)
					{
						long skippedNow = fileInputStream.skip(remainingSkip);
						if (skippedNow <= 0)
						{
							break;
						}
						remainingSkip -= skippedNow;
					}
					
					dataOutputStream.writeInt((int)STREAM_ENDING_LENGTH);
					dataOutputStream.flush();
					byte lastByteBuff[] = new byte[(int)STREAM_ENDING_LENGTH];
					fileInputStream.read(lastByteBuff);
					fileInputStream.close();
					
					dataOutputStream.write(lastByteBuff);
					dataOutputStream.flush();
					
					// Marks the tail as sent, so the remainder step after the loop does not send a
					// second final frame.
					lastPacketSent = true;
					break;
				}

				// lastUpdate starts at 0, so the first packet always reports. After that, reports
				// are at least 1000 ms apart.
				if (updateFlag && System.currentTimeMillis() - lastUpdate > 1000)
				{
					ftp.setBytesTransfered(offset);
					acceptor.communicatorFileTransferProgress(uuid,ftp);
					lastUpdate = System.currentTimeMillis();
				}
			}
	
			if (!lastPacketSent)
			{
				// Bytes left after the whole packets. If the length divides evenly, the result is
				// 0 and only the stream is closed.
				int lastPacketSize = (int)(fileLength - (long)numPackets*packetSize);
				if (lastPacketSize>0)
				{
					byte lastByteBuff[] = new byte[lastPacketSize];
					dataOutputStream.writeInt(lastPacketSize);
					dataOutputStream.flush();
	
					fileInputStream.read(lastByteBuff);
					fileInputStream.close();
					
					dataOutputStream.write(lastByteBuff);
					dataOutputStream.flush();
				}
				else
				{
					fileInputStream.close();
				}
			}
			
			// The final report always shows fileLength, including for a truncated stream file.
			ftp.setBytesTransfered(fileLength);
			acceptor.communicatorFileTransferProgress(uuid,ftp);
		}
		catch(IOException ex)
		{
			ProblemReply pr = new ProblemReply("ioException",ex.toString(),communicatorID);
			// ftc.lastCommand is called after the problem reply. The stream is then closed
			// quietly, and the inner catch also absorbs the NullPointerException raised when
			// opening the file had failed.
			acceptor.communicatorProblemReply(ftc,uuid, pr);
			ftc.lastCommand();
			
			try
			{
				fileInputStream.close();
			}
			catch(Exception ex2)
			{
			}
			return;
		}
	}
	
	public String generateXML() throws IOException
	{
		return generateXML(file.length());
	}
	
	/**
	 * Header fields: uuid, update flag, destination, the announced length and the owner. The owner
	 * goes out under the lowercase key fileowner.
	 */
	private String generateXML(long fLength) throws IOException
	{
		List<DataObject> dataObjects = new LinkedList<DataObject>();
		dataObjects.add(new DataObject("uuid",uuid));
		dataObjects.add(new DataObject("update",updateFlag));
		dataObjects.add(new DataObject("destinationLocation",destLocation));
		dataObjects.add(new DataObject("fileLength",fLength));
		dataObjects.add(new DataObject("fileowner",fileOwner));
		
		return XMLProtocolGenerator.generate("fileTransfer",dataObjects);
	}
	
	@Override
	public String getSenderType()
	{
		return "fileTransfer";
	}
}
