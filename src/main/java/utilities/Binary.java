/*
 * Works on binary images where 255 is foreground and 0 background, finding 4-connected regions by
 * flood fill and then erasing, keeping or filling them. Each fill appends pixel addresses
 * y*width+x to the static adrList and marks visited pixels 128. The public methods act on that
 * list, then finish with a pass that turns the remaining 128 pixels into a final value. State
 * lives in static fields shared by all calls, so each fill overwrites the previous region,
 * centroid and seed. The centroid and seed lists describe only the latest suppressComponents call.
 */
package utilities;

import ij.process.ByteProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.util.ArrayList;
import java.util.List;

public class Binary {

	/**
	 * Queue and result of the latest fill, as addresses y*width+x. The erase methods and round
	 * read it, so it holds only the most recent region.
	 */
	private static List<Integer> adrList = new ArrayList<Integer>();
	/**
	 * Rounded centroid address and seed address of each component kept by a suppressComponents
	 * call, in the raster order of their seeds.
	 */
	private static List<Integer> adrCenterList = new ArrayList<Integer>();
	private static List<Integer> adrSeedList = new ArrayList<Integer>();
	/**
	 * Centroid and first pixel of the last component built by makeConnectedComponent.
	 */
	static double xcenter, ycenter;
	static int xseed, yseed;
	/**
	 * Foreground and background values. Since 128 marks visited pixels, a pixel already holding
	 * 128 is never matched as either.
	 */
	private static int background = 0;
	private static int thresholding = 255;

	// effacement de la dernière composante connexe 
	private static void eraseConnectedComponent( ImageProcessor ip ) {
		// Writes background over every address left in adrList by the last fill, then empties the
		// list; it must run before the next fill clears the list.
		int width = ip.getWidth();
		for ( int n=0; n<adrList.size(); n++ ) {
			int radr = adrList.get(n);
			int y = radr/width;
			int x = radr%width;
			ip.set( x, y, background );
		}
		adrList.clear();
	}
	
	// effacement d'un trou dans la dernière composante connexe
	private static void eraseHole( ImageProcessor ip ) {
		// Counterpart for holes: fills the region left by the last makeHole with foreground.
		int width = ip.getWidth();
		for ( int n=0; n<adrList.size(); n++ ) {
			int radr = adrList.get(n);
			int y = radr/width;
			int x = radr%width;
			ip.set( x, y, thresholding );
		}
		adrList.clear();
	}

	// Accesseurs
	public List<Integer> getComponentsCenter() { return adrCenterList; }
	/**
	 * Both getters return the shared static lists themselves, so any instance sees the latest
	 * suppressComponents result.
	 */
	public List<Integer> getComponentsSeed() { return adrSeedList; }
	
	// garder la composante connexe la plus grande
	public static ImageProcessor keepGreatestComponent( ImageProcessor ip ) {
		// Labels each foreground component in lip with its 1-based order of discovery and records
		// its size, then builds a new image holding only the largest component. The flood fill
		// leaves the input's foreground pixels at 128, so ip is changed as well.
		adrCenterList.clear();
		adrSeedList.clear();
		List<Integer> componentList = new ArrayList<Integer>();
		int height = ip.getHeight();
		int width = ip.getWidth();
		ShortProcessor lip = new ShortProcessor( width, height );
		// étiquetage
		for ( int y=0; y<height; y++ ) {
			for ( int x=0; x<width; x++ ) {
				int v = ip.get( x, y );
				if ( v==thresholding ) {
					makeConnectedComponent( ip, y*width+x );
					componentList.add( adrList.size() );
					// Label n+1 pairs with componentList index n, which the selection loop below
					// relies on.
					short label = (short)componentList.size();
					for ( int n=0; n<adrList.size(); n++ ) {
						int adr = adrList.get(n);
						int yy = adr/width;
						int xx = adr%width;
						lip.set( xx, yy, label );
					}
				}
			}
		}
		// choisir le label de la plus grande composante
		int maxsize = 0;
		int label = 0;
		for ( int n=0; n<componentList.size(); n++ ) {
			int size = componentList.get( n );
			// Strict comparison keeps the earliest found component on ties, e.g. sizes 40, 90, 90
			// select label 2.
			if ( size>maxsize ) {
				maxsize = size;
				label = n+1;
			}
		}
		// image finale
		ImageProcessor bip = new ByteProcessor( width, height );
		for ( int y=0; y<height; y++ ) {
			for ( int x=0; x<width; x++ ) {
				int v = lip.get( x, y );
				if ( v==label ) bip.set( x, y, thresholding );
				else bip.set( x, y, background );
			}
		}
		return bip;
	}
	
