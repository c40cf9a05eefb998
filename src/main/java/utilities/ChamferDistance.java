package utilities;

/**
 * 3x3 chamfer distance transform: every pixel gets its distance to the nearest true pixel, with
 * weight 1 for a horizontal or vertical step and sqrt(2) for a diagonal one. Arrays are indexed
 * [x][y].
 */
public class ChamferDistance {

	/**
	 * The four neighbours a forward raster scan has already visited: up-left, up, up-right, left.
	 * The backward pass negates them.
	 */
	private static final int[] DX = { -1, 0, 1, -1 };
	private static final int[] DY = { -1, -1, -1, 0 };

	public double[][] compute(boolean[][] tab, int width, int height) {

		// Pixels with no true pixel anywhere in the array stay at infinity.
		double[][] d = new double[width][height];
		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++)
				d[x][y] = tab[x][y] ? 0 : Double.POSITIVE_INFINITY;

		// forward pass over the upper-left half of the neighbourhood, then backward pass over the
		// mirrored half
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				relax(d, x, y, 1, width, height);
		// This pass must follow the forward one; each pass only spreads distances from pixels its
		// own scan order has already finished.
		for (int y = height - 1; y >= 0; y--)
			for (int x = width - 1; x >= 0; x--)
				relax(d, x, y, -1, width, height);

		return d;
	}

	private void relax(double[][] d, int x, int y, int sign, int width, int height) {
		for (int n = 0; n < DX.length; n++) {
			int nx = x + sign * DX[n];
			int ny = y + sign * DY[n];
			if (nx >= 0 && nx < width && ny >= 0 && ny < height) {
				double w = (DX[n] != 0 && DY[n] != 0) ? Math.sqrt(2) : 1;
				d[x][y] = Math.min(d[x][y], d[nx][ny] + w);
			}
		}
	}
}
