package se.pelrabex.mt.merge.diff;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * A small square filled with a colour and framed in grey, shown beside a colour value.
 */
public class ColorIcon implements Icon {
	private static final int SIZE = 16;
	private final Color color;

	public ColorIcon(Color color) {
		this.color = color;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		g.setColor(color);
		g.fillRect(x, y, SIZE - 1, SIZE - 1);
		g.setColor(Color.GRAY);
		g.drawRect(x, y, SIZE - 1, SIZE - 1);
	}

	@Override
	public int getIconWidth() {
		return SIZE;
	}

	@Override
	public int getIconHeight() {
		return SIZE;
	}
}
