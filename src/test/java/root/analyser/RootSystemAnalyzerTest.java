/*
 * Each test starts from a fresh temporary input folder and an empty output folder. Teardown
 * disposes the analyser and closes every open ImageJ image. Private fields are read by reflection
 * and file choosers are answered from a helper thread. Text fields are committed with action
 * events, and printed messages are caught from standard output. Checks fall on pixel colours of
 * the displayed image, on field values and on the files written to the output folder.
 */
package root.analyser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.ImageCanvas;
import ij.process.ColorProcessor;

import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import main.RootImages;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The analyser's jobs driven through its own buttons, fields, choosers and mouse handlers. The
 * input folder holds a portrait a.png, a landscape b.png, notes.txt and README.
 */
public class RootSystemAnalyzerTest {

	/**
	 * Landmark colours as 24-bit RGB, with no alpha byte.
	 */
	private static final int YELLOW = 0xffff00, ORANGE = 0xffc800, CYAN = 0x00ffff;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File in, out;
	private RootSystemAnalyzer a;

	@Before
	public void folders() throws Exception {
		in = tmp.newFolder("in");
		out = tmp.newFolder("out");
		IJ.save(RootImages.rootSystem(300, 600), new File(in, "a.png").getPath());
		ImagePlus landscape = RootImages.rootSystem(300, 600);
		// rotateRight gives a 600 by 300 landscape copy, saved as b.png. The navigation test
		// expects it to be shown upright again at 300 by 600.
		landscape.setProcessor(landscape.getProcessor().rotateRight());
		IJ.save(landscape, new File(in, "b.png").getPath());
		// Two non-image entries, one with an extension and one without. The tests expect only a
		// and b to be listed as images.
		Files.write(new File(in, "notes.txt").toPath(), "not an image".getBytes());
		Files.write(new File(in, "README").toPath(), "not an image".getBytes());
	}

	@After
	public void close() {
		if (a != null)
			a.dispose();
		// getIDList gives null when no image is open, which the loop condition checks.
		int[] ids = WindowManager.getIDList();
		for (int i = 0; ids != null && i < ids.length; i++) {
			ImagePlus imp = WindowManager.getImage(ids[i]);
			// Clearing changes stops close from asking whether to save the image.
			imp.changes = false;
			imp.close();
		}
	}

