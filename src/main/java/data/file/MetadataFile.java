package data.file;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XQueryCompiler;
import net.sf.saxon.s9api.XQueryExecutable;
import net.sf.saxon.s9api.XdmValue;

import org.basex.core.Context;
import org.basex.query.QueryException;
import org.basex.query.QueryProcessor;
import org.basex.query.value.item.Item;
import org.basex.query.iter.Iter;
import org.basex.io.serial.Serializer;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pipeline.Constants;

/**
 * This class is used to run XQueries over the XML document,
 * as well as Java methods for modifying content of metadata.xml 
 * files through XQuery transformation.
 *
 */
public class MetadataFile {
	
	// metadata file extension
	public static final String EXTENSION = ".xml";
	// context for BaseX
	private static final Context CONTEXT = new Context();
	
	// full path to the metadata.xml file
	private String metadataPath;
	
	// namespace prefix declared for parsing XML document content
	private String namespacePrefix;
	
	// value of the namespace URL
	private String namespaceValue;
	// is XML file valid (well-formed)
	private boolean isValidXML;
	// name of the root node in XML
	private String rootNodeName = "";
	
	/**
	 * Current constructor sets the specified parameters to create an
	 * instance of the metadata file.
	 * 
	 * @param metadataPath - full path to the metadata file
	 */
	public MetadataFile(String metadataPath) {
		this.metadataPath = metadataPath;
		// The namespace and root name are read once here; later changes to the file are not picked
		// up.
		loadNamespace();
	}
	
	/**
	 * Returns true if XML file is valid (well-formed).
	 * @return boolean
	 */
	public boolean isValidXML() {
		return isValidXML;
	}
	
	/**
	 * Return true if this metadata file can be modified.
	 * @return boolean
	 */
	public boolean canWrite() {
		File f = new File(metadataPath);
		return f.canWrite(); 
	}
	
	/**
	 * Returns path to the file.
	 * @return String path
	 */
	public String getPath() {
		return metadataPath;
	}
	
	/**
	 * Loads namespace declaration from the XML document.
	 */
	private void loadNamespace() {
		// Reset first so that every early return below leaves the file marked invalid.
		isValidXML = false;
		File f = new File(metadataPath);
		// A missing or unreadable file leaves the namespace null and rootNodeName empty.
		if(!f.exists() || !f.canRead()) {
			return;
		}
		
	    try {
	    	DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
	    	// do not resolve external entities
	    	docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    	docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    	docBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(f);
			doc.getDocumentElement().normalize();
			NodeList childNodeList = doc.getChildNodes();
			if (childNodeList.getLength() > 0) {
				// The first child of the document is taken as the root element, so the file is
				// expected to begin with it.
				Node firstChildNode = childNodeList.item(0);
				rootNodeName = firstChildNode.getNodeName();
				NamedNodeMap attrMap = firstChildNode.getAttributes();
				if (attrMap != null) {
					// Only a default xmlns declaration on the root is read; prefixed declarations
					// are ignored. Its value is bound to the fixed prefix pipelinens, which
					// runXQuery and processXpath insert into paths.
					Node nsNode = attrMap.getNamedItem("xmlns");
					if (nsNode != null) {
						String ns = nsNode.getNodeValue();
						if (ns != null && ns.length() > 0) {
							namespacePrefix = "pipelinens";
							namespaceValue = ns;
							isValidXML = true;
							return;
						}
					}
				}
			}
		
	    } catch (Exception e) {
	    	System.err.println("MetadataFile Parsing error");
	    	e.printStackTrace();	
	    	return;
		}

	    // A well-formed file without a default namespace is also valid; namespaceValue stays null
	    // and paths are used without a prefix.
	    isValidXML = true;
	}
	
