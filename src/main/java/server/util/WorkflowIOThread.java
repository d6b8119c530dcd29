/*
 * Saves or loads a session's workflow XML as a file on its own thread. The file is
 * databaseLogPath/workflows/<yyyy-MM from the reset time>/<sessionId>.pipe. The first constructor
 * sets up a save of the given XML. The second sets up a read that puts the file's text into the
 * reply message and sends it to the requesting client through the execution manager.
 */
package server.util;

import entity.dao.SessionDAO;
import entity.ram.SessionRAM;

import execution.ExecutionManager;
import execution.message.GetReconnectWorkflowXMLReplyMessage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WorkflowIOThread extends Thread {

    private String databaseLogPath;
    private String sessionxml;
    /**
     * Milliseconds since the epoch that pick the month folder; the read constructor never sets it,
     * so a read always fetches it from session history.
     */
    private long resettime;
    private String sessionId;
    private GetReconnectWorkflowXMLReplyMessage replyMessage;// reply sent back with the workflow XML
    private String from;// the client that sent the reconnect request
    private boolean isSave;// true when saving the workflow, false when reading it
    private static final Logger logger = Logger
            .getLogger(WorkflowIOThread.class.getName());

    /**
     * Sets up a save; a null sessionxml makes run write nothing.
     */
    public WorkflowIOThread(String databaseLogPath, long resettime,
            String sessionid, String sessionxml) {
        if (databaseLogPath == null || databaseLogPath.trim().length() == 0) {
            throw new IllegalArgumentException(
                    "Database log path can't be empty");
        }

        this.databaseLogPath = databaseLogPath;
        this.resettime = resettime;
        this.sessionId = sessionid;
        this.sessionxml = sessionxml;
        this.isSave = true;
        setName("WorkflowIOThread");
    }

    /**
     * Sets up a read, keeping the reply and sender so run can answer the reconnect request.
     */
    public WorkflowIOThread(String databaseLogPath, String sessionid,
            GetReconnectWorkflowXMLReplyMessage reply, String from) {
        if (databaseLogPath == null || databaseLogPath.trim().length() == 0) {
            throw new IllegalArgumentException(
                    "Database log path can't be empty");
        }
        if (sessionid == null || sessionid.trim().length() == 0) {
            throw new IllegalArgumentException("session id can't be empty");
        }
        this.databaseLogPath = databaseLogPath;
        this.sessionId = sessionid;
        this.replyMessage = reply;
        this.from = from;
        this.isSave = false;
        setName("WorkflowIOThread");
    }

    @Override
    public void run() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");

        // Get resettime
        if (!isSave && resettime == 0L) {
            // With no such session in history, nothing is read and no reply is sent.
            SessionRAM session = SessionDAO.getFromHistory(sessionId);
            if (session == null) {
                return;// do nothing
            } else {
                resettime = session.getTime_reset();
            }
        }
        // Both modes derive the month folder from resettime in the same way, so a read finds the
        // file only if the save used the same reset time.
        String monthDir = sdf.format(new Date(resettime));

        if (isSave && sessionxml != null) {
            BufferedWriter pipeOut = null;

            try {
                File workflowDir = new File(databaseLogPath, "workflows");
                if (!workflowDir.exists()) {
                    // mkdirs builds any missing parents of the workflows folder; the month folder
                    // below it then needs only mkdir.
                    workflowDir.mkdirs();
                }
                File workflowMonthDir = new File(workflowDir.getAbsolutePath(),
                        monthDir);
                if (!workflowMonthDir.exists()) {
                    workflowMonthDir.mkdir();
                }

                File pipeFile = new File(workflowMonthDir.getAbsolutePath(),
                        sessionId + ".pipe");

                // FileWriter replaces any earlier file for this session, so the latest save wins.
                FileWriter fstreampipe = new FileWriter(pipeFile);
                pipeOut = new BufferedWriter(fstreampipe);
                pipeOut.write(sessionxml);
                pipeOut.close();

            } catch (Exception e) {
                logger.log(Level.SEVERE,
                        "WorkflowIOThread encountered an error\n", e);
            }

        } else if (!isSave) {
            // Each missing folder or file ends the read with no reply sent.
            File workflowDir = new File(databaseLogPath, "workflows");
            if (!workflowDir.exists()) {
                return;
            }
            File workflowMonthDir = new File(workflowDir.getAbsolutePath(),
                    monthDir);
            if (!workflowMonthDir.exists()) {
                return;
            }
            File pipeFile = new File(workflowMonthDir.getAbsolutePath(),
                    sessionId + ".pipe");
            if (!pipeFile.exists()) {
                return;
            }
            System.out.println("read " + pipeFile.getAbsolutePath());
            try {
                FileReader fr = new FileReader(pipeFile);
                BufferedReader br = new BufferedReader(fr);
                StringBuilder sb = new StringBuilder();
                String s;
                // readLine drops line endings and each line gets "\n", so the text always ends in
                // a newline and CRLF endings become LF.
                while ((s = br.readLine()) != null) {
                    sb.append(s).append("\n");
                }
                fr.close();
                replyMessage.setWorkflowXML(sb.toString());
                // The reply goes out only after the whole file is read; a read error is logged and
                // no reply is sent.
                ExecutionManager.getExecutionManager()
                        .sendReconnectWorkflowXML(replyMessage, from);
            } catch (Exception e) {
                logger.log(Level.SEVERE,
                        "WorkflowIOThread encountered an error\n", e);
            }

        }

    }

}
