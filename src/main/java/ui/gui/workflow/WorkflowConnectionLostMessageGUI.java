/*
 * Holds the visibility, the server connection and the status line of a banner that the workflow's
 * canvas draws by calling draw. show, hide and setStatus change this state and ask the workflow's
 * current group painter to repaint. setConnection does not repaint, so a new server name appears
 * only on the next paint. Nothing is drawn while the banner is hidden.
 */
package ui.gui.workflow;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import network.PLConnection;

import ui.gui.FontManager;

/**
 * The banner drawn over a workflow's canvas while the connection to the server that runs it is
 * lost.
 */
public class WorkflowConnectionLostMessageGUI {

	private final WorkflowGUI workflow;
	private PLConnection connection;
	private String status = "";
	private boolean showing = false;

	public WorkflowConnectionLostMessageGUI(WorkflowGUI workflow) {
		this.workflow = workflow;
	}

	public void show() {
		showing = true;
		repaint();
	}

	public void hide() {
		showing = false;
		repaint();
	}

	public boolean isShowing() {
		return showing;
	}

	public void setConnection(PLConnection connection) {
		this.connection = connection;
	}

	public void setStatus(String status) {
		// A null status is stored as an empty string, so the banner never reads "Status: null".
		this.status = status == null ? "" : status;
		repaint();
	}

	private void repaint() {
		// Without a current painter there is nothing to repaint, but the state has already
		// changed.
		if (workflow.getCurrentModuleGroupPainter() != null) {
			workflow.getCurrentModuleGroupPainter().repaint();
		}
	}

	/**
	 * Draws the banner across the top of the visible part of the canvas.
	 */
	public void draw(Graphics2D g2, Rectangle view) {
		if (!showing) {
			return;
		}
		// The banner is pinned to the top of the view rectangle, so it stays in place while the
		// canvas scrolls. Its 44 pixels hold the two text lines at baselines 18 and 36.
		Rectangle r = new Rectangle(view.x, view.y, view.width, 44);
		// An alpha of 210 out of 255 leaves the canvas faintly visible under the banner.
		g2.setColor(new Color(180, 40, 40, 210));
		g2.fill(r);
		g2.setColor(Color.WHITE);
		g2.setFont(FontManager.getInstance().getFont("Lucida Grande", Font.BOLD, 13));
		String server = connection == null ? "the server" : connection.getHostAndPortAlways();
		g2.drawString("Connection to " + server + " lost. The workflow keeps running on the server.", r.x + 12, r.y + 18);
		g2.setFont(FontManager.getInstance().getFont("Lucida Grande", Font.PLAIN, 12));
		g2.drawString("Status: " + status, r.x + 12, r.y + 36);
	}
}
