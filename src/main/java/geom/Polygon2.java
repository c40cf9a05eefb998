package geom;

import java.util.List;

/**
 * Simple polygon given by its vertices in order; the last vertex joins the first.
 */
public class Polygon2 {

	private List<Point2> points;

	public Polygon2(List<Point2> points) {
		// The list is kept as given, so later changes to it change the polygon.
		this.points = points;
	}

	public int size() {
		return this.points.size();
	}

	public Point2 getPoint(int i) {
		return this.points.get(i);
	}

	/**
	 * Points on an edge count as inside; others are decided by the even-odd rule on a horizontal
	 * ray.
	 */
	public boolean contains(Point2 p) {
		boolean inside = false;
		// With no vertices the loop does not run and every point is outside.
		int n = this.points.size();
		// j trails i by one, so the first pass pairs the last vertex with the first and closes the
		// polygon.
		for (int i = 0, j = n - 1; i < n; j = i++) {
			Point2 a = this.points.get(i);
			Point2 b = this.points.get(j);
			// cross is zero when p lies on the line through a and b; the box test below limits
			// that to the segment itself.
			double cross = (b.getX() - a.getX()) * (p.getY() - a.getY()) - (b.getY() - a.getY()) * (p.getX() - a.getX());
			if (cross == 0 && Math.min(a.getX(), b.getX()) <= p.getX() && p.getX() <= Math.max(a.getX(), b.getX())
					&& Math.min(a.getY(), b.getY()) <= p.getY() && p.getY() <= Math.max(a.getY(), b.getY()))
				return true;
			// Only edges that straddle p's height count, so the division below never divides by
			// zero; the strict > counts a vertex at exactly p's y on one side only.
			if ((a.getY() > p.getY()) != (b.getY() > p.getY())
					&& p.getX() < a.getX() + (p.getY() - a.getY()) * (b.getX() - a.getX()) / (b.getY() - a.getY()))
				inside = !inside;
		}
		return inside;
	}

	/**
	 * Shoelace area: positive when the vertices turn counter-clockwise in x-right, y-up axes.
	 */
	public double getArea() {
		double sum = 0;
		int n = this.points.size();
		for (int i = 0, j = n - 1; i < n; j = i++) {
			Point2 a = this.points.get(j);
			Point2 b = this.points.get(i);
			sum += a.getX() * b.getY() - b.getX() * a.getY();
		}
		return sum / 2;
	}
}
