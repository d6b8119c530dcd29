package ui.gui;

import data.Filetype;
import data.PreferencesConstants;
import data.URL;
import data.Variable;
import data.module.ConditionalModule;
import data.module.Module;
import data.module.ModuleGroup;
import data.module.TransformerModule;
import data.parameter.ConcreteParameter;
import data.parameter.ExportedParameter;
import data.parameter.Parameter;
import data.transformation.Transformation;

import entity.EntityRequest;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Timer;

import pipeline.Preferences;

import ui.gui.listeners.DownloadManagerListener;
import ui.gui.module.ModuleConnectNode;
import ui.gui.module.ModuleGUI;
import ui.gui.module.ModuleGroupGUI;
import ui.gui.module.ModuleGroupPainter;
import ui.gui.workflow.WorkflowGUI;

import util.RandomWordGenerator;

/**
 * PopupManager is a helper class that keeps track of state
 * for popup information windows on GUI nodes.
 */
public class PopupManager implements ActionListener, DownloadManagerListener {
	/**
	 * Index 0 is the wait before the small info box (state 1), index 1 the wait before the larger
	 * description box (state 2). A zero first delay makes setTarget show the info box at once.
	 */
	private static final int[] POPUP_DELAY = new int[] { 0, 1000};
	
	private final Timer timer;
	
	// Need to get options from the modulegrouppainter so we
	// can keep the painter and state a little more cleanly separated
	private final ModuleGroupPainter mgp;
	
	// We need to keep track of the target and make sure all updates
	// originate from the correct target.
	private Object target;
	
	private final WorkflowGUI workflow;
	
	// Keeps track of whether the requested target is the same as the old
	// target (moving from pos to pos within a node, for instance)
	private boolean same_target;
	// Keeps track of whether the same source is trying to re-update the
	// same popup descriptionbox.
	private boolean ignore_next_update;
	
	// Keep track of last target's popup state
	private int popup_state;
	
	// Keep track of where the latest popup was
	private int popup_x;
	private int popup_y;
	
	/**
	 * Are we showing a thumbnail?
	 */
	private boolean isShowingThumbnail; 
	
	private PopupDescriptionBox new_popup_description_box;
	
	private final Map<String, String> thumbMap;
	
	private final DownloadManager downloadManager;
	
	private final List<String> pendingDownloads;
	
	private int imagecount;
	
	private String currentParaID;
	
	private final Set<String> paraIDWithThumbSet;
	
	private final RandomWordGenerator wgen;
	
	/**
	 * Constructor.  Makes the timers but does not start them.
	 */
	public PopupManager(ModuleGroupPainter mgp) {
		// The painter owns the popup box that is currently shown; this class only builds boxes and
		// hands them over through setPopupInfoBox.
		this.mgp = mgp;
		workflow = mgp.getWorkflow();
		// Built here but not started; setTarget sets the delays and starts it.
		timer = new Timer(POPUP_DELAY[0], this);
		popup_state = 0;
		
		thumbMap = new HashMap<String, String>();
		downloadManager = DownloadManager.getDownloadManager(PipelineFrame.getPipelineFrame());
		pendingDownloads = new LinkedList<String>();
		tempFileLocation = Preferences.getPreferences().getPref(PreferencesConstants.KEY_TempFileLocation);
		// Make sure the path ends with a separator so the thumbnail paths built in setOutputFiles
		// can be formed by plain concatenation.
		if (!tempFileLocation.endsWith(File.separator)) tempFileLocation += File.separator;
		
		paraIDWithThumbSet = new HashSet<String>();
		
		currentParaID = "";
		
		wgen = new RandomWordGenerator(5);
	}
	
	
	//--------------------------------------------------------
	// Target management methods
	/**
	 * Sets popup parent object
	 * @param _target Parent (can be ModuleGUI or ModuleConnectNode)
	 */
	public void setTarget(Object _target, int _x, int _y) {
		
		// Compared by identity, so a different object for the same node counts as a new target.
		if (target == _target) {
			same_target = true;

			// Restart the timer with the delay of the current popup state
			if (popup_state < POPUP_DELAY.length) {
				timer.setDelay(POPUP_DELAY[popup_state]);
				timer.restart();
			}

		} else {
			same_target = false;
			ignore_next_update = false;
			// Runs before the new target is stored, so the old box is erased and popup_state
			// starts again from 0.
			clearTarget();
			target = _target;
			popup_x = _x;
			popup_y = _y;

			timer.setDelay(POPUP_DELAY[1]);
			timer.restart();
			// With a zero first delay, call the handler directly so the info box shows now (state
			// becomes 1) instead of waiting for the first tick.
			if (POPUP_DELAY[0] == 0) actionPerformed(new ActionEvent(this, 0, ""));
		}
	
	}
	
