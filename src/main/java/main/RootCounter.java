/*
 * Measures root cross-sections along one image row and scores them against reference x positions.
 * The constructor cuts a 51-row band centred on row y, builds a distance map of the inverted band
 * and walks the skeleton of the whole image along row y. Each run of skeleton pixels yields one
 * centre, at its largest distance value, and a diameter twice that value. setValues then splits
 * the diameters into two clusters for the deep-root figures, while setPRvalue and
 * setPRdistribution match centres to the given positions greedily to compute precision and recall.
 */
package main;

import ij.ImagePlus;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import utilities.ChamferDistance;
import utilities.DoubleClustering;

public class RootCounter {
	/**
	 * Set by setValues(); all three stay zero unless there are at least two diameters that are not
	 * all equal.
	 */
	private int DeepRootNumber = 0;
	private double DeepRootMaxSize = 0.0;
	private double DeepRootMinSize = 0.0;
		
	/**
	 * Xcenters and Diameters are parallel lists, with one entry per skeleton run on row Ycenter.
	 */
	private List<Integer> Xcenters = new ArrayList<Integer>();
	private Integer Ycenter;
	
	private List<Double> Diameters = new ArrayList<Double>();
	/**
	 * Null until setPRdistribution runs; then entry k holds the value for threshold diameter k+1.
	 */
	private List<Double> Precisions = null;
	private List<Double> Recalls = null;
	
	private double Precision = 0.0;
	private double Recall = 0.0;

	public RootCounter(ImageProcessor ip, int y){
		
		Ycenter = y;
		
		make(ip);
		setValues();
	}
	
	private void make(ImageProcessor __ip){
		
		ByteProcessor __sk = __ip.duplicate().convertToByteProcessor();
		__sk.skeletonize();
		
		// The band spans rows Ycenter-25 to Ycenter+25, so band row 25, read from tabd below, is
		// the same row that is scanned in the full-size skeleton.
		ImageProcessor ip = setSubProcessor(__ip);
		ip.invert();
		
		boolean[][] tab = setValues(ip);
		
		ChamferDistance cd = new ChamferDistance();
		double[][] tabd = cd.compute(tab, ip.getWidth(), ip.getHeight());
		
		new ImagePlus("distance", setValues(tabd, ip.getWidth(), ip.getHeight()));
		
		int width = ip.getWidth();
		
		// A skeleton pixel starts a run, and the inner loop consumes the whole run. It leaves x on
		// the first non-skeleton pixel, which the for increment then steps past.
		for(int x=0; x<width; x++){
			int val = __sk.get(x, Ycenter);
			
			if(val==255){
				
				int X = x;
				double radius = tabd[X][25];
				
				boolean on = true;
				
				x++;
				while(x<width && on){
					on = false;
					val = __sk.get(x, Ycenter);
					if(val==255){
						on = true;
						
						// The strict comparison keeps the leftmost pixel among equal maxima.
						if(tabd[x][25]>radius){
							X = x;
							radius = tabd[X][25];
						}
						x++;
					}
				}
				
				Xcenters.add(X);
				Diameters.add(2.0*radius);
			}
		}
	}
	
	@SuppressWarnings("unused")
	private ImageProcessor show(ImageProcessor __ip){
		ColorProcessor cip = __ip.duplicate().convertToColorProcessor();		
		
		int x = 0;
		int diameter = 0;
		int radius = 0;
		
		int size = Xcenters.size();
		
		for(int n=0; n<size; n++){
			
			x = Xcenters.get(n);
			// Diameters are rounded; those under 5 pixels are drawn orange, the others green.
			diameter = (int)(Diameters.get(n) + 0.5);
			radius = diameter/2;
			
			if(diameter<5)
				cip.setColor(Color.ORANGE);
			else
				cip.setColor(Color.GREEN);
			
			cip.fillOval(x - radius, Ycenter - radius, diameter, diameter);
		}
		
		return cip;
	}
	
	public List<Integer> getXcenters(){return Xcenters;}
	public List<Double> getDiameters(){return Diameters;}
	
