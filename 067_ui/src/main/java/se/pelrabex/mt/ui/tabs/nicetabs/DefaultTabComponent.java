/*
 * Paints a custom tab header for a JTabbedPane held in a NiceTabContainer: background, icon,
 * title, a fade that hides overflowing title text, a close cross, a dirty dot, a selection or
 * hover stripe and border lines. Colours and fonts are read once from UIManager keys in the
 * constructor, with UIColorScheme fallbacks, apart from the border colour, which is read on every
 * paint. Mouse listeners record whether the pointer is over the tab and where, then repaint.
 * paintComponent and isHoveringClose compute the close box with the same formulas from that stored
 * position, and a left press inside it removes the tab.
 */
package se.pelrabex.mt.ui.tabs.nicetabs;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * The tab draws everything itself in paintComponent and adds no child components, so
 * getPreferredSize and paintComponent must agree on the layout.
 */
public class DefaultTabComponent extends JPanel {

	/**
	 * Gap in pixels left of the icon and between icon and title, and the margin above and below in
	 * the preferred height.
	 */
	private final static int ICON_OFFSET = 4;
	/**
	 * Side of the square close box; halves and quarters of it also set the close box offset and
	 * the stripe insets.
	 */
	private static final int CLOSE_SIZE = 16;
	private final Font font;
	private final Font selectedFont;
	private final Font dirtyFont;
	private final Color bgColor;
	private final Color selectedColor;
	private final Color hoverColor;
	private final Color hoverBGColor;
	private final Color selectedBGColor;
	private final boolean isClosable;
	/**
	 * An attached tab is never closable, centres its icon horizontally and gets no fade.
	 */
	private final boolean attached;
	private final int selectStripeHeight = 2;
	private boolean dirty = false;
	private Color textColor;
	private Color selectedTextColor;
	private Color leftBorderColor;
	private String title;
	private Icon icon;
	private boolean selected = false;
	protected boolean hasLeftBorder = true;
	protected boolean hasRightBorder = false;
	protected boolean hovering = false;
	/**
	 * Pointer position in tab coordinates while hovering, reset to -1 on exit; it drives the close
	 * box hit test.
	 */
	protected int hoverX = -1;
	protected int hoverY = -1;


