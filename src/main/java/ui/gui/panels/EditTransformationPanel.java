/*
 * Shows editing controls for the transformation currently selected in the owning
 * TransformationsPanel and writes the user's edits back into it. updateLayout drops the old
 * sub-panels and, based on a type string, builds one or two new ones from the selected
 * transformation's current values, stacked under a separator. Those sub-panels report edits
 * through transformationChanged. That method copies the changed panel's value into the selected
 * transformation and asks the owner to refresh its table. Both paths look up the selection from
 * the owner each time they run, so they act on whichever transformation is selected at that
 * moment.
 */
package ui.gui.panels;

import data.parameter.ConcreteParameter;
import data.transformation.AppendTransformation;
import data.transformation.InsertTransformation;
import data.transformation.ReplaceTransformation;
import data.transformation.SubstringTransformation;
import data.transformation.Transformation;

import java.util.List;

import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.Spring;
import javax.swing.SpringLayout;

import ui.gui.listeners.TransformationChangeListener;
import ui.gui.panels.transformations.LocationPanel;
import ui.gui.panels.transformations.OccurrencePanel;
import ui.gui.panels.transformations.ValuePanel;

public class EditTransformationPanel extends JPanel
        implements TransformationChangeListener {

    /** Creates new form EditTransformationPanel */
    public EditTransformationPanel(TransformationsPanel transformationsPanel) {
        this.transformationsPanel = transformationsPanel;
        initLayout();
        initListeners();
    }

    private void initLayout() {
        layout = new SpringLayout();
        this.setLayout(layout);

        // The separator spans from the panel's west edge to its east edge, vDist (8) pixels below
        // the top, and the sub-panels are anchored to its bottom.
        separator = new JSeparator();
        this.add(separator);
        layout.getConstraints(separator).setConstraint(East, layout.getConstraint(East, this));
        layout.putConstraint(North, separator, vDist, North, this);
        layout.putConstraint(West, separator, 0, West, this);

        // At construction both sub-panel fields are still null, so this call adds nothing yet.
        addActiveSubPanels();
    }

    private void initListeners() {
    }

    /**
     * The type is matched by exact string. A null type only clears the panel, and an unrecognised
     * type leaves it empty. For example, "Insert" builds a ValuePanel with a LocationPanel below
     * it.
     */
    public void updateLayout(String type) {
        if (subPanel != null) {
            this.remove(subPanel);
        }
        if (subPanel2 != null) {
            this.remove(subPanel2);
        }

        // The fields are reset so that transformationChanged and addActiveSubPanels never see
        // panels that have already been removed.
        subPanel = null;
        subPanel2 = null;

        if (type != null) {
            // The type string must agree with the class of the selected transformation, because
            // each branch casts to that class.
            Transformation t = transformationsPanel.getSelectedTransformation();
            if (type.equals("Append")) {
                AppendTransformation appendT = (AppendTransformation) t;
                subPanel = new ValuePanel(this, appendT.getArgument());
            } else if (type.equals("Insert")) {
                InsertTransformation insertT = (InsertTransformation) t;
                subPanel = new ValuePanel(this, insertT.getArgument());
                subPanel2 = new LocationPanel(this, insertT.getLocation());
            } else if (type.equals("Replace")) {
                ReplaceTransformation replaceT = (ReplaceTransformation) t;
                subPanel = new OccurrencePanel(this, replaceT.getFindOccurrence(), true, "<b>FIND</b>");
                subPanel2 = new ValuePanel(this, replaceT.getReplaceArgument(), "<b>REPLACE WITH</b>");
            } else if (type.equals("Substring")) {
                SubstringTransformation substringT = (SubstringTransformation) t;
                subPanel = new LocationPanel(this, substringT.getFrom(), "<b>FROM</b><br/>Please set the start point of the new substring.");
                subPanel2 = new LocationPanel(this, substringT.getTo(), "<b>TO</b><br/>Please set the end point of the new substring.");
            }

            addActiveSubPanels();
        }

        // Components were removed and added after the panel may already be showing, so layout and
        // painting have to be redone.
        this.revalidate();
        this.repaint();
    }

    // Assumes the panels are the active panels - i.e. the ones with information.
    private void addActiveSubPanels() {
        if (subPanel != null) {
            this.add(subPanel);
            // The first sub-panel sits 4 pixels below the separator, flush with the left edge, and
            // its right edge is panelMargin (20) pixels inside the panel's east edge.
            layout.putConstraint(North, subPanel, 4, South, separator);
            layout.putConstraint(West, subPanel, 0, West, this);
            layout.getConstraints(subPanel).setConstraint(East, Spring.sum(Spring.constant(-panelMargin), layout.getConstraint(East, this)));
        }

        if (subPanel2 != null) {
            this.add(subPanel2);
            // Chaining to subPanel depends on it being non-null. In updateLayout, every branch
            // that sets subPanel2 also sets subPanel.
            layout.putConstraint(North, subPanel2, 0, South, subPanel);
            layout.putConstraint(West, subPanel2, 0, West, subPanel);
            layout.getConstraints(subPanel2).setConstraint(East, Spring.sum(Spring.constant(-panelMargin), layout.getConstraint(East, this)));
            // The second panel's bottom is pinned to the panel's south edge, which stretches it
            // down to the bottom.
            layout.getConstraints(subPanel2).setConstraint(South, layout.getConstraint(South, this));
        }
    }

    @Override
    public void transformationChanged(JPanel c) {
        // Append and Insert tell their panels apart by class. Replace and Substring compare
        // identity against the stored fields, because Substring uses two LocationPanels that only
        // identity can distinguish.
        Transformation t = transformationsPanel.getSelectedTransformation();

        if (t instanceof AppendTransformation) {
            AppendTransformation appendT = (AppendTransformation) t;
            if (c instanceof ValuePanel) {
                ValuePanel whatPanel = (ValuePanel) c;
                appendT.setArgument(whatPanel.getTransformationArgument());
            }
        } else if (t instanceof InsertTransformation) {
            InsertTransformation insertT = (InsertTransformation) t;
            if (c instanceof ValuePanel) {
                ValuePanel whatPanel = (ValuePanel) c;
                insertT.setArgument(whatPanel.getTransformationArgument());
            } else if (c instanceof LocationPanel) {
                LocationPanel locationPanel = (LocationPanel) c;
                insertT.setLocation(locationPanel.getTransformationLocation());
            }
        } else if (t instanceof ReplaceTransformation) {
            ReplaceTransformation replaceT = (ReplaceTransformation) t;
            if (c == subPanel) {
                OccurrencePanel findPanel = (OccurrencePanel) c;
                replaceT.setFindOccurrence(findPanel.getTransformationOccurrence());
            } else if (c == subPanel2) {
                ValuePanel replacePanel = (ValuePanel) c;
                replaceT.setReplaceArgument(replacePanel.getTransformationArgument());
            }
        } else if (t instanceof SubstringTransformation) {
            SubstringTransformation substringT = (SubstringTransformation) t;
            if (c == subPanel) {
                LocationPanel fromPanel = (LocationPanel) c;
                substringT.setFrom(fromPanel.getTransformationLocation());
            } else if (c == subPanel2) {
                LocationPanel toPanel = (LocationPanel) c;
                substringT.setTo(toPanel.getTransformationLocation());
            }
        }

        // The owner's table is refreshed after every notification, even when no branch matched.
        transformationsPanel.updateTransformationTable();
    }

    @Override
    public List<ConcreteParameter> getModuleInputParameters() {
        // Sub-panels ask this panel for the available inputs, and the request is passed on to the
        // owner.
        return transformationsPanel.getAllInputs();
    }

    // Static for serialisable.
    static final long serialVersionUID = 1L;

    // Constants for spacing
    private final int dist = 5;
    private final int vDist = 8;
    private final int panelMargin = 20;

    // Constants for Spring Layout references.
    private final String West = "West";
    private final String East = "East";
    private final String North = "North";
    private final String South = "South";

    private final TransformationsPanel transformationsPanel;

    private JPanel subPanel, subPanel2;
    private JSeparator separator;
    private SpringLayout layout;

}
