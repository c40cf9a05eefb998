/*
 * Checks Polygon2 on a U-shaped outline: which points count as inside, in the notch, outside or on
 * an edge, and how the area's sign follows the vertex order when it is reversed.
 */
package geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class Polygon2Test {

	// A U shape, 0..30 wide and 0..20 high, whose notch 10..20 wide goes down to y = 10.
	private static List<Point2> u() {
		// Copies into a new ArrayList on every call, so reversing the list in one test leaves the
		// polygons built by other tests untouched.
		return new ArrayList<Point2>(Arrays.asList(new Point2(0, 0), new Point2(30, 0), new Point2(30, 20),
				new Point2(20, 20), new Point2(20, 10), new Point2(10, 10), new Point2(10, 20), new Point2(0, 20)));
	}

	@Test
	public void containsTellsInsideOutsideNotchAndEdge() {
		Polygon2 p = new Polygon2(u());
		assertTrue(p.contains(new Point2(5, 15)));
		assertTrue(p.contains(new Point2(15, 5)));
		assertFalse(p.contains(new Point2(15, 15)));
		assertFalse(p.contains(new Point2(35, 5)));
		assertFalse(p.contains(new Point2(-1, 10)));
		// (30, 7) is on the right edge, so the on-edge check returns true before any ray crossing
		// is counted.
		assertTrue(p.contains(new Point2(30, 7)));
		assertTrue(p.contains(new Point2(15, 10)));
	}

	@Test
	public void areaSignFollowsTheVertexOrder() {
		List<Point2> pts = u();
		double area = new Polygon2(pts).getArea();
		assertEquals(500, Math.abs(area), 1e-9);
		Collections.reverse(pts);
		assertEquals(-area, new Polygon2(pts).getArea(), 1e-9);
		List<Point2> ccw = Arrays.asList(new Point2(0, 0), new Point2(2, 0), new Point2(2, 1));
		// Shoelace sum 0 + (2*1 - 2*0) + 0 = 2, halved to 1, positive because these vertices turn
		// counter-clockwise.
		assertEquals(1, new Polygon2(ccw).getArea(), 1e-9);
	}
}
