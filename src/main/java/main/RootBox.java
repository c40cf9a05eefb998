/*
 * Measures a root shape in an image in which any pixel value above zero counts as root. The full
 * constructor fits a trapezoid (the upper compartment) over a rectangle (the downer compartment)
 * from per-row root densities and the root's extreme points. It tries two ways of weighting row
 * width and keeps the variant with the higher harmonic-mean score. The corners left in the fields
 * then feed, in constructor order, the whole-compartment densities, a grid of cell densities in
 * each compartment and a stack of horizontal band densities, which getDensityMap paints side by
 * side with a color scale. The one-argument constructor only finds the extreme points and whether
 * they lie near an image edge.
 */
package main;

import geom.Point2;
import geom.Polygon2;

import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Polygon;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import utilities.DensityColor;
import utilities.DiscreteDisk;
import utilities.DoubleClustering;
import utilities.Mathematics;

/**
 * Image rows grow downward, so the upper compartment starts at the smaller row index. top_y is
 * found by scanning from the last row upward, so it is the largest row index holding a root point.
 */
public class RootBox {

	/**
	 * After the full constructor the bottom corners equal the upper compartment's top corners,
	 * because setLandmarks copies them across.
	 */
	private int bottomleft_x;
	private int bottomleft_y;
	private int bottomright_x;
	private int bottomright_y;
	private int top_x;
	private int top_y;
	/**
	 * left_x and right_x are the first isRoot columns met when scanning from the left and from the
	 * right. Each paired y is the smallest matching row in that column.
	 */
	private int left_x;
	private int left_y;
	private int right_x;
	private int right_y;

	/**
	 * The updensely_* and downdensely_* rows are chosen in setLandmarks(ip, int). They stay 0 for
	 * the one-argument constructor.
	 */
	private int updensely_left_x = 0;
	private int updensely_right_x = 0;
	private int updensely_y = 0;
	private int downdensely_left_x = 0;
	private int downdensely_right_x = 0;
	private int downdensely_y = 0;

	/**
	 * Corner points of the fitted shape. The downercompartment x values always copy the
	 * betweencompartments ones, so the downer compartment is a rectangle.
	 */
	private int uppercompartment_x1;
	private int uppercompartment_x2;
	private int uppercompartment_y;

	private int betweencompartments_x1;
	private int betweencompartments_x2;
	private int betweencompartments_y;
	
	private int downercompartment_x1;
	private int downercompartment_x2;
	private int downercompartment_y;
	
	/**
	 * Filled by setAreas. The upper area is a trapezoid and the downer area a rectangle, and both
	 * use the betweencompartments width.
	 */
	private double uppercompartment_area;
	private double uppercompartment_density;
	private int uppercompartment_height;
	private int uppercompartment_width;
	private double uppercompartment_angle;
	private int uppercompartment_offset;
	
	private double downercompartment_area;
	private double downercompartment_density;
	private int downercompartment_height;
	private int downercompartment_width;
	
	/**
	 * Set only by setExtremeRootPoints, so they stay false after the full constructor.
	 */
	private boolean ReachedLeftEdge = false;
	private boolean ReachedRightEdge = false;
	private boolean ReachedBottomEdge = false;

	/**
	 * Radius and disk mask used by isRoot. Both callers of isRoot rebuild the mask with radius 3
	 * first, so isRoot never reads it while it is null.
	 */
	private int mask_radius = 3;
	private boolean[][] mask = null;
	
	/**
	 * Each compartment density list pairs by index with the polygon list below it, in row-major
	 * cell order.
	 */
	private List<Double> bandDensities = new ArrayList<Double>();
	private List<Double> downerCompartmentDensities = new ArrayList<Double>();
	private List<Double> upperCompartmentDensities = new ArrayList<Double>();
	
	private List<Polygon2> downerCompartmentPolygons = new ArrayList<Polygon2>();
	private List<Polygon2> upperCompartmentPolygons = new ArrayList<Polygon2>();
	/**
	 * Row height of each band. getDensityMap also uses it as the strip height when it paints the
	 * band column.
	 */
	private int bandHeight = 100;
	
	/**
	 * Root pixel counts, within the rows spanned by the fitted shape, that fall inside or outside
	 * its outline. See setAreas.
	 */
	private int insideRootArea = 0;
	private int outsideRootArea = 0;
	
	/**
	 * Per-row data from setHorizontalDensities, indexed by row minus horizontalHMin, the first row
	 * that holds any root pixel.
	 */
	private double [] horizontalDensities = null;
	private double [] horizontalDensities2 = null;
	private int [] horizontalWMin = null;
	private int [] horizontalWMax = null;
	private int horizontalHMin = 0;
	
	/**
	 * Midpoint between the two clusters of horizontalDensities. Rows above it count as dense in
	 * the downdensely search.
	 */
	private double densityThreshold = 0;
	
	/**
	 * Mode values for setLandmarks(ip, int). They select whether horizontalDensities or
	 * horizontalDensities2 chooses the updensely row.
	 */
	private static int HarmonicMeanFromReducedWidth = 1;
	private static int HarmonicMeanFromGreatestWidth = 2;
		
	/**
	 * The order matters. setLandmarks fixes the corners and areas that every later step reads.
	 * setMeasurements then clamps betweencompartments_y to the last image row before the two grids
	 * and the bands use it.
	 */
	public RootBox(ImageProcessor ip, int matrixsizei, int matrixsizej, int bandheight) {
		this.bandHeight = bandheight;
		this.setLandmarks(ip);
		this.setMeasurements(ip);
		this.setUpperCompartmentDensities(ip, matrixsizei, matrixsizej);
		this.setDownerCompartmentDensities(ip, matrixsizei, matrixsizej);
		this.setBandDensities(ip, bandheight);
	}

	/**
	 * Only the extreme points and the edge flags are set here; every compartment field keeps its
	 * default of zero.
	 */
	public RootBox(ImageProcessor ip) {
		this.setExtremeRootPoints(ip);
	}

	/**
	 * Draws the updensely row in red and the downdensely row in green, 10 pixels wide. It draws on
	 * a duplicate, so the given image is not drawn on.
	 */
	private ImageProcessor show(ImageProcessor ip) {
		ColorProcessor cip = ip.duplicate().convertToColorProcessor();
		cip.setLineWidth(10);
		cip.setColor(Color.RED);
		cip.drawLine(this.updensely_left_x, this.updensely_y, this.updensely_right_x, this.updensely_y);
		cip.setColor(Color.GREEN);
		cip.drawLine(this.downdensely_left_x, this.downdensely_y, this.downdensely_right_x, this.downdensely_y);
		return cip;
	}
	
