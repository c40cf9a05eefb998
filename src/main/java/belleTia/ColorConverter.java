/*
 * Splits ImageJ colour images into single 8-bit bands and converts packed RGB ints to channel,
 * hue, saturation and brightness values. The image methods read every pixel at once through getRGB
 * or getHSB into signed byte arrays. They map each value back to 0..255 and write it into a new
 * ByteProcessor of the same size. getLuminance chooses its formula from a string, and the two
 * luminance wrappers pass fixed strings. The int methods unpack bits 16–23, 8–15 and 0–7 as red,
 * green and blue, and setColor packs them back with an opaque alpha byte.
 */
package belleTia;

import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

/**
 * Handling colours of images.
 *
 */
public class ColorConverter {

	/**
	 * Starts from 0, so it relies on non-negative inputs; for the 0..255 values getLuminance
	 * passes it returns the largest.
	 */
	private static short max(short a, short b, short c){
		short max = 0;
		if (a > max) max = a;
		if (b > max) max = b;
		if (c > max) max = c;
		return max;		
	}

	/**
	 * Starts from 255, so it relies on inputs no larger than 255, which the unsigned values from
	 * getLuminance satisfy.
	 */
	private static short min(short a, short b, short c){
		short min = 255;
		if (a < min) min = a;
		if (b < min) min = b;
		if (c < min) min = c;
		return min;
	}

	//Convert a bm32 image to following colour bands (Green, Red, Blue, Hue, Brightness, Saturation, Luminance
	//The converted outputs are ByteProcessor type
	public static ImageProcessor getBlue(ColorProcessor bm32){		
		int width = bm32.getWidth();
		int height = bm32.getHeight();
		int size = width*height;
		byte[] r = new byte[size];
		byte[] g = new byte[size];
		byte[] b = new byte[size];
		bm32.getRGB(r,g,b);
		ByteProcessor blue = new ByteProcessor(width, height);
		for (int n = 0; n< size; n++){		
			// Java bytes are signed, so a stored 200 reads as -56; adding 256 restores 200 before
			// it is written.
			if (b[n] < 0){
				blue.set(n, (short) (b[n]+256));
			}
			else{
				blue.set(n, b[n]);
			}
		}
		return blue;
	}
	
	public static ImageProcessor getBrightness(ColorProcessor bm32){
		int width = bm32.getWidth();
		int height = bm32.getHeight();
		int size = width*height;
		byte[] h = new byte[size];
		byte[] s = new byte[size];
		byte[] b = new byte[size];
		// getHSB fills all three arrays, but only the brightness array is copied out.
		bm32.getHSB(h,s,b);			
		ByteProcessor brightness = new ByteProcessor(width, height);		
		for (int n = 0; n< size; n++){		
			if (b[n] < 0){ //byte 
				brightness.set(n, (short) (b[n]+256));
			}
			else{
				brightness.set(n, b[n]);
			}
		}
		return brightness;
	}
	
	public static ImageProcessor getGreenUnit(ColorProcessor bm32){
		int width = bm32.getWidth();
		int height = bm32.getHeight();
		int size = width*height;
		byte[] r = new byte[size];
		byte[] g = new byte[size];
		byte[] b = new byte[size];
		bm32.getRGB(r,g,b);
		ByteProcessor green = new ByteProcessor(width, height);
		for (int n = 0; n< size; n++){
			if (g[n] < 0){
				green.set(n, (short) (g[n]+256));						
			}
			else{
				green.set(n, g[n]);
			}
		}
		return green;		
	}
	
	public static ImageProcessor getHue(ColorProcessor bm32){
		int width = bm32.getWidth();
		int height = bm32.getHeight();
		int size = width*height;
		byte[] h = new byte[size];
		byte[] s = new byte[size];
		byte[] b = new byte[size];
		bm32.getHSB(h,s,b);			
		ByteProcessor hue = new ByteProcessor(width, height);
		for (int n = 0; n< size; n++){
			if (h[n] < 0){
				hue.set(n, (short) (h[n]+256));						
			}
			else{
				hue.set(n, h[n]);
			}
		}
		return hue;
	}
	
	public static ImageProcessor getRed(ColorProcessor bm32){
		int width = bm32.getWidth();
		int height = bm32.getHeight();
		int size = width*height;
		byte[] r = new byte[size];
		byte[] g = new byte[size];
		byte[] b = new byte[size];
		bm32.getRGB(r,g,b);
		ByteProcessor red = new ByteProcessor(width, height);
		for (int n = 0; n< size; n++){
			if (r[n] < 0){					
				red.set(n, (short)(r[n]+256));						
			}
			else{
				red.set(n, r[n]);
			}		
		}
		return red;		
	}
	
