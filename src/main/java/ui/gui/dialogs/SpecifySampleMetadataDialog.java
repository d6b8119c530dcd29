package ui.gui.dialogs;

import data.URL;

import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Spring;
import javax.swing.SpringLayout;

import network.ConnectionInfo;

import pipeline.Constants;
import pipeline.Userdata;

import ui.gui.ComponentFactory;
import ui.gui.RemoteFileBrowser;
import ui.gui.filters.DynamicFileFilter;
import ui.gui.listeners.RemoteFileBrowserListener;
import ui.gui.panels.EditMetadataPanel;

/**
 * This class is responsible for gathering metadata file location information from the user
 */
public class SpecifySampleMetadataDialog extends JDialog implements RemoteFileBrowserListener
{
    /**
     * This class is responsible for gathering metadata file location information from the user; it
     * extends JDialog, so it needs a serialVersionUID.
     */
    static final long serialVersionUID = 1L;

    private final SpringLayout layout;
    private JPanel panel;

    // Layout params
    private final int dist = 5;
    private final int vDist = 8;
    private final int lvDist = 10;
    private final int panelMargin = 20;

    // Constants
    private final String west = "West";
    private final String east = "East";
    private final String north = "North";
    private final String south = "South";

    private JLabel infoLabel;
    private JLabel locationLabel;
    private JTextField locationField;
    private JCheckBox remoteCheckBox;
    private JLabel serverLabel;
    private JComboBox serverComboBox;
    private JButton localBrowseButton;
    private JButton remoteBrowseButton;
    private JButton cancelButton;
    private JButton okButton;

    /**
     * The owning dialog, which is hidden while the remote browser is open and shown again when the
     * browser reports its selection.
     */
    private JDialog ownerDialog;

    private JFileChooser fileChooser;
    private FileDialog fileDialogOSX;

    /**
     * Starts as the URL passed in and may be null; OK replaces it only when a new URL can be
     * built, so an empty or unparsable location keeps the old value.
     */
    private URL metadataURL;

    private EditMetadataPanel emp;

    /**
     * The dialog is modal and becomes visible as the last step, so the constructor does not return
     * until the dialog is disposed.
     */
    public SpecifySampleMetadataDialog(JDialog parent, URL metadataURL, EditMetadataPanel emp) {
        super(parent, true);

        this.ownerDialog = parent;
        this.metadataURL = metadataURL;
        this.emp = emp;

        layout = new SpringLayout();

        initComponents();
        initLayout();
        initListner();
        populateData();

        setLocationRelativeTo(parent);
        setVisible(true);
    }

    private void initComponents() {
        setTitle("Specify Metadata");
        // The dialog has a fixed 480 by 210 size because it cannot be resized.
        setPreferredSize(new Dimension(480, 210));
        setResizable(false);

        panel = new JPanel();

        infoLabel = ComponentFactory.label("Specify sample metadata file below:");
        locationLabel = ComponentFactory.label("Location:");
        locationField = ComponentFactory.textfield(10);
        remoteCheckBox = ComponentFactory.checkbox("Remote");
        serverLabel = ComponentFactory.label("Server:");
        serverComboBox = ComponentFactory.combobox();
        serverComboBox.setEditable(true);
        // The maximum width is unbounded while the height stays at the preferred height, so the
        // layout can stretch the combobox sideways without making it taller.
        serverComboBox.setMaximumSize(new Dimension(Short.MAX_VALUE, serverComboBox.getPreferredSize().height));

        List<ConnectionInfo> connections = Userdata.getUserdata().getConnections();

        fileChooser = new JFileChooser();
        fileChooser.resetChoosableFileFilters();
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        DynamicFileFilter fileFilter = new DynamicFileFilter("xml", "Metadata file");
        fileChooser.addChoosableFileFilter(fileFilter);

        // Each saved connection address becomes a choice; the combobox is also editable, so the
        // user can type a server that is not in the list.
        for(ConnectionInfo ci : connections)
            serverComboBox.addItem(ci.address);

        localBrowseButton = ComponentFactory.button("Browse...");
        remoteBrowseButton = ComponentFactory.button("Remote Browse...");
        cancelButton = ComponentFactory.button("Cancel");
        okButton = ComponentFactory.button("OK");
        okButton.setPreferredSize(cancelButton.getPreferredSize());
        // Pressing Enter triggers OK.
        getRootPane().setDefaultButton(okButton);
    }