	/**
	 * Gets target
	 * @return the current popup target, or null if none
	 */
	public Object getTarget() {
		return target;
	}
	/**
	 * Clears current target and stops all timers from running.
	 * Destroys popup information box.
	 */
	public void clearTarget() {
		// Reset pop state
		popup_state = 0;
		target = null;
		
		if (timer.isRunning()) 
			timer.stop();
		
		Rectangle r;
		// The old box's area must be repainted before it is dropped, or its pixels stay on screen.
		if (mgp.getPopupInfoBox() != null) {
			r = mgp.getPopupInfoBox().getBounds();
			mgp.repaint(r);
			if (mgp.getPopupInfoBox() instanceof PopupDescriptionBox) {
				r = ((PopupDescriptionBox)mgp.getPopupInfoBox()).getImageBounds();
				// A width of 1 or less means the box has no thumbnail area to erase.
				if (r.getWidth() > 1) mgp.repaint(r);
			}
			mgp.setPopupInfoBox(null);
		}
			
	}
	
	/**
	 * Stops timers
	 */
	public void stop() {
		timer.stop();
	}
	//---------------------------------------------------------
	
	//---------------------------------------------------------
	// Display control methods
	/**
	 * Handles popup timer events
	 */
	public void actionPerformed(ActionEvent actionEvent) {
		// Ticks that arrive after clearTarget are ignored.
		if (target == null) return;
		
		popup_state++;
		// Skip rebuilding when the same target has already updated its description box
		if (!same_target || !ignore_next_update) {
			createModuleInfoBox();
			
		}
		
		// Step popup state until done
		if (popup_state < POPUP_DELAY.length) {
			// Each step waits for the next delay in POPUP_DELAY, so the description box follows
			// the info box after 1000 ms.
			timer.setInitialDelay(POPUP_DELAY[popup_state]);
			timer.restart();
		} else {
			// force overflows down to the max delay element
			popup_state = POPUP_DELAY.length;
		}
		
	}
	
	//---------------------------------------------------------
	
	
	//---------------------------------------------------------
	// Visualization content generation methods
	/**
	 * Constructs nice parameterinfo description
	 * @param param
	 * @return the description text
	 */
	public String createDetailedParameterDescription(Parameter param) {
		List<Variable> values = param.getValues();
		StringBuilder dd = new StringBuilder();
		dd.append("Description: ");
		if (param.getDescription() != null && param.getDescription().length() > 0) {
			dd.append(param.getDescription());
		} else {
			dd.append(" ( no description )");
		}
		
		if (values.size() == 1) {
			dd.append("\n\nValue: ");
			dd.append(values.get(0).getRawValue());
		} else if (values.size() > 1) {
			// Several values are joined with no space, each followed by ';'. For example "a" and
			// "b" give "Values:a;b;".
			dd.append("\n\nValues:");
			for (Variable value: values) {
				dd.append(value.getRawValue());
				dd.append(';');
			}
		} 
		
		String paramType = param.getParameterType();
	    if (!paramType.equals("File")) {
	    	dd.append("\n\nParameter type: ");
        	dd.append(paramType);
	    } else {
	    	// Each file type adds " *.ext", or " *" when the extension is empty, then ",need" for
	    	// each need and a closing ';'. For example extension "img" needing "hdr" gives "
	    	// *.img,hdr;".
	    	dd.append("\n\nFile type(s):");
   			for (Filetype ft: param.getFileTypes()) {
   				dd.append(' ');
   				if (ft.getExtension().length() == 0) {
   					dd.append('*');
   				} else {
   					dd.append("*.");
   					dd.append(ft.getExtension());
   				}
   				
   				List<String> needsList = ft.getNeeds();
   	            for (String needs: needsList) {
   	                dd.append(",");
   	                dd.append(needs);
   	            }
   				
   				dd.append(';');
   			}
	    }
		
		if (param.getModule() instanceof ModuleGroup) {
			// A parameter of a ModuleGroup is expected to be an ExportedParameter; any other type
			// throws ClassCastException here.
			ExportedParameter ep = (ExportedParameter)param;
			
			dd.append("\n\n [ Parameter grouping path ]\n");
			
			Parameter p = ep;
			// Walks exported links down to the first non-exported parameter. Each exported step
			// adds its module ID, and the end adds the parameter ID, for example "outer > inner >
			// out1".
			do {
				dd.append(p.getModule().getID());
				dd.append(" > ");
			} while ((p = ((ExportedParameter)p).getLinkedParameter()) instanceof ExportedParameter);
			dd.append(p.getID());
			dd.append("\n");
		}
		
		return dd.toString();
	}
	
	
	/**
	 * 
	 * Determines if the last popup is showing a thumbnail on screen
	 */
	public boolean isShowingThumbnail() {
		// True only when a thumbnail was requested and the current description box really holds at
		// least one image.
		return isShowingThumbnail && new_popup_description_box != null && new_popup_description_box.getImageCount() > 0;
	}
	