	public static ImageProcessor getLuminanceByRedGreenBlueAverage(ColorProcessor bm32){
		// The string must match a branch in getLuminance exactly, or the result stays all zero.
		return(getLuminance(bm32,"average of RGB components"));
	}
	
	public static ImageProcessor getLuminanceByRedGreenBlueWeightedAverage(ColorProcessor bm32){
		return(getLuminance(bm32,"weighted average of gamma-corrected RGB (sRGB 709)"));
	}
	
	/**
	 * type must equal one of four exact strings. Any other string falls through to the final
	 * return and yields the all-zero image, and a null type throws NullPointerException at the
	 * first equals.
	 */
	public static ImageProcessor getLuminance(ColorProcessor bm32, String type){
		int width = bm32.getWidth();
		int height = bm32.getHeight();
		int size = bm32.getWidth()*bm32.getHeight();
		byte[] r = new byte[size];
		byte[] g = new byte[size];
		byte[] b = new byte[size];
		bm32.getRGB(r,g,b);
		short[] R = new short[size];
		short[] G = new short[size];
		short[] B = new short[size];
		ByteProcessor luminance = new ByteProcessor(width, height);
		if (type.equals("average of RGB components")){
			for (int n = 0; n < size; n++){
				if (r[n] < 0) R[n] = (short) (r[n]+256);
				else R[n] = r[n];
				if (g[n] < 0) G[n] = (short) (g[n]+256);
				else G[n] = g[n];
				if (b[n] < 0) B[n] = (short) (b[n]+256);
				else B[n] = b[n];
				// Adding 0.5 before the truncating cast rounds to nearest: R=255, G=0, B=1 gives
				// 85.33+0.5, stored as 85.
				luminance.set(n, (short) ((((R[n]+G[n]+B[n])/3.0))+0.5));
			}
			return luminance;
		}
		else if (type.equals("average of the largest and smallest RGB components")){
			for (int n = 0; n< size; n++){
				if (r[n] < 0) R[n] = (short) (r[n]+256);
				else R[n] = r[n];
				if (g[n] < 0) G[n] = (short) (g[n]+256);
				else G[n] = g[n];
				if (b[n] < 0) B[n] = (short) (b[n]+256);
				else B[n] = b[n];
				// Example: R=200, G=50, B=100 gives (200+50)/2.0+0.5 = 125.5, stored as 125.
				luminance.set(n, (short)((max(R[n],G[n],B[n])+min(R[n],G[n],B[n]))/2.0+0.5));
			}
			return luminance;
		}
		
		else if (type.equals("weighted average of gamma-corrected RGB (sRGB 601)")) {
			for (int n =0; n< size; n++){
				if (r[n] < 0) R[n] = (short) (r[n]+256);
				else R[n] = r[n];
				if (g[n] < 0) G[n] = (short) (g[n]+256);
				else G[n] = g[n];
				if (b[n] < 0) B[n] = (short) (b[n]+256);
				else B[n] = b[n];
				// The weights sum to 1, so white gives 255.5, which truncates to 255 and stays in
				// byte range.
				luminance.set(n, (short) (0.299*R[n] + 0.587*G[n] + 0.114*B[n]+0.5));
			}
			return luminance;
		}
		
		else if (type.equals("weighted average of gamma-corrected RGB (sRGB 709)")) {
			for (int n = 0; n< size; n++){
				if (r[n] < 0) R[n] = (short) (r[n]+256);
				else R[n] = r[n];
				if (g[n] < 0) G[n] = (short) (g[n]+256);
				else G[n] = g[n];
				if (b[n] < 0) B[n] = (short) (b[n]+256);
				else B[n] = b[n];
				// Pure red 255 gives 54.213+0.5, stored as 54, because green carries most of the
				// weight.
				luminance.set(n, (short)(0.2126*R[n] + 0.7152*G[n] + 0.0722*B[n]+0.5));
			}
			return luminance;
		}
		return luminance;
	}	
	
	public static ImageProcessor getSaturation(ColorProcessor bm32){
		int width = bm32.getWidth();
		int height = bm32.getHeight();
		int size = width*height;
		byte[] h = new byte[size];
		byte[] s = new byte[size];
		byte[] b = new byte[size];
		bm32.getHSB(h,s,b);			
		ByteProcessor saturation = new ByteProcessor(width, height);
		for (int n = 0; n < size; n++){
			if (s[n] < 0){
				saturation.set(n,(short)(s[n]+256));
			}
			else{
				saturation.set(n,s[n]);
			}
		}
		return saturation;
	}
	
