/*
 * Runs one-dimensional k-means over an array of doubles. make wraps each value in an item, hands
 * the items to a DClusters of k clusters, runs process and writes a summary to cluster.csv; the
 * wrapper's accessors return null or 0 until make has run. process seeds centroids from evenly
 * spaced distinct sorted values and assigns each item to its nearest centroid. It then alternates
 * recomputing centroids with moving items until a pass moves none, and finally records each
 * cluster's value range.
 */
package utilities;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

public class DoubleClustering {

	private double[] values;
	private DClusters kmeans = null;
	
	public DoubleClustering(double[] values) {
		this.values = values;
	}
	
	/**
	 * k must be at least 1 and values non-empty, because seeding divides by k and reads the first
	 * sorted value. Each call replaces the previous clustering and overwrites cluster.csv.
	 */
	public void make(int k) {
		
		int nvalues = values.length;
		Vector<DClusterItem> items = new Vector<DClusterItem>();
		for (int n = 0; n < nvalues; n++) {
		   items.add(new DClusterItem(values[n]));
		}
		
		kmeans = new DClusters(k, items);
		kmeans.process();
		
		kmeans.save("cluster.csv");
	}
	
	public DClusters getClustering() {
		return kmeans;
	}
	
	public DCluster getCluster(int i) {
		if (kmeans == null)
			return null;
		return kmeans.getCluster(i);
	}

	public DCluster getGreaterCluster() {
		if (kmeans == null)
			return null;
		return kmeans.getGreaterCluster();
	}

	public DCluster getLowerCluster() {
		if (kmeans == null)
			return null;
		return kmeans.getLowerCluster();
	}

	public int getSize() {
		if (kmeans == null)
			return 0;
		return kmeans.getKValue();
	}
	
	// Represents the centroid of a cluster
	public class DClusterCentroid {

		private double value;
		private double variance;
		private DCluster cluster;

		public DClusterCentroid(double value) {
			this.value = value;
			this.variance = 0;
			this.cluster = null;
		}

		/**
		 * Sets the centroid to the mean of the member values, e.g. members 2, 4 and 9 give 5; with
		 * no members the division is 0/0 and the value becomes NaN. Each member's stored distance
		 * is then recomputed against the new mean.
		 */
		public void calcCentroid() {

			int nitem = cluster.getSize();
			double v = 0, ave = 0.0;
			int n = 0;

			// Centroid computation
			for (int i = 0; i < nitem; i++) {
				v = cluster.getItem(i).getValue();
				ave += v;
				n++;
			}
			ave = ave / n;
			value = ave;

			// Computes the current distance of items to their centroid
			for (int i = 0; i < nitem; i++) {
				cluster.getItem(i).calcEuclideanDistance();
			}
		}

		/**
		 * Stores the square root of the mean squared deviation about the current centroid, i.e.
		 * the population standard deviation: for 2, 4 and 9 around 5 the squares sum to 26, 26/3 ≈
		 * 8.67, whose root is about 2.94.
		 */
		public void calcVariance() {

			int nitem = cluster.getSize();
			double ave = getValue();

			// Compute the variance
			double dev = 0, var = 0.0;
			int n = 0;
			for (int i = 0; i < nitem; i++) {
				dev = cluster.getItem(i).getValue() - ave;
				var += (dev * dev);
				n++;
			}
			var = var / n;
			this.variance = Math.sqrt(var);
		}

		public double getValue() {
			return value;
		}

		public double getVariance() {
			return variance;
		}

		public DCluster getCluster() {
			return cluster;
		}

		public void setValue(double value) {
			this.value = value;
		}

		public void setVariance(double variance) {
			this.variance = variance;
		}

		public void setCluster(DCluster cluster) {
			this.cluster = cluster;
		}

	}
	
  // Represents a cluster element
	public class DClusterItem {

		private double value;
		private DCluster cluster;
		private double distancetocentroid;

		public DClusterItem(double v) {
			value = v;
			cluster = null;
		}

		/**
		 * In one dimension the distance is the absolute difference; this needs the item's cluster
		 * and that cluster's centroid to be set already.
		 */
		public void calcEuclideanDistance() {
			distancetocentroid = Math.abs(value - cluster.getCentroid().getValue());
		}

		public double getEuclideanDistanceWith(DCluster ocluster) {
			return Math.abs(value - ocluster.getCentroid().getValue());
		}

		public DCluster getCluster() {
			return cluster;
		}

		public double getDistance() {
			return distancetocentroid;
		}

		public double getValue() {
			return value;
		}

		public void setDistance(double distance) {
			distancetocentroid = distance;
		}

		public void setCluster(DCluster cluster) {
			this.cluster = cluster;
			this.calcEuclideanDistance();
		}
	}
	
 // Represents a cluster object
	public class DCluster {

		private double minvalue;
		private double maxvalue;
		private DClusterCentroid centroid;
		private Vector<DClusterItem> items;

