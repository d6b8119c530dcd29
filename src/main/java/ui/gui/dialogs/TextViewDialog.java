/*
 * Shows a text file read-only in a scrolled text area, with its path beneath and a Close button.
 * The constructor first checks that the file exists and can be read; if either check fails it
 * shows an error message and returns without building or showing the dialog. Otherwise it builds,
 * lays out, wires and fills the dialog, then shows it. The path lives in a static field that
 * initComponents and populateData read after the constructor sets it, so each new instance
 * overwrites it for the whole class.
 */
package ui.gui.dialogs;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.Spring;
import javax.swing.SpringLayout;

import ui.gui.ComponentFactory;
import ui.gui.PipelineFrame;

/**
 * Dialog for displaying the contents of a text file.
 */
public class TextViewDialog extends JDialog
{
    /**
     * Static, so it is shared by all instances and holds the path given to the most recent
     * constructor.
     */
    private static String file = "";
    
    // UI Components
    private JPanel panel;
    private JLabel titleLabel;
    // Scroll Pane
    private JScrollPane scrollPane;
    //content area of the scroll pane
    private JTextArea contentTextArea;
    private JLabel pathLabel;
    private JTextField pathField;
    
    private SpringLayout layout;
    
    private JButton closeButton;

    // Constants
    private String north = "North";
    private String south = "South";
    private String west = "West";
    private String east = "East";

    static final long serialVersionUID = 1L;

    public TextViewDialog(String filePath, JFrame frame) {
        file = filePath;
        
        File f = new File(file);
        if(!f.exists()){
            JOptionPane.showMessageDialog(frame, 
                "File does not exist", 
                "Invalid File", 
                JOptionPane.ERROR_MESSAGE);
            // On this early return the dialog object still exists but is never laid out or shown.
            return;
        }        
        if(!f.canRead()){
            JOptionPane.showMessageDialog(frame, 
                "Cannot read file", 
                "Invalid File", 
                JOptionPane.ERROR_MESSAGE);
            return;
        }

        initComponents();
        initLayout();
        initListeners();
        populateData();
        
        // The dialog is centred on the main pipeline frame rather than on the frame passed in,
        // which is used only as the parent of the error messages.
        setLocationRelativeTo(PipelineFrame.getPipelineFrame());
        setVisible(true);
    }

    private void initComponents() {
    	panel = new JPanel();
        setTitle("Text View - " + file);
        titleLabel = ComponentFactory.label("Text View");
        // The text area starts very small; the scroll pane around it shows the full file contents.
        contentTextArea = ComponentFactory.textarea(2, 2);
        contentTextArea.setEditable(false);
        scrollPane = new JScrollPane(contentTextArea);
        pathLabel = ComponentFactory.label("Path:");
        pathField = ComponentFactory.textfield(35);
        pathField.setEditable(false);
        closeButton = ComponentFactory.button("Close");
    }

    private void initLayout() {
        layout = new SpringLayout();
        panel.setLayout(layout);
        // Set panel size
        panel.setPreferredSize(new Dimension(600, 600));

        getContentPane().add(panel);

        panel.add(titleLabel);
        layout.putConstraint(west, titleLabel, 12, west, panel);
        layout.putConstraint(north, titleLabel, 12, north, panel);

        panel.add(scrollPane);
        layout.putConstraint(west, scrollPane, 12, west, panel);
        layout.putConstraint(north, scrollPane, 12, south, titleLabel);
        
        panel.add(pathLabel);
        layout.putConstraint(west,  pathLabel, 12, west, panel);
        layout.putConstraint(north,  pathLabel, 18, south, scrollPane);

        panel.add(pathField);
        // The path field stretches so that its right edge sits 2 pixels inside the scroll pane's
        // right edge, and Close is right-aligned beneath it.
        layout.getConstraints(pathField).setConstraint(east, Spring.sum(Spring.constant(-2), layout.getConstraint(east, scrollPane)));
        layout.putConstraint(west, pathField, 12, east, pathLabel);
        layout.putConstraint(south, pathField, 4, south, pathLabel);
        
        panel.add(closeButton);
        layout.putConstraint(east, closeButton, 0, east, pathField);
        layout.putConstraint(north, closeButton, 3, south, pathField);

        // The panel's own bottom and right edges follow its children, 12 pixels below Close and 12
        // pixels right of the scroll pane.
        layout.getConstraints(panel).setConstraint(south, Spring.sum(Spring.constant(12), layout.getConstraint(south, closeButton)));
        layout.getConstraints(panel).setConstraint(east, Spring.sum(Spring.constant(12), layout.getConstraint(east, scrollPane)));
        

        validate();
        pack();
    }

    private void initListeners() {
        // Escape closes the dialog while any component in the window has focus.
        panel.registerKeyboardAction(new ActionListener() {
			@Override
            public void actionPerformed(ActionEvent evt) {
                dispose();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        
        closeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               dispose();
            }
        });
    }

    /**
     * Reads the file line by line with the platform default charset and appends "\n" after every
     * line, so line endings show as "\n" and the text always ends with a newline. On any exception
     * the error message is appended after the lines already read.
     */
    private void populateData() {
        pathField.setText(file);

        StringBuilder sb = new StringBuilder();
        try {
            FileInputStream fstream = new FileInputStream(file);
            DataInputStream in = new DataInputStream(fstream);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String strLine;
            while((strLine = br.readLine()) != null)
                sb.append(strLine).append("\n");
            in.close();
        }  
        catch (Exception e) {
            sb.append("Error reading file: ").append(e.getMessage());
            e.printStackTrace();
        }

        contentTextArea.setText(sb.toString());
    }
}
