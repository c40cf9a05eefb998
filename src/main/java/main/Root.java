/*
 * Measures a root system in an ImageJ image. It crops a region, turns it to grey, thresholds it
 * band by band and cleans the binary mask, then takes shape, density, angle and deep-root counts,
 * scaled by a calibration factor. There are three paths through the class. process() runs every
 * step and saves its images through RootSystemAnalyzer.saveImage. processFirstStep() and
 * processSecondStep() split the same work and show windows, which removeFirstStep() and
 * removeSecondStep() close. The list constructor runs make() to build precision and recall
 * strings. WorkProcessor is replaced at each step and read implicitly by threshold() and dilate(),
 * so the order of steps matters; results are read through the getters after a run.
 */
package main;

import ij.ImagePlus;
import ij.process.AutoThresholder;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.util.List;

import root.analyser.RootSystemAnalyzer;

import utilities.Binary;
import utilities.DensityColor;

import belleTia.ColorConverter;

/**
 * Keeps its input in InputImage and its outputs in fields, so the getters return 0, false or null
 * until a processing method has filled them.
 */
public class Root extends ImagePlus {

	// ImageJ macro parameters of the class
	private int RoiXmin = 1068;
	/**
	 * The ROI rectangle is in input-image pixels and is cut out by crop(); its corner is then
	 * subtracted from PlotXmin, PlotYmin and DeepRootHeight so that they become relative to the
	 * crop.
	 */
	private int RoiYmin = 480;
	private int RoiWidth = 2688;
	private int RoiHeight = 6576;

	private int PlotXmin = 2198;
	private int PlotYmin = 3167;
	private int PlotWidth = 285;
	private int PlotHeight = 285;

	/**
	 * DeepRootHeight starts as an input-image row; after the shift it is the crop row where
	 * counter30 counts roots and where add() centres its red disks. A root's rounded diameter must
	 * exceed DeepRootWidth for it to be drawn; the list constructor never sets DeepRootWidth, so
	 * it stays 5 there.
	 */
	private int DeepRootHeight = 4728;
	private int DeepRootWidth = 5;

	// compared with the RootSystemAnalyzer colour conversion constants
	private int ColourConversionMethod = 0;

	/**
	 * isSimilar() uses SlidingThresholdDice through (1 + d) / (1 - d), so 0.2 gives 1.5; at 1 the
	 * factor is infinite and every band with any pixel above its level is blanked.
	 * SlidingThresholdHeight is the band height in rows and must be positive, because threshold()
	 * takes the height modulo it and zero throws ArithmeticException.
	 */
	private double SlidingThresholdDice = 0.2;
	private int SlidingThresholdHeight = 100;
	// compared with RootSystemAnalyzer.OtsuAlgorithm, otherwise Triangle
	private int SlidingThresholdMethod = 0;

	/**
	 * Passed unchanged to the RootBox that measures the corrected silhouette; the list constructor
	 * leaves them at 2, 2 and 100.
	 */
	private int DensityMatrixHeight = 2;
	private int DensityMatrixWidth = 2;
	private int DensityBandHeight = 100;

	/**
	 * Pixels per output unit: lengths are divided by it and areas by its square, so a factor of 10
	 * turns 1234 px into 123.4 and 123456 px² into 1234.56. At 0 the division gives infinity, the
	 * int cast yields Integer.MAX_VALUE, and the reported value is 21474836.47.
	 */
	private double CalibrationFactor = 1.0;

	// ImageJ parameters and results of the main process
	private ImagePlus InputImage;

	/**
	 * WorkProcessor must hold the current stage before threshold() or dilate() is called.
	 * NativeProcessor keeps the colour crop for the segmentation overlay.
	 */
	private ImageProcessor WorkProcessor;
	private ImageProcessor NativeProcessor;

	// ImageJ parameters and results of the two-step process
	private ImagePlus CroppedRootImagePlus = null;
	/**
	 * These are the windows of the two-step path. PresegmentedRootImagePlus also carries the first
	 * step's mask into processSecondStep().
	 */
	private ImagePlus PresegmentedRootImagePlus = null;
	private ImagePlus SegmentedRootImagePlus = null;
	private ImagePlus SegmentationWitnessImagePlus = null;
	private ImagePlus HouseWitnessImagePlus = null;
	private ImagePlus DensityWitnessImagePlus = null;

	private boolean Show = false;

	// results from the main process
	private ImageProcessor CompositeProcessor1;
	private ImageProcessor CompositeProcessor2;
	private ImageProcessor DensityProcessor;
	private ImageProcessor SilhouetteProcessor;

	/**
	 * The 30 fields come from the counter at DeepRootHeight and the 80 fields from the counter at
	 * the derived row h80; both widths are divided by CalibrationFactor.
	 */
	private int DeepRoot30N = 0;
	private double DeepRoot30Min = 0;
	private double DeepRoot30Max = 0;

	private int DeepRoot80N = 0;
	private double DeepRoot80Min = 0;
	private double DeepRoot80Max = 0;

