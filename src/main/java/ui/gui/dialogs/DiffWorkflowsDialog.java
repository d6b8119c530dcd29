package ui.gui.dialogs;

import data.loaders.Loader;
import data.module.Module;
import data.module.ModuleGroup;

import execution.ExecutionGraph;
import execution.node.ExecutableNode;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.Spring;
import javax.swing.SpringLayout;

import net.java.balloontip.BalloonTip;
import net.java.balloontip.styles.RoundedBalloonStyle;

import pipeline.Constants;

import translation.WorkflowFlattener;

import ui.gui.ComponentFactory;
import ui.gui.PipelineFrame;
import ui.gui.actions.ZoomInAction;
import ui.gui.actions.ZoomOutAction;
import ui.gui.commands.HideAnnotationsCommand;
import ui.gui.commands.UngroupModuleGroupCommand;
import ui.gui.filters.DynamicFileFilter;
import ui.gui.filters.DynamicMultiFileFilter;
import ui.gui.filters.PipelineFileFilter;
import ui.gui.filters.PipelineFileFilterOSX;
import ui.gui.module.AbstractModuleGUI;
import ui.gui.module.ModuleGUI;
import ui.gui.module.ModuleGroupGUI;
import ui.gui.module.ModuleGroupPainter;
import ui.gui.workflow.WorkflowGUI;

import util.DiffWorkflows;
import util.NativeCalls;
import util.graph.Node;

/**
 * The dialog to compare two Pipeline workflows.
 * It can run a "diff" action on two pipelines, which identifies modules that have
 * been added, removed, or modified in the right (second) workflow with respect
 * to the left (first) workflow. The two workflows are then displayed side by side
 * with added modules color-coded on the right workflow, removed modules color-coded
 * on the left workflow, and modified modules color-coded on both workflows.
 *
 */

public class DiffWorkflowsDialog extends JDialog implements KeyListener, FocusListener, MouseListener
{
    private DiffWorkflowsDialog dwd;

    private JPanel panel;

    private JLabel firstWorkflowLabel;
    private JLabel firstWorkflowPathLabel;
    private JTextField firstWorkflowPathTextField;
    private JButton firstWorkflowBrowseButton;

    private JLabel secondWorkflowLabel;
    private JLabel secondWorkflowPathLabel;
    private JTextField secondWorkflowPathTextField;
    private JButton secondWorkflowBrowseButton;

    private ModuleGroupPainter firstWorkflowPainter;
    private ModuleGroupPainter secondWorkflowPainter;

    private ModuleGroup firstModuleGroup;
    private ModuleGroup secondModuleGroup;

    private WorkflowGUI firstWorkflow;
    private WorkflowGUI secondWorkflow;

    private ExecutionGraph firstGraph;
    private ExecutionGraph secondGraph;

    //the object that runs the diffWorkflows algorithm on the two ModuleGroups

    private final DiffWorkflows diffWorkflows;

    private JButton runDiffButton;
    private JButton configButton;
    private JButton helpButton;

    private JSplitPane splitPane;

    private SpringLayout layout;

    private final String west = "West";
    private final String east = "East";
    private final String north = "North";
    private final String south = "South";

    JPanel legendPanel;
    JLabel title;
    JLabel unchangedRing;
    JLabel modifiedRing;
    JLabel addedRing;
    JLabel removedRing;
    JLabel unchangedText;
    JLabel modifiedText;
    JLabel addedText;
    JLabel removedText;
    private Color unchangedColor;
    private Color modifiedColor;
    private Color addedColor;
    private Color removedColor;

    RoundedBalloonStyle roundedBalloonStyle;
    BalloonTip balloonTip;

    private boolean newWorkflowLoaded;
    private boolean coefficientsChanged; //while true, diff has to be recomputed
    private boolean visualizationOptionsChanged; //while true, visualization has to be performed
    private boolean areWorkflowsIdentical; //false by default, true when diff found no changes between the loaded workflows

    public ZoomInAction firstZoomInAction;
    public ZoomOutAction firstZoomOutAction;

    public ZoomInAction secondZoomInAction;
    public ZoomOutAction secondZoomOutAction;

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     */
    public DiffWorkflowsDialog()
    {
        // The dialog is parented to the main frame and non-modal (false), so the main window stays
        // usable while it is open.
        super(PipelineFrame.getPipelineFrame(), false);
        // dwd lets anonymous listeners reach the dialog, since inside them "this" is the listener;
        // configButton passes it to ConfigureDiffDialog.
        dwd = this;
        diffWorkflows = new DiffWorkflows();
        // initLayout adds and constrains the components that initComponents creates, so this order
        // is required.
        initComponents();
        initLayout();
        initListeners();
        setVisible(true);
        setFocusable(true);
        setLocationRelativeTo(PipelineFrame.getPipelineFrame());
    }

    /**
     * Set up the two Data Structures required by DiffWorkflows,
     * with the ExecutionGraph and ModuleGroup structures of the two workflows.
     * This method works both on the first and on the second workflow, depending on the value of the input boolean
     * @param first if true, works on the first workflow, else works on the second workflow
     */
    private void initializeDataStructures(boolean first)
    {
        if (first)
        {
            // The side is cleared first, so reloading a workflow replaces its modules in
            // DiffWorkflows instead of adding to them.
            diffWorkflows.clearFirstWorkflow();
            for (Node firstGraphNode : firstGraph.getNodes())
            {
                // Only ExecutableNode entries carry a Module; every other graph node is skipped.
                if (!(firstGraphNode instanceof ExecutableNode))
                {
                    continue;
                }

                Module firstModule = ((ExecutableNode) firstGraphNode).getModule();
                diffWorkflows.addFirstWorkflowModule(firstModule, firstGraphNode);
            }
        }
        else //second workflow is selected
        {
            diffWorkflows.clearSecondWorkflow();
            for (Node secondGraphNode : secondGraph.getNodes())
            {
                if (!(secondGraphNode instanceof ExecutableNode))
                {
                    continue;
                }

                Module secondModule = ((ExecutableNode) secondGraphNode).getModule();
                diffWorkflows.addSecondWorkflowModule(secondModule, secondGraphNode);
            }
        }
    }

