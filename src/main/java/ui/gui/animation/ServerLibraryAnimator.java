/*
 * Slides the split pane divider open or closed in 20-pixel steps so the library panel is shown or
 * hidden. stateChanged runs on every change reported by the workflow area; it reads the animation
 * preference, the library's module count and the selected workflow, sets the shared action field,
 * and starts the timer. actionPerformed then moves the divider one step per tick until the target
 * is reached and stops the timer. The timer's first tick comes after 100 ms; after that ticks
 * follow with no delay.
 */
package ui.gui.animation;

import data.PreferencesConstants;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JSplitPane;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import pipeline.Preferences;

import ui.gui.PipelineFrame;
import ui.gui.panels.LibraryPanel;
import ui.gui.workflow.WorkflowArea;
import ui.gui.workflow.WorkflowGUI;

/**
 * This Class is used for showing or hiding the LibraryPanel
 */
public class ServerLibraryAnimator implements ActionListener, ChangeListener {
    
    /**
     * An Enumeration class LibraryAction for Library Animation 
     */
    public enum LibraryAction { SHOW, HIDE }
    private Timer timer;
    private int count;
    private LibraryAction action;
    private JSplitPane splitPane;
    private WorkflowArea workflowArea =
		PipelineFrame.getPipelineFrame().getWorkflowArea();
    private LibraryPanel libPanel;
    private Preferences prefs;
    
    /** 
     * Creates an instance of ServerLibraryAnimator 
     */
    public ServerLibraryAnimator() {
        splitPane = PipelineFrame.getPipelineFrame().getSplitPane();
        libPanel = PipelineFrame.getPipelineFrame().getLibraryServer();
        prefs = Preferences.getPreferences();
        timer = new Timer(100,this);
        timer.setDelay(0);
        PipelineFrame.getPipelineFrame().getWorkflowArea().addChangeListener(this);
    }
    
    /**
     * ActionListener's overriden method
     * 
     * @param e The event thrown by Timer class
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        int location = splitPane.getDividerLocation();
        switch(action) {
            case SHOW: 
                // Showing grows the divider by 20 until it reaches 200; from 0 it goes 20, 40, …,
                // 200, and the next tick stops the timer.
                if (location < 200)
                    splitPane.setDividerLocation(location + 20);
                else timer.stop();
                break;
            case HIDE: 
                // Hiding shrinks by 20, but snaps to 0 once below 22, so the last step never goes
                // negative; from 65 it goes 45, 25, 5, 0, and the timer stops because 0 is not
                // above 2.
                if (location > 2)
                    if (location < 22)
                        splitPane.setDividerLocation(0);
                    else splitPane.setDividerLocation(location - 20);
                else timer.stop();
                break;
        }  
    }
    
    /**
     * ChangeListener's overriden method
     * 
     * @param e The ChangeEvent thrown by WorkflowArea
     */
    @Override
    public void stateChanged(ChangeEvent e){
        // Boolean.valueOf yields false for a missing value or any text other than "true" (case
        // ignored), so the timer is stopped and the divider stays where it is.
        boolean enabled = Boolean.valueOf(prefs.getPref(PreferencesConstants.KEY_EnableLibraryAnimation));
        if (!enabled) {
            timer.stop();
            return;
        }
        int modCount = libPanel.getModuleCount();
        // With no modules in the library, the panel is hidden whatever workflow is selected.
        if (modCount == 0){
            action = LibraryAction.HIDE;
            timer.start();
            return;
        }
        int selectedIndex = workflowArea.getSelectedIndex();
        // The bounds check guards getComponentAt, because the selected index can be -1 or lie past
        // the components.
        if (selectedIndex != -1 && (selectedIndex < workflowArea.getComponentCount())) {
            WorkflowGUI  workflow = (WorkflowGUI)workflowArea.getComponentAt(selectedIndex);
            // A workflow that is showing its execution status hides the library; any other
            // selected workflow shows it.
            if (workflow != null && workflow.isShowingExecutionStatus())
                action = LibraryAction.HIDE;
            else action  = LibraryAction.SHOW;
            timer.start();
            return;
        }
        // With no valid selection the library is shown.
        action = LibraryAction.SHOW;
        timer.start();
    }
}
