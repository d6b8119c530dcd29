/*
 * Draws a module that runs an executable and adds a check of whether that executable's location
 * names the client rather than a server.
 */
package ui.gui.module;

import data.module.Module;
import data.URL;
import data.module.ConcreteModule;

/**
 * A module that runs an executable, on the canvas.
 */
public class ConcreteModuleGUI extends AbstractModuleGUI {

	public ConcreteModuleGUI(Module module, ModuleGroupPainter parentMGP) {
		super(module, parentMGP);
	}

	/**
	 * True when the module's executable runs on this machine: a plain path, or a pipeline URL
	 * naming the client. A server on this machine (pipeline://127.0.0.1:PORT/...) counts as a
	 * server, as in GUIManager.
	 */
	public boolean isLocalhost() {
		if (!(module instanceof ConcreteModule)) {
			return true;
		}
		String location = ((ConcreteModule) module).getLocation();
		// A missing location, or one that is not a pipeline URL, is taken as a plain path and so
		// runs locally.
		if (location == null || !URL.isValidPipelineURL(location)) {
			return true;
		}
		// Only the host is compared; port and path play no part.
		return URL.CLIENT.equals(URL.makeURL(location).getHost());
	}
}