	/**
	 * Paints onto a new white canvas: the band densities in a 200-pixel column at the left, both
	 * cell grids in the middle and, for tall shapes, a color scale at the right. Colors come from
	 * DensityColor.
	 */
	public ImageProcessor getDensityMap()
	{
		// 1 pixel de bord à gauche et en haut
		// 200 pixels de bande de densité
		// 50 pixels entre densité et racine 
		// puis la racine
		// puis 50 encore
		// et pour l'échelle : 10 
		// puis 1 pixel de bord à droite et en bas
		
		int vdensitywidth = 200;
		int scalewidth = 10;
		int externalmargin = 1;
		int internalmargin = 50;
	
		// Example: a shape 300 wide and 600 tall gives a 612 by 602 canvas. Across that is 1 + 200
		// + 50 + 300 + 50 + 10 + 1, and down it is 1 + 600 + 1.
		int sizex = externalmargin + vdensitywidth + internalmargin + this.getWidth() + internalmargin + scalewidth + externalmargin;
		int sizey = externalmargin + this.getHeight() + externalmargin;
		
		ColorProcessor cip = new ColorProcessor(sizex, sizey);
		cip.setColor(DensityColor.setColor(255, 255, 255));
		cip.fill();

		// dessin des cellules de densité
		List<Polygon> upperpolygons = new ArrayList<Polygon>();
		int size = this.upperCompartmentPolygons.size();
		for (int i=0; i<size; i++)
		{
			Polygon2 p = this.upperCompartmentPolygons.get(i);
			int npoints = p.size();
			int [] ptsx = new int[npoints];
			int [] ptsy = new int[npoints];
			for (int j=0; j<npoints; j++)
			{
				Point2 pt = p.getPoint(j);
				// Cells are shifted so that betweencompartments_x1 lands at column 251 and
				// uppercompartment_y at row 1, then rounded by adding 0.5 before truncation. With
				// betweencompartments_x1 = 100, a corner at x = 180 lands at 331.
				ptsx[j] = (int) (pt.getX() - this.betweencompartments_x1 + externalmargin + vdensitywidth + internalmargin + 0.5);
				ptsy[j] = (int) (pt.getY() - this.uppercompartment_y + externalmargin + 0.5);
			}
			Polygon polygon = new Polygon(ptsx, ptsy, npoints);
			upperpolygons.add(polygon);
			// Cell i takes its color from the density at the same index. This works because
			// setUpperCompartmentDensities appends the polygons and the densities in step.
			cip.setColor(DensityColor.getColor(this.upperCompartmentDensities.get(i)));
			cip.fillPolygon(polygon);
		}

		// Downer cells use the same offsets as the upper cells, so both grids line up on one
		// canvas.
		List<Polygon> downerpolygons = new ArrayList<Polygon>();
		size = this.downerCompartmentPolygons.size();
		for (int i=0; i<size; i++)
		{
			Polygon2 p = this.downerCompartmentPolygons.get(i);
			int npoints = p.size();
			int [] ptsx = new int[npoints];
			int [] ptsy = new int[npoints];
			for (int j=0; j<npoints; j++)
			{
				Point2 pt = p.getPoint(j);
				ptsx[j] = (int) (pt.getX() - this.betweencompartments_x1 + externalmargin + vdensitywidth + internalmargin + 0.5);
				ptsy[j] = (int) (pt.getY() - this.uppercompartment_y + externalmargin + 0.5);
			}
			Polygon polygon = new Polygon(ptsx, ptsy, npoints);
			downerpolygons.add(polygon);
			cip.setColor(DensityColor.getColor(this.downerCompartmentDensities.get(i)));
			cip.fillPolygon(polygon);
		}
		
		// dessin de la bande de densité
		int dh = this.bandHeight;
		int x0 = externalmargin;
		int  y0 = externalmargin;
		size = this.bandDensities.size();
		
		int [] ptsx = new int[4];
		ptsx[0]=x0;
		ptsx[1]=x0+vdensitywidth;
		ptsx[2]=x0+vdensitywidth;
		ptsx[3]=x0;
		int [] ptsy = new int[4];
		// Every band but the last is drawn bandHeight rows tall, starting at the top; the last one
		// stretches to the bottom. With no band the column stays blank.
		for (int n=0; n<size-1; n++, y0+=dh)
		{
			ptsy[0]=y0;
			ptsy[1]=y0;
			ptsy[2]=y0+dh;
			ptsy[3]=y0+dh;
			cip.setColor(DensityColor.getColor(this.bandDensities.get(n)));
			cip.fillPolygon(new Polygon(ptsx,ptsy,4));
		}
		if (size > 0)
		{
			cip.setColor(DensityColor.getColor(this.bandDensities.get(size-1)));
			ptsy[0]=y0;
			ptsy[1]=y0;
			ptsy[2]=externalmargin+this.getHeight();
			ptsy[3]=externalmargin+this.getHeight();
			cip.fillPolygon(new Polygon(ptsx,ptsy,4));
		}
		
		// dessin de l'échelle de couleurs
		dh = this.getHeight() / 256;
		if (dh > 1)
		{
			x0 = externalmargin + vdensitywidth + internalmargin + this.getWidth() + internalmargin;
			y0 = externalmargin;
	
			ptsx[0]=x0;
			ptsx[1]=x0+scalewidth;
			ptsx[2]=x0+scalewidth;
			ptsx[3]=x0;
			for (int n=0; n<255; n++, y0+=dh)
			{
				ptsy[0]=y0;
				ptsy[1]=y0;
				ptsy[2]=y0+dh;
				ptsy[3]=y0+dh;
				cip.setColor(DensityColor.getColor(255-n));
				cip.fillPolygon(new Polygon(ptsx,ptsy,4));
			}
			cip.setColor(DensityColor.getColor(0));
			ptsy[0]=y0;
			ptsy[1]=y0;
			ptsy[2]=externalmargin+this.getHeight();
			ptsy[3]=externalmargin+this.getHeight();
			cip.fillPolygon(new Polygon(ptsx,ptsy,4));
		}
		return cip;
	}

	/**
	 * Both terms come from setAreas, so the sum is the trapezoid plus the rectangle.
	 */
	public double getArea() {
		return this.uppercompartment_area + this.downercompartment_area;
	}
	
	public int getBetweenCompartmentsX1() {
		return this.betweencompartments_x1;
	}

	public int getBetweenCompartmentsX2() {
		return this.betweencompartments_x2;
	}

	public int getBetweenCompartmentsY() {
		return this.betweencompartments_y;
	}

	
	public double getDownerCompartmentDensity() {
		return this.downercompartment_density;
	}

	public double getDownerCompartmentHeight() {
		return this.downercompartment_y - this.betweencompartments_y;
	}

	public double getDownerCompartmentWidth() {
		return this.downercompartment_x2 - this.downercompartment_x1;
	}
	
	public int getDownerCompartmentX1() {
		return this.downercompartment_x1;
	}

	public int getDownerCompartmentX2() {
		return this.downercompartment_x2;
	}

	public int getDownerCompartmentY() {
		return this.downercompartment_y;
	}
	
	public int getBottomLeftX() {
		return this.bottomleft_x;
	}

	public int getBottomLeftY() {
		return this.bottomleft_y;
	}

	public int getBottomRightX() {
		return this.bottomright_x;
	}

	public int getBottomRightY() {
		return this.bottomright_y;
	}

	/**
	 * The left and right getters both return updensely_y, since the row is horizontal.
	 */
	public int getDenselyLeftX() {
		return this.updensely_left_x;
	}
	public int getDenselyLeftY() {
		return this.updensely_y;
	}

	public int getDenselyRightX() {
		return this.updensely_right_x;
	}
	public int getDenselyRightY() {
		return this.updensely_y;
	}
	
	public int getInsideRootArea() {
		return this.insideRootArea;
	}
	
	public int getOutsideRootArea() {
		return this.outsideRootArea;
	}

	/**
	 * Spans from the top-edge row to top_y, because setLandmarks(ip, int) sets downercompartment_y
	 * to top_y.
	 */
	public int getHeight() {
		return this.downercompartment_y - this.uppercompartment_y;
	}

	public int getLeftX() {
		return this.left_x;
	}

	public int getLeftY() {
		return this.left_y;
	}

	public boolean getReachedBottomEdge() {
		return this.ReachedBottomEdge;
		}

	public boolean getReachedLeftEdge() {
		return this.ReachedLeftEdge;
	}

	public boolean getReachedRightEdge() {
		return this.ReachedRightEdge;
	}

	public int getRightX() {
		return this.right_x;
	}

	public int getRightY() {
		return this.right_y;
	}
	
