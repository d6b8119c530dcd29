/*
 * Describes a user group's slot caps as plain data. UserManagement.getLimit reads it, taking a
 * percent group cap of the slots left after other groups' reservations and a percent user cap of
 * the resulting group cap. The caps can be changed through setters; the name, the flags and the
 * user list are fixed at construction.
 */
package execution.userManagement;

import java.util.LinkedList;
import java.util.List;

/**
 * A group of users sharing a slot cap, with a cap per user inside the group. A cap is a percent
 * (of the available slots for a group, of the group cap for a user) or a number of slots; a
 * group's number of slots can be reserved for it.
 */
public class UserGroup {

    /**
     * Guest defaults: a 20 percent group cap, not reserved, and a 30 percent per-user cap, with no
     * listed users. getLimit uses only its name, to spot the guest row; its fallback group takes
     * the caps from preferences.
     */
    public static UserGroup GUEST_GROUP = new UserGroup("Guests", 20, true, 30, true,
            new LinkedList<String>());

    private final String groupName;
    private int capForGroup;
    private final boolean capForGroupPercent;
    private final boolean capForGroupReserved;
    private int capPerUser;
    private final boolean capPerUserPercent;
    private final List<String> users;

    public UserGroup(String groupName, int capForGroup, boolean capForGroupPercent,
            boolean capForGroupReserved, int capPerUser, boolean capPerUserPercent,
            List<String> users) {
        this.groupName = groupName;
        this.capForGroup = capForGroup;
        this.capForGroupPercent = capForGroupPercent;
        this.capForGroupReserved = capForGroupReserved;
        this.capPerUser = capPerUser;
        this.capPerUserPercent = capPerUserPercent;
        // The list is kept as given, not copied, so the caller's later changes to it change the
        // group's members.
        this.users = users;
    }

    public UserGroup(String groupName, int capForGroup, boolean capForGroupPercent,
            int capPerUser, boolean capPerUserPercent, List<String> users) {
        // Groups built this way never reserve their cap.
        this(groupName, capForGroup, capForGroupPercent, false, capPerUser, capPerUserPercent,
                users);
    }

    public String getGroupName() {
        return groupName;
    }

    public List<String> getUsers() {
        return users;
    }

    public int getCapForGroup() {
        return capForGroup;
    }

    public void setCapForGroup(int capForGroup) {
        this.capForGroup = capForGroup;
    }

    public int getCapPerUser() {
        return capPerUser;
    }

    public void setCapPerUser(int capPerUser) {
        this.capPerUser = capPerUser;
    }

    public boolean isCapForGroupPercent() {
        return capForGroupPercent;
    }

    public boolean isCapForGroupReserved() {
        return capForGroupReserved;
    }

    public boolean isCapPerUserPercent() {
        return capPerUserPercent;
    }
}