	private double DownerShapedPolygonDensity = 0;
	private double DownerShapedPolygonHeight = 0;
	private double DownerShapedPolygonWidth = 0;
	private double ShapedPolygonArea = 0;
	private double ShapedPolygonHeight = 0;
	private double ShapedPolygonWidth = 0;
	private double UpperShapedPolygonAngle = 0;
	private double UpperShapedPolygonDensity = 0;
	private double UpperShapedPolygonHeight = 0;
	private double UpperShapedPolygonWidth = 0;
	private double UpperShapedPolygonOffset = 0;

	/**
	 * The edge flags come from the RootBox built before correction, while every polygon measure
	 * above comes from the RootBox built after it.
	 */
	private boolean ReachedBottomEdge = false;
	private boolean ReachedLeftEdge = false;
	private boolean ReachedRightEdge = false;

	private double RootSystemDeviation = 0;

	private double insideRootArea = 0;
	private double outsideRootArea = 0;

	private double LateralAngle = 0;

	private String downerCompartmentDensityString = null;
	private String upperCompartmentDensityString = null;
	private String bandDensityString = null;

	// results from the optimisation process
	private String PRDstring;
	private String PRVstring;

	/**
	 * Only stores the parameters; nothing is cropped or measured until process() or
	 * processFirstStep() is called.
	 */
	public Root(ImagePlus imp, int RoiXmin, int RoiYmin, int RoiWidth, int RoiHeight, int PlotXmin, int PlotYmin,
			int PlotWidth, int PlotHeight, int DeepRootHeight, int DeepRootWidth, int ColourConversionMethod,
			int SlidingThresholdHeight, double SlidingThresholdDice, int SlidingThresholdMethod,
			int DensityMatrixHeight, int DensityMatrixWidth, int DensityBandHeight, double CalibrationFactor,
			boolean Show) {
		this.RoiXmin = RoiXmin;
		this.RoiYmin = RoiYmin;
		this.RoiWidth = RoiWidth;
		this.RoiHeight = RoiHeight;
		this.PlotXmin = PlotXmin;
		this.PlotYmin = PlotYmin;
		this.PlotWidth = PlotWidth;
		this.PlotHeight = PlotHeight;
		this.DeepRootHeight = DeepRootHeight;
		this.DeepRootWidth = DeepRootWidth;
		this.ColourConversionMethod = ColourConversionMethod;
		this.SlidingThresholdHeight = SlidingThresholdHeight;
		this.SlidingThresholdDice = SlidingThresholdDice;
		this.SlidingThresholdMethod = SlidingThresholdMethod;
		this.DensityMatrixHeight = DensityMatrixHeight;
		this.DensityMatrixWidth = DensityMatrixWidth;
		this.DensityBandHeight = DensityBandHeight;
		this.CalibrationFactor = CalibrationFactor;
		this.Show = Show;
		this.InputImage = imp;
	}

	/**
	 * Runs make() at once, so the precision and recall strings are ready after construction; the
	 * density matrix settings and DeepRootWidth keep their field defaults.
	 */
	public Root(ImagePlus imp, int RoiXmin, int RoiYmin, int RoiWidth, int RoiHeight, int PlotXmin, int PlotYmin,
			int PlotWidth, int PlotHeight, int DeepRootHeight, int ColourConversionMethod, int SlidingThresholdHeight,
			double SlidingThresholdDice, int SlidingThresholdMethod, double CalibrationFactor, List<Integer> DeepRoots) {
		this.RoiXmin = RoiXmin;
		this.RoiYmin = RoiYmin;
		this.RoiWidth = RoiWidth;
		this.RoiHeight = RoiHeight;
		this.PlotXmin = PlotXmin;
		this.PlotYmin = PlotYmin;
		this.PlotWidth = PlotWidth;
		this.PlotHeight = PlotHeight;
		this.DeepRootHeight = DeepRootHeight;
		this.ColourConversionMethod = ColourConversionMethod;
		this.SlidingThresholdHeight = SlidingThresholdHeight;
		this.SlidingThresholdDice = SlidingThresholdDice;
		this.SlidingThresholdMethod = SlidingThresholdMethod;
		this.CalibrationFactor = CalibrationFactor;
		this.InputImage = imp;
		make(DeepRoots);
	}

	public double getInsideRootArea() {
		return insideRootArea;
	}

	public double getOutsideRootArea() {
		return outsideRootArea;
	}

	public int getDeepRoot30Amount() {
		return DeepRoot30N;
	}

	public double getDeepRoot30MaxWidth() {
		return DeepRoot30Max;
	}

	public double getDeepRoot30MinWidth() {
		return DeepRoot30Min;
	}

	public int getDeepRoot80Amount() {
		return DeepRoot80N;
	}

	public double getDeepRoot80MaxWidth() {
		return DeepRoot80Max;
	}

	public double getDeepRoot80MinWidth() {
		return DeepRoot80Min;
	}

	public double getShapedPolygonArea() {
		return ShapedPolygonArea;
	}

	public double getShapedPolygonHeight() {
		return ShapedPolygonHeight;
	}

	public double getShapedPolygonWidth() {
		return ShapedPolygonWidth;
	}

	public double getUpperShapedPolygonAngle() {
		return UpperShapedPolygonAngle;
	}

