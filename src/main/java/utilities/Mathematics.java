/*
 * Measures the unsigned angle in degrees, from 0 to 180, between two vectors: the first overload
 * takes both from a shared origin point, the second runs from the start to the end of each of two
 * segments. Both normalise, clamp the dot product and take its arc cosine; a zero-length vector
 * gives 0.
 */
package utilities;

public class Mathematics {
	
	public static double getUnsignedAngle(
		int xorg,
		int yorg,
		int x1,
		int y1,
		int x2,
		int y2) {
		
		double ux = x1 - xorg;
		double uy = y1 - yorg;
		double nu = (ux * ux) + (uy * uy);
		
		double vx = x2 - xorg;
		double vy = y2 - yorg;
		double nv = (vx * vx) + (vy * vy);
		
		if (nu > 1E-5 && nv > 1E-5) {

			double norm = Math.sqrt(nu);
			ux = ux / norm;
			uy = uy / norm;

			norm = Math.sqrt(nv);
			vx = vx / norm;
			vy = vy / norm;

			double dot = (ux * vx) + (uy * vy);
			// Clamping keeps rounding from pushing the dot product outside acos's domain, which
			// would give NaN.
			if (dot >= 1.00) dot = 1.00;
			if (dot <= -1.000) dot = -1.000;
			return (Math.acos(dot) * 180.0 / 3.14159265);
		}
		return 0.0;		
	}

	public static double getUnsignedAngle(
		int xbgn1,
		int ybgn1,
		int xend1,
		int yend1,
		int xbgn2,
		int ybgn2,
		int xend2,
		int yend2) {
		
		double ux = xend1 - xbgn1;
		double uy = yend1 - ybgn1;
		double nu = (ux * ux) + (uy * uy);
		
		double vx = xend2 - xbgn2;
		double vy = yend2 - ybgn2;
		double nv = (vx * vx) + (vy * vy);
		
		if (nu > 1E-5 && nv > 1E-5) {

			double norm = Math.sqrt(nu);
			ux = ux / norm;
			uy = uy / norm;

			norm = Math.sqrt(nv);
			vx = vx / norm;
			vy = vy / norm;

			double dot = (ux * vx) + (uy * vy);
			if (dot >= 1.00) dot = 1.00;
			if (dot <= -1.000) dot = -1.000;
			return (Math.acos(dot) * 180.0 / 3.14159265);
		}
		return 0.0;		
	}
}
