package se.pelrabex.mt.documenteditor.generic;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.text.JTextComponent;

import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.geom.ShapeTools;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * A border that indicates a problem with the parent field's
 * content by showing a warning triangle.
 * The warning triangle is always at the right side of the field.
 * The actual problem/fix text is shown in a separate popup.
 */
final class WarningBorder implements Border
{

    private final String warningText;
    private final HiDpiIcon icon;
    /**
     * The 28-pixel right inset reserves the strip where the icon is painted; isInWarningArea uses
     * this same inset to detect hovering.
     */
    private final Insets ins = new Insets(3, 3, 3, 28);
    private final JTextComponent toBorder;
    private final PropertyChangeListener cleanUp;
    private final boolean isError;
    /** The field's text cursor as captured by this border's mouse handler. */
    private final Cursor textCursor;

    /**
     * Basic constructor.
     *
     * @param toBorder The text component that is to be decorated with this border
     * @param warningText The text describing the problem/fix
     * @param isError true for errors, false for warnings
     */
    public WarningBorder(JTextComponent toBorder, String warningText, boolean isError)
    {
        this.warningText = warningText;
        this.toBorder = toBorder;
        this.isError = isError;
        if (isError) {
            icon = new HiDpiIcon(URLS.createURL(
                    "icon:o16/color1=ffffff&color2=ffffff/sign_warning_harmful.png"));
        }
        else {
            icon = new HiDpiIcon(URLS.createURL(
                    "icon:o16/color1=ffffff&color2=ffffff/sign_warning.png"));
        }

        // Each new border adds a mouse handler to the field. cleanUp removes the handler and
        // itself as soon as any other border is installed, so repeated validation does not pile up
        // listeners.
        // A warning border still installed may have left the arrow cursor on the field; its text
        // cursor is put back before the new handler captures the cursor.
        if (toBorder.getBorder() instanceof WarningBorder) {
            toBorder.setCursor(((WarningBorder) toBorder.getBorder()).textCursor);
        }
        Handler textMouseListener = new Handler(toBorder);
        textCursor = textMouseListener.defaultTextCursor;
        // Removes the listeners again once the border is replaced
        cleanUp = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt)
            {
                // Identity check: setting this same border again keeps the listeners in place.
                if (evt.getNewValue() != WarningBorder.this) {
                    // Any open popup is hidden first, so it does not outlive the border whose text
                    // it shows.
                    textMouseListener.showWarningText(false);
                    toBorder.setCursor(textMouseListener.defaultTextCursor);
                    toBorder.removeMouseListener(textMouseListener);
                    toBorder.removeMouseMotionListener(textMouseListener);
                    toBorder.removePropertyChangeListener("border", WarningBorder.this.cleanUp);
                }
            }
        };

        toBorder.addMouseListener(textMouseListener);
        toBorder.addMouseMotionListener(textMouseListener);
        toBorder.addPropertyChangeListener("border", cleanUp);
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
    {
        Graphics2D g2 = (Graphics2D) g;
        if (isError) {
            g2.setColor(UIColorScheme.PELRABEX_RED);
        }
        else {
            g2.setColor(UIColorScheme.PELRABEX_ORANGE_MEDIUM);
        }
        g2.draw(new Rectangle(x, y, width - 1, height - 1));
        // The coloured strip is icon width plus 10 wide, and the icon sits 5 pixels from the right
        // edge. For a 16-pixel icon in a 200-pixel field, the strip spans x 173 to 199 and the
        // icon is drawn at x 179, vertically centred plus one.
        g2.fill(new Rectangle(width - icon.getIconWidth() - 11, y, icon.getIconWidth() + 10, height - 1));
        g2.drawImage(icon.getImage(), width - icon.getIconWidth() - 5,
                (height - icon.getIconHeight()) / 2 + 1, null);
    }

    @Override
    public Insets getBorderInsets(Component c)
    {
        return ins;
    }

    @Override
    public boolean isBorderOpaque()
    {
        return true;
    }

    /**
     * Mouse movement over a field and the border of the field implicates the showing
     * of the popup with the warning message.
     */
    private static class Handler extends MouseAdapter
    {
        private UIPopup popup;
        private final JTextComponent toBorder;
        private final Cursor defaultTextCursor;

        public Handler(JTextComponent toBorder)
        {
            // Captured here so the text cursor can be restored when the mouse leaves the warning
            // strip.
            defaultTextCursor = toBorder.getCursor();
            this.toBorder = toBorder;
        }

        @Override
        public void mouseMoved(MouseEvent e)
        {
            if (isInWarningArea(e.getPoint())) {
                toBorder.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                showWarningText(true);
            }
            else {
                showWarningText(false);
                toBorder.setCursor(defaultTextCursor);
            }
        }

        @Override
        public void mouseExited(MouseEvent e)
        {
            showWarningText(false);
        }

        /**
         * Shows or hides the warning text popup. Showing it while it is already
         * shown does nothing.
         *
         * @param show true to show the popup, false to hide it
         */
        private void showWarningText(boolean show)
        {
            if (show) {
                // Created at most once per show. Hiding disposes it and clears the reference, so
                // the next hover builds it anew.
                if (popup == null) {
                    Window parent = SwingUtilities.getWindowAncestor(toBorder);
                    popup = new UIPopup(parent, false, true) {

                        @Override
                        protected void onConfirm()
                        {
                        }

                        @Override
                        protected void onCancel()
                        {
                        }

                        @Override
                        protected void onHide()
                        {
                        }
                    };
                    popup.setLayout(new BorderLayout());
                    // Reads the text from the field's current border. This is only reached from
                    // mouseMoved after isInWarningArea has confirmed the border is a
                    // WarningBorder.
                    popup.add(new JLabel(((WarningBorder) toBorder.getBorder()).warningText), BorderLayout.NORTH);
                    // Keeps keyboard focus in the text field while the popup is visible.
                    popup.setFocusableWindowState(false);
                    popup.setPreferredArrowDirection(ShapeTools.Direction.TOP);
                    popup.setBorderColor(UIColorScheme.PELRABEX_ORANGE_MEDIUM);
                    // Anchored below the field, centred on the right inset. For a 200-pixel field
                    // with a 28-pixel inset, x is 186.
                    Point point = new Point(toBorder.getWidth() - toBorder.getInsets().right / 2, toBorder.getHeight());
                    popup.show(toBorder, point.x, point.y);
                }
            }
            else {
                if (popup != null) {
                    popup.close(true);
                    popup.dispose();
                    popup = null;
                }
            }
        }

        /**
         * Calculates if a point is in the warning area.
         *
         * @param p The position of the mouse cursor.
         * @return true, if the position is within the warning area of the border.
         */
        private boolean isInWarningArea(Point p)
        {
            Border border = toBorder.getBorder();

            if (border instanceof WarningBorder) {
                Insets ins = border.getBorderInsets(toBorder);
                // The bounds are exclusive, so the pixel column at width minus inset and the
                // field's own edge do not count.
                if (p.x > toBorder.getWidth() - ins.right && p.x < toBorder.getWidth()) {
                    return true;
                }
            }
            return false;
        }
    }
}
