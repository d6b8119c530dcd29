/*
 * Turns one XML protocol message into a command string and a map of DataObjects keyed by their
 * keys. Callers construct it with the text, call tryParse, and only then read getCommand and
 * getParameterMapping. Before that, or after a failed parse, the command is null and the map is
 * empty.
 */
package network.net;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import nu.xom.Attribute;
import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.XMLReader;

public class XMLProtocolParser {

	private String xml;
	
	private String command;
	
	private Map<String, DataObject> parameterMapping;
	
	/**
	 * Constructor
	 * @param xml
	 */
	public XMLProtocolParser( String xml ) {
		// Rejects null up front, so tryParse always has text to read.
		if(xml==null){
			throw new NullPointerException();
		}
		this.xml = xml;
		this.command = null;
		this.parameterMapping = new HashMap<String, DataObject>();
	}

	/**
	 * Attempt to parse the xml passed into the constructor
	 * @return
	 */
	public boolean tryParse() {
		
		StringReader reader = 
			new StringReader(this.xml);
		
		Document doc = null;
		
		try{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XMLReader xmlReader = factory.newSAXParser().getXMLReader();
			// Any DOCTYPE declaration makes the build fail, and tryParse then returns false.
			xmlReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Builder parser = new Builder(xmlReader);
			doc = parser.build(reader);
			if( doc == null){
				return false;
			}
		} 
		catch ( Exception ex ) {
						
			// Any setup or parse failure ends here, leaving the command and the map untouched.
			return false;
		}
		
		// The root element's name is not checked, so any root is accepted.
		Element root = doc.getRootElement();
		
		//get the command attribute
		Attribute commandAttribute = root.getAttribute("command");
		if( commandAttribute != null )
			this.command = commandAttribute.getValue();
		
		Elements parameters = root.getChildElements();
		
		//loop through each element of the parameter
		//list
		for( int i=0 ; i<parameters.size() ; i++ ) {
			
			Element currentElement = parameters.get(i);
			DataObject data = DataObject.fromElement( currentElement );
			
			// A later child with the same key replaces the earlier one. An exception from
			// DataObject.fromElement is not caught here and leaves tryParse.
			this.parameterMapping.put(data.getKey(), data);
		}
		
		return true;
	}

	/**
	 * Get the xml 
	 * @return
	 */
	public String getXml() {
		
		return xml;
	}

	/**
	 * Get the command
	 * @return
	 */
	public String getCommand() {
		
		return command;
	}

	/**
	 * Get the parameter mapping
	 * @return
	 */
	public Map<String, DataObject> getParameterMapping() {
		
		// Returns the live map, which a second tryParse call adds to instead of replacing.
		return parameterMapping;
	}
}