	public double getUpperCompartmentAngle() {
		return this.uppercompartment_angle;
	}

	public double getUpperCompartmentDensity() {
		return this.uppercompartment_density;
	}

	/**
	 * Each midpoint uses integer division before the subtraction, so the result is whole. Corners
	 * 100 and 201 give 150, shared edge 80 and 261 gives 170, and the offset is -20.
	 */
	public double getUpperCompartmentOffset() {
		return (this.uppercompartment_x2 + this.uppercompartment_x1)/2 - (this.betweencompartments_x2 + this.betweencompartments_x1) / 2;
	}

	public double getUpperCompartmentHeight() {
		return this.betweencompartments_y - this.uppercompartment_y;
	}

	public double getUpperCompartmentWidth() {
		return this.uppercompartment_x2 - this.uppercompartment_x1;
	}

	/**
	 * Returns the downer width. It is already an int difference, so the rounding leaves it
	 * unchanged.
	 */
	public int getWidth() {
		return (int) (this.getDownerCompartmentWidth() + 0.5);
	}

	public int getUpperCompartmentX1() {
		return this.uppercompartment_x1;
	}

	public int getUpperCompartmentX2() {
		return this.uppercompartment_x2;
	}

	public int getUpperCompartmentY() {
		return this.uppercompartment_y;
	}

	/**
	 * Returns the field itself, not a copy, so changes made by the caller show up in getDensityMap
	 * and the ToString methods.
	 */
	public List<Double> getBandDensities()
	{
		return this.bandDensities;
	}
	
	public List<Double> getDownerCompartmentDensities()
	{
		return this.downerCompartmentDensities;
	}
	
	public List<Double> getUpperCompartmentDensities()
	{
		return this.upperCompartmentDensities;
	}
	
	/**
	 * Each value is rounded to 5 decimals and followed by a space, a semicolon and a space. For
	 * example, 0.1234567 becomes 12345.67 + 0.5, truncates to 12346, and prints as 0.12346. An
	 * empty list gives an empty string.
	 */
	public String BandDensitiesToString()
	{
		int size = this.bandDensities.size();
		String str = "";
		for (int i=0; i<size; i++)
		{
			str += (int) (100000.0 * this.bandDensities.get(i) + 0.5) / 100000.0 + " ; ";
		}
		return str;
	}
	
	public String DownerCompartmentDensitiesToString()
	{
		int size = this.downerCompartmentDensities.size();
		String str = "";
		for (int i=0; i<size; i++)
		{
			str += (int) (100000.0 * this.downerCompartmentDensities.get(i)+ 0.5) / 100000.0 + " ; ";
		}
		return str;
	}
	
	public String UpperCompartmentDensitiesToString()
	{
		int size = this.upperCompartmentDensities.size();
		String str = "";
		for (int i=0; i<size; i++)
		{
			str += (int) (100000.0 * this.upperCompartmentDensities.get(i)+ 0.5) / 100000.0 + " ; ";
		}
		return str;
	}

	/**
	 * Span from the leftmost to the rightmost root pixel, without the +1 that wlarger uses. Rows
	 * with no root have both ends at -1 and give 0.
	 */
	private int getHorizontalWidth(int i) {
		return this.horizontalWMax[i] - this.horizontalWMin[i];
	}
	
	/**
	 * The angle from Mathematics.getUnsignedAngle over two segments: from the bottom-left corner
	 * to the left end of the updensely row, and from the bottom-right corner to its right end.
	 */
	public double getDensityBasedAngle(ImageProcessor ip)
	{
		return Mathematics.getUnsignedAngle(this.bottomleft_x,this.bottomleft_y,this.updensely_left_x,this.updensely_y,this.bottomright_x,this.bottomright_y,this.updensely_right_x,this.updensely_y);
	}

	// angle médian calculé à partir des extrémités gauche et droite de chaque ligne, jusqu'à percent % de la hauteur
	public double getMedianAngle(int percent, ImageProcessor ip)
	{
		// Rows run from 10 past bottomleft_y to percent of the way toward top_y, rounded. With
		// bottomleft_y 50, top_y 850 and percent 50, hmax is 450, and rows 60 to 450 give 391
		// angles.
		int hmin = this.bottomleft_y;
		int hmax = (int) (this.bottomleft_y + percent * (this.top_y - this.bottomleft_y)/100.0 + 0.5);
		ArrayList<Double> angles = new ArrayList<Double>();
		int width = ip.getWidth();
		int endleft_x = 0;
		int endleft_y = 0;
		int endright_x = 0;
		int endright_y = 0;
		for (int h = hmin+10; h <= hmax; h++)
		{
			for (int w = 0; w < width; w++)
				if (ip.get(w,h) > 0)
				{
					endleft_x = w;
					endleft_y = h;
					w = width;
				}
			for (int w = width - 1; w > 0; w--)
				if (ip.get(w,h) > 0)
				{
					endright_x = w;
					endright_y = h;
					w = 0;
				}
			// A row with no root pixel reuses the ends found on the previous row, or 0 before any
			// row has had a hit.
			angles.add(Mathematics.getUnsignedAngle(this.bottomleft_x,this.bottomleft_y,endleft_x,endleft_y,this.bottomright_x,this.bottomright_y,endright_x,endright_y));
		}
		// Index size/2 picks the upper of the two middle values when the count is even. If hmax is
		// below hmin + 10 the list is empty and get throws IndexOutOfBoundsException.
		Collections.sort(angles);
		return angles.get(angles.size()/2);
	}
	
	/**
	 * Same construction as getDensityBasedAngle, but toward the leftmost and rightmost root
	 * points.
	 */
	public double getLateralAngle(ImageProcessor ip)
	{
		return Mathematics.getUnsignedAngle(this.bottomleft_x,this.bottomleft_y,this.left_x,this.left_y,this.bottomright_x,this.bottomright_y,this.right_x,this.right_y);	
	}
	
	/**
	 * A point counts as root only when the whole mask window around it lies inside the image and
	 * every position the mask marks holds a nonzero pixel. A single zero under the mask rejects
	 * the point.
	 */
	private boolean isRoot(ImageProcessor ip, int i, int j)
	{

		int xmin = i - this.mask_radius;
		int xmax = i + this.mask_radius;
		int ymin = j - this.mask_radius;
		int ymax = j + this.mask_radius;

		int height = ip.getHeight();
		int width = ip.getWidth();
		
		// With radius 3, this rejects any point within 3 pixels of a border.
		if ((xmin < 0) || (xmax >= width) || (ymin < 0) || (ymax >= height))
			return false;

		// The mask is indexed [column][row] from the window's top-left corner, so imask and jmask
		// run from 0 to 2 * mask_radius alongside x and y.
		for (int y = ymin, jmask = 0; y <= ymax; y++, jmask++)
			for (int x = xmin, imask = 0; x <= xmax; x++, imask++)
				if ((this.mask[imask][jmask]) && (ip.get(x, y) == 0))
					return false;

		return true;
	}

