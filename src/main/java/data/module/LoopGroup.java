/*
 * Loop groups differ from plain groups only in the node type they report, TYPE_LOOPGROUP.
 */
package data.module;

/**
 * A group whose modules run once per argument of its iterator parameter, whose ID is the group's
 * ID followed by "." and ITERATOR_PARAM_ID.
 */
public class LoopGroup extends ModuleGroup {

    private static final long serialVersionUID = 1L;

    /**
     * For example, group G1 names its iterator G1.Iterator.
     */
    public static final String ITERATOR_PARAM_ID = "Iterator";

    public LoopGroup(ModuleGroup parent) {
        super(parent);
    }

    @Override
    public byte getType() {
        return TYPE_LOOPGROUP;
    }
}