    private void initLayout() {
        panel.setLayout(layout);
        getContentPane().add(panel);

        // locationLabel / locationField / remoteCheckbox
        // serverLabel / serverComboBox / remoteBrowseButton
        //         localBrowseButton

        panel.add(infoLabel);
        panel.add(locationLabel);
        panel.add(locationField);
        panel.add(remoteCheckBox);
        panel.add(serverLabel);
        panel.add(serverComboBox);
        panel.add(localBrowseButton);
        panel.add(remoteBrowseButton);

        layout.putConstraint(west, infoLabel, panelMargin, west, panel);
        layout.putConstraint(north, infoLabel, panelMargin, north, panel);
        layout.putConstraint(west, locationLabel, 0, west, infoLabel);
        layout.putConstraint(north, locationLabel, vDist + 16, south, infoLabel);
        layout.putConstraint(west, locationField, dist, east, locationLabel);
        layout.putConstraint(south, locationField, 3, south, locationLabel);
        // The field's east edge is held 5 pixels left of the checkbox's west edge, and the
        // checkbox is pinned to the right margin, so the field stretches across the gap between
        // the label and the checkbox.
        layout.getConstraints(locationField).setConstraint(east, Spring.sum(Spring.constant(-dist), layout.getConstraint(west, remoteCheckBox)));
        layout.putConstraint(east, remoteCheckBox, -panelMargin, east, panel);
        layout.putConstraint(south, remoteCheckBox, 0, south, locationField);

        layout.putConstraint(east, serverLabel, 0, east, locationLabel);
        layout.putConstraint(north, serverLabel, vDist + 8, south, locationField);
        layout.putConstraint(west, serverComboBox, 0, west, locationField);
        layout.putConstraint(south, serverComboBox, 3, south, serverLabel);
        // The server combobox stretches in the same way, ending 5 pixels left of the remote browse
        // button.
        layout.getConstraints(serverComboBox).setConstraint(east, Spring.sum(Spring.constant(-dist), layout.getConstraint(west, remoteBrowseButton)));
        // Both browse buttons occupy the same spot at the right margin; remoteCheckBoxStateChanged
        // keeps only one of them visible.
        layout.putConstraint(east, localBrowseButton, -panelMargin, east, panel);
        layout.putConstraint(south, localBrowseButton, 6, south, serverComboBox);
        layout.putConstraint(east, remoteBrowseButton, -panelMargin, east, panel);
        layout.putConstraint(south, remoteBrowseButton, 0, south, localBrowseButton);

        panel.add(okButton);
        panel.add(cancelButton);
        layout.putConstraint(south, okButton, -panelMargin, south, panel);
        layout.putConstraint(south, cancelButton, 0, south, okButton);

        // The platform decides the button order: on Windows OK sits left of Cancel, elsewhere
        // Cancel sits left of OK, and in both cases the rightmost button lines up with the browse
        // buttons.
        if(Constants.isWindows) {
            layout.putConstraint(east, cancelButton, 0, east, remoteBrowseButton);
            layout.putConstraint(east, okButton, -dist, west, cancelButton);
        }
        else {
            layout.putConstraint(east, okButton, 0, east, remoteBrowseButton);
            layout.putConstraint(east, cancelButton, -dist, west, okButton);
        }

        panel.validate();
        validate();
        pack();
    }

    private void initListner() {
        remoteCheckBox.addItemListener(new ItemListener() {
			@Override
            public void itemStateChanged(ItemEvent e) {
                remoteCheckBoxStateChanged(e.getStateChange() == ItemEvent.SELECTED);
            }
        });

        localBrowseButton.addActionListener(new ActionListener() {
			@Override
            public void actionPerformed(ActionEvent e) {
                localBrowseButtonAction();
            }
        });
        remoteBrowseButton.addActionListener(new ActionListener() {
			@Override
            public void actionPerformed(ActionEvent e) {
                remoteBrowseButtonAction();
            }
        });
        cancelButton.addActionListener(new ActionListener() {
			@Override
            public void actionPerformed(ActionEvent e) {
                cancelButtonAction();
            }
        });
        okButton.addActionListener(new ActionListener() {
			@Override
            public void actionPerformed(ActionEvent e) {
                okButtonAction();
            }
        });
    }