	/**
	 * Returns null when the sizes differ. Otherwise it makes a new image where a pixel is 255 only
	 * if it is 255 in both inputs, e.g. 255 and 128 give 0.
	 */
	public static ImageProcessor intersect( ImageProcessor ip1, ImageProcessor ip2 ) {
		
		int height = ip1.getHeight();
		int width = ip1.getWidth();
		if ( height!=ip2.getHeight() || width!=ip2.getWidth() ) return null;
		ImageProcessor ip = new ByteProcessor( width, height );
		for ( int y=0; y<height; y++ ) {
			for ( int x=0; x<width; x++ ) {
				int val1 = ip1.get( x, y );
				int val2 = ip2.get( x, y );
				if ( val1==255 && val2==255 )ip.set( x, y, 255 );
				else ip.set( x, y, 0 );
			}
		}
		return ip;
	}

	// composante connexe
	private static void makeConnectedComponent( ImageProcessor ip, int adr ) {
		// Breadth-first fill from adr, with adrList as both queue and result: the loop bound grows
		// as neighbours are appended. Each pixel is set to 128 when queued, so it never matches
		// thresholding again and is queued once.
		adrList.clear();
		adrList.add( new Integer( adr ) );
		int height = ip.getHeight();
		int width = ip.getWidth();
		int y = adr/width;
		int x = adr%width;
		ip.set( x, y, 128 );
		xseed = x;
		yseed = y;
		xcenter = ycenter = 0.0;

		for ( int n=0; n<adrList.size(); n++ ) {
			
			int radr = adrList.get( n );
			y = radr/width;
			x = radr%width;
			// Coordinates of every dequeued pixel are summed and divided by the count after the
			// loop, e.g. pixels (2,3), (3,3) and (4,3) give centroid (3,3).
			xcenter += x; 
			ycenter += y; 
			// left
			if ( x>0 ) {
				int v = ip.get( x-1, y );
			
				if ( v==thresholding ) {  
					adrList.add( new Integer( y*width+x-1 ) );
					ip.set( x-1, y, 128 );
				}
			}
			// right
			if ( x<width-1 ) {
				int v = ip.get( x+1, y );
				if ( v==thresholding ) {  
					adrList.add( new Integer( y*width+x+1 ) );
					ip.set( x+1, y, 128 );
				}
			}
			// up
			if ( y>0 ) {
				int v = ip.get( x, y-1 );
				if ( v==thresholding ) {  
					adrList.add( new Integer( (y-1)*width+x ) );
					ip.set( x, y-1, 128 );
				}
			}
			// down
			if ( y<height-1 ) {
				int v = ip.get( x, y+1 );
				if ( v==thresholding ) {  
					adrList.add( new Integer( (y+1)*width+x ) );
					ip.set( x, y+1, 128 );
				}
			}
		}	
		if ( adrList.size()>0 ) {
			xcenter /= adrList.size();
			ycenter /= adrList.size();
		}
	}

	// trou dans la composante connexe
	private static void makeHole( ImageProcessor ip, int adr ) {
		// Same fill as makeConnectedComponent but over background pixels and without centroid or
		// seed, leaving the region's addresses in adrList and its pixels at 128.
		adrList.clear();
		adrList.add( new Integer( adr ) );
		int height = ip.getHeight();
		int width = ip.getWidth();
		int y = adr/width;
		int x = adr%width;
		ip.set( x, y, 128 );

		for ( int n=0; n<adrList.size(); n++ ) {
			
			int radr = adrList.get( n );
			y = radr/width;
			x = radr%width;
			// left
			if ( x>0 ) {
				int v = ip.get( x-1, y );
				if ( v==background ) {  
					adrList.add( new Integer( y*width+x-1 ) );
					ip.set( x-1, y, 128 );
				}
			}
			// right
			if ( x<width-1 ) {
				int v = ip.get( x+1, y );
				if ( v==background ) {  
					adrList.add( new Integer( y*width+x+1 ) );
					ip.set( x+1, y, 128 );
				}
			}
			// up
			if ( y>0 ) {
				int v = ip.get( x, y-1 );
				if ( v==background ) {  
					adrList.add( new Integer( (y-1)*width+x ) );
					ip.set( x, y-1, 128 );
				}
			}
			// down
			if ( y<height-1 ) {
				int v = ip.get( x, y+1 );
				if ( v==background ) {  
					adrList.add( new Integer( (y+1)*width+x ) );
					ip.set( x, y+1, 128 );
				}
			}
		}			
	}
	