	/**
	 * Derives the compartment sizes from the corner fields. It then counts each root pixel in rows
	 * uppercompartment_y to downercompartment_y, across the full width, as inside or outside the
	 * outline. setLandmarks(ip) calls it after each run so that the counts score that run.
	 */
	private void setAreas(ImageProcessor ip)
	{
		int d2 = this.uppercompartment_x2 - this.uppercompartment_x1;
		this.uppercompartment_width = this.betweencompartments_x2 - this.betweencompartments_x1;
		this.uppercompartment_height = this.betweencompartments_y - this.uppercompartment_y;
		// Trapezoid area with the betweencompartments width as one base. A top 100 wide, a shared
		// edge 180 wide and 200 rows give (180 + 100) * 200 / 2 = 28000.
		this.uppercompartment_area = (double) (this.uppercompartment_width + d2) * this.uppercompartment_height / 2;

		this.downercompartment_width = this.betweencompartments_x2 - this.betweencompartments_x1;
		this.downercompartment_height = this.downercompartment_y - this.betweencompartments_y;
		this.downercompartment_area = (double) this.downercompartment_width * this.downercompartment_height;

		List<Point2> pts = new ArrayList<Point2>();
		// When the top corners coincide or cross, only one top vertex is used, so the outline
		// becomes a pentagon instead of a hexagon.
		if (this.uppercompartment_x1 < this.uppercompartment_x2)
		{
			pts.add(new Point2(this.uppercompartment_x1,this.uppercompartment_y));
			pts.add(new Point2(this.uppercompartment_x2,this.uppercompartment_y));
		}
		else
		{
			pts.add(new Point2(this.uppercompartment_x1,this.uppercompartment_y));
		}
		pts.add(new Point2(this.betweencompartments_x2,this.betweencompartments_y));
		pts.add(new Point2(this.downercompartment_x2,this.downercompartment_y));
		pts.add(new Point2(this.downercompartment_x1,this.downercompartment_y));
		pts.add(new Point2(this.betweencompartments_x1,this.betweencompartments_y));
		Polygon2 polygon = new Polygon2(pts);
		
		int h, w;
		this.insideRootArea = 0;
		this.outsideRootArea = 0;
		int width = ip.getWidth();
		for (h = this.uppercompartment_y; h<=this.downercompartment_y; h++)
		{
			for (w = 0; w<width; w++)
			{
				if (ip.get(w,h) > 0)
				{
					Point2 pt = new Point2(w,h);
					if (polygon.contains(pt))
						this.insideRootArea ++;
					else
						this.outsideRootArea++;
				}
			}
		}
	}
	
	/**
	 * Walks down from uppercompartment_y in bands of bandheight rows. Each band's density is its
	 * root pixel count over the area of the part of the outline that lies in those rows, and
	 * bandDensities is filled from top to bottom.
	 */
	private void setBandDensities(ImageProcessor ip, int bandheight)
	{
		int height = ip.getHeight();
		int width = ip.getWidth();
		
		int h0 = this.uppercompartment_y;
		int h1 = h0 + bandheight;
		int h;
		// A band is measured only if it ends before the last image row. A band that reaches past
		// downercompartment_y is cut there, and h1 is set to height to end the loop. With
		// uppercompartment_y 50, bandheight 100 and downercompartment_y 700 in a 1000-row image,
		// bands start at 50, 150, ..., 650, and the seventh is cut at 700.
		while (h1 < height)
		{
			// The count includes every root pixel in the band's rows across the full width,
			// including pixels outside the outline. It uses the original h1 even when the outline
			// is cut short.
			int cpt = 0;
			for (h=h0; h<h1; h++)
				for (int w=0; w<width; w++)
					if (ip.get(w,h) > 0)
						cpt++;
			Polygon2 polygon = null;
			// Bands that start below the shared row are rectangles between the betweencompartments
			// x values.
			if (h0 > this.betweencompartments_y)
			{
				if (h1 <= this.downercompartment_y)
				{
					List <Point2> pts = new ArrayList<Point2>();
					pts.add(new Point2(this.betweencompartments_x1,h0));
					pts.add(new Point2(this.betweencompartments_x2,h0));
					pts.add(new Point2(this.betweencompartments_x2,h1));
					pts.add(new Point2(this.betweencompartments_x1,h1));
					polygon = new Polygon2(pts);
				}
				else
				{
					List <Point2> pts = new ArrayList<Point2>();
					pts.add(new Point2(this.betweencompartments_x1,h0));
					pts.add(new Point2(this.betweencompartments_x2,h0));
					pts.add(new Point2(this.betweencompartments_x2,this.downercompartment_y));
					pts.add(new Point2(this.betweencompartments_x1,this.downercompartment_y));
					polygon = new Polygon2(pts);
					h1 = height;
				}
			}
			else
			{
				// Bands entirely in the upper compartment are slices of the trapezoid. Their side
				// x values are interpolated along each side. With the top left at 100 and the
				// shared left at 80, a band starting a quarter of the way down has its left x at
				// 100 + 0.25 * (80 - 100) = 95.
				if (h1 <= this.betweencompartments_y)
				{
					double leftdownx = this.uppercompartment_x1 + (h0 - this.uppercompartment_y)/(double)(this.betweencompartments_y - this.uppercompartment_y) * (this.betweencompartments_x1 - this.uppercompartment_x1);
					double rightdownx = this.uppercompartment_x2 + (h0 - this.uppercompartment_y)/(double)(this.betweencompartments_y - this.uppercompartment_y) * (this.betweencompartments_x2 - this.uppercompartment_x2);					
					double leftupx = this.uppercompartment_x1 + (h1 - this.uppercompartment_y)/(double)(this.betweencompartments_y - this.uppercompartment_y) * (this.betweencompartments_x1 - this.uppercompartment_x1);
					double rightupx = this.uppercompartment_x2 + (h1 - this.uppercompartment_y)/(double)(this.betweencompartments_y - this.uppercompartment_y) * (this.betweencompartments_x2 - this.uppercompartment_x2);					
					List <Point2> pts = new ArrayList<Point2>();
					pts.add(new Point2(leftdownx,h0));
					pts.add(new Point2(rightdownx,h0));
					pts.add(new Point2(rightupx,h1));
					pts.add(new Point2(leftupx,h1));
					polygon = new Polygon2(pts);
				}
				else
				{
					// A band that crosses the shared row becomes a hexagon. It runs from its top
					// slice, through the betweencompartments corners, down the rectangle to h1, or
					// to downercompartment_y when that comes first, which also ends the walk.
					if (h1 <= this.downercompartment_y)
					{
						double leftdownx = this.uppercompartment_x1 + (h0 - this.uppercompartment_y)/(double)(this.betweencompartments_y - this.uppercompartment_y) * (this.betweencompartments_x1 - this.uppercompartment_x1);
						double rightdownx = this.uppercompartment_x2 + (h0 - this.uppercompartment_y)/(double)(this.betweencompartments_y - this.uppercompartment_y) * (this.betweencompartments_x2 - this.uppercompartment_x2);					
						List <Point2> pts = new ArrayList<Point2>();
						pts.add(new Point2(leftdownx,h0));
						pts.add(new Point2(rightdownx,h0));
						pts.add(new Point2(this.betweencompartments_x2,this.betweencompartments_y));
						pts.add(new Point2(this.downercompartment_x2,h1));
						pts.add(new Point2(this.downercompartment_x1,h1));
						pts.add(new Point2(this.betweencompartments_x1,this.betweencompartments_y));
						polygon = new Polygon2(pts);
					}
					else
					{
						double leftdownx = this.uppercompartment_x1 + (h0 - this.uppercompartment_y)/(double)(this.betweencompartments_y - this.uppercompartment_y) * (this.betweencompartments_x1 - this.uppercompartment_x1);
						double rightdownx = this.uppercompartment_x2 + (h0 - this.uppercompartment_y)/(double)(this.betweencompartments_y - this.uppercompartment_y) * (this.betweencompartments_x2 - this.uppercompartment_x2);					
						List <Point2> pts = new ArrayList<Point2>();
						pts.add(new Point2(leftdownx,h0));
						pts.add(new Point2(rightdownx,h0));
						pts.add(new Point2(this.betweencompartments_x2,this.betweencompartments_y));
						pts.add(new Point2(this.downercompartment_x2,this.downercompartment_y));
						pts.add(new Point2(this.downercompartment_x1,this.downercompartment_y));
						pts.add(new Point2(this.betweencompartments_x1,this.betweencompartments_y));
						polygon = new Polygon2(pts);
						h1 = height;
					}
				}
			}
			// An outline with an area of 1 or less records 0 instead of dividing.
			double area = Math.abs(polygon.getArea());
			if (area > 1)
			{
				Double d = Double.valueOf(cpt / area);
				this.bandDensities.add(d);
			}
			else
			{
				Double d = Double.valueOf(0);
				this.bandDensities.add(d);
			}
			h0 = h1;
			h1 = h0 + bandheight;
		}
	}
	
