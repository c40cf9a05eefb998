/*
 * Runs a Swing control window for measuring root systems in images. It loads images from an input
 * folder and overlays three editable shapes on the ImageJ image: a yellow crop frame, an orange
 * square calibration plot and a cyan deep-root line. It then passes the resulting pixel geometry
 * to Root for processing. The geometry lives in pixel fields shared by drawing, mouse dragging and
 * processing, while the text fields show it in centimetres through CalibrationFactor, which is the
 * plot width in pixels divided by its size in cm. Single-image processing is a three-stage walk
 * driven by the Compute button and the < and > buttons, tracked by theRoot and SecondStep. Batch
 * processing appends one CSV line per image to a file named after the input folder.
 */
package root.analyser;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.ImageCanvas;
import ij.gui.ProgressBar;
import ij.plugin.BrowserLauncher;
import ij.process.ImageProcessor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

import main.Root;

import utilities.Folder;
import utilities.Path;
import utilities.Saver;

/**
 * The frame is itself the listener for its buttons, its text fields and, once an image is shown,
 * the image canvas mouse events. Every geometry field below is in pixels of the image after it has
 * been turned to portrait.
 */
public class RootSystemAnalyzer extends JFrame implements ActionListener, MouseListener, MouseMotionListener {

    // SIZE PARAMETERS
    private int RoiXmin = 1164;
    /**
     * The crop frame defaults place its top-left corner at (1164, 444) with a size of 2592 x 6468
     * pixels. updateDefaultSizes replaces these, and the plot and line defaults, whenever a loaded
     * image is under 4000 pixels wide or under 7000 pixels high.
     */
    private int RoiYmin = 444;
    private int RoiWidth = 2592;
    private int RoiHeight = 6468;
    /**
     * The plot is the square whose known real size calibrates the image. setPlot keeps PlotWidth
     * equal to PlotHeight while it is dragged.
     */
    private int PlotXmin = 2198;
    private int PlotYmin = 3167;
    private int PlotWidth = 285;
    private int PlotHeight = 285;
    /**
     * This is the real side length of the plot in centimetres, as typed in the calibration field.
     */
    private double CalibrationSize = 2.0;
    /**
     * Pixels per centimetre. The defaults give 285 / 2.0 = 142.5. It is recomputed whenever
     * updateParameterDisplay runs or a Compute button reads the fields.
     */
    private double CalibrationFactor = PlotWidth / CalibrationSize;
    /**
     * This is an absolute image y. The text field shows it relative to RoiYmin, so the default
     * reads (4728 - 444) / 142.5 = 30.06 cm.
     */
    private int DeepRootHeight = 4728;
    /**
     * This value is in pixels. It changes only when Enter is pressed in its own field, and it goes
     * to Root unchanged.
     */
    private int DeepRootDiameter = 10;
    /**
     * The band starts as PlotWidth pixels, so one density band equals the calibration size of 2 cm
     * by default.
     */
    private int DensityBandHeight = PlotWidth;
    /**
     * The density matrix has 3 rows and 2 columns. updateTextFieldDensityMatrixHeight and
     * updateTextFieldDensityMatrixWidth keep rows times columns at 50 or less.
     */
    private int DensityMatrixHeight = 3;
    private int DensityMatrixWidth = 2;

    // COLOUR CONVERSION PARAMETERS
    public static int LuminanceByRedComponent = 0;
    public static int LuminanceByAverageOfRedGreenBlueComponents = 1;
    public static int LuminanceByWeightedAverageOfRedGreenBlueComponents = 2;
    /**
     * This holds one of the three luminance codes above (0, 1 or 2). It is passed to Root as it
     * stands and is changed only through setColourConversionMethod.
     */
    private int ColourConversionMethod = LuminanceByRedComponent; // default method

    // BINARISATION PARAMETERS
    public static int TrianleAlgorithm = 0;
    /**
     * These are the codes for SlidingThresholdMethod, which is passed to Root together with the
     * dice and height values.
     */
    public static int OtsuAlgorithm = 1;
    /**
     * This fraction goes to Root unchanged. Its getter and setter do no conversion.
     */
    private double SlidingThresholdDice = 0.20;
    /**
     * This is stored in pixels. getSlidingThresholdHeight and setSlidingThresholdHeight convert it
     * to and from centimetres using the plot calibration.
     */
    private int SlidingThresholdHeight = 100; // pixels
    private int SlidingThresholdMethod = TrianleAlgorithm; // default method

    // INPUT/OUTPUT FOLDERS
    String defaultDirectory = "     " + System.getProperty("user.dir");
    /**
     * This stays "." until a folder is chosen. Every image list, and the name of the batch CSV
     * file, is built from it.
     */
    private String inputFolder = ".";
    /**
     * This is static because the static saveImage builds its output paths from it. The
     * input-folder handler compares against it to refuse choosing the same folder twice.
     */
    private static String outputFolder = ".";
    /**
     * This is the progress bar shown in the centre of the window. runAll moves it per image and
     * resets it to zero at the end.
     */
    private ProgressBar ProgressBar = null;

    // PROCESSING OBJECT
    Root theRoot = null;
    /**
     * This is static for saveImage's sake: run(String) sets it to the root name of each batch
     * image so that saved PNGs carry that image's name.
     */
    private static String RootName;
    /**
     * Together with theRoot this records the interactive stage. theRoot null means browsing;
     * theRoot set with this false means the first step is done; theRoot set with this true means
     * the second step is done and its report is open.
     */
    boolean SecondStep = false;
    /**
     * This single Saver is shared by the instance and the static saveImage to write PNG files.
     */
    private static Saver saver = new Saver();

    // LABELS AND BUTTONS
    final JLabel inputDataLabel = new JLabel("  undefined");
    /**
     * The label texts double as flags. runFirstStep and runAll refuse to run while a label still
     * reads "  undefined". A chosen folder replaces that text with five spaces plus the path.
     */
    final JLabel outputResultsLabel = new JLabel("  undefined");
    private JButton inputDataButton = new JButton("Input Data");
    private JButton outputResultsButton = new JButton("Output results");

    /**
     * The two folder choosers accept only directories. inputFolderChooser's last selection also
     * sets where the single-image chooser opens.
     */
    private JFileChooser inputFolderChooser;
    private JFileChooser outputFolderChooser;
    /**
     * This chooser picks a single image file. initialize switches off some of its view and
     * navigation widgets through disableWidgets.
     */
    private JFileChooser fileChooser;

    final JButton selectImageButton = new JButton("Select");
    /**
     * This button sets Current to -1, which getImage wraps round to the last image of the folder.
     */
    final JButton getLastImageButton = new JButton(">>");
    final JButton getPreviousImageButton = new JButton("<");
    final JButton getNextImageButton = new JButton(">");

    /**
     * This button reads every field, then runs the first interactive step on the current image.
     * doAllButton reads the same fields and then processes the whole folder.
     */
    final JButton doButton = new JButton("Compute and Correct");
    final JButton doAllButton = new JButton("Compute All");
    final JButton moreButton = new JButton("Advanced setting");
    final JButton quitButton = new JButton("Quit");
    final JButton aboutButton = new JButton("About GT-RootS");
    final JButton homeButton = new JButton("Goto Home");

    /**
     * These step codes select which checkbox and which file suffix saveImage uses: _segm, _meas,
     * _dens and _silh respectively.
     */
    public static int RootSystemSegmentation = 1;
    public static int HouseShapedPolygon = 2;
    public static int RootSystemDensities = 3;
    public static int RootSystemSilhouette = 4;

    /**
     * The checkboxes are static so that the static saveImage can read them. runThirdStep reads
     * them as well, to pick which PNGs to write.
     */
    static JCheckBox rootSystemSegmentation = new JCheckBox("root system segmentation");
    static JCheckBox houseShapedPolygon = new JCheckBox("house-shaped polygon");
    static JCheckBox rootSystemDensities = new JCheckBox("root system densities");
    static JCheckBox rootSystemSilhouette = new JCheckBox("root system silhouette");

    /**
     * Most labels are in centimetres. The two matrix labels count cells, so their fields hold
     * integers parsed with Integer.parseInt.
     */
    final JLabel labelCalibrationSize = new JLabel("  size (cm): ");
    final JLabel labelRoiXmin = new JLabel("  xmin (cm)  : ");
    final JLabel labelRoiYmin = new JLabel("  ymin (cm)  : ");
    final JLabel labelRoiWidth = new JLabel("  width (cm) : ");
    final JLabel labelRoiHeight = new JLabel("  height (cm): ");
    final JLabel labelPlotXmin = new JLabel("  xmin (cm)  : ");
    final JLabel labelPlotYmin = new JLabel("  ymin (cm)  : ");
    final JLabel labelPlotWidth = new JLabel("  width (cm) : ");
    final JLabel labelPlotHeight = new JLabel("  height (cm): ");
    final JLabel labelDeepRootHeight = new JLabel("  height (cm) : ");
    final JLabel labelDeepRootDiameter = new JLabel("  significant diam. (cm) : ");
    final JLabel labelDensityBandHeight = new JLabel("  band height (cm) : ");
    final JLabel labelDensityMatrixHeight = new JLabel("  matrix height (n) : ");
    final JLabel labelDensityMatrixWidth = new JLabel("  matrix width (n) : ");

    /**
     * These fields first receive the pixel defaults as text. The updateParameterDisplay call in
     * initialize rewrites the geometry fields as centimetres. The two matrix fields and the
     * calibration field keep their initial text.
     */
    final JTextField textFieldCalibrationSize = new JTextField(Double.toString(CalibrationSize));
    final JTextField textFieldRoiXmin = new JTextField(Integer.toString(RoiXmin));
    final JTextField textFieldRoiYmin = new JTextField(Integer.toString(RoiYmin));
    final JTextField textFieldRoiWidth = new JTextField(Integer.toString(RoiWidth));
    final JTextField textFieldRoiHeight = new JTextField(Integer.toString(RoiHeight));
    final JTextField textFieldDeepRootDiameter = new JTextField(Integer.toString(DeepRootDiameter));
    final JTextField textFieldDensityBandHeight = new JTextField(Integer.toString(DensityBandHeight));
    final JTextField textFieldDensityMatrixHeight = new JTextField(Integer.toString(DensityMatrixHeight));
    final JTextField textFieldDensityMatrixWidth = new JTextField(Integer.toString(DensityMatrixWidth));
    final JTextField textFieldPlotXmin = new JTextField(Integer.toString(PlotXmin));
    final JTextField textFieldPlotYmin = new JTextField(Integer.toString(PlotYmin));
    final JTextField textFieldPlotWidth = new JTextField(Integer.toString(PlotWidth));
    final JTextField textFieldPlotHeight = new JTextField(Integer.toString(PlotHeight));
    final JTextField textFieldDeepRootHeight = new JTextField(Integer.toString(DeepRootHeight));

    // SELECTION MOUSE BUTTON
    private static int NoSelected = 0;
    /**
     * getLandMark returns these handle codes. The Downer handles sit on the edge at RoiYmin or
     * PlotYmin, the smallest image y. The Upper handles sit at ymin plus the height. Left and
     * Right mean xmin and xmin plus the width.
     */
    private static int FrameDownerLeft = 1;
    private static int FrameMiddleLeft = 2;
    private static int FrameUpperLeft = 3;
    private static int FrameDownerMiddle = 4;
    private static int FrameMiddleMiddle = 5;
    private static int FrameUpperMiddle = 6;
    private static int FrameDownerRight = 7;
    private static int FrameMiddleRight = 8;
    private static int FrameUpperRight = 9;
    private static int PlotDownerLeft = 10;
    private static int PlotUpperLeft = 11;
    private static int PlotMiddleMiddle = 12;
    private static int PlotDownerRight = 13;
    private static int PlotUpperRight = 14;
    private static int LineMiddle = 15;