    private void localBrowseButtonAction() {
        File file = null;
        // The chooser opens at whatever path the location field currently holds.
        fileChooser.setCurrentDirectory(new File(locationField.getText()));

        if(fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
            file = fileChooser.getSelectedFile();

        if(file != null) {
            locationField.setText(file.getPath());
            // Choosing a file commits at once through the OK action, so the dialog closes without
            // a separate OK press when the extension is valid.
            okButtonAction();
        }
    }

    /**
     * Starts the browser in the directory of the current URL, if there is one, on the server
     * selected in the combobox, with this dialog as the listener for the selection.
     */
    private void remoteBrowseButtonAction() {
    	RemoteFileBrowser rfb = new RemoteFileBrowser();
    	if (metadataURL != null)
    		rfb.setDirectory(metadataURL.getPathWithoutFile());
    	rfb.open((String)serverComboBox.getSelectedItem(), this);
    	// The owner stays hidden until remoteFilesSelected shows it again.
    	ownerDialog.setVisible(false);
    }

	@Override
	public void remoteFilesSelected(int index, List<String> path) {
		if (path != null)
			locationField.setText(path.get(0));
		ownerDialog.setVisible(true);
	}

    /**
     * Switches between the local controls and the remote controls: the server row and the remote
     * browse button appear only when Remote is checked, and the local browse button only when it
     * is not.
     */
    private void remoteCheckBoxStateChanged(boolean checked) {
        if (checked) {
            serverLabel.setVisible(true);
            serverComboBox.setVisible(true);
            remoteBrowseButton.setVisible(true);
            localBrowseButton.setVisible(false);
        } else {
            serverLabel.setVisible(false);
            serverComboBox.setVisible(false);
            remoteBrowseButton.setVisible(false);
            localBrowseButton.setVisible(true);
        }
    }

    /**
     * A URL whose host is neither "localhost" nor empty counts as remote, so the checkbox is
     * checked and the URL's host-and-port text is selected in the server combobox.
     */
    private void populateData() {
        if (metadataURL != null) {
            // Populate location
            locationField.setText(metadataURL.getPath());

            // Check if file is remote, select remote checkbox accordingly
            if (!metadataURL.getHost().equals("localhost") && !metadataURL.getHost().equals("")) {
           		remoteCheckBox.setSelected(true);
           		serverComboBox.setSelectedItem(metadataURL.getHostAndPort());
            }
        }

        // This runs even when no URL was given, so the controls always match the checkbox state on
        // first display.
        remoteCheckBoxStateChanged(remoteCheckBox.isSelected());
    }

    /**
     * The check ignores case and surrounding spaces, and an empty location passes; for example
     * "Data.XML" is accepted, while "data.txt" shows an error and stops the OK action.
     */
    private boolean preOkButtonAction() {
    	String location = locationField.getText().trim().toLowerCase();
    	if (location.length() > 0 && !location.endsWith(".xml")) {
    		JOptionPane.showMessageDialog(this, "File given must have .xml extension", "Invalid File", JOptionPane.ERROR_MESSAGE, new ImageIcon(getClass().getResource("/ui/gui/graphics/faucet_only_64.png")));
    		return false;
    	}

    	return true;
    }

    private void okButtonAction() {
    	if (!preOkButtonAction())
    		return;

    	String location = locationField.getText().trim();

		if (location.length() > 0) {
			String urlStr = "";

			if (remoteCheckBox.isSelected())
				urlStr += "pipeline://" + serverComboBox.getSelectedItem() + "/" + location;
			else urlStr += "pipeline://localhost/" + location;

			URL url = URL.makeURL(urlStr);

			if (url != null)
				metadataURL = url;
		}

		// The panel is notified on every successful OK, even when the location was empty and the
		// URL is unchanged, which may still be null.
		emp.changeSampleMetadata(metadataURL);
        dispose();
    }

    private void cancelButtonAction() {
        // Cancel closes the dialog without notifying the panel, so the panel keeps its current
        // metadata.
        dispose();
    }
}
