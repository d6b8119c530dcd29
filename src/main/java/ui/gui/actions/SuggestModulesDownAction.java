/*
 * Menu action that hands successor suggestions to the main frame's suggestModulesAction with the
 * direction flag true. Both constructors leave it disabled.
 */
package ui.gui.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

import ui.gui.PipelineFrame;

public class SuggestModulesDownAction extends AbstractAction {

	static final long serialVersionUID = 1L;

	public SuggestModulesDownAction() {
		putValue(Action.NAME, "Suggest Successor Module...");
		setEnabled(false);
	}

    /**
     * shortName only picks the shorter label; the behaviour is the same as with the default
     * constructor.
     */
    public SuggestModulesDownAction(boolean shortName) 
    {
    	if (shortName) 
    		putValue(Action.NAME, "Suggest Successor...");
    	else 
    		putValue(Action.NAME, "Suggest Successor Module...");
    	
		setEnabled(false);
    }


	/*
	 * (non-Javadoc)
	 * 
	 * @see 
	 * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		
		PipelineFrame mainFrame = PipelineFrame.getPipelineFrame();
		
		// Passes null as the first argument; SuggestModulesUpAction makes the same call with
		// false.
		mainFrame.suggestModulesAction(null, true);
		
		
	}
}