	/**
	 * Given a screen coord, determines if the mouse is the thumbnail box
	 */
	public boolean insideThumbnail(int x, int y) {
		
		boolean inside = false;
		
		if (isShowingThumbnail && new_popup_description_box != null) {
			int nx = new_popup_description_box.getX();
			int ny = new_popup_description_box.getY();
			
			// The hit area runs from 148 px left to 20 px right and from 20 px above to 164 px
			// below the anchor. For an anchor at (500,300) that is x 352..520 and y 280..464.
			inside = x <= nx + 20 && x >= nx - 148 &&
					y >= ny - 20 && y <= ny + 164;
		
		} else {
			inside = x <= popup_x + 20 && x >= popup_x - 148 &&
			y >= popup_y - 20 && y <= popup_y + 164;
		}
		
		// Leaving the area ends thumbnail mode until the next description box asks for thumbnails
		// again.
		if (!inside) isShowingThumbnail = false;
		
		return inside;
	}
	
	
	/**
	 * Creates a module information box, using the target
	 *
	 */
	public void createModuleInfoBox()	{
		// Reset on every build; only the connect-node branch sets it again when it queries output
		// files.
		isShowingThumbnail = false;
		
		// Get target object
		if (target instanceof ModuleGUI) {
			
			// Update popup information display boxes
			ModuleGUI m = (ModuleGUI)target;
			String moduleTitle = m.getModule().getID();
			if (moduleTitle.length() == 0) {
				// Modules with an empty ID fall back to their name for the title.
				moduleTitle = m.getModule().getName();
			}
			// Create new popup info box
			if (popup_state == 1) {
				PopupInfoBox new_popup_info_box = new PopupInfoBox();
				new_popup_info_box.setTargetObject(m);
				new_popup_info_box.setDimensions(100, 20);
				new_popup_info_box.setText(moduleTitle);
				if (workflow.isShowingExecutionStatus()) 
					new_popup_info_box.setFillColor(m.getStatusColor());
				
				new_popup_info_box.setPosition(popup_x, popup_y);
				new_popup_info_box.update(mgp.getGraphics2D());
				
				// Display this info box
				mgp.setPopupInfoBox(new_popup_info_box);
				mgp.repaint(new_popup_info_box.getBounds());
				
			} else if (popup_state > 1) {
				// Create new box.
				if (same_target) ignore_next_update = true;
				
				
				if (mgp.getPopupInfoBox() != null) {
					// Repaint the area of the box being replaced so it is erased.
					mgp.repaint(mgp.getPopupInfoBox().getBounds());
				}
				new_popup_description_box = new PopupDescriptionBox(mgp.getViewport());
				new_popup_description_box.setTargetObject(m);
				new_popup_description_box.setDimensions(240, 20);
				new_popup_description_box.setTitle(moduleTitle);
				
				// Pass this off to the module in case we need to highlight its arrows.
				m.setPopupDescriptionBox(new_popup_description_box);
				
				// Set popup text depending on whether execution status is shown
				if (workflow.isShowingExecutionStatus()) {
					new_popup_description_box.setDescription(m.getStatusDescription(mgp.getCurrentIteration()));
					new_popup_description_box.setFillColor(m.getStatusColor());
				} else {
					Module module = m.getModule();
					StringBuilder sb = new StringBuilder(module.getDescription());
					
					
					if (module instanceof TransformerModule) {
						TransformerModule tm = (TransformerModule)module;
						
						if (sb.length() > 0)
							sb.append("\n");
						for (Transformation t: tm.getTransformations()) {
							 sb.append("\n");
							 sb.append(t.getType());
							 sb.append(" ");
							 sb.append(t.getDescribedValue());
						}
					} else if (module instanceof ConditionalModule) {
						ConditionalModule cm = (ConditionalModule)module;
						
						if (sb.length() > 0)
							sb.append("\n\n");
						sb.append(cm.getSourceCode());
					}
					
					new_popup_description_box.setDescription(sb.toString());
				}
				
				new_popup_description_box.setPosition(popup_x, popup_y);
				new_popup_description_box.update(mgp.getGraphics2D());

				// Display new popup and clear old box
				mgp.setPopupInfoBox(new_popup_description_box);
				mgp.repaint(new_popup_description_box.getBounds());
				
				Rectangle r = new_popup_description_box.getImageBounds();
				if (r.getWidth() > 1) mgp.repaint(r);
			}
			
			
		} else if (target instanceof ModuleConnectNode) {
			// Update target info box
			ModuleConnectNode node = (ModuleConnectNode)target;
			
			// e.g. smartline nodes have no descriptions of their own.
			if (node.isSmartlineNode()) return;

			
			// Create new popup info box
			if (popup_state == 1){
				PopupInfoBox new_popup_info_box = new PopupInfoBox();
				new_popup_info_box.setTargetObject(node);
				String t = node.getToolTip();
				new_popup_info_box.setText(t);
				
				new_popup_info_box.setPosition(popup_x, popup_y);
				new_popup_info_box.update(mgp.getGraphics2D());
				
				// Display this info box
				mgp.setPopupInfoBox(new_popup_info_box);
				mgp.repaint(new_popup_info_box.getBounds());
				
			} else if (popup_state > 1) {
				Parameter p = node.getParameter();
			
				boolean isDataType = false;
				
				for (Filetype ft: p.getFileTypes()) {
					// isDataFileType is also given full file paths, so the bare extension gets a
					// leading dot here.
					if (Filetype.isDataFileType("." + ft.getExtension())) {
						isDataType = true;
						break;
					}
				}
				
				// if execution status and is not input param, and is data file type, queue param query;
				if (!p.isInput() && p.isEnabled() && isDataType && workflow.isShowingExecutionStatus() 
						&& workflow.getSessionId() != null) {
					
					// The query must name the module that owns the real parameter, so exported
					// links are followed down to it. Every non-concrete parameter is assumed to be
					// an ExportedParameter.
					while(!p.isConcrete())
						p = ((ExportedParameter)p).getLinkedParameter();
					
					Module mod = p.getModule();
					
					EntityRequest eReq = EntityRequest.create(workflow.getSessionId(),
							 mod.getID(), mod.getType(), 0, (String)null);

					eReq.setAllInstances(true);
					
					GUIManager.getGUIManager().queryParameterFiles(eReq, p.getID(), 3);

					// Set before the empty-description check, so a thumbnail query still gets a
					// box even with no description text.
					isShowingThumbnail = true;					
					
				} 
				
				// if parameterDescription is empty and not showing thumbnail, then stop to create parameterDescBox
				// otherwise, create paramDescBox if it is showing thumbnail.
				if (p.getDescription().length() == 0 && !isShowingThumbnail) {
					return;
				}

				
				// Create new box.
				if (same_target) ignore_next_update = true;
				
				
				if (mgp.getPopupInfoBox() != null) {
					mgp.repaint(mgp.getPopupInfoBox().getBounds());
				}
				new_popup_description_box = new PopupDescriptionBox(mgp.getViewport());

				
				new_popup_description_box.setTargetObject(node);
				new_popup_description_box.setDimensions(300, 20);

				String exportstr = "";
				if (node.getParameter().isExported()) 
					exportstr = " (Exported)";

				String paramID = "";
				if (node.getModuleGUI() instanceof ModuleGroupGUI) {
	            
					ExportedParameter ep = (ExportedParameter)node.getParameter();
					// On a group node the title shows the ID of the concrete parameter behind the
					// export chain.
					ConcreteParameter cp = (ConcreteParameter)ep.getLinkedParameterResursive();

					paramID = cp.getID();
				} else {
					paramID = node.getParameter().getID();
				}
				// Append connection information if present
	            if (node.getParameter().getConnections().size() > 0) {
	            	// For example "out1" with two connections, when exported, gives "out1 (2)
	            	// (Exported)".
	            	new_popup_description_box.setTitle(paramID + 
	            			" (" + node.getParameter().getConnections().size() + ")" + exportstr);

	            } else {
	            	new_popup_description_box.setTitle(paramID + exportstr);
	            }

				new_popup_description_box.setDescription(createDetailedParameterDescription(node.getParameter()));
				
				new_popup_description_box.setPosition(popup_x, popup_y);
				
				// This ID showed thumbnails before, so the box is placed to leave room for them.
				if (paraIDWithThumbSet.contains(paramID)) 
					new_popup_description_box.updatePosition();
				
				new_popup_description_box.update(mgp.getGraphics2D());
				new_popup_description_box.setMGP(mgp);
				
				// Display new popup and clear old box
				mgp.setPopupInfoBox(new_popup_description_box);
				mgp.repaint(new_popup_description_box.getBounds());
				
				// Repaint the thumbnail area as well
				Rectangle r = new_popup_description_box.getImageBounds();
				if (r.getWidth() > 1) mgp.repaint(r);
			}
		}
		
	}

