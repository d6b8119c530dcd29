/*
 * Shows a modal dialog seeded from an existing restriction, lets the user change its name, type,
 * users and directories, and on OK builds a new DirAccessRestriction and passes it to the owning
 * panel. The constructor's order matters: the widgets are built from the restriction, then laid
 * out, then wired, and only then packed and centred on the owner's frame. Lists travel as
 * comma-joined text into the fields and are split back on OK. A users entry containing a slash is
 * kept whole as a file path instead. Cancel and OK both dispose the dialog, OK only after the
 * update.
 */
package server.config;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import server.util.DirAccessRestriction;

import ui.gui.ComponentFactory;

/**
 * Edits one directory access restriction of the Access tab: its name, type, users and
 * directories. OK hands the new restriction to AccessPanel.updateDAR.
 */
public class EditDARDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    private final AccessPanel owner;
    private JTextField nameTextField;
    private JComboBox typeComboBox;
    private JLabel descriptionLabel;
    private JTextField usersTextField;
    private JTextField dirsTextField;
    private JButton okButton, cancelButton;

    /**
     * @param clickedColumn the table column that was double-clicked; its field gets the focus
     */
    public EditDARDialog(AccessPanel owner, DirAccessRestriction dar, int clickedColumn) {
        // Modal on the owner's frame, so once shown it blocks input to that frame until it is
        // disposed.
        super(owner.getFrame(), "Edit Directory Access Restriction", true);
        this.owner = owner;
        initComponents(dar);
        initLayout();
        initListeners(clickedColumn);
        pack();
        setLocationRelativeTo(owner.getFrame());
    }

    /**
     * The combo box field is a raw JComboBox, so its addItem calls are unchecked.
     */
    @SuppressWarnings("unchecked")
    private void initComponents(DirAccessRestriction dar) {
        nameTextField = ComponentFactory.textfield(30);
        nameTextField.setText(dar.getName());
        typeComboBox = ComponentFactory.combobox();
        typeComboBox.addItem(DirAccessRestriction.DAR_TYPE_USER);
        typeComboBox.addItem(DirAccessRestriction.DAR_TYPE_DIR);
        // If the stored type matches neither item, the selection does not change and the first
        // item added stays selected.
        typeComboBox.setSelectedItem(dar.getType());
        // Seeded with the stored description; the type listener later replaces it whenever the
        // chosen type changes.
        descriptionLabel = ComponentFactory.label(dar.getDescription());
        usersTextField = ComponentFactory.textfield(30);
        // join turns a null list into an empty field.
        usersTextField.setText(join(dar.getUsers()));
        dirsTextField = ComponentFactory.textfield(30);
        dirsTextField.setText(join(dar.getDirs()));
        okButton = ComponentFactory.button("OK");
        cancelButton = ComponentFactory.button("Cancel");
    }

    private void initLayout() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(20, 20, 10, 20));
        addRow(panel, 0, "Name:", nameTextField);
        addRow(panel, 1, "Type:", typeComboBox);
        addRow(panel, 2, "", descriptionLabel);
        addRow(panel, 3, "Users:", usersTextField);
        addRow(panel, 4, "", ComponentFactory.label("<html><i>Separate user names by comma. {guests}: guest users, "
                + "{shell}: users with a shell,<br>{noshell}: users without a shell. A path (with /) names a file "
                + "of user names, one a line.</i></html>"));
        addRow(panel, 5, "Directories:", dirsTextField);
        addRow(panel, 6, "", ComponentFactory.label("<html><i>Separate directories by comma.</i></html>"));

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(cancelButton);
        buttons.add(okButton);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(panel, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Enter in any field triggers OK.
        getRootPane().setDefaultButton(okButton);
    }

    /**
     * Label in column 0 and field in column 1; weightx 1 gives column 1 the extra width, and empty
     * labels still fill column 0 so the help rows line up under their fields.
     */
    private void addRow(JPanel panel, int row, String label, JComponent field) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = row;
        c.insets = new Insets(4, 4, 4, 4);
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 0;
        panel.add(ComponentFactory.label(label), c);
        c.gridx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        panel.add(field, c);
    }

    private void initListeners(final int clickedColumn) {
        typeComboBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Builds a throwaway restriction with an empty name only to read the description
                // its type produces.
                descriptionLabel.setText(new DirAccessRestriction("", (String) typeComboBox.getSelectedItem())
                        .getDescription());
            }
        });
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                okButtonAction();
            }
        });
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        // The field of the clicked column gets the focus: 0 name, 1 and 2 type, 3 users, 4 path.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                // Column 0 and any index not handled below fall through to the name field; the
                // request waits for windowOpened because focus can only move once the window is
                // showing.
                JComponent field = nameTextField;
                if (clickedColumn == 1 || clickedColumn == 2) {
                    field = typeComboBox;
                } else if (clickedColumn == 3) {
                    field = usersTextField;
                } else if (clickedColumn == 4) {
                    field = dirsTextField;
                }
                field.requestFocusInWindow();
            }
        });
    }

    private void okButtonAction() {
        // A new restriction is built, so the dialog never changes the one it was opened with.
        DirAccessRestriction dar = new DirAccessRestriction(nameTextField.getText().trim(),
                (String) typeComboBox.getSelectedItem());
        String users = usersTextField.getText().trim();
        // Any slash marks a file path: "a,/etc/list" contains "/", so it becomes one users entry
        // and the file path, and it is not split at the comma.
        if (users.contains("/")) {
            // a file of user names, as DirAccessRestriction.fromXML reads it
            dar.setUsersFilePath(users);
            List<String> usersList = new LinkedList<String>();
            usersList.add(users);
            dar.setUsers(usersList);
        } else {
            dar.setUsers(split(users));
        }
        // The directory text is not trimmed first because split trims each piece: " /a, ,/b "
        // gives [/a, /b].
        dar.setDirs(split(dirsTextField.getText()));
        owner.updateDAR(dar);
        dispose();
    }

    /**
     * Splits on commas, trims each piece and drops blanks, so empty text gives an empty list
     * rather than a list holding one empty string.
     */
    private static List<String> split(String text) {
        List<String> list = new LinkedList<String>();
        for (String s : text.split(",")) {
            if (s.trim().length() > 0) {
                list.add(s.trim());
            }
        }
        return list;
    }

    /**
     * Reverse of split for display: entries are joined by a bare comma, and a null or empty list
     * gives an empty string.
     */
    private static String join(List<String> list) {
        StringBuilder sb = new StringBuilder();
        if (list != null) {
            for (String s : list) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(s);
            }
        }
        return sb.toString();
    }
}
