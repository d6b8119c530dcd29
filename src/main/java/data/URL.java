/*
 * Parses and prints locations of files on workflow servers. The parsing constructor matches the
 * text against one pattern and fills protocol, host, optional port and optional path; makeURL and
 * isValidURL give the same check without exceptions, and makeURLString wraps any text as a bare
 * path. getURL prints the text back, leaving out the default port, so parsing and printing give
 * the same text except that an explicit :8001 is dropped. All fields change through setters, and
 * equals and hashCode compare all four.
 */
package data;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A location of a file on a workflow server, written protocol://host[:port]/path, for example
 * pipeline://server.example.org:8002/data/a.img. The port is optional and defaults to 8001.
 */
public class URL implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    public static final String PIPELINE_PROTOCOL = "pipeline";

    public static final int DEFAULT_PORT = 8001;

    /** The pseudo host name that stands for the client machine. */
    public static final String CLIENT = "pipelineclient";

    private static final Pattern URL_PATTERN = Pattern.compile("([A-Za-z][A-Za-z0-9+.-]*)://([^/:]+)(?::(\\d+))?(/.*)?");

    /**
     * These defaults stay for the no-argument constructor and for any part the text leaves out.
     */
    private String protocol = PIPELINE_PROTOCOL;
    private String host = "";
    private int port = DEFAULT_PORT;
    private String path = "";

    public URL() {
    }

    public URL(String url) throws InvalidURLException {
        if (url == null) {
            throw new InvalidURLException("null is not a URL");
        }
        // The text is trimmed, so spaces around it are accepted.
        Matcher m = URL_PATTERN.matcher(url.trim());
        if (!m.matches()) {
            throw new InvalidURLException("Not a URL: " + url);
        }
        protocol = m.group(1);
        host = m.group(2);
        if (m.group(3) != null) {
            try {
                // A run of digits too long for an int, such as 99999999999, makes parseInt fail
                // and is reported as an invalid URL.
                port = Integer.parseInt(m.group(3));
            } catch (NumberFormatException e) {
                throw new InvalidURLException("Invalid port in URL: " + url);
            }
        }
        path = m.group(4) == null ? "" : m.group(4);
    }

    /**
     * @return the URL for the text, or null when the text is not a URL
     */
    public static URL makeURL(String url) {
        try {
            return new URL(url);
        } catch (InvalidURLException e) {
            return null;
        }
    }

    /**
     * Wraps a text that is not a URL: the text becomes the path, with no protocol and no host.
     */
    public static URL makeURLString(String s) {
        URL url = new URL();
        // An empty protocol and host are what getURL checks to print the path alone; the port
        // stays 8001.
        url.protocol = "";
        url.path = s;
        return url;
    }

    public static boolean isValidURL(String url) {
        return url != null && URL_PATTERN.matcher(url.trim()).matches();
    }

    public static boolean isValidPipelineURL(String url) {
        URL u = makeURL(url);
        return u != null && u.protocol.equals(PIPELINE_PROTOCOL);
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * @return the last segment of the path
     */
    public String getFile() {
        // Both kinds of separator count, and the later one wins: "/a/b.img" gives "b.img", a path
        // with no separator gives the whole path (lastIndexOf gives -1), and a trailing separator
        // gives "".
        int i = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return path.substring(i + 1);
    }

    /**
     * @return the path up to and including its last separator
     */
    public String getPathWithoutFile() {
        // "/a/b.img" gives "/a/"; a path with no separator gives "".
        int i = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return path.substring(0, i + 1);
    }

    /**
     * The default port 8001 is left out: "host" for 8001, "host:9000" otherwise.
     */
    public String getHostAndPort() {
        // Port 9000 on host h gives "h:9000"; port 8001 gives "h".
        if (port == DEFAULT_PORT) {
            return host;
        }
        return host + ":" + port;
    }

    public String getHostAndPortAlways() {
        return host + ":" + port;
    }

    /**
     * @return the full text form; a URL made by makeURLString gives back its plain text
     */
    public String getURL() {
        // A parsed URL always has a non-empty protocol and host, so only URLs built by
        // makeURLString or through setters reach this branch.
        if (protocol.length() == 0 && host.length() == 0) {
            return path;
        }
        return protocol + "://" + getHostAndPort() + path;
    }

    public boolean isLocalhost() {
        // The host is compared as exact, case-sensitive text.
        return host.equals("localhost") || host.equals("127.0.0.1") || host.equals(CLIENT);
    }

    @Override
    public URL clone() {
        try {
            // The copy shares the field values, which are Strings and an int, so setters on the
            // copy do not change the original; the AssertionError cannot be reached, because the
            // class implements Cloneable.
            return (URL) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof URL)) {
            return false;
        }
        URL u = (URL) o;
        // All four fields are compared exactly, so "/a" and "/a/" differ, and so do host names
        // that differ only in case.
        return port == u.port && protocol.equals(u.protocol) && host.equals(u.host) && path.equals(u.path);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal URLs hash alike.
        int hash = protocol.hashCode();
        hash = 31 * hash + host.hashCode();
        hash = 31 * hash + port;
        hash = 31 * hash + path.hashCode();
        return hash;
    }

    @Override
    public String toString() {
        return getURL();
    }
}