    // MOUSE INTERACTION
    private int SelectedLandmark = NoSelected;
    /**
     * This is the side unit of the drawn handles, in image pixels, and it is always odd. draw
     * recomputes it from the canvas magnification.
     */
    private int LandMarkWidth = 0;
    /**
     * LandMarkX and LandMarkY hold the last pointer position used by setPlot. mousePressed sets
     * them to -1 when no handle was hit.
     */
    private int LandMarkX = 0;
    private int LandMarkY = 0;

    // IMAGE AND IMAGE PROCESSOR DECLARATIONS
    private ImagePlus TheInputImage = null;
    /**
     * This is the window image the overlays are painted into. TheInputImage is a duplicate of it,
     * kept free of overlays, from which every redraw and every Root run starts.
     */
    private ImagePlus TheDisplayedImage = null;
    /**
     * This is the file name without its extension. It names the per-image CSV, text and PNG
     * outputs and the report window closed by closeTextFile.
     */
    private String TheDisplayedImageName = null;
    /**
     * This is the canvas of the displayed image's window. It converts mouse positions to image
     * coordinates and gives the magnification used by draw.
     */
    private ImageCanvas TheCanvas;

    // IMAGE LIST MANAGEMENT
    int Current = 0;

    // ADVANCED SETTING DIALOG BOX
    private boolean isAdvancedSettingOpened = false;
    /**
     * This is created afresh each time updateDialog opens the dialog, and is disposed when the
     * dialog is toggled closed.
     */
    private AdvancedSetter advancedDialogBox;

    // ADVANCED SETTING SWITCHES
    private boolean isClockwiseRotation = false;

    /**
     * With no image, TheCanvas stays null, so the draw calls reached through field edits return
     * without painting until an image is loaded.
     */
    public RootSystemAnalyzer() {

        initialize();
    }

    /**
     * Turns the given image to portrait, keeps a duplicate as the clean source for redraws and
     * draws overlays on the given image.
     */
    public RootSystemAnalyzer(ImagePlus imp) {

        // A landscape image is turned a quarter turn. At this point isClockwiseRotation still
        // holds its initial false, so a 4000 x 3000 image becomes 3000 x 4000 through rotateLeft.
        if (imp.getWidth() > imp.getHeight()) {
            if (isClockwiseRotation) {
                imp.setProcessor(imp.getProcessor().rotateRight());
            } else {
                imp.setProcessor(imp.getProcessor().rotateLeft());
            }
        }
        // Duplicated after rotation, as in getImage, so both have the same orientation.
        TheInputImage = imp.duplicate();
        TheDisplayedImage = imp;
        TheCanvas = TheDisplayedImage.getCanvas();

        // The mouse handlers reach setPlot through these listeners. getImage adds them again on
        // each newly loaded image.
        TheCanvas.addMouseListener(this);
        TheCanvas.addMouseMotionListener(this);

        // initialize runs after the canvas is known, and draw runs after initialize. The overlay
        // therefore uses the default geometry already shown in centimetres, with handle sizes
        // taken from the current magnification.
        initialize();

        draw();
    }

    /**
     * Events are dispatched by comparing the source with each widget. A JTextField fires when
     * Enter is pressed in it, so typed values take effect only on Enter or when a Compute button
     * rereads the fields.
     */
    public void actionPerformed(ActionEvent e) {

        if (e.getSource().equals(doButton)) {

            // read conversion parameters
            String val = textFieldCalibrationSize.getText().trim();
            // The calibration is read first because every centimetre-to-pixel conversion below
            // divides by CalibrationSize. A non-numeric entry makes parseDouble throw, and the
            // rest of this handler is then skipped.
            CalibrationSize = Double.parseDouble(val);
            CalibrationFactor = PlotWidth / CalibrationSize;

            val = textFieldRoiXmin.getText().trim();
            // Each value converts centimetres to pixels with rounding. For example, 8.17 cm with
            // PlotWidth 285 and size 2.0 gives 285 * 8.17 / 2.0 + 0.5 = 1164.7, which truncates to
            // 1164.
            RoiXmin = (int) (PlotWidth * Double.parseDouble(val) / CalibrationSize + 0.5);
            val = textFieldRoiYmin.getText().trim();
            RoiYmin = (int) (PlotWidth * Double.parseDouble(val) / CalibrationSize + 0.5);
            val = textFieldRoiWidth.getText().trim();
            RoiWidth = (int) (PlotWidth * Double.parseDouble(val) / CalibrationSize + 0.5);
            val = textFieldRoiHeight.getText().trim();
            RoiHeight = (int) (PlotWidth * Double.parseDouble(val) / CalibrationSize + 0.5);
            val = textFieldDeepRootHeight.getText().trim();
            // RoiYmin is read before this line because the deep-root field is relative to the top
            // of the frame. An entry of 30.06 cm with RoiYmin 444 gives 4284 + 444 = 4728.
            DeepRootHeight = (int) (PlotWidth * Double.parseDouble(val) / CalibrationSize + 0.5) + RoiYmin;

            // The limits are applied before parsing, so the values read next already respect them:
            // no more than 100 bands, and no more than 50 matrix cells. Only the width helper runs
            // here, so an oversized product is corrected by reducing the width.
            updateTextFieldDensityBandHeight();
            updateTextFieldDensityMatrixWidth();

            val = textFieldDensityBandHeight.getText().trim();
            DensityBandHeight = (int) (PlotWidth * Double.parseDouble(val) / CalibrationSize + 0.5);
            val = textFieldDensityMatrixWidth.getText().trim();
            DensityMatrixWidth = Integer.parseInt(val);
            val = textFieldDensityMatrixHeight.getText().trim();
            DensityMatrixHeight = Integer.parseInt(val);

            // Only the current image is processed. The user then steps through the later stages
            // with the > and < buttons.
            runFirstStep();

        } else if (e.getSource().equals(doAllButton)) {

            // read conversion parameters
            String val = textFieldCalibrationSize.getText().trim();
            // This is the same field reading as for the Compute button, followed by the batch run
            // over every image in the input folder.
            CalibrationSize = Double.parseDouble(val);
            CalibrationFactor = PlotWidth / CalibrationSize;

            val = textFieldRoiXmin.getText().trim();
            RoiXmin = (int) (PlotWidth * Double.parseDouble(val) / CalibrationSize + 0.5);
            val = textFieldRoiYmin.getText().trim();
            RoiYmin = (int) (PlotWidth * Double.parseDouble(val) / CalibrationSize + 0.5);
            val = textFieldRoiWidth.getText().trim();
            RoiWidth = (int) (PlotWidth * Double.parseDouble(val) / CalibrationSize + 0.5);
            val = textFieldRoiHeight.getText().trim();
            RoiHeight = (int) (PlotWidth * Double.parseDouble(val) / CalibrationSize + 0.5);
            val = textFieldDeepRootHeight.getText().trim();
            DeepRootHeight = (int) (PlotWidth * Double.parseDouble(val) / CalibrationSize + 0.5) + RoiYmin;

            updateTextFieldDensityBandHeight();
            updateTextFieldDensityMatrixWidth();
            val = textFieldDensityBandHeight.getText().trim();
            DensityBandHeight = (int) (PlotWidth * Double.parseDouble(val) / CalibrationSize + 0.5);
            val = textFieldDensityMatrixWidth.getText().trim();
            DensityMatrixWidth = Integer.parseInt(val);
            val = textFieldDensityMatrixHeight.getText().trim();
            DensityMatrixHeight = Integer.parseInt(val);

            runAll();

        } else if (e.getSource().equals(selectImageButton)) {

            // a new image is selected
            fileChooser.setDialogTitle("Select a root system image");
            // The file chooser opens in the folder last selected as the input folder.
            fileChooser.setCurrentDirectory(inputFolderChooser.getSelectedFile());
            int returnVal = fileChooser.showOpenDialog(this);
            if (returnVal == JFileChooser.APPROVE_OPTION) {

                File file = fileChooser.getSelectedFile();
                // Any first- or second-step result in progress is discarded before the new image
                // replaces the displayed one.
                removeAction();
                // getImage(String) finds the chosen file's index in the folder list so that the <
                // and > buttons continue from it.
                getImage(file.getName());

            }

        } else if (e.getSource().equals(getLastImageButton)) {

            // get last item of the image file list 
            Current = -1;
            getImage();

        } else if (e.getSource().equals(getPreviousImageButton)) {

            // This either undoes the last processing step or, when nothing is being processed,
            // shows the previous image.
            previousAction();

        } else if (e.getSource().equals(getNextImageButton)) {

            // This either advances processing by one step or, when nothing is being processed,
            // shows the next image.
            nextAction();

        } else if (e.getSource().equals(moreButton)) {

            // This opens the advanced setting dialog, or closes it if it is open.
            updateDialog();

        } else if (e.getSource().equals(quitButton)) {

            // dispose closes only this control window; the image windows stay open.
            dispose();

        } else if (e.getSource().equals(inputDataButton)) {

            inputFolderChooser.setDialogTitle("Define the input data directory");
            int returnVal = inputFolderChooser.showOpenDialog(this);
            if (returnVal == JFileChooser.APPROVE_OPTION) {

                // When the folders coincide the choice is refused: inputFolder and its label keep
                // what they held.
                File file = inputFolderChooser.getSelectedFile();
                // When the folders coincide the choice is refused: inputFolder and its label keep
                // what they held.
                if (!outputFolder.equals(file.getPath())) {

                    inputFolder = file.getPath();
                    inputDataLabel.setText("     " + inputFolder);
                    inputDataLabel.setForeground(Color.blue);
                    // This loads the image at index Current of the new folder's list, after the
                    // wrap-round rules in getImage.
                    getImage(); // automatic loading of the current image

                } else {
                    IJ.showMessage("the input and output folders must be different !");
                }

            }

        } else if (e.getSource().equals(outputResultsButton)) {

            outputFolderChooser.setDialogTitle("Define the output results directory");
            // The output chooser opens in the parent of the input folder, which getParent in Path
            // supplies.
            outputFolderChooser.setCurrentDirectory(new File(Path.getParent(inputFolder)));
            int returnVal = outputFolderChooser.showOpenDialog(this);

            if (returnVal == JFileChooser.APPROVE_OPTION) {

                File file = outputFolderChooser.getSelectedFile();
                // The same-folder check as for the input, made in the other direction.
                if (!file.getPath().equals(inputFolder)) {
                    outputFolder = file.getPath();
                    outputResultsLabel.setText("     " + outputFolder);
                    outputResultsLabel.setForeground(Color.blue);
                } else {
                    IJ.showMessage("the input and output folders must be different !");
                }

            }

        } else if (e.getSource().equals(textFieldRoiXmin)) {

            // Enter in one crop field converts that single value to pixels and redraws at once.
            // For example, 10 cm with the default calibration becomes 285 * 10 / 2.0 + 0.5 =
            // 1425.5, which truncates to 1425 pixels.
            String val = textFieldRoiXmin.getText().trim();
            RoiXmin = (int) (PlotWidth * Double.parseDouble(val) / CalibrationSize + 0.5);
            draw();

        } else if (e.getSource().equals(textFieldRoiYmin)) {

            String val = textFieldRoiYmin.getText().trim();
            RoiYmin = (int) (PlotWidth * Double.parseDouble(val) / CalibrationSize + 0.5);
            draw();

        } else if (e.getSource().equals(textFieldRoiHeight)) {

            String val = textFieldRoiHeight.getText().trim();
            RoiHeight = (int) (PlotWidth * Double.parseDouble(val) / CalibrationSize + 0.5);
            draw();

        } else if (e.getSource().equals(textFieldRoiWidth)) {

            String val = textFieldRoiWidth.getText().trim();
            RoiWidth = (int) (PlotWidth * Double.parseDouble(val) / CalibrationSize + 0.5);
            draw();

        } else if (e.getSource().equals(textFieldDeepRootHeight)) {

            String val = textFieldDeepRootHeight.getText().trim();
            // As with the Compute buttons, the entry is taken relative to the current RoiYmin.
            DeepRootHeight = (int) (PlotWidth * Double.parseDouble(val) / CalibrationSize + 0.5) + RoiYmin;
            draw();

        } else if (e.getSource().equals(textFieldDeepRootDiameter)) {

            String val = textFieldDeepRootDiameter.getText().trim();
            // The diameter is not drawn, so no redraw follows this conversion.
            DeepRootDiameter = (int) (PlotWidth * Double.parseDouble(val) / CalibrationSize + 0.5);

        } else if (e.getSource().equals(textFieldCalibrationSize)) {

            // Only the calibration changes here. The pixel geometry stays put, and
            // updateParameterDisplay recomputes the factor and rewrites every centimetre field.
            // Going from 2.0 to 4.0 cm makes the factor 71.25, so RoiXmin of 1164 pixels then
            // reads 16.34 cm.
            String val = textFieldCalibrationSize.getText().trim();
            CalibrationSize = Double.parseDouble(val);
            updateParameterDisplay();

        } else if (e.getSource().equals(textFieldDensityBandHeight)) {

            // The limit is applied first so that a band too thin for the frame is raised before it
            // is converted to pixels.
            updateTextFieldDensityBandHeight();
            String val = textFieldDensityBandHeight.getText().trim();
            DensityBandHeight = (int) (PlotWidth * Double.parseDouble(val) / CalibrationSize + 0.5);

        } else if (e.getSource().equals(textFieldDensityMatrixHeight)) {

            // A matrix height that would push rows times columns over 50 is reduced before it is
            // stored.
            updateTextFieldDensityMatrixHeight();
            String val = textFieldDensityMatrixHeight.getText().trim();
            DensityMatrixHeight = Integer.parseInt(val);

        } else if (e.getSource().equals(textFieldDensityMatrixWidth)) {

            updateTextFieldDensityMatrixWidth();
            String val = textFieldDensityMatrixWidth.getText().trim();
            DensityMatrixWidth = Integer.parseInt(val);

        } else if (e.getSource().equals(aboutButton)) {

            // The about and home buttons open a web page in the system browser through
            // BrowserLauncher. A failure to open it only produces a message.
            try {
                BrowserLauncher.openURL("http://wiki.rootsoftware.example/projects/root-tool/wiki/Wiki");
            } catch (IOException e1) {
                IJ.showMessage("Your web brower can not be opened !!!");
            }

        } else if (e.getSource().equals(homeButton)) {

            try {
                BrowserLauncher.openURL("http://www.rootsoftware.example/software/index.php?page=root-tool");
            } catch (IOException e1) {
                IJ.showMessage("Your web brower can not be opened !!!");
            }

        }

    }

