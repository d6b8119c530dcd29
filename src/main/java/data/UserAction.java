package data;

import java.io.Serializable;
import java.util.Date;

/**
 * Represents the result of a moderation request for a workflow file changes,
 * user name, status of moderation.
 *
 */

public class UserAction implements Serializable {
    /**
     * The fixed value means adding fields does not by itself make earlier serialized forms
     * unreadable.
     */
    private static final long serialVersionUID = 1L;

    private Integer id;

    /**
     * The class itself sets only PENDING, SUCCEED, ARCHIVED and FAILED. APPROVED and DECLINED
     * arrive only through setStatus.
     */
    public enum Status {PENDING, APPROVED, DECLINED, SUCCEED, ARCHIVED, FAILED}
    public enum Action {RENAME, UPDATE_WITH, CHANGE_PACKAGE, DELETE, ADD, PROBLEM}

    /**
     * Every new instance starts as PENDING, whichever constructor is used.
     */
    private Status status = Status.PENDING;
    private Action action;

    private Date requestDate;
    private Date moderationDate;

    private String requestorName;
    private String moderatorName;

    /**
     * Kept apart from the path parts below; getOriginalWorkflowPath does not read it.
     */
    private String originalFilePath;

    //original workflow file path parts
    private String originalName;
    private String originalPackage;
    private String originalType;
    private String originalHostAndPort;

    //changed workflow file path parts
    private String changedName;
    private String changedPackage;
    private String changedFileName;

    private String updateWithFile;

    //the request description message provided by user
    private String description;

    /**
     * Filled by setStatusAsFailed; nothing here clears it when the status later changes.
     */
    private String errorMessage;

    /**
     * @return the id
     */
    public Integer getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(Integer id) {
        this.id = id;
    }

    public UserAction() {}

