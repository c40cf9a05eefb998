/*
 * Checks the chamfer transform on a 7 by 5 grid with one true pixel at (3, 2).
 */
package utilities;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChamferDistanceTest {

	@Test
	public void distancesGrowFromTheNearestTruePixel() {
		boolean[][] tab = new boolean[7][5];
		tab[3][2] = true;
		double[][] d = new ChamferDistance().compute(tab, 7, 5);
		assertEquals(0, d[3][2], 0);
		assertEquals(1, d[2][2], 1e-9);
		assertEquals(1, d[3][3], 1e-9);
		assertEquals(Math.sqrt(2), d[4][1], 1e-9);
		// (5, 1) needs one diagonal step and one straight step: sqrt(2) + 1.
		assertEquals(1 + Math.sqrt(2), d[5][1], 1e-9);
		assertEquals(3, d[0][2], 1e-9);
	}
}
