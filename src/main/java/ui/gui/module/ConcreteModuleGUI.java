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
	 * True when the module's executable is on this machine: a plain path, or a pipeline URL
	 * naming localhost.
	 */
	public boolean isLocalhost() {
		if (!(module instanceof ConcreteModule)) {
			return true;
		}
		String location = ((ConcreteModule) module).getLocation();
		if (location == null || !URL.isValidURL(location)) {
			return true;
		}
		URL url = URL.makeURL(location);
		return url == null || url.isLocalhost();
	}
}