	private static Object get(Object o, String name) throws Exception {
		// getDeclaredField sees only fields declared by RootSystemAnalyzer itself, not inherited
		// ones.
		Field f = RootSystemAnalyzer.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * Clicks the button and answers the file chooser it opens with the given file, again while it
	 * is still showing, since an answer given as it opens can be lost.
	 */
	private void choose(String chooser, final File file, JButton button) throws Exception {
		final JFileChooser fc = (JFileChooser) get(a, chooser);
		// While doClick runs, the thread polls every 100 ms. Each time the chooser is showing, it
		// queues a selection and an approval on the event thread.
		Thread answer = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						// approveSelection closes the dialog, after which isShowing is false and
						// nothing more is queued.
						if (fc.isShowing())
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									fc.setSelectedFile(file);
									fc.approveSelection();
								}
							});
						// An interrupt that arrives between sleeps leaves the flag set, so the
						// next sleep throws at once and the loop still ends.
						Thread.sleep(100);
					}
				} catch (InterruptedException closed) {
				}
			}
		});
		answer.start();
		button.doClick();
		// The answering thread is stopped only after doClick returns, then joined, so it does not
		// outlive this call.
		answer.interrupt();
		answer.join();
	}

	private void openFolders() throws Exception {
		a = new RootSystemAnalyzer();
		// Output is chosen before input. The two folders differ, so neither choice is refused, and
		// choosing the input loads its first image.
		choose("outputFolderChooser", out, button("outputResultsButton"));
		choose("inputFolderChooser", in, button("inputDataButton"));
	}

	private JButton button(String name) throws Exception {
		return (JButton) get(a, name);
	}

	private ImagePlus shown() throws Exception {
		return (ImagePlus) get(a, "TheDisplayedImage");
	}

	private int rgb(int x, int y) throws Exception {
		// Drops the alpha byte so the value compares directly with the colour constants.
		return shown().getProcessor().get(x, y) & 0xffffff;
	}

	private static void enter(JTextField field, String text) {
		field.setText(text);
		// postActionEvent fires the field's action listeners as pressing Enter would. The tests
		// expect the new value to be applied by then.
		field.postActionEvent();
	}

	private String printed(JButton button) {
		PrintStream stdout = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Output goes to an autoflushing buffer, and the finally block restores stdout even if the
		// click throws.
		System.setOut(new PrintStream(buffer, true));
		try {
			button.doClick();
		} finally {
			System.setOut(stdout);
		}
		return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
	}

	private static List<String> lines(File f) throws Exception {
		// ISO-8859-1 maps every byte to a character, so reading never fails on undecodable bytes.
		return Files.readAllLines(f.toPath(), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void imageJCreatesTheAnalyserFromPluginsConfig() {
		InputStream config = getClass().getResourceAsStream("/plugins.config");
		// The first line of plugins.config is split on commas. The second field is the quoted menu
		// label and the third is the class name that IJ.runPlugIn creates.
		String[] entry = new Scanner(config).nextLine().split(",");
		assertEquals("\"Root System Analyzer\"", entry[1].trim());
		Object plugin = IJ.runPlugIn(entry[2].trim(), "");
		assertTrue(plugin instanceof RootSystemAnalyzer);
		a = (RootSystemAnalyzer) plugin;
		assertTrue(a.isShowing());
	}

	@Test
	public void inputFolderShowsTheFirstImageWithItsLandmarks() throws Exception {
		openFolders();
		// The path is shown after five spaces. A refused or unset folder shows two spaces and
		// "undefined" instead.
		assertEquals("     " + in.getPath(), a.inputDataLabel.getText());
		// a.png comes first and is named without its extension.
		assertEquals("a", get(a, "TheDisplayedImageName"));
		assertEquals(600, shown().getHeight());
		// Yellow appears on the top line y = 25 and at x = 274, orange at (100, 300) and cyan at
		// (60, 400). At y = 390 the scan's own colour shows, so the cyan mark leaves that row
		// untouched.
		assertEquals(YELLOW, rgb(100, 25));
		assertEquals(YELLOW, rgb(274, 300));
		assertEquals(ORANGE, rgb(100, 300));
		assertEquals(CYAN, rgb(60, 400));
		assertEquals(RootImages.rootSystem(300, 600).getProcessor().get(60, 390) & 0xffffff, rgb(60, 390));
	}

	@Test
	public void inputAndOutputMustDiffer() throws Exception {
		a = new RootSystemAnalyzer();
		choose("outputFolderChooser", in, button("outputResultsButton"));
		// An input equal to the chosen output is refused: the label stays undefined and no image
		// is loaded.
		choose("inputFolderChooser", in, button("inputDataButton"));
		assertEquals("  undefined", a.inputDataLabel.getText());
		assertNull(get(a, "TheDisplayedImage"));
		a.dispose();

		a = new RootSystemAnalyzer();
		choose("inputFolderChooser", out, button("inputDataButton"));
		assertEquals("     " + out.getPath(), a.inputDataLabel.getText());
		// The rule also holds in the other order: an output equal to the chosen input is refused.
		choose("outputFolderChooser", out, button("outputResultsButton"));
		assertEquals("  undefined", a.outputResultsLabel.getText());
	}

	@Test
	public void navigationWrapsAndTurnsLandscapeImages() throws Exception {
		openFolders();
		a.getNextImageButton.doClick();
		assertEquals("b", get(a, "TheDisplayedImageName"));
		// b.png was saved 600 wide by 300 high, so these sizes show it was turned upright.
		assertEquals(300, shown().getWidth());
		assertEquals(600, shown().getHeight());
		// Next on the last image wraps to a, and previous on the first wraps back to b.
		a.getNextImageButton.doClick();
		assertEquals("a", get(a, "TheDisplayedImageName"));
		a.getPreviousImageButton.doClick();
		assertEquals("b", get(a, "TheDisplayedImageName"));
		a.getPreviousImageButton.doClick();
		a.getLastImageButton.doClick();
		assertEquals("b", get(a, "TheDisplayedImageName"));
		choose("fileChooser", new File(in, "a.png"), a.selectImageButton);
		assertEquals("a", get(a, "TheDisplayedImageName"));
		// Picking a file through the chooser also moves the index, to 0 for a.
		assertEquals(0, a.Current);
	}

	@Test
	public void centimetreFieldsConvertToPixelsAndRedraw() throws Exception {
		openFolders();
		enter(a.textFieldRoiXmin, "1.0");
		// 1.0 cm puts the left edge at x = 50, which means 50 pixels per centimetre until the
		// calibration change below.
		assertEquals(YELLOW, rgb(50, 200));
		assertFalse(rgb(25, 200) == YELLOW);
		enter(a.textFieldDeepRootHeight, "5.0");
		// 5.0 cm is 250 pixels, which below the yellow line at y = 25 puts the cyan line at y =
		// 275.
		assertEquals(CYAN, rgb(100, 275));
		enter(a.textFieldDeepRootDiameter, "0.5");
		assertEquals(25, get(a, "DeepRootDiameter"));

		enter(a.textFieldDensityBandHeight, "0.01");
		// 0.01 is raised to 0.11, and the new value is written back into the field.
		assertEquals("0.11", a.textFieldDensityBandHeight.getText());
		enter(a.textFieldDensityMatrixWidth, "10");
		enter(a.textFieldDensityMatrixHeight, "10");
		// A matrix height of 10 is brought down to 5, in both the field and the stored value.
		assertEquals("5", a.textFieldDensityMatrixHeight.getText());
		assertEquals(5, get(a, "DensityMatrixHeight"));

		enter(a.textFieldCalibrationSize, "4.0");
		// The left edge stays at 50 pixels, so "2.0" means 25 pixels per centimetre, half the
		// earlier factor.
		assertEquals("2.0", a.textFieldRoiXmin.getText());
	}

	@Test
	public void draggingHandlesMovesTheLandmarks() throws Exception {
		openFolders();
		ImageCanvas canvas = shown().getCanvas();
		// Each row is a press at one image point followed by a drag to another. The first row
		// moves the cyan line from y = 400 to 450. The second pulls the right edge from x = 274 to
		// 264, following its 10-pixel move left.
		int[][] drags = { { 150, 400, 150, 450 }, { 275, 575, 265, 560 }, { 200, 250, 220, 250 } };
		for (int[] d : drags) {
			// screenX and screenY turn image pixels into the canvas positions the handlers
			// receive. Each event has one click, no modifiers and no popup trigger.
			a.mousePressed(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, 0, 0, canvas.screenX(d[0]), canvas.screenY(d[1]), 1, false));
			a.mouseDragged(new MouseEvent(canvas, MouseEvent.MOUSE_DRAGGED, 0, 0, canvas.screenX(d[2]), canvas.screenY(d[3]), 1, false));
		}
		assertEquals(CYAN, rgb(100, 450));
		assertEquals(YELLOW, rgb(264, 300));
		assertEquals(120, get(a, "PlotWidth"));
		assertEquals(120, get(a, "PlotHeight"));
		assertEquals("4.0", a.textFieldRoiWidth.getText());
		assertEquals("8.92", a.textFieldRoiHeight.getText());
		assertEquals("7.08", a.textFieldDeepRootHeight.getText());
	}

	@Test
	public void computeAndCorrectRunsItsThreeSteps() throws Exception {
		a = new RootSystemAnalyzer();
		// Without chosen folders, the click creates no Root.
		a.doButton.doClick();
		assertNull(a.theRoot);
		a.dispose();

		openFolders();
		// setText posts no action event, yet the factor reflects 4.0, so the click reads the field
		// itself.
		a.textFieldCalibrationSize.setText("4.0");
		a.doButton.doClick();
		assertEquals((Integer) get(a, "PlotWidth") / 4.0, get(a, "CalibrationFactor"));
		assertNotNull(WindowManager.getImage("cropped root system"));
		assertNotNull(WindowManager.getImage("pre-segmented root system"));
		// During processing, next moves the job on a step, here writing a.txt and showing it.
		a.getNextImageButton.doClick();
		assertTrue(new File(out, "a.txt").exists());
		assertNotNull(WindowManager.getWindow("a.txt"));
		// Previous steps back: the a.txt window closes and the second-step flag is cleared.
		a.getPreviousImageButton.doClick();
		assertNull(WindowManager.getWindow("a.txt"));
		assertFalse(a.SecondStep);
		// Two more clicks on next finish the job, writing a.csv and the result images and
		// releasing the Root.
		a.getNextImageButton.doClick();
		a.getNextImageButton.doClick();

		List<String> csv = lines(new File(out, "a.csv"));
		assertEquals(2, csv.size());
		assertTrue(csv.get(1).startsWith("a ; "));
		// The header and the data row split into the same number of ';' columns.
		assertEquals(csv.get(0).split(";").length, csv.get(1).split(";").length);
		for (String png : Arrays.asList("a_segm.png", "a_meas.png", "a_dens.png"))
			assertTrue(png, new File(out, png).exists());
		// No silhouette image is expected with these settings.
		assertFalse(new File(out, "a_silh.png").exists());
		assertNull(WindowManager.getImage("pre-segmented root system"));
		assertNull(a.theRoot);
		assertTrue(a.doAllButton.isEnabled());
	}

	@Test
	public void computeAllWritesOneRowPerImageOfTheAcceptedFolders() throws Exception {
		openFolders();
		// Both swaps are refused because each would make input equal output. The job therefore
		// still reads in, writes to out and names its table after the input folder.
		choose("inputFolderChooser", out, button("inputDataButton"));
		choose("outputFolderChooser", in, button("outputResultsButton"));
		// The end message is read from the captured standard output.
		assertTrue(printed(a.doAllButton).contains("Processing ended !"));
		List<String> csv = lines(new File(out, "in.csv"));
		assertEquals(3, csv.size());
		assertTrue(csv.get(0).startsWith(" filename ; bE (y/n)"));
		assertTrue(csv.get(1).startsWith("a ; ") && csv.get(2).startsWith("b ; "));
		assertEquals(csv.get(0).split(";").length, csv.get(2).split(";").length);
		for (String png : Arrays.asList("a_segm.png", "a_meas.png", "a_dens.png", "b_segm.png", "b_meas.png", "b_dens.png"))
			assertTrue(png, new File(out, png).exists());
	}

	@Test
	public void advancedSettingClampsAndAppliesOnOk() throws Exception {
		a = new RootSystemAnalyzer();
		a.moreButton.doClick();
		AdvancedSetter dialog = (AdvancedSetter) get(a, "advancedDialogBox");
		assertTrue(dialog.isShowing());
		// These values are out of range: after OK, 1.5 is expected back as 0.98 and 0.05 as 0.1.
		dialog.textFieldSlidingThresholdDice.setText("1.5");
		dialog.textFieldSlidingThresholdHeight.setText("0.05");
		dialog.jcomboSlidingThresholdMethod.setSelectedIndex(RootSystemAnalyzer.OtsuAlgorithm);
		dialog.jcomboGreyMethod.setSelectedIndex(RootSystemAnalyzer.LuminanceByWeightedAverageOfRedGreenBlueComponents);
		dialog.clockwiseRotationRadioButton.doClick();
		assertFalse(dialog.counterclockwiseRotationRadioButton.isSelected());
		dialog.okButton.doClick();
		assertEquals(0.98, a.getSlidingThresholdDice(), 0);
		assertEquals(0.1, a.getSlidingThresholdHeight(), 0);
		assertEquals(RootSystemAnalyzer.OtsuAlgorithm, a.getSlidingThresholdMethod());
		assertEquals(RootSystemAnalyzer.LuminanceByWeightedAverageOfRedGreenBlueComponents, a.getColourConversionMethod());
		assertTrue(a.isImageClockwiseRotation());
		// OK applies the values and disposes the dialog.
		assertFalse(dialog.isDisplayable());
	}

	@Test
	public void aboutTellsWhenNoBrowserOpensAndQuitCloses() throws Exception {
		a = new RootSystemAnalyzer();
		// With no browser to open, the about button prints a message containing "brow".
		assertTrue(printed(a.aboutButton).contains("brow"));
		a.quitButton.doClick();
		assertFalse(a.isDisplayable());
	}

	@Test
	public void precisionRecallAppendsARow() throws Exception {
		openFolders();
		File deep = new File(out, "a_deep.txt");
		Files.write(deep.toPath(), "150 400\n101 400\n199 400\n0 0\n".getBytes());
		a.run(new File(in, "a.png").getPath(), deep.getPath());
		// Two runs on the same image give two rows and no header line. Each row starts with the
		// image name and holds a "#### ;" field.
		a.run(new File(in, "a.png").getPath(), deep.getPath());
		List<String> pr = lines(new File(out, "in_PR.csv"));
		assertEquals(2, pr.size());
		assertTrue(pr.get(0).startsWith("a ; ") && pr.get(0).contains("#### ;"));
	}

	@Test
	public void analyserOnAnOpenLandscapeImageTurnsIt() {
		// A 2000 by 1300 landscape image is already open. The analyser is expected to turn it to
		// 1300 by 2000 and draw its yellow outline.
		ImagePlus imp = new ImagePlus("landscape", new ColorProcessor(2000, 1300));
		imp.show();
		a = new RootSystemAnalyzer(imp);
		assertEquals(1300, imp.getWidth());
		assertEquals(2000, imp.getHeight());
		assertEquals(YELLOW, imp.getProcessor().get(1200, 444) & 0xffffff);
	}
}