	public int getDeepRootNumber(){return DeepRootNumber;}	
	/**
	 * Counts diameters strictly greater than width.
	 */
	public int DeepRootNumber(int width){int N = 0; int size = Diameters.size(); for(int n=0; n<size; n++){double val = Diameters.get(n); if(val>width) N++;} return N;}	
	
	public double getDeepRootMaxSize(){return DeepRootMaxSize;}
	/**
	 * Returns 0.0 when no diameter exceeds width.
	 */
	public double getDeepRootMaxSize(int width){double diam = 0.0; int size = Diameters.size(); for(int n=0; n<size; n++){double val = Diameters.get(n); if(val>width && val>diam) diam = val;} return diam;}
	
	public double getDeepRootMinSize(){return DeepRootMinSize;}
	/**
	 * Returns Double.MAX_VALUE when no diameter exceeds width.
	 */
	public double getDeepRootMinSize(int width){double diam = Double.MAX_VALUE; int size = Diameters.size(); for(int n=0; n<size; n++){double val = Diameters.get(n); if(val>width && val<diam) diam = val;} return diam;}

	public double getPrecision(){ return Precision; }
	public List<Double> getPrecisions(){ return Precisions; }
	public String PrecisionsToString(){ String str = ""; int prsize = Precisions.size(); for(int i=0; i<prsize; i++){ str = str + " " + Precisions.get(i)+" ; "; } return(str);}
	public double getRecall(){ return Recall; }
	public List<Double> getRecalls(){ return Recalls; }
	public String RecallsToString(){ String str = ""; int rcsize = Recalls.size(); for(int i=0; i<rcsize; i++){ str = str + " " + Recalls.get(i)+" ; "; } return(str);}

	/**
	 * True only with at least two diameters that are not all equal, the condition under which the
	 * two-cluster split is tried.
	 */
	private boolean isSeparable(){
		if(Diameters==null || Diameters.size()<2)
			return false;
		
		double val = Diameters.get(0);
		
		int size = Diameters.size();
		
		for(int i=1; i<size; i++){
			if(Diameters.get(i) != val)
				return true;
		}
		
		return false;
	}
		
