/*
 * Gives split panes no border, a 5-pixel divider, and a divider painted white with a centred strip
 * of five small dots as a grip. The dots run along the divider's length: vertically for a
 * left/right split and horizontally for a top/bottom split. main sets the look and feel and shows
 * a two-pane demo frame.
 */
package se.pelrabex.mt.ui.laf;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

public class PelrabexSplitPaneUI extends BasicSplitPaneUI {
	
	public static ComponentUI createUI(JComponent c) {
		return new PelrabexSplitPaneUI();
	}
	
	@Override
	public void installUI(JComponent c) {
		super.installUI(c);
		// Border and divider size are set after the basic install, so they override what it took
		// from the defaults.
		c.setBorder(BorderFactory.createEmptyBorder());
		((JSplitPane) c).setDividerSize(5);
	}
	
	@Override
	public BasicSplitPaneDivider createDefaultDivider() {
		return new PelrabexSplitPaneDivider(this);
	}
	
	private class PelrabexSplitPaneDivider extends BasicSplitPaneDivider {
		
		public PelrabexSplitPaneDivider(PelrabexSplitPaneUI ui) {
			super(ui);
		}
		
		@Override
		public void paint(Graphics g) {
			Graphics2D g2 = (Graphics2D) g.create();
			
			g2.setColor(Color.WHITE);
			// The whole clip area is filled with white before the dots are drawn.
			g2.fill(g.getClip());
			
			g2.setColor(new Color(220, 220, 220));
			int numDots = 5;
			int dotSize = 3;
			int dotGap = 2;
			// Five 3-pixel dots with four 2-pixel gaps give 15 + 8 = 23 pixels.
			int dotAreaSize = (dotSize * numDots) + (numDots - 1) * dotGap;
			if (getOrientation() == JSplitPane.HORIZONTAL_SPLIT) {
				// draw dots horizontally centered 
				int xDot = (int) Math.floor((getWidth() - dotSize) / 2.0 + 0.5);
				// Along the length, a 500-pixel divider starts at (500 - 23) / 2 = 238, and each
				// dot moves 5 pixels further.
				int yDot = (getHeight() - dotAreaSize) / 2;
				for (int i = 0; i < numDots; i++) {
					paintDot(g2, xDot, yDot);
					yDot += dotSize + dotGap;
				}
			} else {
				// draw dots vertically centered 
				int xDot = (getWidth() - dotAreaSize) / 2;
				int yDot = (int) Math.floor((getHeight() - dotSize) / 2.0 + 0.5);
				for (int i = 0; i < numDots; i++) {
					paintDot(g2, xDot, yDot);
					xDot += dotSize + dotGap;
				}
			}
			g2.dispose();
		}
		
		/**
		 * A 3x3 grey square is overlaid, one pixel down and right, by a translucent white square
		 * of the same size. The overlay reaches one pixel past the dot into the gap.
		 */
		private void paintDot(Graphics2D g2, int x, int y) {
			g2.setColor(UIColorScheme.PELRABEX_GRAY_MEDIUM);
			g2.fillRect(x, y, 3, 3);
			g2.setColor(new Color(255, 255, 255, 90));
			g2.fillRect(x + 1, y + 1, 3, 3);
		}
	}
	
	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					// The system look and feel is installed first and then replaced. Any failure
					// aborts the demo with a RuntimeException.
					UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
					UIManager.setLookAndFeel(new PelrabexLookAndFeel());
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				}
				JFrame.setDefaultLookAndFeelDecorated(true);
				JFrame frame = new JFrame();
				frame.setTitle("2c8 Modeling Tool");
				JSplitPane sp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
				sp.setLeftComponent(new JScrollPane());
				sp.setRightComponent(new JScrollPane());
				sp.setDividerLocation(200);
				frame.getContentPane().add(sp);
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.setSize(500, 500);
				frame.setLocationRelativeTo(null);
				frame.setVisible(true);
			}
		});
	}
}
