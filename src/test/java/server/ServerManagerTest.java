/*
 * Drives a ServerManager inside the test JVM by calling executeMessage directly. A subscriber
 * catches every outgoing message and puts it in the shared replies queue. The send and request
 * helpers build GenericMessages from CLIENT, each with a username and an attachment map. The reply
 * helper waits for the next message with a given body and returns its attachment, and history
 * fetches the user-action list. All tests share the replies queue, so each step that awaits a
 * reply clears it first; a leftover reply from an earlier request then cannot match.
 */
package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import data.PreferencesConstants;
import data.UserAction;
import data.UserActionQuery;

import execution.message.ServerStatMessage;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import messaging.AbstractManager;
import messaging.GenericMessage;
import messaging.Message;
import messaging.MessageKeys;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pipeline.Preferences;

import server.useraction.executor.ExecutorUtil;

/**
 * Requests as users and an administrator send them to the ServerManager: server-library changes,
 * the administrator check and the server preferences.
 */
public class ServerManagerTest {

    /**
     * Sender of every request; reply checks that each reply's first recipient equals it, so
     * replies go back to where the requests came from.
     */
    private static final String CLIENT = "NetworkManager@c1&GUIManager";
    private static ServerManager sm;
    private static Map<String, String> savedPrefs;
    /**
     * Filled by the subscriber's enqueueMessage; a blocking queue lets reply wait for a message
     * with a timeout.
     */
    private static final BlockingQueue<Message> replies = new LinkedBlockingQueue<Message>();

    @BeforeClass
    public static void startServerManager() throws Exception {
        // Runs before Preferences or ServerManager is first used, so both work against a fresh
        // temporary home directory.
        System.setProperty("user.home", Files.createTempDirectory("server-home").toString());
        Preferences prefs = Preferences.getPreferences();
        // Kept so that restorePreferences can put these values back after every test has run.
        savedPrefs = prefs.getPrefs();
        // Comma-separated administrator list; the tests expect "root" and "admin" to be treated as
        // administrators and any other user not.
        prefs.setPref(PreferencesConstants.KEY_ServerAdmins, "root, admin");
        prefs.setPref(PreferencesConstants.KEY_TempFileLocation, Files.createTempDirectory("server-tmp").toString());
        sm = new ServerManager(new String[0]);
        // The anonymous manager becomes a subscriber, so every message the ServerManager sends
        // reaches enqueueMessage and lands in replies.
        sm.addSubscriber(new AbstractManager("Client") {
            @Override
            public void enqueueMessage(Message m) {
                replies.add(m);
            }

            @Override
            protected void executeMessage(Message message) {
            }
        });
    }

    @AfterClass
    public static void restorePreferences() {
        Preferences.getPreferences().setPrefs(savedPrefs);
    }

    /**
     * Smallest pipeline document with one element of the given type inside a module group. For
     * example, moduleXml("module", "Align", "Imaging") gives a module Align in package Imaging,
     * and type "dataModule" gives a module of another type.
     */
    private static String moduleXml(String type, String name, String pkg) {
        return "<pipeline version=\".2\"><moduleGroup id=\"g\" name=\"g\"><" + type + " id=\"m\" name=\"" + name
                + "\" package=\"" + pkg + "\" version=\"1\"/></moduleGroup></pipeline>";
    }

    /**
     * Runs executeMessage on the test thread, which is why tests check files and preferences right
     * after send returns.
     */
    private static void send(String user, String body, Map<MessageKeys, Object> attachment) {
        Message m = new GenericMessage(CLIENT, "ServerManager", body, attachment);
        m.setUsername(user);
        sm.executeMessage(m);
    }

    /**
     * The action always goes into the attachment; XML content and file name go in only when xml is
     * non-null. Rename, move and delete pass null and carry their change in the UserAction itself.
     */
    private static void request(String user, UserAction ua, String xml, String fileName) {
        Map<MessageKeys, Object> a = new HashMap<MessageKeys, Object>();
        a.put(MessageKeys.EditServerLibraryAction, ua);
        if (xml != null) {
            a.put(MessageKeys.EditServerLibraryXmlContent, xml);
            a.put(MessageKeys.EditServerLibraryFilename, fileName);
        }
        send(user, "server_library_user_action", a);
    }

    @SuppressWarnings("unchecked")
    private static Map<MessageKeys, Object> reply(String body) throws InterruptedException {
        Message m;
        do {
            m = replies.poll(5, TimeUnit.SECONDS);
            assertNotNull("no reply " + body, m);
        } while (!body.equals(m.getMessage()));
        assertEquals(CLIENT, m.getTo().get(0));
        return (Map<MessageKeys, Object>) m.getObject();
    }