    // MOUSE RELATED FUNCTIONS
    public void mousePressed(MouseEvent e) {

        // offScreenX and offScreenY convert window coordinates to image pixel coordinates, which
        // accounts for zoom and scrolling, so the handle boxes can be tested in image space.
        int x = TheCanvas.offScreenX(e.getX());
        int y = TheCanvas.offScreenY(e.getY());
        SelectedLandmark = getLandMark(x, y);
        if (SelectedLandmark == NoSelected) {
            // The -1 positions ensure that the first drag step away from nothing differs by at
            // least one pixel. setPlot still returns at once while SelectedLandmark is NoSelected.
            LandMarkX = -1;
            LandMarkY = -1;
        } else {
            LandMarkX = x;
            LandMarkY = y;
        }

    }

    /**
     * Releasing leaves SelectedLandmark as it is; the next press replaces it.
     */
    public void mouseReleased(MouseEvent e) {
    }

    public void mouseDragged(MouseEvent e) {

        // Each drag event moves the handle chosen at the press, using the pointer's image
        // coordinates.
        int x = TheCanvas.offScreenX(e.getX());
        int y = TheCanvas.offScreenY(e.getY());
        setPlot(x, y);

    }

    public void mouseExited(MouseEvent e) {
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseMoved(MouseEvent e) {
    }

    // DRAWING FUNCTIONS
    private void draw() {

        // Nothing to draw on before an image is loaded; the fields keep their new values.
        if (TheCanvas == null) {
            // Nothing to draw on before an image is loaded; the fields keep their new values.
            return;
        }
        // (re)initialise image
        double sf = TheCanvas.getMagnification();
        // The handle unit grows as the view shrinks, so handles stay visible on screen. At
        // magnification 0.125, 1 / 0.125 + 0.5 truncates to 8, which is made odd, giving 9. At
        // magnification 1.0 the unit is 1.
        LandMarkWidth = (int) (1.0 / sf + 0.5);
        if (LandMarkWidth % 2 == 0) {
            LandMarkWidth++;
        }
        // Every redraw starts from a clean copy of the input pixels, so earlier overlay strokes
        // never accumulate.
        ImageProcessor ip = resetImageProcessor();

        // draw ROI frame
        ip.setLineWidth(LandMarkWidth);
        ip.setColor(Color.YELLOW);
        ip.drawRect(RoiXmin, RoiYmin, RoiWidth, RoiHeight);
        // Each handle is a square of side 4 * LandMarkWidth centred on a frame point. There are
        // nine such points: the corners, the edge midpoints and the centre. getLandMark tests
        // these same boxes.
        ip.drawRect(RoiXmin - 2 * LandMarkWidth, RoiYmin - 2 * LandMarkWidth, 4 * LandMarkWidth, 4 * LandMarkWidth);
        ip.drawRect(RoiXmin - 2 * LandMarkWidth, RoiYmin + RoiHeight / 2 - 2 * LandMarkWidth, 4 * LandMarkWidth, 4 * LandMarkWidth);
        ip.drawRect(RoiXmin - 2 * LandMarkWidth, RoiYmin + RoiHeight - 2 * LandMarkWidth, 4 * LandMarkWidth, 4 * LandMarkWidth);
        ip.drawRect(RoiXmin + RoiWidth / 2 - 2 * LandMarkWidth, RoiYmin - 2 * LandMarkWidth, 4 * LandMarkWidth, 4 * LandMarkWidth);
        ip.drawRect(RoiXmin + RoiWidth / 2 - 2 * LandMarkWidth, RoiYmin + RoiHeight / 2 - 2 * LandMarkWidth, 4 * LandMarkWidth, 4 * LandMarkWidth);
        ip.drawRect(RoiXmin + RoiWidth / 2 - 2 * LandMarkWidth, RoiYmin + RoiHeight - 2 * LandMarkWidth, 4 * LandMarkWidth, 4 * LandMarkWidth);
        ip.drawRect(RoiXmin + RoiWidth - 2 * LandMarkWidth, RoiYmin - 2 * LandMarkWidth, 4 * LandMarkWidth, 4 * LandMarkWidth);
        ip.drawRect(RoiXmin + RoiWidth - 2 * LandMarkWidth, RoiYmin + RoiHeight / 2 - 2 * LandMarkWidth, 4 * LandMarkWidth, 4 * LandMarkWidth);
        ip.drawRect(RoiXmin + RoiWidth - 2 * LandMarkWidth, RoiYmin + RoiHeight - 2 * LandMarkWidth, 4 * LandMarkWidth, 4 * LandMarkWidth);

        // draw plot frame
        ip.setColor(Color.ORANGE);
        // The plot gets five handles: its four corners and its centre.
        ip.drawRect(PlotXmin, PlotYmin, PlotWidth, PlotHeight);
        ip.drawRect(PlotXmin - 2 * LandMarkWidth, PlotYmin - 2 * LandMarkWidth, 4 * LandMarkWidth, 4 * LandMarkWidth);
        ip.drawRect(PlotXmin - 2 * LandMarkWidth, PlotYmin + PlotHeight - 2 * LandMarkWidth, 4 * LandMarkWidth, 4 * LandMarkWidth);
        ip.drawRect(PlotXmin + PlotWidth / 2 - 2 * LandMarkWidth, PlotYmin + PlotHeight / 2 - 2 * LandMarkWidth, 4 * LandMarkWidth, 4 * LandMarkWidth);
        ip.drawRect(PlotXmin + PlotWidth - 2 * LandMarkWidth, PlotYmin - 2 * LandMarkWidth, 4 * LandMarkWidth, 4 * LandMarkWidth);
        ip.drawRect(PlotXmin + PlotWidth - 2 * LandMarkWidth, PlotYmin + PlotHeight - 2 * LandMarkWidth, 4 * LandMarkWidth, 4 * LandMarkWidth);

        // draw thrust level
        ip.setColor(Color.CYAN);
        // The deep-root line spans the crop frame's width at y = DeepRootHeight. Its only handle
        // is at the frame's horizontal middle.
        ip.drawLine(RoiXmin, DeepRootHeight, RoiXmin + RoiWidth, DeepRootHeight);
        ip.drawRect(RoiXmin + RoiWidth / 2 - 2 * LandMarkWidth, DeepRootHeight - 2 * LandMarkWidth, 4 * LandMarkWidth, 4 * LandMarkWidth);

        // conclusion
        TheDisplayedImage.setProcessor(ip);
        TheDisplayedImage.repaintWindow();
        TheCanvas.repaint();
    }

    private ImageProcessor resetImageProcessor() {

        // The loop runs over the input image's size, which matches the displayed image because
        // both are taken after the same rotation. The raw values returned by get are copied, so
        // all channels of an RGB pixel move together.
        int height = TheInputImage.getHeight();
        int width = TheInputImage.getWidth();
        ImageProcessor ip = TheDisplayedImage.getProcessor();
        ImageProcessor inputIp = TheInputImage.getProcessor();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                ip.set(x, y, inputIp.get(x, y));
            }
        }

