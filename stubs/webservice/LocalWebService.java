/*
 * Stand-in for an outside SOAP web service described by a WSDL document, the kind of service a
 * workflow's web-service module calls. It listens on 127.0.0.1 only and answers one operation,
 * "upperCase", from its input: part "text" in, parts "result" (the text in upper case) and
 * "length" (its number of characters) out. The WSDL is served at http://127.0.0.1:<port>/text?wsdl.
 * Start it alone with: java webservice.LocalWebService [port]
 */
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LocalWebService {

    public static final String NAMESPACE = "urn:stub:text";
    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    private final HttpServer server;

    public LocalWebService(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/text", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                LocalWebService.this.handle(ex);
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getWsdlLocation() {
        return "http://127.0.0.1:" + getPort() + "/text?wsdl";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            if ("GET".equals(ex.getRequestMethod())) {
                reply(ex, 200, wsdl());
                return;
            }
            String text = null;
            String operation = null;
            try (InputStream in = ex.getRequestBody()) {
                DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                f.setNamespaceAware(true);
                Document doc = f.newDocumentBuilder().parse(in);
                NodeList bodies = doc.getElementsByTagNameNS(SOAP_NS, "Body");
                Element call = bodies.getLength() == 0 ? null : firstElement(bodies.item(0));
                if (call != null) {
                    operation = call.getLocalName();
                    for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
                        if (n instanceof Element && "text".equals(n.getLocalName())) {
                            text = n.getTextContent();
                        }
                    }
                }
            } catch (Exception e) {
                reply(ex, 500, fault("Malformed request: " + e.getMessage()));
                return;
            }
            if (!"upperCase".equals(operation)) {
                reply(ex, 500, fault("Unknown operation " + operation));
            } else if (text == null) {
                reply(ex, 500, fault("Missing part text"));
            } else {
                reply(ex, 200, envelope("<tns:upperCaseResponse xmlns:tns=\"" + NAMESPACE + "\"><result>"
                        + escape(text.toUpperCase()) + "</result><length>" + text.length()
                        + "</length></tns:upperCaseResponse>"));
            }
        } finally {
            ex.close();
        }
    }

    private static Element firstElement(Node parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    private static void reply(HttpExchange ex, int status, String xml) throws IOException {
        byte[] b = xml.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"" + SOAP_NS
                + "\"><soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>";
    }

    private static String fault(String message) {
        return envelope("<soapenv:Fault><faultcode>soapenv:Client</faultcode><faultstring>" + escape(message)
                + "</faultstring></soapenv:Fault>");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private String wsdl() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<definitions name=\"TextService\" targetNamespace=\"" + NAMESPACE + "\""
                + " xmlns=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\""
                + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:tns=\"" + NAMESPACE + "\">"
                + "<message name=\"upperCaseRequest\"><part name=\"text\" type=\"xsd:string\"/></message>"
                + "<message name=\"upperCaseResponse\"><part name=\"result\" type=\"xsd:string\"/>"
                + "<part name=\"length\" type=\"xsd:int\"/></message>"
                + "<portType name=\"TextPortType\"><operation name=\"upperCase\">"
                + "<input message=\"tns:upperCaseRequest\"/><output message=\"tns:upperCaseResponse\"/>"
                + "</operation></portType>"
                + "<binding name=\"TextBinding\" type=\"tns:TextPortType\">"
                + "<soap:binding style=\"rpc\" transport=\"http://schemas.xmlsoap.org/soap/http\"/>"
                + "<operation name=\"upperCase\"><soap:operation soapAction=\"" + NAMESPACE + "#upperCase\"/>"
                + "<input><soap:body use=\"literal\" namespace=\"" + NAMESPACE + "\"/></input>"
                + "<output><soap:body use=\"literal\" namespace=\"" + NAMESPACE + "\"/></output>"
                + "</operation></binding>"
                + "<service name=\"TextService\"><port name=\"TextPort\" binding=\"tns:TextBinding\">"
                + "<soap:address location=\"http://127.0.0.1:" + getPort() + "/text\"/></port></service>"
                + "</definitions>";
    }

    public static void main(String[] args) throws IOException {
        LocalWebService s = new LocalWebService(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println(s.getWsdlLocation());
    }
}
