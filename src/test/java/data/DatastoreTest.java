/*
 * Checks that refreshing the server library database for a local server copies a package folder
 * from the pipeline home into that server's client library folder and removes files the source
 * lacks. The static block runs when the class loads, before any test, and points user.home at a
 * fresh temporary folder, so the folders the test creates and reads lie there.
 */
package data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import pipeline.Constants;

public class DatastoreTest {

    static {
        try {
            System.setProperty("user.home", Files.createTempDirectory("datastore-home").toString());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void localServerLibraryReplacesItsCopyInTheClientLibrary() throws Exception {
        File home = new File(Constants.pipelineHome());
        File pkg = new File(home, "9123/library/tools");
        pkg.mkdirs();
        Files.write(new File(pkg, "copy.pipe").toPath(), "<pipeline/>".getBytes("UTF-8"));
        File target = new File(home, "library/localhost:9123");
        target.mkdirs();
        Files.write(new File(target, "gone.pipe").toPath(), "<pipeline/>".getBytes("UTF-8"));

        Datastore.updateServerLibraryDB(false);

        assertTrue(new File(target, "copy.pipe").isFile());
        // The stale file is removed, so the target ends up holding exactly the one copied file.
        assertFalse(new File(target, "gone.pipe").exists());
        assertEquals(1, target.list().length);
    }
}
