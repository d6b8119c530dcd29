/*
 * Enumerates the keys that tag values carried in messages; each constant holds a text tag, and
 * toString returns that tag in place of the constant name. Several tags differ from their constant
 * names in case or spelling, for example ListOfUndeliverables gives undeliverables and ThreadPeak
 * gives treadPeak.
 */
package messaging;

public enum MessageKeys {
    // the String tag key is kept separately from name() of the Enum
    ListOfUndeliverables("undeliverables"),
    SessionKey("SessionKey"),
    TempKey("TempKey"),
    RemoteSessionKey("RemoteSessionKey"),
    NewSessionkey("NewSessionKey"),
    ModuleGroup("ModuleGroup"),
    ModuleID("ModuleID"),
    ExecStatus("ExecStatus"),
    RequestorName("RequestorName"),
    Port("port"),
    Path("path"),
    CommunicatorID("communicatorID"),
    ServerName("serverName"),
    PathURL("pathURL"),
    SourceURL("sourceURL"),
    SinkURL("sinkURL"),
    SourceManager("sourceManager"),
    SinkManager("sinkManager"),
    Command("command"),
    SerializableObject("serializableObject"),
    OriginalMessage("orginalMessage"),
    ProblemReply("problemReply"),
    ServerInfoList("serverInfo"),
    CommunicatorInfoList("communicatorInfoList"),
    CommunicatorInfo("communicatorInfo"),
    FileCheck("fileCheck"),
    EnabledOperations("enabledOperations"),
    UpdateFlag("updateFlag"),
    Username("username"),
    Password("password"),
    ConnectionStatus("ConnectionStatus"),
    FileTransferProgress("FileTransferProgress"),
    DirListing("DirListing"),
    ConnectionRequests("ConnectionRequest"),
    ConnectionsNeeded("connectionsNeeded"),
    ValidationID("validationID"),
    ValidationSemaphore("validationSemaphore"),
    ValidationFlag("validationFlag"),
    Validation("validation"),
    InitialMessage("initialMessage"),
    ValidationStatus("validationStatus"),
    ExecutionNode("executionNode"),
    /**
     * The tag differs from the constant name here, so code that writes the tag as a literal must
     * use the string in parentheses.
     */
    ExecutionNodeName("exeuctionNodeName"),
    PrestageMap("prestageMap"),
    ModuleGroupXML("moduleGroupXML"),
    UnmodifiedXML("unmodifiedXML"),
    NetworkListener("networkListener"),
    ServerMemoryUsage("ServerMemoryUsage"),
    ThreadPeak("treadPeak"),
    ThreadCount("threadCount"),
    RunningJobsOnly("runningJobsOnly"),
    Semaphore("semaphore"),
    FileName("fileName"),
    InstanceNumber("instanceNumber"),
    ParameterID("parameterID"),
    ParameterFiles("parameterFiles"),
    AllUsers("allUsers"),
    EncryptedCertificate("EncryptedCertificate"),
    IssuerIP("IssuerIP"),
    Preferences("Preferences"),
    Permission("Permission"),
    Token("Token"),
    Force("Force"),
    LocalUploadTempToken("localUploadTempToken"),
    LocalUploadTempPrefix("localUploadTempPrefix"),
    LocalUploadTempDir("localUploadTempDir"),
    ServerLibraryStructure("serverLibraryStructure"),
    LoadDefaultValues("loadDefaultValues"),
    EditServerLibraryAction("editServerLibraryAction"),
    EditServerLibraryFilename("editServerLibraryFileName"),
    EditServerLibraryTitle("editServerLibraryTitle"),
    EditServerLibraryXmlContent("editServerLibraryXmlContent"),
    EditServerLibraryShowHistory("showHistory"),
    EditServerLibraryUserActionList("editServerLibraryActionResult"),
    EditServerLibraryUserResponse("editServerLibraryUserResponse"),
;

    /**
     * Set once in the constructor and final, so each constant always yields the same text key.
     */
    private final String keyText;

    private MessageKeys(String keyText) {
        this.keyText=keyText;
    }

    /**
     * Overrides the enum default, so string concatenation and String.valueOf give the tag, for
     * example NewSessionkey gives NewSessionKey. name() still returns the constant name, and
     * valueOf must be given the constant name, not the tag.
     */
    public String toString() {
        return keyText;
    }
}