	public double getUpperShapedPolygonDensity() {
		return UpperShapedPolygonDensity;
	}

	public double getUpperShapedPolygonHeight() {
		return UpperShapedPolygonHeight;
	}

	public double getUpperShapedPolygonOffset() {
		return UpperShapedPolygonOffset;
	}

	public double getUpperShapedPolygonWidth() {
		return UpperShapedPolygonWidth;
	}

	public double getDownerShapedPolygonDensity() {
		return DownerShapedPolygonDensity;
	}

	public double getDownerShapedPolygonHeight() {
		return DownerShapedPolygonHeight;
	}

	public double getDownerShapedPolygonWidth() {
		return DownerShapedPolygonWidth;
	}

	public ImageProcessor getCompositeProcessor1() {
		return CompositeProcessor1;
	}

	public ImageProcessor getCompositeProcessor2() {
		return CompositeProcessor2;
	}

	public ImageProcessor getDensityProcessor() {
		return DensityProcessor;
	}

	public boolean getReachedBottomEdge() {
		return ReachedBottomEdge;
	}

	public boolean getReachedLeftEdge() {
		return ReachedLeftEdge;
	}

	public boolean getReachedRightEdge() {
		return ReachedRightEdge;
	}

	public double getRootSystemDeviation() {
		return RootSystemDeviation;
	}

	public ImageProcessor getSilhouetteProcessor() {
		return SilhouetteProcessor;
	}

	public String getBandDensityString() {
		return bandDensityString;
	}

	public String getDownerCompartmentDensityString() {
		return downerCompartmentDensityString;
	}

	public String getUpperCompartmentDensityString() {
		return upperCompartmentDensityString;
	}

	public double getLateralAngle() {
		return LateralAngle;
	}

	public String getPRDstring() {
		return PRDstring;
	}

	public String getPRVstring() {
		return PRVstring;
	}

	public ImagePlus getSegmentedRootImagePlus() {
		return SegmentedRootImagePlus;
	}

	public ImagePlus getSegmentationWitnessImagePlus() {
		return SegmentationWitnessImagePlus;
	}

	public ImagePlus getHouseWitnessImagePlus() {
		return HouseWitnessImagePlus;
	}

	public ImagePlus getDensityWitnessImagePlus() {
		return DensityWitnessImagePlus;
	}