		public DCluster() {
			centroid = null;
			minvalue = Double.POSITIVE_INFINITY;
			maxvalue = Double.NEGATIVE_INFINITY;
			items = new Vector<DClusterItem>();
		}

		public DClusterCentroid getCentroid() {
			return centroid;
		}

		/**
		 * Linking the item first also recomputes its distance to this cluster's centroid.
		 */
		public void addItem(DClusterItem item) {
			item.setCluster(this);
			items.addElement(item);
		}

		public void removeItem(DClusterItem item) {
			// Removes the first element equal to item; DClusterItem keeps Object equality, so that
			// is this very instance.
			items.removeElement(item);
		}

		public int getSize() {
			return items.size();
		}

		/**
		 * Only raises maxvalue from negative infinity and never resets it, so a later call cannot
		 * lower the result; an empty cluster keeps the infinity.
		 */
		public void calcMaxValue() {
			int size = this.getSize();
			double v = 0;
			for (int i = 0; i < size; i++) {
				v = items.elementAt(i).getValue();
				if (v > maxvalue)
					maxvalue = v;
			}
		}

		public void calcMinValue() {
			int size = this.getSize();
			double v = 0;
			for (int i = 0; i < size; i++) {
				v = items.elementAt(i).getValue();
				if (v < minvalue)
					minvalue = v;
			}
		}

		public double getMaxValue() {
			return maxvalue;
		}

		public double getMinValue() {
			return minvalue;
		}

		public double getValue() {
			return centroid.getValue();
		}

		public DClusterItem getItem(int pos) {
			return items.elementAt(pos);
		}

		public void setCentroid(DClusterCentroid centroid) {
			this.centroid = centroid;
		}

	}

// Implements the "k" clusters 
	public class DClusters {

		private DCluster[] clusters;
		private Vector<DClusterItem> items;

		public DClusters(int k, Vector<DClusterItem> items) {
			clusters = new DCluster[k];
			for (int i = 0; i < k; i++) {
				clusters[i] = new DCluster();
			}
			this.items = items;
		}

		public void process() {

			int kcl;
			Double dist, mindist;

			// Set the "k" cluster centroids
			this.setInitialCentroidsFromItemsSet();

			// Stage 1 - assigns the items to clusters
			for (int nit = 0; nit < items.size(); nit++) {
				mindist = Double.POSITIVE_INFINITY;
				kcl = 0;
				DClusterItem item = items.elementAt(nit);
				for (int ncl = 0; ncl < clusters.length; ncl++) {
					dist = item.getEuclideanDistanceWith(clusters[ncl]);
					// Strict comparison sends ties to the lowest-indexed cluster, e.g. value 2
					// with centroids 1 and 3 joins cluster 0.
					if (dist < mindist) {
						mindist = dist;
						kcl = ncl;
					}
				}
				clusters[kcl].addItem(item);
				item.setCluster(clusters[kcl]);
			}

			// Stages - 2 and 3 maximize the clusters quality
			boolean modified = true;
			while (modified) {
				modified = false;
				// Stage 2 - for each cluster, recalculates the centroid
				for (int ncl = 0; ncl < clusters.length; ncl++) {
					// A cluster left empty gets a NaN centroid here; every comparison with NaN is
					// false, so no item is drawn to it again.
					clusters[ncl].getCentroid().calcCentroid();
					clusters[ncl].getCentroid().calcVariance();
				}

				// Stage 3 - for each item, finds the closest centroid
				for (int ncl = 0; ncl < clusters.length; ncl++) {
					for (int nit = 0; nit < clusters[ncl].getSize(); nit++) {
						mindist = Double.POSITIVE_INFINITY;
						// The search picks the nearest centroid, ties going to the lowest index,
						// using centroids from the last Stage 2 because they are not recomputed
						// during this pass.
						kcl = ncl;
						DClusterItem item = clusters[ncl].getItem(nit);
						for (int mcl = 0; mcl < clusters.length; mcl++) {
							dist = item.getEuclideanDistanceWith(clusters[mcl]);
							if (dist < mindist) {
								mindist = dist;
								kcl = mcl;
							}
						}
						// Move the current item to another cluster
						if (kcl != ncl) {
							modified = true;
							clusters[ncl].removeItem(item);
							clusters[kcl].addItem(item);
							item.setCluster(clusters[kcl]);
							// Removal shifts this cluster's later items down one slot, so the
							// index steps back to visit the item now at this position.
							nit--;
						}
					}
				}
			}

			// Cluster final stats
			for (int ncl = 0; ncl < clusters.length; ncl++) {
				clusters[ncl].calcMaxValue();
				clusters[ncl].calcMinValue();
			}

		}

    // Text output
		public void print() {
			System.out.println("");
			for (int ncl = 0; ncl < clusters.length; ncl++) {
				System.out.println("*********** cluster " + ncl + "  " + clusters[ncl].getValue() + "*********");
			}
		}

		public DCluster getCluster(int i) {
			if (i < 0 || i >= clusters.length) {
				return null;
			}
			return clusters[i];
		}
	
