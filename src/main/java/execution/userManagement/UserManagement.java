/*
 * Decides how many grid slots a user may hold in a queue and records the slots taken and freed in
 * a usage table, through one process-wide instance. acquireExecutionLocks compares the user's
 * current usage with getLimit. getLimit builds the limit from the maximum thread pool size, the
 * group settings parsed from preferences and the slots other users hold. The DAO is created on
 * first use, and a daemon timer then corrects its rows every 24 hours.
 */
package execution.userManagement;

import data.PreferencesConstants;

import entity.dao.UserUsageDAO;

import execution.node.ExecutableNode;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import pipeline.Constants;
import pipeline.Preferences;

/**
 * Per-user, per-group and guest shares of the grid slots, switched on by the user management
 * preference. A user outside any group may hold a percentage of the slots the other users leave
 * free; a group member is held to the group cap and to the per-user cap of the group; guests form
 * the guest group. Slots held are kept in the user usage table.
 */
public class UserManagement {

    private static UserManagement userManagement;
    private static final Logger logger = Logger.getLogger(UserManagement.class.getName());
    /**
     * Serves both as the first delay and as the period of the correction timer, in milliseconds.
     */
    private static final long ERROR_CORRECTION_PERIOD = 24L * 60 * 60 * 1000;

    private UserUsageDAO userUsageDAO;

    public static synchronized UserManagement getUserManagement() {
        if (userManagement == null) {
            userManagement = new UserManagement();
        }
        return userManagement;
    }

    public boolean isEnabled() {
        return Boolean.parseBoolean(Preferences.getPreferences().getPref(PreferencesConstants.KEY_EnableUserManagement));
    }