	/**
	 * Splits the rectangle under the shared row into matrixsizei by matrixsizej equal cells. The
	 * cells are appended row by row to both a local list and downerCompartmentPolygons, and one
	 * density per cell is stored in the same order.
	 */
	private void setDownerCompartmentDensities(ImageProcessor ip, int matrixsizei, int matrixsizej)
	{
		// constitution des cellules
		List<Polygon2> polygons = new ArrayList<Polygon2>();
		double [] downerx = new double[matrixsizei+1];
		double [] downery = new double[matrixsizej+1];
		int p, q;

		// delta_x position x
		double dx = (double) (this.betweencompartments_x2 - this.betweencompartments_x1) / matrixsizei;
		// Boundaries are doubles, so cells need not fall on whole pixels. A width of 180 split
		// into 4 gives offsets 0, 45, 90, 135 and 180.
		for (p=0; p<=matrixsizei; p++)
			downerx[p] = this.betweencompartments_x1 + p * dx;

		// delta_y position y
		double dy = (double) (this.downercompartment_y - this.betweencompartments_y) / matrixsizej;
		for (q=0; q<=matrixsizej; q++)
			downery[q] = this.betweencompartments_y + q * dy;

		// constitution des polygons de densité
		for (q=0; q<matrixsizej; q++)
			for (p=0; p<matrixsizei; p++)
			{
				List<Point2> pts = new ArrayList<Point2>();
				pts.add(new Point2(downerx[p], downery[q]));
				pts.add(new Point2(downerx[p+1], downery[q]));
				pts.add(new Point2(downerx[p+1], downery[q+1]));
				pts.add(new Point2(downerx[p], downery[q+1]));
				Polygon2 polygon = new Polygon2(pts);
				this.downerCompartmentPolygons.add(polygon);
				polygons.add(polygon);
			}
		
		int npoly = polygons.size();
		int [] cpt = new int[npoly];
		for (int n=0; n<npoly; n++)
			cpt[n] = 0;
		int h, w;
		int width = ip.getWidth();
		// Rows start one past betweencompartments_y because setUpperCompartmentDensities already
		// scans that row.
		for (h = this.betweencompartments_y+1; h<=this.downercompartment_y; h++)
		{
			for (w = 0; w<width; w++)
			{
				if (ip.get(w,h) > 0)
				{
					Point2 pt = new Point2(w,h);
					// Each pixel goes to the first cell whose contains accepts it. Setting n to
					// npoly ends the search, so a pixel is counted in at most one cell.
					for (int n=0; n<npoly; n++)
					{
						if (polygons.get(n).contains(pt))
						{
							cpt[n]++;
							n = npoly;
						}
					}
				}
			}
		}
		// Cells with an area of 1 or less record 0, so the list still holds one entry per cell.
		for (int n=0; n<npoly; n++)
		{
			double a = Math.abs(polygons.get(n).getArea());
			if (a > 1)
				this.downerCompartmentDensities.add(Double.valueOf(cpt[n] / a));
			else
				this.downerCompartmentDensities.add(Double.valueOf(0));
		}
	}
	
	/**
	 * Builds the same kind of grid over the trapezoid. The top and bottom rows of grid points are
	 * evenly spaced along the top edge and along the shared edge. Inner points lie on straight
	 * lines joining matching top and bottom points.
	 */
	private void setUpperCompartmentDensities(ImageProcessor ip, int matrixsizei, int matrixsizej)
	{
		// constitution des cellules
		List<Polygon2> polygons = new ArrayList<Polygon2>();
		double [][] upperx = new double[matrixsizei+1][matrixsizej+1];
		double [][] uppery = new double[matrixsizei+1][matrixsizej+1];
		int p, q;

		// delta_x position x
		double upper_dx = (double) (this.uppercompartment_x2 - this.uppercompartment_x1) / matrixsizei;
		double between_dx = (double) (this.betweencompartments_x2 - this.betweencompartments_x1) / matrixsizei;
		// Example with matrixsizei = 2: a top edge from 100 to 200 gives 100, 150 and 200, and a
		// shared edge from 80 to 260 gives 80, 170 and 260.
		for (p=0; p<=matrixsizei; p++)
		{
			upperx[p][0] = this.uppercompartment_x1 + p * upper_dx;
			uppery[p][0] = this.uppercompartment_y;
			upperx[p][matrixsizej] = this.betweencompartments_x1 + p * between_dx;
			uppery[p][matrixsizej] = this.betweencompartments_y;
		}
		
		// Each column is filled by linear interpolation from its top point to its bottom point,
		// with equal steps in y. Rows 0 and matrixsizej are rewritten with the values they already
		// held.
		for (p=0; p<=matrixsizei; p++)
		{
			double dx = (upperx[p][matrixsizej] - upperx[p][0])/ matrixsizej;
			double dy = (double) (this.betweencompartments_y - this.uppercompartment_y)/ matrixsizej;
			for (q=0; q<=matrixsizej; q++)
			{
				upperx[p][q] = upperx[p][0] + q * dx;
				uppery[p][q] = this.uppercompartment_y + q * dy;
			}
		}

		// constitution des polygons de densité
		for (q=0; q<matrixsizej; q++)
			for (p=0; p<matrixsizei; p++)
			{
				// The cell index is q * matrixsizei + p, the order that getDensityMap and
				// upperCompartmentDensities share.
				List<Point2> pts = new ArrayList<Point2>();
				pts.add(new Point2(upperx[p][q], uppery[p][q]));
				pts.add(new Point2(upperx[p+1][q], uppery[p+1][q]));
				pts.add(new Point2(upperx[p+1][q+1], uppery[p+1][q+1]));
				pts.add(new Point2(upperx[p][q+1], uppery[p][q+1]));
				Polygon2 polygon = new Polygon2(pts);
				this.upperCompartmentPolygons.add(polygon);
				polygons.add(polygon);
			}
		
		int npoly = polygons.size();
		int [] cpt = new int[npoly];
		for (int n=0; n<npoly; n++)
			cpt[n] = 0;
		int h, w;
		int width = ip.getWidth();
		// Both uppercompartment_y and betweencompartments_y are included here; the downer count
		// starts after the shared row.
		for (h = this.uppercompartment_y; h<=this.betweencompartments_y; h++)
		{
			for (w = 0; w<width; w++)
			{
				if (ip.get(w,h) > 0)
				{
					Point2 pt = new Point2(w,h);
					for (int n=0; n<npoly; n++)
					{
						if (polygons.get(n).contains(pt))
						{
							cpt[n]++;
							n = npoly;
						}
					}
				}
			}
		}
		for (int n=0; n<npoly; n++)
		{
			double a = Math.abs(polygons.get(n).getArea());
			if (a > 1)
				this.upperCompartmentDensities.add(Double.valueOf(cpt[n] / a));
			else
				this.upperCompartmentDensities.add(Double.valueOf(0));
		}
	}

