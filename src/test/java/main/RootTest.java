package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RootTest {

	@Test
	public void deepRootDiametersAreTheBarWidths() {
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
		for (int y = box.getUpperCompartmentY(); y <= box.getDownerCompartmentY(); y++)
			for (int x = 0; x < 300; x++)
				if (mask.get(x, y) > 0)
					roots++;
		assertEquals(roots, box.getInsideRootArea() + box.getOutsideRootArea());
		assertTrue(box.getInsideRootArea() > box.getOutsideRootArea());
		List<Double> densities = box.getUpperCompartmentDensities();
		densities.addAll(box.getDownerCompartmentDensities());
		assertEquals(12, densities.size());
		for (double d : densities)
			assertTrue(d >= 0 && d <= 1);
	}
}