	public DefaultTabComponent(final String title, String tooltip, Icon icon, boolean closable, boolean attached) {
		this.title = title;
		this.icon = icon == null ? new EmptyIcon() : icon;
		this.textColor = UIManager.getColor("__nice_tabbed_pane_text_color__") == null ? UIColorScheme.PELRABEX_TEXT_COLOR
		        : UIManager.getColor("__nice_tabbed_pane_text_color__");
		this.selectedTextColor = UIManager
				.getColor("__nice_tabbed_pane_selected_text_color__") == null ? UIColorScheme.PELRABEX_TEXT_COLOR
						: UIManager.getColor("__nice_tabbed_pane_selected_text_color__");
		this.selectedFont = UIManager.getFont("__nice_tabbed_pane_selected_font__");
		this.dirtyFont = UIManager.getFont("__nice_tabbed_pane_dirty_font__");
		this.bgColor = UIManager.getColor("__nice_tabbed_pane_tab_bg_color__") == null
		        ? UIColorScheme.PELRABEX_TAB_BACKGROUND
		        : UIManager.getColor("__nice_tabbed_pane_tab_bg_color__");
		this.selectedColor = UIManager
				.getColor("__nice_tabbed_pane_selected_tab_color__") == null
						? UIColorScheme.PELRABEX_ORANGE_LIGHT
						: UIManager.getColor("__nice_tabbed_pane_selected_tab_color__");
		this.hoverColor = UIManager.getColor("__nice_tabbed_pane_tab_hover_bg_color") == null
				? UIColorScheme.PELRABEX_ORANGE_LIGHT
				: UIManager.getColor("__nice_tabbed_pane_tab_hover_bg_color");
		this.hoverBGColor = UIManager
				.getColor("__nice_tabbed_pane_hover_tab_bg_color__") == null ? UIColorScheme.PELRABEX_BACKGROUND
						: UIManager.getColor("__nice_tabbed_pane_hover_tab_bg_color__");
		this.selectedBGColor = UIManager
				.getColor("__nice_tabbed_pane_selected_tab_bg_color__") == null ? Color.WHITE
						: UIManager.getColor("__nice_tabbed_pane_selected_tab_bg_color__");
		// Closability is fixed here, so an attached tab ignores a true closable flag.
		this.isClosable = closable && !attached;
		this.attached = attached;
		setOpaque(true);
		// The tooltip falls back to the title; when both are null or empty, no tooltip is set.
		if (tooltip != null && !tooltip.isEmpty()) {
			setToolTipText(tooltip);
		} else {
			if (this.title != null && !this.title.isEmpty()) {
				setToolTipText(this.title);
			}
		}

		this.addMouseListener(new MouseAdapter() {

			@Override
			public void mousePressed(final MouseEvent e) {
				Container parent = getParent();
				// Presses are handled only while the parent is a NiceTabContainer and the tab is
				// still registered in its tab pane, which gives -1 once the tab has been removed.
				if (parent instanceof NiceTabContainer) {
					NiceTabContainer ntc = (NiceTabContainer) parent;
					int index = ntc.getTabPane().indexOfTabComponent(DefaultTabComponent.this);
					if (index == -1) {
						return;
					}
					if (isClosable && e.getButton() == MouseEvent.BUTTON1) {
						if (isHoveringClose()) {
							closeRequested();
						}
					}
				}
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				hovering = true;
				hoverX = e.getX();
				hoverY = e.getY();
				repaint();
			}

			@Override
			public void mouseExited(MouseEvent e) {
				hovering = false;
				hoverX = -1;
				hoverY = -1;
				repaint();
			}
		});

		// Motion updates keep hoverX and hoverY current, so the close cross highlight follows the
		// pointer inside the tab.
		this.addMouseMotionListener(new MouseAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				hovering = true;
				hoverX = e.getX();
				hoverY = e.getY();
				repaint();
			}
		});
		this.font = UIManager.getFont("__nice_tabbed_pane_font__") == null
				? Font.decode("helvetica-plain-11")
				: UIManager.getFont("__nice_tabbed_pane_font__");
		super.setFont(font);
	}

	/**
	 * Requires the parent to be a NiceTabContainer, because the cast and getTabPane are not
	 * guarded; the tab is removed by its current index, and nothing happens if it is no longer
	 * found.
	 */
	public void closeRequested() {
		Container parent = getParent();
		NiceTabContainer ntc = (NiceTabContainer) parent;
		JTabbedPane tabPane = ntc.getTabPane();
		int i = tabPane.indexOfTabComponent(this);
		if (i != -1) {
			tabPane.removeTabAt(i);
		}
	}

	public final void setSelected(boolean selected) {
		this.selected = selected;
		repaint();
	}

	protected final void setTitle(String title) {
		this.title = title;
		repaint();
	}

	protected final void setIcon(Icon icon) {
		this.icon = icon == null ? new EmptyIcon() : icon;
		repaint();
	}

	/**
	 * The tab paints its icon, title and close button itself: it is as wide as they are with the
	 * fade before the close button (10), and as high as the icon or the title with ICON_OFFSET
	 * above and below.
	 */
	@Override
	public Dimension getPreferredSize() {
		FontMetrics fm = getFontMetrics(font);
		int textWidth = title == null ? 0 : fm.stringWidth(title);
		// Example: a 16x16 icon, a 50 px title and a closable tab give 4+16+4+50+10+24 = 108 wide,
		// and with a 14 px font height max(16,14)+8 = 24 high. The 24 matches the close area the
		// fade reserves when the tab is selected.
		return new Dimension(ICON_OFFSET + icon.getIconWidth() + ICON_OFFSET + textWidth + 10 + (isClosable ? 24 : 0),
				Math.max(icon.getIconHeight(), fm.getHeight()) + 2 * ICON_OFFSET);
	}

	Icon getIcon() {
		return icon;
	}

	String getTitle() {
		return title;
	}

	/**
	 * Sets both the normal and the selected text colour, so call setSelectedForeground after this
	 * when the two should differ.
	 */
	@Override
	public void setForeground(Color fg) {
		super.setForeground(fg);
		this.selectedTextColor = fg;
		this.textColor = fg;
	}

	public final void setSelectedForeground(Color fg) {
		this.selectedTextColor = fg;
		if (this.selected) {
			repaint();
		}
	}

	/**
	 * Always reports the base tab colour, not the selected or hover colour that paintComponent
	 * actually fills.
	 */
	@Override
	public final Color getBackground() {
		return getBackgroundColor();
	}

	@Override
	public final Color getForeground() {
		return this.selected ? this.selectedTextColor : this.textColor;
	}

	public final boolean isAttached() {
		return this.attached;
	}

	protected final Color getBackgroundColor() {
		return this.bgColor;
	}

	protected final Color getHoverBackgroundColor() {
		return this.hoverColor;
	}

	protected final Color getSelectedBackgroundColor() {
		return this.selectedColor;
	}

	protected final void setDirty(boolean dirty) {
		this.dirty = dirty;
		repaint();
	}

	@Override
	protected void paintComponent(final Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		// Font precedence is the dirty font, then the selected font, then the default font.
		// getPreferredSize always measures with the default font, so a wider dirty or selected
		// font can overflow into the fade.
		if (dirty & dirtyFont != null) {
			g2.setFont(dirtyFont);
		} else {
			g2.setFont(selected && selectedFont != null ? selectedFont : font);
		}
		// Applies the platform's text rendering hints before antialiasing and stroke normalisation
		// are switched on.
		g2.addRenderingHints(
				(Map<?, ?>) Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints"));
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_NORMALIZE);

		int x = 0;
		int y = 0;
		int w = this.getWidth();
		int h = this.getHeight();
		Color background = selected ? selectedBGColor : bgColor;
		// Hover takes priority over selection for the background fill.
		background = hovering ? hoverBGColor : background;

		g2.clearRect(0, 0, this.getWidth(), this.getHeight());
		g2.setPaint(background);
		g2.fillRect(x, y, w, h);

		int fadeSize = 10;

		// Example for w=108, h=24 and a 16x16 icon: iconX=4, iconY=4, textX=24, closeX=108-20=88,
		// closeY=4+(8-8)=4; with ascent 11, textY=(11+24)/2=17.
		int ascent = g2.getFontMetrics().getAscent();
		int iconX = isAttached() ? (w / 2) - (icon.getIconWidth() / 2) : x + ICON_OFFSET;
		int iconY = y + ((h / 2) - (icon.getIconHeight() / 2));
		int textX = iconX + icon.getIconWidth() + ICON_OFFSET;
		int textY = y + ((ascent + this.getHeight()) / 2);
		int closeX = x + w - (isClosable ? (CLOSE_SIZE + (CLOSE_SIZE / 4)) : 0);
		int closeY = iconY + ((icon.getIconHeight() / 2) - (CLOSE_SIZE / 2));

		boolean closeButtonPainted = false;
		boolean hoveringClose = rectContains(closeX, closeY, CLOSE_SIZE, CLOSE_SIZE, hoverX, hoverY);
		boolean paintText = false;
		// if we have room to paint the title text, do so
		if (((CLOSE_SIZE / 2) + icon.getIconWidth()) + fadeSize < getWidth()) {
			// Reached only when 8 + icon width + 10 is less than the width, so with a 16 px icon
			// the title is drawn only on tabs wider than 34 px.
			g2.setPaint(selected ? selectedTextColor : textColor);
			if (title != null) {
				g2.drawString(title, textX, textY);
			}
			paintText = true;
		}

		// Always paint icon
		icon.paintIcon(this, g, iconX, iconY);

		// If there might need to be fading made or the color should change
		if ((paintText || selected || dirty) && !isAttached()) {
			// The gradient runs from transparent to the background over fadeSize pixels, then
			// solid background covers the reserved close area, hiding title text that runs under
			// it. Example: w=108, selected and closable gives closeSize 24, a fade from 74 to 84
			// and a solid fill from 84 to 108.
			Color mask = background;
			Color transparent = new Color(mask.getRed(), mask.getGreen(), mask.getBlue(), 0);

			// Depending on the state, set the available paintable width
			int closeSize = isClosable ? (selected || hovering || dirty ? 24 : 8) : 0;
			// The reserved close area is 24 px when the close cross may show (selected, hovering
			// or dirty), 8 px otherwise, and 0 on tabs that cannot close.
			int sX = w - (closeSize + fadeSize);
			int sY = y;
			int eX = w - closeSize;
			int eY = y;
			g2.setPaint(new LinearGradientPaint(sX, sY, eX, eY, new float[] { 0.0f, 1.0f },
					new Color[] { transparent, mask }));
			g2.fillRect(sX, sY, eX - sX, h);
			g2.setPaint(mask);
			g2.fillRect(eX, eY, w - eX, h);
		}

		// If we have enough room, and it's selected (or hovered over), paint the
		// close button
		if (isClosable) {
			// The cross shows when the tab is selected or hovered and at least icon width + 24 px
			// wide. The else branch also shows it on a selected tab that is narrower than that.
			if (((icon.getIconWidth() + (CLOSE_SIZE / 2)) + CLOSE_SIZE) <= w && (selected || hovering)) {
				Graphics2D scratch = (Graphics2D) g2.create();
				scratch.setClip(closeX, closeY, CLOSE_SIZE, CLOSE_SIZE);
				scratch.translate(closeX, closeY);
				DefaultTabComponent.paintCloseButton(scratch, hoveringClose, dirty);
				scratch.dispose();
				closeButtonPainted = true;
			} else if (selected) { // if it was selected, then overwrite the non-painted area
									// with the close button.
				Graphics2D scratch = (Graphics2D) g2.create();
				// A clipped, translated copy of the graphics lets paintCloseButton draw in
				// 0..CLOSE_SIZE coordinates without changing g2's stroke, paint or clip.
				scratch.setClip(closeX, closeY, CLOSE_SIZE, CLOSE_SIZE);
				scratch.translate(closeX, closeY);
				DefaultTabComponent.paintCloseButton(scratch, hoveringClose, dirty);
				scratch.dispose();
				closeButtonPainted = true;
			}
		}

		// Selection wins over hover for the stripe colour; the stripe sits in the bottom
		// selectStripeHeight rows.
		if (selected || hovering) {
			if (selected) {
				g2.setPaint(selectedColor);
			} else if (hovering) {
				g2.setPaint(hoverColor);
			}
			// paint a hovering/selected color stripe at the tab underside
			if (paintText) {
				// Example: w=108 without a right border gives a stripe from x=8 that is 108-15=93
				// wide, ending at 101; with a right border it is 92 wide.
				g2.fillRect(x + (CLOSE_SIZE / 2), y + h - selectStripeHeight,
						(w - ((x + CLOSE_SIZE) - (hasRightBorder ? 0 : 1))), selectStripeHeight);
			} else {
				// With no room for the title, the stripe is inset CLOSE_SIZE/4 on each side
				// instead.
				g2.fillRect(x + (CLOSE_SIZE / 4), y + h - selectStripeHeight, (w - x - (CLOSE_SIZE / 2)),
						selectStripeHeight);
			}
		}

		// A dirty tab shows the dot inside the close box unless the cross is painted and the
		// pointer is on it, in which case only the highlighted cross is visible.
		if (dirty && (!hoveringClose || !closeButtonPainted)) {
			Graphics2D scratch = (Graphics2D) g2.create();
			scratch.translate(closeX, closeY);
			DefaultTabComponent.paintDirtyIndication(this, scratch, x, y);
			scratch.dispose();
		}

		g2.setStroke(new BasicStroke(1F));
		Color borderColor = UIManager.getColor("__nice_tabbed_pane_ui_border_color") == null
		        ? UIColorScheme.PELRABEX_TAB_BORDER
		        : UIManager.getColor("__nice_tabbed_pane_ui_border_color");
		g2.setPaint(borderColor);
		// The top line is skipped when an EmptyBorder is installed.
		if (!(getBorder() instanceof EmptyBorder)) {
			g2.drawLine(x, y, w, y);
		}

		// Only unselected tabs get a bottom line.
		if (!selected) {
			g2.drawLine(x, h - 1, w, h - 1);
		}

		if (hasRightBorder) {
			g2.drawLine(w - 1, y, w - 1, h);
		}
		// The left line uses leftBorderColor when set, otherwise the shared border colour.
		if (hasLeftBorder) {
			if (leftBorderColor != null)
				g2.setPaint(leftBorderColor);
			g2.drawLine(x, y, x, h);
		}
	}

	/**
	 * Half-open bounds: a box at 88 with width 16 contains x values 88 to 103, so the right and
	 * bottom edges are outside.
	 */
	final boolean rectContains(int rx, int ry, int rw, int rh, int pointX, int pointY) {
		boolean xWise = pointX >= rx && pointX < rx + rw;
		return xWise && pointY >= ry && pointY < ry + rh;
	}

	final void setLeftBorderColor(final Color leftBorderColor) {
		this.leftBorderColor = leftBorderColor;
	}

	final void drawLeftBorder(final boolean draw) {
		hasLeftBorder = draw;
	}

	final void drawRightBorder(final boolean draw) {
		hasRightBorder = draw;
	}

	/**
	 * Recomputes the close box that paintComponent uses from the current size and the last pointer
	 * position, with the same wide-enough-or-selected rule. MouseHandler calls it to leave presses
	 * on the cross to this tab.
	 */
	boolean isHoveringClose() {
		int closeX = getWidth() - (isClosable ? (CLOSE_SIZE + (CLOSE_SIZE / 4)) : 0);
		int closeY = ((getHeight() / 2) - (icon.getIconHeight() / 2)) + ((icon.getIconHeight() / 2) - (CLOSE_SIZE / 2));
		return rectContains(closeX, closeY, CLOSE_SIZE, CLOSE_SIZE, hoverX, hoverY)
				&& (selected || icon.getIconWidth() + (CLOSE_SIZE / 2) + CLOSE_SIZE <= getWidth());
	}

	@Override
	public String toString() {
		return title;
	}

	/**
	 * Draws two diagonals from 6 to 10 px inside the 16 px box with a 2 px square-capped stroke;
	 * the colour is dark orange when the pointer is on the cross and dark gray when the tab is not
	 * dirty.
	 */
	private static void paintCloseButton(final Graphics2D g2, boolean hoveringClose, boolean dirty) {
		int offset = 6;
		GeneralPath inset = new GeneralPath();
		inset.moveTo(offset, offset);
		inset.lineTo(CLOSE_SIZE - offset, CLOSE_SIZE - offset);
		inset.moveTo(CLOSE_SIZE - offset, offset);
		inset.lineTo(offset, CLOSE_SIZE - offset);
		g2.setStroke(new BasicStroke(2F, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL));

		if (hoveringClose) {
			g2.setPaint(UIColorScheme.PELRABEX_ORANGE_DARK);
		} else if (!dirty) {
			g2.setPaint(UIColorScheme.PELRABEX_GRAY_DARK);
		}
		g2.draw(inset);
	}

	/**
	 * Fills a 6 px circle spanning 5.5 to 11.5 in the 16 px box; the caller has already translated
	 * the graphics to the close box.
	 */
	private static void paintDirtyIndication(final DefaultTabComponent tabComponent, final Graphics2D g, int x, int y) {
		int offset = 10;
		g.setPaint(UIColorScheme.PELRABEX_GRAY_DARK);
		g.fill(new Ellipse2D.Double(x + 0.5 + (offset / 2.0), y + 0.5 + (offset / 2.0),
				CLOSE_SIZE - offset, CLOSE_SIZE - offset));
	}

	/**
	 * A zero-size icon that paints nothing, so the layout arithmetic never needs a null check on
	 * the icon.
	 */
	private static class EmptyIcon implements Icon {

		public EmptyIcon() {
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			// not needed
		}

		@Override
		public int getIconWidth() {
			return 0;
		}

		@Override
		public int getIconHeight() {
			return 0;
		}

	}
}
