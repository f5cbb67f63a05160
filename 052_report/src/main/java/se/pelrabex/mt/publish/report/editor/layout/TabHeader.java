/*
 * Builds a tab header panel with a title label in the center and, when requested, a small trash
 * icon button on the east side whose click calls the subclass's close(). Subclasses supply the
 * text through getTitle(), which is read once in the constructor and again on each refreshTitle()
 * call. The nested NiceButton keeps a three-state mouse status that picks which icon it paints,
 * and it fires its listener only on a press followed by a release.
 */
package se.pelrabex.mt.publish.report.editor.layout;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;

public abstract class TabHeader extends JPanel {

	private JLabel                               label;

	/**
	 * getTitle() runs here, inside the superclass constructor, so a subclass's implementation must
	 * not rely on fields that its own constructor assigns. The right border leaves 5 pixels
	 * between the text and the button.
	 */
	public TabHeader(boolean showClose) {
		setOpaque(false);
		label = new JLabel(getTitle());
		label.setOpaque(false);
		label.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));

		NiceButton button = new NiceButton();
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				close();
			}
		});

		setLayout(new BorderLayout());
		add(label, BorderLayout.CENTER);
		if(showClose)
			add(button, BorderLayout.EAST);
	}

	public void refreshTitle() {
		label.setText(getTitle());
	}

	public abstract String getTitle();

	public abstract void close();

	public static class NiceButton extends JPanel implements MouseListener {

		private ActionListener        al;

		/**
		 * The three icons load the same image with a different color parameter, the hex form of a
		 * color-scheme RGB value. Only overIcon is measured when painting, so all three are taken
		 * to be the same size.
		 */
		private HiDpiIcon             overIcon     = new HiDpiIcon(
																		URLS.createURL(String.format("icon:t16/%s/trash.png", "color1="
																				+ Integer.toString(UIColorScheme.MAIN_COLOR_MEDIUM.getRGB(), 16))));

		private HiDpiIcon             pressedIcon  = new HiDpiIcon(
																		URLS.createURL(String.format("icon:t16/%s/trash.png", "color1="
																				+ Integer.toString(UIColorScheme.MAIN_COLOR_DARK.getRGB(), 16))));

		private HiDpiIcon             inactiveIcon = new HiDpiIcon(URLS
																		.createURL(String.format("icon:t16/%s/trash.png", "color1="
																				+ Integer
																						.toString(
																								UIColorScheme.PELRABEX_GRAY_LIGHT
																										.getRGB(),
																								16))));

		private int                   status;

		private static final int      STATUS_INACTIVE = 0;
		private static final int      STATUS_OVER     = 1;
		private static final int      STATUS_PRESSED  = 2;

		public NiceButton() {
			setOpaque(false);
			Dimension dim = new Dimension(16, 17);
			setMinimumSize(dim);
			setPreferredSize(dim);
			setMaximumSize(dim);
			addMouseListener(this);
		}

		@Override
		protected void paintComponent(Graphics g) {
			int iconWidth = overIcon.getIconWidth();
			int iconHeight = overIcon.getIconHeight();

			int buttonWidth = getWidth();
			int buttonHeight = getHeight();

			// Centers the icon with integer division and shifts it one pixel down. For a 16 by 16
			// icon in the 16 by 17 size, x = 8 - 8 = 0 and y = 1 + 8 - 8 = 1.
			int x = buttonWidth / 2 - iconWidth / 2;
			int y = 1 + buttonHeight / 2 - iconHeight / 2;

			switch(status) {
				case STATUS_INACTIVE:
					inactiveIcon.paintIcon(this, g, x, y);
					break;
				case STATUS_OVER:
					overIcon.paintIcon(this, g, x, y);
					break;
				case STATUS_PRESSED:
					pressedIcon.paintIcon(this, g, x, y);
					break;
			}
		}

		@Override
		public void mouseClicked(MouseEvent e) {
		}

		@Override
		public void mouseEntered(MouseEvent e) {
			status = STATUS_OVER;
			repaint();
		}

		@Override
		public void mouseExited(MouseEvent e) {
			status = STATUS_INACTIVE;
			repaint();
		}

		@Override
		public void mousePressed(MouseEvent e) {
			status = STATUS_PRESSED;
			repaint();
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			// Fires only while the press is still in effect. Leaving the button sets the status to
			// inactive, and re-entering sets it to over, so pressing, dragging out and releasing
			// fires nothing.
			if (status == STATUS_PRESSED) {
				status = STATUS_OVER;
				repaint();
				if(al != null)
					al.actionPerformed(
							new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "clicked"));
			}
		}

		/**
		 * Replaces any earlier listener, so only one is kept.
		 */
		public void addActionListener(ActionListener aListener) {
			al = aListener;
		}

	}

}
