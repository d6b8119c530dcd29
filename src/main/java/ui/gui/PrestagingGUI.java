/*
 * Draws a file-staging progress overlay in the top-left of the current module group's visible
 * viewport: a "Staging files..." heading, a rotating spinner character and a line with file
 * counts, transferred amount and percentage. updatePrestaging turns the overlay on or off,
 * rebuilds the progress text and marks it dirty. draw paints it and clears that flag, so isDirty
 * tells a caller whether a repaint is pending. A fade timer raises the alpha of a black color and,
 * once that reaches 0.8, hands over to a spinner timer that changes the character every 333 ms.
 */
package ui.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.text.NumberFormat;

import javax.swing.Timer;

import ui.gui.module.ModuleGroupPainter;
import ui.gui.workflow.WorkflowGUI;

import util.TransferProgressCalculator;

public class PrestagingGUI {

	/**
	 * Set by each state change and cleared by draw.
	 */
	private boolean dirty;
	private Graphics2D graphics2d;
	/**
	 * Null until draw runs while staging; after that it is the fixed 400 by 50 area the overlay
	 * covers.
	 */
	private Rectangle bounds;
	
	private WorkflowGUI wfgui;
	private String prestagingText;
	private NumberFormat formatter;
	private boolean is_prestaging;
	private Font font1, font2;
	
	private Timer fadeTimer;
	private FadeAction fadeAction;
	private Timer animationTimer;
	private Color blackFilter;
	
	public PrestagingGUI(WorkflowGUI parent) {
		if (parent == null) throw new IllegalArgumentException();
		wfgui = parent;
		prestagingText = "";
		formatter = NumberFormat.getNumberInstance();
		// Exactly one fractional digit, so 25 percent prints as "25.0".
		formatter.setMaximumFractionDigits(1);
		formatter.setMinimumFractionDigits(1);
		
		font1 = FontManager.getInstance().getFont("Lucida Grande", Font.BOLD, 18);
		font2 = FontManager.getInstance().getFont("Lucida Grande", Font.BOLD, 14);
		blackFilter = new Color(0f,0f,0f,0f);
		fadeTimer = new Timer(100, new FadeAction());
		animationTimer = new Timer(333, new AnimationAction());
		dirty = true;
	}
	
	public void draw(Graphics2D g2) {
		if (is_prestaging) {
		
			ModuleGroupPainter mgp = this.wfgui.getCurrentModuleGroupPainter();
			// Offsetting by the viewport position keeps the overlay pinned to the visible corner
			// while the view scrolls.
			int tlx = mgp.getViewport().getViewPosition().x + 15;
			int tly = mgp.getViewport().getViewPosition().y + 30;
			g2.setColor(Color.GREEN);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setFont(font1);
			
			FontRenderContext frc = g2.getFontRenderContext();
			Rectangle2D stagingFilesRect = font1.getStringBounds("Staging files...", frc);
			Rectangle2D currentFileRect = font1.getStringBounds(animationChar, frc);
			g2.setFont(font2);
			frc = g2.getFontRenderContext();
			Rectangle2D bytesTransferredRect = font2.getStringBounds(prestagingText, frc);
	
			g2.setFont(font1);
			// The baseline sits one heading height below tly, so the top of the text lands near
			// tly.
			g2.drawString("Staging files...", tlx, tly + (int)stagingFilesRect.getHeight());
			// The spinner is placed 15 pixels to the right of the measured heading width.
			g2.drawString(animationChar, tlx + (int)stagingFilesRect.getWidth() + 15, tly + (int)stagingFilesRect.getHeight());
			g2.setFont(font2);
			g2.drawString(prestagingText, tlx, tly + (int)stagingFilesRect.getHeight() + 20);
			
			bounds = new Rectangle(tlx, tly, 400, 50);
		}
		// Cleared even when not staging, so a stale flag never outlives a draw.
		dirty = false;
	}
	
	public Rectangle getBounds() {
		return bounds;
	}
	
	public boolean isDirty() {
		return dirty && is_prestaging;
	}
	
	public boolean isPrestaging() {
		return is_prestaging;
	}
	
	public void updatePrestaging(int totalFiles, int numFilesToGo, long completedBytes, long totalBytes) {
		// Zero files left ends staging and stops the spinner, but the text below is still rebuilt.
		if (numFilesToGo == 0) {
			is_prestaging = false;
			blackFilter = new Color(0f,0f,0f,0f);
			animationTimer.stop();
		} else if (!is_prestaging) {
			is_prestaging = true;
			blackFilter = new Color(0f,0f, 0f,0.0f);
		} 
		
		// Example: 256 of 1024 bytes gives 25.0; with totalBytes of 0 the double division yields
		// NaN or Infinity instead of throwing.
		double percentComplete = (((double)completedBytes/(double)totalBytes)*100);
		StringBuilder sb = new StringBuilder();
		// Example: totalFiles 10 and numFilesToGo 4 produce "6 of 10 complete. ".
		sb.append(totalFiles - numFilesToGo).append(" of ").append(totalFiles).append(" complete. ");
		sb.append(TransferProgressCalculator.getTransferProgress(completedBytes, totalBytes)).append(" ");
		sb.append(" (").append(formatter.format(percentComplete)).append(" %)");
		prestagingText = sb.toString();
		
		dirty = true;
	}
	
	public void resetPrestaging() {
		is_prestaging = false;
		blackFilter = new Color(0f,0f, 0f,0.0f);
		animationTimer.stop();
		dirty = true;
	}
	
	
	private class FadeAction implements ActionListener  {
		float[] components = new float[4];
		public FadeAction() {
			// default constructor
		}
		
		public void actionPerformed(ActionEvent e) {
			blackFilter.getComponents(components);
			// Each tick adds 0.1 to alpha, so after roughly eight ticks it reaches 0.8, the fade
			// stops and the spinner starts.
			if (components[3] >= 0.8f) {
				fadeTimer.stop();
				animationTimer.start();
				return;
			} else {
				components[3] += 0.1f;
				blackFilter = new Color(0f,0f, 0f, components[3]);
				wfgui.getCurrentModuleGroupPainter().repaint();
			}
		}
	}
	
	private String animationChar = "|";
	private class AnimationAction implements ActionListener {
		private int animationState = 0;
		
		public AnimationAction() {
			// default constructor
			animationChar = state_1;
		}
		
		private String state_1 = "|";
		private String state_2 = "/";
		private String state_3 = "-";
		private String state_4 = "\\";
		
		public void actionPerformed(ActionEvent e) {
			switch(animationState) {
				case 0:
					animationChar = state_1;
					break;
				case 1:
					animationChar = state_2;
					break;
				case 2:
					animationChar = state_3;
					break;
				case 3:
					animationChar = state_4;
					break;
				default:
					animationChar = state_1;
					break;
			}
			// The state only advances while this workflow is current, so a hidden workflow's
			// spinner keeps its character; modulo 4 cycles through |, /, - and \.
			if (wfgui.isCurrentWorkflow()) {
				wfgui.getCurrentModuleGroupPainter().repaint();
				animationState += 1;
				animationState %= 4;
			}
		}
	}
}
