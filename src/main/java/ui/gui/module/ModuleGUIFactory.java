/*
 * Chooses the GUI class for a module from its runtime type and builds it with the module and the
 * enclosing group painter. The instanceof checks run in order and the first match wins, so a
 * module that fits several checks gets the GUI of the earliest one. Data modules are split again
 * on whether they carry study properties. A module matching none of the listed types yields null,
 * so callers must handle a missing GUI.
 */
package ui.gui.module;

import data.module.CloudStorageModule;
import data.module.ConcreteModule;
import data.module.ConditionalModule;
import data.module.DataModule;
import data.module.LoopGroup;
import data.module.Module;
import data.module.ModuleGroup;
import data.module.SmartlineModule;
import data.module.TransformerModule;
import data.module.ViewerModule;
import data.module.WebServiceModule;

public class ModuleGUIFactory {
    public static ModuleGUI createModuleGUI(Module module, ModuleGroupPainter parentMGP) {
        if (module instanceof LoopGroup) {
            return new LoopGroupGUI(module, parentMGP);
        } else if (module instanceof ModuleGroup) {
            return new ModuleGroupGUI(module, parentMGP);
        } else if (module instanceof ViewerModule) {
            return new ViewerModuleGUI(module, parentMGP);
        } else if (module instanceof SmartlineModule) {
            return new SmartlineModuleGUI(module, parentMGP);
        } else if (module instanceof CloudStorageModule) {
            return new CloudStorageModuleGUI(module, parentMGP);
        } else if (module instanceof TransformerModule) {
            return new TransformerModuleGUI(module, parentMGP);
        } else if (module instanceof ConditionalModule) {
            return new ConditionalModuleGUI(module, parentMGP);
        } else if (module instanceof DataModule) {
            // Data modules with study properties get the study GUI; all others get the plain data
            // GUI.
            if (((DataModule) module).getStudyProperties() != null) {
                return new StudyModuleGUI(module, parentMGP);
            } else {
                return new DataModuleGUI(module, parentMGP);
            }
        } else if (module instanceof ConcreteModule) {
            return new ConcreteModuleGUI(module, parentMGP);
        } else if (module instanceof WebServiceModule) {
            return new WebServiceModuleGUI(module, parentMGP);
        }
        // Reached only when no check matched; no GUI is created.
        return null;
    }
}