	/**
	 * Draws on a duplicate, so colorip is left as it was. The loop covers byteip's size, so
	 * colorip must be at least that large. Only pixels exactly 255 are changed: their red becomes
	 * 200 and the duplicate's own green and blue are kept.
	 */
	private ImageProcessor add(ImageProcessor colorip, ImageProcessor byteip) {

		// colorip : ColorProcessor to be drawn
		// byteip : ByteProcessor to be added to the ColorProcessor
		// returns a combined ColorProcessor with the foreground pixels of byteip highlighted

		ImageProcessor cip = colorip.duplicate().convertToRGB();

		int height = byteip.getHeight();
		int width = byteip.getWidth();

		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int val = byteip.get(x, y);
				if (val == 255) {
					int col = cip.get(x, y);
					cip.set(x, y, DensityColor.setColor((short) 200, DensityColor.getGreen(col), DensityColor.getBlue(col)));
				}
			}
		}

		return cip;
	}

	private ImageProcessor add(ImageProcessor byteip, RootCounter counter, RootBox box) {

		// byteip : ByteProcessor to be coloured
		// counter : RootCounter displaying red disks
		// box : RootBox displaying 2 compartments and the densest line
		// returns a combined ColorProcessor

		ImageProcessor cip = byteip.duplicate().convertToRGB();

		cip.setLineWidth(10);

		List<Integer> rootXcenters = counter.getXcenters();
		List<Double> rootDiameters = counter.getDiameters();

		cip.setColor(Color.RED);
		int size = rootXcenters.size();

		for (int n = 0; n < size; n++) {
			int x = rootXcenters.get(n);
			// The diameter is rounded half up before the strict width test. With DeepRootWidth 5,
			// a diameter of 7.6 becomes 8 with radius 4 and is drawn, while 5.4 becomes 5 and is
			// skipped. Each disk is centred at (x, DeepRootHeight), so DeepRootHeight must already
			// be relative to the crop.
			int diameter = (int) (rootDiameters.get(n) + 0.5);
			int radius = diameter / 2;
			if (diameter > DeepRootWidth) {
				cip.fillOval(x - radius, DeepRootHeight - radius, diameter, diameter);
			}
		}

		cip.setColor(Color.RED);

		int rooftop_x1 = box.getUpperCompartmentX1();
		int rooftop_x2 = box.getUpperCompartmentX2();
		int rooftop_y = box.getUpperCompartmentY();

		int roofbasis_x1 = box.getBetweenCompartmentsX1();
		int roofbasis_x2 = box.getBetweenCompartmentsX2();
		int roofbasis_y = box.getBetweenCompartmentsY();

		int basis_x1 = box.getDownerCompartmentX1();
		int basis_x2 = box.getDownerCompartmentX2();
		int basis_y = box.getDownerCompartmentY();

		// The top edge is drawn only when its x values are in increasing order. The remaining six
		// edges are always drawn: two sides down to the between-compartments line, that line
		// itself, two sides down to the downer line, and the downer line.
		if (rooftop_x1 < rooftop_x2) {
			cip.drawLine(rooftop_x1, rooftop_y, rooftop_x2, rooftop_y);
		}
		cip.drawLine(rooftop_x1, rooftop_y, roofbasis_x1, roofbasis_y);
		cip.drawLine(rooftop_x2, rooftop_y, roofbasis_x2, roofbasis_y);
		cip.drawLine(roofbasis_x1, roofbasis_y, roofbasis_x2, roofbasis_y);
		cip.drawLine(roofbasis_x1, roofbasis_y, basis_x1, basis_y);
		cip.drawLine(roofbasis_x2, roofbasis_y, basis_x2, basis_y);
		cip.drawLine(basis_x1, basis_y, basis_x2, basis_y);

		int densely_x1 = box.getDenselyLeftX();
		int densely_y1 = box.getDenselyLeftY();
		int densely_x2 = box.getDenselyRightX();
		int densely_y2 = box.getDenselyRightY();

		// The green line is drawn last, so it lies over any red line it crosses.
		cip.setColor(Color.GREEN);
		cip.drawLine(densely_x1, densely_y1, densely_x2, densely_y2);

		return cip;
	}

	/**
	 * Runs the whole pipeline in one call and saves four images. The ROI origin is subtracted in
	 * place from PlotXmin, PlotYmin and DeepRootHeight, so these shifted values match one run of
	 * an instance.
	 */
	public void process() {

		// cropping the input image
		// WorkProcessor is a new ImageProcessor
		// RoiWidth, RoiHeight, PlotWidth and PlotHeight are left unchanged in
		// class variables

		WorkProcessor = crop(RoiXmin, RoiYmin, RoiWidth, RoiHeight);

		// translating the plot coordinates
		PlotXmin -= RoiXmin;
		PlotYmin -= RoiYmin;
		DeepRootHeight -= RoiYmin;

		// converting the root image to a grayscale WorkProcessor
		// first possibility is to consider only the red channel

		NativeProcessor = WorkProcessor.duplicate();

		// Any ColourConversionMethod other than the two named constants falls through to the
		// weighted average. Each branch builds a new grey processor, so NativeProcessor stays in
		// colour.
		if (ColourConversionMethod == RootSystemAnalyzer.LuminanceByRedComponent) {
			WorkProcessor = ColorConverter.getRed(NativeProcessor.convertToColorProcessor());
		} else if (ColourConversionMethod == RootSystemAnalyzer.LuminanceByAverageOfRedGreenBlueComponents) {
			WorkProcessor = ColorConverter.getLuminanceByRedGreenBlueAverage(NativeProcessor.convertToColorProcessor());
		} else {
			WorkProcessor = ColorConverter.getLuminanceByRedGreenBlueWeightedAverage(NativeProcessor.convertToColorProcessor());
		}

		// threshold() reads WorkProcessor, so the grey conversion must come before it.
		WorkProcessor = threshold();

		// inverting LUT and deleting holes

		WorkProcessor.invertLut();
		WorkProcessor = Binary.suppressHoles(WorkProcessor, 200);

		// Removing the parts of the segmented root system not linked to the
		// mass (e.g. letters)

		ImageProcessor dilatedWorkProcessor = dilate(10);
		// The dilated copy serves only to pick the largest component. Intersecting it with the
		// undilated WorkProcessor keeps the undilated pixels, but only those lying inside that
		// component. The LUT is inverted before and after intersect so that both operands and the
		// result use the same LUT.
		ImageProcessor mainComponentProcessor = Binary.keepGreatestComponent(dilatedWorkProcessor);
		mainComponentProcessor.invertLut();
		WorkProcessor = Binary.intersect(WorkProcessor, mainComponentProcessor);
		WorkProcessor.invertLut();
		WorkProcessor = Binary.suppressComponents(WorkProcessor, 500, 2000, 0.7);

		// The silhouette is saved before correction, so it matches the edge flags rather than the
		// polygon measures.
		RootSystemAnalyzer.saveImage(new ImagePlus("root silhouette", WorkProcessor), RootSystemAnalyzer.RootSystemSilhouette);

		// shaping process

		RootBox house0 = new RootBox(WorkProcessor);

		ReachedBottomEdge = house0.getReachedBottomEdge();
		ReachedLeftEdge = house0.getReachedLeftEdge();
		ReachedRightEdge = house0.getReachedRightEdge();

		RootCorrector corrector = new RootCorrector(WorkProcessor);

		// The angle is rounded to two decimals and, unlike the lengths, is not divided by
		// CalibrationFactor.
		RootSystemDeviation = (int) (100d * corrector.getAngle() + 0.5) / 100d;

		// From here on WorkProcessor is the corrected mask; every measure below and both counters
		// use it.
		WorkProcessor = corrector.get();

		// hard working phase

		RootBox house = new RootBox(WorkProcessor, DensityMatrixWidth, DensityMatrixHeight, DensityBandHeight);

		// (int)(100·v + 0.5) / 100 keeps two decimals, rounding half up. For example, height
		// 3456.789 with factor 1 gives 345678.9 + 0.5, cast to 345679, which yields 3456.79.
		ShapedPolygonArea = (int) (100d * house.getArea() / (CalibrationFactor * CalibrationFactor) + 0.5) / 100d;
		ShapedPolygonHeight = (int) (100d * house.getHeight() / CalibrationFactor + 0.5) / 100d;
		ShapedPolygonWidth = (int) (100d * house.getWidth() / CalibrationFactor + 0.5) / 100d;

		UpperShapedPolygonAngle = (int) (100d * house.getUpperCompartmentAngle() + 0.5) / 100d;
		// Densities are multiplied by 10000 and then divided by 100, which gives a percentage with
		// two decimals: 0.123456 gives 1235, which yields 12.35.
		UpperShapedPolygonDensity = (int) (10000d * house.getUpperCompartmentDensity() + 0.5) / 100d;
		UpperShapedPolygonHeight = (int) (100d * house.getUpperCompartmentHeight() / CalibrationFactor + 0.5) / 100d;
		UpperShapedPolygonWidth = (int) (100d * house.getUpperCompartmentWidth() / CalibrationFactor + 0.5) / 100d;
		UpperShapedPolygonOffset = (int) (100d * house.getUpperCompartmentOffset() / CalibrationFactor + 0.5) / 100d;

		DownerShapedPolygonDensity = (int) (10000d * house.getDownerCompartmentDensity() + 0.5) / 100d;
		DownerShapedPolygonHeight = (int) (100d * house.getDownerCompartmentHeight() / CalibrationFactor + 0.5) / 100d;
		DownerShapedPolygonWidth = (int) (100d * house.getDownerCompartmentWidth() / CalibrationFactor + 0.5) / 100d;

		insideRootArea = (int) (100d * house.getInsideRootArea() / (CalibrationFactor * CalibrationFactor) + 0.5) / 100d;
		outsideRootArea = (int) (100d * house.getOutsideRootArea() / (CalibrationFactor * CalibrationFactor) + 0.5) / 100d;

		bandDensityString = house.BandDensitiesToString();
		downerCompartmentDensityString = house.DownerCompartmentDensitiesToString();
		upperCompartmentDensityString = house.UpperCompartmentDensitiesToString();

		// getLateralAngle() is given the corrected mask explicitly.
		LateralAngle = (int) (100d * house.getLateralAngle(WorkProcessor) + 0.5) / 100d;

		RootSystemAnalyzer.saveImage(new ImagePlus("root densities", house.getDensityMap()), RootSystemAnalyzer.RootSystemDensities);

		RootCounter counter30 = new RootCounter(WorkProcessor, DeepRootHeight);

		DeepRoot30N = counter30.getDeepRootNumber();
		DeepRoot30Min = (int) (100d * counter30.getDeepRootMinSize() / CalibrationFactor + 0.5) / 100d;
		DeepRoot30Max = (int) (100d * counter30.getDeepRootMaxSize() / CalibrationFactor + 0.5) / 100d;

		// h80 is in raw pixels. For example, a bottom-left y of 200 and a height of 3000 give 200
		// + round(2400) = 2600.
		int h80 = house.getBottomLeftY() + ((int) (0.8 * house.getHeight() + 0.5));

		RootCounter counter80 = new RootCounter(WorkProcessor, h80);

		DeepRoot80N = counter80.getDeepRootNumber();
		DeepRoot80Min = (int) (100d * counter80.getDeepRootMinSize() / CalibrationFactor + 0.5) / 100d;
		DeepRoot80Max = (int) (100d * counter80.getDeepRootMaxSize() / CalibrationFactor + 0.5) / 100d;

		// NativeProcessor is replaced by its corrected form so that it lines up with WorkProcessor
		// in the overlay; after this the field no longer holds the plain crop.
		NativeProcessor = corrector.get(NativeProcessor);

		CompositeProcessor1 = add(NativeProcessor, WorkProcessor);

		RootSystemAnalyzer.saveImage(new ImagePlus("root segmentation", CompositeProcessor1), RootSystemAnalyzer.RootSystemSegmentation);

		// The house image shows the disks of counter30 only, not those of counter80.
		CompositeProcessor2 = add(WorkProcessor, counter30, house);

		RootSystemAnalyzer.saveImage(new ImagePlus("root house", CompositeProcessor2), RootSystemAnalyzer.HouseShapedPolygon);
	}

	/**
	 * Must run before processSecondStep(), which reads PresegmentedRootImagePlus and
	 * NativeProcessor from this step and throws NullPointerException without them. This step also
	 * shifts the plot coordinates and DeepRootHeight.
	 */
	public void processFirstStep() {

		// cropping the input image
		// WorkProcessor is a new ImageProcessor
		// RoiWidth, RoiHeight, PlotWidth and PlotHeight are left unchanged in
		// class variables

		WorkProcessor = crop(RoiXmin, RoiYmin, RoiWidth, RoiHeight);

		// translating the plot coordinates
		PlotXmin -= RoiXmin;
		PlotYmin -= RoiYmin;
		DeepRootHeight -= RoiYmin;

		// The window wraps the crop itself. WorkProcessor is then replaced by a new grey
		// processor, so this window keeps showing the colour crop.
		CroppedRootImagePlus = new ImagePlus("cropped root system", WorkProcessor);
		CroppedRootImagePlus.show();

		// converting the root image to a grayscale WorkProcessor
		// first possibility is to consider only the red channel

		NativeProcessor = WorkProcessor.duplicate();

		if (ColourConversionMethod == RootSystemAnalyzer.LuminanceByRedComponent) {
			WorkProcessor = ColorConverter.getRed(NativeProcessor.convertToColorProcessor());
		} else if (ColourConversionMethod == RootSystemAnalyzer.LuminanceByAverageOfRedGreenBlueComponents) {
			WorkProcessor = ColorConverter.getLuminanceByRedGreenBlueAverage(NativeProcessor.convertToColorProcessor());
		} else {
			WorkProcessor = ColorConverter.getLuminanceByRedGreenBlueWeightedAverage(NativeProcessor.convertToColorProcessor());
		}

		WorkProcessor = threshold();

		// inverting LUT and deleting holes

		WorkProcessor.invertLut();
		WorkProcessor = Binary.suppressHoles(WorkProcessor, 200);

		// processSecondStep() reads this same processor back through getProcessor(), so the mask
		// it starts from is whatever this image holds at that moment.
		PresegmentedRootImagePlus = new ImagePlus("pre-segmented root system", WorkProcessor);
		PresegmentedRootImagePlus.show();

	}

	/**
	 * Runs the cleaning and measuring half. It does not shift the coordinates again, so it can be
	 * rerun on the stored mask without moving DeepRootHeight a second time.
	 */
	public void processSecondStep() {

		// Removing the parts of the segmented root system not linked to the
		// mass (e.g. letters)

		WorkProcessor = PresegmentedRootImagePlus.getProcessor();
		ImageProcessor dilatedWorkProcessor = dilate(10);
		ImageProcessor mainComponentProcessor = Binary.keepGreatestComponent(dilatedWorkProcessor);
		mainComponentProcessor.invertLut();
		WorkProcessor = Binary.intersect(WorkProcessor, mainComponentProcessor);
		WorkProcessor.invertLut();
		WorkProcessor = Binary.suppressComponents(WorkProcessor, 500, 2000, 0.7);

		SegmentedRootImagePlus = new ImagePlus("root", WorkProcessor);
		SegmentedRootImagePlus.show();

		// shaping process

		RootBox house0 = new RootBox(WorkProcessor);

		ReachedBottomEdge = house0.getReachedBottomEdge();
		ReachedLeftEdge = house0.getReachedLeftEdge();
		ReachedRightEdge = house0.getReachedRightEdge();

		RootCorrector corrector = new RootCorrector(WorkProcessor);

		RootSystemDeviation = (int) (100d * corrector.getAngle() + 0.5) / 100d;

		WorkProcessor = corrector.get();

		// hard working phase

		RootBox house = new RootBox(WorkProcessor, DensityMatrixWidth, DensityMatrixHeight, DensityBandHeight);

		ShapedPolygonArea = (int) (100d * house.getArea() / (CalibrationFactor * CalibrationFactor) + 0.5) / 100d;
		ShapedPolygonHeight = (int) (100d * house.getHeight() / CalibrationFactor + 0.5) / 100d;
		ShapedPolygonWidth = (int) (100d * house.getWidth() / CalibrationFactor + 0.5) / 100d;

		UpperShapedPolygonAngle = (int) (100d * house.getUpperCompartmentAngle() + 0.5) / 100d;
		UpperShapedPolygonDensity = (int) (10000d * house.getUpperCompartmentDensity() + 0.5) / 100d;
		UpperShapedPolygonHeight = (int) (100d * house.getUpperCompartmentHeight() / CalibrationFactor + 0.5) / 100d;
		UpperShapedPolygonWidth = (int) (100d * house.getUpperCompartmentWidth() / CalibrationFactor + 0.5) / 100d;
		UpperShapedPolygonOffset = (int) (100d * house.getUpperCompartmentOffset() / CalibrationFactor + 0.5) / 100d;

		DownerShapedPolygonDensity = (int) (10000d * house.getDownerCompartmentDensity() + 0.5) / 100d;
		DownerShapedPolygonHeight = (int) (100d * house.getDownerCompartmentHeight() / CalibrationFactor + 0.5) / 100d;
		DownerShapedPolygonWidth = (int) (100d * house.getDownerCompartmentWidth() / CalibrationFactor + 0.5) / 100d;

		insideRootArea = (int) (100d * house.getInsideRootArea() / (CalibrationFactor * CalibrationFactor) + 0.5) / 100d;
		outsideRootArea = (int) (100d * house.getOutsideRootArea() / (CalibrationFactor * CalibrationFactor) + 0.5) / 100d;

		bandDensityString = house.BandDensitiesToString();
		downerCompartmentDensityString = house.DownerCompartmentDensitiesToString();
		upperCompartmentDensityString = house.UpperCompartmentDensitiesToString();

		LateralAngle = (int) (100d * house.getLateralAngle(WorkProcessor) + 0.5) / 100d;

		// The density map is shown in a window here, where process() saves it instead.
		DensityWitnessImagePlus = new ImagePlus("root system densities", house.getDensityMap());
		DensityWitnessImagePlus.show();

		RootCounter counter30 = new RootCounter(WorkProcessor, DeepRootHeight);

		DeepRoot30N = counter30.getDeepRootNumber();
		DeepRoot30Min = (int) (100d * counter30.getDeepRootMinSize() / CalibrationFactor + 0.5) / 100d;
		DeepRoot30Max = (int) (100d * counter30.getDeepRootMaxSize() / CalibrationFactor + 0.5) / 100d;

		// Same derivation as in process(): the row sits 0.8 of the uncalibrated polygon height
		// past getBottomLeftY().
		int h80 = house.getBottomLeftY() + ((int) (0.8 * house.getHeight() + 0.5));

		RootCounter counter80 = new RootCounter(WorkProcessor, h80);

		DeepRoot80N = counter80.getDeepRootNumber();
		DeepRoot80Min = (int) (100d * counter80.getDeepRootMinSize() / CalibrationFactor + 0.5) / 100d;
		DeepRoot80Max = (int) (100d * counter80.getDeepRootMaxSize() / CalibrationFactor + 0.5) / 100d;

		// The rotated copy is kept apart, so that running this step again rotates the stored crop
		// only once.
		ImageProcessor rotatedNativeProcessor = corrector.get(NativeProcessor);

		CompositeProcessor1 = add(rotatedNativeProcessor, WorkProcessor);

		SegmentationWitnessImagePlus = new ImagePlus("segmentation witness", CompositeProcessor1);
		SegmentationWitnessImagePlus.show();

		CompositeProcessor2 = add(WorkProcessor, counter30, house);

		HouseWitnessImagePlus = new ImagePlus("house-shaped polygon", CompositeProcessor2);
		HouseWitnessImagePlus.show();
	}

	/**
	 * Compared with process(), this path converts with ImageJ's own byte conversion and ignores
	 * ColourConversionMethod. It skips suppressHoles, calls suppressComponents with a single 1000
	 * argument, and ends with precision and recall against DeepRoots.
	 */
	private void make(List<Integer> DeepRoots) { // optimize

		// cropping the input image
		// WorkProcessor is now the ImageProcessor of the root system

		WorkProcessor = crop(RoiXmin, RoiYmin, RoiWidth, RoiHeight);

		// translating the plot coordinates
		PlotXmin -= RoiXmin;
		PlotYmin -= RoiYmin;
		DeepRootHeight -= RoiYmin;

		WorkProcessor = WorkProcessor.convertToByteProcessor();
		WorkProcessor = threshold();

		// inverting LUT

		WorkProcessor.invertLut();

		// Removing the parts of the segmented root system not linked to the
		// mass (e.g. letters)

		ImageProcessor dilatedWorkProcessor = dilate(10);
		ImageProcessor mainComponentProcessor = Binary.keepGreatestComponent(dilatedWorkProcessor);
		mainComponentProcessor.invertLut();
		WorkProcessor = Binary.intersect(WorkProcessor, mainComponentProcessor);
		WorkProcessor.invertLut();
		WorkProcessor = Binary.suppressComponents(WorkProcessor, 1000);

		// counting

		RootCounter counter = new RootCounter(WorkProcessor, DeepRootHeight);
		// Each string is built right after its setter has been called with the same DeepRoots
		// list. PRDstring joins two lists with " ------ ; " and PRVstring joins two values with "
		// ; ".
		counter.setPRdistribution(DeepRoots);
		PRDstring = counter.PrecisionsToString() + " ------ ; " + counter.RecallsToString();
		counter.setPRvalue(DeepRoots);
		PRVstring = counter.getPrecision() + "  ; " + counter.getRecall();
	}

	/**
	 * The ROI is set on a duplicate of the whole input, so InputImage keeps no ROI; crop() then
	 * returns a new processor covering only the rectangle.
	 */
	private ImageProcessor crop(int x, int y, int w, int h) {
		ImagePlus im = InputImage.duplicate();
		im.setRoi(x, y, w, h);
		return im.getProcessor().crop();
	}

	/**
	 * Builds a 256-bin histogram of the band. A ByteProcessor gives values 0 to 255, so every
	 * pixel lands in a valid bin. ImageJ's AutoThresholder then picks the level: "Otsu" only for
	 * the OtsuAlgorithm constant, "Triangle" for any other value.
	 */
	private int getAutoThreshold(ByteProcessor bp) {

		// uses the class variable SlidingThresholdMethod

		int[] histogramme = new int[256];
		for (int i = 0; i < histogramme.length; i++) {
			histogramme[i] = 0;
		}

		int height = bp.getHeight();
		int width = bp.getWidth();

		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				histogramme[(int) bp.getPixelValue(x, y)]++;
			}
		}

		AutoThresholder at = new AutoThresholder();
		if (SlidingThresholdMethod == RootSystemAnalyzer.OtsuAlgorithm) {
			return at.getThreshold("Otsu", histogramme);
		}
		return at.getThreshold("Triangle", histogramme);
	}

	/**
	 * Dilates a byte duplicate count times, so WorkProcessor is unchanged; callers pass 10.
	 */
	private ImageProcessor dilate(int count) {
		ByteProcessor ip = WorkProcessor.duplicate().convertToByteProcessor();
		for (int i = 0; i < count; i++) {
			ip.dilate();
		}
		return ip;
	}

	/**
	 * Splits the band at level, with pixels up to and including level in the lower class and the
	 * rest in the upper. Returns true when the upper mean is below factor times the lower mean.
	 * With factor 1.5 and a lower mean of 80, an upper mean of 110 is below 120, so the band
	 * counts as similar; 130 would not. An empty class divides 0 by 0, giving NaN, so the
	 * comparison is false and the band gets thresholded.
	 */
	private boolean isSimilar(ByteProcessor bp, int level) {
		int mean1 = 0;
		int n1 = 0;
		int mean2 = 0;
		int n2 = 0;

		int height = bp.getHeight();
		int width = bp.getWidth();

		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int val = (int) bp.getPixelValue(x, y);
				if (val > level) {
					mean2 += val;
					n2++;
				} else {
					mean1 += val;
					n1++;
				}
			}
		}

		double m1 = (double) mean1 / n1;
		double m2 = (double) mean2 / n2;
		double factor = (1d + SlidingThresholdDice) / (1d - SlidingThresholdDice);
		if (m2 < factor * m1) {
			return true;
		}
		return false;
	}

	/**
	 * Thresholds a byte duplicate of WorkProcessor band by band. Each band either gets its own
	 * automatic level or is set entirely to 0 when isSimilar() finds its two classes too close.
	 * Bands never overlap, so writing into wp does not disturb the rows still to be read.
	 */
	private ImageProcessor threshold() {
		int width = WorkProcessor.getWidth();
		
			int height = WorkProcessor.getHeight();
			
				int hband = SlidingThresholdHeight;
				// hmax is the height rounded down to whole bands. For example, height 6576 with
				// bands of 100 gives hmax 6500: 65 full bands, then one band of 76 rows. When the
				// height is smaller than one band, hmax is 0 and the whole image is treated as the
				// remainder band.
				int hmax = height - (height % hband);
			
			// One buffer is reused for every full band; each pass rewrites all of its rows, so
			// nothing carries over from the previous band.
			ByteProcessor bp = new ByteProcessor(width, hband);
			ByteProcessor wp = WorkProcessor.duplicate().convertToByteProcessor();
			int level;
			// each band is blanked when its two classes are too close, thresholded otherwise
			for (int h = 0; h < hmax; h += hband) {
				for (int y = 0; y < hband; y++) {
					for (int x = 0; x < width; x++) {
						bp.set(x, y, wp.get(x, h + y));
					}
				}
				level = getAutoThreshold(bp);
				if (isSimilar(bp, level)) {
					for (int y = 0; y < hband; y++) {
						for (int x = 0; x < width; x++) {
							wp.set(x, h + y, 0);
						}
					}
				} else {
					// ImageJ's threshold() sets pixels at or below level to 0 and all others to
					// 255, so every band ends up either binary or all 0.
					bp.threshold(level);
					for (int y = 0; y < hband; y++) {
						for (int x = 0; x < width; x++) {
							wp.set(x, h + y, bp.get(x, y));
						}
					}
				}
			}

			if (hmax < height) {

				// The remainder gets a buffer of its exact height. With hband set to height −
				// hmax, the loop runs exactly once.
				hband = height - hmax;
				bp = new ByteProcessor(width, hband);
				for (int h = hmax; h < height; h += hband) {
					for (int y = 0; y < hband; y++) {
						for (int x = 0; x < width; x++) {
							bp.set(x, y, wp.get(x, h + y));
						}
					}
					level = getAutoThreshold(bp);
					if (isSimilar(bp, level)) {
						for (int y = 0; y < hband; y++) {
							for (int x = 0; x < width; x++) {
								wp.set(x, h + y, 0);
							}
						}
					} else {
						bp.threshold(level);
						for (int y = 0; y < hband; y++) {
							for (int x = 0; x < width; x++) {
								wp.set(x, h + y, bp.get(x, y));
							}
						}
					}
				}
				return wp;
			}

			return wp;
	}

	/**
	 * The null checks let this run before the first step or twice; the fields keep their
	 * references after the windows are closed.
	 */
	public void removeFirstStep() {

		if (CroppedRootImagePlus != null) {
			CroppedRootImagePlus.close();
		}

		if (PresegmentedRootImagePlus != null) {
			PresegmentedRootImagePlus.close();
		}
	}

	/**
	 * Closes whichever second-step windows exist, with the same null handling as
	 * removeFirstStep().
	 */
	public void removeSecondStep() {

		if (SegmentedRootImagePlus != null) {
			SegmentedRootImagePlus.close();
		}

		if (SegmentationWitnessImagePlus != null) {
			SegmentationWitnessImagePlus.close();
		}

		if (HouseWitnessImagePlus != null) {
			HouseWitnessImagePlus.close();
		}

		if (DensityWitnessImagePlus != null) {
			DensityWitnessImagePlus.close();
		}

	}

}