	/**
	 * For each row from the first to the last that holds a root pixel, records the leftmost and
	 * rightmost root columns and the share of root pixels between them. It then blends that share
	 * with the row's width in two ways.
	 */
	private void setHorizontalDensities(ImageProcessor ip)
	{
		int height = ip.getHeight();
		int width = ip.getWidth();
		
		// If no pixel is found, hmin stays at height. Pushing h and w past their limits ends both
		// loops at the first hit.
		int hmin = height;
		int h = 0;
		int hmax = 0;
		for (h=0; h<height; h++)
			for (int w=0; w<width; w++)
				if (ip.get(w,h) > 0)
				{
					hmin = h;
					h = height;
					w = width;
				}
		this.horizontalHMin = hmin;
		hmax = hmin;
		// The bottom scan stops at hmin, so hmax is never below hmin and the arrays always have at
		// least one entry.
		for (h=height-1; h>=hmin; h--)
			for (int w=0; w<width; w++)
				if (ip.get(w,h) > 0)
				{
					hmax = h;
					h = 0;
					w = width;
				}
		
		this.horizontalDensities = new double[hmax-hmin+1];
		this.horizontalDensities2 = new double[hmax-hmin+1];
		this.horizontalWMin = new int[hmax-hmin+1];
		this.horizontalWMax = new int[hmax-hmin+1];

		int wmin = 0;
		int wmax = 0;
		int nroot = 0;
		int nback = 0;
		int wlarger = 0;
		for (h=hmin; h<=hmax; h++)
		{
			wmin = -1;
			for (int w=0; w<width; w++)
				if (ip.get(w,h) > 0)
				{
					wmin = w;
					w = width;
				}
			wmax = -1;
			for (int w=width-1; w>=wmin; w--)
				if (ip.get(w,h) > 0)
				{
					wmax = w;
					w = 0;
				}
			if (wmin > -1)
			{
				int l = wmax - wmin + 1;
				if (l > wlarger)
					wlarger = l;
				nroot = 0;
				nback = 0;
				for (int w=wmin; w<=wmax; w++)
				{
					if (ip.get(w,h) > 0)
						nroot++;
					else
						nback++;
				}
				// Share of root pixels across the span wmin..wmax, both ends included. For
				// example, 30 root pixels over a 40-pixel span give 0.75.
				this.horizontalDensities[h-hmin] = (double) nroot / (nroot + nback);
				this.horizontalWMin[h-hmin] = wmin;
				this.horizontalWMax[h-hmin] = wmax;
			}
			else
			{
				this.horizontalDensities[h-hmin] = 0.0;
				this.horizontalWMin[h-hmin] = -1;
				this.horizontalWMax[h-hmin] = -1;
			}
		}
		
		// For rows with a positive share, horizontalDensities2 becomes the harmonic mean of the
		// share and the row width over the widest span. horizontalDensities changes only for rows
		// narrower than 300 pixels, where it takes the harmonic mean with width / 300, which
		// lowers narrow rows.
		for (h=hmin; h<=hmax; h++)
		{
			double d = this.horizontalDensities[h-hmin];
			this.horizontalDensities2[h-hmin] = d;
			if (d > 0)
			{
				double size;
				// Example: a share of 0.8 and a width of 100 give size 0.333 and 2 * 0.8 * 0.333 /
				// 1.133 = 0.47.
				if (this.getHorizontalWidth(h-hmin) < 300)
				{
					size = this.getHorizontalWidth(h-hmin) / 300.0;
					this.horizontalDensities[h-hmin] = 2 * d * size/(d + size);
				}
				size = (double) this.getHorizontalWidth(h-hmin)  / wlarger;
				this.horizontalDensities2[h-hmin] = 2 * d * size/(d + size);
			}
		}
	}

	/**
	 * Runs landmark detection with both width blends. The first run's results are copied because
	 * the second run overwrites the same fields; the better-scoring run is then restored, bottom
	 * corners and lower dense row included. The extreme points are the same in both runs.
	 */
	private void setLandmarks(ImageProcessor ip)
	{
		this.setLandmarks(ip, RootBox.HarmonicMeanFromReducedWidth);
		this.setAreas(ip);
		
		int denselyx1_1 = this.updensely_left_x;
		int denselyx2_1 = this.updensely_right_x;
		int updenselyy_1 = this.updensely_y;

		int upx1_1 = this.uppercompartment_x1;
		int upx2_1 = this.uppercompartment_x2;
		int upy_1 = this.uppercompartment_y;

		int midx1_1 = this.betweencompartments_x1;
		int midx2_1 = this.betweencompartments_x2;
		int midy_1 = this.betweencompartments_y;
		
		int downx1_1 = this.downercompartment_x1;
		int downx2_1 = this.downercompartment_x2;
		int downy_1 = this.downercompartment_y;
		
		int in_1 = this.insideRootArea;
		int out_1 = this.outsideRootArea;

		int upwidth_1 = this.uppercompartment_width;
		int upheight_1 = this.uppercompartment_height;
		double uparea_1 = this.uppercompartment_area;

		int downwidth_1 = this.downercompartment_width;
		int downheight_1 = this.downercompartment_height;
		double downarea_1 = this.downercompartment_area;

		this.setLandmarks(ip, RootBox.HarmonicMeanFromGreatestWidth);
		this.setAreas(ip);
		
		int denselyx1_2 = this.updensely_left_x;
		int denselyx2_2 = this.updensely_right_x;
		int updenselyy_2 = this.updensely_y;

		int upx1_2 = this.uppercompartment_x1;
		int upx2_2 = this.uppercompartment_x2;
		int upy_2 = this.uppercompartment_y;

		int midx1_2 = this.betweencompartments_x1;
		int midx2_2 = this.betweencompartments_x2;
		int midy_2 = this.betweencompartments_y;
		
		int downx1_2 = this.downercompartment_x1;
		int downx2_2 = this.downercompartment_x2;
		int downy_2 = this.downercompartment_y;
		
		int in_2 = this.insideRootArea;
		int out_2 = this.outsideRootArea;
		
		int upwidth_2 = this.uppercompartment_width;
		int upheight_2 = this.uppercompartment_height;
		double uparea_2 = this.uppercompartment_area;

		int downwidth_2 = this.downercompartment_width;
		int downheight_2 = this.downercompartment_height;
		double downarea_2 = this.downercompartment_area;
		
		// calcul de la variante qui nous semble la meilleure
		// pixels de racine dans le polygone / total des pixels de racine
		double rat1_1 = (double) in_1 / (in_1 + out_1);
		// largeur de la zone dense / largeur de la bbox
		double rat2_1 = 0;
		// The smaller of the downer width and the left-to-right extent is divided by the larger,
		// so the ratio is at most 1 whichever is wider.
		if (downwidth_1 < this.right_x - this.left_x)
			rat2_1 = (double) downwidth_1 / (this.right_x - this.left_x);
		else
			rat2_1 = (double) (this.right_x - this.left_x) / downwidth_1;
		
		// Harmonic mean of the two ratios. Containment 0.9 and width 0.6 give 2 * 0.54 / 1.5 =
		// 0.72, so a low value on either side pulls the score down.
		double hamean1 = 2 * rat1_1 * rat2_1 / (rat1_1 + rat2_1);

		// pixels de racine dans le polygone / total des pixels de racine
		double rat1_2 = (double) in_2 / (in_2 + out_2);
		// largeur de la zone dense / largeur de la bbox
		double rat2_2;
		if (downwidth_2 < this.right_x - this.left_x)
			rat2_2 = (double) downwidth_2 / (this.right_x - this.left_x);
		else
			rat2_2 = (double) (this.right_x - this.left_x) / downwidth_2;

		double hamean2 = 2 * rat1_2 * rat2_2 / (rat1_2 + rat2_2);
		
		// Prints both runs' ratios and scores, and which run won, to standard output.
		System.out.println("setLandmarks :");
		System.out.println("   ->  (in vs out) (1) :"+rat1_1+"  ("+in_1+"/"+(in_1+out_1)+") "+" (2) :"+rat1_2+"  ("+in_2+"/"+(in_2+out_2)+")");
		System.out.println("   ->  width (1) :"+rat2_1+"  ("+downwidth_1+"<>"+(this.right_x-this.left_x)+")  (2) :"+rat2_2+"  ("+downwidth_2+"/"+(this.right_x-this.left_x)+")");
		System.out.println("   ->  harmonc (1) :"+hamean1+"   (2) :"+hamean2);
		if (hamean1 > hamean2)
			System.out.println("   ->  (1)");
		else
			System.out.println("   ->  (2)");
		
		// Run 1 wins only with a strictly higher score; a tie keeps run 2.
		if (hamean1 > hamean2)
		{
			this.updensely_left_x = denselyx1_1;
			this.updensely_right_x = denselyx2_1;
			this.updensely_y = updenselyy_1;

			this.uppercompartment_x1 = upx1_1;
			this.uppercompartment_x2 = upx2_1;
			this.uppercompartment_y = upy_1;
			
			this.betweencompartments_x1 = midx1_1;
			this.betweencompartments_x2 = midx2_1;
			this.betweencompartments_y = midy_1;
			
			this.downercompartment_x1 = downx1_1;
			this.downercompartment_x2 = downx2_1;
			this.downercompartment_y = downy_1;
			
			this.insideRootArea = in_1;
			this.outsideRootArea = out_1;

			this.uppercompartment_width =  upwidth_1;
			this.uppercompartment_height =  upheight_1;
			this.uppercompartment_area =  uparea_1;

			this.downercompartment_width =  downwidth_1;
			this.downercompartment_height =  downheight_1;
			this.downercompartment_area =  downarea_1;

			// Both runs set the bottom corners and the lower dense row on the upper corners.
			this.bottomleft_x = this.downdensely_left_x = upx1_1;
			this.bottomright_x = this.downdensely_right_x = upx2_1;
			this.bottomleft_y = this.bottomright_y = this.downdensely_y = upy_1;
		}
		else
		{
			this.updensely_left_x = denselyx1_2;
			this.updensely_right_x = denselyx2_2;
			this.updensely_y = updenselyy_2;

			this.uppercompartment_x1 = upx1_2;
			this.uppercompartment_x2 = upx2_2;
			this.uppercompartment_y = upy_2;

			this.betweencompartments_x1 = midx1_2;
			this.betweencompartments_x2 = midx2_2;
			this.betweencompartments_y = midy_2;
			
			this.downercompartment_x1 = downx1_2;
			this.downercompartment_x2 = downx2_2;
			this.downercompartment_y = downy_2;
			
			this.insideRootArea = in_2;
			this.outsideRootArea = out_2;

			this.uppercompartment_width =  upwidth_2;
			this.uppercompartment_height =  upheight_2;
			this.uppercompartment_area =  uparea_2;

			this.downercompartment_width =  downwidth_2;
			this.downercompartment_height =  downheight_2;
			this.downercompartment_area =  downarea_2;
		}
	}
	
