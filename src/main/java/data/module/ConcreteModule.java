/*
 * Executable modules keep the executable's location and, when the file records one, a provenance
 * record. The loader fills both, and the node type reported is TYPE_CONCRETE.
 */
package data.module;

import data.provenance.ExecutableProvenance;

/**
 * A module that runs an executable. The location is the executable, as a path or as a
 * pipeline://host[:port]/path URL.
 */
public class ConcreteModule extends Module {

    private static final long serialVersionUID = 1L;

    /**
     * Empty until set; the loader also stores an absent location attribute as empty text.
     */
    private String location = "";
    private ExecutableProvenance executableProvenance;

    public ConcreteModule() {
    }

    @Override
    public byte getType() {
        return TYPE_CONCRETE;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public ExecutableProvenance getExecutableProvenance() {
        return executableProvenance;
    }

    public void setExecutableProvenance(ExecutableProvenance executableProvenance) {
        this.executableProvenance = executableProvenance;
    }
}