    /**
     * Synchronized with downloadComplete, so counts and pending paths stay consistent while
     * downloads finish.
     */
    public synchronized void setOutputFiles(String moduleId, String paramID, List<URL> outputs, List<URL> metadata) {
    	// set the thumbnail images of the output files on the popup description box.
    	
    	// make sure we are not out of paramDesc box
    	if (new_popup_description_box == null) return;
    	
    	boolean needsUpdate = false;
		imagecount = 0;
		currentParaID = paramID;
		
		// Downloads started by an earlier call are dropped from the list, so their later
		// completion no longer updates this box.
		pendingDownloads.clear();

		for (URL out: outputs) {
			
			// for localhost, no need to start a download
			if (out.isLocalhost()) {
				File thumb = new File(out.getPath() + ".thumb");
				if (thumb.canRead()) {
					new_popup_description_box.setImage(imagecount, thumb.getPath());
					imagecount++;
					if (!needsUpdate) needsUpdate = true;
				}
				continue;
			}
			
			String filePath = out.getPath();
			String destpath = "";
			
			// ignore non generic data types
			if (Filetype.isDataFileType(filePath) && !filePath.endsWith(".hdr")) {
				// A cached thumbnail is reused only while its local file still exists; otherwise
				// it is fetched again.
				if (thumbMap.get(filePath) != null && new File(thumbMap.get(filePath)).exists()) {
					// File is already cached
					
					if (!needsUpdate) needsUpdate = true;
					destpath = thumbMap.get(filePath);
				} else {
					final String randomStr = wgen.nextString();
					
					// The time in milliseconds plus a random word keeps names from colliding,
					// giving a name like "<temp>thumb<sep><millis>-<word>.thumb".
					destpath = tempFileLocation + "thumb" + File.separator + 
						System.currentTimeMillis() + "-" + randomStr + ".thumb";
				
					thumbMap.put(filePath, destpath);
					pendingDownloads.add(destpath);
					downloadManager.downloadFileSilent(out.getHost(), out.getPort(),filePath + ".thumb", destpath, this);
				}
			}
			
			if (destpath.length() > 0) {
				// The slot is taken when the download is requested, so image order follows the
				// order of outputs even before the file arrives.
				new_popup_description_box.setImage(imagecount, destpath);
				imagecount++;
			}
		}
		
		// When every thumbnail is still downloading, the box is refreshed later by
		// downloadComplete or downloadError instead.
		if (needsUpdate) {
			new_popup_description_box.setImageCount(imagecount);
			if (imagecount > 0) paraIDWithThumbSet.add(paramID);
			new_popup_description_box.updateBounds();
			new_popup_description_box.updateImage();
		}
	}


	@Override
	public synchronized void downloadComplete(String filePath) {
		if (pendingDownloads.contains(filePath)) {
			pendingDownloads.remove(filePath);
			// Each finished download refreshes the box with the full image count, not just the
			// files that have arrived.
			new_popup_description_box.setImageCount(imagecount);
			if (imagecount > 0) paraIDWithThumbSet.add(currentParaID);
			new_popup_description_box.updateBounds();
			new_popup_description_box.updateImage();
		}
	}


	@Override
	public void downloadError(String filePath, String message) {
		if (pendingDownloads.contains(filePath)) {
			pendingDownloads.remove(filePath);
			// After an error the box is refreshed only once no downloads are left pending.
			if (pendingDownloads.isEmpty()) {
				new_popup_description_box.setImageCount(imagecount);
				if (imagecount > 0) paraIDWithThumbSet.add(currentParaID);
				new_popup_description_box.updateBounds();
				new_popup_description_box.updateImage();
			}
		}
	}


	private String tempFileLocation;
	
	//---------------------------------------------------------
}