	/**
	 * Processes given XQuery expression: processes the namespace prefix,
	 * loads this metadata file and executes the full query.
	 * @param query - XQuery declaration, can be in shorten form
	 * @return XdmValue - output of XQuery
	 * @throws SaxonApiException
	 */
	public XdmValue runXQuery(String query) throws SaxonApiException {
		File f = new File(metadataPath);
		if (!f.exists() || !f.canRead()) {
			return null;
		}
		// handle namespaces		
		if (!query.contains("$x//")) {
			if (namespaceValue != null && namespaceValue.length() > 0) {
				query = query.replace("//", "$x//" + namespacePrefix + ":");
			}
			else {
				query = query.replace("//", "$x//");
			}
		}
		String metapath = metadataPath;
		// path format for doc() function
		if (Constants.isWindows) {
			metapath = metapath.replace("\\", "/");		
		}
		// define XML document for $x variable
		String queryFull = "for $x in doc('" + metapath + "')\n" +
				query;
		Processor proc = new Processor(false);
		XQueryCompiler comp = proc.newXQueryCompiler();
		// doc() needs a base URI to resolve the file's path against
		comp.setBaseURI(f.getAbsoluteFile().toURI());
		
		// declare the listed namespaces 		
		if (namespaceValue != null && namespaceValue.length() > 0) {
			comp.declareNamespace(namespacePrefix, namespaceValue);
		}

		XQueryExecutable exp = comp.compile(queryFull);
		return exp.load().evaluate();
	}

	/**
	 * @param query - XQuery declaration
	 * @param key - key to check it in XQuery return 
	 * @return true if return has single string which equals to the key
	 * @throws SaxonApiException 
	 */
	public boolean runXQuery(String query, String key) throws SaxonApiException {
		XdmValue xv  = runXQuery(query);
		
		// A missing file or an empty result gives false.
		if (xv != null && xv.size() > 0) {
			// works only if method returns single value
			if (xv.toString().equals(key)) {
				return true;
			}	
		}

		return false;
	}
	
	/**
	 * Extracts value of the element set by xpath.  
	 * @param xpath value in given format, for example: //module[name="NAME"]/value
	 * @return value of the element from metadata.xml
	 */
	public String getElementValue(String xpath) {
		String q = "return data(" + xpath + ")";
		try {
			XdmValue xv = runXQuery(q);
			// Zero or several matching items, a missing file and any query error all give null.
			if (xv != null && xv.size() == 1) {
				return xv.itemAt(0).toString();
			}
		}
		catch (Exception ex) {
			return null;
		}
		
		return null;
	}

	/**
	 * Extracts and returns the metadata path of this file
	 * 
	 * @return metadataPath
	 */
	public String getMetadataPath() {
		return metadataPath;
	}
	
	/**
	 * Adds the content to the specified path.
	 * 
	 * @param path
	 * @param elementName
	 * @param elementValue
	 * @param output - altered metadata.xml in the form of report file
	 * @return output file
	 * @throws Exception
	 */
	public File addElement(String path, String elementName, String elementValue, File output) throws Exception {
		
		// An empty path targets the root element found at load time. For example "//pipeline"
		// becomes "$d//pipelinens:pipeline" in a namespaced file.
		if (path == null || path.trim().length() == 0) {
			path = "//" + rootNodeName;
		}
		String xpath = processXpath(path);
		
		String metapath = metadataPath;
		// path format for doc() function
		if (Constants.isWindows) {
			metapath = metapath.replace("\\", "/");		
		}
		String value = "";
		if (elementName == null || elementName.trim().length() == 0) {
			Random generator = new Random();
			// Yields names from element-0 to element-999998; two calls can pick the same name.
			elementName = "element-" + generator.nextInt(999999);
		}
		// String.valueOf turns a null value into the text "null".
		value = "element {" + toXQueryString(elementName) + "} {"
				+ toXQueryString(String.valueOf(elementValue)) + "}";
		String query = "";
		if (namespaceValue != null && namespaceValue.length() > 0) {
			query += "declare namespace " + namespacePrefix + "='" + namespaceValue + "';\n";
		}

		// The copy/modify/return transform applies the changes to a copy of the document. The
		// stored file changes only when serialize writes that copy out.
		query = query + " copy $d := doc('" + metapath + "')\n" +
				"modify ( \n" +
				" for $t in " + xpath + "\n" +
				" return insert node " + value + " into $t\n" +
				" )\n" +
				"return $d";
		
		File outputFile = output;
		// With no output file given, the result overwrites the metadata file itself.
		if (outputFile == null) {
			outputFile = new File(metapath);
		}
		serialize(query, outputFile);

		return outputFile;
	}
	
