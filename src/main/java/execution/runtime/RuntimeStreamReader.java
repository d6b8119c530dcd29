package execution.runtime;

import execution.event.ExecutionListener;
import execution.node.ExecutionNode;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * Reads a stream from a RuntimeJob's stdout or stderr and writes it to the specified output file.
 * 
 */
public class RuntimeStreamReader extends Thread {
	
	private RuntimeEngine engine;
	private RuntimeJob runtimeJob;
	private Stream stream;
	private ExecutionListener executionListener;
	private String outputFilePath;
	
	/**
	 * A simple enum that specifies whether the stream is stdout or stderr.
	 */
	public static enum Stream {
		STDOUT("stdout"),
		STDERR("stderr");
		
		private String streamType;
		
		Stream(String type) {
			streamType = type;
		}
		
		@Override
		public String toString() {
			return streamType;
		}
	};
	
	
	/**
	 * Creates a RuntimeStreamReader for a RuntimeJob
	 * @param runtimeJob the job that this streamReader is reading from
	 * @param stream the type of stream this is reading (see Stream)
	 * @param outputFilePath the file the stream is written to
	 * @param engine the RuntimeEngine running the job
	 * @param executionListener the execution's listener
	 */
	public RuntimeStreamReader(RuntimeJob runtimeJob, Stream stream, String outputFilePath, RuntimeEngine engine, ExecutionListener executionListener) 	{
		
		if(runtimeJob == null) {
			throw new IllegalArgumentException("RuntimeJob can not be null");
		}
		if(stream == null) {
			throw new IllegalArgumentException("Stream type can not be null");
		}
		if(executionListener == null) {
			throw new IllegalArgumentException("ExecutionListener can not be null");
		}
		if(outputFilePath == null) {
			throw new IllegalArgumentException("Output file path can not be null");
		}
		
		this.runtimeJob = runtimeJob;
		this.stream = stream;		
		this.executionListener = executionListener;
		this.engine = engine;
		this.outputFilePath = outputFilePath;
		
		if(stream == Stream.STDOUT) {
			// The thread name carries the stream, node and instance to tell readers apart.
			this.setName("StreamReader:STDOUT:"+runtimeJob.getExecutableNode().getName()+":"+runtimeJob.getInstance());
		}
		else {
			this.setName("StreamReader:STDERR:"+runtimeJob.getExecutableNode().getName()+":"+runtimeJob.getInstance());
		}
	}
	
	@Override
	public void run() {
		
		BufferedOutputStream bos = null;
		// Parent directories and the file are created before writing. An existing file is opened
		// with FileOutputStream and truncated.
		File outputFile = new File(outputFilePath);
		ExecutionNode execNode = runtimeJob.getExecutableNode();
		try {
			outputFile.getParentFile().mkdirs();
			outputFile.createNewFile();			
			bos = new BufferedOutputStream(new FileOutputStream(outputFile));
		}
		catch(IOException ex) {
			if(engine.notAllowedToRunJob(runtimeJob.getExecutableNode())) {
				// do nothing, the user stopped this node's job and we want to destroy this streamReader
				return;
			}
			Logger.getLogger(RuntimeStreamReader.class.getName()).log(Level.WARNING, null, ex);
			execNode.fireErrorEvent(runtimeJob.getIterator(), runtimeJob.getInstance(), "Error occurred while trying to open '" +
				outputFilePath + "' for writing.", ex);
			return;
		}
		catch(SecurityException ex) {			
			if(engine.notAllowedToRunJob(runtimeJob.getExecutableNode())) {
				// do nothing, the user stopped this node's job and we want to destroy this streamReader
				return;
			}
			Logger.getLogger(RuntimeStreamReader.class.getName()).log(Level.SEVERE, "Couldn't create the file '"+outputFilePath+"'", ex);
			execNode.fireErrorEvent(runtimeJob.getIterator(), runtimeJob.getInstance(), "No permission to write to '"+outputFilePath+"'", ex);
			return;
		}
		
		// chooses whether the stdout or stderr stream will be read from
		BufferedInputStream bis;
		// stdout comes from getInputStream and stderr from getErrorStream.
		if(stream == Stream.STDOUT) {
			bis = new BufferedInputStream(runtimeJob.getProcess().getInputStream());
		}
		else {
			bis = new BufferedInputStream(runtimeJob.getProcess().getErrorStream());
		}
		
		try {
			int bytesRead = -1;
			int available = -1;
            byte[] buffer = new byte[1024];	
			
			while(true) {	

				// available() is used instead of a blocking read so the loop can notice
				// processDone. It exits only when nothing is buffered and the process is done.
				available = bis.available();
				if(available == 0 && runtimeJob.isProcessDone()) {
					// the process is finished and there is nothing to read
					break;
				}
				 // don't try to read something if there isn't anything there!
				if(available != 0) {

					// At most 1024 bytes are read per pass. With 3000 available, 1024 are written
					// now and the rest on the following passes, without a pause.
					if(available > buffer.length) {
						// don't try to read more bytes than are available!
						bytesRead = bis.read(buffer, 0, buffer.length);
					}
					else {
						bytesRead = bis.read(buffer, 0, available);
					}

					// Only the bytes actually read are written, which may be fewer than requested.
					bos.write(buffer, 0, bytesRead);
					// Flushed per chunk so the file shows output while the process is still
					// running.
					bos.flush();
				}
				else {
					// poll once a second instead of spinning
					sleep(1000);
				}
			}
			
		}
		catch (InterruptedException ex) {
			if(engine.notAllowedToRunJob(runtimeJob.getExecutableNode())) {
				// do nothing, the user stopped this node's job and we want to destroy this streamReader
				return;
			}
			Logger.getLogger(RuntimeStreamReader.class.getName()).log(Level.WARNING, null, ex);
			execNode.fireErrorEvent(runtimeJob.getIterator(), runtimeJob.getInstance(), ex.getMessage(), ex);
		}
		catch(IOException ex ) {
			if(engine.notAllowedToRunJob(runtimeJob.getExecutableNode())) {
				// do nothing, the user stopped this node's job and we want to destroy this streamReader
				return;
			}
			// the streams of a job stopped (cancelled, restarted) close under the reader: no error
			if(!runtimeJob.wasTerminated()) {
				Logger.getLogger(RuntimeStreamReader.class.getName()).log(Level.WARNING, null, ex);
				execNode.fireErrorEvent(runtimeJob.getIterator(), runtimeJob.getInstance(), ex.getMessage(), ex);
			}
		}
		
		try {
			// The output file is closed before the process stream.
			bos.close();
			bis.close();
		}
		catch(IOException ex) {
			if(engine.notAllowedToRunJob(runtimeJob.getExecutableNode())) {
				// do nothing, the user stopped this node's job and we want to destroy this streamReader
				return;
			}
			Logger.getLogger(RuntimeStreamReader.class.getName()).log(Level.SEVERE, null, ex);
			execNode.fireErrorEvent(runtimeJob.getIterator(), runtimeJob.getInstance(), "An error occurred while trying " +
				"to close a stream", ex);
		}
		
		// Reached after a normal end or after a reported read or close error, and lets the job
		// count this reader as finished.
		runtimeJob.streamReaderDone();
	}
}
