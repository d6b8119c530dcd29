/*
 * Tracks which user holds which node instance in which queue. It keeps the USER_USAGE table and an
 * in-memory map (queue, then username, then item id) in step. Once the map holds any entry,
 * getUserUsageItems, the usage counts and the queue lookups read only the map, while insert and
 * remove write to both the map and the table. errorCorrection compares usage items with the
 * concrete instances of this server's active sessions, taking two samples ten seconds apart, and
 * only adds or deletes an item that differs in both samples. The static resetUsage deletes a
 * session's rows from the table alone and leaves every instance's map untouched.
 */
package entity.dao;

import data.PreferencesConstants;

import entity.EntityRequest;
import entity.dao.jdbc.JDBCConnection;
import entity.dao.sql.SQLDeleteGenerator;
import entity.dao.sql.SQLInsertGenerator;
import entity.dao.sql.SQLSelectGenerator;
import entity.ram.SessionRAM;

import execution.node.ExecutableNode;
import execution.userManagement.UserUsageItem;

import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import pipeline.Constants;
import pipeline.Preferences;

/**
 * Each usage item is one node instance of one session, charged to a username in a submission
 * queue; the counts handed out by get are all taken from the cache, not the table.
 */
public class UserUsageDAO {

    // Queue -> username -> item id -> UserUsageItem
    private final Map<String, Map<String, Map<String, UserUsageItem>>> cache
            = Collections.synchronizedMap(new HashMap<String, Map<String, Map<String, UserUsageItem>>>());
    private static final Logger logger
            = Logger.getLogger(UserUsageDAO.class.getName());
    public static final String COLUMN_USERNAME = "Username",
            COLUMN_IS_GUEST = "IsGuest",
            COLUMN_QUEUE = "Queue",
            COLUMN_SESSION_ID = "SessionId",
            COLUMN_NODE_NAME = "NodeName",
            COLUMN_INSTANCE = "Instance";
    public static final String TABLE_NAME = "USER_USAGE";
    /**
     * Maps column names to SQL types in put order, plus bracketed pseudo-keys that carry the
     * primary-key and foreign-key definitions rather than columns.
     */
    public static final LinkedHashMap<String, String> TABLE_PROPERTIES = new LinkedHashMap<>();
    public static final Map<String, List<String>> TABLE_INDEXES
            = new HashMap<>();

    static {
        TABLE_PROPERTIES.put(COLUMN_USERNAME, "VARCHAR(128)");
        TABLE_PROPERTIES.put(COLUMN_IS_GUEST, "BOOLEAN");
        TABLE_PROPERTIES.put(COLUMN_QUEUE, "VARCHAR(32)");

        TABLE_PROPERTIES.put(COLUMN_SESSION_ID, "INTEGER");
        TABLE_PROPERTIES.put(COLUMN_NODE_NAME, "VARCHAR(64)");
        TABLE_PROPERTIES.put(COLUMN_INSTANCE, "INTEGER");

        // The key is session, node and instance only, so a given instance can have one row
        // regardless of its username or queue.
        TABLE_PROPERTIES.put("[PRIMARY_KEY]", COLUMN_SESSION_ID + "," + COLUMN_NODE_NAME + "," + COLUMN_INSTANCE);
        // Colon-separated form linking SessionId to the ID column of the SESSIONS table.
        TABLE_PROPERTIES.put("[FOREIGN_KEYS]", COLUMN_SESSION_ID + ":SESSIONS:ID");

        // One index over Username then Queue, in that order.
        List<String> list = new LinkedList<>();
        list.add(COLUMN_USERNAME);
        list.add(COLUMN_QUEUE);
        TABLE_INDEXES.put("IDX_USERNAME_QUEUE", list);
    }

    /**
     * The map is still empty here, so getUserUsageItems reads the whole table; if the table is
     * empty too, the map stays empty and later getUserUsageItems calls keep going to the database.
     */
    public UserUsageDAO() {
        // Begin Caching slow process :)
        for (UserUsageItem uui : getUserUsageItems()) {
            cache_insert(uui);
        }
    }

    /**
     * Flattens all three levels into a fresh set while holding the cache lock, so inserts and
     * removes cannot change the inner maps mid-iteration; callers get a copy they can iterate
     * freely.
     */
    private Set<UserUsageItem> cache_getUserUsageItems() {
        Set<UserUsageItem> ret = new HashSet<>();
        synchronized (cache) {
            for (Map<String, Map<String, UserUsageItem>> map : cache.values()) {
                for (Map<String, UserUsageItem> uuItems : map.values()) {
                    ret.addAll(uuItems.values());
                }
            }
        }
        return ret;
    }

