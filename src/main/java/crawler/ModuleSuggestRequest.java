package crawler;

import java.io.Serializable;

/**
 * A request for modules that could follow (successor) or precede (predecessor) a module.
 */
public class ModuleSuggestRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum Type {
		SUCCESSOR, PREDECESSOR
	}

	private final Type requestType;

	public ModuleSuggestRequest(Type requestType) {
		this.requestType = requestType;
	}

	public Type getRequestType() {
		return requestType;
	}
}