    @SuppressWarnings("unchecked")
    private static List<UserAction> history(boolean moderated) throws InterruptedException {
        replies.clear();
        Map<MessageKeys, Object> a = new HashMap<MessageKeys, Object>();
        a.put(MessageKeys.EditServerLibraryShowHistory, moderated);
        send("alice", "server_library_get_user_history", a);
        return (List<UserAction>) reply("server_library_get_user_history_response")
                .get(MessageKeys.EditServerLibraryUserActionList);
    }

    /**
     * First entry with that requestor and action, or null when there is none; the server state is
     * shared, so entries from other tests may be present.
     */
    private static UserAction find(List<UserAction> list, String requestor, UserAction.Action action) {
        for (UserAction ua : list) {
            if (requestor.equals(ua.getRequestorName()) && ua.getAction() == action) {
                return ua;
            }
        }
        return null;
    }

    @Test
    public void aUsersRequestIsQueuedListedAndAppliedByAnAdministrator() throws Exception {
        UserAction add = new UserAction();
        add.setAction(UserAction.Action.ADD);
        request("alice", add, moduleXml("module", "Align", "Imaging"), "align.pipe");

        // An applied ADD lands in the server library, inside a folder named after the module's
        // package, under the requested file name.
        File added = new File(ExecutorUtil.getServerLibraryPath(), "Imaging" + File.separator + "align.pipe");
        // A request from a non-administrator is only queued, so nothing is written yet.
        assertFalse(added.exists());
        UserAction queued = find(history(false), "alice", UserAction.Action.ADD);
        assertNotNull(queued);
        assertEquals("Imaging", queued.getChangedPackage());

        // a user who is not an administrator cannot approve it
        queued.setStatus(UserAction.Status.APPROVED);
        List<UserAction> approved = new LinkedList<UserAction>();
        approved.add(queued);
        Map<MessageKeys, Object> a = new HashMap<MessageKeys, Object>();
        a.put(MessageKeys.EditServerLibraryUserActionList, approved);
        // An approval is a list of UserActions with their status set; the same map is sent again
        // below by the administrator.
        send("alice", "server_library_admin_action", a);
        assertFalse(added.exists());

        // Cleared so that the admin action response awaited next belongs to this request.
        replies.clear();
        send("admin", "server_library_admin_action", a);
        reply("server_library_admin_action_response");
        assertTrue(added.exists());
        // The package is read back from the written file's content, which confirms the module XML
        // was stored as sent.
        assertEquals("Imaging", ExecutorUtil.defineModulePackage(added.getPath()));
        assertEquals(UserAction.Status.SUCCEED, find(history(true), "alice", UserAction.Action.ADD).getStatus());
        assertEquals(null, find(history(false), "alice", UserAction.Action.ADD));
    }

