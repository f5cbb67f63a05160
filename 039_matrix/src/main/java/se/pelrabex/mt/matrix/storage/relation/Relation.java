/*
 * Base for the kinds of relation a matrix cell can carry. It holds the relation type, a flag for
 * using the type's default icon, and a per-language icon string, and turns these into a Swing
 * icon, a one-character text form and a cached reference key. Subclasses supply validate and
 * addResult, which marks the matrix cells for which the relation holds. An icon string that starts
 * with "icon:" is loaded as an image resource, and any other non-empty string is shown as its
 * first character.
 */
package se.pelrabex.mt.matrix.storage.relation;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.Icon;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.matrix.model.MatrixCell;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.graphics.MTRenderingHints;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.table.UIWebTable;

public abstract class Relation {

    private static final String DEFAULT_ICON = "icon:t16/check.png";

    private final RelationType type;
    private final Map<MTLanguage, String> iconURLByLanguage;
    private final boolean defaultIcon;

    /**
     * Filled by getIconReference, one entry per language that has been asked for.
     */
    private final Map<MTLanguage, String> iconReferenceByLanguage = new HashMap<>();

    Relation(RelationType type, boolean defaultIcon, Map<MTLanguage, String> iconURLByLanguage) {
        this.type = type;
        this.iconURLByLanguage = iconURLByLanguage;
        this.defaultIcon = defaultIcon;
    }

    public RelationType getType() {
        return type;
    }

    /**
     * Computed on the first call for a language as the hex hash of the encoded icon, then reused
     * for every later call with that language.
     */
    public String getIconReference(MTLanguage language) {
        // Two languages whose icons render identically get the same reference, because the key
        // depends only on the encoded PNG text.
        return iconReferenceByLanguage.computeIfAbsent(language,
                l -> Integer.toHexString(encodeIcon(getIcon(l)).hashCode()));

    }

    public final String getString(MTLanguage language) {
        var iconURL = getCustomIconURL(language);
        // Image icons have no text form, so "X" stands for them; otherwise a custom string "Done"
        // yields "D", and reading by code point keeps supplementary characters whole.
        if (isDefaultIcon() || iconURL.startsWith("icon:")) {
            return "X";
        }
        if (iconURL.length() > 0) {
            return String.valueOf(Character.toChars(iconURL.codePointAt(0)));
        }
        // A language with no custom string gets empty text.
        return "";
    }

    public final Icon getIcon(MTLanguage language) {
        if (isDefaultIcon()) {
            return getDefaultIcon();
        }
        var iconURL = getCustomIconURL(language);
        if (iconURL.startsWith("icon:")) {
            return new HiDpiIcon(URLS.createURL(iconURL));
        }
        // Any other string is drawn as its first code point inside a 24 by 24 icon; an empty
        // string paints nothing.
        return new Icon() {
            @Override
            public int getIconHeight() {
                return 24;
            }

            @Override
            public int getIconWidth() {
                return 24;
            }

            @Override
            public void paintIcon(Component c, Graphics g, int x, int y) {
                if (iconURL.length() > 0) {
                    Graphics2D g2 = (Graphics2D) g;
                    Font prevFont = g2.getFont();
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    g2.addRenderingHints(MTRenderingHints.getDesktopRenderingHints());
                    String letter = String.valueOf(Character.toChars(iconURL.codePointAt(0)));
                    g2.setFont(Font.decode("tahoma-bold-14"));
                    g2.setPaint(Color.BLACK);
                    // Centers the letter around x + 10, so a letter 8 pixels wide starts at x + 6;
                    // the baseline sits 4 pixels below the font's maximum ascent.
                    int xPos = x - g2.getFontMetrics().stringWidth(letter) / 2 + 10;
                    int yPos = y + g2.getFontMetrics().getMaxAscent() + 4;
                    g2.drawString(letter, xPos, yPos);
                    // Restores the caller's font so that later painting with the same Graphics is
                    // unaffected.
                    g2.setFont(prevFont);
                }
            }
        };

    }

    public final boolean isDefaultIcon() {
        return defaultIcon;
    }

    public final String getCustomIconURL(MTLanguage language) {
        // A missing language reads as an empty string, which getString and getIcon treat as no
        // custom icon.
        return iconURLByLanguage.getOrDefault(language, "");
    }

    public final Map<MTLanguage, String> getCustomIconURLs() {
        // Returns a copy, so changes made by the caller do not alter this relation.
        return new HashMap<>(iconURLByLanguage);
    }

    public Icon getDefaultIcon() {
        return new HiDpiIcon(URLS.createURL(type.getDefaultIcon()));
    }

    public String getName() {
        return type.getName();
    }

    public abstract Optional<String> validate();

    public abstract void addResult(List<MatrixCell> cells, String xGrouping,
            String yGrouping) throws InterruptedException;

    /**
     * Paints the icon at its own size into an ARGB image and returns the PNG bytes as Base64; for
     * a null icon or a write failure, the built-in fallback string is returned instead.
     */
    private static String encodeIcon(Icon ic) {
        String result = "R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7";
        if (ic != null) {
            try {
                BufferedImage im = new BufferedImage(ic.getIconWidth(), ic.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
                ic.paintIcon(null, im.getGraphics(), 0, 0);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ImageIO.write(im, "png", baos);
                baos.close();
                result = Base64.getEncoder().encodeToString(baos.toByteArray());
            } catch (IOException ex) {
                Logger.getLogger(UIWebTable.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return result;
    }

}
