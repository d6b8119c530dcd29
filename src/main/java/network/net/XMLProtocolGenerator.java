/*
 * Builds one protocol message as XML: a PipelineProtocol root with an optional command attribute
 * and one child element per DataObject, in list order. A null list gives an empty root, and
 * XMLProtocolParser reads the same shape back.
 */
package network.net;

import java.util.List;

import nu.xom.Attribute;
import nu.xom.Element;

public class XMLProtocolGenerator {

	/**
	 * generate xml string from commands and
	 * data objects
	 * @param command
	 * @param dataObjects
	 * @return
	 */
	public static String generate( String command, List<DataObject> dataObjects ) {
		
		Element root = new Element( "PipelineProtocol" );
		
		if( command != null )
			root.addAttribute(new Attribute("command", command) );
		
		if( dataObjects != null ) {
		
			for( DataObject data : dataObjects ) {
				
				root.appendChild( data.toElement() );
			}
		}
		
		return root.toXML();
	}
}
