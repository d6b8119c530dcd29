/*
 * Sends an mkdir request naming a single path, as one XML frame preceded by its int byte length. A
 * failed write is only printed.
 */
package network.net.sender;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import network.net.DataObject;
import network.net.XMLProtocolGenerator;

public class MkdirSender extends AbstractSender
{
    private final DataOutputStream dataOutputStream;
    private final String path;

    public MkdirSender(DataOutputStream dataOutputStream,String path)
    {
        this.dataOutputStream = dataOutputStream;
        this.path = path;
    }

    public void send()
    {
        try
        {
            // The length is written and flushed before the bytes, so the peer can read the int and
            // then wait for exactly that many bytes.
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

    public String generateXML() throws IOException
    {
        List<DataObject> dataObjects = new LinkedList<DataObject>();
        // The path is sent exactly as given.
        dataObjects.add(new DataObject("path",path));
        return XMLProtocolGenerator.generate("mkdir",dataObjects);
    }

    @Override
    public String getSenderType()
    {
        return "mkdir";
    }
}