    /**
     * The usage table is read when first needed; from then on its rows are checked against the
     * running instances once a day.
     */
    private synchronized UserUsageDAO getUserUsageDAO() {
        if (userUsageDAO == null) {
            userUsageDAO = new UserUsageDAO();
            final UserUsageDAO dao = userUsageDAO;
            // A daemon timer never keeps the process alive. Exceptions are caught inside run
            // because an uncaught one would end the Timer thread and stop all later corrections.
            new Timer("UserManagementErrorCorrection", true).schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        dao.errorCorrection();
                    } catch (Exception ex) {
                        logger.log(Level.WARNING, "User usage error correction failed", ex);
                    }
                }
            }, ERROR_CORRECTION_PERIOD, ERROR_CORRECTION_PERIOD);
        }
        return userUsageDAO;
    }

    /**
     * Records that the instance holds a slot (a restored job).
     */
    public synchronized void insert(ExecutableNode node, int instance) {
        getUserUsageDAO().insert(node, instance);
    }

    /**
     * Takes up to numAcquired slots for the node's user, in the order of the given instances, as
     * far as the user's limit allows; returns how many were taken.
     */
    public synchronized int acquireExecutionLocks(ExecutableNode node, List<Integer> instances, int numAcquired) {
        String user = node.getUsername();
        String queue = node.getSubmissionQueue();
        int used = getUserUsageDAO().get(user, queue).getUsed();
        // The limit minus the slots already held, capped at the request and floored at zero: limit
        // 5, used 3 and a request of 4 give 2. getLimit can come out below used, and the floor
        // turns that into 0.
        int allowed = Math.max(0, Math.min(numAcquired, getLimit(user, queue) - used));
        if (allowed > 0) {
            // Takes the first allowed instances, so the list must hold at least that many; the DAO
            // gets a copy rather than the subList view.
            getUserUsageDAO().insert(node, new LinkedList<Integer>(instances.subList(0, allowed)), allowed);
        }
        return allowed;
    }

    /**
     * Frees the slots the instances held.
     */
    public synchronized void releaseExecutionLocks(ExecutableNode node, List<Integer> instances) {
        for (int instance : instances) {
            getUserUsageDAO().remove(node, instance);
        }
    }

    /**
     * Slots held, for the server's user usage report.
     */
    public Set<UserUsageItem> getUserUsageItems() {
        return getUserUsageDAO().getUserUsageItems();
    }

    /**
     * The number of slots the user may hold in the queue at this moment.
     */
    public synchronized int getLimit(String user, String queue) {
        UserUsageDAO dao = getUserUsageDAO();
        Preferences prefs = Preferences.getPreferences();
        int total = Integer.parseInt(prefs.getPref(PreferencesConstants.KEY_MaximumThreadPoolSize));
        UserUsageDAO.UserUsage usage = dao.get(user, queue);
        boolean guest = Constants.isGuestUsername(user);

        List<UserGroup> groups = getUserGroups();
        UserGroup group = null;
        for (UserGroup ug : groups) {
            // A guest matches only a row named like the guest group, ignoring case. Anyone else
            // matches the first other row that lists them, so a user in two groups falls under the
            // first.
            boolean guestRow = ug.getGroupName().equalsIgnoreCase(UserGroup.GUEST_GROUP.getGroupName());
            if (guest ? guestRow : (!guestRow && ug.getUsers().contains(user))) {
                group = ug;
                break;
            }
        }
        // With no guest row in the group settings, guests get a group built from the guest
        // preferences, with both caps in percent and nothing reserved.
        if (guest && group == null) {
            group = new UserGroup(UserGroup.GUEST_GROUP.getGroupName(),
                    Integer.parseInt(prefs.getPref(PreferencesConstants.KEY_UserManagementGuestsCapPercent)), true,
                    Integer.parseInt(prefs.getPref(PreferencesConstants.KEY_UserManagementGuestLimitPercent)), true,
                    new LinkedList<String>());
        }

        // slots that groups the user is not in keep reserved and have not used
        int reservedForOthers = 0;
        for (UserGroup ug : groups) {
            if (ug != group && ug.isCapForGroupReserved()) {
                int cap = ug.isCapForGroupPercent() ? percentOf(ug.getCapForGroup(), total) : ug.getCapForGroup();
                // Example: a total of 100 and another group reserving 30 percent, so 30 slots,
                // with 12 in use, holds back 18, and available becomes 82.
                reservedForOthers += Math.max(0, cap - dao.getNumUsed(new HashSet<String>(ug.getUsers()), queue));
            }
        }
        int available = total - reservedForOthers;
        // The slots left once the reservations and the other users' holdings in this queue are
        // taken out.
        int free = available - usage.getOthersUsed();

        if (group == null) {
            int percent = Integer.parseInt(prefs.getPref(PreferencesConstants.KEY_UserManagementLimitPercent));
            // Ungrouped users get their percent of the free slots, never more than free: 60 free
            // at 50 percent gives 30.
            return Math.min(free, percentOf(percent, free));
        }

        int groupCap = group.isCapForGroupPercent() ? percentOf(group.getCapForGroup(), available) : group.getCapForGroup();
        int userCap = group.isCapPerUserPercent() ? percentOf(group.getCapPerUser(), groupCap) : group.getCapPerUser();
        int othersInGroup;
        if (guest) {
            othersInGroup = usage.getGuestUsed();
        } else {
            Set<String> members = new HashSet<String>(group.getUsers());
            members.remove(user);
            othersInGroup = dao.getNumUsed(members, queue);
        }
        // Example: with 100 available, a 20 percent group cap gives 20 and a 30 percent user cap
        // of that gives 6. If other members hold 17, 3 remain, so the result is 3 when free allows
        // it. A group already over its cap gives a negative limit.
        return Math.min(free, Math.min(userCap, groupCap - othersInGroup));
    }

    /**
     * Rounded up, so a share of a free slot still allows it.
     */
    private static int percentOf(int percent, int slots) {
        if (slots <= 0) {
            return 0;
        }
        // Example: 10 percent of 7 slots is 0.7, rounded up to 1. A slot count of zero or less
        // gives 0.
        return (int) Math.ceil(slots * percent / 100.0);
    }

    private List<UserGroup> getUserGroups() {
        String xml = Preferences.getPreferences().getPref(PreferencesConstants.KEY_UserGroupManagement);
        List<UserGroup> groups = null;
        if (xml != null && xml.length() > 0) {
            groups = Preferences.fromUserGroupXML(xml);
        }
        // An empty setting, or XML that fromUserGroupXML turns into null, means no groups.
        return groups != null ? groups : new LinkedList<UserGroup>();
    }
}
