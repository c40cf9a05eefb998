package main;

import ij.ImagePlus;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;

/**
 * Synthetic scans for the tests: a dark background with a light, slightly slanted tap root through
 * the image centre, slanted laterals and two thinner deep roots.
 */
public class RootImages {

	public static final Color ROOT = new Color(220, 50, 120);

	public static ImagePlus rootSystem(int width, int height) {
		ColorProcessor cp = new ColorProcessor(width, height);
		cp.setColor(new Color(40, 40, 40));
		cp.fill();
		cp.setColor(ROOT);
		// The tap root starts 60 pixels below the top and slants 24 pixels sideways across the
		// image height.
		int x = width / 2;
		cp.setLineWidth(9);
		cp.drawLine(x - 12, 60, x + 12, height - 60);
		cp.setLineWidth(4);
		// Lateral pairs start every 40 pixels down to mid-height, each reaching a third of the
		// width sideways and a quarter of the height down.
		for (int y = 80; y < height / 2; y += 40) {
			cp.drawLine(x, y, x - width / 3, y + height / 4);
			cp.drawLine(x, y, x + width / 3, y + height / 4);
		}
		cp.setLineWidth(3);
		// The deep roots hang from the ends of the first lateral pair (y = 80) to 80 pixels above
		// the bottom.
		cp.drawLine(x - width / 3, 80 + height / 4, x - width / 3, height - 80);
		cp.drawLine(x + width / 3, 80 + height / 4, x + width / 3, height - 80);
		return new ImagePlus("root", cp);
	}

	/**
	 * The same root system as a segmented mask, roots 255 under an inverted LUT, straightened as
	 * Root hands it to RootBox.
	 */
	public static ImageProcessor mask(int width, int height) {
		ByteProcessor bp = rootSystem(width, height).getProcessor().convertToByteProcessor();
		// The grey-40 background falls below 128 and becomes 0.
		bp.threshold(128);
		bp.invertLut();
		return new RootCorrector(bp).get();
	}
}
