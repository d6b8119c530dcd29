/*
 * Pairs a ModuleSuggestRequest with its suggestion strings; the list starts empty, and
 * getSuggestions hands out the live list, which callers fill.
 */
package crawler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The answer to a {@link ModuleSuggestRequest}: the suggested modules of the server's library,
 * each as "module name (library file)".
 */
public class ModuleSuggestResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	private final ModuleSuggestRequest request;
	private final List<String> suggestions = new ArrayList<String>();

	public ModuleSuggestResponse(ModuleSuggestRequest request) {
		this.request = request;
	}

	public ModuleSuggestRequest getRequest() {
		return request;
	}

	public List<String> getSuggestions() {
		return suggestions;
	}
}