    /**
     * Fetches the entire USER_USAGE table and adds the items to a set
     *
     * @return - Set of UserUsageItems
     */
    public final Set<UserUsageItem> getUserUsageItems() {
        Set<UserUsageItem> items = new HashSet<UserUsageItem>();
        // Any queue entry in the map means the map is served instead of the table; the database is
        // read only while the map is empty.
        if (!cache.isEmpty()) {
            return cache_getUserUsageItems();
        }
        SQLSelectGenerator ssg = new SQLSelectGenerator(TABLE_NAME);
        ssg.addSelectColumn(COLUMN_USERNAME);
        ssg.addSelectColumn(COLUMN_SESSION_ID);
        ssg.addSelectColumn(COLUMN_NODE_NAME);
        ssg.addSelectColumn(COLUMN_INSTANCE);
        ssg.addSelectColumn(COLUMN_IS_GUEST);
        ssg.addSelectColumn(COLUMN_QUEUE);
        // A null result set is treated as an empty table by the loop condition below.
        ResultSet rs = JDBCConnection.getInstance().executeQuery(ssg);
        try {
            while (rs != null && rs.next()) {
                String u = rs.getString(COLUMN_USERNAME);
                String s = rs.getString(COLUMN_SESSION_ID);
                String n = rs.getString(COLUMN_NODE_NAME);
                int i = rs.getInt(COLUMN_INSTANCE);
                boolean g = rs.getBoolean(COLUMN_IS_GUEST);
                String q = rs.getString(COLUMN_QUEUE);
                // The constructor takes the session id first and the username second, the reverse
                // of the column order selected above.
                items.add(new UserUsageItem(s, u, n, i, g, q));
            }
        } catch (Exception ex) {
            // Any exception ends the read, and the rows collected so far are still returned.
            ex.printStackTrace();
        }
        return items;
    }

    /**
     * Counts the cached usage items in a queue, either of the given user or
     * of all other users (optionally guests only)
     */
    private int getNumUsed(String user, String queue, boolean allUsersExceptSpecified, boolean guestsOnly) {
        Map<String, Map<String, UserUsageItem>> map = cache.get(queue);
        // A queue nobody has used yet yields zero in every mode.
        if (map == null) {
            return 0;
        }
        int numUsed = 0;
        synchronized (cache) {
            // Usernames are copied so the loop works on a fixed snapshot of the queue's users.
            Set<String> keySet = new HashSet<>(map.keySet());
            // Example: queue q holds alice with 2 items, guest1 with 1 guest item and bob with 3;
            // for user alice, mode (false, false) gives 2, (true, false) gives 4, and (true, true)
            // gives 1.
            if (allUsersExceptSpecified) {
                for (String username : keySet) {
                    if (!username.equals(user)) {
                        if (guestsOnly) {
                            // Guests are counted by each item's isGuest flag, not by testing the
                            // username, so one user's items are checked one by one.
                            List<UserUsageItem> uuItems = new LinkedList<>(map.get(username).values());
                            for (UserUsageItem uui : uuItems) {
                                if (uui.isGuest) {
                                    numUsed++;
                                }
                            }
                        } else { // others
                            if (map.containsKey(username)) {
                                numUsed += map.get(username).size();
                            }
                        }
                    }
                }
            } else {// specified user
                // The specified-user branch ignores guestsOnly.
                if (map.containsKey(user)) {
                    numUsed += map.get(user).size();
                }

            }
        }
        return numUsed;
    }

    /**
     * An inner user map is dropped once it empties, so each returned queue has at least one item
     * for the user.
     */
    public Set<String> getQueuesUsedByUser(String user) {
        Set<String> ret = new HashSet<>();
        synchronized (cache) {
            for (String queue : cache.keySet()) {
                Map<String, Map<String, UserUsageItem>> map = cache.get(queue);
                if (map != null && map.containsKey(user)) {
                    ret.add(queue);
                }
            }
        }
        return ret;
    }

