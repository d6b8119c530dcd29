/*
 * Image-only button: it draws one of up to four images for the disabled, hover, enabled and
 * selected states through a single transform. That transform scales the enabled image to fit the
 * button's size and positions it centred or right-aligned. Presses and double clicks inside the
 * bounds go to one ActionListener. loadImage is a separate static helper that reads an image from
 * the path part of a URL string.
 */
package ui.gui.javazui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

import javax.imageio.ImageIO;

public class UIImageButton extends UIBaseObject {
	protected String name;
	protected BufferedImage enabled_image;
	protected BufferedImage selected_image;
	protected BufferedImage mouse_hover_image;
	protected BufferedImage disabled_image;
	/**
	 * Computed only from enabled_image, yet used for all four images, so the others line up only
	 * when they share its pixel size.
	 */
	protected AffineTransform image_transform;
	// 1 centres the image, 2 aligns it to the right.
	protected int image_alignment = 1;
	protected boolean draw_background = true;
	protected Shape button_shape;

	
	ActionListener action_listener;
	
	public UIImageButton(int _x, int _y, int _width, int _height)
	{
		super(_x, _y, _width, _height);

		name = "";

		image_transform = new AffineTransform();

		update();
	}
	
	public void setName(String _name)
	{
		name = _name;
	}
	
	/**
	 * Setting the image does not recompute the transform; update() or updateImageTransform() must
	 * run afterwards for it to be scaled and placed.
	 */
	public void setEnabledImage(String file_name) {
		enabled_image = ImageManager.getInstance().getImage(file_name);
	}

	public void setDisabledImage(String file_name) {
		disabled_image = ImageManager.getInstance().getImage(file_name);
	}

	public void setSelectedImage(String file_name) {
		selected_image = ImageManager.getInstance().getImage(file_name);
	}

	public void setMouseHoverImage(String file_name) {
		mouse_hover_image = ImageManager.getInstance().getImage(file_name);
	}

	public void setActionListener(ActionListener l)
	{
		action_listener = l;
	}
	
	public void setDrawBackground(boolean b) { draw_background = b; }
	
	/**
	 * Takes effect only when the transform is next recomputed.
	 */
	public void setImageAlignment(int _image_alignment) { image_alignment = _image_alignment; }

	public String getName()
	{
		return name;
	}
	
	@Override
	public final void update() {
		// Base geometry is refreshed first because the transform reads x, y, width and height.
		super.update();
		updateImageTransform();
	}

	public void updateImageTransform() {
		// With no enabled image the previous transform is kept, which starts as the identity.
		if (enabled_image != null) {
			image_transform = ImageManager.getTransformScaleToFit(enabled_image, width, height);
			if (image_alignment == 1) {
				// translate() works in the transform's pre-scale space, so screen offsets are
				// divided by the scale. E.g. scale 0.5, x=10, width=100, image 100 px wide: 10/0.5
				// + (200-100)/2 = 70, which is 35 on screen, centring the 50 px image in 10..110.
				image_transform.translate(x / image_transform.getScaleX() + (width / image_transform.getScaleX() - enabled_image.getWidth()) / 2.0, y / image_transform.getScaleY() + (height / image_transform.getScaleY() - enabled_image.getHeight()) / 2.0);
			}
			else if (image_alignment == 2) {
				// Right alignment uses the whole horizontal slack instead of half; vertical
				// placement stays centred.
				image_transform.translate(x / image_transform.getScaleX() + (width / image_transform.getScaleX() - enabled_image.getWidth()), y / image_transform.getScaleY() + (height / image_transform.getScaleY() - enabled_image.getHeight()) / 2.0);
			}
		}
	}

	@Override
	public void draw(Graphics2D g2) {
		if (draw_background) {
			//	Draw the image for the current state.
			if (!enable && disabled_image != null) {
				g2.drawImage(disabled_image, image_transform, null);
			}
			else if (mouse_hover && mouse_hover_image != null) {
				g2.drawImage(mouse_hover_image, image_transform, null);
			}
			else {
				if (enabled_image != null) {
					g2.drawImage(enabled_image, image_transform, null);
				}
				else {
					// With no enabled image the bounds are filled blue instead.
					g2.setPaint(Color.BLUE);
					g2.fill(bounds);
				}
			}
			if (selected && selected_image != null) {
				g2.drawImage(selected_image, image_transform, null);
			}
		}
	}

	@Override
	public boolean mouseMoved(int m_x, int m_y)
	{
		if (this.contains(m_x, m_y)) {
			setMouseHover(true);
			return true;
		}
		
		setMouseHover(false);
		return false;
	}
	
	@Override
	public boolean mousePressed(int m_x, int m_y)
	{
		if (this.contains(m_x, m_y)) {
			if (action_listener != null) {
				ActionEvent action_event = new ActionEvent(this, 0, "button_pressed");
				action_listener.actionPerformed(action_event);
			}
			return true;
		}
		return false;
	}
	
	@Override
	public boolean mouseReleased(int m_x, int m_y)
	{
		return false;
	}

	@Override
	public boolean mouseDoubleClick(int m_x, int m_y)
	{
		// Unlike UIButton, a double click inside is consumed even when no listener is set.
		if (this.contains(m_x, m_y)) {
			if (action_listener != null) {
				ActionEvent action_event = new ActionEvent(this, 0, "button_doubleclicked");
				action_listener.actionPerformed(action_event);
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean keyPressed()
	{
		return false;
	}
	
	@Override
	public boolean keyReleased()
	{
		return false;
	}
	
    /**
     * The string is parsed as a URL and only its path is used, as a local file. A malformed URL or
     * a path that is missing or not a regular file returns null. A read error prints its stack
     * trace and also returns null.
     */
    public static Image loadImage(String url_string)
    {
    	URL url = null;
        try {
			url = new URL(url_string);
        } catch (Exception e) {
			return null;
		}
        File image_file = new File(url.getPath());
        if (!image_file.exists() || !image_file.isFile()) {
            return null;
        }

        BufferedImage image = null;
        try {
        	image = ImageIO.read(image_file);
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return image;
    }

}
