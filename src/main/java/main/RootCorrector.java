/*
 * Estimates the tilt of the foreground in a binary image and straightens it. The constructor runs
 * the particle analysis at once; get then rotates a copy by the stored angle minus 90 degrees and
 * blanks the top rows, and get(ImageProcessor) applies the same rotation to another image.
 */
package main;

import ij.ImagePlus;
import ij.measure.Measurements;
import ij.measure.ResultsTable;
import ij.plugin.filter.ParticleAnalyzer;
import ij.process.ImageProcessor;

public class RootCorrector {
	/**
	 * Area-weighted ellipse angle in degrees; it stays 90 when no particle is found, so the
	 * rotation is zero.
	 */
	private double Angle = 90;
	private int Xcenter = 0;
	private int Ycenter = 0;
	
	private ImageProcessor IProc = null;
	
	public RootCorrector(ImageProcessor iproc){
		IProc = iproc;
		
		make();
	}
	
	public double getAngle(){
		return Angle-90;
	}
	
	public ImageProcessor get(){
		double a = Angle-90;
		
		ImageProcessor rip = IProc.duplicate();
		rip.setInterpolationMethod(ImageProcessor.BILINEAR);
		rip.rotate(a);
		
		int height = IProc.getHeight();
		int width = IProc.getWidth();
		
		int downh = 0;
		int leftw = 0;
		int rightw = 0;
		
		// The row-major scan stops at the first foreground pixel: downh is the first occupied row
		// and leftw is its leftmost pixel. Setting w and h to their limits exits both loops.
		for(int h=0; h<height; h++)
			for(int w=0; w<width; w++)
				if(IProc.get(w, h)>0){
					downh = h;
					leftw = w;
					w = width;
					h = height;
				}
		
		for(int w=width-1; w >= leftw; w--)
			if(IProc.get(w, downh)>0){
				rightw = w;
				w=0;
			}
		
		double x = 0;
		if(Angle < 90)
			x = leftw;
		else
			x = rightw;
		double y = downh;
		
		double c = IProc.getWidth()/2.0;
		double d = IProc.getHeight()/2.0;
		
		double ca = Math.cos(Math.PI*(Angle-90)/180.0);
		double sa = Math.sin(Math.PI*(Angle-90)/180.0);
		
		int ys = (int)((x-c) * sa + (y-d) * ca + d + 0.5); 
		
		// The left end is used for angles below 90, otherwise the right end. Example: 100x100,
		// Angle 100, x=60, y=20 gives ys = 10*0.174 - 30*0.985 + 50.5, about 22, so hoffset is 2
		// and rows 0 to 2 are zeroed. A negative offset zeroes nothing.
		int hoffset = (int)(ys-y);
		
		for(int h=0; h<=hoffset; h++)
			for(int w=0; w<width; w++)
				rip.set(w, h, 0);
		
		return rip;
	}
	
	public ImageProcessor get(ImageProcessor ip){
		
		double a = Angle-90;
		
		ImageProcessor rip = ip.duplicate();
		rip.setInterpolationMethod(ImageProcessor.BILINEAR);
		rip.rotate(a);
		
		return rip;
	}
	
	
	public void make(){
		ImagePlus imp = new ImagePlus("", IProc);
		
		int options = ParticleAnalyzer.CLEAR_WORKSHEET;
		int measurements = Measurements.AREA + Measurements.CENTROID + Measurements.ELLIPSE;
		ResultsTable rtA = new ResultsTable();
		// Size 0 to infinity and circularity 0 to 1 accept every particle.
		ParticleAnalyzer analyserA = new ParticleAnalyzer(options, measurements, rtA, 0, Double.POSITIVE_INFINITY, 0, 1);
		
		analyserA.analyze(imp);
		
		setValues(rtA);
	}
	
	/**
	 * An empty table leaves the defaults unchanged.
	 */
	private void setValues(ResultsTable rt){
		if(rt==null || rt.getCounter()<=0)
			return;
		
		
		int nitems = rt.getCounter();
		
		int area = 0;
		
		int sum_area = 0;
		double sum_x = 0;
		double sum_y = 0;
		double sum_angle = 0;
		
		for(int i=0; i<nitems; i++){
			area = (int)rt.getValue("Area", i);
			sum_area += area;
			
			float x = (float)rt.getValue("X", i);
			sum_x += area*x;
			float y = (float)rt.getValue("Y", i);
			sum_y += area*y;
			
			float a = (float)rt.getValue("Angle", i);
			sum_angle += area*a;
		}
		
		Angle = sum_angle/sum_area;
		
		Xcenter = (int)(sum_x/sum_area +0.5);
		Ycenter = (int)(sum_y/sum_area +0.5);
	}
}