    /**
     * Initialize the GUI elements
     */
    private void initComponents()
    {
        // The flag starts true; runDiffAction raises it again on every recompute.
        setVisualizationOptionsChanged(true);
        panel = new JPanel();
        panel.setFocusable(true);

        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        splitPane.setFocusable(true);

        firstWorkflowLabel = ComponentFactory.label("Name: ");
        firstWorkflowPathLabel = ComponentFactory.label("Path: ");
        firstWorkflowPathTextField = ComponentFactory.textfield(15);
        firstWorkflowBrowseButton = ComponentFactory.button("Browse... ");

        secondWorkflowLabel = ComponentFactory.label("Name: ");
        secondWorkflowPathLabel = ComponentFactory.label("Path: ");
        secondWorkflowPathTextField = ComponentFactory.textfield(15);
        secondWorkflowBrowseButton = ComponentFactory.button("Browse... ");

        firstWorkflowPathTextField.addKeyListener(
                new KeyListener()
                {
                    @Override
                    public void keyTyped(KeyEvent e)
                    {
                        //do nothing
                    }
                    @Override
                    public void keyPressed(KeyEvent e)
                    {
                        int key = e.getKeyCode();
                        if (key == KeyEvent.VK_ENTER)
                        {
                            String filePath = firstWorkflowPathTextField.getText();
                            File pipeFile = new File(filePath);
                            // new File never yields null, so exists() is the actual check; a
                            // missing path is ignored with no message.
                            if (pipeFile != null && pipeFile.exists())
                            {
                                // The workflow is loaded for display first. The execution graph is
                                // built only if a ModuleGroup resulted, and DiffWorkflows is then
                                // refilled from that graph.
                                loadWorkflow(pipeFile, true);
                                if (firstModuleGroup != null)
                                {
                                    firstGraph = WorkflowFlattener.flattenWorkflow( firstModuleGroup, false);
                                    initializeDataStructures(true);
                                }
                                // Focus returns to the dialog so its keyPressed forwards keys to
                                // both painters.
                                requestFocusInWindow();
                            }
                        }
                    }
                    @Override
                    public void keyReleased(KeyEvent e)
                    {
                        //do nothing
                    }
                });

        firstWorkflowBrowseButton.addActionListener(
                new ActionListener()
                {
                    public void actionPerformed (ActionEvent evt)
                    {
                        // If the chooser is cancelled, firstModuleGroup still holds any earlier
                        // workflow, and that workflow is flattened and loaded into DiffWorkflows
                        // again.
                        loadWorkflowAction(true);
                        if (firstModuleGroup != null)
                        {
                            firstGraph = WorkflowFlattener.flattenWorkflow( firstModuleGroup, false);
                            initializeDataStructures(true);
                        }
                        requestFocusInWindow();
                    }
                });

        secondWorkflowPathTextField.addKeyListener(
                new KeyListener()
                {
                    @Override
                    public void keyTyped(KeyEvent e)
                    {
                        //do nothing
                    }

                    @Override
                    public void keyPressed(KeyEvent e)
                    {
                        int key = e.getKeyCode();
                        if (key == KeyEvent.VK_ENTER)
                        {
                            String filePath = secondWorkflowPathTextField.getText();
                            File pipeFile = new File(filePath);
                            if (pipeFile != null && pipeFile.exists())
                            {
                                loadWorkflow(pipeFile, false);
                                if (secondModuleGroup != null)
                                {
                                    secondGraph = WorkflowFlattener.flattenWorkflow( secondModuleGroup, false );
                                    initializeDataStructures(false);
                                }
                                requestFocusInWindow();
                            }
                        }
                    }
                    @Override
                    public void keyReleased(KeyEvent e)
                    {
                        //do nothing
                    }
                });

        secondWorkflowBrowseButton.addActionListener(
                new ActionListener()
                {
                    public void actionPerformed (ActionEvent evt)
                    {
                        loadWorkflowAction(false);
                        if (secondModuleGroup != null)
                        {
                            secondGraph = WorkflowFlattener.flattenWorkflow( secondModuleGroup, false );
                            initializeDataStructures(false);
                        }
                        requestFocusInWindow();
                    }
                });

        runDiffButton = ComponentFactory.button("Run Diff");
        runDiffButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                runDiffAction();
            }
        });

        configButton = ComponentFactory.button("Configure");
        configButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                new ConfigureDiffDialog(dwd);
            }
        });

        helpButton = ComponentFactory.button("Help");
        helpButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                helpButtonAction();
            }
        });

        setTitle("Compare Two Pipeline Workflows");

        /*
         * Panel depicting the color legend
         */
        legendPanel = new JPanel();
        SpringLayout springLayout = new SpringLayout();
        legendPanel.setLayout(springLayout);

        title = new JLabel("LEGEND");
        Font f = title.getFont();
        // XOR toggles bold. A plain font (style 0) becomes bold (1), but an already bold font
        // would turn plain.
        title.setFont(f.deriveFont(f.getStyle() ^ Font.BOLD));
        legendPanel.add(title);
        springLayout.putConstraint(SpringLayout.NORTH, title, 10, SpringLayout.NORTH, legendPanel);
        springLayout.putConstraint(SpringLayout.HORIZONTAL_CENTER, title, 0, SpringLayout.HORIZONTAL_CENTER, legendPanel);
        title.setVisible(true);

        //unchanged subsection of panel
        unchangedColor = Color.GREEN;
        // Each ring is a bold letter O tinted with its operation's color; setOperationColor
        // recolors it later.
        unchangedRing = new JLabel("O");
        unchangedRing.setFont(f.deriveFont(f.getStyle() ^ Font.BOLD));
        unchangedRing.setForeground(getUnchangedColor());
        legendPanel.add(unchangedRing);
        springLayout.putConstraint(SpringLayout.WEST, unchangedRing, 2, SpringLayout.WEST, legendPanel);
        // Rows stack 2 pixels below the previous ring. Each text sits 10 pixels right of its ring,
        // with the same top edge.
        springLayout.putConstraint(SpringLayout.NORTH, unchangedRing, 2, SpringLayout.SOUTH, title);
        unchangedRing.setVisible(true);

        unchangedText = new JLabel("Unchanged");
        legendPanel.add(unchangedText);
        springLayout.putConstraint(SpringLayout.WEST, unchangedText, 10, SpringLayout.EAST, unchangedRing);
        springLayout.putConstraint(SpringLayout.NORTH, unchangedText, 0, SpringLayout.NORTH, unchangedRing);
        unchangedText.setVisible(true);

        //modified subsection of panel
        modifiedColor = Color.YELLOW;
        modifiedRing = new JLabel("O");
        modifiedRing.setFont(f.deriveFont(f.getStyle() ^ Font.BOLD));
        modifiedRing.setForeground(getModifiedColor());
        legendPanel.add(modifiedRing);
        springLayout.putConstraint(SpringLayout.WEST, modifiedRing, 2, SpringLayout.WEST, legendPanel);
        springLayout.putConstraint(SpringLayout.NORTH, modifiedRing, 2, SpringLayout.SOUTH, unchangedRing);
        modifiedRing.setVisible(true);

        modifiedText = new JLabel("Modified");
        legendPanel.add(modifiedText);
        springLayout.putConstraint(SpringLayout.WEST, modifiedText, 10, SpringLayout.EAST, modifiedRing);
        springLayout.putConstraint(SpringLayout.NORTH, modifiedText, 0, SpringLayout.NORTH, modifiedRing);
        modifiedText.setVisible(true);

        //added subsection of panel
        addedColor = Color.BLUE;
        addedRing = new JLabel("O");
        addedRing.setFont(f.deriveFont(f.getStyle() ^ Font.BOLD));
        addedRing.setForeground(getAddedColor());
        legendPanel.add(addedRing);
        springLayout.putConstraint(SpringLayout.WEST, addedRing, 2, SpringLayout.WEST, legendPanel);
        springLayout.putConstraint(SpringLayout.NORTH, addedRing, 2, SpringLayout.SOUTH, modifiedRing);
        addedRing.setVisible(true);

        addedText = new JLabel("Added");
        legendPanel.add(addedText);
        springLayout.putConstraint(SpringLayout.WEST, addedText, 10, SpringLayout.EAST, addedRing);
        springLayout.putConstraint(SpringLayout.NORTH, addedText, 0, SpringLayout.NORTH, addedRing);
        addedText.setVisible(true);

        //removed subsection of panel
        removedColor = Color.RED;
        removedRing = new JLabel("O");
        removedRing.setFont(f.deriveFont(f.getStyle() ^ Font.BOLD));
        removedRing.setForeground(getRemovedColor());
        legendPanel.add(removedRing);
        springLayout.putConstraint(SpringLayout.WEST, removedRing, 2, SpringLayout.WEST, legendPanel);
        springLayout.putConstraint(SpringLayout.NORTH, removedRing, 2, SpringLayout.SOUTH, addedRing);
        removedRing.setVisible(true);

        removedText = new JLabel("Removed");
        legendPanel.add(removedText);
        springLayout.putConstraint(SpringLayout.WEST, removedText, 10, SpringLayout.EAST, removedRing);
        springLayout.putConstraint(SpringLayout.NORTH, removedText, 0, SpringLayout.NORTH, removedRing);
        removedText.setVisible(true);

        // The legend gets a fixed size because it is shown inside the balloon tip, not laid out in
        // the dialog.
        legendPanel.setPreferredSize(new Dimension(90, 100));

        //style for balloon tip
        roundedBalloonStyle = new RoundedBalloonStyle(3,3, legendPanel.getBackground(), Color.red);
    }

    /**
     * Initialize the layout of the dialog
     */
    private void initLayout()
    {
        layout = new SpringLayout();
        panel.setLayout(layout);
        getContentPane().add(panel);

        // Empty scroll panes hold both halves until loadWorkflow replaces them with the workflow
        // painters.
        splitPane.add(new JScrollPane(), JSplitPane.LEFT);
        splitPane.add(new JScrollPane(), JSplitPane.RIGHT);

        // A weight of 0.5 splits extra width evenly between the two workflows when the dialog is
        // resized.
        splitPane.setResizeWeight(0.5);
        splitPane.setDividerSize(5);

        panel.add(splitPane);
        layout.putConstraint( west, splitPane, 2, west, panel );
        // The split pane sits between the left browse row and the bottom buttons. Constraints may
        // name components added later, because SpringLayout resolves them only at layout time.
        layout.putConstraint( north, splitPane, 2, south, firstWorkflowBrowseButton );

        // Adding Spring.constant(-2) to the panel's east edge leaves a 2-pixel right margin; the
        // other -2 sums do the same against their own anchors.
        layout.getConstraints(splitPane).setConstraint(east,
                Spring.sum(
                        Spring.constant(-2),
                        layout.getConstraint(east, panel)));

        layout.getConstraints(splitPane).setConstraint(south,
                Spring.sum(
                        Spring.constant(-2),
                        layout.getConstraint(north, runDiffButton)));

        panel.add(firstWorkflowLabel);
        layout.putConstraint( west, firstWorkflowLabel, 5, west, splitPane );
        layout.putConstraint( north, firstWorkflowLabel, 5, north, panel );

        panel.add(firstWorkflowPathLabel);
        layout.putConstraint( west, firstWorkflowPathLabel, 0, west, firstWorkflowLabel );
        layout.putConstraint( north, firstWorkflowPathLabel, 8, south, firstWorkflowLabel );

        panel.add(firstWorkflowPathTextField);
        layout.putConstraint( west, firstWorkflowPathTextField, 2, east, firstWorkflowPathLabel );
        layout.putConstraint( north, firstWorkflowPathTextField, 5, south, firstWorkflowLabel );

        panel.add(firstWorkflowBrowseButton);
        layout.putConstraint( west, firstWorkflowBrowseButton, 2, east, firstWorkflowPathTextField );
        layout.putConstraint( north, firstWorkflowBrowseButton, 4, south, firstWorkflowLabel );

        panel.add(secondWorkflowLabel);
        // The second side is laid out right to left: the browse button against the panel edge,
        // then the text field, then the path label. The name label aligns with the path label.
        layout.putConstraint( west, secondWorkflowLabel, 0, west, secondWorkflowPathLabel );
        layout.putConstraint( north, secondWorkflowLabel, 5, north, panel );

        panel.add(secondWorkflowBrowseButton);
        layout.getConstraints(secondWorkflowBrowseButton).setConstraint(east,
                Spring.sum(
                        Spring.constant( -2 ),
                        layout.getConstraint( east, panel )) );
        layout.putConstraint( north, secondWorkflowBrowseButton, 4, south, secondWorkflowLabel );

        panel.add(secondWorkflowPathTextField);
        layout.getConstraints(secondWorkflowPathTextField).setConstraint(east,
                Spring.sum(
                        Spring.constant( -2 ),
                        layout.getConstraint( west, secondWorkflowBrowseButton )) );
        layout.putConstraint( north, secondWorkflowPathTextField, 5, south, secondWorkflowLabel );

        panel.add(secondWorkflowPathLabel);
        layout.getConstraints(secondWorkflowPathLabel).setConstraint(east,
                Spring.sum(
                        Spring.constant( -2 ),
                        layout.getConstraint( west, secondWorkflowPathTextField )) );
        layout.putConstraint( north, secondWorkflowPathLabel, 8, south, secondWorkflowLabel );

        panel.add(runDiffButton);
        layout.getConstraints(runDiffButton).setConstraint(south,
                Spring.sum(
                        Spring.constant( -2 ),
                        layout.getConstraint( south, panel )) );
        // "HorizontalCenter" is the string value of SpringLayout.HORIZONTAL_CENTER.
        layout.putConstraint("HorizontalCenter", runDiffButton, 0, "HorizontalCenter", panel );

        panel.add(configButton);
        layout.getConstraints( configButton ).setConstraint( south,
                Spring.sum(
                        Spring.constant( -2 ),
                        layout.getConstraint( south, panel )) );
        layout.putConstraint( east, configButton, -5, east, panel );

        panel.add(helpButton);
        layout.getConstraints(helpButton).setConstraint(south,
                Spring.sum(
                        Spring.constant(-2),
                        layout.getConstraint(south, panel)));
        layout.putConstraint(west, helpButton, 5, west, panel);

        //preferred and minimum size for the dialog
        setPreferredSize(new Dimension( 800, 600 ));
        setMinimumSize( new Dimension(400, 300));

        panel.validate();
        validate();
        // pack applies the 800 x 600 preferred size; the 400 x 300 minimum limits later resizing.
        pack();
    }

    /**
     * Return the color associated with a Diff operation
     * @param op Diff operation
     * @return color associated with op
     */
    public Color getColorByOperation(DiffWorkflows.Operation op)
    {
        switch (op)
        {
            case UNCHANGED:
                return getUnchangedColor();
            case MODIFIED:
                return getModifiedColor();
            case ADDED:
                return getAddedColor();
            case REMOVED:
                return getRemovedColor();
            default:
                // Black covers any operation without a case above.
                return Color.black;
        }
    }

    /**
     * Set the color associated with a Diff operation
     * @param op Diff operation
     * @param color to associate with op
     */
    public void setOperationColor(DiffWorkflows.Operation op, Color color)
    {
        switch (op)
        {
            case UNCHANGED:
                // The stored color and the legend ring both change, but
                // visualizationOptionsChanged is left as it was, unlike setunchangedColor and the
                // other color setters.
                unchangedColor = color;
                unchangedRing.setForeground(color);
                break;
            case MODIFIED:
                modifiedColor = color;
                modifiedRing.setForeground(color);
                break;
            case ADDED:
                addedColor = color;
                addedRing.setForeground(color);
                break;
            case REMOVED:
                removedColor = color;
                removedRing.setForeground(color);
                break;
        }
    }

    /**
     * Initialize the listeners for the components
     */
    private void initListeners()
    {
        addKeyListener(this);
        addMouseListener(this);
        addFocusListener(this);
    }

    @Override
    public void keyTyped(KeyEvent keyEvent)
    {
        //do Nothing
    }

    /**
     * Keys pressed while the dialog has focus go to each loaded painter's listener. The workflow
     * and its painter are set together in loadWorkflow, so the null check on the workflow covers
     * the painter.
     */
    @Override
    public void keyPressed(KeyEvent keyEvent)
    {
        if (firstWorkflow != null)
        {
            firstWorkflowPainter.getModuleGroupPainterListener().keyPressed(keyEvent);
        }

        if (secondWorkflow != null)
        {
            secondWorkflowPainter.getModuleGroupPainterListener().keyPressed(keyEvent);
        }
    }

    @Override
    public void keyReleased(KeyEvent keyEvent)
    {
        //do nothing
    }

    /**
     * Method that runs Pipeline compare between the two workflows
     * and displays the results of the operation to the user
     */
    private void runDiffAction()
    {
        // A text field is read only when that side has no graph yet. Once a workflow is loaded, a
        // different path takes effect only through Enter or Browse, not through Run Diff.
        if (firstGraph == null)
        {
            String filePath = firstWorkflowPathTextField.getText();
            File pipeFile = new File(filePath);
            // new File never returns null, so exists() is the real check. A missing path is
            // skipped silently here and then reported by the "Workflow(s) Missing" message below.
            if (pipeFile != null && pipeFile.exists())
            {
                loadWorkflow(pipeFile, true);
                if (firstModuleGroup != null)
                {
                    firstGraph = WorkflowFlattener.flattenWorkflow( firstModuleGroup, false);
                    initializeDataStructures(true);
                }
            }
        }

        if (secondGraph == null)
        {
            String filePath = secondWorkflowPathTextField.getText();
            File pipeFile = new File(filePath);
            if (pipeFile != null && pipeFile.exists())
            {
                loadWorkflow(pipeFile, false);
                if (secondModuleGroup != null)
                {
                    secondGraph = WorkflowFlattener.flattenWorkflow( secondModuleGroup, false);
                    initializeDataStructures(false);
                }
            }
        }

        if (firstGraph != null && secondGraph != null)
        {
            //if a previous diff already found the workflows identical,
            //no need to run diff algorithm
            if (areWorkflowsIdentical)
            {
                // areWorkflowsIdentical is cleared only by loadWorkflow. Changing coefficients
                // alone therefore never reruns a diff that found no changes; this message is shown
                // again instead.
                JOptionPane.showMessageDialog(this, "The two workflows are identical.\n", "No Changes", JOptionPane.WARNING_MESSAGE);
            }
            else
            {
                //if a new workflow has been loaded, or diff coefficients need to be recomputed
                //rerun the diff algorithm
                if (isNewWorkflowLoaded() || isCoefficientsChanged()) //if a new workflow is loaded, diff has to be reperformed
                {
                    // The flags are cleared before the diff runs. visualizationOptionsChanged is
                    // raised so the repaint further down always happens after a rerun. When
                    // neither flag is set, nothing is recomputed and the earlier coloring stays.
                    setNewWorkflowLoaded(false);
                    setCoefficientsChanged(false);
                    setVisualizationOptionsChanged(true);
                    List<DiffWorkflows.EditOperation> editList = diffWorkflows.runDiffAction();

                    //if there are no operations detected, the two workflows are unchanged
                    if (editList == null)
                    {
                        // A null list, not an empty one, marks identical workflows. An empty list
                        // falls through: no module is colored, but both painters still switch to
                        // diff view and the legend balloon appears.
                        areWorkflowsIdentical = true;
                        JOptionPane.showMessageDialog(this, "The two workflows are identical.\n", "No Changes", JOptionPane.WARNING_MESSAGE);
                    }
                    else
                    {
                        //iterate on the sequence of edit operations returned by diff
                        for (DiffWorkflows.EditOperation editOperation : editList)
                        {
                            Module sourceModule = editOperation.getSourceModule();
                            Module destinationModule = editOperation.getDestinationModule();

                            List<ModuleGUI> firstModuleGUIs = firstWorkflowPainter.getModuleGUIs();
                            List<ModuleGUI> secondModuleGUIs = secondWorkflowPainter.getModuleGUIs();

                            DiffWorkflows.Operation op = editOperation.getOperation();

                            ModuleGUI firstModuleGUI = null;
                            // REMOVED modules exist only in the first workflow, so only the left
                            // side is searched for them.
                            if (op == DiffWorkflows.Operation.UNCHANGED || op == DiffWorkflows.Operation.MODIFIED || op == DiffWorkflows.Operation.REMOVED)
                            {
                                for (ModuleGUI m : firstModuleGUIs)
                                {
                                    // Modules are matched by reference, not by equals(). The
                                    // Module in the edit operation must be the very object the
                                    // painter shows; an equal copy is not found, and that module
                                    // stays uncolored.
                                    if (m.getModule() == editOperation.getSourceModule())
                                    {
                                        firstModuleGUI = m;
                                        break;
                                    }
                                }
                            }

                            ModuleGUI secondModuleGUI = null;
                            // ADDED modules exist only in the second workflow, so only the right
                            // side is searched for them.
                            if (op == DiffWorkflows.Operation.UNCHANGED || op == DiffWorkflows.Operation.MODIFIED || op == DiffWorkflows.Operation.ADDED)
                            {
                                for (ModuleGUI m : secondModuleGUIs)
                                {
                                    if (m.getModule() == editOperation.getDestinationModule())
                                    {
                                        secondModuleGUI = m;
                                        break;
                                    }
                                }
                            }

                            if (firstModuleGUI != null && firstModuleGUI instanceof AbstractModuleGUI)
                            {
                                AbstractModuleGUI firstAbstractModuleGUI = ((AbstractModuleGUI) firstModuleGUI);
                                firstAbstractModuleGUI.setShowDiff(true);
                                if (destinationModule != null)
                                {
                                    // Each side records the ID of its counterpart: the left module
                                    // gets the destination's ID, the right one the source's. With
                                    // a null counterpart, as for REMOVED here, the setter is not
                                    // called and any earlier ID stays.
                                    firstAbstractModuleGUI.setCorrespondingModuleID(destinationModule.getID());
                                }
                                firstAbstractModuleGUI.getDiffStatus().setColor(getColorByOperation(op));
                            }

                            //do the same on the second module
                            if (secondModuleGUI != null && secondModuleGUI instanceof AbstractModuleGUI)
                            {
                                AbstractModuleGUI secondAbstractModuleGUI = ((AbstractModuleGUI) secondModuleGUI);
                                secondAbstractModuleGUI.setShowDiff(true);
                                if (sourceModule != null)
                                {
                                    secondAbstractModuleGUI.setCorrespondingModuleID(sourceModule.getID());
                                }
                                // The same operation color is used on both sides, so a MODIFIED
                                // pair shows one color on the left and on the right.
                                secondAbstractModuleGUI.getDiffStatus().setColor(getColorByOperation(op));
                            }
                        }

                        //set the "Diff" status in both workflows
                        firstWorkflowPainter.setShowDiff(true);
                        secondWorkflowPainter.setShowDiff(true);

                        //perform graph layout on both workflows
                        firstWorkflow.graphLayout(true);
                        // Layout runs only after every module's diff state is set. The diff uses
                        // graphLayout(true), while loading uses graphLayout(false).
                        secondWorkflow.graphLayout(true);

                        //repaint both workflows if the visualization options changed
                        if (isVisualizationOptionsChanged())
                        {
                            setVisualizationOptionsChanged(false);
                            firstWorkflowPainter.repaint();
                            secondWorkflowPainter.repaint();
                        }

                        //close existing balloon tip
                        if (balloonTip != null)
                        {
                            // Only one legend balloon is kept. The previous one is closed before a
                            // new one is attached to runDiffButton.
                            balloonTip.closeBalloon();
                        }
                        //show a balloon window with the color legend
                        balloonTip = new BalloonTip(runDiffButton, legendPanel, roundedBalloonStyle, BalloonTip.Orientation.LEFT_ABOVE, BalloonTip.AttachLocation.NORTH, 15, 15, true);
                        // Focus goes back to the dialog so its keyPressed can forward keys to both
                        // painters.
                        requestFocusInWindow();
                    }
                }
            }
        }
        else
        {
            JOptionPane.showMessageDialog(this, "Please load two Pipeline workflows, then hit the Run Diff button\n", "Workflow(s) Missing", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Load  the selected workflow file
     * @param first if true, load the first workflow, else load the second workflow
     */
    private void loadWorkflowAction(boolean first)
    {
        PipelineFrame mainFrame = PipelineFrame.getPipelineFrame();

        // On OS X the native FileDialog is used; getFile returns null when the user cancels.
        if( Constants.isOSX ) {
            FileDialog fileDialog = new FileDialog(mainFrame);
            fileDialog.setFilenameFilter(new PipelineFileFilterOSX());
            fileDialog.setDirectory(Constants.HomeDir);
            fileDialog.setMode(FileDialog.LOAD);
            fileDialog.setVisible(true);
            if (fileDialog.getFile() != null)
            {
                String filepath = fileDialog.getDirectory() + fileDialog.getFile();
                File pipeFile = new File(filepath);
                loadWorkflow(pipeFile,first);
                // set path text field
                JTextField pathTextField = firstWorkflowPathTextField;
                if (!first)
                {
                    pathTextField = secondWorkflowPathTextField;
                }
                // The path field shows what was loaded, so a later Enter reloads that same file.
                pathTextField.setText(filepath);
            }
        } else {
            JFileChooser fileChooser = new JFileChooser();
            fileChooser.addChoosableFileFilter(new PipelineFileFilter());
            fileChooser.addChoosableFileFilter(new DynamicFileFilter("rdf", "Resource description framework files (*.rdf)"));
            //Multi-Filter
            List<String> extensions = new LinkedList<>();
            extensions.add("pipe");
            extensions.add("rdf");
            // addChoosableFileFilter also selects the filter it adds, so this combined .pipe/.rdf
            // filter, added last, is the one active when the chooser opens.
            fileChooser.addChoosableFileFilter(new DynamicMultiFileFilter(extensions, "Pipeline Workflows (*.pipe, *.rdf)"));
            fileChooser.setCurrentDirectory(new File(Constants.HomeDir));
            int retVal = fileChooser.showOpenDialog(mainFrame);
            if (retVal == JFileChooser.APPROVE_OPTION)
            {
                File pipeFile = fileChooser.getSelectedFile();
                if (pipeFile != null)
                {
                    loadWorkflow(pipeFile, first);
                    //set path text field
                    JTextField pathTextField = firstWorkflowPathTextField;
                    if (!first)
                    {
                        pathTextField = secondWorkflowPathTextField;
                    }
                    // getPath is shown, as selected, so Enter on this field later reopens the same
                    // file.
                    pathTextField.setText(pipeFile.getPath());
                }
            }
        }
    }

    /**
     * Load the input workflow file
     * @param singleFile the workflow file to consider
     * @param first if true, load the first workflow, else load the second workflow
     */
    public void loadWorkflow(File singleFile, boolean first)
    {
        // A null file is ignored, and no flag or view changes.
        if (singleFile != null)
        {
            // Any load marks the diff as stale. The next Run Diff recomputes, and an earlier
            // "identical" result no longer short-circuits it.
            setNewWorkflowLoaded(true);
            areWorkflowsIdentical = false;
            if (first)
            {
                // This builds only the visual side. The callers then flatten firstModuleGroup into
                // firstGraph and refill DiffWorkflows from it.
                firstModuleGroup = Loader.loadWorkflow(singleFile);
                if (firstModuleGroup == null)
                {
                    return;
                }
                firstWorkflowLabel.setText("Name: " + firstModuleGroup.getName());
                firstWorkflow = new WorkflowGUI(firstModuleGroup, singleFile.getName(), this);
                firstZoomInAction = new ZoomInAction(firstWorkflow, true);
                firstZoomOutAction = new ZoomOutAction(firstWorkflow, true);
                // Nested groups are ungrouped before layout, so graphLayout and the later
                // getModuleGUIs lookups in runDiffAction see a single level of modules.
                flattenModuleGroup(firstWorkflow.getCurrentModuleGroupPainter(), null);
                firstWorkflow.graphLayout(false);
                firstWorkflow.getCommandManager().addCommand(new HideAnnotationsCommand(firstWorkflow.getCurrentModuleGroupPainter()));
                // The painter is fetched after flattening and layout. It is the component placed
                // in the split pane and searched by runDiffAction.
                firstWorkflowPainter = firstWorkflow.getCurrentModuleGroupPainter();
                // Clicking the painter gives it keyboard focus, so its '=' and '-' zoom keys reach
                // the key listener below.
                firstWorkflowPainter.addMouseListener(
                        new MouseListener() {
                            @Override
                            public void mouseClicked(MouseEvent e)
                            {
                                firstWorkflowPainter.requestFocusInWindow();
                            }

                            @Override
                            public void mousePressed(MouseEvent e) { }

                            @Override
                            public void mouseReleased(MouseEvent e) { }

                            @Override
                            public void mouseEntered(MouseEvent e) { }

                            @Override
                            public void mouseExited(MouseEvent e) { }
                        });

                firstWorkflowPainter.addKeyListener(
                        new KeyListener()
                        {
                            @Override
                            public void keyTyped(KeyEvent e) { }

                            @Override
                            public void keyPressed(KeyEvent e)
                            {
                                // VK_EQUALS is the unshifted '=' key, so zooming in needs no
                                // Shift.
                                if (e.getKeyCode() == KeyEvent.VK_EQUALS) //zoom in
                                {
                                    firstZoomInAction.actionPerformed(new ActionEvent(this, 0, null));
                                }
                                else if (e.getKeyCode() == KeyEvent.VK_MINUS) //zoom out
                                {
                                    firstZoomOutAction.actionPerformed(new ActionEvent(this, 0, null));
                                }
                            }

                            @Override
                            public void keyReleased(KeyEvent e) { }
                        });

                Dimension splitPaneSize = splitPane.getSize();
                // Each painter's minimum width is half the split pane less 5 pixels, truncated; a
                // pane 790 wide gives 395 - 5 = 390. The height is the full pane height.
                int width = (int) (splitPaneSize.getWidth() / 2.00) - 5;
                int height = (int) splitPaneSize.getHeight();
                firstWorkflowPainter.setMinimumSize( new Dimension(width, height));
                splitPane.setLeftComponent(firstWorkflowPainter);
                // Zoom is reset on both sides so the two workflows are compared at the same scale.
                firstWorkflowPainter.setZoomLevel(1.0f);
                //also reset zoom level in second workflow, if present
                if (secondWorkflowPainter != null)
                {
                    //disable diff if that was present
                    if (secondWorkflowPainter.isShowDiff())
                    {
                        // The other side's diff colors describe a comparison with the workflow
                        // just replaced, so diff view is switched off there.
                        secondWorkflowPainter.setShowDiff(false);
                        secondWorkflowPainter.repaint();
                    }
                    secondWorkflowPainter.setZoomLevel(1.0f);
                }
            }
            else
            {
                secondModuleGroup = Loader.loadWorkflow(singleFile);
                if (secondModuleGroup == null)
                {
                    return;
                }
                secondWorkflowLabel.setText("Name: " + secondModuleGroup.getName());
                secondWorkflow = new WorkflowGUI(secondModuleGroup, singleFile.getName(), this);
                secondZoomInAction = new ZoomInAction(secondWorkflow, true);
                secondZoomOutAction = new ZoomOutAction(secondWorkflow, true);
                flattenModuleGroup(secondWorkflow.getCurrentModuleGroupPainter(), null);
                secondWorkflow.graphLayout(false);
                secondWorkflow.getCommandManager().addCommand(new HideAnnotationsCommand(secondWorkflow.getCurrentModuleGroupPainter()));
                secondWorkflowPainter = secondWorkflow.getCurrentModuleGroupPainter();
                secondWorkflowPainter.addMouseListener(
                        new MouseListener() {
                            @Override
                            public void mouseClicked(MouseEvent e)
                            {
                                secondWorkflowPainter.requestFocusInWindow();
                            }

                            @Override
                            public void mousePressed(MouseEvent e) { }

                            @Override
                            public void mouseReleased(MouseEvent e) { }

                            @Override
                            public void mouseEntered(MouseEvent e) { }

                            @Override
                            public void mouseExited(MouseEvent e) { }
                        });

                secondWorkflowPainter.addKeyListener(
                        new KeyListener()
                        {
                            @Override
                            public void keyTyped(KeyEvent e) { }

                            @Override
                            public void keyPressed(KeyEvent e)
                            {
                                if (e.getKeyCode() == KeyEvent.VK_EQUALS) //zoom in
                                {
                                    secondZoomInAction.actionPerformed(new ActionEvent(this, 0, null));
                                }
                                else if (e.getKeyCode() == KeyEvent.VK_MINUS) //zoom out
                                {
                                    secondZoomOutAction.actionPerformed(new ActionEvent(this, 0, null));
                                }
                            }

                            @Override
                            public void keyReleased(KeyEvent e) { }
                        });

                Dimension splitPaneSize = splitPane.getSize();
                int width = (int) (splitPaneSize.getWidth() / 2.00) - 5;
                int height = (int) splitPaneSize.getHeight();
                secondWorkflowPainter.setMinimumSize( new Dimension(width, height));
                splitPane.setRightComponent(secondWorkflowPainter);

                // Pinning the right edge as well stretches the name label from the path label's
                // left edge to the panel edge, leaving room for the loaded workflow's name.
                layout.getConstraints(secondWorkflowLabel).setConstraint(east,
                        Spring.sum(
                                Spring.constant(-2),
                                layout.getConstraint(east, panel)));
                secondWorkflowPainter.setZoomLevel(1.0f);
                //also reset zoom level in first workflow, if present
                if (firstWorkflowPainter != null)
                {
                    //disable diff if that was present
                    if (firstWorkflowPainter.isShowDiff())
                    {
                        // The first side's diff colors refer to the replaced second workflow, so
                        // diff view is switched off there.
                        firstWorkflowPainter.setShowDiff(false);
                        firstWorkflowPainter.repaint();
                    }
                    firstWorkflowPainter.setZoomLevel(1.0f);
                }
            }
        }
    }

    /**
     * Recursively flatten the nested module groups included in the ModuleGroupPainter passed
     * @param mgp painter whose nested groups are flattened
     * @param mgGUI the group shown by mgp, ungrouped after its nested groups; null for the top level
     */
    public void flattenModuleGroup(ModuleGroupPainter mgp, ModuleGroupGUI mgGUI)
    {
        // Sub-groups are gathered into their own list first, so ungrouping never runs while mgp's
        // module list is being walked.
        LinkedList<ModuleGroupGUI> subGroups = new LinkedList<>();
        for (ModuleGUI moduleGUI : mgp.getModuleGUIs())
        {
            if (moduleGUI instanceof ModuleGroupGUI)
            {
                ModuleGroupGUI modGroupGUI = (ModuleGroupGUI) moduleGUI;
                subGroups.add(modGroupGUI);
            }
        }
        // Depth first: inner groups are ungrouped before the group that contains them, so each
        // ungroup lifts modules that are already flat.
        for (ModuleGroupGUI moduleGroupGUI : subGroups)
        {
            flattenModuleGroup(moduleGroupGUI.getModuleGroupPainter(), moduleGroupGUI);
        }
        // The top-level call passes null, so the workflow's own group is never ungrouped; only
        // nested groups are dissolved.
        if (mgGUI != null)
        {
            new UngroupModuleGroupCommand(mgGUI).execute();
        }
    }

    /**
     * Display help web page to user
     */
    private void helpButtonAction()
    {
        NativeCalls.openBrowser(Constants.getHelpURL( this ));
    }

    /**
     * Set the parent propagation constant in DiffWorkflows object
     * and flag the coefficients as changed if its value has changed
     * @param parentPropagationConstant value to set
     */
    public void setParentPropagationConstant(Double parentPropagationConstant)
    {
        // DiffWorkflows reports whether the value actually differed, and only then is a recompute
        // required. Every coefficient and selection setter below follows this pattern.
        if (diffWorkflows.setParentPropagationConstant(parentPropagationConstant))
        {
            setCoefficientsChanged(true);
        }
    }

    /**
     * Set the child propagation constant in DiffWorkflows object
     * and flag the coefficients as changed if its value has changed
     * @param childPropagationConstant value to set
     */
    public void setChildPropagationConstant(Double childPropagationConstant)
    {
        if (diffWorkflows.setChildPropagationConstant(childPropagationConstant))
        {
            setCoefficientsChanged(true);
        }
    }

    /**
     * Set the name weight in DiffWorkflows object
     * and flag the coefficients as changed if its value has changed
     * @param nameWeight value to set
     */
    public void setNameWeight(int nameWeight)
    {
        if (diffWorkflows.setNameWeight(nameWeight))
        {
            setCoefficientsChanged(true);
        }
    }

    /**
     * Set the author names weight in DiffWorkflows object
     * and flag the coefficients as changed if its value has changed
     * @param authorNamesWeight value to set
     */
    public void setAuthorNamesWeight(int authorNamesWeight)
    {
        if (diffWorkflows.setAuthorNamesWeight(authorNamesWeight))
        {
            setCoefficientsChanged(true);
        }
    }

    /**
     * Set the tags weight in DiffWorkflows object
     * and flag the coefficients as changed if its value has changed
     * @param tagsWeight value to set
     */
    public void setTagsWeight(int tagsWeight)
    {
        if (diffWorkflows.setTagsWeight(tagsWeight))
        {
            setCoefficientsChanged(true);
        }
    }

    /**
     * Set the package name weight in DiffWorkflows object
     * and flag the coefficients as changed if its value has changed
     * @param packageNameWeight value to set
     */
    public void setPackageNameWeight(int packageNameWeight)
    {
        if (diffWorkflows.setPackageNameWeight(packageNameWeight))
        {
            setCoefficientsChanged(true);
        }
    }

    /**
     * Set the min changes parameter in DiffWorkflows object
     * and flag the coefficients as changed if its value has changed
     * @param minChanges value to set
     */
    public void setMinChanges(int minChanges)
    {
        if (diffWorkflows.setMinChanges(minChanges))
        {
            setCoefficientsChanged(true);
        }
    }

    /**
     * Set the min improvement parameter in DiffWorkflows object
     * and flag the coefficients as changed if its value has changed
     * @param minImprovement value to set
     */
    public void setMinImprovement(Double minImprovement)
    {
        if (diffWorkflows.setMinImprovement(minImprovement))
        {
            setCoefficientsChanged(true);
        }
    }

    /**
     * Return a HashMap that maps the Modules of the first Workflow
     */
    public HashMap<Module, DiffWorkflows.Mapping> getFirstModuleToMapping()
    {
        return diffWorkflows.getFirstModuleToMapping();
    }

    /**
     * Return a HashMap that maps the Modules of the second Workflow
     */
    public HashMap<Module, DiffWorkflows.Mapping> getSecondModuleToMapping()
    {
        return diffWorkflows.getSecondModuleToMapping();
    }

    /**
     * Return  the DiffWorkflows object
     */
    public DiffWorkflows getDiffWorkflows()
    {
        return diffWorkflows;
    }

    /**
     * Set the unchangedColor, and notify that visualization
     * has to be recomputed
     * @param unchangedColor as input
     */
    public void setunchangedColor(Color unchangedColor)
    {
        // The flag is raised only on a real change, and a null argument counts as one. The legend
        // ring keeps its old color, since only setOperationColor updates it.
        if (!this.unchangedColor.equals(unchangedColor))
        {
            this.unchangedColor = unchangedColor;
            setVisualizationOptionsChanged(true);
        }
    }

    /**
     * Set the modifiedColor, and notify that visualization
     * has to be recomputed
     * @param modifiedColor as input
     */
    public void setModifiedColor(Color modifiedColor)
    {
        if (!this.modifiedColor.equals(modifiedColor))
        {
            this.modifiedColor = modifiedColor;
            setVisualizationOptionsChanged(true);
        }
    }

    /**
     * Set the addedColor, and notify that visualization
     * has to be recomputed
     * @param addedColor as input
     */
    public void setAddedColor(Color addedColor)
    {
        if (!this.addedColor.equals(addedColor))
        {
            this.addedColor = addedColor;
            setVisualizationOptionsChanged(true);
        }
    }

    /**
     * Set the removedColor, and notify that visualization
     * has to be recomputed
     * @param removedColor as input
     */
    public void setRemovedColor(Color removedColor)
    {
        if (!this.removedColor.equals(removedColor))
        {
            this.removedColor = removedColor;
            setVisualizationOptionsChanged(true);
        }
    }

    /**
     * Set the module edit distance threshold in DiffWorkflows object
     * and flag the coefficients as changed if its value has changed
     * @param moduleEditDistanceThreshold value to set
     */
    public void setModuleEditDistanceThreshold(int moduleEditDistanceThreshold)
    {
        if (diffWorkflows.setModuleEditDistanceThreshold(moduleEditDistanceThreshold))
        {
            setCoefficientsChanged(true);
        }
    }

    /**
     * Set the parameter edit distance threshold in DiffWorkflows object
     * and flag the coefficients as changed if its value has changed
     * @param parameterEditDistanceThreshold value to set
     */
    public void setParameterEditDistanceThreshold(int parameterEditDistanceThreshold)
    {
        if (diffWorkflows.setParameterEditDistanceThreshold(parameterEditDistanceThreshold))
        {
            setCoefficientsChanged(true);
        }
    }

    /**
     * Return the color associated with "unchanged" Modules
     */
    public Color getUnchangedColor()
    {
        return unchangedColor;
    }

    /**
     * Return the color associated with "modified" Modules
     */
    public Color getModifiedColor()
    {
        return modifiedColor;
    }

    /**
     * Return the color associated with "added" Modules
     */
    public Color getAddedColor()
    {
        return addedColor;
    }

    /**
     * Return the color associated with "removed" Modules
     */
    public Color getRemovedColor()
    {
        return removedColor;
    }

    /**
     * Set whether the name of modules has to be considered in the diff operation
     * @param nameSelected boolean value
     */
    public void setNameSelected(boolean nameSelected)
    {
        if (diffWorkflows.setNameSelected(nameSelected))
        {
            setCoefficientsChanged(true);
        }
    }

    /**
     * Set whether the authors of modules have to be considered in the diff operation
     * @param authorNamesSelected boolean value
     */
    public void setAuthorNamesSelected(boolean authorNamesSelected)
    {
        if (diffWorkflows.setAuthorNamesSelected(authorNamesSelected))
        {
            setCoefficientsChanged(true);
        }
    }

    /**
     * Set whether the tags of modules have to be considered in the diff operation
     * @param tagsSelected boolean value
     */
    public void setTagsSelected(boolean tagsSelected)
    {
        if (diffWorkflows.setTagsSelected(tagsSelected))
        {
            setCoefficientsChanged(true);
        }
    }

    /**
     * Set whether the package name of modules has to be considered in the diff operation
     * @param packageNameSelected boolean value
     */
    public void setPackageNameSelected(boolean packageNameSelected)
    {
        if (diffWorkflows.setPackageNameSelected(packageNameSelected))
        {
            setCoefficientsChanged(true);
        }
    }

    /**
     * Return true if there has been a change in the diff coefficients
     * that requires recomputing the diff results
     */
    public boolean isCoefficientsChanged()
    {
        return coefficientsChanged;
    }

    /**
     * Set the coefficientsChanged flag to provided boolean value
     * @param coefficientsChanged new flag value
     */
    public void setCoefficientsChanged(boolean coefficientsChanged)
    {
        this.coefficientsChanged = coefficientsChanged;
    }

    /**
     * Return true if there has been a change in the diff visualization parameters
     * that requires recomputing the diff visualization
     */
    public boolean isVisualizationOptionsChanged()
    {
        return visualizationOptionsChanged;
    }

    /**
     * Set the visualizationOptionsChanged flag to provided boolean value
     * @param visualizationOptionsChanged new flag value
     */
    public void setVisualizationOptionsChanged(boolean visualizationOptionsChanged)
    {
        this.visualizationOptionsChanged = visualizationOptionsChanged;
    }

    /**
     * Return true if a new workflow has been loaded for Compare
     */
    public boolean isNewWorkflowLoaded()
    {
        return newWorkflowLoaded;
    }

    /**
     * Set the newWorkflowLoaded flag to provided boolean value
     * @param newWorkflowLoaded new flag value
     */
    public void setNewWorkflowLoaded(boolean newWorkflowLoaded)
    {
        this.newWorkflowLoaded = newWorkflowLoaded;
    }

    @Override
    public void focusGained(FocusEvent e)
    {
        //do nothing
    }

    @Override
    public void focusLost(FocusEvent e)
    {
        //do nothing
    }

    @Override
    public void mouseClicked(MouseEvent e)
    {
        // Clicking empty dialog space takes focus back from a painter, so keys again reach both
        // painters.
        requestFocusInWindow();
    }

    @Override
    public void mousePressed(MouseEvent e)
    {
        //do nothing
    }

    @Override
    public void mouseReleased(MouseEvent e)
    {
        //do nothing
    }

    @Override
    public void mouseEntered(MouseEvent e)
    {
        //do nothing
    }

    @Override
    public void mouseExited(MouseEvent e)
    {
        //do nothing
    }

    /**
     * Return the painter of the first workflow
     */
    public ModuleGroupPainter getFirstWorkflowPainter()
    {
        return firstWorkflowPainter;
    }

    /**
     * Return the painter of the second workflow
     */
    public ModuleGroupPainter getSecondWorkflowPainter()
    {
        return secondWorkflowPainter;
    }
}