    /**
     * Creates a usage object for a given user and returns used and
     * othersUsed
     */
    public UserUsage get(String user, String queue) {
        long s = System.currentTimeMillis();
        // The three counts take the cache lock separately, so a write from another thread between
        // them can make them reflect different moments.
        int used = getNumUsed(user, queue, false, false);
        int othersUsed = getNumUsed(user, queue, true, false);
        int guestUsed = getNumUsed(user, queue, true, true);
        long dur = System.currentTimeMillis() - s;
        // Only calls slower than 10 ms are logged.
        if (dur > 10) {
            logger.log(Level.INFO, "GET TOOK " + dur + "ms");
        }
        return new UserUsage(user, queue, used, othersUsed, guestUsed);
    }

    /**
     * Returns the total number of items used in a queue by a given set of
     * users
     */
    public int getNumUsed(Set<String> users, String queue) {
        // Sums the per-user counts; an empty set gives 0.
        int total = 0;
        for (String user : users) {
            total += getNumUsed(user, queue, false, false);
        }
        return total;
    }

    /**
     * Add user usage information to UserUsage table
     */
    public void insert(ExecutableNode execNode, int instance) {
        // Wraps the single instance in a list; the overload below empties that list as it consumes
        // it.
        List<Integer> instances = new LinkedList<>();
        instances.add(instance);
        insert(execNode, instances, instances.size());
    }

    /**
     * Add user usage information to UserUsage table
     */
    public void insert(ExecutableNode execNode, List<Integer> instances, int numAcquired) {
        // Consumes up to numAcquired instances from the front of the caller's list and removes
        // each one, so the caller sees only the leftovers. Example: [3, 5, 7] with numAcquired 2
        // inserts 3 and 5 and leaves [7].
        Iterator<Integer> it = instances.iterator();
        String sessionId = execNode.getSessionId();
        String username = execNode.getUsername();
        String nodeName = execNode.getName();
        String queue = execNode.getSubmissionQueue();
        for (int i = 0; i < numAcquired; i++) {
            // With fewer instances than numAcquired, the ones already inserted stay, and the
            // method returns after printing an error.
            if (!it.hasNext()) {
                System.err.println("ERROR: There is no instance specified for user " + execNode.getUsername() + " node " + execNode.getName() + " sessionId " + execNode.getSessionId());
                return;
            }
            int instance = it.next();
            insert(username, sessionId, nodeName, instance, queue);
            it.remove();// Remove from the given list
        }
    }

    /**
     * Creates any missing queue or user level as a synchronized map; an item whose getId matches
     * an existing one replaces it.
     */
    private void cache_insert(UserUsageItem uui) {
        synchronized (cache) {
            if (cache.containsKey(uui.queue)) {
                Map<String, Map<String, UserUsageItem>> map = cache.get(uui.queue);
                if (map.containsKey(uui.username)) {
                    map.get(uui.username).put(uui.getId(), uui);
                } else {
                    Map<String, UserUsageItem> uuItems = Collections.synchronizedMap(new HashMap<String, UserUsageItem>());
                    uuItems.put(uui.getId(), uui);
                    map.put(uui.username, uuItems);
                }
            } else {
                Map<String, Map<String, UserUsageItem>> map = Collections.synchronizedMap(new HashMap<String, Map<String, UserUsageItem>>());
                Map<String, UserUsageItem> uuItems = Collections.synchronizedMap(new HashMap<String, UserUsageItem>());
                uuItems.put(uui.getId(), uui);
                map.put(uui.username, uuItems);
                cache.put(uui.queue, map);
            }
        }
    }

    /**
     * Add user usage information to UserUsage table
     */
    public void insert(String username, String sessionId, String nodeName, int instance, String queue) {
        // create insert
        boolean isGuest = Constants.isGuestUsername(username);

        // The cache is updated before the database write and is not rolled back if the write
        // fails, so counts from get can include an item the table lacks.
        cache_insert(new UserUsageItem(sessionId, username, nodeName, instance, isGuest, queue));

        SQLInsertGenerator sig = new SQLInsertGenerator(TABLE_NAME);
        sig.addColumnValuePair(COLUMN_USERNAME, username);
        sig.addColumnValuePair(COLUMN_SESSION_ID, sessionId);
        sig.addColumnValuePair(COLUMN_NODE_NAME, nodeName);
        sig.addColumnValuePair(COLUMN_INSTANCE, instance);
        sig.addColumnValuePair(COLUMN_IS_GUEST, isGuest);
        sig.addColumnValuePair(COLUMN_QUEUE, queue);

        // A row count other than 1 is only logged as a warning.
        if ((JDBCConnection.getInstance().executeUpdate(sig)) != 1) {
            logger.log(Level.WARNING, "ERROR: Failed to insert user usage data into DB for user {0} node {1} instance {2} sessionId {3}", new Object[]{username, nodeName, instance, sessionId});
        }
    }