	/**
	 * One landmark pass. It picks the dense rows from the per-row data and finds the extreme root
	 * points. It then places the shared row where the lines through the top corners and the
	 * updensely row ends reach the extreme columns. harmonic_mean selects which per-row array
	 * picks the updensely row.
	 */
	private void setLandmarks(ImageProcessor ip, int harmonic_mean) {

		int height = ip.getHeight();
		int width = ip.getWidth();

		// début du calcul sur les densités horizontales
		this.setHorizontalDensities(ip);
		// DoubleClustering splits the per-row values into two clusters, and the threshold sits
		// halfway between the top of the lower cluster and the bottom of the higher one. Clusters
		// ending at 0.3 and starting at 0.7 give 0.5.
		DoubleClustering clustering = new DoubleClustering(this.horizontalDensities);
		clustering.make(2);
		DoubleClustering.DCluster lowCluster = clustering.getLowerCluster();
		DoubleClustering.DCluster highCluster = clustering.getGreaterCluster();
		this.densityThreshold = (lowCluster.getMaxValue() + highCluster.getMinValue()) / 2.0; 

		// détermination de la ligne dense la plus étroite
		// dans le premier tiers des lignes
		int ddsize = this.horizontalDensities.length;
		// down_i stays 0 when no dense row is found, and the updensely search below then stops
		// just above index 0.
		int down_i = 0;
		int firstthird = ddsize / 3;
		this.downdensely_y = this.horizontalHMin;
		this.downdensely_left_x = this.horizontalWMin[0];
		this.downdensely_right_x = this.horizontalWMax[0];
		int i;
		int minWidth = Integer.MAX_VALUE;
		// Only the first third of the rows, counted from horizontalHMin, is searched. If no row
		// there is above the threshold, the first root row is kept.
		for (i=0; i<firstthird; i++)
			if (this.horizontalDensities[i] > this.densityThreshold)
			{
				int w = (this.horizontalWMax[i] - this.horizontalWMin[i]);
				if (w < minWidth)
				{
					this.downdensely_left_x = this.horizontalWMin[i];
					this.downdensely_right_x = this.horizontalWMax[i];
					down_i = i;
					this.downdensely_y = i + this.horizontalHMin;
					minWidth = w;
				}
			}
		// au dessus, ligne la plus dense jusqu'au début du dernier tiers
		this.updensely_y = -1;
		double maxDensity = 0;
		if (harmonic_mean == RootBox.HarmonicMeanFromReducedWidth)
		{
			// Searches from index ddsize - firstthird down to just past down_i and keeps a row
			// only when it is strictly denser, so among equal values the largest index wins. If no
			// row has a positive value, updensely_y stays -1 and its x values keep what they
			// already held.
			for (i=ddsize-firstthird; i>down_i; i--)
				if (this.horizontalDensities[i] > maxDensity)
				{
					this.updensely_left_x = this.horizontalWMin[i];
					this.updensely_right_x = this.horizontalWMax[i];
					this.updensely_y = i + this.horizontalHMin;
					maxDensity = this.horizontalDensities[i];
				}
		}
		else
		{
			for (i=ddsize-firstthird; i>down_i; i--)
				if (this.horizontalDensities2[i] > maxDensity)
				{
					this.updensely_left_x = this.horizontalWMin[i];
					this.updensely_right_x = this.horizontalWMax[i];
					this.updensely_y = i + this.horizontalHMin;
					maxDensity = this.horizontalDensities2[i];
				}
		}			
		// Keeps the downdensely ends strictly inside the updensely span. With updensely from 100
		// to 300, a left end at 90 moves to 150 and a right end at 320 moves to 250.
		if (this.downdensely_left_x <= this.updensely_left_x)
			this.downdensely_left_x = this.updensely_left_x + (int) (0.25 * (this.updensely_right_x - this.updensely_left_x));
		if (this.downdensely_right_x >= this.updensely_right_x)
			this.downdensely_right_x = this.updensely_right_x - (int) (0.25 * (this.updensely_right_x - this.updensely_left_x));
		// fin du calcul sur les densités horizontales
		
		this.mask_radius = 3;
		this.mask = DiscreteDisk.getMask(this.mask_radius);

		int w, h;
		// Scans rows from the last one upward and stops at the first isRoot point. The left and
		// right scans below go column by column and take the smallest row in the first column that
		// has a hit.
		for (h = height-1; h > 0; h--)
		for (w = 0; w < width; w++)
			if (this.isRoot(ip, w, h))
			{
				this.top_x = w;
				this.top_y = h;
				h = 0;
				w = width;
			}

		for (w = 0; w < width; w++)
		for (h = 0; h < height; h++)
			if (this.isRoot(ip, w, h))
			{
				this.left_x = w;
				this.left_y = h;
				h = height;
				w = width;
			}

		for (w = width-1; w > 0; w--)
		for (h = 0; h < height; h++)
			if (this.isRoot(ip, w, h))
			{
				this.right_x = w;
				this.right_y = h;
				h = height;
				w = 0;
			}
		
		// début de l'approximation par défaut
		this.bottomleft_x = this.downdensely_left_x;
		this.bottomleft_y = this.downdensely_y;
		
		this.bottomright_x = this.downdensely_right_x;
		this.bottomright_y = this.downdensely_y;
		
		// The top edge of the upper compartment starts on the downdensely row, the same as the
		// bottom corners.
		this.uppercompartment_x1 = this.bottomleft_x;
		this.uppercompartment_x2 = this.bottomright_x;
		this.uppercompartment_y = this.bottomleft_y;

		// slopeleft_y is the row where the line from the top-left corner through the updensely
		// left end reaches left_x. Corner (200, 50), left end (150, 250) and left_x 100 give 50 +
		// 2 * 200 = 450. sloperight_y is found the same way on the right.
		int slopeleft_y = (int) (this.uppercompartment_y + (double) (this.left_x - this.uppercompartment_x1)/(this.updensely_left_x - this.uppercompartment_x1) * (this.updensely_y - this.uppercompartment_y) + 0.5);  
		int sloperight_y = (int) (this.uppercompartment_y + (double) (this.right_x - this.uppercompartment_x2)/(this.updensely_right_x - this.uppercompartment_x2) * (this.updensely_y - this.uppercompartment_y) + 0.5);
		boolean force_left = false;
		// A row at or past top_y would lie beyond the root's last row, so that side falls back to
		// its extreme point's own row.
		if (slopeleft_y >= this.top_y)
		{
			force_left = true;
			slopeleft_y = this.left_y;
		}
		boolean force_right = false;
		if (sloperight_y >= this.top_y)
		{
			force_right = true;
			sloperight_y = this.right_y;
		}
		
		// The shared row takes the larger of the two rows. On the side that supplied that row, x
		// is the extreme column, unless that side was forced; then x is read off its line at that
		// row. The other side's x is always read off its line.
		if (slopeleft_y < sloperight_y)
		{
			if (force_right)
				this.betweencompartments_x2 = (int) (this.uppercompartment_x2 + (double) (sloperight_y - this.uppercompartment_y)/(this.updensely_y - this.uppercompartment_y) * (this.updensely_right_x - this.uppercompartment_x2) + 0.5);  
			else
				this.betweencompartments_x2 = this.right_x;
			this.betweencompartments_x1 = (int) (this.uppercompartment_x1 + (double) (sloperight_y - this.uppercompartment_y)/(this.updensely_y - this.uppercompartment_y) * (this.updensely_left_x - this.uppercompartment_x1) + 0.5);  
			this.betweencompartments_y = sloperight_y;
		}
		else
		{
			if (force_left)
				this.betweencompartments_x1 = (int) (this.uppercompartment_x1 + (double) (slopeleft_y - this.uppercompartment_y)/(this.updensely_y - this.uppercompartment_y) * (this.updensely_left_x - this.uppercompartment_x1) + 0.5);  
			else
				this.betweencompartments_x1 = this.left_x;
			this.betweencompartments_x2 = (int) (this.uppercompartment_x2 + (double) (slopeleft_y - this.uppercompartment_y)/(this.updensely_y - this.uppercompartment_y) * (this.updensely_right_x - this.uppercompartment_x2) + 0.5);  
			this.betweencompartments_y = slopeleft_y;
		}
		
		// The downer compartment reaches from the shared row down to top_y with the same x values.
		this.downercompartment_x1 = this.betweencompartments_x1;
		this.downercompartment_x2 = this.betweencompartments_x2;
		this.downercompartment_y = this.top_y;
	}
	
