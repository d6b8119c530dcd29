/*
 * Allows one running instance per settings directory and library version by holding an exclusive
 * lock on a .lck file there. The first instance gets the lock, records the recent version, watches
 * the .cmd file with a FileListener and releases the lock at shutdown. A later launch finds the
 * lock taken, writes its arguments to the .cmd file and gets false. The holder then reads and
 * deletes that file and acts on it on the Swing event thread.
 */
package pipeline;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.channels.FileLock;

import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;

import ui.gui.GUIManager;
import ui.gui.PipelineFrame;

import util.FileChangeListener;
import util.FileMonitor;

public class PipelineLock {

    public static boolean tryLock(String[] args) {
        File dir = new File(Constants.pipelineHome());
        if (!dir.exists()) {
            dir.mkdirs();
        }

        try {
            // The stream is never closed, because the lock lasts only while its channel stays
            // open.
            FileOutputStream fos = new FileOutputStream(LOCK_FILE);
            // fileLock is static, so a repeat call in a process that holds it keeps the old lock;
            // asking again in the same JVM would throw for an overlapping lock.
            if (fileLock == null) {
                fileLock = fos.getChannel().tryLock();
            }

            final Userdata userdata = Userdata.getUserdata();

            if (fileLock == null) {
                File file = new File(COMMAND_FILE);
                StringBuilder arguments = new StringBuilder("");
                if (Constants.guestsEnabled() || Constants.isWebStart()) {
                    arguments.append("-wstart ");
                }
                // Arguments are joined with ; but none follows the -wstart prefix. With that
                // prefix and args a, b the file holds -wstart a;b, and without it a;b.
                for (String arg : args) {
                    if (arguments.length() != 0 && arguments.toString().equals("-wstart ") == false) {
                        arguments.append(";");
                    }
                    arguments.append(arg);
                }

                // With no arguments an empty file is written, which the running instance treats as
                // a request for a new window.
                FileUtils.writeStringToFile(file, arguments.toString());
                return false;
            }

            userdata.setRecentVersion(Constants.pipelineVersion);

            File lck_File = new File(LOCK_FILE);
            File cmd_File = new File(COMMAND_FILE);

            FileMonitor.getFileMonitor().addFileMonitor(cmd_File, new FileListener());
            lck_File.deleteOnExit();
            cmd_File.deleteOnExit();
        } catch (Exception ex) {
            // A failure is only printed; the method still adds the shutdown hook and returns true.
            ex.printStackTrace();
        }

        // Release lock on application exit
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                try {
                    if (fileLock != null) {
                        fileLock.release();
                        fileLock = null;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        return true;
    }

    static class FileListener implements FileChangeListener {

        @Override
        public void fileChanged() {
            File file = new File(COMMAND_FILE);
            if (file.exists() == false) {
                return;
            }

            final GUIManager guiManager = GUIManager.getGUIManager();
            try {
                final String arguments = FileUtils.readFileToString(file);
                file.delete();
                // This runs on the file monitor's thread; the windows are dealt with on the event
                // thread.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // Non-empty text is split on ; back into arguments for GUIManager and the
                        // main frame is raised; empty text opens a new PipelineFrame instead.
                        if (arguments.trim().length() != 0) {
                            String[] args = arguments.split(";");

                            GUIManager.getGUIManager().parseArguments(args);
                            PipelineFrame.getPipelineFrame().setAlwaysOnTop(true);
                        } else {
                            PipelineFrame secondaryWindow = new PipelineFrame(guiManager);
                            guiManager.openPLFrame(secondaryWindow);
                            secondaryWindow.setAlwaysOnTop(true);
                        }
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Both names sit in pipelineHome and carry libraryDBVersion, for example pldb_v8.cmd and
     * pldb_v8.lck. Instances with different library versions therefore do not block each other.
     */
    private static final String COMMAND_FILE = Constants.pipelineHome() + "pldb_v" + Constants.libraryDBVersion + ".cmd";
    private static final String LOCK_FILE = Constants.pipelineHome() + "pldb_v" + Constants.libraryDBVersion + ".lck";
    /**
     * Null while this process holds no lock; set by tryLock and cleared by the shutdown hook.
     */
    private static FileLock fileLock;
}
