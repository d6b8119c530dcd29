/*
 * Runs a three-module workflow through an ExecutionManager on a daemon thread: a shell script, a
 * web-service module, then another script. It checks the result through the session and node DAOs
 * and through the files the scripts write. setUp must run first: it moves user.home and the
 * temp-file preference into a fresh temp folder, starts a LocalWebService and subscribes a client
 * that collects every reply into received. Each test builds the XML with workflow, then run gets a
 * session id, submits the XML and polls until the session has a completion time. The third test
 * calls WebServiceUI directly against the same service, without the manager.
 */
package execution.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import data.PreferencesConstants;

import entity.EntityRequest;
import entity.dao.NodeDAO;
import entity.dao.SessionDAO;
import entity.ram.SessionRAM;

import execution.ExecutionManager;
import execution.message.ExecutionMessageFactory;
import execution.message.ExecutionSessionIdResponseMessage;
import execution.status.ExecutionError;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import messaging.AbstractManager;
import messaging.Message;

import org.jdom.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pipeline.Preferences;

import web.webservices.WebServiceUI;

import webservice.LocalWebService;

/**
 * A workflow with a web-service module between two concrete modules, run by ExecutionManager
 * against the stand-in service on 127.0.0.1.
 */
public class WebServiceExecuteNodeCommandTest {

    /**
     * The subscriber and the message factory share this name, and run relies on the manager's
     * replies to factory messages arriving in received under it.
     */
    private static final String CLIENT = "WsTestClient";
    /**
     * The manager's thread appends while run iterates, so the list is synchronized and run also
     * holds its monitor while iterating, because the iterator of a synchronized list is not
     * guarded by itself.
     */
    private static final List<Message> received = Collections.synchronizedList(new ArrayList<Message>());
    private static ExecutionManager em;
    private static ExecutionMessageFactory factory;
    private static LocalWebService service;
    private static File work;
    /**
     * Counter behind the temp keys ws1, ws2, and so on, so run never matches a session-id reply
     * left over from an earlier test.
     */
    private static int keys;

    @BeforeClass
    public static void setUp() throws Exception {
        File home = Files.createTempDirectory("ws-home").toFile();
        // Paths derived from user.home then point into a temp folder owned by this class.
        System.setProperty("user.home", home.getPath());
        work = new File(home, "work");
        work.mkdirs();
        Preferences.getPreferences().setPref(PreferencesConstants.KEY_TempFileLocation, new File(home, "cache").getPath());
        // Port 0 is passed to the service; the tests read the real address back through getPort
        // and getWsdlLocation.
        service = new LocalWebService(0);
        em = new ExecutionManager(new String[0]);
        // Only the delivery side matters: enqueueMessage records each reply, and executeMessage
        // has nothing to process.
        em.addSubscriber(new AbstractManager(CLIENT) {
            @Override
            public void enqueueMessage(Message m) {
                received.add(m);
            }

            @Override
            protected void executeMessage(Message m) {
            }
        });
        Thread t = new Thread(em);
        // Daemon, so the JVM can exit with the manager loop still running; tearDown stops only the
        // service.
        t.setDaemon(true);
        t.start();
        factory = new ExecutionMessageFactory(CLIENT);
    }

    @AfterClass
    public static void tearDown() {
        service.stop();
    }

    private static File script(String name, String body) throws Exception {
        File f = new File(work, name);
        // A shebang line plus the body makes a runnable sh script; the result of setExecutable is
        // not checked.
        Files.write(f.toPath(), ("#!/bin/sh\n" + body + "\n").getBytes(StandardCharsets.UTF_8));
        f.setExecutable(true);
        return f;
    }

    /** first writes a file; ws upper-cases the path it receives; last writes the answer to its output. */
    private static String workflow(String dir, String wsdlLocation) throws Exception {
        new File(dir).mkdirs();
        File first = script("first.sh", "echo hi > \"$1\"");
        File last = script("last.sh", "echo \"$1\" > \"$2\"");
        // first writes "hi" into dir/a.txt. The connection first.out to ws.text passes the path of
        // a.txt as the String, not its contents. The outputPreference picks
        // Root,upperCaseResponse,result from the answer, and last receives that text as $1 and
        // writes it to dir/c.txt.
        String xml = "<pipeline version=\".2\"><moduleGroup id=\"wf\" name=\"wf\">"
                + "<module id=\"first\" name=\"first\" location=\"" + first.getPath() + "\">"
                + "<output id=\"first.out\" name=\"out\" type=\"File\" order=\"0\"><value>" + dir + "/a.txt</value></output></module>"
                + "<webServiceModule id=\"ws\" name=\"ws\">"
                + "<input id=\"ws.text\" name=\"text\" type=\"String\" order=\"0\"/>"
                + "<output id=\"ws.result\" name=\"result\" type=\"String\" order=\"1\"/>"
                + "<outputPreference name=\"result\" value=\"Root,upperCaseResponse,result\"/>"
                + "<webService wsdl=\"" + wsdlLocation + "\" interface=\"TextPortType\" operation=\"upperCase\"/>"
                + "</webServiceModule>"
                + "<module id=\"last\" name=\"last\" location=\"" + last.getPath() + "\">"
                + "<input id=\"last.in\" name=\"in\" type=\"String\" order=\"0\"/>"
                + "<output id=\"last.out\" name=\"out\" type=\"File\" order=\"1\"><value>" + dir + "/c.txt</value></output></module>"
                + "<connections><connection source=\"first.out\" sink=\"ws.text\"/>"
                + "<connection source=\"ws.result\" sink=\"last.in\"/></connections>"
                + "</moduleGroup></pipeline>";
        return xml;
    }