    /**
     * The map is not keyed by session or node, so every queue and user is scanned for items
     * matching session, node and instance.
     */
    private void cache_remove(String sessionId, String nodeName, int instance) {
        Set<String> rmQueues = new HashSet<>();
        synchronized (cache) {
            for (String queue : cache.keySet()) {
                Map<String, Map<String, UserUsageItem>> map = cache.get(queue);
                Set<String> rmUsers = new HashSet<>();
                for (String username : map.keySet()) {
                    Map<String, UserUsageItem> uuItems = map.get(username);
                    Set<UserUsageItem> rmItems = new HashSet<>();
                    for (UserUsageItem uui : uuItems.values()) {
                        if (uui.sessionId.equals(sessionId) && uui.nodeName.equals(nodeName) && uui.instance == instance) {
                            rmItems.add(uui);
                        }
                    }

                    for (UserUsageItem uui : rmItems) {
                        uuItems.remove(uui.getId());
                    }
                    // A user whose last item was removed is dropped from that queue, which keeps
                    // getQueuesUsedByUser from listing the queue for them.
                    if (uuItems.isEmpty()) {
                        rmUsers.add(username);
                    }
                }
                for (String username : rmUsers) {
                    map.remove(username);
                }
            }
            for (String queue : rmQueues) {
                cache.remove(queue);
            }
        }
    }

    /**
     * Remove user usage information from UserUsage table
     */
    public void remove(ExecutableNode node, int instance) {
        // Uses the node's session id and name as the match key; its queue and username play no
        // part.
        remove(node.getSessionId(), node.getName(), instance);
    }

    /**
     * Remove user usage information from UserUsage table
     */
    private synchronized void remove(String sessionId, String nodeName, int instance) {
        // Removes from the cache first, then deletes the table row; the delete's row count is not
        // checked.
        cache_remove(sessionId, nodeName, instance);

        SQLDeleteGenerator sdg = new SQLDeleteGenerator(TABLE_NAME);
        sdg.addCondition(COLUMN_NODE_NAME, nodeName);
        sdg.addCondition(COLUMN_SESSION_ID, sessionId);
        sdg.addCondition(COLUMN_INSTANCE, instance);
        JDBCConnection.getInstance().executeUpdate(sdg);

    }

    /**
     * Returns a set of UserUsageItems for the concrete instances of all
     * running sessions of this server, restricted to
     * (TIME_SUBMITTED>0 OR TIME_QUEUED>0) AND TIME_COMPLETED=0 AND
     * TIME_CANCELLED=0 AND EXIT_CODE IS NULL
     *
     * @param runningJobsOnly - whether to restrict to only running jobs
     * (TIME_STARTED>0 AND TIME_COMPLETED=0 AND TIME_CANCELLED=0 AND EXIT_CODE
     * IS NULL)
     * @return - set of all concrete instance user usage items
     */
    public Set<UserUsageItem> getConcreteInstanceItems(boolean runningJobsOnly) {
        String Hostname = Preferences.getPreferences().getPref(PreferencesConstants.KEY_Hostname);
        String Port = Preferences.getPreferences().getPref(PreferencesConstants.KEY_ServerPort);
        // Concrete instances are looked up only for sessions whose home server matches this
        // host:port pair.
        String homeServer = Hostname + ":" + Port;
        // Get all running sessions
        Map<String, String> runningSessions = SessionDAO.getSessionIDs(homeServer, true, false);
        Set<UserUsageItem> userUsageItems = new HashSet<>();
        for (String sessionId : runningSessions.keySet()) {
            String username = runningSessions.get(sessionId);
            // The session map gives each session id its username, which is copied into every item
            // of that session.
            userUsageItems.addAll(getConcreteInstanceItemsBySessionIds(sessionId, username, runningJobsOnly));
        }
        return userUsageItems;
    }

