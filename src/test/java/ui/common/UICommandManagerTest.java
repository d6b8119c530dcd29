package ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class UICommandManagerTest {

    /** Records what the manager does to the workflow and to its commands. */
    private static class Recorder implements Workflow {
        final List<String> log = new ArrayList<String>();
        boolean modified;

        @Override
        public void setModified(boolean modified) {
            this.modified = modified;
        }

        @Override
        public void updateMenu() {
        }

        Command command(final String name) {
            return new Command() {
                public void execute() { log.add("do " + name); }
                public void undo() { log.add("undo " + name); }
                public String getName() { return name; }
                public String getUndoName() { return "Undo " + name; }
                public String getRedoName() { return "Redo " + name; }
            };
        }
    }

    @Test
    public void addedCommandRunsAndUndoRedoReplayIt() {
        Recorder w = new Recorder();
        UICommandManager m = new UICommandManager(w);
        m.addCommand(w.command("a"));
        m.addCommand(w.command("b"));
        assertTrue(w.modified);
        m.undoCommand();
        m.undoCommand();
        assertFalse(m.canUndo());
        m.redoCommand();
        assertEquals("[do a, do b, undo b, undo a, do a]", w.log.toString());
        assertTrue(m.canRedo());
    }

    @Test
    public void newCommandAfterUndoDropsRedo() {
        Recorder w = new Recorder();
        UICommandManager m = new UICommandManager(w);
        m.addCommand(w.command("a"));
        m.undoCommand();
        m.addCommand(w.command("c"));
        assertFalse(m.canRedo());
        m.redoCommand();
        assertEquals("[do a, undo a, do c]", w.log.toString());
    }
}
