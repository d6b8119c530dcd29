/*
 * Sends a getDirList message as one length-prefixed XML frame. The message carries the request
 * uuid, the directory path, source and sink string lists, and the listing size. It returns nothing
 * and writes no problem reply.
 */
package network.net.sender;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import network.net.DataObject;
import network.net.XMLProtocolGenerator;

public class GetDirListSender extends AbstractSender
{
	private DataOutputStream dataOutputStream = null;
	private String uuid = null;
	private String dir = null;
	private List<String> source = null;
	private List<String> sink = null;
	private long listingSize;
	
	public GetDirListSender(DataOutputStream out,String uuid,String dir,List<String> source,List<String> sink,long listingSize)
	{
		this.dataOutputStream = out;
		this.uuid = uuid;
		this.dir = dir;
		this.source = source;
		this.sink = sink;
		this.listingSize = listingSize;
	}

	public void send()
	{
		try
		{
			// Frame is a 4-byte byte count, then the default-charset XML bytes.
			String xml = generateXML();
			
			byte xmlBytes[] = xml.getBytes();
			dataOutputStream.writeInt(xmlBytes.length);
			dataOutputStream.flush();
			dataOutputStream.write(xmlBytes);
			dataOutputStream.flush();
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
		}
	}
	
	public String generateXML(){
		List<DataObject> dataObjects = new LinkedList<DataObject>();
		dataObjects.add(new DataObject("uuid",uuid));
		dataObjects.add(new DataObject("path",dir));
		dataObjects.add(DataObject.createStringListDataObject("sourceList",source));
		dataObjects.add(DataObject.createStringListDataObject("sinkList",sink));
		// The listing size travels under the key fileLength, not under a listing-specific name.
		dataObjects.add(new DataObject("fileLength",listingSize));
		return XMLProtocolGenerator.generate("getDirList",dataObjects);
	}
	
	@Override
	public String getSenderType()
	{
		return "getDirList";
	}
}
