/*
 * Styles table headers: column reordering is switched off, and a look-and-feel default renderer is
 * replaced by one that aligns titles to the leading edge. The new renderer picks a normal or
 * translucent highlight background and draws HeaderBorder's right separator and bottom line.
 * installUI keeps the original renderer, and uninstallUI restores it only if this class's renderer
 * is still in place. rolloverColumnUpdated repaints just the old and new rollover cells.
 */
package se.pelrabex.mt.ui.laf;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.geom.GeneralPath;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicTableHeaderUI;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

public class PelrabexTableHeaderUI extends BasicTableHeaderUI {
	
	private final HeaderBorder border = new HeaderBorder();
	/**
	 * The PELRABEX_ORANGE_LIGHT channels with alpha 128 out of 255.
	 */
	private final Color hoverBgColor = new Color(UIColorScheme.PELRABEX_ORANGE_LIGHT.getRed(), UIColorScheme.PELRABEX_ORANGE_LIGHT.getGreen(), UIColorScheme.PELRABEX_ORANGE_LIGHT.getBlue(), 128);
	private final Color headerBgColor;
	private TableCellRenderer originalHeaderRenderer;
	
	/**
	 * The background is read from the defaults once, when the UI is created, and falls back to the
	 * scheme colour if TableHeader.background is unset.
	 */
	public PelrabexTableHeaderUI() {
		Color c = UIManager.getColor("TableHeader.background");
		if (c == null) {
			headerBgColor = UIColorScheme.PELRABEX_TABLE_HEADER;
		} else {
			headerBgColor = c;
		}
	}
	
	public static ComponentUI createUI(JComponent h) {
        return new PelrabexTableHeaderUI();
    }
	
	@Override
	protected void installDefaults() {
		// Runs on each install, so the header ends up non-reorderable whatever was set before
		// installation.
		header.setReorderingAllowed(false);
		super.installDefaults();
	}
	
	@Override
	public void installUI(JComponent c) {
		super.installUI(c);
		originalHeaderRenderer = header.getDefaultRenderer();
        // Only a renderer supplied by the look and feel (a UIResource) is replaced; one the
        // application set itself is kept.
        if (originalHeaderRenderer instanceof UIResource) {
        	header.setDefaultRenderer(new DefaultRenderer());
        }
	}
	
	@Override
	public void uninstallUI(JComponent c) {
		// Restores only while this class's renderer is still installed, so an application renderer
		// set in between is not overwritten.
		if (header.getDefaultRenderer() instanceof DefaultRenderer) {
			header.setDefaultRenderer(originalHeaderRenderer);
		}
		super.uninstallUI(c);
	}
	
	@Override
	protected void rolloverColumnUpdated(int oldColumn, int newColumn) {
		header.repaint(header.getHeaderRect(oldColumn));
		header.repaint(header.getHeaderRect(newColumn));
	}
	
	private class DefaultRenderer extends DefaultTableCellRenderer {
		
		DefaultRenderer() {
			super();
			setHorizontalAlignment(LEADING);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// The super call sets text, font and colours; background and border are overridden
			// afterwards. With a null table these overrides are skipped.
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (table != null) {
				// A cell counts as rollover only when it is the rollover column and reordering is
				// allowed. Selected or focused cells get the same highlight.
				boolean isRollover = column == getRolloverColumn() && table.getTableHeader() != null && table.getTableHeader().getReorderingAllowed();
				setBackground(isRollover || isSelected || hasFocus ? hoverBgColor : headerBgColor);
				setBorder(border);
			}
			return this;
		}
		
		@Override
		public void paint(Graphics g) {
			Graphics2D g2 = (Graphics2D) g;
			// Shifts all renderer painting, the border included, half a pixel up and left;
			// HeaderBorder's coordinates carry matching 0.5 offsets.
			g2.translate(-0.5, -0.5);
			super.paint(g2);
		}
		
	} 

    private class HeaderBorder implements Border {
    	
    	@Override
    	public void paintBorder(Component c, Graphics g, int xi, int yi, int width, int height) {
    		// Precondition: c must sit inside a JTableHeader; otherwise h is null and the next
    		// line throws.
    		JTableHeader h = getTableHeader(c);

    		int cols = h.getColumnModel().getColumnCount();
    		// Converting the cell's x into header coordinates finds the column being painted, so
    		// the last column can be recognised.
    		int xInHeader = SwingUtilities.convertPoint(c, xi, yi, h).x;
    		int index = h.getColumnModel().getColumnIndexAtX(xInHeader);

    		Graphics2D g2 = (Graphics2D) g.create();
    		
    		g2.setStroke(new BasicStroke(1));
    		g2.setPaint(UIColorScheme.PELRABEX_TABLE_HEADER_BORDER_COLOR);
    		
    		GeneralPath rect = new GeneralPath();
    		double woff = 0.5;
    		double x = xi;
    		double y = yi; 
    		// For a cell 100 pixels wide at x 0, the last column's right line lands at 101 instead
    		// of 99.5.
    		if (cols - 1 == index) {
    			// the last column draws its right edge one pixel further out
    			rect.moveTo(x + width + (2 * woff), y);
    			rect.lineTo(x + width + (2 * woff), y + height - woff);
    		} else {
    			rect.moveTo(x + width - woff, y);
    			rect.lineTo(x + width - woff, y + height - woff);
    		}
    		// The bottom line spans the cell at y + height - 0.5, for example 19.5 for a
    		// 20-pixel-tall cell.
    		rect.moveTo(x, y + height - woff);
    		rect.lineTo(x + width, y + height - woff);
    		g2.draw(rect);
    		g2.dispose();
    	}

    	@Override
    	public Insets getBorderInsets(Component c) {
    		// 5 pixels of padding on every side around the title, independent of the lines drawn.
    		return new Insets(5, 5, 5, 5);
    	}

    	@Override
    	public boolean isBorderOpaque() {
    		return true;
    	}

    	/**
    	 * Walks up the parents and returns null when c has no JTableHeader ancestor.
    	 */
    	private JTableHeader getTableHeader(Component c) {
    		Component parent = c.getParent(); 
    		while (parent != null && !(parent instanceof JTableHeader)) {
    			parent = parent.getParent();
    		}
    		return (JTableHeader) parent;
    	}
    }
	
}
