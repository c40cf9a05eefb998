/*
 * Runs the root measurement classes on synthetic scans and masks: diameters across vertical bars,
 * the polygon RootBox fits with its compartment and band densities, and the tint of Root's
 * segmentation witness. Tests that run Root steps undo them with remove calls in reverse order.
 */
package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import utilities.DensityColor;

public class RootTest {

	/**
	 * Root built from a 300 by 600 synthetic scan, with one fixed argument list shared by both
	 * Root tests.
	 */
	private static Root root() {
		return new Root(RootImages.rootSystem(300, 600), 25, 25, 250, 550, 100, 250, 100, 100, 400, 5, 0, 100, 0.2, 0,
				3, 2, 100, 50.0, true);
	}

	@Test
	public void deepRootDiametersAreTheBarWidths() {
		// Two full-height bars, 10 pixels wide at x 50 to 59 and 4 wide at x 120 to 123. The test
		// expects their widths as diameters in left-to-right order, and only one of them counted
		// as deep.
		ByteProcessor bp = new ByteProcessor(200, 200);
		for (int y = 0; y < 200; y++) {
			for (int x = 50; x < 60; x++)
				bp.set(x, y, 255);
			for (int x = 120; x < 124; x++)
				bp.set(x, y, 255);
		}
		bp.invertLut();
		RootCounter counter = new RootCounter(bp, 100);
		assertEquals(Arrays.asList(10.0, 4.0), counter.getDiameters());
		assertEquals(1, counter.getDeepRootNumber());
		assertEquals(10.0, counter.getDeepRootMaxSize(), 0);
	}

	@Test
	public void houseShapedPolygonFitsTheRootSystem() {
		ImageProcessor mask = RootImages.mask(300, 600);
		RootBox box = new RootBox(mask, 2, 3, 50);
		assertTrue(box.getArea() > 0 && box.getArea() < 300 * 600);
		int roots = 0;
		// Counts mask pixels in every row from the upper to the lower compartment line, both ends
		// included. That count must equal the root area split between inside and outside the
		// polygon.
		for (int y = box.getUpperCompartmentY(); y <= box.getDownerCompartmentY(); y++)
			for (int x = 0; x < 300; x++)
				if (mask.get(x, y) > 0)
					roots++;
		assertEquals(roots, box.getInsideRootArea() + box.getOutsideRootArea());
		assertTrue(box.getInsideRootArea() > box.getOutsideRootArea());
		List<Double> densities = new ArrayList<Double>(box.getUpperCompartmentDensities());
		densities.addAll(box.getDownerCompartmentDensities());
		assertEquals(12, densities.size());
		for (double d : densities)
			assertTrue(d >= 0 && d <= 1);
	}

	@Test
	public void rootRowOnABandBoundaryIsCountedInTheNextBand() {
		ImageProcessor mask = RootImages.mask(300, 600);
		RootBox box = new RootBox(mask, 2, 2, 50);
		// With 50-row bands this is the first row of the second band. Blanking it leaves band 0
		// unchanged and lowers band 1, so band 0 ends at upper + 49.
		int row = box.getUpperCompartmentY() + 50;
		ImageProcessor emptied = mask.duplicate();
		for (int x = 0; x < 300; x++)
			emptied.set(x, row, 0);
		RootBox other = new RootBox(emptied, 2, 2, 50);
		assertEquals(box.getUpperCompartmentY(), other.getUpperCompartmentY());
		assertEquals(box.getBetweenCompartmentsY(), other.getBetweenCompartmentsY());
		assertEquals(box.getBandDensities().get(0), other.getBandDensities().get(0));
		assertTrue(box.getBandDensities().get(1) > other.getBandDensities().get(1));
	}

	@Test
	public void boxWithoutBandsOrDenseRowsNearItsTopIsStillMeasured() {
		// With 600-row bands in a 600-row image the band list is expected to be empty, yet the
		// density map must still be built.
		RootBox tall = new RootBox(RootImages.mask(300, 600), 2, 2, 600);
		assertTrue(tall.getBandDensities().isEmpty());
		assertNotNull(tall.getDensityMap());

		// Rows 100 to 299 hold only two 8-pixel columns, 16 root pixels out of 300. The top of the
		// box is still expected at y = 100, where those columns start.
		ByteProcessor bp = new ByteProcessor(300, 600);
		bp.setValue(255);
		bp.fillRect(50, 100, 8, 200);
		bp.fillRect(242, 100, 8, 200);
		bp.fillRect(50, 300, 200, 250);
		RootBox sparseTop = new RootBox(bp, 2, 2, 50);
		assertEquals(100, sparseTop.getUpperCompartmentY());
		assertEquals(100, sparseTop.getBottomLeftY());
	}

	@Test
	public void segmentationWitnessTintsRootPixelsRed() {
		Root r = root();
		r.processFirstStep();
		r.processSecondStep();
		ImageProcessor witness = r.getSegmentationWitnessImagePlus().getProcessor();
		// The centre (150, 300) lies on the tap root, which is drawn from (138, 60) to (162, 540).
		// Only red changes, from 220 to 200.
		int col = witness.get(witness.getWidth() / 2, witness.getHeight() / 2);
		assertEquals(200, DensityColor.getRed(col));
		assertEquals(RootImages.ROOT.getGreen(), DensityColor.getGreen(col));
		assertEquals(RootImages.ROOT.getBlue(), DensityColor.getBlue(col));
		r.removeSecondStep();
		r.removeFirstStep();
	}

	@Test
	public void secondStepRunTwiceGivesTheSameWitness() {
		Root r = root();
		r.processFirstStep();
		r.processSecondStep();
		assertNotEquals(0.0, r.getRootSystemDeviation(), 0);
		int[] first = (int[]) r.getSegmentationWitnessImagePlus().getProcessor().getPixels();
		r.removeSecondStep();
		r.processSecondStep();
		assertArrayEquals(first, (int[]) r.getSegmentationWitnessImagePlus().getProcessor().getPixels());
		r.removeSecondStep();
		r.removeFirstStep();
	}
}