	public void setPRvalue(List<Integer> theGivenRoots){
		int thegivenrootssize = theGivenRoots.size();
		int myrootssize = Diameters.size();
		
		List<Boolean> thegivenroots_ok = new ArrayList<Boolean>();
		for(int i=0; i<thegivenrootssize; i++){
			thegivenroots_ok.add(false);
		}
		
		List<Integer> thefoundroots_x = new ArrayList<Integer>();
		List<Double> thefoundroots_d = new ArrayList<Double>();
		List<Boolean> thefoundroots_ok = new ArrayList<Boolean>();
		
		// Small diameters are dropped only when the greater cluster's value exceeds 1.5 times the
		// lower's. The cut lies midway between the lower cluster's maximum and the greater
		// cluster's minimum.
		if(isSeparable()){
			double[] diams = new double[myrootssize];
			
			for(int i=0; i<myrootssize; i++)
				diams[i] = Diameters.get(i);
			
			DoubleClustering c = new DoubleClustering(diams);
			c.make(2);
			
			DoubleClustering.DCluster lowCluster = c.getLowerCluster();
			DoubleClustering.DCluster highCluster = c.getGreaterCluster();
			
			double minave = lowCluster.getValue();
			double maxave = highCluster.getValue();
			
			if(maxave>1.5*minave){
				double d = (lowCluster.getMaxValue() + highCluster.getMinValue())/2;
				for(int i=0; i<myrootssize; i++){
					if(Diameters.get(i)>d){
						thefoundroots_x.add(Xcenters.get(i));
						thefoundroots_d.add(Diameters.get(i));
						thefoundroots_ok.add(false);
					}
				}
			}
			else{
				for(int i=0; i<myrootssize; i++){
					thefoundroots_x.add(Xcenters.get(i));
					thefoundroots_d.add(Diameters.get(i));
					thefoundroots_ok.add(false);
				}
			}
		}
		else{
			for(int i=0; i<myrootssize; i++){
				thefoundroots_x.add(Xcenters.get(i));
				thefoundroots_d.add(Diameters.get(i));
				thefoundroots_ok.add(false);
			}
		}
				
		int thefoundrootssize = thefoundroots_x.size();
		
		int[][] dist = new int [thegivenrootssize][thefoundrootssize];
		
		for(int i=0; i<thegivenrootssize; i++){
			
			int xi = theGivenRoots.get(i);
			
			for(int j=0; j<thefoundrootssize; j++){
				
				dist[i][j] = Math.abs(thefoundroots_x.get(j)-xi);
			}
		}
		
		boolean ended = false;
		int mindist;
		int mini;
		int minj;
		
		// Greedy matching takes the globally smallest distance pair (the first in row-major order
		// on ties), blanks its row and column, and stops when only Integer.MAX_VALUE remains. With
		// no distance limit, min(given, found) pairs get matched. Example: given 10 and 50, found
		// 12, 80 and 200: 10 pairs with 12, then 50 with 80, so TP 2, FN 0, FP 1, precision 2/3
		// and recall 1.
		while(ended==false){
			
			mindist = Integer.MAX_VALUE;
			mini = -1;
			minj = -1;
			
			for(int i=0; i<thegivenrootssize; i++){
				for(int j=0; j<thefoundrootssize; j++){
					if(dist[i][j]<mindist){
						mindist = dist[i][j];
						mini = i;
						minj = j;
					}
				}
			}
			
			if(mindist < Integer.MAX_VALUE){
				for(int i=0; i<thegivenrootssize; i++)
					dist[i][minj] = Integer.MAX_VALUE;
				
				for(int j=0; j<thefoundrootssize; j++)
					dist[mini][j] = Integer.MAX_VALUE;
				
				thegivenroots_ok.set(mini, true);
				thefoundroots_ok.set(minj, true);
			}
			else
				ended = true;			
		}
		
		int TP = 0;
		int FP = 0;
		int FN = 0;
		
		for(int i=0; i<thegivenrootssize; i++)
			if(thegivenroots_ok.get(i))
				TP++;
			else
				FN++;
		
		for(int j=0; j<thefoundrootssize; j++)
			if(thefoundroots_ok.get(j)==false)
				FP++;
		
		// With no found roots and no matches, TP+FP is 0 and precision is NaN; likewise recall
		// when no roots are given.
		Precision = (double)TP / (TP+FP);
		Recall = (double)TP / (TP+FN); 
	}
	
	@SuppressWarnings("boxing")
	public void setPRdistribution(List<Integer> theGivenRoots){
		int thegivenrootssize = theGivenRoots.size();
		int myrootssize = Diameters.size();
		
		Precisions = new ArrayList<Double>();
		Recalls = new ArrayList<Double>();
		
		List<Boolean> thegivenroots_ok = new ArrayList<Boolean>();
		
		List<Integer> thefoundroots_x = new ArrayList<Integer>();
		List<Double> thefoundroots_d = new ArrayList<Double>();
		List<Boolean> thefoundroots_ok = new ArrayList<Boolean>();
		
		// There are 49 thresholds, 1 to 49. Each keeps only diameters strictly greater than diam
		// and appends one precision and one recall.
		for(double diam=1; diam<50; diam+=1){
		
		thegivenroots_ok.clear();
		for(int i=0; i<thegivenrootssize; i++){
			thegivenroots_ok.add(false);
		}
		
		thefoundroots_x.clear();
		thefoundroots_d.clear();
		thefoundroots_ok.clear();
		
		for(int i=0; i<myrootssize; i++){
			double d = Diameters.get(i);
			if(d>diam){
				thefoundroots_x.add(Xcenters.get(i));
				thefoundroots_d.add(Diameters.get(i));
				thefoundroots_ok.add(false);
			}
		}
		
		int thefoundrootssize = thefoundroots_x.size();
		
		int[][] dist = new int [thegivenrootssize][thefoundrootssize];
		
		for(int i=0; i<thegivenrootssize; i++){
			
			int xi = theGivenRoots.get(i);
			
			for(int j=0; j<thefoundrootssize; j++){
				
				dist[i][j] = Math.abs(thefoundroots_x.get(j)-xi);
			}
		}
		
		boolean ended = false;
		int mindist;
		int mini;
		int minj;
		
		while(ended==false){
			
			mindist = Integer.MAX_VALUE;
			mini = -1;
			minj = -1;
			
			for(int i=0; i<thegivenrootssize; i++){
				for(int j=0; j<thefoundrootssize; j++){
					if(dist[i][j]<mindist){
						mindist = dist[i][j];
						mini = i;
						minj = j;
					}
				}
			}
			
			// Unlike setPRvalue, a pair counts only when it is closer than 2*diam pixels, for
			// example under 6 for diam 3.
			if(mindist < 2*diam){
				for(int i=0; i<thegivenrootssize; i++)
					dist[i][minj] = Integer.MAX_VALUE;
				
				for(int j=0; j<thefoundrootssize; j++)
					dist[mini][j] = Integer.MAX_VALUE;
				
				thegivenroots_ok.set(mini, true);
				thefoundroots_ok.set(minj, true);
			}
			else
				ended = true;
		}
		
		
		int TP = 0;
		int FP = 0;
		int FN = 0;
		
		for(int i=0; i<thegivenrootssize; i++)
			if(thegivenroots_ok.get(i))
				TP++;
			else
				FN++;
		
		for(int j=0; j<thefoundrootssize; j++)
			if(thefoundroots_ok.get(j)==false)
				FP++;
		
		Precisions.add((double)TP / (TP+FP));
		Recalls.add((double)TP / (TP+FN)); 
		}
	}
	