        return ip;
    }

    // GET FUNCTIONS
    private void getImage() {

        // The list is rebuilt from the folder on every call, so files added or removed since the
        // last call are taken into account.
        List<String> names = new ArrayList();
        File[] list = Folder.getFilesList(new File(inputFolder));
        int listsize = list.length;
        for (int i = 0; i < listsize; i++) {
            if (list[i].isFile()) {
                String name = list[i].getName();
                String rname = Path.getRootName(name);
                // Files whose root name is empty, as Path reports it, are skipped.
                if (!rname.equals("")) {
                    String extension = Path.getExtension(name);
                    // Extensions must match exactly in all lower case or all upper case, so a name
                    // such as "a.Jpg" is left out of the list.
                    if (extension.equals("bmp") ||
                            extension.equals("jpg") ||
                            extension.equals("jpeg") ||
                            extension.equals("gif") ||
                            extension.equals("tif") ||
                            extension.equals("tiff") ||
                            extension.equals("png") ||
                            extension.equals("BMP") ||
                            extension.equals("JPG") ||
                            extension.equals("JPEG") ||
                            extension.equals("GIF") ||
                            extension.equals("TIF") ||
                            extension.equals("TIFF") ||
                            extension.equals("PNG")) {
                        names.add(list[i].getName());
                    }
                }
            }

        }
        int size = names.size();
        if (size == 0) {
            // With no images in the folder nothing changes: the current window, Current and the
            // geometry all stay as they were.
            return; // no item in the list
        }
        // Current wraps by one step in each direction. -1, which comes from "<" on the first image
        // or from the ">>" button, becomes the last index, and size becomes 0.
        if (Current < 0) {
            Current = size - 1;
        }
        if (Current == size) {
            Current = 0;
        }
        if (TheDisplayedImage != null) {
            // The previous window is closed before a new one is opened, so only one image window
            // belongs to this frame at a time.
            TheDisplayedImage.close();
        }
        String fname = Path.getAbsoluteFilename(inputFolder, names.get(Current));
        TheDisplayedImageName = Path.getRootName(fname);
        TheDisplayedImage = new ImagePlus(fname);
        // A landscape image is turned to portrait in the direction set by
        // setImageClockwiseRotation before anything is drawn on it.
        if (TheDisplayedImage.getWidth() > TheDisplayedImage.getHeight()) {
            if (isClockwiseRotation) {
                TheDisplayedImage.setProcessor(TheDisplayedImage.getProcessor().rotateRight());
            } else {
                TheDisplayedImage.setProcessor(TheDisplayedImage.getProcessor().rotateLeft());
            }
        }
        // The duplicate is taken after the rotation, so the clean copy and the displayed image
        // share orientation and size.
        TheInputImage = TheDisplayedImage.duplicate();
        // show creates the window whose canvas is fetched and given this frame's mouse listeners
        // in the next lines.
        TheDisplayedImage.show();
        TheCanvas = TheDisplayedImage.getCanvas();
        TheCanvas.addMouseListener(this);
        TheCanvas.addMouseMotionListener(this);
        // The defaults are applied before updateParameterDisplay so the text fields show the new
        // pixel geometry in centimetres, and the draw that follows paints that same geometry.
        updateDefaultSizes();
        updateParameterDisplay();
        draw();
    }

    /**
     * This does the same as getImage(), but it opens the named file and sets Current to its
     * position in the filtered list.
     */
    private void getImage(String filename) {

        List<String> names = new ArrayList();
        File[] list = Folder.getFilesList(new File(inputFolder));
        int listsize = list.length;
        for (int i = 0; i < listsize; i++) {
            if (list[i].isFile()) {
                String name = list[i].getName();
                String rname = Path.getRootName(name);
                if (!rname.equals("")) {
                    String extension = Path.getExtension(name);
                    if (extension.equals("bmp") ||
                            extension.equals("jpg") ||
                            extension.equals("jpeg") ||
                            extension.equals("gif") ||
                            extension.equals("tif") ||
                            extension.equals("tiff") ||
                            extension.equals("png") ||
                            extension.equals("BMP") ||
                            extension.equals("JPG") ||
                            extension.equals("JPEG") ||
                            extension.equals("GIF") ||
                            extension.equals("TIF") ||
                            extension.equals("TIFF") ||
                            extension.equals("PNG")) {
                        names.add(list[i].getName());
                    }
                }
            }

        }
        int size = names.size();
        if (size == 0) {
            // When the folder holds no images the call returns before opening anything, even if a
            // file name was given.
            return; // no item in the list
        }
        // Setting i to size ends the loop at the first matching name. If no name matches, Current
        // keeps its previous value.
        for (int i = 0; i < size; i++) {
            if (names.get(i).equals(filename)) {
                Current = i;
                i = size;
            }
        }
        if (TheDisplayedImage != null) {
            TheDisplayedImage.close();
        }
        // The file is opened by the given name whether or not a list entry matched it.
        String fname = Path.getAbsoluteFilename(inputFolder, filename);
        TheDisplayedImageName = Path.getRootName(fname);
        TheDisplayedImage = new ImagePlus(fname);
        if (TheDisplayedImage.getWidth() > TheDisplayedImage.getHeight()) {
            if (isClockwiseRotation) {
                TheDisplayedImage.setProcessor(TheDisplayedImage.getProcessor().rotateRight());
            } else {
                TheDisplayedImage.setProcessor(TheDisplayedImage.getProcessor().rotateLeft());
            }
        }

        TheInputImage = TheDisplayedImage.duplicate();
        TheDisplayedImage.show();
        TheCanvas = TheDisplayedImage.getCanvas();
        TheCanvas.addMouseListener(this);
        TheCanvas.addMouseMotionListener(this);
        updateDefaultSizes();
        updateParameterDisplay();
        draw();
    }

    /**
     * The handles are tested in a fixed order and the first one whose open box contains the point
     * wins. Crop frame handles therefore take priority over plot handles and the line handle where
     * boxes overlap. With LandMarkWidth 9 a box spans X - 18 to X + 18, and the strict tests
     * accept X - 17 to X + 17.
     */
    private int getLandMark(int x, int y) {

        int xmin, xmax, ymin, ymax;

        // ROI frame
        // down-left hand corner
        xmin = RoiXmin - 2 * LandMarkWidth;
        xmax = xmin + 4 * LandMarkWidth;
        ymin = RoiYmin - 2 * LandMarkWidth;
        ymax = ymin + 4 * LandMarkWidth;
        if (x > xmin && x < xmax && y > ymin && y < ymax) {
            return FrameDownerLeft;
        }
        // middle-left hand corner
        xmin = RoiXmin - 2 * LandMarkWidth;
        xmax = xmin + 4 * LandMarkWidth;
        ymin = RoiYmin + RoiHeight / 2 - 2 * LandMarkWidth;
        ymax = ymin + 4 * LandMarkWidth;
        if (x > xmin && x < xmax && y > ymin && y < ymax) {
            return FrameMiddleLeft;
        }
        // up-left hand corner
        xmin = RoiXmin - 2 * LandMarkWidth;
        xmax = xmin + 4 * LandMarkWidth;
        ymin = RoiYmin + RoiHeight - 2 * LandMarkWidth;
        ymax = ymin + 4 * LandMarkWidth;
        if (x > xmin && x < xmax && y > ymin && y < ymax) {
            return FrameUpperLeft;
        }
        // down-middle hand corner
        xmin = RoiXmin + RoiWidth / 2 - 2 * LandMarkWidth;
        xmax = xmin + 4 * LandMarkWidth;
        ymin = RoiYmin - 2 * LandMarkWidth;
        ymax = ymin + 4 * LandMarkWidth;
        if (x > xmin && x < xmax && y > ymin && y < ymax) {
            return FrameDownerMiddle;
        }
        // middle-middle hand corner
        xmin = RoiXmin + RoiWidth / 2 - 2 * LandMarkWidth;
        xmax = xmin + 4 * LandMarkWidth;
        ymin = RoiYmin + RoiHeight / 2 - 2 * LandMarkWidth;
        ymax = ymin + 4 * LandMarkWidth;
        if (x > xmin && x < xmax && y > ymin && y < ymax) {
            return FrameMiddleMiddle;
        }
        // up-middle hand corner
        xmin = RoiXmin + RoiWidth / 2 - 2 * LandMarkWidth;
        xmax = xmin + 4 * LandMarkWidth;
        ymin = RoiYmin + RoiHeight - 2 * LandMarkWidth;
        ymax = ymin + 4 * LandMarkWidth;
        if (x > xmin && x < xmax && y > ymin && y < ymax) {
            return FrameUpperMiddle;
        }
        // down-right hand corner
        xmin = RoiXmin + RoiWidth - 2 * LandMarkWidth;
        xmax = xmin + 4 * LandMarkWidth;
        ymin = RoiYmin - 2 * LandMarkWidth;
        ymax = ymin + 4 * LandMarkWidth;
        if (x > xmin && x < xmax && y > ymin && y < ymax) {
            return FrameDownerRight;
        }
        // middle-right hand corner
        xmin = RoiXmin + RoiWidth - 2 * LandMarkWidth;
        xmax = xmin + 4 * LandMarkWidth;
        ymin = RoiYmin + RoiHeight / 2 - 2 * LandMarkWidth;
        ymax = ymin + 4 * LandMarkWidth;
        if (x > xmin && x < xmax && y > ymin && y < ymax) {
            return FrameMiddleRight;
        }
        // up-right hand corner
        xmin = RoiXmin + RoiWidth - 2 * LandMarkWidth;
        xmax = xmin + 4 * LandMarkWidth;
        ymin = RoiYmin + RoiHeight - 2 * LandMarkWidth;
        ymax = ymin + 4 * LandMarkWidth;
        if (x > xmin && x < xmax && y > ymin && y < ymax) {
            return FrameUpperRight;
        }

        // Plot frame
        // down-left hand corner
        xmin = PlotXmin - 2 * LandMarkWidth;
        xmax = xmin + 4 * LandMarkWidth;
        ymin = PlotYmin - 2 * LandMarkWidth;
        ymax = ymin + 4 * LandMarkWidth;
        if (x > xmin && x < xmax && y > ymin && y < ymax) {
            return PlotDownerLeft;
        }
        // up-left hand corner
        xmin = PlotXmin - 2 * LandMarkWidth;
        xmax = xmin + 4 * LandMarkWidth;
        ymin = PlotYmin + PlotHeight - 2 * LandMarkWidth;
        ymax = ymin + 4 * LandMarkWidth;
        if (x > xmin && x < xmax && y > ymin && y < ymax) {
            return PlotUpperLeft;
        }
        // middle-middle hand corner
        xmin = PlotXmin + PlotWidth / 2 - 2 * LandMarkWidth;
        xmax = xmin + 4 * LandMarkWidth;
        ymin = PlotYmin + PlotHeight / 2 - 2 * LandMarkWidth;
        ymax = ymin + 4 * LandMarkWidth;
        if (x > xmin && x < xmax && y > ymin && y < ymax) {
            return PlotMiddleMiddle;
        }
        // down-right hand corner
        xmin = PlotXmin + PlotWidth - 2 * LandMarkWidth;
        xmax = xmin + 4 * LandMarkWidth;
        ymin = PlotYmin - 2 * LandMarkWidth;
        ymax = ymin + 4 * LandMarkWidth;
        if (x > xmin && x < xmax && y > ymin && y < ymax) {
            return PlotDownerRight;
        }
        // up-right hand corner
        xmin = PlotXmin + PlotWidth - 2 * LandMarkWidth;
        xmax = xmin + 4 * LandMarkWidth;
        ymin = PlotYmin + PlotHeight - 2 * LandMarkWidth;
        ymax = ymin + 4 * LandMarkWidth;
        if (x > xmin && x < xmax && y > ymin && y < ymax) {
            return PlotUpperRight;
        }

        // thrust line
        xmin = RoiXmin + RoiWidth / 2 - 2 * LandMarkWidth;
        xmax = xmin + 4 * LandMarkWidth;
        ymin = DeepRootHeight - 2 * LandMarkWidth;
        ymax = ymin + 4 * LandMarkWidth;
        if (x > xmin && x < xmax && y > ymin && y < ymax) {
            return LineMiddle;
        }
        return NoSelected;
    }

    public int getColourConversionMethod() {

        return ColourConversionMethod;
    }

    public double getSlidingThresholdDice() {

        return SlidingThresholdDice;
    }

    /**
     * The stored pixels are converted to centimetres and rounded to two decimals. The default of
     * 100 pixels gives 100 / 142.5 = 0.7017, which becomes 70.17 + 0.5, truncates to 70, and
     * returns 0.70.
     */
    public double getSlidingThresholdHeight() {

        return (double) ((int) (100.0 * SlidingThresholdHeight / CalibrationFactor + 0.5)) / 100;
    }

    public int getSlidingThresholdMethod() {

        return SlidingThresholdMethod;
    }

    protected Image getSoftLogo() {

        // The logo is loaded from the class path resource, so it is found inside the packaged
        // application.
        return Toolkit.getDefaultToolkit().getImage(getClass().getResource("/resources/gtroots24.gif"));
    }

    /**
     * The horizontal and vertical parts of a drag are applied separately, so a corner handle can
     * move one edge in x and another in y within the same event. Each edit keeps the left or top
     * edge below the opposite one, so widths and heights stay positive.
     */
    private void setPlot(int x, int y) {

        if (SelectedLandmark == NoSelected) {
            return;
        }

        boolean move = false;
        int xmin, xmax, ymin, ymax;

        // X direction
        int dx = Math.abs(LandMarkX - x);
        // A change of at least one pixel is needed to act. LandMarkX is updated whenever x
        // changed, even when the move was refused.
        if (dx >= 1) {

            // The deep-root line only moves vertically, so its handle ignores horizontal motion.
            if (SelectedLandmark != LineMiddle) {

                if (isFrameSelected()) {

                    xmin = RoiXmin;
                    xmax = xmin + RoiWidth;
                    // A left handle moves the left edge and keeps the right edge fixed. With
                    // RoiXmin 1164 and width 2592 the right edge is 3756, so dragging to x = 1200
                    // gives RoiXmin 1200 and width 2556. Dragging past 3756 is ignored.
                    if (((SelectedLandmark == FrameDownerLeft) ||
                            (SelectedLandmark == FrameMiddleLeft) ||
                            (SelectedLandmark == FrameUpperLeft)) &&
                            (x < xmax)) {
                        move = true;
                        RoiXmin = x;
                        RoiWidth = xmax - x;

                    } else if (((SelectedLandmark == FrameDownerRight) ||
                            (SelectedLandmark == FrameMiddleRight) ||
                            (SelectedLandmark == FrameUpperRight)) &&
                            (x > xmin)) {
                        // A right handle changes only the width, and only while x stays to the
                        // right of the left edge.
                        move = true;
                        RoiWidth = x - RoiXmin;

                    } else if (SelectedLandmark == FrameMiddleMiddle) {
                        // The centre handle moves the whole frame but keeps its centre strictly
                        // between half a width from each image side, so the frame stays within the
                        // image horizontally.
                        int minX = RoiWidth / 2;
                        int maxX = TheInputImage.getWidth() - RoiWidth / 2;
                        if (x > minX && x < maxX) {
                            move = true;
                            RoiXmin = x - RoiWidth / 2;
                        }
                    }

                } else {

                    xmin = PlotXmin;
                    xmax = xmin + PlotWidth;
                    // The plot stays square. A horizontal change to the width is copied into the
                    // height, which also changes CalibrationFactor when updateParameterDisplay
                    // runs.
                    if (((SelectedLandmark == PlotDownerLeft) ||
                            (SelectedLandmark == PlotUpperLeft)) &&
                            (x < xmax)) {
                        move = true;
                        PlotXmin = x;
                        PlotWidth = xmax - x;
                        PlotHeight = PlotWidth;
                    } else if (((SelectedLandmark == PlotDownerRight) ||
                            (SelectedLandmark == PlotUpperRight)) &&
                            (x > xmin)) {
                        move = true;
                        PlotWidth = x - PlotXmin;
                        PlotHeight = PlotWidth;
                    } else if (SelectedLandmark == PlotMiddleMiddle) {
                        // As for the crop frame, the plot's centre is kept far enough from the
                        // image sides for the whole square to fit.
                        int minX = PlotWidth / 2;
                        int maxX = TheInputImage.getWidth() - PlotWidth / 2;
                        if (x > minX && x < maxX) {
                            move = true;
                            PlotXmin = x - PlotWidth / 2;
                        }
                    }

                }
            }
            LandMarkX = x;
        }

        // Y direction
        int dy = Math.abs(LandMarkY - y);
        if (dy >= 1) {

            // The vertical part of the drag applies the same rules as the horizontal part, with
            // Downer handles moving the top edge (the smaller y) and Upper handles moving the
            // bottom edge.
            if (isPlotSelected()) {

                ymin = PlotYmin;
                ymax = ymin + PlotHeight;
                // Moving the plot's top edge also resizes the width to match the new height, so
                // the square keeps its bottom edge and its left side.
                if (((SelectedLandmark == PlotDownerLeft) ||
                        (SelectedLandmark == PlotDownerRight)) &&
                        (y < ymax)) {
                    move = true;
                    PlotYmin = y;
                    PlotHeight = ymax - y;
                    PlotWidth = PlotHeight;
                } else if (((SelectedLandmark == PlotUpperLeft) ||
                        (SelectedLandmark == PlotUpperRight)) &&
                        (y > ymin)) {
                    move = true;
                    PlotHeight = y - PlotYmin;
                    PlotWidth = PlotHeight;
                } else if (SelectedLandmark == PlotMiddleMiddle) {
                    int minY = PlotHeight / 2;
                    int maxY = TheInputImage.getHeight() - PlotHeight / 2;
                    if (y > minY && y < maxY) {
                        move = true;
                        PlotYmin = y - PlotHeight / 2;
                    }
                }

            } else {

                // This branch covers both the frame handles and the line handle, because
                // isPlotSelected was false. The middle-left and middle-right frame handles have no
                // vertical effect.
                ymin = RoiYmin;
                ymax = ymin + RoiHeight;
                if (((SelectedLandmark == FrameDownerLeft) ||
                        (SelectedLandmark == FrameDownerMiddle) ||
                        (SelectedLandmark == FrameDownerRight)) &&
                        (y < ymax)) {
                    move = true;
                    RoiYmin = y;
                    RoiHeight = ymax - y;
                } else if (((SelectedLandmark == FrameUpperLeft) ||
                        (SelectedLandmark == FrameUpperMiddle) ||
                        (SelectedLandmark == FrameUpperRight)) &&
                        (y > ymin)) {
                    move = true;
                    RoiHeight = y - RoiYmin;
                } else if (SelectedLandmark == FrameMiddleMiddle) {
                    int minY = RoiHeight / 2;
                    int maxY = TheInputImage.getHeight() - RoiHeight / 2;
                    if (y > minY && y < maxY) {
                        move = true;
                        RoiYmin = y - RoiHeight / 2;
                    }
                } else if (SelectedLandmark == LineMiddle) {
                    if (y > ymin && y < ymax) {
                        move = true;
                        DeepRootHeight = y;
                    }
                }
            }
            LandMarkY = y;
        }

        // The redraw and the field refresh happen only when something actually changed.
        // updateParameterDisplay also recomputes the calibration, since the plot may have been
        // resized.
        if (move) {
            draw();
            updateParameterDisplay();
        }
    }

    // SET FUNCTIONS
    public void setColourConversionMethod(int colourConversionMethod) {

        ColourConversionMethod = colourConversionMethod;
    }

    public void setImageClockwiseRotation(boolean clockwise) {

        isClockwiseRotation = clockwise;
    }

    public void setSlidingThresholdDice(double dice) {

        SlidingThresholdDice = dice;
    }

    public void setSlidingThresholdHeight(double height) {

        // The centimetres given are converted to pixels with the current calibration. For example,
        // 0.70 cm gives 285 * 0.70 / 2.0 + 0.5 = 100.25, which truncates to 100 pixels.
        SlidingThresholdHeight = (int) (PlotWidth * height / CalibrationSize + 0.5);
    }

    public void setSlidingThresholdMethod(int method) {

        SlidingThresholdMethod = method;
    }

    /**
     * This resets the toggle state and the button label so that the next click on the button
     * creates a new dialog instead of disposing one.
     */
    public void closeAdvancedSeting() {

        isAdvancedSettingOpened = false;
        moreButton.setText("Advanced Setting");
    }

    /**
     * This builds the whole window and shows it. Both constructors call it. The field listeners,
     * the colours and the panel layout are fixed here.
     */
    private void initialize() {

        setFont(new Font("Dialog", Font.PLAIN, 10));
        setTitle("Global Traits of Root Systems: GT-RootS 1.01");
        setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/resources/GTRootS24.gif")));

        inputFolderChooser = new JFileChooser();
        inputFolderChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        outputFolderChooser = new JFileChooser();
        outputFolderChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fileChooser = new JFileChooser();
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // The file chooser has its view, home, new-folder and up-folder buttons and its file-type
        // labels switched off; see disableWidgets.
        disableWidgets(fileChooser);

        // By default the segmentation, polygon and density PNGs are saved and the silhouette PNG
        // is not.
        rootSystemSegmentation.setSelected(true);
        houseShapedPolygon.setSelected(true);
        rootSystemDensities.setSelected(true);
        rootSystemSilhouette.setSelected(false);

        // Red labels mean a folder is not yet defined; the folder handlers turn them blue once a
        // folder is chosen.
        inputDataLabel.setForeground(Color.red);
        outputResultsLabel.setForeground(Color.red);

        // The pixel defaults are turned into centimetre text before any listeners are attached, so
        // the rewrite fires no events through this frame.
        updateParameterDisplay();
        textFieldCalibrationSize.addActionListener(this);
        // Each field's background matches the colour of the shape it edits on the image: orange
        // for the plot, yellow for the crop frame, cyan for the deep-root line.
        textFieldCalibrationSize.setBackground(Color.ORANGE);

        textFieldRoiXmin.addActionListener(this);
        textFieldRoiXmin.setBackground(Color.YELLOW);
        textFieldRoiYmin.addActionListener(this);
        textFieldRoiYmin.setBackground(Color.YELLOW);
        textFieldRoiWidth.addActionListener(this);
        textFieldRoiWidth.setBackground(Color.YELLOW);
        textFieldRoiHeight.addActionListener(this);
        textFieldRoiHeight.setBackground(Color.YELLOW);
        textFieldDeepRootDiameter.addActionListener(this);
        textFieldDensityBandHeight.addActionListener(this);
        textFieldDensityMatrixHeight.addActionListener(this);
        textFieldDensityMatrixWidth.addActionListener(this);
        textFieldDeepRootHeight.addActionListener(this);
        textFieldDeepRootHeight.setBackground(Color.CYAN);

        doAllButton.setFont(new Font("Helvetica", Font.BOLD, 12));
        doButton.setFont(new Font("Helvetica", Font.ITALIC, 12));
        aboutButton.setFont(new Font("Helvetica", Font.ITALIC, 10));
        aboutButton.setForeground(Color.darkGray);
        homeButton.setFont(new Font("Helvetica", Font.ITALIC, 10));
        homeButton.setForeground(Color.darkGray);
        inputDataButton.addActionListener(this);
        outputResultsButton.addActionListener(this);
        selectImageButton.addActionListener(this);
        getLastImageButton.addActionListener(this);
        getPreviousImageButton.addActionListener(this);
        getNextImageButton.addActionListener(this);
        doButton.addActionListener(this);
        doAllButton.addActionListener(this);
        moreButton.addActionListener(this);
        quitButton.addActionListener(this);
        aboutButton.addActionListener(this);
        homeButton.addActionListener(this);

        // A darker yellow is used for the crop panel border and title so they read on a light
        // background.
        Color yellow = new Color(200, 200, 0);
        JPanel roi1Panel = new JPanel(new GridLayout(1, 2));
        roi1Panel.add(labelRoiXmin);
        roi1Panel.add(textFieldRoiXmin);
        JPanel roi2Panel = new JPanel(new GridLayout(1, 2));
        roi2Panel.add(labelRoiYmin);
        roi2Panel.add(textFieldRoiYmin);
        JPanel roi3Panel = new JPanel(new GridLayout(1, 2));
        roi3Panel.add(labelRoiWidth);
        roi3Panel.add(textFieldRoiWidth);
        JPanel roi4Panel = new JPanel(new GridLayout(1, 2));
        roi4Panel.add(labelRoiHeight);
        roi4Panel.add(textFieldRoiHeight);

        JPanel roiPanel = new JPanel(new GridLayout(2, 2));
        roiPanel.add(roi1Panel);
        roiPanel.add(roi3Panel);
        roiPanel.add(roi2Panel);
        roiPanel.add(roi4Panel);
        roiPanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(yellow, 1, true),
                "Cropping", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Helvetica", Font.BOLD, 14), yellow));

        JPanel calibrationPanel = new JPanel(new GridLayout(1, 2));
        calibrationPanel.add(labelCalibrationSize);
        calibrationPanel.add(textFieldCalibrationSize);
        calibrationPanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(Color.ORANGE, 1, true),
                "Calibration", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Helvetica", Font.BOLD, 14), Color.ORANGE));

        JPanel linePanel = new JPanel(new GridLayout(1, 2));
        linePanel.add(labelDeepRootHeight);
        linePanel.add(textFieldDeepRootHeight);
        linePanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(Color.CYAN, 1, true),
                "Deep roots", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Helvetica", Font.BOLD, 14), Color.CYAN));

        JPanel densityPanel = new JPanel(new GridLayout(3, 2));
        densityPanel.add(labelDensityBandHeight);
        densityPanel.add(textFieldDensityBandHeight);
        densityPanel.add(labelDensityMatrixWidth);
        densityPanel.add(textFieldDensityMatrixWidth);
        densityPanel.add(labelDensityMatrixHeight);
        densityPanel.add(textFieldDensityMatrixHeight);
        densityPanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(Color.BLUE, 1, true),
                "Spatial densities", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Helvetica", Font.BOLD, 14), Color.BLUE));

        JPanel ioPanel = new JPanel(new GridLayout(2, 2));
        ioPanel.add(inputDataButton);
        ioPanel.add(inputDataLabel);
        ioPanel.add(outputResultsButton);
        ioPanel.add(outputResultsLabel);
        ioPanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(Color.BLUE, 1, true),
                "Input / Output", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Helvetica", Font.BOLD, 14), Color.BLUE));

        JPanel outPanel = new JPanel(new GridLayout(2, 2));
        outPanel.add(rootSystemSegmentation);
        outPanel.add(houseShapedPolygon);
        outPanel.add(rootSystemDensities);
        outPanel.add(rootSystemSilhouette);
        outPanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(Color.BLUE, 1, true),
                "Visual outputs", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Helvetica", Font.BOLD, 14), Color.BLUE));

        JPanel downPanel = new JPanel(new GridLayout(1, 1));
        // The string passed with each button is a constraint that GridLayout ignores; only the
        // order of the add calls sets each button's cell.
        downPanel.add(selectImageButton, "Select");
        JPanel upPanel = new JPanel(new GridLayout(1, 3));
        upPanel.add(getPreviousImageButton, "Previous");
        upPanel.add(getNextImageButton, "Next");
        upPanel.add(getLastImageButton, "Last");

        JPanel actPanel = new JPanel(new GridLayout(4, 2));
        actPanel.add(doButton, "Compute");
        actPanel.add(doAllButton, "Compute all");

        actPanel.add(downPanel);
        actPanel.add(upPanel);
        actPanel.add(moreButton, "Advanced setting");

        actPanel.add(quitButton, "Quit");
        actPanel.add(aboutButton, "About");
        actPanel.add(homeButton, "Go to Home");

        actPanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(Color.BLACK, 1, true),
                "Actions", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Helvetica", Font.BOLD, 14), Color.BLACK));

        // This is an ImageJ progress bar embedded as a component of the window.
        ProgressBar = new ProgressBar(400, 30);
        JPanel startPanel = new JPanel(new GridLayout(6, 1));
        startPanel.add(ioPanel);
        startPanel.add(calibrationPanel);
        startPanel.add(roiPanel);
        startPanel.add(linePanel);
        startPanel.add(densityPanel);
        startPanel.add(outPanel);

        JPanel centerPanel = new JPanel(new GridLayout(1, 1));
        centerPanel.add(ProgressBar);

        JPanel endPanel = new JPanel(new GridLayout(1, 1));
        endPanel.add(actPanel);

        // The parameter panels sit at the top, the progress bar in the centre and the actions at
        // the bottom, within a 400 x 670 pixel minimum.
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(startPanel, BorderLayout.NORTH);
        mainPanel.add(centerPanel, BorderLayout.CENTER);
        mainPanel.add(endPanel, BorderLayout.SOUTH);
        mainPanel.setPreferredSize(new Dimension(400, 670));
        mainPanel.setMinimumSize(new Dimension(400, 670));

        JComponent newContentPane = mainPanel;
        newContentPane.setOpaque(true); //content panes must be opaque
        setContentPane(newContentPane);

        // pack sizes the frame to the preferred size of its content before it is made visible.
        pack();
        setVisible(true);
    }

    public boolean isImageClockwiseRotation() {

        return isClockwiseRotation;
    }

    // OTHER PRIVATE FUNCTIONS
    private boolean isPlotSelected() {

        // This is true for the five plot handles. setPlot uses it to decide whether vertical
        // motion edits the plot or the frame and line.
        if ((SelectedLandmark == PlotDownerLeft) ||
                (SelectedLandmark == PlotUpperLeft) ||
                (SelectedLandmark == PlotMiddleMiddle) ||
                (SelectedLandmark == PlotUpperRight) ||
                (SelectedLandmark == PlotDownerRight)) {
            return true;
        } else {
            return false;
        }

    }

    private boolean isFrameSelected() {

        // This is true for the nine crop frame handles. setPlot uses it to split horizontal motion
        // between the frame and the plot.
        if ((SelectedLandmark == FrameDownerLeft) ||
                (SelectedLandmark == FrameMiddleLeft) ||
                (SelectedLandmark == FrameUpperLeft) ||
                (SelectedLandmark == FrameDownerMiddle) ||
                (SelectedLandmark == FrameMiddleMiddle) ||
                (SelectedLandmark == FrameUpperMiddle) ||
                (SelectedLandmark == FrameDownerRight) ||
                (SelectedLandmark == FrameMiddleRight) ||
                (SelectedLandmark == FrameUpperRight)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The same button toggles the dialog. While the dialog is open its label reads "less", and
     * closing it disposes the dialog created here.
     */
    private void updateDialog() {

        if (!isAdvancedSettingOpened) {

            moreButton.setText("less");
            isAdvancedSettingOpened = true;
            advancedDialogBox = new AdvancedSetter(this);

        } else {

            moreButton.setText("Advanced setting");
            advancedDialogBox.dispose();
            isAdvancedSettingOpened = false;
        }

    }

    /**
     * This converts every pixel geometry field to centimetres, rounded to two decimals, and writes
     * it into its text field. For RoiXmin 1164 at 142.5 pixels per cm: 1164 / 142.5 = 8.168, then
     * 816.8 + 0.5 truncates to 817, giving 8.17.
     */
    private void updateParameterDisplay() {

        // compute calibration factor (pixels per cm)
        CalibrationFactor = PlotWidth / CalibrationSize;

        double valcm = (double) ((int) (100.0 * RoiXmin / CalibrationFactor + 0.5)) / 100;
        textFieldRoiXmin.setText(Double.toString(valcm));
        valcm = (double) ((int) (100.0 * RoiYmin / CalibrationFactor + 0.5)) / 100;
        textFieldRoiYmin.setText(Double.toString(valcm));
        valcm = (double) ((int) (100.0 * RoiWidth / CalibrationFactor + 0.5)) / 100;
        textFieldRoiWidth.setText(Double.toString(valcm));
        valcm = (double) ((int) (100.0 * RoiHeight / CalibrationFactor + 0.5)) / 100;
        textFieldRoiHeight.setText(Double.toString(valcm));
        // The deep-root field shows the distance below the top of the frame, not the absolute
        // image y.
        valcm = (double) ((int) (100.0 * (DeepRootHeight - RoiYmin) / CalibrationFactor + 0.5)) / 100;
        textFieldDeepRootHeight.setText(Double.toString(valcm));
        valcm = (double) ((int) (100.0 * DeepRootDiameter / CalibrationFactor + 0.5)) / 100;
        textFieldDeepRootDiameter.setText(Double.toString(valcm));
        valcm = (double) ((int) (100.0 * DensityBandHeight / CalibrationFactor + 0.5)) / 100;
        textFieldDensityBandHeight.setText(Double.toString(valcm));
    }

    /**
     * Without a Root in progress, > moves to the next image, wrapping to the first after the last.
     * During processing it runs the second step after the first, or the third step after the
     * second.
     */
    private void nextAction() {

        if (theRoot != null) {

            if (SecondStep) {

                runThirdStep();

            } else {

                runSecondStep();
            }

        } else {

            Current++;
            getImage();
        }
    }

    /**
     * During processing, < undoes the last step. After the second step it removes that step and
     * closes its report window, so the first-step result stays. After the first step it drops the
     * Root and re-enables the buttons. Without a Root in progress it moves to the previous image.
     */
    private void previousAction() {

        if (theRoot != null) {

            if (SecondStep) {

                theRoot.removeSecondStep();
                closeTextFile(theRoot);
                SecondStep = false;

            } else {

                theRoot.removeFirstStep();
                theRoot = null;
                enableButtons();
            }

        } else {

            Current--;
            getImage();
        }

    }

    /**
     * This drops any processing in progress, undoing the second step before the first. It does not
     * re-enable the buttons that runFirstStep disabled.
     */
    private void removeAction() {

        if (theRoot != null) {

            if (SecondStep) {

                theRoot.removeSecondStep();
                theRoot.removeFirstStep();
                closeTextFile(theRoot);
                SecondStep = false;
                theRoot = null;

            } else {

                theRoot.removeFirstStep();
                theRoot = null;
            }
        }
    }

    /**
     * The first interactive step works on the clean duplicate TheInputImage, not on the overlaid
     * window image. The final true argument distinguishes this path from the batch run, which
     * passes false.
     */
    public void runFirstStep() {

        if (inputDataLabel.getText().equals("  undefined")) {

            IJ.showMessage("the input folder is not defined. The action is aborted.");
            return;
        }

        if (outputResultsLabel.getText().equals("  undefined")) {

            IJ.showMessage("the output result folder is not defined. The processing is aborted.");
            return;
        }

        // Compute, Compute all, Select and the advanced setting button stay disabled until
        // runThirdStep finishes or previousAction drops the Root.
        disableButtons();

        // begin individual processings
        // ----------------------------
        theRoot = new Root(TheInputImage,
                RoiXmin, RoiYmin, RoiWidth, RoiHeight,
                PlotXmin, PlotYmin, PlotWidth, PlotHeight,
                DeepRootHeight, DeepRootDiameter,
                ColourConversionMethod,
                SlidingThresholdHeight, SlidingThresholdDice, SlidingThresholdMethod,
                DensityMatrixHeight, DensityMatrixWidth, DensityBandHeight,
                CalibrationFactor, true);

        theRoot.processFirstStep();
        // The message that follows tells the user which button continues or undoes the step.
        SecondStep = false;

        String msg = "You can either modify the pre-segmented image before ending the processing (>) "
                + "or return to the parameter setting before restarting the processing (<). Good luck !";
        IJ.showMessage("About the control step", msg);

    }

    /**
     * This needs theRoot from runFirstStep. nextAction reaches it only when theRoot is set and
     * SecondStep is false.
     */
    public void runSecondStep() {

        theRoot.processSecondStep();
        SecondStep = true;

        // The text report written here is opened in ImageJ. closeTextFile later closes that window
        // by its title.
        saveTextFile(theRoot);

        String msg = "You can either return to the previous step (<) "
                + "or save the results in the output folder (>). Thanks !";
        IJ.showMessage("About the last step", msg);

    }

    /**
     * The final step writes the per-image CSV and the PNGs whose checkboxes are ticked, then
     * discards both steps and closes the report. After that, theRoot is null, so the < and >
     * buttons go back to browsing images.
     */
    public void runThirdStep() {

        SecondStep = true;

        saveCSVFile(theRoot);

        String separator = String.valueOf(File.separatorChar);
        if (rootSystemSegmentation.isSelected()) {

            // Output names are the image's root name plus a suffix, written into the output
            // folder, for example name_segm with a png format.
            String fname = outputFolder + separator + TheDisplayedImageName + "_segm";
            saver.save(theRoot.getSegmentationWitnessImagePlus(), fname, "png");

        }

        if (houseShapedPolygon.isSelected()) {

            String fname = outputFolder + separator + TheDisplayedImageName + "_meas";
            saver.save(theRoot.getHouseWitnessImagePlus(), fname, "png");

        }

        if (rootSystemDensities.isSelected()) {

            String fname = outputFolder + separator + TheDisplayedImageName + "_dens";
            saver.save(theRoot.getDensityWitnessImagePlus(), fname, "png");

        }

        if (rootSystemSilhouette.isSelected()) {

            String fname = outputFolder + separator + TheDisplayedImageName + "_silh";
            saver.save(theRoot.getSegmentedRootImagePlus(), fname, "png");

        }

        // The second step is removed before the first, the same order removeAction uses.
        theRoot.removeSecondStep();
        theRoot.removeFirstStep();
        closeTextFile(theRoot);
        SecondStep = false;
        theRoot = null;
        enableButtons();
    }

    // BATCH FUNCTIONS
    public void run(String filename) {

        // This batch worker handles one image file. It applies the same landscape-to-portrait turn
        // as the interactive path, processes in one call, and appends a single line to the folder
        // CSV.
        long debut = System.nanoTime();
        ImagePlus rootImagePlus = new ImagePlus(filename);
        if (rootImagePlus.getWidth() > rootImagePlus.getHeight()) {
            if (isClockwiseRotation) {
                rootImagePlus.setProcessor(rootImagePlus.getProcessor().rotateRight());
            } else {
                rootImagePlus.setProcessor(rootImagePlus.getProcessor().rotateLeft());
            }
        }
        // RootName is set before processing so that saveImage names PNGs after this image.
        RootName = Path.getRootName(filename);

        // begin individual images processings
        // -----------------------------------
        Root r = new Root(rootImagePlus,
                RoiXmin, RoiYmin, RoiWidth, RoiHeight,
                PlotXmin, PlotYmin, PlotWidth, PlotHeight,
                DeepRootHeight, DeepRootDiameter,
                ColourConversionMethod,
                SlidingThresholdHeight, SlidingThresholdDice, SlidingThresholdMethod,
                DensityMatrixHeight, DensityMatrixWidth, DensityBandHeight,
                CalibrationFactor, false);
        // process performs the whole computation at once. No intermediate report or undo step
        // exists on this path.
        r.process();

        String rootname = Path.getRootName(filename);
        String separator = String.valueOf(File.separatorChar);
        // This is the same file to which runAll writes the header, named after the input folder,
        // so each call adds one row under that header.
        String cvsfile = outputFolder + separator + Path.getShortName(inputFolder) + ".csv";
        String values = rootname + " ; "
                + r.getReachedBottomEdge() + " ; "
                + r.getReachedLeftEdge() + " ; "
                + r.getReachedRightEdge() + " ; "
                + r.getRootSystemDeviation() + " ; "
                + r.getUpperShapedPolygonAngle() + " ; "
                + r.getShapedPolygonArea() + " ; "
                + r.getInsideRootArea() + " ; "
                + r.getOutsideRootArea() + " ; "
                + r.getShapedPolygonHeight() + " ; "
                + r.getShapedPolygonWidth() + " ; "
                + r.getUpperShapedPolygonHeight() + " ; "
                + r.getUpperShapedPolygonWidth() + " ; "
                + r.getUpperShapedPolygonOffset() + " ; "
                + r.getDownerShapedPolygonHeight() + " ; "
                + r.getDeepRoot30Amount() + " ; "
                + r.getDeepRoot30MinWidth() + " ; "
                + r.getDeepRoot30MaxWidth() + " ; "
                + r.getDeepRoot80Amount() + " ; "
                + r.getDeepRoot80MinWidth() + " ; "
                + r.getDeepRoot80MaxWidth() + " ; "
                + r.getUpperCompartmentDensityString()
                + r.getDownerCompartmentDensityString()
                + r.getBandDensityString();
        // Saver.saveInFile adds the line to the file. runAll resets the file once before its loop.
        Saver.saveInFile(cvsfile, values);
        long time = System.nanoTime() - debut;
        // The elapsed time in nanoseconds is printed to standard output for each image.
        System.out.println(">>>> durée (" + filename + ")(ns): " + time);

    }

    /**
     * This reads one x per line from a text file where x is the first space- or tab-separated
     * token, and stores it relative to the crop frame's left edge. Lines without a separator after
     * a non-empty token are skipped.
     */
    private List<Integer> getDeepRoots(String filename) {

        List<Integer> rootsx = new ArrayList();

        try (BufferedReader in = new BufferedReader(new FileReader(filename))) {

            String str;
            while ((str = in.readLine()) != null) {
                str = str.replace('\t', ' ');
                str = str.trim();
                int row = str.indexOf(' ');
                if (row > 0) {
                    // Subtracting RoiXmin makes each x relative to the crop frame. With RoiXmin
                    // 1164, x = 1500 is stored as 336.
                    rootsx.add(new Integer(str.substring(0, row)) - RoiXmin);
                }
            }

        } catch (IOException e) {
        }

        // The last entry is dropped, matching getThrustHeight, which leaves the last line out of
        // its mean.
        rootsx.remove(rootsx.size() - 1);
        return rootsx;
    }

    /**
     * Mean of the y values of all data lines except the last, rounded. For y = 100, 200, 300 it
     * gives (100 + 200) / 2 = 150. It returns -1 when the file cannot be read or has fewer than
     * two data lines, and run(String, String) takes that as abort.
     */
    private int getThrustHeight(String filename) {

        int y = 0;
        int sumy = 0;
        int n = 0;

        try (BufferedReader in = new BufferedReader(new FileReader(filename))) {

            String str;
            while ((str = in.readLine()) != null) {
                str = str.replace('\t', ' ');
                str = str.trim();
                int row = str.indexOf(' ');
                if (row > 0) {
                    n++;
                    // y keeps the last value parsed so that it can be subtracted from the sum
                    // after the loop.
                    y = new Integer(str.substring(row).trim());
                    sumy += y;
                }
            }

        } catch (IOException e) {
            return -1;
        }

        if (n < 2) {
            return -1;
        }
        sumy -= y; // the last item is excluded from the mean
        return (int) ((double) sumy / (n - 1) + 0.5);
    }

    /**
     * This batch worker covers the case where a text file supplies the deep-root points. The
     * thrust height replaces DeepRootHeight, and the points replace the diameter and density
     * parameters in the other Root constructor.
     */
    public void run(String filename, String textfilename) {

        long debut = System.nanoTime();
        System.out.println("run - filename:" + filename);
        System.out.println("      deeprrot:" + textfilename);
        // A result of -1, meaning the file cannot be read or has fewer than two data lines, ends
        // the run before the image is opened.
        DeepRootHeight = getThrustHeight(textfilename);
        System.out.println("      deepheight:" + DeepRootHeight);
        if (DeepRootHeight < 0) {
            return;
        }

        ImagePlus rootImagePlus = new ImagePlus(filename);
        if (rootImagePlus.getWidth() > rootImagePlus.getHeight()) {
            if (isClockwiseRotation) {
                rootImagePlus.setProcessor(rootImagePlus.getProcessor().rotateRight());
            } else {
                rootImagePlus.setProcessor(rootImagePlus.getProcessor().rotateLeft());
            }
        }

        // begin individual images processings
        // -----------------------------------
        List<Integer> DeepRoots = getDeepRoots(textfilename);
        // The PRD and PRV strings are read from this Root straight after it is constructed.
        Root r = new Root(rootImagePlus,
                RoiXmin, RoiYmin, RoiWidth, RoiHeight,
                PlotXmin, PlotYmin, PlotWidth, PlotHeight,
                DeepRootHeight,
                ColourConversionMethod,
                SlidingThresholdHeight, SlidingThresholdDice, SlidingThresholdMethod,
                CalibrationFactor, DeepRoots);

        String rootname = Path.getRootName(filename);
        String separator = String.valueOf(File.separatorChar);
        // This writes to a file separate from the main batch CSV, with a _PR suffix. No header is
        // written to it here, so each call only appends a row.
        String cvsfile = outputFolder + separator + Path.getShortName(inputFolder) + "_PR.csv";
        String values = rootname + " ; "
                + r.getPRDstring() + " ; "
                + "#### ; "
                + r.getPRVstring();
        Saver.saveInFile(cvsfile, values);
        long time = System.nanoTime() - debut;
        System.out.println(">>>> durée (" + filename + ")(ns): " + time);

    }

    /**
     * This builds one heading per density band over the frame height. 6468 / 285 = 22.7, which
     * rounds to 23 headings. The band height shown is the field value rounded to one decimal, for
     * example bdD(2.0,1) up to bdD(2.0,23).
     */
    private String getBandDensityTitle() {

        int nmax = (int) ((double) RoiHeight / DensityBandHeight + 0.5);
        double bheight = Double.parseDouble(textFieldDensityBandHeight.getText().trim());
        bheight = (int) (10.0 * bheight + 0.5) / 10.0;
        String str = "";
        for (int j = 0; j < nmax; j++) {
            str += " bdD(" + bheight + "," + (j + 1) + ") ;";
        }

        return str;
    }

    /**
     * Headings run row by row, with the column index first. With 3 rows and 2 columns they are
     * downD(1,1), downD(2,1), downD(1,2), downD(2,2), downD(1,3), downD(2,3).
     */
    private String getDownerDensityTitle() {

        String str = "";
        for (int j = 0; j < DensityMatrixHeight; j++) {
            for (int i = 0; i < DensityMatrixWidth; i++) {
                str += " downD(" + (i + 1) + "," + (j + 1) + ") ;";
            }
        }

        return str;
    }

    /**
     * This uses the same row-by-row order as getDownerDensityTitle, with the upD prefix for the
     * upper compartment.
     */
    private String getUpperDensityTitle() {

        String str = "";
        for (int j = 0; j < DensityMatrixHeight; j++) {
            for (int i = 0; i < DensityMatrixWidth; i++) {
                str += " upD(" + (i + 1) + "," + (j + 1) + ") ;";
            }
        }

        return str;
    }

    /**
     * This checks both folder labels, rewrites the folder CSV with its header line, and then runs
     * run(String) on each image file, filtered the same way as in getImage.
     */
    public void runAll() {

        if (inputDataLabel.getText().equals("  undefined")) {

            IJ.showMessage("the input image folder is not defined. The processing is aborted.");
            return;
        }

        if (outputResultsLabel.getText().equals("  undefined")) {

            IJ.showMessage("the output result folder is not defined. The processing is aborted.");
            return;
        }

        String separator = String.valueOf(File.separatorChar);
        String cvsfile = outputFolder + separator + Path.getShortName(inputFolder) + ".csv";
        String values = " filename ; bE (y/n) ; lE (y/n) ; rE (y/n) ; sD (°) ; rcD (°) ; hA (cm2) ; irA (cm2) ; orA (cm2) ; hH (cm) ; hW (cm) ; upH (cm) ; upW(cm) ; upO (cm) ; downH (cm) ; N30 ; min30 (cm) ; max30 (cm) ; N80 ; min80 (cm) ; max80 (cm) ;" + getUpperDensityTitle() + getDownerDensityTitle() + getBandDensityTitle();
        // Resetting first means that a second batch over the same folder replaces the earlier rows
        // rather than adding to them.
        Saver.resetFile(cvsfile);
        Saver.saveInFile(cvsfile, values);

        File[] list = Folder.getFilesList(new File(inputFolder));
        for (int i = 0; i < list.length; i++) {
            if (list[i].isFile()) {
                String name = list[i].getName();
                String rname = Path.getRootName(name);
                if (!rname.equals("")) {
                    String extension = Path.getExtension(name);
                    if (extension.equals("bmp") ||
                            extension.equals("jpg") ||
                            extension.equals("jpeg") ||
                            extension.equals("gif") ||
                            extension.equals("tif") ||
                            extension.equals("tiff") ||
                            extension.equals("png") ||
                            extension.equals("BMP") ||
                            extension.equals("JPG") ||
                            extension.equals("JPEG") ||
                            extension.equals("GIF") ||
                            extension.equals("TIF") ||
                            extension.equals("TIFF") ||
                            extension.equals("PNG")) {
                        String fname = Path.getAbsoluteFilename(inputFolder, list[i].getName());
                        // Progress counts every directory entry, including the ones skipped. With
                        // 10 entries the first image shows 1 / 11 = 0.09 and the tenth shows 10 /
                        // 11 = 0.91, so the bar never reaches 1 inside the loop.
                        double progress = (double) (i + 1) / (list.length + 1);
                        ProgressBar.show(progress);
                        IJ.showProgress(progress);
                        run(fname);
                    }
                }
            }
        }
        // Both progress bars are reset to zero before the completion message appears.
        ProgressBar.show(0.0);
        IJ.showProgress(0.0);
        IJ.showMessage("Processing ended !");

    }

    // SAVE FUNCTIONS
    private void closeTextFile(Root r) {

        // This selects the ImageJ window titled with the report file's name, as opened by
        // saveTextFile, and closes it with the Close command.
        String txtfile = TheDisplayedImageName + ".txt";
        IJ.selectWindow(txtfile);
        IJ.run("Close");

    }

    /**
     * This writes img as a PNG only when the step code matches a ticked checkbox. The file is
     * named from the static outputFolder and RootName, so it follows the image most recently
     * passed to run(String).
     */
    public static void saveImage(ImagePlus img, int step) {

        String separator = String.valueOf(File.separatorChar);
        if ((step == RootSystemSegmentation) && (rootSystemSegmentation.isSelected())) {

            String fname = outputFolder + separator + RootName + "_segm";
            saver.save(img, fname, "png");

        }
        if ((step == HouseShapedPolygon) && (houseShapedPolygon.isSelected())) {

            String fname = outputFolder + separator + RootName + "_meas";
            saver.save(img, fname, "png");

        }
        if ((step == RootSystemDensities) && (rootSystemDensities.isSelected())) {

            String fname = outputFolder + separator + RootName + "_dens";
            saver.save(img, fname, "png");

        }
        if ((step == RootSystemSilhouette) && (rootSystemSilhouette.isSelected())) {

            String fname = outputFolder + separator + RootName + "_silh";
            saver.save(img, fname, "png");

        }

    }

    /**
     * Each image gets its own CSV in the output folder, reset and then filled with the header line
     * and a single row of the same columns as the batch file.
     */
    private void saveCSVFile(Root r) {

        String separator = String.valueOf(File.separatorChar);
        String cvsfile = outputFolder + separator + TheDisplayedImageName + ".csv";
        Saver.resetFile(cvsfile);
        String values = " filename ; bE (y/n) ; lE (y/n) ; rE (y/n) ; sD (°) ; rcD (°) ; hA (cm2) ; irA (cm2) ; orA (cm2) ; hH (cm) ; hW (cm) ; upH (cm) ; upW (cm) ; upO (cm) ; downH (cm) ; N30 ; min30 (cm) ; max30 (cm) ; N80 ; min80 (cm) ; max80 (cm) ;" + getUpperDensityTitle() + getDownerDensityTitle() + getBandDensityTitle();
        Saver.saveInFile(cvsfile, values);
        values = TheDisplayedImageName + " ; "
                + r.getReachedBottomEdge() + " ; "
                + r.getReachedLeftEdge() + " ; "
                + r.getReachedRightEdge() + " ; "
                + r.getRootSystemDeviation() + " ; "
                + r.getUpperShapedPolygonAngle() + " ; "
                + r.getShapedPolygonArea() + " ; "
                + r.getInsideRootArea() + " ; "
                + r.getOutsideRootArea() + " ; "
                + r.getShapedPolygonHeight() + " ; "
                + r.getShapedPolygonWidth() + " ; "
                + r.getUpperShapedPolygonHeight() + " ; "
                + r.getUpperShapedPolygonWidth() + " ; "
                + r.getUpperShapedPolygonOffset() + " ; "
                + r.getDownerShapedPolygonHeight() + " ; "
                + r.getDeepRoot30Amount() + " ; "
                + r.getDeepRoot30MinWidth() + " ; "
                + r.getDeepRoot30MaxWidth() + " ; "
                + r.getDeepRoot80Amount() + " ; "
                + r.getDeepRoot80MinWidth() + " ; "
                + r.getDeepRoot80MaxWidth() + " ; "
                + r.getUpperCompartmentDensityString()
                + r.getDownerCompartmentDensityString()
                + r.getBandDensityString();
        Saver.saveInFile(cvsfile, values);

    }

    /**
     * This writes the same measures as saveCSVFile, one per line with its label, then opens the
     * file in ImageJ so the user can check the results before the third step.
     */
    private void saveTextFile(Root r) {

        String separator = String.valueOf(File.separatorChar);
        String txtfile = outputFolder + separator + TheDisplayedImageName + ".txt";
        Saver.resetFile(txtfile);
        String values = "These results are also available in the " + TheDisplayedImageName + ".csv file\n"
                + "-------------------------------------------------------\n"
                + "\n";
        Saver.saveInFile(txtfile, values);
        values = "bE (y/n) :   " + r.getReachedBottomEdge() + "\n"
                + "lE (y/n) :   " + r.getReachedLeftEdge() + "\n"
                + "rE (y/n) :   " + r.getReachedRightEdge() + "\n"
                + "sD(°) :   " + r.getRootSystemDeviation() + "\n"
                + "rcD(°) :   " + r.getUpperShapedPolygonAngle() + "\n"
                + "hA (cm2) :   " + r.getShapedPolygonArea() + "\n"
                + "irA (cm2) :   " + r.getInsideRootArea() + "\n"
                + "orA (cm2) :   " + r.getOutsideRootArea() + "\n"
                + "hH (cm) :   " + r.getShapedPolygonHeight() + "\n"
                + "hW (cm) :   " + r.getShapedPolygonWidth() + "\n"
                + "upH (cm) :   " + r.getUpperShapedPolygonHeight() + "\n"
                + "topW (cm) :   " + r.getUpperShapedPolygonWidth() + "\n"
                + "topO (cm) :   " + r.getUpperShapedPolygonOffset() + "\n"
                + "downH (cm) :   " + r.getDownerShapedPolygonHeight() + "\n"
                + "N30 :   " + r.getDeepRoot30Amount() + "\n"
                + "min30 (cm) :   " + r.getDeepRoot30MinWidth() + "\n"
                + "max30 (cm) :   " + r.getDeepRoot30MaxWidth() + "\n"
                + "N80 :   " + r.getDeepRoot80Amount() + "\n"
                + "min80 (cm) :   " + r.getDeepRoot80MinWidth() + "\n"
                + "max80 (cm) :   " + r.getDeepRoot80MaxWidth() + " \n"
                + "\n"
                + getUpperDensityTitle() + "\n"
                + r.getUpperCompartmentDensityString() + "\n"
                + "\n"
                + getDownerDensityTitle() + "\n"
                + r.getDownerCompartmentDensityString() + "\n"
                + "\n"
                + getBandDensityTitle() + "\n"
                + r.getBandDensityString();
        Saver.saveInFile(txtfile, values);

        // The window opened here stays until closeTextFile closes it by title at the third step,
        // at an undo, or when another image is selected.
        IJ.open(txtfile);
    }

    // OTHER UTILITY FUNCTIONS
    private void updateDefaultSizes() {

        // The defaults apply only when an image falls short of the large default geometry. Larger
        // images keep whatever geometry was last set.
        int height = TheDisplayedImage.getHeight();
        int width = TheDisplayedImage.getWidth();

        // For a 1000 x 2000 image, the frame becomes (25, 25) with size 950 x 1950, the plot
        // becomes a 100-pixel square at (450, 950), and the line is placed at 2 * 2000 / 3 = 1333.
        if ((height < 7000) || (width < 4000)) {

            // default sizes for smaller images, derived from the image dimensions
            RoiXmin = 25;
            RoiYmin = 25;
            RoiWidth = width - 50;
            RoiHeight = height - 50;
            PlotXmin = (width - 100) / 2;
            PlotYmin = (height - 100) / 2;
            PlotWidth = 100;
            PlotHeight = 100;
            DeepRootHeight = 2 * height / 3;
        }
    }

    /**
     * This limits the band count to 100 by raising the band height in the field to at least one
     * hundredth of the frame height in the field, both in centimetres.
     */
    private void updateTextFieldDensityBandHeight() {

        double bandHeight = Double.parseDouble(textFieldDensityBandHeight.getText().trim());
        double roiHeight = Double.parseDouble(textFieldRoiHeight.getText().trim());
        // With a frame height of 45.39 cm, a band of 0.2 cm is raised to 0.4539 cm. The new value
        // is written back as the plain text of the double.
        if (bandHeight < roiHeight / 100) {

            bandHeight = roiHeight / 100;
            String str = bandHeight + "";
            textFieldDensityBandHeight.setText(str);

            String msg = "Oups - the number of density bands is limited to 100"
                    + "\n(due to the 256-colmn limitation of Excel). Sorry !";
            IJ.showMessage(msg);
        }
    }

    /**
     * This keeps rows times columns at 50 or less by reducing the row count.
     */
    private void updateTextFieldDensityMatrixHeight() {

        int matrixHeight = Integer.parseInt(textFieldDensityMatrixHeight.getText().trim());
        int matrixWidth = Integer.parseInt(textFieldDensityMatrixWidth.getText().trim());
        if ((matrixHeight * matrixWidth) > 50) {

            // Integer division gives the largest row count that fits. For example, with 6 columns
            // and 10 rows, 60 > 50, so the rows become 50 / 6 = 8, giving 48 cells.
            matrixHeight = 50 / matrixWidth;
            String str = matrixHeight + "";
            textFieldDensityMatrixHeight.setText(str);

            String msg = "Oups - the size product of the density matrix must be inferior or equal to 50"
                    + "\n(due to the 256-colmn limitation of Excel). Sorry !";
            IJ.showMessage(msg);
        }
    }

    /**
     * This reduces the column count instead: with 10 rows and 6 columns the columns become 50 / 10
     * = 5.
     */
    private void updateTextFieldDensityMatrixWidth() {

        int matrixHeight = Integer.parseInt(textFieldDensityMatrixHeight.getText().trim());
        int matrixWidth = Integer.parseInt(textFieldDensityMatrixWidth.getText().trim());

        if ((matrixHeight * matrixWidth) > 50) {

            matrixWidth = 50 / matrixHeight;
            String str = matrixWidth + "";
            textFieldDensityMatrixWidth.setText(str);

            String msg = "Oups - the size product of the density matrix must be inferior or equal to 50"
                    + "\n(due to the 256-colmn limitation of Excel). Sorry !";
            IJ.showMessage(msg);
        }
    }

    /**
     * These four buttons are the ones that would start new processing or change settings while a
     * Root is in progress. enableButtons undoes exactly this set.
     */
    private void disableButtons() {

        doButton.setEnabled(false);
        doAllButton.setEnabled(false);
        selectImageButton.setEnabled(false);
        moreButton.setEnabled(false);
    }

    /**
     * This walks the component tree depth-first and disables every JComboBox at any depth. A combo
     * box is not searched further, because the JComboBox test comes before the Container test.
     */
    private void disableComboBoxes(Container c) {

        int len = c.getComponentCount();
        for (int i = 0; i < len; i++) {
            Component comp = c.getComponent(i);

            if (comp instanceof JComboBox) {

                JComboBox b = (JComboBox) comp;
                b.setEnabled(false);
            } else if (comp instanceof Container) {
                disableComboBoxes((Container) comp);
            }
        }
    }

    /**
     * This walks the component tree depth-first, as disableComboBoxes does. It also disables
     * buttons that carry the file chooser's view, home, new-folder or up-folder icons, and labels
     * that carry its file-type or directory texts.
     */
    private void disableWidgets(Container c) {

        int len = c.getComponentCount();

        for (int i = 0; i < len; i++) {
            Component comp = c.getComponent(i);
            if (comp instanceof JComboBox) {
                JComboBox b = (JComboBox) comp;
                b.setEnabled(false);
            } else if (comp instanceof JButton) {
                JButton b = (JButton) comp;
                Icon icon = b.getIcon();
                // Icons are compared with == against the ones UIManager returns, so only a button
                // holding those very Icon instances is matched.
                if (icon != null && (icon == UIManager.getIcon("FileChooser.detailsViewIcon") || icon == UIManager.getIcon("FileChooser.homeFolderIcon") || icon == UIManager.getIcon("FileChooser.listViewIcon") || icon == UIManager.getIcon("FileChooser.newFolderIcon") || icon == UIManager.getIcon("FileChooser.upFolderIcon"))) {
                    b.setEnabled(false);
                }
            } else if (comp instanceof JLabel) {
                JLabel l = (JLabel) comp;
                String text = l.getText();
                // Label texts are likewise compared by reference, so only a label whose String
                // object is the one UIManager returns is disabled.
                if (text != null && (text == UIManager.getString("FileChooser.filesOfTypeLabelText") || text == UIManager.getString("FileChooser.directoryDescriptionText"))) {
                    l.setEnabled(false);
                }
            } else if (comp instanceof Container) {
                disableWidgets((Container) comp); // Component + Container
            }
        }
    }

    /**
     * This re-enables the four buttons that disableButtons switched off.
     */
    private void enableButtons() {

        doButton.setEnabled(true);
        doAllButton.setEnabled(true);
        selectImageButton.setEnabled(true);
        moreButton.setEnabled(true);
    }
} // end of class