	// enleve les composantes dont la taille est inférieure au seuil
	public static ImageProcessor suppressComponents( ImageProcessor ip, int size ) {
		// Each unvisited foreground pixel met in raster order seeds a component, and components
		// under size pixels are erased, e.g. with size 10 a 7-pixel blob goes and a 12-pixel one
		// stays. Kept components stay at 128 during the scan, so they are not found again; the
		// last pass restores them. ip is changed in place and returned.
		int height = ip.getHeight();
		int width = ip.getWidth();
		adrCenterList.clear();
		adrSeedList.clear();
		for ( int y=0; y<height; y++ ) {
			for ( int x=0; x<width; x++ ) {
				int v = ip.get( x, y );
				if ( v==thresholding ) {
					makeConnectedComponent( ip, y*width+x );
					if ( adrList.size()<size ) {
						eraseConnectedComponent( ip );
					}
					else {
						// The centroid is rounded to the nearest pixel and stored as one address;
						// for a ring-shaped component it lies in the hole.
						adrCenterList.add( ( ((int)(ycenter+0.5))*width+(int)(xcenter+0.5) ) );
						adrSeedList.add( y*width+x );
					}
				}
			}
		}
		for ( int y=0; y<height; y++ ) {
			for ( int x=0; x<width; x++ ) {
				int v = ip.get( x, y );
				if ( v==128 ) ip.set( x, y, thresholding );
			}
		}
		return ip;
	}
	// similarité d'une circularité ? 
	private static boolean round ( int width, double roundness ) {
		// Judges the last component in adrList by its bounding box, with extents of max minus min:
		// a filled 3 by 3 square has extents 2 and 2. round is the shorter extent over the longer
		// (1.0 here) and rarea is pixel count over extent product (9/4). The result is false if
		// rarea is under 0.5 or round is under roundness.
		int xmin = Integer.MAX_VALUE;
		int xmax = Integer.MIN_VALUE;
		int ymin = Integer.MAX_VALUE;
		int ymax = Integer.MIN_VALUE;
		for ( int n=0; n<adrList.size(); n++ ) {
			int radr = adrList.get( n );
			int y = radr/width;
			int x = radr%width;
			if ( x<xmin ) xmin = x;
			if ( x>xmax ) xmax = x;
			if ( y<ymin ) ymin = y;
			if ( y>ymax ) ymax = y;
		}
		int sizex = xmax-xmin;
		int sizey = ymax-ymin;
		double round = 0.0;
		if ( sizex<sizey ) round = (double)sizex/(double)sizey;
		else round = (double)sizey/(double)sizex;
		// A one-pixel-wide line has a zero product, so rarea is infinite and only round decides. A
		// single pixel gives 0/0, a NaN round that fails both comparisons, so it counts as round.
		double rarea = (double)adrList.size()/(double)(sizex*sizey);
		if ( rarea<0.5 ) return false;
		if ( round<roundness ) return false;
		return true;
	}
	
	/**
	 * Erases only components that are both under size pixels and round, so small elongated ones
	 * and all large ones are kept. Because && short-circuits, round is evaluated only for small
	 * components.
	 */
	public static ImageProcessor suppressComponents( ImageProcessor ip, int size, double roundness ) {
		int height = ip.getHeight();
		int width = ip.getWidth();
		adrCenterList.clear();
		adrSeedList.clear();
		for ( int y=0; y<height; y++ ) {
			for ( int x=0; x<width; x++ ) {
				int v = ip.get( x, y );
				if ( v==thresholding ) {
					makeConnectedComponent( ip, y*width+x );
					if ( adrList.size()<size && round( width, roundness ) ) {
						eraseConnectedComponent( ip );
					}
					else {
						adrCenterList.add( ( ((int)(ycenter+0.5))*width+(int)(xcenter+0.5) ) );
						adrSeedList.add( y*width+x );
					}
				}
			}
		}
		for ( int y=0; y<height; y++ ) {
			for ( int x=0; x<width; x++ ) {
				int v = ip.get( x, y );
				if ( v==128 ) ip.set( x, y, thresholding );
			}
		}
		return ip;
	}
	
