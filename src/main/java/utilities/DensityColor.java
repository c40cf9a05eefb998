package utilities;

public class DensityColor {

	public static int Lut64 = 64;
	public static int Lut128 = 128;
	public static int Lut256 = 256;
	
	/** Lookups 64 pixels RGB color map */
	private static int[] L64 = new int[] { 
		-14218131, -14022775, -13889397, -14413433, -14741369, -13885551, -14472556, -14471529, // 0
		-14141791, -14271065, -14530905, -15577434, -15051345, -15572814, -15833676, -15504970, // 8
		-15762752, -15566656, -15695930, -15366707, -15627314, -15625776, -15820586, -15884325, // 16
		-16078882, -16141854, -16206620, -16008214, -16138258, -16528914, -16591884, -16721677, // 24
		-15750899, -15290619, -13715453, -12859895, -11483383, -9777919, -8138748, -6629365, // 32
		-5315840, -3806201, -2428667, -1378553, -133114, -136443, -532733, -143357, // 40
		-539648, -347391, -545792, -353784, -422400, -425211, -167680, -366587, // 48
		-567292, -569085, -637944, -643071, -711936, -452863, -587262, -390394
	};

	/** Lookups 128 pixels RGB color map */
	private static int[] L128 = new int[] { 
		-14218131, -14089080, -14022775, -13695093, -13889397, -14282097, -14413433, -13952371, // 0
		-14741369, -14017387, -13820269, -14539881, -14472555, -13748575, -14077289, -14207846, // 8
		-14141791, -14861924, -14336601, -14073175, -14531418, -14922067, -15577436, -15051860, // 16
		-14986066, -15247958, -14984270, -15571535, -15833678, -15308872, -15636556, -15438918, // 24
		-16025922, -15435327, -15566656, -15959871, -15695930, -16285244, -15431734, -15628084, // 32
		-15627314, -15626292, -15362602, -15559983, -15624234, -15885866, -15884326, -15752742, // 40
		-15685668, -15947296, -15945247, -16141854, -16141340, -16205850, -16139800, -16400662, // 48
		-16138258, -16072726, -16594194, -16593680, -16723214, -16460298, -16721416, -16262922, // 56
		-16407032, -16602863, -15291389, -15223546, -14240256, -13387259, -13320444, -12729077, // 64
		-11745278, -11219710, -9385980, -9384702, -8269052, -7679735, -7022585, -6366720, // 72 
		-5512701, -5315584, -3808254, -3675389, -3345660, -2166526, -1837824, -1181950, // 80
		-197628, -67832, -462841, -4859, -138488, -402688, -207100, -78075, // 88
		-145148, -343552, -215296, -478975, -480255, -546048, -286976, -354038, // 96
		-223992, -422144, -293371, -491515, -360956, -35324, -37114, -563450, // 104
		-761856, -567292, -437499, -373503, -178426, -637944, -639739, -708351, // 112
		-252414, -711936, -58622, -518656, -192512, -587262, -62460, -390394 // 120
		};

	/** Lookups 256 pixels RGB color map */
	private static int[] L256 = new int[] { 
		-14218131, -14024315, -14089080, -14153076, -14022775, -13760636, -13695093, -13891193, // 0
		-13889397, -13693812, -14282097, -14413433, -14413687, -13821809, -13952371, -13755757, // 8
		-14741369, -14214766, -14017387, -13885801, -13820269, -14213485, -14539881, -14671467, // 16
		-14473577, -14472556, -13814626, -14142310, -14077289, -14667367, -14273126, -14274399, // 24
		-14142304, -14730078, -14335580, -14860892, -14468187, -14336599, -14073175,         	// 32
		-14662492, -14531676, -14727255, -14921813, -14790228, -15577436, -15511641, -14986066, // 39
		-15051860, -14920787, -15051090, -15247956, -15050063, -14984270, -15703117, -15505488, // 47
		-15704400, -15637326, -15833676, -15440458, -15308872, -15505740, -15570504, -15438920, // 55
		-15700298, -16025922, -15762752, -15435327, -15633476, -15370304, -15566656, -15698240, // 63
		-16090688, -15696700, -15695930, -16089148, -15761722, -15366456, -15366452, -15497011, // 71
		-16087865, -16022072, -15627314, -15757878, -15626292, -15691567, -15625776, -15559981, // 79
		-15494188, -15558954, -15820586, -16016682, -15885866, -15622694, -15884325, -15884326, // 87
		-15948840, -15817254, -16078882, -16013089, -16142626, -15814431, -15945247, -16141854, // 95
		-16141854, -16010781, -16206620, -16205850, -16074264, -16139800, -16008214, -16400662, // 103
		-16400662, -16137490, -16138258, -16138258, -16136979, -16463634, -16594194, -16462608, // 111
		-16723728, -16723214, -16657420, -16591884, -16394246, -16721416, -16721416, -16656397, // 119
		-15934984, -16733660, -16273911, -15884278, -16733427, -15291389, -15356669, -15289850, // 127
		-15091960, -14959871, -14174976, -13584637, -13256698, -13320960, -13057526, -12729079, // 135
		-12466426, -12073214, -11548410, -11351292, -10957306, -9843964, -9058298, -9581051, // 143
		-9384192, -8795392, -8204029, -7942648, -7614714, -7154939, -6890999, -6498549, // 151
		-5842686, -5055993, -5381632, -5250560, -5315072, -4463614, -4070144, -3806201, // 159
		-3675391, -3610112, -3148794, -2428667, -2101247, -1968635, -1705984, -1378553, // 167
		-722430, -197624, -329214, -329212, -67832, -331004, -332025, -136443, // 175
		-5375, -270076, -204029, -401660, -272128, -206848, -76284, -274175, // 183
		-78075, -79104, -145402, -604416, -278272, -83968, -215296, -412157, // 191
		-412671, -216573, -480512, -480512, -480768, -23804, -418048, -287479, // 199
		-354038, -289272, -28157, -422398, -422144, -685312, -228091, -424704, // 207
		-491515, -427002, -426749, -167680, -35324, -167680, -37114, -235003, // 215
		-629243, -565241, -761856, -434684, -567292, -502010, -371963, -109562, // 223
		-242687, -307449, -309496, -637180, -637944, -573433, -639739, -249081, // 231
		-708351, -56062, -252414, -513791, -581118, -254203, -58622, -58622, // 239
		-518656, -60667, -192512, -259072, -587262, -258556, -62460, -259324, // 247
		-390394 
		};		

