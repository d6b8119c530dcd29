package crawler;

import java.io.Serializable;

/**
 * The answer to a {@link ModuleSuggestRequest}.
 */
public class ModuleSuggestResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	private final ModuleSuggestRequest request;

	public ModuleSuggestResponse(ModuleSuggestRequest request) {
		this.request = request;
	}

	public ModuleSuggestRequest getRequest() {
		return request;
	}
}