	/**
	 * Keeps a component when it has at least size1 pixels and either has at least size2 pixels or
	 * is not round. With size1 5 and size2 50, a 3-pixel blob and a 20-pixel round blob are
	 * erased; a 20-pixel elongated blob and a 60-pixel blob of any shape are kept.
	 */
	public static ImageProcessor suppressComponents( ImageProcessor ip, int size1, int size2, double roundness ) {
		int height = ip.getHeight();
		int width = ip.getWidth();
		adrCenterList.clear();
		adrSeedList.clear();
		for ( int y=0; y<height; y++ ) {
			for ( int x=0; x<width; x++ ) {
				int v = ip.get( x, y );
				if ( v==thresholding ) {
					makeConnectedComponent( ip, y*width+x );
					if ( adrList.size()>=size1  
							&& ( adrList.size()>=size2 || !round( width, roundness ) ) ) {
						adrCenterList.add( ( ((int)(ycenter+0.5))*width+(int)(xcenter+0.5) ) );
						adrSeedList.add( y*width+x );
					}
					else {
						eraseConnectedComponent( ip );
					}
				}
			}
		}
		for ( int y=0; y<height; y++ ) {
			for ( int x=0; x<width; x++ ) {
				int v = ip.get( x, y );
				if ( v==128 ) ip.set( x, y, thresholding );
			}
		}
		return ip;
	}
	
	// enlève les trous
	public static ImageProcessor suppressHoles( ImageProcessor ip, int size ) {
		// First floods every background region touching the image border to 128, so such regions
		// are never taken as holes. The raster scan then meets only enclosed background regions.
		// One under size pixels is filled with foreground; a larger one stays at 128, and the last
		// pass returns it and the border regions to background.
		int height = ip.getHeight();
		int width = ip.getWidth();
		for ( int y=0; y<height; y++ ) {
			// Once a border region is flooded, its other border pixels read 128 and are skipped,
			// so each region is filled once.
			int v = ip.get( 0, y );
			if ( v==background ) {
				makeHole( ip, y*width );
			}
			v = ip.get( width-1, y );
			if ( v==background ) {
				makeHole( ip, y*width+width-1 );
			}
		}
		for ( int x=0; x<width; x++ ) {
			int v = ip.get( x, 0 );
			if ( v==background ) {
				makeHole( ip, x );
			}
			v = ip.get( x, height-1 );
			if ( v==background ) {
				makeHole( ip, (height-1)*width+x );
			}
		}
		for ( int y=0; y<height; y++ ) {
			for ( int x=0; x<width; x++ ) {
				int v = ip.get( x, y );
				if ( v==background ) {
					makeHole( ip, y*width+x );
					if ( adrList.size()<size ) {
						eraseHole( ip );
					}
				}
			}
		}
		for ( int y=0; y<height; y++ ) {
			for ( int x=0; x<width; x++ ) {
				int v = ip.get( x, y );
				if ( v==128 ) ip.set( x, y, background );
			}
		}
		return ip;
	}

	// remplace par to la région connexe de valeur from qui contient adr
	public void reverseRegion( ImageProcessor ip, int adr, int from, int to ) {
		// Floods from adr over 4-connected pixels equal to from, marking them 128, then sets every
		// 128 pixel in ip to to. The seed is changed whatever its value, and pixels that already
		// held 128 elsewhere are changed too. The region's addresses stay in adrList.
		int height = ip.getHeight();
		int width = ip.getWidth();
		adrList.clear();
		adrList.add( new Integer( adr ) );
		int y = adr/width;
		int x = adr%width;
		ip.set( x, y, 128 );
		
		for ( int n=0; n<adrList.size(); n++ ) {
			
			int radr = adrList.get( n );
			y = radr/width;
			x = radr%width;
			// left
			if ( x>0 ) {
				int v = ip.get( x-1, y );
				if ( v==from ) {
					adrList.add( new Integer( y*width+x-1 ) );
					ip.set( x-1, y, 128 );
				}
			}
			// right
			if ( x<width-1 ) {
				int v = ip.get( x+1, y );
				if ( v==from ) {
					adrList.add( new Integer( y*width+x+1 ) );
					ip.set( x+1, y, 128 );
				}
			}
			// up
			if ( y>0 ) {
				int v = ip.get( x, y-1 );
				if ( v==from ) {
					adrList.add( new Integer( (y-1)*width+x ) );
					ip.set( x, y-1, 128 );
				}
			}
			// down
			if ( y<height-1 ) {
				int v = ip.get( x, y+1 );
				if ( v==from ) {
					adrList.add( new Integer( (y+1)*width+x ) );
					ip.set( x, y+1, 128 );
				}
			}
		}
		for ( y=0; y<height; y++ ) {
			for ( x=0; x<width; x++ ) {
				int v = ip.get( x, y );
				if ( v==128 ) ip.set( x, y, to );
			}
		}
	}


	public void fill() {
	}
		
	public void suppress( int x, int y ) {
	}

}
