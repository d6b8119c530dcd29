/*
 * Creates Swing components and passes each one through styled. styled keeps the component's
 * default font family and style but resizes the font to 12 points, taking it from the shared
 * FontManager cache.
 */
package ui.gui;

import java.awt.Font;

import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerModel;

/**
 * Makes the Swing widgets of the program, all with the same font.
 */
public class ComponentFactory {

	private static final int FONT_SIZE = 12;

	/**
	 * A component without a font is left as it is. Otherwise its font is swapped for a cached one
	 * with the same family and style, so factory widgets share Font instances and differ only
	 * where their default family or style differs.
	 */
	private static <T extends JComponent> T styled(T c) {
		Font f = c.getFont();
		if (f != null) {
			c.setFont(FontManager.getInstance().getFont(f.getFamily(), f.getStyle(), FONT_SIZE));
		}
		return c;
	}

	public static JButton button(String text) {
		return styled(new JButton(text));
	}

	public static JLabel label(String text) {
		return styled(new JLabel(text));
	}

	public static JCheckBox checkbox(String text) {
		return styled(new JCheckBox(text));
	}

	public static JRadioButton radiobutton(String text) {
		return styled(new JRadioButton(text));
	}

	/**
	 * The raw JComboBox lets callers use it with any element type; the unchecked and rawtypes
	 * warnings are suppressed for that reason.
	 */
	@SuppressWarnings("rawtypes")
	public static JComboBox combobox() {
		return styled(new JComboBox());
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static JComboBox combobox(ComboBoxModel model) {
		return styled(new JComboBox(model));
	}

	public static JTextField textfield(int columns) {
		return styled(new JTextField(columns));
	}

	public static JTextField textfield(String text) {
		return styled(new JTextField(text));
	}

	public static JPasswordField passwordfield(int columns) {
		return styled(new JPasswordField(columns));
	}

	public static JTextArea textarea() {
		return styled(new JTextArea());
	}

	public static JTextArea textarea(String text) {
		return styled(new JTextArea(text));
	}

	public static JTextArea textarea(int rows, int columns) {
		return styled(new JTextArea(rows, columns));
	}

	public static JSpinner spinner(SpinnerModel model) {
		return styled(new JSpinner(model));
	}
}
