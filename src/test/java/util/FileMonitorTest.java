package util;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class FileMonitorTest {

    @Test
    public void fileCreatedAfterMonitoringBeganIsReported() throws Exception {
        File file = new File(Files.createTempDirectory("pl-monitor").toFile(), "pldb_v8.cmd");
        final CountDownLatch changed = new CountDownLatch(1);
        FileChangeListener listener = new FileChangeListener() {
            @Override
            public void fileChanged() {
                changed.countDown();
            }
        };
        FileMonitor.getFileMonitor().addFileMonitor(file, listener);
        try {
            Files.write(file.toPath(), "-wstart a.pipe".getBytes());
            assertTrue(changed.await(5, TimeUnit.SECONDS));
        } finally {
            FileMonitor.getFileMonitor().removeAllFileMonitors(listener);
        }
    }
}
