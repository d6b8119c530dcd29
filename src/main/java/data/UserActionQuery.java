package data;

import java.io.Serializable;

/**
 * Represents user actions on confirmation dialog
 *
 */
public class UserActionQuery implements Serializable {
	
	private static final long serialVersionUID = 1L;

	public enum Response {YES, NO}
	
	public enum Reason {UPDATE_WITH_ACTION_CONFIRM, UPDATE_WITH_ACTION_RESPONSE,
		UPDATE_WITH_DIFFERENT_TYPES}
	
	/**
	 * Null unless set through the three-argument constructor or setResponse.
	 */
	private Response response;
	
	private Reason reason;
	
	private UserAction userAction;
	
	public UserActionQuery() {}
	
	/**
	 * Leaves the response null until setResponse is called.
	 */
	public UserActionQuery(Reason reason, UserAction userAction) {
		setReason(reason);
		setUserAction(userAction);
	}
	
	/**
	 * The parameter named action is the Response, not a UserAction.Action.
	 */
	public UserActionQuery(Reason reason, Response action, UserAction userAction) {
		setResponse(action);
		setReason(reason);
		setUserAction(userAction);
	}

	/**
	 * @return the response
	 */
	public Response getResponse() {
		return response;
	}

	/**
	 * @param action the response to set
	 */
	public void setResponse(Response action) {
		this.response = action;
	}

	/**
	 * @return the reason
	 */
	public Reason getReason() {
		return reason;
	}

	/**
	 * @param reason the reason to set
	 */
	public void setReason(Reason reason) {
		this.reason = reason;
	}

	/**
	 * @return the userAction
	 */
	public UserAction getUserAction() {
		return userAction;
	}

	/**
	 * @param userAction the userAction to set
	 */
	public void setUserAction(UserAction userAction) {
		this.userAction = userAction;
	}

}
