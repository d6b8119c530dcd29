/*
 * Presents the server's general settings as one grid of labelled fields, reading from and writing
 * back to a shared string map of preferences. The constructor builds the widgets, lays them out
 * top to bottom with a running row counter, and then fills them from the map. setPreferences swaps
 * the map without refreshing the fields, so populateData must follow it to show the new values.
 * savePreferences writes every field back as a string into whichever map is current, and
 * getPreferences returns that same map object.
 */
package server.config;

import data.PreferencesConstants;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import pipeline.Preferences;

import ui.gui.ComponentFactory;

/**
 * The General tab of the server configuration tool: the server's address, folders, job slots,
 * privilege escalation, key files, the mail of log records and failover.
 */
public class GeneralPanel extends JPanel implements ServerConfigurer {

    private static final long serialVersionUID = 1L;

    /**
     * Held by reference: savePreferences writes straight into the map the caller passed in.
     */
    private Map<String, String> prefMap;

    private JTextField hostnameTextField;
    private JSpinner portSpinner;
    private JTextField tempDirTextField;
    private JTextField logFileTextField;
    private JSpinner threadPoolSpinner;
    private JSpinner packetSizeSpinner;
    private JCheckBox privilegeEscalationCheckbox;
    private JTextField publicKeyTextField;
    private JTextField privateKeyTextField;
    private JTextField smtpHostTextField;
    private JTextField senderTextField;
    private JTextField recipientsTextField;
    private JSpinner failoverIntervalSpinner;
    private JSpinner failoverRetriesSpinner;
    private JTextField failoverInterfaceTextField;
    private JSpinner failoverSubInterfaceSpinner;
    private JTextField failoverScriptTextField;

    /**
     * Next free grid row. addSection and addRow each take one row and advance it, so the order of
     * calls in initLayout is the order on screen.
     */
    private int row = 0;

    public GeneralPanel(Map<String, String> settings) {
        prefMap = settings;
        initComponents();
        initLayout();
        populateData();
    }

    private void initComponents() {
        hostnameTextField = ComponentFactory.textfield(25);
        // Starts at Preferences.DEFAULT_SERVER_PORT and steps within 1 to 65535; populateData
        // replaces the value when the map holds a number.
        portSpinner = ComponentFactory.spinner(new SpinnerNumberModel(Preferences.DEFAULT_SERVER_PORT, 1, 65535, 1));
        // The "#" pattern drops grouping separators, so 65535 shows as 65535 and not 65,535.
        portSpinner.setEditor(new JSpinner.NumberEditor(portSpinner, "#"));
        tempDirTextField = ComponentFactory.textfield(30);
        logFileTextField = ComponentFactory.textfield(30);
        // At least one job slot.
        threadPoolSpinner = ComponentFactory.spinner(new SpinnerNumberModel(1, 1, 100000, 1));
        // Steps add 1024 to the current value, so a loaded 1500 steps up to 2524 and not to a
        // multiple of 1024.
        packetSizeSpinner = ComponentFactory.spinner(new SpinnerNumberModel(65536, 1024, Integer.MAX_VALUE, 1024));
        packetSizeSpinner.setEditor(new JSpinner.NumberEditor(packetSizeSpinner, "#"));
        privilegeEscalationCheckbox = ComponentFactory.checkbox("Run jobs as the submitting user (privilege escalation with sudo)");
        publicKeyTextField = ComponentFactory.textfield(30);
        privateKeyTextField = ComponentFactory.textfield(30);
        smtpHostTextField = ComponentFactory.textfield(25);
        senderTextField = ComponentFactory.textfield(25);
        recipientsTextField = ComponentFactory.textfield(30);
        recipientsTextField.setToolTipText("Separate multiple entries by comma");
        // These starting values stay whenever the map holds no parseable number for the key,
        // because setSpinner leaves the spinner alone when parsing fails.
        failoverIntervalSpinner = ComponentFactory.spinner(new SpinnerNumberModel(60, 1, 86400, 1));
        failoverRetriesSpinner = ComponentFactory.spinner(new SpinnerNumberModel(3, 1, 1000, 1));
        failoverInterfaceTextField = ComponentFactory.textfield(10);
        failoverSubInterfaceSpinner = ComponentFactory.spinner(new SpinnerNumberModel(1, 0, 255, 1));
        failoverScriptTextField = ComponentFactory.textfield(30);
    }