	/**
	 * Finds the same three extreme points as setLandmarks(ip, int) with a radius-3 disk mask. It
	 * then flags each point that lies within twice the radius of its image border.
	 */
	private void setExtremeRootPoints(ImageProcessor ip) {
		int height = ip.getHeight();
		int width = ip.getWidth();
		this.mask_radius = 3;
		this.mask = DiscreteDisk.getMask(this.mask_radius);
		for (int h = height - 1; h > 0; h--)
			for (int w = 0; w < width; w++)
				if (this.isRoot(ip, w, h)) {
					this.top_x = w;
					this.top_y = h;
					h = 0;
					w = width;
				}
		for (int w = 0; w < width; w++)
			for (int h = 0; h < height; h++)
				if (this.isRoot(ip, w, h)) {
					this.left_x = w;
					this.left_y = h;
					h = height;
					w = width;
				}
		for (int w = width - 1; w > 0; w--)
			for (int h = 0; h < height; h++)
				if (this.isRoot(ip, w, h)) {
					this.right_x = w;
					this.right_y = h;
					h = height;
					w = 0;
				}
		// With radius 3 the margin is 6 pixels, so a 500-wide image flags the right edge when
		// right_x is 494 or more. If no root point exists, the coordinates stay 0, so the left
		// flag is set.
		if (this.top_y >= height - 2 * this.mask_radius)
			this.ReachedBottomEdge = true;
		if (this.left_x <= 2 * this.mask_radius)
			this.ReachedLeftEdge = true;
		if (this.right_x >= width - 2 * this.mask_radius)
			this.ReachedRightEdge = true;
	}

	/**
	 * Computes the two whole-compartment densities, the top edge's offset and the angle between
	 * the compartment sides, all from the fields that setLandmarks left.
	 */
	private void setMeasurements(ImageProcessor ip)
	{
		int h, w;
		int height = ip.getHeight();
		int width = ip.getWidth();
		// The clamp is stored in the field, so the grids and bands built after this call see the
		// clamped row.
		if (this.betweencompartments_y >= height)
			this.betweencompartments_y = height-1;
		int cpt = 0;
		// The upper count takes every root pixel above the shared row across the full image, and
		// the downer count takes every root pixel from that row down. Each is divided by the area
		// from setAreas.
		for (h=0; h<this.betweencompartments_y; h++)
			for (w=0; w<width; w++)
				if (ip.get(w,h) > 0)
					cpt++;
		this.uppercompartment_density = cpt / this.uppercompartment_area;

		cpt = 0;
		for (h=this.betweencompartments_y; h<height; h++)
			for (w=0; w<width; w++)
				if (ip.get(w,h) > 0)
					cpt++;
		this.downercompartment_density = cpt / this.downercompartment_area;

		// Uses the same integer midpoints as getUpperCompartmentOffset.
		this.uppercompartment_offset = (this.uppercompartment_x2 + this.uppercompartment_x1)/2 - (this.betweencompartments_x2 + this.betweencompartments_x1)/2;

		// The angle is taken between the left side, from the top-left corner to the shared row's
		// left end, and the right side, built the same way.
		this.uppercompartment_angle = Mathematics.getUnsignedAngle(this.uppercompartment_x1, this.uppercompartment_y, this.betweencompartments_x1, this.betweencompartments_y, this.uppercompartment_x2, this.uppercompartment_y, this.betweencompartments_x2, this.betweencompartments_y);
	}

}