    /**
     * Builds the query text directly. A single quote in the session id is doubled, and a null id
     * becomes the literal text null inside the quotes. With runningJobsOnly true the time test is
     * TIME_STARTED>0, otherwise (TIME_SUBMITTED>0 OR TIME_QUEUED>0).
     */
    public Set<UserUsageItem> getConcreteInstanceItemsBySessionIds(String sessionId, String username, boolean runningJobsOnly) {
        boolean isGuest = Constants.isGuestUsername(username);
        Set<UserUsageItem> concreteInstances = new HashSet<>();
        StringBuilder query = new StringBuilder("SELECT ");
        query.append("NODE_NAME")
                .append(",").append("NUMBER")
                .append(" FROM ").append("INSTANCES_CONCRETE")
                .append(" WHERE ").append("SESSION_ID")
                .append("='").append(sessionId == null ? null : sessionId.replace("'", "''")).append("'").append(" AND ")
                .append(runningJobsOnly ? "TIME_STARTED"
                        + ">0 " : "(" + "TIME_SUBMITTED" + ">0 "
                        + "OR " + "TIME_QUEUED" + ">0 " + ")")
                .append(" AND ").append("TIME_COMPLETED")
                .append("=").append(0)
                .append(" AND ").append("TIME_CANCELLED")
                .append("=").append(0)
                .append(" AND ").append("EXIT_CODE")
                .append(" IS NULL");
        ResultSet rs = JDBCConnection.getInstance().executeQuery(query.toString());
        if (rs != null) {
            try {
                while (rs.next()) {
                    String nodeName = rs.getString("NODE_NAME");
                    int instance = rs.getInt("NUMBER");
                    // These items carry a null queue, so they serve only for matching by session,
                    // node and instance and are never put into the cache.
                    concreteInstances.add(new UserUsageItem(sessionId, username, nodeName, instance, isGuest, null));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return concreteInstances;
    }

    /**
     * Matches with isSameAs on session, node and instance, ignoring username and queue, in a
     * linear scan per call.
     */
    public boolean itemInSet(Set<UserUsageItem> list, String sessionId, String nodeName, int instance) {
        for (UserUsageItem uui : list) {
            if (uui.isSameAs(sessionId, nodeName, instance)) {
                return true;
            }
        }
        return false;
    }

    public void errorCorrection() {
        logger.log(Level.INFO, "User Management ErrorCorrection started");
        long startTime = System.currentTimeMillis();
        // getUserUsageItems returns the cache whenever it is non-empty, so the concrete instances
        // are compared with the map rather than with the table.
        Set<UserUsageItem> concreteInstances = getConcreteInstanceItems(false);
        Set<UserUsageItem> usageItems = getUserUsageItems();
        logger.log(Level.INFO, "User Management ErrorCorrection found {0} ConcreteInstances and {1} UsageItems.", new Object[]{concreteInstances.size(), usageItems.size()});

        // List 1 holds the first sample's differences and list 2 the second's; "missing" means a
        // concrete instance has no usage item, and "expired" means a usage item has no concrete
        // instance.
        Set<UserUsageItem> missingList1 = new HashSet<>();
        Set<UserUsageItem> expiredList1 = new HashSet<>();
        Set<UserUsageItem> missingList2 = new HashSet<>();
        Set<UserUsageItem> expiredList2 = new HashSet<>();
        for (UserUsageItem uui : concreteInstances) {
            if (!itemInSet(usageItems, uui.sessionId, uui.nodeName, uui.instance)) {
                missingList1.add(uui);
            }
        }
        for (UserUsageItem uui : usageItems) {
            if (!itemInSet(concreteInstances, uui.sessionId, uui.nodeName, uui.instance)) {
                expiredList1.add(uui);
            }
        }
        try {
            // Blocks the calling thread for ten seconds so that instances starting or ending at
            // the moment of the first sample are not acted on.
            Thread.sleep(10000);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        concreteInstances = getConcreteInstanceItems(false);
        usageItems = getUserUsageItems();
        for (UserUsageItem uui : concreteInstances) {
            if (!itemInSet(usageItems, uui.sessionId, uui.nodeName, uui.instance)) {
                missingList2.add(uui);
            }
        }
        for (UserUsageItem uui : usageItems) {
            if (!itemInSet(concreteInstances, uui.sessionId, uui.nodeName, uui.instance)) {
                expiredList2.add(uui);
            }
        }
        Set<UserUsageItem> missingList = new HashSet<>();
        Set<UserUsageItem> expiredList = new HashSet<>();
        Set<UserUsageItem> deletedList = new HashSet<>();
        Set<UserUsageItem> addedList = new HashSet<>();
        missingList.addAll(missingList1);
        missingList.addAll(missingList2);
        expiredList.addAll(expiredList1);
        expiredList.addAll(expiredList2);
        logger.log(Level.INFO, "User Management ErrorCorrection: missingList.size = {0} expiredList.size = {1}", new Object[]{missingList.size(), expiredList.size()});

        Map<String, SessionRAM> sessionsCache = new HashMap<>();
        Map<String, String> queueCache = new HashMap<>();
        for (UserUsageItem uui : missingList) {
            // Adds an item only if it was missing in both samples. The two samples hold separate
            // objects for the same instance, which the set may keep apart, so addedList makes sure
            // each instance is inserted only once.
            if (itemInSet(missingList1, uui.sessionId, uui.nodeName, uui.instance) && itemInSet(missingList2, uui.sessionId, uui.nodeName, uui.instance) && !itemInSet(addedList, uui.sessionId, uui.nodeName, uui.instance)) {
                addedList.add(uui);
                logger.log(Level.INFO, "User Management ErrorCorrection: {0} {1}:{2} was missing", new Object[]{uui.sessionId, uui.nodeName, uui.instance});
                // Sessions are looked up once per id, but a null result is not stored, so a
                // session that is not found is looked up again for each of its items.
                SessionRAM session = sessionsCache.get(uui.sessionId);
                if (session == null) {
                    session = SessionDAO.get(uui.sessionId);
                    if (session != null) {
                        sessionsCache.put(uui.sessionId, session);
                    }
                }
                String id = uui.sessionId + ":" + uui.nodeName;
                String queue = queueCache.get(id);
                if (queue == null) {
                    // The queue is looked up once per session and node pair, and any result, null
                    // included, is stored.
                    queue = NodeDAO.getQueue(new EntityRequest(uui.sessionId, uui.nodeName));
                    queueCache.put(id, queue);
                }
                // Without a session the item is not inserted, yet it is still in addedList and
                // counted as missing in the final log.
                if (session != null) {
                    insert(session.getUsername(), uui.sessionId, uui.nodeName, uui.instance, queue);
                }
            }
        }
        for (UserUsageItem uui : expiredList) {
            // Deletes only items that were expired in both samples, once per instance, from the
            // cache and the table alike.
            if (itemInSet(expiredList1, uui.sessionId, uui.nodeName, uui.instance) && itemInSet(expiredList2, uui.sessionId, uui.nodeName, uui.instance) && !itemInSet(deletedList, uui.sessionId, uui.nodeName, uui.instance)) {
                deletedList.add(uui);
                logger.log(Level.INFO, "User Management ErrorCorrection: {0} {1}:{2} was expired", new Object[]{uui.sessionId, uui.nodeName, uui.instance});
                remove(uui.sessionId, uui.nodeName, uui.instance);

            }
        }
        // The reported time subtracts the fixed 10000 ms sleep.
        logger.log(Level.INFO, "User Management ErrorCorrection: Found " + addedList.size() + " missing and " + deletedList.size() + " expired instances [{0}ms]", (System.currentTimeMillis() - startTime - 10000));
    }

    /**
     * Deletes every table row for the session but changes no cache, so get keeps counting those
     * items until they are removed through this class.
     */
    public static void resetUsage(String sessionId) {
        SQLDeleteGenerator deleteUserUsageSQL = new SQLDeleteGenerator(UserUsageDAO.TABLE_NAME);
        deleteUserUsageSQL.addCondition(UserUsageDAO.COLUMN_SESSION_ID, sessionId);
        JDBCConnection.getInstance().executeUpdate(deleteUserUsageSQL);
    }

    /**
     * A non-static inner class, so each instance needs an enclosing UserUsageDAO; get builds it as
     * a fixed snapshot of the three counts for one user and queue.
     */
    public class UserUsage {

        private String username;
        private String queue;
        private int used;
        private int othersUsed;
        private int guestUsed;

        public UserUsage(String username, String queue, int used, int othersUsed, int guestUsed) {
            this.username = username;
            this.queue = queue;
            this.used = used;
            this.othersUsed = othersUsed;
            this.guestUsed = guestUsed;
        }

        public int getGuestUsed() {
            return guestUsed;
        }

        public int getOthersUsed() {
            return othersUsed;
        }

        public int getUsed() {
            return used;
        }

        public String getUsername() {
            return username;
        }

        public String getQueue() {
            return queue;
        }
    }

}