    private void initLayout() {
        setLayout(new GridBagLayout());
        setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
        addSection("Server");
        addRow("Hostname:", hostnameTextField);
        addRow("Port:", portSpinner);
        addRow("Temporary directory:", tempDirTextField);
        addRow("Log file:", logFileTextField);
        addRow("Maximum number of simultaneous jobs:", threadPoolSpinner);
        addRow("Network packet size (bytes):", packetSizeSpinner);
        addRow("", privilegeEscalationCheckbox);
        addSection("Keys");
        addRow("Public key file:", publicKeyTextField);
        addRow("Private key file:", privateKeyTextField);
        addSection("Email of log records (leave the recipients empty to send none)");
        addRow("SMTP host:", smtpHostTextField);
        addRow("Sender:", senderTextField);
        addRow("Recipients:", recipientsTextField);
        addSection("Failover");
        addRow("Check interval (seconds):", failoverIntervalSpinner);
        addRow("Retries:", failoverRetriesSpinner);
        addRow("Alias interface:", failoverInterfaceTextField);
        addRow("Alias sub-interface number:", failoverSubInterfaceSpinner);
        addRow("Script run after takeover:", failoverScriptTextField);

        // takes the remaining height, so the rows stay at the top
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = row++;
        c.weighty = 1;
        add(new JPanel(), c);
    }