	public static short getBlue(int v){
		// Keeps the lowest 8 bits: 0xFF336699 gives 0x99, which is 153.
		return ((short)(v&0xff));
	}
	
	public static short getBrightness(int red, int green, int blue){
		// Brightness is the largest channel.
		return((short)getMax(red,green,blue));
	}
	
	public static short getBrightness(int rgb){
		short red = getRed(rgb);
		short green = getGreen(rgb);
		short blue = getBlue(rgb);
		return((short)getMax(red,green,blue));
	}
	
	public static short getHue(int rgb){
		short hue = 0;
		short red = getRed(rgb);
		short green = getGreen(rgb);
		short blue = getBlue(rgb);
		int max = getMax(red,green,blue);
		int min = getMin(red,green,blue);
		// When red, green and blue are equal, max-min is 0 and the division yields NaN,
		// which the short cast turns into 0. Hue is scaled to 0..255, so 42.5 is one sixth of 255.
		if(red==max) hue=(short)((42.5*(green-blue))/(max-min) + 0.5);
		else if (green==max) hue=(short)(42.5*(2.0+(blue-red)/(float)(max-min)) + 0.5);
		else hue=(short)(42.5*(4.0+(red-green)/(float)(max-min)) + 0.5);
		// A negative result occurs when red is largest and blue exceeds green. For example, (255,
		// 0, 51) gives -8.5+0.5, which casts to -8, and wrapping makes it 247.
		if (hue<0) hue=(short)(255+hue);
		return (hue);
	}
	
	public static short getHue(int red, int green, int blue){
		short hue = 0;
		int max = getMax(red,green,blue);
		int min = getMin(red,green,blue);
		float s = (float)(max-min)/max;
		// Near-greys return 0 early, for example (200,196,198) gives 4/200 = 0.02. When max is 0,
		// s is NaN, the test fails, and the red branch casts NaN to 0.
		if(s <=0.025){
			return(0);
		}
		if(red==max) hue=(short)((42.5*(green-blue))/(max-min) + 0.5);
		else if (green==max) hue=(short)(42.5*(2.0+(blue-red)/(float)(max-min)) + 0.5);
		else hue=(short)(42.5*(4.0+(red-green)/(float)(max-min)) + 0.5);
		if (hue<0) hue=(short)(255+hue);
		return (hue);
	}
	
	public static short getGreen(int v){
		return ((short)((v>>8)&0xff));
	}
	
	public static short getRed(int v) {
		return ((short)((v>>16)&0xff));
	}
	
	public static short getSaturation(int red, int green, int blue){
		int max = getMax(red,green,blue);
		// Black returns 0 before the division by max.
		if(max == 0) return 0;
		int min = getMin(red,green,blue);
		float s = (float)(max-min)/max;
		// (200,100,100) gives s=0.5, so 127.5+0.5 stores 128; (255,128,0) gives 255.
		return (short)(255.0f*s + 0.5);
	}
	
	public static short getSaturation(int rgb){
		short red = getRed(rgb);
		short green = getGreen(rgb);
		short blue = getBlue(rgb);
		int max = getMax(red,green,blue);		
		int min = getMin(red,green,blue);
		// There is no zero check here. For black, 0/0 in float is NaN, and casting NaN to short
		// gives 0, so the result still matches the three-int overload.
		float s = (float)(max-min)/max;
		return((short)(255.0f*s+0.5));
	}
	
	/**
	 * Starts from r rather than 0, so it handles any int range.
	 */
	private static int getMax(int r, int g, int b){
		int max = r;
		if(g>max) max = g;
		if(b>max) max = b;
		return max;
	}
			
	private static int getMin(int r, int g, int b){
		int min = r;
		if(g<min) min = g;
		if(b<min) min = b;
		return min;
	}
	
	/* Convert an RGB colour to a single number */
	public static int setColor(short r, short g, short b){
		// Components are expected in 0..255, since larger values would spill into neighbouring
		// bytes. For example, (255,128,0) gives 0xFFFF8000.
		return 0xff000000 |(r<<16)|(g<<8)|b;
	}
	
	/* Convert an RGB colour to a single number */
	public static int setColor(int r, int g, int b){
		// Same packing as the short overload, because shorts are widened to int before shifting.
		return 0xff000000 |(r<<16)|(g<<8)|b;
	}
}
