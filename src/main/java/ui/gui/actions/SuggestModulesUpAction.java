/*
 * Menu action that hands predecessor suggestions to the main frame's suggestModulesAction with the
 * direction flag false. Both constructors leave it disabled until other code enables it.
 */
package ui.gui.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

import ui.gui.PipelineFrame;

public class SuggestModulesUpAction extends AbstractAction 
{   
	// constructors
	
	public SuggestModulesUpAction() 
	{
		putValue(Action.NAME, "Suggest Predecessor Module...");
		setEnabled(false);
	}
	
    /**
     * shortName only chooses between the two labels and changes nothing else.
     */
    public SuggestModulesUpAction(boolean shortName) 
    {
    	if (shortName) 
    		putValue(Action.NAME, "Suggest Predecessor...");
    	else 
    		putValue(Action.NAME, "Suggest Predecessor Module...");
    	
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
		
		// This is the same call SuggestModulesDownAction makes, but with false as the direction;
		// the first argument is null in both.
		mainFrame.suggestModulesAction(null, false);
	}

	/** The serialVersionUID. */
	static final long serialVersionUID = 1L;

}
