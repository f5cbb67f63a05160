/*
 * Draws flat scroll bars with a single-colour track, a thumb coloured by idle, hover or drag
 * state, and arrow buttons that paint one shared image rotated per direction.
 * configureScrollBarColors sets the base colours. paintThumb switches every thumb colour field for
 * the current state, lets the basic painter run, and then restores the idle colour, so the
 * inherited fields hold that colour between paints. main opens a demo frame with a 2000x2000
 * scrollable panel.
 */
package se.pelrabex.mt.ui.laf;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicScrollBarUI;

import se.pelrabex.mt.ui.UISwingUtils;

public class PelrabexScrollBarUI extends BasicScrollBarUI {
	
	private final Color TRACK = new Color(240, 240, 240);
	private final Color THUMB_DEFAULT = new Color(205, 205, 205);
	private final Color THUMB_ACTIVE = new Color(166, 166, 166);
	private final Color THUMB_DARK = new Color(96, 96, 96);
	/**
	 * Loaded from the classpath once per UI instance and shared by both arrow buttons.
	 */
	private final Icon arrowIcon = new HiDpiIcon(getClass().getResource("/icons/tiny/scroll-arrow.png"));
	
	public static ComponentUI createUI(JComponent c) {
		return new PelrabexScrollBarUI();
	}
	
	@Override
	public void installUI(JComponent c) {
		super.installUI(c);
		// Set after the basic install, so it overrides the width the basic UI read from the
		// defaults and sets the bar's thickness.
		scrollBarWidth = 16;
	}
	
	@Override
	protected void configureScrollBarColors() {
		super.configureScrollBarColors();
		trackColor = TRACK;
		// The highlight equals the track, so pressing in the track shows no highlight.
		trackHighlightColor = TRACK;
		thumbColor = THUMB_DEFAULT;
		setThumbColor(THUMB_DEFAULT);
	}
	
	@Override
	protected void paintThumb(Graphics g, JComponent c, Rectangle thumbBounds) {
		// Dragging outranks hover: hovering while dragging still gives THUMB_DARK.
		setThumbColor(isDragging ? THUMB_DARK : (isThumbRollover() ? THUMB_ACTIVE : THUMB_DEFAULT));
		super.paintThumb(g, c, thumbBounds);
		setThumbColor(THUMB_DEFAULT);
	}
	
	@Override
	protected JButton createDecreaseButton(int orientation) {
		return createArrowButton(orientation);
	}
	
	@Override
	protected JButton createIncreaseButton(int orientation) {
		return createArrowButton(orientation);
	}
	
	/**
	 * The image is drawn unrotated for NORTH. EAST, SOUTH and WEST rotate it 90, 180 and 270
	 * degrees about the button centre.
	 */
	private JButton createArrowButton(int orientation) {
		JButton b = new JButton("") {
			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				// Rotating a copy keeps the transform out of the graphics that is used after this
				// button paints.
				Graphics2D g2 = (Graphics2D) g.create();
				switch (orientation) {
					case EAST :
						g2.rotate(Math.toRadians(90), getWidth() / 2, getHeight() / 2);
						break;
					case SOUTH :
						g2.rotate(Math.toRadians(180), getWidth() / 2, getHeight() / 2);
						break;
					case WEST :
						g2.rotate(Math.toRadians(270), getWidth() / 2, getHeight() / 2);
						break;
					default :
						break;
				}
				int w = arrowIcon.getIconWidth();
				int h = arrowIcon.getIconHeight();
				// Centred in the button: for example, a 16-pixel button and an 8-pixel image give
				// an offset of (16 - 8) / 2 = 4.
				arrowIcon.paintIcon(this, g2, (getWidth() - w) / 2, (getHeight() - h) / 2);
				g2.dispose();
			}
		};
		// No border, the track colour and no focus make the buttons blend into the track, and
		// clicking them leaves focus in the scrolled content.
		b.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		b.setBackground(trackColor);
		b.setPreferredSize(new Dimension(scrollBarWidth, scrollBarWidth));
		b.setFocusable(false);
		return b;
	}

	/**
	 * All four thumb colour fields get one colour, so the basic painter draws a flat thumb with no
	 * highlight or shadow lines.
	 */
	private void setThumbColor(Color c) {
		thumbColor = c;
		thumbHighlightColor = thumbColor;
		thumbLightShadowColor = thumbColor;
		thumbDarkShadowColor = thumbColor;
	}
	
	public static void main(String[] args) {
		UISwingUtils.initLAF(false);
		
		SwingUtilities.invokeLater(() -> {
			JFrame frame = new JFrame();
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.getContentPane().setLayout(new BorderLayout());
			JScrollPane sp = new JScrollPane();
			sp.getVerticalScrollBar().setUnitIncrement(20);
			sp.getHorizontalScrollBar().setUnitIncrement(20);
			sp.setBorder(null);
			frame.getContentPane().add(sp);
			
			
			sp.setViewportView(new JPanel() {
				@Override
				public Dimension getPreferredSize() {
					return new Dimension(2000, 2000);
				}
			});
			
			frame.setSize(800, 600);
			frame.setVisible(true);
		});
	}
}
