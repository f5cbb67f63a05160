/*
 * Paints a 12-pixel radio button circle. The outline's colour shows the disabled, hover or normal
 * state, and a 7-pixel dot is filled when the button is selected or while it is being pressed.
 * main installs the look and feel and shows a demo frame with normal, large-font, disabled and
 * disabled-selected buttons.
 */
package se.pelrabex.mt.ui.laf;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.Serializable;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.UIResource;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.mt.ui.UISwingUtils;

public class PelrabexRadioButtonIcon implements Icon, UIResource, Serializable {
	
	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		// The icon must only be set on buttons; any other component makes this cast throw
		// ClassCastException.
		AbstractButton b = (AbstractButton) c;
		ButtonModel model = b.getModel();
		
		// enable antialiasing
		((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		// Pressed and armed together means the mouse is held down over the button; dragging off
		// clears armed and removes the pressed dot.
		boolean down = model.isPressed() && model.isArmed();
		
		if (!model.isEnabled()) {
			g.setColor(UIColorScheme.PELRABEX_GRAY_MEDIUM);
		} else {
			if (model.isRollover()) {
				g.setColor(UIColorScheme.PELRABEX_GRAY_MEDIUM_DARK);
			} else {
				g.setColor(UIColorScheme.PELRABEX_GRAY_DARK);
			}
		}
		g.drawOval(x, y, 12, 12);
		
		if (!model.isEnabled()) {
			g.setColor(UIColorScheme.PELRABEX_GRAY_MEDIUM);
		} else {
			g.setColor(UIColorScheme.PELRABEX_GRAY_DARK);
		}
		// A pressed button shows the dot in the MEDIUM_DARK grey even when unselected, as a
		// preview of the click. This takes precedence over the colour chosen just above.
		if (model.isSelected() || down) {
			if (down) {
				g.setColor(UIColorScheme.PELRABEX_GRAY_MEDIUM_DARK);
			}
			g.fillOval(x + 3, y + 3, 7, 7);
		}
	}

	@Override
	public int getIconWidth() {
		return 12;
	}

	@Override
	public int getIconHeight() {
		return 12;
	}
	
	public static void main(String[] args) {
		UISwingUtils.initLAF(false);
		
		SwingUtilities.invokeLater(() -> {
			JFrame frame = new JFrame();
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.getContentPane().setLayout(new VerticalLayout());
			JRadioButton rb = new JRadioButton("Testing");
			frame.getContentPane().add(rb);
			rb = new JRadioButton("Testing", true);
			// The icon keeps its fixed 12-pixel size even with a 24-point font.
			rb.setFont(rb.getFont().deriveFont(24f));
			frame.getContentPane().add(rb);
			rb = new JRadioButton("Testing");
			rb.setEnabled(false);
			frame.getContentPane().add(rb);
			rb = new JRadioButton("Testing", true);
			rb.setEnabled(false);
			frame.getContentPane().add(rb);
			
			UIManager.getIcon("RadioButton.icon");
			
			frame.setSize(800, 600);
			frame.setVisible(true);
		});
	}
	
}