	/**
	 * Get the correspondent Java RGB color from a linear density
	 * 
	 * @param vd - the density value on [0,1]
	 * @return Java RGB color signed decimal integer
	 */
	public static int getColor(double vd) {
		
		// NaN passes both clamps and casts to index 0, so a NaN density maps to the first
		// (darkest) entry rather than throwing.
		double v = vd;
		if (v < 0) v = 0;
		if (v > 1.0) v = 1.0;
		// Rounds to the nearest of 256 entries: 0.5 gives (int)(127.5 + 0.5) = 128, and 1.0 gives
		// 255, the last valid index.
		int vi = (int)(255.0 * v + .50);
		return L256[vi];
	}

	/**
	 * Get the correspondent Java RGB color from an index
	 * 
	 * @param i - index on [0,255]
	 * @return Java RGB color signed decimal integer
	 */
	public static int getColor(int i) {
		// No clamping here, so an index outside [0,255] throws ArrayIndexOutOfBoundsException.
		return L256[i];
	}
	
	/**
	 * Get the correspondent Java RGB color from a linear density
	 * 
	 * @param vd - the density value on [0,1]
	 * @param lut - lookup table size (64,128 and 256)
	 * @return Java RGB color signed decimal integer
	 */
	public static int getColor(double vd, int lut) {
		
		double v = vd;
		if (v < 0) v = 0;
		if (v > 1.0) v = 1.0;
		// Any lut other than 64 or 128 falls through to the 256-entry table rather than failing.
		if (lut == Lut64) {
		   // Scaling by size minus one keeps 1.0 on the last entry: 63 * 1.0 + 0.5 truncates to
		   // 63.
		   int vi = (int)(63.0 * v + .50);
		   return L64[vi];
		}
		else if (lut == Lut128) {
		   int vi = (int)(127.0 * v + .50);
		   return L128[vi];
		}
		int vi = (int)(255.0 * v + .50);
		return L256[vi];
	}

	/**
	 * Get the blue component of a Java RGB signed integer color
	 * 
	 * @param v - Java RGB color
	 * @return blue component [0,255]
	 */
	static public short getBlue(int v) {
		// The mask keeps only the low byte, so the result is always in [0,255] even though colors
		// are negative ints.
		return (short)(v & 0xff);
	}
	
	/**
	 * Get the green component of a Java RGB signed integer color
	 * 
	 * @param v - Java RGB color
	 * @return green component [0,255]
	 */
	static public short getGreen(int v) {
		// The arithmetic shift copies the sign bit in, and the mask discards it.
		return (short)((v >> 8) & 0xff);
	}

	/**
	 * Get the red component of a Java RGB signed integer color
	 * 
	 * @param v - Java RGB color
	 * @return red component [0,255]
	 */
	static public short getRed(int v) {
		return (short)((v >> 16) & 0xff);
	}
    
	/**
	 * Get a Java RGB signed color integer
	 * 
	 * Alpha channel is forced to 255.
	 * 
	 * @param r - red channel
	 * @param g - green channel
	 * @param b - blue channel
	 * @return RGB Java signed decimal integer color
	 */
	public static int setColor(short r, short g, short b) {
		int a = 255;
		// Channels are OR-ed in unmasked, so a value above 255 or a negative one spills into the
		// neighbouring channels; callers must pass values in [0,255].
		return (((a << 24) & 0xff000000) | (r << 16) | (g << 8) | b);
	}
	
	/**
	 * Get a Java RGB signed color integer
	 * 
	 * Alpha channel is forced to 255.
	 * 
	 * @param r - red channel
	 * @param g - green channel
	 * @param b - blue channel
	 * @return RGB Java signed decimal integer color
	 */
	public static int setColor(int r, int g, int b) {
		int a = 255;
		// Alpha 255 shifted left 24 sets the sign bit, which is why opaque colors, like every
		// table entry, are negative ints.
		return (((a << 24) & 0xff000000) | (r << 16) | (g << 8) | b);
	}	
}
