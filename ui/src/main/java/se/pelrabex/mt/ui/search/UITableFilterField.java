/*
 * A text field that reserves room on the left of its border for a search icon, paints a gray hint
 * over the field while it is empty and unfocused, and clears its text on Escape. The constructor
 * widens the left inset and binds Escape, and paintComponent draws the icon into that inset after
 * the normal painting. The focus listener only repaints, so the hint's focus check runs again.
 */
package se.pelrabex.mt.ui.search;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import se.pelrabex.mt.ui.internal.UIBabel;
import se.pelrabex.mt.ui.internal.UIIconStore;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * A text field for filtering a table or list: a search icon on the left, a hint while it is empty
 * and unfocused, and Escape clears it.
 */
public class UITableFilterField extends JTextField {

    private static final int ICON_GAP = 4;

    private final Icon searchIcon = UIIconStore.getTinyIcon("search.png");
    private final String hint = UIBabel.getInstance().getString("UITableFilterField.hint");

    public UITableFilterField() {
        super();
        // The extra left inset is the icon width plus the gap, or 0 without an icon; a 12-pixel
        // icon gives 16.
        int iconWidth = searchIcon == null ? 0 : searchIcon.getIconWidth() + ICON_GAP;
        // Wrapping the current border keeps the look and feel's frame and adds the icon room
        // inside it.
        setBorder(BorderFactory.createCompoundBorder(getBorder(),
                BorderFactory.createEmptyBorder(0, iconWidth, 0, 0)));
        getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "clear-filter");
        getActionMap().put("clear-filter", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setText("");
            }
        });
        // The hint is only painted while the field has no focus.
        addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                repaint();
            }

            @Override
            public void focusLost(FocusEvent e) {
                repaint();
            }
        });
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Insets insets = getInsets();
        if (searchIcon != null) {
            // The icon's right edge ends half a gap (2 pixels) before insets.left, where the text
            // starts.
            searchIcon.paintIcon(this, g, insets.left - searchIcon.getIconWidth() - ICON_GAP / 2,
                    (getHeight() - searchIcon.getIconHeight()) / 2);
        }
        if (getText().isEmpty() && !hasFocus()) {
            // A copy of the graphics keeps the hint's antialiasing, color and font from reaching
            // later painting; it is disposed in finally.
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g2.setColor(UIColorScheme.PELRABEX_GRAY_MEDIUM_DARK);
                g2.setFont(getFont());
                // Centers the text vertically: with height 24, ascent 12 and descent 4, the
                // baseline is (24 + 12 - 4) / 2 = 16.
                int y = (getHeight() + g2.getFontMetrics().getAscent() - g2.getFontMetrics().getDescent()) / 2;
                g2.drawString(hint, insets.left, y);
            } finally {
                g2.dispose();
            }
        }
    }
}
