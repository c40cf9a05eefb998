/*
 * Checks least-squares polynomial fits, whose coefficients come highest degree first, and
 * orthogonal line fits on exact and alternating points. Also covers refits after clear and a
 * vertical line.
 */
package utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RegressionTest {

	@Test
	public void quadraticIsFittedHighestDegreeFirst() {
		RegressionClassique r = new RegressionClassique(2);
		for (int x = 0; x <= 4; x++)
			r.addPoint(x, 1 + 2 * x + 3 * x * x);
		assertArrayEquals(new double[] { 3.0, 2.0, 1.0 }, r.getCoefficent(), 1e-9);
	}

	@Test
	public void exactLineHasCorrelationOne() {
		RegressionClassique r = new RegressionClassique(1);
		for (int x = 0; x < 10; x++)
			r.addPoint(x, 5 - 2 * x);
		assertArrayEquals(new double[] { -2.0, 5.0 }, r.getCoefficent(), 1e-9);
		assertEquals(1.0, r.getCorrelation(), 1e-9);
	}

	@Test
	public void eachFitUsesOnlyTheCurrentPoints() {
		RegressionClassique r = new RegressionClassique(1);
		r.addPoint(0, 1);
		r.addPoint(1, 3);
		assertArrayEquals(new double[] { 2.0, 1.0 }, r.getCoefficent(), 1e-9);
		assertArrayEquals(new double[] { 2.0, 1.0 }, r.getCoefficent(), 1e-9);
		r.clear();
		for (int x = 0; x < 4; x++)
			r.addPoint(x, x % 2);
		// For the points (0,0), (1,1), (2,0) and (3,1), the means are 1.5 and 0.5, and the centred
		// sums are Sxy = 1 and Sxx = 5, so slope and intercept are both 0.2. With Syy = 1, r =
		// 1/sqrt(5).
		assertArrayEquals(new double[] { 0.2, 0.2 }, r.getCoefficent(), 1e-9);
		assertEquals(1 / Math.sqrt(5), r.getCorrelation(), 1e-9);
	}

	@Test
	public void orthogonalFitFindsTheLineAndItsSpecialCases() {
		RegressionOrthogonale r = new RegressionOrthogonale();
		for (int x = 0; x < 5; x++)
			r.addPoint(x, 2 * x + 1);
		r.calcul();
		assertEquals(2.0, r.getPente(), 1e-9);
		assertEquals(1.0, r.getOrigine(), 1e-9);
		assertEquals(0.0, r.getSSR(), 1e-9);
		r.clear();
		for (int x = 0; x < 4; x++)
			r.addPoint(x, x % 2);
		r.calcul();
		// With centred sums Sxx = 5, Sxy = 1 and Syy = 1, the smaller eigenvalue is 3 - sqrt(5),
		// and the expected value is four times that.
		assertEquals(12 - 4 * Math.sqrt(5), r.getWikiSSR(), 1e-9);

		RegressionOrthogonale vertical = new RegressionOrthogonale();
		vertical.addPoint(3, 0);
		vertical.addPoint(3, 5);
		vertical.calcul();
		// The values 1, 0 and 3 describe the line x = 3 in the form A*x + B*y = C.
		assertEquals(1.0, vertical.getA(), 0);
		assertEquals(0.0, vertical.getB(), 0);
		assertEquals(3.0, vertical.getC(), 0);
	}
}