    /**
     * Only the id is set; all other fields stay null and the status stays PENDING.
     */
    public UserAction(Integer id) {
        this.id = id;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Date getRequestDate() {
        return requestDate;
    }

    public void setRequestDate(Date requestDate) {
        this.requestDate = requestDate;
    }

    /**
     * @return the moderationDate
     */
    public Date getModerationDate() {
        return moderationDate;
    }

    /**
     * @param moderationDate the moderationDate to set
     */
    public void setModerationDate(Date moderationDate) {
        this.moderationDate = moderationDate;
    }

    /**
     * @return the requestorName
     */
    public String getRequestorName() {
        return requestorName;
    }

    /**
     * @param requestorName the requestorName to set
     */
    public void setRequestorName(String requestorName) {
        this.requestorName = requestorName;
    }

    /**
     * @return the moderatorName
     */
    public String getModeratorName() {
        return moderatorName;
    }

    /**
     * @param moderatorName the moderatorName to set
     */
    public void setModeratorName(String moderatorName) {
        this.moderatorName = moderatorName;
    }

    /**
     * @return the originalName
     */
    public String getOriginalName() {
        return originalName;
    }

    /**
     * @param originalName the originalName to set
     */
    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    /**
     * @return the action
     */
    public Action getAction() {
        return action;
    }

    /**
     * @param action the action to set
     */
    public void setAction(Action action) {
        this.action = action;
    }

    /**
     * @return the changedName
     */
    public String getChangedName() {
        return changedName;
    }

    /**
     * @param changedName the changedName to set
     */
    public void setChangedName(String changedName) {
        this.changedName = changedName;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description the description to set
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return the original workflow path
     */
    public String getOriginalWorkflowPath() {
        // Builds "type/package/name" from the original path parts. Each part is added only when
        // the part before it is non-null. So type "T", package "p" and name "n" give "T/p/n", a
        // null package gives "T" even if a name is set, and a null type gives an empty string. The
        // host and port and originalFilePath are not used.
        StringBuilder sb = new StringBuilder();
        if (getOriginalType() != null) {
            sb.append(getOriginalType());
            if (getOriginalPackage() != null) {
                sb.append("/");
                sb.append(getOriginalPackage());
                if (getOriginalName() != null) {
                    sb.append("/");
                    sb.append(getOriginalName());
                }
            }
        }
        return sb.toString();
    }

    /**
     * @return the originalFilePath
     */
    public String getOriginalFilePath() {
        return originalFilePath;
    }

    /**
     * @param filePath the originalFilePath to set
     */
    public void setOriginalFilePath(String filePath) {
        this.originalFilePath = filePath;
    }

    /**
     * @return the changedPackage
     */
    public String getChangedPackage() {
        return changedPackage;
    }

    /**
     * @param changedPackage the changedPackage to set
     */
    public void setChangedPackage(String changedPackage) {
        this.changedPackage = changedPackage;
    }

    /**
     * @return the updateWithFile
     */
    public String getUpdateWithFile() {
        return updateWithFile;
    }

    /**
     * @param updateWithFile the updateWithFile to set
     */
    public void setUpdateWithFile(String updateWithFile) {
        this.updateWithFile = updateWithFile;
    }

    /**
     * @return the changedFileName
     */
    public String getChangedFileName() {
        return changedFileName;
    }

    /**
     * @param changedFileName the changedFileName to set
     */
    public void setChangedFileName(String changedFileName) {
        this.changedFileName = changedFileName;
    }

    /**
     * @return the originalHostAndPort
     */
    public String getOriginalHostAndPort() {
        return originalHostAndPort;
    }

	/**
	 * @param hostAndPort the originalHostAndPort to set
	 */
	public void setOriginalHostAndPort(String hostAndPort) {
		this.originalHostAndPort = hostAndPort;
	}

    /**
     * @return the originalPackage
     */
    public String getOriginalPackage() {
        return originalPackage;
    }

    /**
     * @param originalPackage the originalPackage to set
     */
    public void setOriginalPackage(String originalPackage) {
        this.originalPackage = originalPackage;
    }

    /**
     * @return the originalType
     */
    public String getOriginalType() {
        return originalType;
    }

    /**
     * @param originalType the originalType to set
     */
    public void setOriginalType(String originalType) {
        this.originalType = originalType;
    }

    /**
     * @return the errorMessage
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * @param errorMessage the errorMessage to set
     */
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Sets the action request as SUCCEED status
     * (or ARCHIVED for a PROBLEM action).
     */
    public void setStatusAsSucceed() {
        // A PROBLEM action never ends as SUCCEED; it goes to ARCHIVED. Any other action, including
        // a null one, is marked SUCCEED.
        if (getAction() == Action.PROBLEM) {
            setStatus(Status.ARCHIVED);
        } else {
            setStatus(Status.SUCCEED);
        }
    }

    /**
     * Sets the action request as FAILED status
     *
     */
    public void setStatusAsFailed(String errorMessage) {
        // The message is stored as given, so passing null clears any earlier error text while
        // still marking the request FAILED.
        setStatus(Status.FAILED);
        setErrorMessage(errorMessage);
    }

    @Override
    public String toString() {
        // Lists every field, description and error message included; the dates appear in
        // Date.toString form.
        return "UserAction [id=" + id + ", status=" + status + ", action="
                + action + ", requestDate=" + requestDate
                + ", moderationDate=" + moderationDate + ", requestorName="
                + requestorName + ", moderatorName=" + moderatorName
                + ", originalFilePath=" + originalFilePath + ", originalName="
                + originalName + ", originalPackage=" + originalPackage
                + ", originalType=" + originalType + ", originalHostAndPort="
                + originalHostAndPort + ", changedName=" + changedName
                + ", changedPackage=" + changedPackage + ", changedFileName="
                + changedFileName + ", updateWithFile=" + updateWithFile
                + ", description=" + description + ", errorMessage="
                + errorMessage + "]";
    }
}