    private static String run(String xml) throws Exception {
        String key = "ws" + (++keys);
        // The session id comes back asynchronously, so the loop polls every 20 ms for up to 5 s
        // for the response that carries this temp key.
        em.enqueueMessage(factory.generateKeyRequestMessage(key, "alice"));
        String sessionId = null;
        long end = System.currentTimeMillis() + 5000;
        while (sessionId == null && System.currentTimeMillis() < end) {
            synchronized (received) {
                for (Message m : received) {
                    if (m instanceof ExecutionSessionIdResponseMessage
                            && key.equals(((ExecutionSessionIdResponseMessage) m).getTempKey())) {
                        sessionId = ((ExecutionSessionIdResponseMessage) m).getSessionId();
                    }
                }
            }
            Thread.sleep(20);
        }
        // The workflow is submitted under the session id that the key request returned.
        em.enqueueMessage(factory.generateExecutionWorkflowOnServerMessage(xml, xml, sessionId, "alice", "ws.pipe", null));
        end = System.currentTimeMillis() + 20000;
        // A positive getTime_completed marks the end, whether or not the run succeeded. Without
        // one within 20 s, the AssertionError fails the test and names the session.
        while (System.currentTimeMillis() < end) {
            SessionRAM s = SessionDAO.get(sessionId);
            if (s != null && s.getTime_completed() > 0) {
                return sessionId;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("session " + sessionId + " did not complete");
    }

    private static boolean hasErrors(String sessionId) {
        // The session is found through the user's session list, and a missing one fails the test
        // rather than returning false.
        for (SessionRAM s : SessionDAO.getSessionsByUser("alice", false)) {
            if (s.getId().equals(sessionId)) {
                return s.hasErrors();
            }
        }
        throw new AssertionError("no session " + sessionId);
    }

    @Test
    public void theNextModuleReceivesTheServiceOutput() throws Exception {
        // Each test uses its own subfolder, ok or down, so one test's c.txt can never satisfy the
        // other's check.
        String dir = new File(work, "ok").getPath();
        String sessionId = run(workflow(dir, service.getWsdlLocation()));

        assertFalse(hasErrors(sessionId));
        String answer = new String(Files.readAllBytes(new File(dir, "c.txt").toPath()), StandardCharsets.UTF_8).trim();
        // The path of a.txt upper-cased, since the service upper-cases the text it got; trim
        // removes the newline that echo adds.
        assertEquals((dir + "/a.txt").toUpperCase(), answer);
    }

    @Test
    public void aFailedCallIsTheModulesErrorAndTheNextModuleDoesNotRun() throws Exception {
        String dir = new File(work, "down").getPath();
        // Inserting /none/ right after the port sends the WSDL request to a path the service does
        // not serve, so the call fails while the service itself is still up.
        String wsdl = service.getWsdlLocation().replace(":" + service.getPort() + "/", ":" + service.getPort() + "/none/");
        String sessionId = run(workflow(dir, wsdl));

        assertTrue(hasErrors(sessionId));
        // a web service's instance has no errors table: the reason is kept with its module
        String errors = "";
        // The messages are joined with newlines so a failing assertion prints all of them.
        for (ExecutionError error : NodeDAO.getErrors(new EntityRequest(sessionId, "ws"))) {
            errors += error.getMsg() + "\n";
        }
        assertTrue(errors, errors.contains("The web service call failed"));
        // No c.txt means the module after ws never ran.
        assertFalse(new File(dir, "c.txt").exists());
    }

    @Test
    public void anOutputPathSelectsItsPartOfTheAnswerAndAnUnknownPathNothing() throws Exception {
        WebServiceUI ws = new WebServiceUI(service.getWsdlLocation(), "TextPortType", "upperCase");
        Element outputs = ws.getOutputs("TextPortType", "upperCase");
        assertEquals("upperCaseResponse", outputs.getName());
        // The response element has two children, result and length, which the selections below
        // read.
        assertEquals(2, outputs.getChildren().size());

        Map<String, String> in = new HashMap<String, String>();
        in.put("text", "abc");
        Element answer = ws.invoke("TextPortType", "upperCase", in);
        // select walks a comma-separated path that starts at Root. For input "abc", result gives
        // "ABC" and length gives "3", and an unknown last step gives null rather than throwing.
        assertEquals("ABC", WebServiceUI.select(answer, "Root,upperCaseResponse,result"));
        assertEquals("3", WebServiceUI.select(answer, "Root,upperCaseResponse,length"));
        assertNull(WebServiceUI.select(answer, "Root,upperCaseResponse,missing"));
    }
}
