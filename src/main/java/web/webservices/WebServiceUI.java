/*
 * Reads a WSDL 1.1 description and calls its operations as SOAP 1.1 over HTTP. init parses the
 * document into definitions, which getMessage, getAddress and getSoapAction search by name. invoke
 * checks the operation through getMessage, builds an envelope from the input map, posts it to the
 * port address and returns the element inside the response Body. getOutputs builds an operation's
 * output tree, and select walks a response along a comma-separated path into such a tree. Each
 * method takes its interface and operation as arguments instead of using the stored names.
 */
package web.webservices;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * The web service of a web-service module: its WSDL document (1.1, SOAP over HTTP) and the
 * interface (port type) and operation the module calls. The description is read on init; the
 * outputs of an operation are shown as a tree of elements whose paths the module's output
 * preferences store ("Root,&lt;output message&gt;,&lt;part&gt;,...").
 */
public class WebServiceUI implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Logger logger = Logger.getLogger(WebServiceUI.class.getName());
    private static final Namespace WSDL = Namespace.getNamespace("http://schemas.xmlsoap.org/wsdl/");
    private static final Namespace SOAP_BINDING = Namespace.getNamespace("http://schemas.xmlsoap.org/wsdl/soap/");
    private static final Namespace SOAP_ENV = Namespace.getNamespace("soapenv", "http://schemas.xmlsoap.org/soap/envelope/");

    private final String wsdlLocation;
    private final String interfaceName;
    private final String operationName;
    /**
     * Transient, so a deserialized instance starts uninitialized, and getMessage or invoke read
     * the document again.
     */
    private transient Element definitions;

    public WebServiceUI(String wsdlLocation, String interfaceName, String operationName) {
        this.wsdlLocation = wsdlLocation;
        this.interfaceName = interfaceName;
        this.operationName = operationName;
    }

    public String getWsdlLocation() {
        return wsdlLocation;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public String getOperationName() {
        return operationName;
    }

    public boolean isInitialized() {
        return definitions != null;
    }

    /**
     * Reads the WSDL document.
     *
     * @return false when it can not be read
     */
    public synchronized boolean init() {
        // Any failure, whether a bad URL, an I/O error or a parse error, is logged and returns
        // false, and any earlier definitions stay in place.
        try {
            Document doc = new SAXBuilder().build(new URL(wsdlLocation));
            definitions = doc.getRootElement();
            return true;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Unable to read the WSDL document " + wsdlLocation, ex);
            return false;
        }
    }

    /**
     * The output of an operation: an element named after its output message with one child per
     * part.
     */
    public Element getOutputs(String interfaceName, String operationName) {
        // For an output message getResultResponse with the parts result and status, this gives
        // getResultResponse with the empty children result and status. getMessage throws when the
        // operation or message is missing.
        Element message = getMessage(interfaceName, operationName, "output");
        Element ret = new Element(message.getAttributeValue("name"));
        for (Object o : message.getChildren("part", WSDL)) {
            ret.addContent(new Element(((Element) o).getAttributeValue("name")));
        }
        return ret;
    }

    /**
     * Calls an operation with the given input parts and returns the response element of the
     * SOAP body (detached).
     *
     * @throws IOException when the call fails or the service answers with a fault
     */
    public Element invoke(String interfaceName, String operationName, Map<String, String> inputs) throws IOException {
        if (!isInitialized() && !init()) {
            throw new IOException("Unable to read the WSDL document " + wsdlLocation);
        }
        // Called only to fail early with IllegalArgumentException when the interface, the
        // operation or its input message is missing. The message's parts are not used, so the
        // input map alone decides which children are sent.
        getMessage(interfaceName, operationName, "input");
        String targetNamespace = definitions.getAttributeValue("targetNamespace");
        // A missing targetNamespace yields an empty namespace URI for the call element.
        Namespace ns = Namespace.getNamespace("ns", targetNamespace == null ? "" : targetNamespace);
        Element call = new Element(operationName, ns);
        for (Map.Entry<String, String> input : inputs.entrySet()) {
            // Each input becomes an unqualified child element holding its value as text, added in
            // the map's iteration order.
            call.addContent(new Element(input.getKey()).setText(input.getValue()));
        }
        Element envelope = new Element("Envelope", SOAP_ENV);
        envelope.addContent(new Element("Body", SOAP_ENV).addContent(call));
        // Encoded as UTF-8 to match the charset in the Content-Type header.
        byte[] request = new XMLOutputter().outputString(new Document(envelope)).getBytes(StandardCharsets.UTF_8);

        // getAddress throws IOException before any connection is opened when no SOAP port
        // implements the interface.
        HttpURLConnection c = (HttpURLConnection) new URL(getAddress(interfaceName)).openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        String soapAction = getSoapAction(interfaceName, operationName);
        // The header value is quoted. Without a declared soapAction it becomes
        // targetNamespace#operation, such as "urn:svc#run", or "#run" when there is no namespace.
        c.setRequestProperty("SOAPAction", "\"" + (soapAction != null ? soapAction : (targetNamespace == null ? "" : targetNamespace) + "#" + operationName) + "\"");
        try (OutputStream out = c.getOutputStream()) {
            out.write(request);
        }
        // A status of 400 or more is read from the error stream, where a SOAP fault arrives. That
        // stream is null when the server sent no body, which ends in an IOException carrying the
        // status code.
        InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
        if (in == null) {
            throw new IOException("The web service answered " + c.getResponseCode());
        }
        Element responseEnvelope;
        try (InputStream is = in) {
            responseEnvelope = new SAXBuilder().build(is).getRootElement();
        } catch (JDOMException ex) {
            throw new IOException("Unreadable answer from the web service: " + ex.getMessage(), ex);
        } finally {
            // Disconnects whether or not parsing worked; the try-with-resources has already closed
            // the stream.
            c.disconnect();
        }
        Element body = responseEnvelope.getChild("Body", SOAP_ENV);
        // Only the first child of Body is taken as the response.
        Element response = body == null || body.getChildren().isEmpty() ? null : (Element) body.getChildren().get(0);
        if (response == null) {
            throw new IOException("Empty answer from the web service");
        }
        // A fault is a Fault element in the envelope namespace, and its faultstring child is read
        // without a namespace.
        if (response.getName().equals("Fault") && SOAP_ENV.getURI().equals(response.getNamespaceURI())) {
            throw new IOException("Web service fault: " + response.getChildTextTrim("faultstring"));
        }
        // Detached so the caller can place it in another document without the envelope.
        return (Element) response.detach();
    }

    /**
     * The text that an output preference path selects in a response: the first two names of the
     * path are the tree's root and the response element itself, the rest are child elements.
     *
     * @return null when the path does not lead to an element
     */
    public static String select(Element response, String path) {
        // For "Root,getResultResponse,result,value", the first two names are skipped, then the
        // walk goes to the child labelled result and on to its child labelled value. A path of two
        // names or fewer returns the response's own text.
        String[] tokens = path.split(",");
        Element e = response;
        for (int i = 2; i < tokens.length && e != null; i++) {
            Element next = null;
            for (Object o : e.getChildren()) {
                Element child = (Element) o;
                // A child's type attribute, when present, is its label in place of its element
                // name; the first child with a matching label is taken.
                String label = child.getAttributeValue("type") != null ? child.getAttributeValue("type") : child.getName();
                if (label.equals(tokens[i])) {
                    next = child;
                    break;
                }
            }
            e = next;
        }
        // Null as soon as one step finds no child, because the loop stops once e is null.
        return e == null ? null : e.getTextTrim();
    }

    private Element getMessage(String interfaceName, String operationName, String direction) {
        // The document is read on first use. A failed read surfaces here as IllegalStateException,
        // not as the IOException that invoke throws.
        if (!isInitialized() && !init()) {
            throw new IllegalStateException("Unable to read the WSDL document " + wsdlLocation);
        }
        Element portType = named(definitions.getChildren("portType", WSDL), interfaceName);
        Element operation = portType == null ? null : named(portType.getChildren("operation", WSDL), operationName);
        if (operation == null || operation.getChild(direction, WSDL) == null) {
            throw new IllegalArgumentException("No operation " + interfaceName + "." + operationName + " in " + wsdlLocation);
        }
        // The message attribute is a qualified name, so only its local part is compared with the
        // message names.
        String messageName = localPart(operation.getChild(direction, WSDL).getAttributeValue("message"));
        Element message = named(definitions.getChildren("message", WSDL), messageName);
        if (message == null) {
            throw new IllegalArgumentException("No message " + messageName + " in " + wsdlLocation);
        }
        return message;
    }

    /**
     * The address of the port whose binding implements the interface.
     */
    private String getAddress(String interfaceName) throws IOException {
        // The first port that has a soap:address and whose binding's type names the interface
        // wins. Bindings and interfaces are matched by local name only.
        for (Object s : definitions.getChildren("service", WSDL)) {
            for (Object p : ((Element) s).getChildren("port", WSDL)) {
                Element port = (Element) p;
                Element binding = named(definitions.getChildren("binding", WSDL), localPart(port.getAttributeValue("binding")));
                Element address = port.getChild("address", SOAP_BINDING);
                if (binding != null && address != null
                        && interfaceName.equals(localPart(binding.getAttributeValue("type")))) {
                    return address.getAttributeValue("location");
                }
            }
        }
        throw new IOException("No SOAP address for " + interfaceName + " in " + wsdlLocation);
    }

    /**
     * The soapAction that a binding of the interface declares for the operation, or null.
     */
    private String getSoapAction(String interfaceName, String operationName) {
        for (Object b : definitions.getChildren("binding", WSDL)) {
            Element binding = (Element) b;
            // Scans every binding of the interface, so a later binding can supply the soapAction
            // when an earlier one declares none.
            if (interfaceName.equals(localPart(binding.getAttributeValue("type")))) {
                Element operation = named(binding.getChildren("operation", WSDL), operationName);
                Element soapOperation = operation == null ? null : operation.getChild("operation", SOAP_BINDING);
                if (soapOperation != null && soapOperation.getAttributeValue("soapAction") != null) {
                    return soapOperation.getAttributeValue("soapAction");
                }
            }
        }
        return null;
    }

    private static Element named(List<?> elements, String name) {
        for (Object o : elements) {
            // Compares the name attribute exactly and returns the first match.
            if (((Element) o).getAttributeValue("name").equals(name)) {
                return (Element) o;
            }
        }
        return null;
    }

    private static String localPart(String qname) {
        // Drops everything up to the first colon, so tns:Lookup gives Lookup. A name without a
        // colon stays whole, since indexOf gives -1 and the substring starts at 0.
        return qname == null ? null : qname.substring(qname.indexOf(':') + 1);
    }
}
