package data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class URLTest {

    @Test
    public void parsesAndPrints() throws Exception {
        URL u = new URL("pipeline://server.org/data/a.img");
        assertEquals("server.org", u.getHost());
        assertEquals(8001, u.getPort());
        assertEquals("a.img", u.getFile());
        assertEquals("/data/", u.getPathWithoutFile());
        // the default port is left out, another one is printed
        assertEquals("server.org", u.getHostAndPort());
        assertEquals("server.org:8001", u.getHostAndPortAlways());
        assertEquals("pipeline://server.org/data/a.img", u.getURL());
        URL v = new URL("pipeline://server.org:9000/x");
        assertEquals("pipeline://server.org:9000/x", v.getURL());
        assertEquals(new URL("pipeline://server.org:8001/data/a.img"), u);
    }

    @Test
    public void nonURLs() {
        assertNull(URL.makeURL("/data/a.img"));
        assertNull(URL.makeURL("pipeline://host:port/x"));
        assertFalse(URL.isValidPipelineURL("http://host/x"));
        assertTrue(URL.isValidURL("http://host/x"));
        assertEquals("/data/a.img", URL.makeURLString("/data/a.img").getURL());
    }
}
