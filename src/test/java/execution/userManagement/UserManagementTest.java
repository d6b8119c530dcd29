/*
 * Checks how UserManagement splits a pool of ten execution slots among members of user groups,
 * users outside any group and guest users. A class-level setup points user.home at a new temporary
 * directory and fills the shared Preferences: pool size 10, user management on, a 50% limit per
 * user, a 20% cap for all guests and a 30% limit per guest. Each test installs its own group list
 * through groups() and then calls acquireFive for a series of users on one queue. Nothing is
 * released within a test, so each grant shrinks what later users in that test can get.
 */
package execution.userManagement;

import static org.junit.Assert.assertEquals;

import data.PreferencesConstants;

import entity.dao.SessionDAO;

import execution.ExecutionGraph;
import execution.node.ExecutableNode;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import pipeline.Preferences;

/**
 * Slot shares of users in groups, of users outside them and of guests, with 10 slots.
 */
public class UserManagementTest {

    /**
     * Shared by all tests and changed by them; a test that alters a value puts it back in finally,
     * so later tests still see the setup's values.
     */
    private static Preferences prefs;
    /**
     * The UserManagement instance is shared, so grants from one test stay held. JUnit builds a new
     * test object per method, which gives each test a new queue name.
     */
    private final UserManagement um = UserManagement.getUserManagement();
    // a queue of its own for each test, so no slots held elsewhere count
    private final String queue = "q" + System.nanoTime();

    @BeforeClass
    public static void setUp() throws Exception {
        // Set before Preferences is first obtained, so the run does not depend on the real home
        // directory.
        System.setProperty("user.home", Files.createTempDirectory("um-home").toString());
        prefs = Preferences.getPreferences();
        prefs.setPref(PreferencesConstants.KEY_MaximumThreadPoolSize, "10");
        prefs.setPref(PreferencesConstants.KEY_EnableUserManagement, "true");
        prefs.setPref(PreferencesConstants.KEY_UserManagementLimitPercent, "50");
        prefs.setPref(PreferencesConstants.KEY_UserManagementGuestsCapPercent, "20");
        prefs.setPref(PreferencesConstants.KEY_UserManagementGuestLimitPercent, "30");
    }

    /** Asks for five slots for the user; returns how many were granted. */
    private int acquireFive(String user) {
        // Each call builds a new graph with a new session, so the user name is what ties one
        // call's grant to the limits of earlier calls.
        ExecutionGraph graph = new ExecutionGraph();
        graph.setSessionID(SessionDAO.createNew());
        graph.setUsername(user);
        // The instance initializer of this anonymous subclass sets the inherited submissionQueue
        // field as the node is built.
        ExecutableNode node = new ExecutableNode("Node", graph) {
            {
                submissionQueue = queue;
            }
        };
        // Instances 1 to 5 are requested; the return value is how many of them were granted, from
        // 0 to 5.
        List<Integer> instances = new ArrayList<Integer>(Arrays.asList(1, 2, 3, 4, 5));
        return um.acquireExecutionLocks(node, instances, instances.size());
    }

    private static void groups(UserGroup... groups) {
        // Replaces the whole group list, so each test starts with only the groups it names.
        prefs.setPref(PreferencesConstants.KEY_UserGroupManagement, Preferences.toUserGroupXML(Arrays.asList(groups)));
    }

    @Test
    public void groupMembersAreHeldToTheGroupCapAndThePerUserCap() {
        // The asserts show a group total of 4 slots and at most 2 per member: bob 2, carol 2, then
        // dave 0 because the group is full.
        groups(new UserGroup("lab", 4, false, 50, true, Arrays.asList("bob", "carol", "dave")));
        assertEquals(2, acquireFive("bob"));
        assertEquals(2, acquireFive("carol"));
        assertEquals(0, acquireFive("dave"));
        // outside the group: half of the 6 slots the others leave free
        assertEquals(3, acquireFive("erin"));
    }

    @Test
    public void reservedSlotsAreKeptFromOthersAndGuestsShareTheGuestCap() {
        // Here 4 slots are held back for ron's group, so users outside it work with 6.
        groups(new UserGroup("res", 4, false, true, 100, true, Arrays.asList("ron")));
        // 10 slots less 4 reserved: half of 6
        assertEquals(3, acquireFive("eve"));
        // guests may hold 20% of the 6 available slots, each guest 30% of that
        assertEquals(1, acquireFive("guest-ab12cd34"));
        assertEquals(1, acquireFive("guest-ef56gh78"));
        // The two earlier guests already hold the guests' share, so a third guest gets nothing.
        assertEquals(0, acquireFive("guest-ij90kl12"));
        // Although eve and the guests hold 5 of the 6 open slots, ron still gets the 4 slots
        // reserved for his group.
        assertEquals(4, acquireFive("ron"));
    }

    @Test
    public void aPercentGroupCapReservesItsShareAndGuestCapsLeaveTheSharedGuestGroupAlone() {
        // A percent cap: 40% of 10 slots is 4 reserved, so frank gets half of the 6 left, which is
        // 3.
        groups(new UserGroup("pct", 40, true, true, 100, true, Arrays.asList("ron")));
        // 40% of 10 slots reserved: half of the 6 left
        assertEquals(3, acquireFive("frank"));
        // The guest cap is raised from 20 to 50 between grants. The asserts check that the shared
        // GUEST_GROUP still reports 20 and 30 afterwards.
        prefs.setPref(PreferencesConstants.KEY_UserManagementGuestsCapPercent, "50");
        try {
            assertEquals(1, acquireFive("guest-mn34op56"));
            assertEquals(20, UserGroup.GUEST_GROUP.getCapForGroup());
            assertEquals(30, UserGroup.GUEST_GROUP.getCapPerUser());
        } finally {
            // Restores the setup's guest cap, since prefs is shared with the other tests.
            prefs.setPref(PreferencesConstants.KEY_UserManagementGuestsCapPercent, "20");
        }
    }
}