	/**
	 * Updates the value of specified node with new value.
	 * 
	 * @param path
	 * @param newValue
	 * @param output - altered metadata.xml in the form of report file
	 * @return output file
	 * @throws Exception
	 */
	public File updateElement(String path, String newValue, File output) throws Exception {
		
		String xpath = processXpath(path);
		
		String metapath = metadataPath;
		// path format for doc() function
		if (Constants.isWindows) {
			metapath = metapath.replace("\\", "/");		
		}

		String query = "";
		if (namespaceValue != null && namespaceValue.length() > 0) {
			query += "declare namespace " + namespacePrefix + "='" + namespaceValue + "';\n";
		}

		query = query + " copy $d := doc('" + metapath + "')\n" +
				"modify ( \n" +
				" for $t in " + xpath + "\n" +
				" return replace value of node $t with " + toXQueryString(String.valueOf(newValue)) + "\n" +
				" )\n" +
				"return $d";
		
		File outputFile = output;
		if (outputFile == null) {
			outputFile = new File(metapath);
		}
		serialize(query, outputFile);

		return outputFile;
	}

	/**
	 * Deletes the content from the specified path.
	 * 
	 * @param path
	 * @param output - altered metadata.xml in the form of report file
	 * @return output file
	 * @throws Exception
	 */
	public File removeElement(String path, File output) throws Exception {
		
		String xpath = processXpath(path);
		
		String metapath = metadataPath;
		// path format for doc() function
		if (Constants.isWindows) {
			metapath = metapath.replace("\\", "/");		
		}

		String query = "";
		if (namespaceValue != null && namespaceValue.length() > 0) {
			query += "declare namespace " + namespacePrefix + "='" + namespaceValue + "';\n";
		}

		query = query + " copy $d := doc('" + metapath + "')\n" +
				"modify ( \n" +
				" for $t in " + xpath + "\n" +
				" return delete node $t\n" +
				" )\n" +
				"return $d";
		
		File outputFile = output;
		if (outputFile == null) {
			outputFile = new File(metapath);
		}
		serialize(query, outputFile);
		
		return outputFile;
	}
	
	/**
	 * Wraps the text into an XQuery string literal.
	 * 
	 * @param text
	 * @return string literal
	 */
	private static String toXQueryString(String text) {
		// In an XQuery string literal an ampersand starts an entity reference and an apostrophe
		// ends the literal, so "a&b's" becomes 'a&amp;b''s'.
		return "'" + text.replace("&", "&amp;").replace("'", "''") + "'";
	}
	
	/**
	 * Processes the xpath so that namespaces were properly assigned.
	 * 
	 * @param path
	 * @return modified path
	 */
	private String processXpath(String path) {

		String p = path;
		// Same rewriting as runXQuery, but with $d, the variable the update queries bind to the
		// copied document.
		if (!path.contains("$d//")) {
			if (namespaceValue != null && namespaceValue.length() > 0) {
				p = path.replace("//", "$d//" + namespacePrefix + ":");
			}
			else {
				p = path.replace("//", "$d//");
			}
		}
		
		return p;
	}
	
	/**
	 * Executes the query and serializes XML to a file.
	 * 
	 * @param query
	 * @param output
	 * @throws QueryException
	 * @throws IOException
	 */
	private static void serialize(String query, File output) throws QueryException, IOException {

		// The query is compiled and its iterator obtained before the output stream is opened, so a
		// failure there leaves the output file untouched. After that the file is truncated and
		// rewritten.
		QueryProcessor proc = new QueryProcessor(query, CONTEXT);
		Iter iter = proc.iter();
		FileOutputStream fos = new FileOutputStream(output);
		Serializer xml = proc.getSerializer(fos);
		
		for(Item item; (item = iter.next()) != null;) {
			xml.serialize(item);
		}
		
		xml.close();
		System.out.println();
		proc.close();
	}


}
