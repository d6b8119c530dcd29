/*
 * Process-wide cache of images read from the class path. getInstance creates the single manager on
 * first use. getImage looks the name up in its map and reads and stores the image only on the
 * first request. Both methods are synchronized, so concurrent first calls neither create two
 * managers nor read one image twice.
 */
package ui.gui.javazui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * Loads images from the class path (names without a leading slash) and caches them. A name
 * that cannot be loaded gives a small grey placeholder, never null.
 */
public class ImageManager {

	private static final Logger logger = Logger.getLogger(ImageManager.class.getName());

	private static ImageManager instance;

	private final Map<String, BufferedImage> images = new HashMap<>();

	public static synchronized ImageManager getInstance() {
		if (instance == null) {
			instance = new ImageManager();
		}
		return instance;
	}

	public synchronized BufferedImage getImage(String name) {
		BufferedImage image = images.get(name);
		if (image != null) {
			return image;
		}
		// The leading slash is stripped because ClassLoader resource names take no leading slash;
		// the cache key stays the name as given, so "/a.png" and "a.png" are cached separately.
		String path = name.startsWith("/") ? name.substring(1) : name;
		try (InputStream in = ImageManager.class.getClassLoader().getResourceAsStream(path)) {
			if (in != null) {
				image = ImageIO.read(in);
			}
		} catch (IOException e) {
			// A read error is logged and then falls through to the placeholder below.
			logger.log(Level.WARNING, "Could not read image " + name, e);
		}
		if (image == null) {
			logger.log(Level.WARNING, "Image not found: " + name);
			// The placeholder is 16 x 16 and filled grey, and it is cached as well, so a missing
			// image is looked up and warned about only once.
			image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2 = image.createGraphics();
			g2.setColor(Color.GRAY);
			g2.fillRect(0, 0, 16, 16);
			g2.dispose();
		}
		images.put(name, image);
		return image;
	}

	/**
	 * Scale that fits the image into width x height, keeping its aspect ratio.
	 */
	public static AffineTransform getTransformScaleToFit(BufferedImage image, int width, int height) {
		// Takes the smaller of the two ratios so the whole image fits: a 200 x 100 image into 50 x
		// 50 gives sx 0.25 and sy 0.5, so scale 0.25, or 50 x 25.
		double sx = (double) width / image.getWidth();
		double sy = (double) height / image.getHeight();
		double s = Math.min(sx, sy);
		return AffineTransform.getScaleInstance(s, s);
	}
}
