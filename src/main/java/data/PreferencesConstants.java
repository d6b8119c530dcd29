/*
 * Gathers the names of preference keys as string constants, grouped by area: network, logging and
 * email, certificates, guests, access, user management, execution and grid, failover, and GUI.
 * Each value is the constant's name without the KEY_ prefix, and no two values are the same, so no
 * two keys collide in one map. The class only holds constants and is never instantiated.
 */
package data;

/**
 * Names of the preference keys. They are plain strings because the server configuration panels
 * use them as keys of a Map<String,String>.
 */
public final class PreferencesConstants {

    /**
     * Private so that no instance is ever made.
     */
    private PreferencesConstants() {
    }

    // Network
    public static final String KEY_Hostname = "Hostname";
    /**
     * Keys are matched as exact strings, so renaming a Java constant is harmless, but changing its
     * value changes the key that is looked up.
     */
    public static final String KEY_ServerPort = "ServerPort";
    public static final String KEY_NetworkPacketSize = "NetworkPacketSize";
    public static final String KEY_UsePrivilegeEscalation = "UsePrivilegeEscalation";
    public static final String KEY_TempFileLocation = "TempFileLocation";

    // Logging and email
    public static final String KEY_LogFileLocation = "LogFileLocation";
    public static final String KEY_EmailerRecipients = "EmailerRecipients";
    public static final String KEY_EmailerSender = "EmailerSender";
    public static final String KEY_EmailerSMTPHost = "EmailerSMTPHost";

    // Certificates
    public static final String KEY_PublicKeyLocation = "PublicKeyLocation";
    public static final String KEY_PrivateKeyLocation = "PrivateKeyLocation";

    // Guests
    public static final String KEY_GuestsEnabled = "GuestsEnabled";
    /**
     * The one value that does not follow the constant's name exactly: the underscore is dropped,
     * giving "GuestsEnabledOld".
     */
    public static final String KEY_GuestsEnabled_Old = "GuestsEnabledOld";
    public static final String KEY_MappedGuestUser = "MappedGuestUser";

    // Access
    public static final String KEY_ServerAdmins = "ServerAdmins";
    public static final String KEY_DirAccessRestrictions = "DirAccessRestrictions";
    public static final String KEY_ValidationNFSEnabled = "ValidationNFSEnabled";
    public static final String KEY_ValidationAllowedPaths = "ValidationAllowedPaths";

    // User management
    public static final String KEY_EnableUserManagement = "EnableUserManagement";
    public static final String KEY_UserGroupManagement = "UserGroupManagement";
    public static final String KEY_UserManagementLimitPercent = "UserManagementLimitPercent";
    public static final String KEY_UserManagementGuestsCapPercent = "UserManagementGuestsCapPercent";
    public static final String KEY_UserManagementGuestLimitPercent = "UserManagementGuestLimitPercent";
    public static final String KEY_MaximumActiveWorkflowsPerUser = "MaximumActiveWorkflowsPerUser";

    // Execution and grid
    public static final String KEY_MaximumThreadPoolSize = "MaximumThreadPoolSize";
    public static final String KEY_GridUseArrayJobs = "GridUseArrayJobs";
    /** Whether the server runs modules as grid jobs (execution.grid) instead of local processes. */
    public static final String KEY_UseGrid = "UseGrid";
    public static final String KEY_GridJobNamePrefix = "GridJobNamePrefix";
    public static final String KEY_GridComplexResourceAttributes = "GridComplexResourceAttributes";
    public static final String KEY_GridEnableMonitoredJobVerification = "GridEnableMonitoredJobVerification";
    public static final String KEY_GridLimitNumErroredJobResubmissions = "GridLimitNumErroredJobResubmissions";

    // Failover
    public static final String KEY_FailoverCheckIntervalSec = "FailoverCheckIntervalSec";
    public static final String KEY_FailoverRetries = "FailoverRetries";
    public static final String KEY_FailoverAliasInterface = "FailoverAliasInterface";
    public static final String KEY_FailoverAliasSubInterfaceNum = "FailoverAliasSubInterfaceNum";
    public static final String KEY_FailoverPostScript = "FailoverPostScript";

    // GUI
    public static final String KEY_GUIAllowXMLEdit = "GUIAllowXMLEdit";
    public static final String KEY_EnableLibraryAnimation = "EnableLibraryAnimation";
}
