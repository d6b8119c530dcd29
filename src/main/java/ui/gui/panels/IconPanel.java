package ui.gui.panels;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JPanel;

/**
 * Class to hold a certain icon for a panel
 *
 */
public class IconPanel extends JPanel {

	/**
	 * Constructs a new IconPanel with a given icon.
	 * 
	 * @param icon - The icon to be displayed on the panel
	 */
	public IconPanel( Icon icon ){
		this.icon = icon;
		// The preferred size equals the icon's pixel size, so layouts give it exactly that space.
		// A null icon throws here.
		setPreferredSize(new Dimension(icon.getIconWidth(), icon.getIconHeight()));
		validate();
	}
	
	/**
	 * Paints the background icon for the panel
	 */
	@Override
	public void paintComponent( Graphics g ){
		// The icon is painted at the origin and super is not called, so the background is not
		// cleared first. Any part of the icon beyond the panel's bounds is clipped.
		icon.paintIcon(this, g, 0, 0);
	}
	
	/**
	 * Sets a new icon for this panel
	 * 
	 * @param icon - New icon
	 */
	public void setIcon( Icon icon ) {
		setPreferredSize(new Dimension(icon.getIconWidth(), icon.getIconHeight()));
		this.icon = icon;
		validate();
	}
	
	/**
	 * Sets a new size for this panel
	 * @param width - New width
	 * @param height - New height
	 */
	public void setPanelSize(int width, int height) {
		// The parent's layout manager may reset this size on its next layout, because layouts read
		// the preferred size instead.
		setSize(width, height);
	}
	
	private Icon icon;
	
	static final long serialVersionUID = 1L;
	
}
