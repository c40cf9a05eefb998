/*
 * Marks the cells of a filled discrete disk in a square boolean grid. getMask allocates the grid
 * in the static mask field, then draws circles of every radius from 0 to radius about its centre;
 * drawCircle mirrors one octant eight ways and drawPoint writes into that shared grid.
 */
package utilities;

public class DiscreteDisk {
 
	private static boolean[][]	mask;
   
   // Draws the octant-symmetric points of a discrete circle of radius r centred on (xc, yc)
   private static void drawCircle(int xc, int yc, int r) {
      
	   int x = 0, y = r;
	   int d = r - 1;
	   boolean on = true;
 
      while (y >= x && on) {

    	  drawPoint(x + xc, y + yc);
    	  drawPoint(y + xc, x + yc);
    	  drawPoint(-x + xc, y + yc);
    	  drawPoint(-y + xc, x + yc);
    	  drawPoint(x + xc, -y + yc);
    	  drawPoint(y + xc, -x + yc);
    	  drawPoint(-x + xc, -y + yc);
    	  drawPoint(-y + xc, -x + yc);

         if (d >= 2*x) {
            d = d - 2*x - 1;
            x++;
         }
         else if (d <= 2 * (r-y)) {
            d = d + 2*y - 1;
            y--;
         }
         else { 
            d = d + 2 * (y - x - 1);
            y--; x++;
         }
      }
   }
 
   private static void drawPoint(int x, int y) {
      mask[x][y] = true;
   }
   
   public static boolean[][] getMask(int radius) {
	   
	   int size = (2 * radius) + 1;
	   mask = new boolean[size][size];
	   
	   for (int i = 0; i < size; i++) {
		   for (int j = 0; j < size; j++) {
			   mask[i][j] = false;
		   }
	   }
	   
	   int xc = radius;
	   int yc = radius;
	   
	   // For radius 1 the 3×3 grid ends fully true: circle 0 marks the centre, and circle 1 marks
	   // the four edge cells, then the four corners.
	   for (int n = 0; n <= radius; n++) {
		   drawCircle(xc, yc, n);
	   }
	   
	   return mask;
   }
}