		/**
		 * Rounds each centroid by adding 0.5 and truncating, e.g. 2.6 gives 3 and 2.4 gives 2, and
		 * returns the first match or null. Truncation goes toward zero, so -1.7 gives -1.
		 */
		public DCluster getClusterCentredOn(int v) {
			
			int val = 0;
			for (int i = 0; i < clusters.length; i++) {
				val = (int)(clusters[i].getCentroid().getValue() + 0.5);
				if (val == v)
					return clusters[i];
			}
			
			return null;
		}
		
		/**
		 * Needs process to have run, since centroids are null before seeding; among equal
		 * centroids the lowest index wins. getLowerCluster works the same way.
		 */
		public DCluster getGreaterCluster() {
			int greateri = 0;
			double val = 0;
			double greaterval = clusters[0].getCentroid().getValue();
			for (int i = 1; i < clusters.length; i++) {
				val = clusters[i].getCentroid().getValue();
				if (greaterval < val) {
				   greaterval = val;
				   greateri = i;
				}
			}
			return clusters[greateri];
		}

		public int getKValue() {
			return clusters.length;
		}

		public DCluster getLowerCluster() {
			int loweri = 0;
			double val = 0;
			double lowerval = clusters[0].getCentroid().getValue();
			for (int i = 1; i < clusters.length; i++) {
				val = clusters[i].getCentroid().getValue();
				if (lowerval > val) {
					lowerval = val;
					loweri = i;
				}
			}
			return clusters[loweri];
		}

		/**
		 * Scans every input item rather than one cluster; an empty item list makes elementAt(0)
		 * throw.
		 */
		public double getMaxValue () {
			
			double temp = items.elementAt(0).getValue();
			DClusterItem item = null;
			for (int i = 0; i < items.size(); i++) {
				item = items.elementAt(i);
				temp = item.getValue() > temp ? item.getValue() : temp;
			}
			return temp;
		}

		public double getMinValue () {
			
			double temp = 0;
			temp = items.elementAt(0).getValue();
			DClusterItem item = null;
			for (int i = 0; i < items.size(); i++) {
				item = items.elementAt(i);
				temp = item.getValue() < temp ? item.getValue() : temp; 
			}
			return temp;
		}
			
		
		public int getTotalLiveItems() {
			return items.size();
		}
		
		public double[] getValues() {
			
			int size = items.size();
			double[] values = new double[size];
			for (int i = 0; i < size; i++)
				values[i] = items.get(i).getValue();
			
			return values;
		}
	
		// Picks the initial centroids evenly among the sorted distinct item values
		private void setInitialCentroidsFromItemsSet() {

			int nsvals;
			int ndvals;
			double values[];
			double svals[];
			double dvals[];
			int i, k, nclusters;
			
			nclusters = clusters.length;
			values = new double[nclusters];
			
			nsvals = items.size();
			svals  = new double[nsvals];
			
			for (i = 0; i < nsvals; i++) {
				svals[i] = items.elementAt(i).getValue();
			}
			
		    Arrays.sort(svals);
		    
		    ndvals = items.size();
		    dvals = new double[ndvals];
		    dvals[0] = svals[0];
		    ndvals = 1;
		    
		    // Since svals is sorted, comparing with the last kept value keeps each distinct value
		    // once.
		    for (i = 1; i < nsvals; i++) {
		    	if (svals[i] > dvals[ndvals-1]) {
		    		dvals[ndvals] = svals[i];
		    		ndvals++;
		    	}
		    }
					
		    // Example: values 1,1,2,3,5,8,8 give distinct 1,2,3,5,8; with 2 clusters the step is
		    // 2, so the seeds are 1 and 3. With fewer distinct values than clusters the step is 0,
		    // every seed equals the smallest value, and Stage 1 puts all items in cluster 0.
		    k = ndvals / nclusters;
		    for (i = 0; i < nclusters; i++)
		    	values[i] = dvals[k * i];

			for (i = 0; i < nclusters; i++) {
				DClusterCentroid c = new DClusterCentroid(values[i]);
				clusters[i].setCentroid(c);
				c.setCluster(clusters[i]);
			}
		}

		public void save(String filename) {
			
			// The writer is closed by try-with-resources, and an IOException is only reported on
			// standard error. The variance column holds the value from calcVariance.
			try (BufferedWriter out = new BufferedWriter(new FileWriter(filename))) {
				out.write("cluster ; centroid ; min ; max ; variance");
				out.newLine();
				for (int ncl = 0; ncl < clusters.length; ncl++) {
					out.write(ncl + " ; " + clusters[ncl].getCentroid().getValue() + " ; "
							+ clusters[ncl].getMinValue() + " ; " 
							+ clusters[ncl].getMaxValue() + " ; " 
							+ clusters[ncl].getCentroid().getVariance()
							);
					out.newLine();
				}
			} catch (IOException e) {
				System.err.println ("LiveDensitoKMeans/save : not done");
			}
		}
	}
}