    @Test
    public void anAdministratorsRequestsRenameMoveAndDeleteAtOnce() throws Exception {
        // The file is put into the library directly, so the administrator's requests have
        // something to act on.
        File dir = new File(ExecutorUtil.getServerLibraryPath(), "Stats");
        dir.mkdirs();
        File file = new File(dir, "mean.pipe");
        Files.write(file.toPath(), moduleXml("module", "Mean", "Stats").getBytes("UTF-8"));

        UserAction rename = new UserAction();
        rename.setAction(UserAction.Action.RENAME);
        rename.setOriginalFilePath(file.getPath());
        rename.setChangedName("Average");
        rename.setChangedFileName("average.pipe");
        // An administrator's request is applied at once: the file is already renamed when request
        // returns, with no approval step.
        request("root", rename, null, null);
        File renamed = new File(dir, "average.pipe");
        assertFalse(file.exists());
        assertTrue(renamed.exists());

        UserAction move = new UserAction();
        move.setAction(UserAction.Action.CHANGE_PACKAGE);
        move.setOriginalFilePath(renamed.getPath());
        move.setOriginalPackage("Stats");
        move.setChangedPackage("Statistics");
        // CHANGE_PACKAGE moves the file into the new package's folder and rewrites the package
        // inside it, as the next two assertions check.
        request("root", move, null, null);
        File moved = new File(ExecutorUtil.getServerLibraryPath(), "Statistics" + File.separator + "average.pipe");
        assertTrue(moved.exists());
        assertEquals("Statistics", ExecutorUtil.defineModulePackage(moved.getPath()));

        // an update with a module of another type is not applied; the user is told
        UserAction update = new UserAction();
        update.setAction(UserAction.Action.UPDATE_WITH);
        update.setOriginalFilePath(moved.getPath());
        update.setOriginalPackage("Statistics");
        replies.clear();
        request("root", update, moduleXml("dataModule", "Average", "Statistics"), "average.pipe");
        // The server asks the user through a server_user_query instead of applying the update, and
        // the stored file keeps its type.
        reply("server_user_query");
        assertEquals("module", ExecutorUtil.defineModuleType(moved.getPath()));

        // an update with a module of another package, once confirmed, moves to that package's folder
        update.setAction(UserAction.Action.UPDATE_WITH);
        replies.clear();
        request("root", update, moduleXml("module", "Average", "Maths"), "average.pipe");
        // The query carries the pending UserAction. Answering YES under
        // UPDATE_WITH_ACTION_RESPONSE with that same action completes the update.
        UserActionQuery query = (UserActionQuery) reply("server_user_query").get(MessageKeys.EditServerLibraryUserResponse);
        Map<MessageKeys, Object> answer = new HashMap<MessageKeys, Object>();
        answer.put(MessageKeys.EditServerLibraryUserResponse, new UserActionQuery(
                UserActionQuery.Reason.UPDATE_WITH_ACTION_RESPONSE, UserActionQuery.Response.YES, query.getUserAction()));
        send("root", "server_user_query_response", answer);
        assertFalse(moved.exists());
        moved = new File(ExecutorUtil.getServerLibraryPath(), "Maths" + File.separator + "average.pipe");
        assertEquals("Maths", ExecutorUtil.defineModulePackage(moved.getPath()));

        UserAction delete = new UserAction();
        delete.setAction(UserAction.Action.DELETE);
        delete.setOriginalFilePath(moved.getPath());
        request("root", delete, null, null);
        assertFalse(moved.exists());
        assertEquals(UserAction.Status.SUCCEED, find(history(true), "root", UserAction.Action.DELETE).getStatus());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theServerPreferencesAreChangedOnlyWithTheLatestToken() throws Exception {
        replies.clear();
        // The answer is a Boolean under SerializableObject: false for a user outside the
        // administrator list, true for one in it.
        send("bob", "serverIsUserAdmin", new HashMap<MessageKeys, Object>());
        assertEquals(false, reply("serverIsUserAdmin").get(MessageKeys.SerializableObject));
        send("admin", "serverIsUserAdmin", new HashMap<MessageKeys, Object>());
        assertEquals(true, reply("serverIsUserAdmin").get(MessageKeys.SerializableObject));

        send("admin", "getServerPreferences", new HashMap<MessageKeys, Object>());
        Map<MessageKeys, Object> got = reply("getServerPreferences");
        Map<String, String> values = (Map<String, String>) got.get(MessageKeys.Preferences);
        assertEquals("root, admin", values.get(PreferencesConstants.KEY_ServerAdmins));
        String token = (String) got.get(MessageKeys.Token);
        send("admin", "getServerPreferences", new HashMap<MessageKeys, Object>());
        // Each read hands out a new token, so the first token is stale from here on.
        String latest = (String) reply("getServerPreferences").get(MessageKeys.Token);

        String before = Preferences.getPreferences().getPref(PreferencesConstants.KEY_MaximumActiveWorkflowsPerUser);
        Map<MessageKeys, Object> set = new HashMap<MessageKeys, Object>();
        values.put(PreferencesConstants.KEY_MaximumActiveWorkflowsPerUser, "7");
        set.put(MessageKeys.Preferences, values);
        set.put(MessageKeys.Token, token);
        send("admin", "setServerPreferences", set);
        // A write with the stale token leaves the value unchanged, even when an administrator
        // sends it.
        assertEquals(before, Preferences.getPreferences().getPref(PreferencesConstants.KEY_MaximumActiveWorkflowsPerUser));
        set.put(MessageKeys.Token, latest);
        send("bob", "setServerPreferences", set);
        // A non-administrator is refused even with the latest token; only an administrator with
        // the latest token changes the value.
        assertEquals(before, Preferences.getPreferences().getPref(PreferencesConstants.KEY_MaximumActiveWorkflowsPerUser));
        send("admin", "setServerPreferences", set);
        assertEquals("7", Preferences.getPreferences().getPref(PreferencesConstants.KEY_MaximumActiveWorkflowsPerUser));
    }

    @Test
    public void theServerStatisticsCountTheSlotsAndTheUsersLimit() throws Exception {
        Preferences prefs = Preferences.getPreferences();
        // With 8 slots, user management on and a 50 percent limit, the per-user limit works out to
        // 8 × 50 / 100 = 4, which the last assertion expects.
        prefs.setPref(PreferencesConstants.KEY_MaximumThreadPoolSize, "8");
        prefs.setPref(PreferencesConstants.KEY_EnableUserManagement, "true");
        prefs.setPref(PreferencesConstants.KEY_UserManagementLimitPercent, "50");
        replies.clear();
        // Sent with a null attachment; the reply is recognised by its class rather than its body,
        // and other messages are skipped.
        send("alice", "serverStat", null);
        Message m;
        do {
            m = replies.poll(5, TimeUnit.SECONDS);
            assertNotNull("no serverStat reply", m);
        } while (!(m instanceof ServerStatMessage));
        ServerStatMessage stat = (ServerStatMessage) m;
        assertEquals(8, stat.getTotalSlotCount());
        assertEquals(0, stat.getBackloggedJobCount());
        assertEquals(0, stat.getUsedByCurrentUser());
        assertEquals(4, stat.getLimitPerUser());
    }
}