    private void addSection(String title) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = row++;
        c.gridx = 0;
        c.gridwidth = 2;
        c.anchor = GridBagConstraints.WEST;
        // row has already been advanced, so row == 1 means this is the first section, which gets a
        // top inset of 4; later sections get 14 to set them off from the block above.
        c.insets = new Insets(row == 1 ? 4 : 14, 0, 4, 0);
        add(ComponentFactory.label("<html><b>" + title + "</b></html>"), c);
    }

    private void addRow(String label, JComponent field) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = row++;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(2, 10, 2, 6);
        c.gridx = 0;
        add(ComponentFactory.label(label), c);
        c.gridx = 1;
        c.weightx = 1;
        // Only text fields stretch across the column; spinners and the checkbox keep their
        // preferred width.
        c.fill = field instanceof JTextField ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
        add(field, c);
    }

    /**
     * Reads the checkbox directly rather than the map, so it reflects changes that have not been
     * saved yet.
     */
    public boolean isUsingPrivelegeEscalation() {
        return privilegeEscalationCheckbox.isSelected();
    }

    @Override
    public void setPreferences(Map<String, String> settings) {
        // Only replaces the map; the fields keep showing the old values until populateData runs.
        prefMap = settings;
    }

    @Override
    public void populateData() {
        // A missing key gives null, which setText shows as an empty field.
        hostnameTextField.setText(prefMap.get(PreferencesConstants.KEY_Hostname));
        setSpinner(portSpinner, PreferencesConstants.KEY_ServerPort);
        tempDirTextField.setText(prefMap.get(PreferencesConstants.KEY_TempFileLocation));
        logFileTextField.setText(prefMap.get(PreferencesConstants.KEY_LogFileLocation));
        setSpinner(threadPoolSpinner, PreferencesConstants.KEY_MaximumThreadPoolSize);
        setSpinner(packetSizeSpinner, PreferencesConstants.KEY_NetworkPacketSize);
        // parseBoolean is true only for "true" in any case, so a missing or other value leaves the
        // box unchecked.
        privilegeEscalationCheckbox.setSelected(Boolean.parseBoolean(prefMap.get(PreferencesConstants.KEY_UsePrivilegeEscalation)));
        publicKeyTextField.setText(prefMap.get(PreferencesConstants.KEY_PublicKeyLocation));
        privateKeyTextField.setText(prefMap.get(PreferencesConstants.KEY_PrivateKeyLocation));
        smtpHostTextField.setText(prefMap.get(PreferencesConstants.KEY_EmailerSMTPHost));
        senderTextField.setText(prefMap.get(PreferencesConstants.KEY_EmailerSender));
        recipientsTextField.setText(prefMap.get(PreferencesConstants.KEY_EmailerRecipients));
        setSpinner(failoverIntervalSpinner, PreferencesConstants.KEY_FailoverCheckIntervalSec);
        setSpinner(failoverRetriesSpinner, PreferencesConstants.KEY_FailoverRetries);
        failoverInterfaceTextField.setText(prefMap.get(PreferencesConstants.KEY_FailoverAliasInterface));
        setSpinner(failoverSubInterfaceSpinner, PreferencesConstants.KEY_FailoverAliasSubInterfaceNum);
        failoverScriptTextField.setText(prefMap.get(PreferencesConstants.KEY_FailoverPostScript));
    }

    /**
     * A missing or non-numeric value keeps the spinner's current value.
     */
    private void setSpinner(JSpinner spinner, String key) {
        try {
            // For example " 8 " trims and parses to 8. A missing key gives null and throws
            // NullPointerException, and "abc" throws NumberFormatException; both are caught below.
            spinner.setValue(Integer.parseInt(prefMap.get(key).trim()));
        } catch (Exception e) {
        }
    }

    /**
     * The spinners only take numbers in range, so there is nothing to refuse.
     */
    @Override
    public boolean preSavePreferences() {
        return true;
    }

    @Override
    public void savePreferences() {
        // Every key is written, even from empty text, so a cleared field saves an empty string
        // rather than keeping the old value.
        prefMap.put(PreferencesConstants.KEY_Hostname, hostnameTextField.getText().trim());
        // The spinner models hold Integers, so String.valueOf gives plain digits such as 65535,
        // which setSpinner can parse back.
        prefMap.put(PreferencesConstants.KEY_ServerPort, String.valueOf(portSpinner.getValue()));
        prefMap.put(PreferencesConstants.KEY_TempFileLocation, tempDirTextField.getText().trim());
        prefMap.put(PreferencesConstants.KEY_LogFileLocation, logFileTextField.getText().trim());
        prefMap.put(PreferencesConstants.KEY_MaximumThreadPoolSize, String.valueOf(threadPoolSpinner.getValue()));
        prefMap.put(PreferencesConstants.KEY_NetworkPacketSize, String.valueOf(packetSizeSpinner.getValue()));
        prefMap.put(PreferencesConstants.KEY_UsePrivilegeEscalation, String.valueOf(privilegeEscalationCheckbox.isSelected()));
        prefMap.put(PreferencesConstants.KEY_PublicKeyLocation, publicKeyTextField.getText().trim());
        prefMap.put(PreferencesConstants.KEY_PrivateKeyLocation, privateKeyTextField.getText().trim());
        prefMap.put(PreferencesConstants.KEY_EmailerSMTPHost, smtpHostTextField.getText().trim());
        prefMap.put(PreferencesConstants.KEY_EmailerSender, senderTextField.getText().trim());
        prefMap.put(PreferencesConstants.KEY_EmailerRecipients, recipientsTextField.getText().trim());
        prefMap.put(PreferencesConstants.KEY_FailoverCheckIntervalSec, String.valueOf(failoverIntervalSpinner.getValue()));
        prefMap.put(PreferencesConstants.KEY_FailoverRetries, String.valueOf(failoverRetriesSpinner.getValue()));
        prefMap.put(PreferencesConstants.KEY_FailoverAliasInterface, failoverInterfaceTextField.getText().trim());
        prefMap.put(PreferencesConstants.KEY_FailoverAliasSubInterfaceNum, String.valueOf(failoverSubInterfaceSpinner.getValue()));
        prefMap.put(PreferencesConstants.KEY_FailoverPostScript, failoverScriptTextField.getText().trim());
    }

    @Override
    public Map<String, String> getPreferences() {
        // Returns the live map, including anything savePreferences has just written.
        return prefMap;
    }
}
