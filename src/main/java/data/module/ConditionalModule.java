/*
 * Conditional modules keep their condition code as text and report metadata from a stored flag
 * rather than from their parameters.
 */
package data.module;

/**
 * A module that tests a condition (its source code) and passes its inputs on to its "true" or
 * "false" outputs. Instead of a metadata output it carries a metadata flag.
 */
public class ConditionalModule extends ConcreteModule {

    private static final long serialVersionUID = 1L;

    private String sourceCode = "";
    private boolean hasMetadata;

    @Override
    public byte getType() {
        return TYPE_CONDITIONAL;
    }

    public String getSourceCode() {
        return sourceCode;
    }

    public void setSourceCode(String sourceCode) {
        this.sourceCode = sourceCode;
    }

    /**
     * This overrides the parameter scan in Module, so Module.createMetadataOutputParameter checks
     * this flag instead. The flag changes only through setHasMetadata.
     */
    @Override
    public boolean hasMetadata() {
        return hasMetadata;
    }

    public void setHasMetadata(boolean hasMetadata) {
        this.hasMetadata = hasMetadata;
    }
}
