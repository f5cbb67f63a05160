/*
 * Makes a button look like a hyperlink: frame, fill and focus ring are off, the text takes the
 * main color under a hand cursor, and a mouse listener toggles an underline as the pointer enters
 * and leaves.
 */
package se.pelrabex.mt.ui.buttons;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;

import javax.swing.JButton;

import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * A button that looks like a link: no frame or fill, colored text that is underlined while the
 * pointer is over it.
 */
public class UILinkButton extends JButton {

    public UILinkButton(String text) {
        super(text);
        setBorderPainted(false);
        setContentAreaFilled(false);
        setFocusPainted(false);
        setOpaque(false);
        setForeground(UIColorScheme.PELRABEX_MAIN_COLOR);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                setUnderlined(true);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                setUnderlined(false);
            }
        });
    }

    private void setUnderlined(boolean underlined) {
        Font font = getFont();
        // Derives from the current font, so size and style stay; any value other than
        // UNDERLINE_ON, here -1, gives no underline.
        setFont(font.deriveFont(Map.of(TextAttribute.UNDERLINE,
                underlined ? TextAttribute.UNDERLINE_ON : -1)));
    }
}
