/*
 * Holds a planar point as two doubles set once by the constructor.
 */
package geom;

public class Point2 {

	private double x;
	private double y;

	public Point2(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return this.x;
	}

	public double getY() {
		return this.y;
	}
}
