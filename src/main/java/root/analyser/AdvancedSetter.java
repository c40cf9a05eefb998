/*
 * Shows a settings window for a RootSystemAnalyzer covering image rotation direction,
 * colour-to-grey method and the sliding-threshold similarity, height and method. The constructor
 * loads every control from the analyser's getters, registers the frame as listener on each control
 * and makes the window visible. actionPerformed then dispatches by event source. Changing a single
 * control writes just that value to the analyser. Ok re-reads all controls, clamps the numbers,
 * writes them all, calls closeAdvancedSeting and disposes the frame.
 */
package root.analyser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class AdvancedSetter extends JFrame implements ActionListener {
	
	/**
	 * Analyser whose settings are read once in initialize and written back through its setters
	 * each time a control fires.
	 */
	private RootSystemAnalyzer ra;
	
	final JButton okButton = new JButton( "Ok" );
	final JLabel labelSlidingThresholdDice = new JLabel( "  similarity [0.02,0.98] : " );
	final JLabel labelSlidingThresholdHeight = new JLabel( "  height (cm) [0.1,....[ : " );
	final JLabel labelSlidingThresholdMethod = new JLabel( "  method : " );
	/**
	 * Both fields start as "undefined" and are overwritten in initialize with the analyser's
	 * current values before the window is shown.
	 */
	final JTextField textFieldSlidingThresholdDice = new JTextField( "undefined" );
	final JTextField textFieldSlidingThresholdHeight = new JTextField( "undefined" );
	/**
	 * The selected index of this list is what setSlidingThresholdMethod receives, so the array
	 * order fixes the code: 0 for Triangle, 1 for Otsu.
	 */
	String[] thresholdMethods = { "Triangle", "Otsu" };
	final JComboBox jcomboSlidingThresholdMethod = new JComboBox<String>( thresholdMethods );
	
	// colour to grey 
	String[] greyMethods = { "Red channel", "Average of RGB components", "Weighted average of gamma-corrected RGB" };
	final JLabel labelGreyMethod = new JLabel( "  grey level : " );
	/**
	 * As with the threshold methods, the selected index here, 0 to 2, is the value handed to
	 * setColourConversionMethod.
	 */
	final JComboBox jcomboGreyMethod = new JComboBox<String>( greyMethods );

	/**
	 * The two rotation buttons are not placed in a ButtonGroup, so initialize and actionPerformed
	 * keep exactly one of them selected by hand.
	 */
	final JRadioButton clockwiseRotationRadioButton = new JRadioButton( "clockwise rotation" );
	final JRadioButton counterclockwiseRotationRadioButton = new JRadioButton( "counter-clockwise rotation" );

		
	public AdvancedSetter( RootSystemAnalyzer ra_ ) {
		
		ra = ra_;
		
		// Building the window also shows it, because initialize ends with setVisible(true).
		initialize();
	}
	


	/**
	 * Every control except Ok applies its own value to the analyser at once. Ok re-reads all
	 * controls, so values already applied are written again.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		
		// Ok	
		if ( e.getSource().equals( okButton ) ) {

			// On Ok the similarity is clamped to [0.02, 0.98] without rewriting the field, e.g.
			// 1.3 is sent as 0.98.
			String val = textFieldSlidingThresholdDice.getText().trim();
			double d = Double.parseDouble( val );
			if ( d < 0.02 ) d = 0.02;
			if ( d > 0.98 ) d = 0.98;
			ra.setSlidingThresholdDice( d );
			
			val = textFieldSlidingThresholdHeight.getText().trim();
			d = Double.parseDouble( val );
			// Height has only a lower bound of 0.1; larger values pass through unchanged.
			if ( d < 0.1 ) d = 0.1;
			ra.setSlidingThresholdHeight( d );

			int i = jcomboSlidingThresholdMethod.getSelectedIndex();
			ra.setSlidingThresholdMethod( i );
			
			i = jcomboGreyMethod.getSelectedIndex();
			ra.setColourConversionMethod( i );
			
			if ( clockwiseRotationRadioButton.isSelected() ){
				ra.setImageClockwiseRotation( true );
			}
			else {
				ra.setImageClockwiseRotation( false );
			}

			
			// The analyser is told the window is closing before the frame is disposed.
			ra.closeAdvancedSeting();
			this.dispose();
		
		} // get source    okButton
		
		//  threshold method
		else if ( e.getSource().equals( jcomboSlidingThresholdMethod ) ) {

			int i = jcomboSlidingThresholdMethod.getSelectedIndex();
			ra.setSlidingThresholdMethod( i );
		}
		
		//  sliding textFieldSlidingThresholdDice
		else if ( e.getSource().equals( textFieldSlidingThresholdDice ) ) {

			// A text field fires when Enter is pressed. Out-of-range input is clamped and the
			// field text is replaced by the bound, e.g. entering 0.005 shows and sends 0.02.
			String val = textFieldSlidingThresholdDice.getText().trim();
			double d = Double.parseDouble( val );
			if ( d < 0.02 ) {
				textFieldSlidingThresholdDice.setText( "0.02" );
				d = 0.02;
			}
			if ( d > 0.98 ) {
				textFieldSlidingThresholdDice.setText( "0.98" );
				d = 0.98;
			}
			ra.setSlidingThresholdDice( d );
		}
		
		//  sliding textFieldSlidingThresholdHeight
		else if ( e.getSource().equals( textFieldSlidingThresholdHeight ) ) {

			String val = textFieldSlidingThresholdHeight.getText().trim();
			double d = Double.parseDouble( val );
			// E.g. 0.05 becomes 0.1 in both the field and the analyser.
			if ( d < 0.1 ) {
				textFieldSlidingThresholdHeight.setText( "0.1" );
				d = 0.1;
			}
			ra.setSlidingThresholdHeight( d );
		}
		
		// gray method
		else if ( e.getSource().equals( jcomboGreyMethod ) ) {

			int i = jcomboGreyMethod.getSelectedIndex();
			ra.setColourConversionMethod( i );
		}
		
		//  clockwiseRotationRadioButton
		else if ( e.getSource().equals( clockwiseRotationRadioButton ) ) {

			// Without a ButtonGroup, clicking the selected button again deselects it. The else
			// branch then selects the other button, so one direction always stays chosen and the
			// analyser follows it.
			if ( clockwiseRotationRadioButton.isSelected() ){
				counterclockwiseRotationRadioButton.setSelected( false );
				ra.setImageClockwiseRotation( true );
			}
			else {
				counterclockwiseRotationRadioButton.setSelected( true );
				ra.setImageClockwiseRotation( false );
			}
		}
		
		//  counterclockwiseRotationRadioButton
		else if ( e.getSource().equals( counterclockwiseRotationRadioButton ) ) {

			// Mirror of the clockwise branch with the roles of the two buttons swapped.
			if ( counterclockwiseRotationRadioButton.isSelected() ){
				clockwiseRotationRadioButton.setSelected( false );
				ra.setImageClockwiseRotation( false );
			}
			else {
				clockwiseRotationRadioButton.setSelected( true );
				ra.setImageClockwiseRotation( true );
			}
		}
	}
	
	private void initialize() {
		
		textFieldSlidingThresholdDice.setText( Double.toString( ra.getSlidingThresholdDice() ) );
		textFieldSlidingThresholdHeight.setText( Double.toString( ra.getSlidingThresholdHeight() ) );
		// Controls are loaded before listeners are attached below. As a result, these
		// setSelectedIndex calls do not fire actionPerformed and push the values straight back to
		// the analyser.
		jcomboSlidingThresholdMethod.setSelectedIndex( ra.getSlidingThresholdMethod() );
		jcomboGreyMethod.setSelectedIndex( ra.getColourConversionMethod() );
		
		if ( ra.isImageClockwiseRotation() ){
			clockwiseRotationRadioButton.setSelected( true );
			counterclockwiseRotationRadioButton.setSelected( false );
		}
		else {
			clockwiseRotationRadioButton.setSelected( false );
			counterclockwiseRotationRadioButton.setSelected( true );
		}

		okButton.setFont( new Font( "Helvetica", Font.ITALIC, 12 ) );
		setFont( new Font( "Dialog" , Font.PLAIN, 10 ) );
		setTitle( "Advanced setting (GT-RootS 1.0)" );
		
		okButton.addActionListener( this );
		clockwiseRotationRadioButton.addActionListener( this );
		counterclockwiseRotationRadioButton.addActionListener( this );
		textFieldSlidingThresholdDice.addActionListener( this );
		textFieldSlidingThresholdHeight.addActionListener( this );
		jcomboSlidingThresholdMethod.addActionListener( this );
		jcomboGreyMethod.addActionListener( this );
		
		//  //////////////  Panels
		
		// 	rotation 
		JPanel rotationPanel = new JPanel( new GridLayout( 2, 1 ) );
		rotationPanel.add( clockwiseRotationRadioButton );
		rotationPanel.add( counterclockwiseRotationRadioButton );
		rotationPanel.setBorder( BorderFactory.createTitledBorder( BorderFactory.createLineBorder( Color.GRAY, 1, true ) , "Image rotation", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font( "Helvetica", Font.BOLD, 14 ), Color.GRAY ) );
		
		// colour to grey conversion
		JPanel greyPanel = new JPanel( new GridLayout( 1, 2 ) );			
		greyPanel.add( labelGreyMethod );
		greyPanel.add( jcomboGreyMethod );
		greyPanel.setBorder( BorderFactory.createTitledBorder( BorderFactory.createLineBorder( Color.GRAY, 1, true ) , "Colour-to-grey conversion", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font( "Helvetica", Font.BOLD, 14 ), Color.GRAY ) );
		
		// sliding thresholding
		JPanel thresholdPanel =  new JPanel( new GridLayout( 3, 2 ) );
		// GridLayout gives every cell the same size, so the height, similarity and method rows
		// each hold a label beside its input.
		thresholdPanel.add( labelSlidingThresholdHeight );
		thresholdPanel.add( textFieldSlidingThresholdHeight );
		thresholdPanel.add( labelSlidingThresholdDice );
		thresholdPanel.add( textFieldSlidingThresholdDice );
		thresholdPanel.add( labelSlidingThresholdMethod );
		thresholdPanel.add( jcomboSlidingThresholdMethod );
		thresholdPanel.setBorder( BorderFactory.createTitledBorder( BorderFactory.createLineBorder( Color.GRAY, 1, true ) , "Sliding thresholding", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font( "Helvetica", Font.BOLD, 14 ), Color.GRAY ) );

		// acts
		JPanel actPanel = new JPanel( new GridLayout( 1, 1 ) );	
		// The string argument is a constraint that GridLayout ignores; the button simply fills the
		// single cell.
		actPanel.add( okButton, "Ok" );
		actPanel.setBorder( BorderFactory.createTitledBorder( BorderFactory.createLineBorder( Color.BLACK, 1, true ) , "Actions", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font( "Helvetica", Font.BOLD, 14 ), Color.BLACK ) );
		
		// The three setting groups stack here; mainPanel puts them at the top and the Ok panel at
		// the bottom.
		JPanel startPanel = new JPanel( new GridLayout( 3, 1 ) );
		startPanel.add( rotationPanel );
		startPanel.add( greyPanel );
		startPanel.add( thresholdPanel );
			
		JPanel endPanel = new JPanel( new GridLayout( 1, 1 ) );
		endPanel.add( actPanel );
		
		
		JPanel mainPanel = new JPanel( new BorderLayout() );
		mainPanel.add( startPanel, BorderLayout.NORTH );
		mainPanel.add( endPanel, BorderLayout.SOUTH );
		
		
		//   preferred size of the panel
		mainPanel.setPreferredSize( new Dimension( 400, 380 ) );
		mainPanel.setMinimumSize( new Dimension( 400, 380 ) );
		

		JComponent newContentPane = mainPanel;
		newContentPane.setOpaque(true);
		setContentPane(newContentPane);

		// pack sizes the frame from mainPanel's 400 by 380 preferred size plus the frame
		// decorations.
		pack();
		
		setVisible( true );
	}

}