	private boolean[][] setValues(ImageProcessor ip){
		int height = ip.getHeight();
		int width = ip.getWidth();
		
		// Indexed [x][y], the layout passed to ChamferDistance and read back from tabd.
		boolean[][] tab = new boolean[width][height];
		
		for(int w=0; w<width; w++)
			for(int h=0; h<height; h++)
				if(ip.get(w, h)>0)
					tab[w][h] = true;
		
		return tab;
	}

	/**
	 * When the greater cluster's value exceeds 1.5 times the lower's, only the greater cluster
	 * counts as deep roots. Otherwise every diameter counts, ranging from the lower cluster's
	 * minimum to the greater's maximum. A single diameter, or all-equal diameters, give zeros.
	 */
	private void setValues(){
		
		if(isSeparable()){
			int size = Diameters.size();
			double[] diams = new double[size];
			for(int i=0; i<size; i++)
				diams[i] = Diameters.get(i);
			
			DoubleClustering c = new DoubleClustering(diams);
			c.make(2);
			
			DoubleClustering.DCluster lowCluster = c.getLowerCluster();
			DoubleClustering.DCluster highCluster = c.getGreaterCluster();
			
			double minave = lowCluster.getValue();
			double maxave = highCluster.getValue();
			
			if(maxave>1.5*minave){
				DeepRootNumber = highCluster.getSize();
				DeepRootMinSize = highCluster.getMinValue();
				DeepRootMaxSize = highCluster.getMaxValue();
			}
			else{
				DeepRootNumber = size;
				DeepRootMinSize = lowCluster.getMinValue();
				DeepRootMaxSize = highCluster.getMaxValue();
			}
		}
		else{
			DeepRootNumber = 0;
			DeepRootMinSize = 0.0;
			DeepRootMaxSize = 0.0;
		}
	}

	/**
	 * Copies the [x][y] distance table into a float image pixel by pixel.
	 */
	private ImageProcessor setValues(double[][] tab, int width, int height){
		FloatProcessor fip = new FloatProcessor(width, height);
		
		for(int w=0; w<width; w++)
			for(int h=0; h<height; h++)
				fip.setf(w, h, (float)tab[w][h]);
		
		return fip;
	}

	/**
	 * Copies rows Ycenter-25 to Ycenter+25 into band rows 0 to 50. Ycenter must lie at least 25
	 * rows from each image edge for the band to fall inside ip.
	 */
	private ImageProcessor setSubProcessor(ImageProcessor ip){
		int width = ip.getWidth();
		ByteProcessor bip = new ByteProcessor(width,51);
		
		int hmin = Ycenter-25;
		int hmax = Ycenter+25;
		
		for(int h=hmin; h<=hmax; h++){
			for(int w=0; w<width; w++)
				bip.set(w, h-hmin, ip.get(w, h));
		}
		
		return bip;
	}
}
