package pipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import network.ConnectionInfo;

public class UserdataTest {

    @Test
    public void connectionsAndDataPersistAndOnlyRememberedPasswordsAreKept() throws Exception {
        File file = new File(Files.createTempDirectory("pl-userdata").toFile(), Userdata.USERDATA_FILE_NAME);
        Userdata userdata = new Userdata(file);
        ConnectionInfo ci = new ConnectionInfo();
        ci.name = "lab";
        ci.address = "127.0.0.1:8020";
        ci.username = "alice";
        ci.password = "secret";
        userdata.addConnection(ci);
        userdata.setData("mainFrameSize", "800,600");

        Userdata reloaded = new Userdata(file);
        ConnectionInfo back = reloaded.getConnections().get(0);
        assertEquals(ci, back);
        assertEquals("", back.password);
        assertEquals("800,600", reloaded.getData("mainFrameSize"));

        userdata.rememberConnectionPassword(ci);
        back = new Userdata(file).getConnections().get(0);
        assertTrue(back.hasPassword);
        assertEquals("secret", back.password);
    }
}
