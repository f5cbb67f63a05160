/*
 * Holds the font settings for nine kinds of description text (normal text, links, hovered links
 * and headings one to six) and moves them between a theme XML element, a ThemeText source and the
 * shared theme roller values of a ThemePart. Each DescriptionFontSetting writes its font name,
 * style, size and colour into the theme part under keys built from its element key, and can read
 * them back from there. load or copyFrom must run before the getters or save, because they create
 * the settings. save writes one child element per setting in a fixed order, using the same tag
 * names that load reads.
 */
package se.pelrabex.mt.publish.html.theme;

import java.awt.Color;
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import se.pelrabex.mt.publish.html.Babel;
import se.pelrabex.mt.tools.colors.Colors;

/**
 * A ThemeDescription holds the description font settings of a theme
 */
public class ThemeDescription {

    /**
     * Every nested DescriptionFontSetting stores its values here and reads them back from here; it
     * is set once and shared by all nine settings.
     */
    private final ThemePart theme;
    /**
     * All nine settings are null until load or copyFrom replaces them, so save and the getters
     * depend on one of those having run first.
     */
    private DescriptionFontSetting normal;
    private DescriptionFontSetting anchor;
    private DescriptionFontSetting anchorHover;
    private DescriptionFontSetting heading1;
    private DescriptionFontSetting heading2;
    private DescriptionFontSetting heading3;
    private DescriptionFontSetting heading4;
    private DescriptionFontSetting heading5;
    private DescriptionFontSetting heading6;

    /**
     * Creates an empty ThemeDescription
     * 
     * @param theme part of the the theme, contains all theme roller values
     */
    public ThemeDescription(final ThemePart theme) {
        super();
        this.theme = theme;
    }

    /**
     * Gets the normal description style
     * 
     * @return description style
     */
    public DescriptionFontSetting getNormal() {
        return this.normal;
    }

    /**
     * Gets the heading 1 description style
     * 
     * @return description style
     */
    public DescriptionFontSetting getHeading1() {
        return this.heading1;
    }

    /**
     * Gets the heading 2 description style
     * 
     * @return description style
     */
    public DescriptionFontSetting getHeading2() {
        return this.heading2;
    }

    /**
     * Gets the heading 3 description style
     * 
     * @return description style
     */
    public DescriptionFontSetting getHeading3() {
        return this.heading3;
    }

    /**
     * Gets the heading 4 description style
     * 
     * @return description style
     */
    public DescriptionFontSetting getHeading4() {
        return this.heading4;
    }

    /**
     * Gets the heading 5 description style
     * 
     * @return description style
     */
    public DescriptionFontSetting getHeading5() {
        return this.heading5;
    }

    /**
     * Gets the heading 6 description style
     * 
     * @return description style
     */
    public DescriptionFontSetting getHeading6() {
        return this.heading6;
    }

    /**
     * Gets the anchor description style
     * 
     * @return description style
     */
    public DescriptionFontSetting getAnchor() {
        return this.anchor;
    }

    /**
     * Gets the anchor hover description style
     * 
     * @return description style
     */
    public DescriptionFontSetting getAnchorHover() {
        return this.anchorHover;
    }

    /**
     * Loads the ThemeDescription from a theme XML element
     * 
     * @param themeElement containing the theme and the description settings
     */
    public void load(final Element themeElement) {
        // getElementsByTagName searches all descendants rather than only direct children, and only
        // the first match is used; with no match, null is passed and the setting keeps its
        // built-in defaults. showSize is true for the normal and heading settings and false for
        // the two anchor settings.
        NodeList nl = themeElement.getElementsByTagName("normal");
        this.normal = new DescriptionFontSetting(Babel.getInstance().getString("ThemeTextPanel.normal"), "normal", //$NON-NLS-1$ //$NON-NLS-2$
            nl.getLength() > 0 ? (Element) nl.item(0) : null, true);
        nl = themeElement.getElementsByTagName("anchor");
        this.anchor = new DescriptionFontSetting(Babel.getInstance().getString("ThemeTextPanel.anchor"), "anchor", //$NON-NLS-1$ //$NON-NLS-2$
            nl.getLength() > 0 ? (Element) nl.item(0) : null, false);
        nl = themeElement.getElementsByTagName("anchor-hover");
        this.anchorHover = new DescriptionFontSetting(Babel.getInstance().getString("ThemeTextPanel.anchorHover"), "anchor-hover", //$NON-NLS-1$ //$NON-NLS-2$
            nl.getLength() > 0 ? (Element) nl.item(0) : null, false);
        nl = themeElement.getElementsByTagName("heading1");
        this.heading1 = new DescriptionFontSetting(Babel.getInstance().getString("ThemeTextPanel.heading1"), "heading1", //$NON-NLS-1$ //$NON-NLS-2$
            nl.getLength() > 0 ? (Element) nl.item(0) : null, true);
        nl = themeElement.getElementsByTagName("heading2");
        this.heading2 = new DescriptionFontSetting(Babel.getInstance().getString("ThemeTextPanel.heading2"), "heading2", //$NON-NLS-1$ //$NON-NLS-2$
            nl.getLength() > 0 ? (Element) nl.item(0) : null, true);
        nl = themeElement.getElementsByTagName("heading3");
        this.heading3 = new DescriptionFontSetting(Babel.getInstance().getString("ThemeTextPanel.heading3"), "heading3", //$NON-NLS-1$ //$NON-NLS-2$
            nl.getLength() > 0 ? (Element) nl.item(0) : null, true);
        nl = themeElement.getElementsByTagName("heading4");
        this.heading4 = new DescriptionFontSetting(Babel.getInstance().getString("ThemeTextPanel.heading4"), "heading4", //$NON-NLS-1$ //$NON-NLS-2$
            nl.getLength() > 0 ? (Element) nl.item(0) : null, true);
        nl = themeElement.getElementsByTagName("heading5");
        this.heading5 = new DescriptionFontSetting(Babel.getInstance().getString("ThemeTextPanel.heading5"), "heading5", //$NON-NLS-1$ //$NON-NLS-2$
            nl.getLength() > 0 ? (Element) nl.item(0) : null, true);
        nl = themeElement.getElementsByTagName("heading6");
        this.heading6 = new DescriptionFontSetting(Babel.getInstance().getString("ThemeTextPanel.heading6"), "heading6", //$NON-NLS-1$ //$NON-NLS-2$
            nl.getLength() > 0 ? (Element) nl.item(0) : null, true);
    }

    /**
     * Saves the theme description settings to an element
     * 
     * @param doc document owning the settings to be saved
     * @param themeElement element to write the settings to
     */
    public void save(Document doc, final Element themeElement) {
        // Each setting appends its own child element, so the children come out in the order
        // normal, anchor, anchor-hover, heading1 to heading6; saving twice into the same element
        // appends a second full set.
        this.normal.save(doc, themeElement);
        this.anchor.save(doc, themeElement);
        this.anchorHover.save(doc, themeElement);
        this.heading1.save(doc, themeElement);
        this.heading2.save(doc, themeElement);
        this.heading3.save(doc, themeElement);
        this.heading4.save(doc, themeElement);
        this.heading5.save(doc, themeElement);
        this.heading6.save(doc, themeElement);
    }

    /**
     * Copies the theme description font settings from theme text settings
     * 
     * @param other other theme text setting
     */
    public void copyFrom(ThemeText other) {
        // Every setting is rebuilt from the matching ThemeText setting through the value
        // constructor, which also overwrites the theme roller values that load may have written
        // for the same keys.
        this.normal = new DescriptionFontSetting(Babel.getInstance().getString("ThemeTextPanel.normal"), "normal", //$NON-NLS-1$ //$NON-NLS-2$
            other.getNormal().getFontName(), other.getNormal().getStyle(), other.getNormal().getSize(),
            other.getNormal().getTextColor(), true);
        this.anchor = new DescriptionFontSetting(Babel.getInstance().getString("ThemeTextPanel.anchor"), "anchor", //$NON-NLS-1$ //$NON-NLS-2$
            other.getAnchor().getFontName(), other.getAnchor().getStyle(), other.getAnchor().getSize(), other.getAnchor().getTextColor(),
            false);
        this.anchorHover = new DescriptionFontSetting(Babel.getInstance().getString("ThemeTextPanel.anchorHover"), "anchor-hover", //$NON-NLS-1$ //$NON-NLS-2$
            other.getAnchorHover().getFontName(), other.getAnchorHover().getStyle(), other.getAnchorHover().getSize(),
            other.getAnchorHover().getTextColor(), false);
        this.heading1 = new DescriptionFontSetting(Babel.getInstance().getString("ThemeTextPanel.heading1"), "heading1", //$NON-NLS-1$ //$NON-NLS-2$
            other.getHeading1().getFontName(), other.getHeading1().getStyle(), other.getHeading1().getSize(),
            other.getHeading1().getTextColor(), true);
        this.heading2 = new DescriptionFontSetting(Babel.getInstance().getString("ThemeTextPanel.heading2"), "heading2", //$NON-NLS-1$ //$NON-NLS-2$
            other.getHeading2().getFontName(), other.getHeading2().getStyle(), other.getHeading2().getSize(),
            other.getHeading2().getTextColor(), true);
        this.heading3 = new DescriptionFontSetting(Babel.getInstance().getString("ThemeTextPanel.heading3"), "heading3", //$NON-NLS-1$ //$NON-NLS-2$
            other.getHeading3().getFontName(), other.getHeading3().getStyle(), other.getHeading3().getSize(),
            other.getHeading3().getTextColor(), true);
        this.heading4 = new DescriptionFontSetting(Babel.getInstance().getString("ThemeTextPanel.heading4"), "heading4", //$NON-NLS-1$ //$NON-NLS-2$
            other.getHeading4().getFontName(), other.getHeading4().getStyle(), other.getHeading4().getSize(),
            other.getHeading4().getTextColor(), true);
        this.heading5 = new DescriptionFontSetting(Babel.getInstance().getString("ThemeTextPanel.heading5"), "heading5", //$NON-NLS-1$ //$NON-NLS-2$
            other.getHeading5().getFontName(), other.getHeading5().getStyle(), other.getHeading5().getSize(),
            other.getHeading5().getTextColor(), true);
        this.heading6 = new DescriptionFontSetting(Babel.getInstance().getString("ThemeTextPanel.heading6"), "heading6", //$NON-NLS-1$ //$NON-NLS-2$
            other.getHeading6().getFontName(), other.getHeading6().getStyle(), other.getHeading6().getSize(),
            other.getHeading6().getTextColor(), true);
    }

    /**
     * One font style for one kind of description text, kept in its fields and mirrored into the
     * enclosing theme part's theme roller values; as an inner class each instance is bound to the
     * ThemeDescription that created it and uses that instance's theme.
     */
    public class DescriptionFontSetting {

        private String title;
        /**
         * These defaults survive only when the element constructor gets a null element; the value
         * constructor and updateFromThemeRollerValues replace them.
         */
        private String fontName = "Verdana"; //$NON-NLS-1$
        private String style = "normal"; //$NON-NLS-1$
        private String size = "1.0em"; //$NON-NLS-1$
        private Color textColor = Color.BLACK;
        /**
         * The element key doubles as the XML tag name written by save and as the middle segment of
         * the four theme roller keys.
         */
        private final String elementKey;
        private final String fontNameKey;
        private final String fontStyleKey;
        private final String fontSizeKey;
        private final String textColorKey;
        /**
         * Only stored and reported through isShowSize; no code here acts on it.
         */
        private final boolean showSize;

        /**
         * Takes every value directly and pushes all four into the theme roller at once, the colour
         * as a hex string from Colors.toHexString. For example the key "heading2" yields the keys
         * description-theme.heading2.name, description-theme.heading2.style,
         * description-theme.heading2.size and description-theme.heading2.color.
         */
        public DescriptionFontSetting(final String title, final String key, final String fontName, final String style, final String size,
            final Color textColor, final boolean showSize) {
            this.title = title;
            this.elementKey = key;
            this.fontName = fontName;
            this.style = style;
            this.size = size;
            this.textColor = textColor;
            this.showSize = showSize;

            String baseKey = "description-theme." + key;
            this.fontNameKey = baseKey + ".name"; //$NON-NLS-1$
            this.fontStyleKey = baseKey + ".style"; //$NON-NLS-1$
            this.fontSizeKey = baseKey + ".size"; //$NON-NLS-1$
            this.textColorKey = baseKey + ".color"; //$NON-NLS-1$

            ThemeDescription.this.theme.setThemeRollerValue(this.fontNameKey, fontName);
            ThemeDescription.this.theme.setThemeRollerValue(this.fontStyleKey, style);
            ThemeDescription.this.theme.setThemeRollerValue(this.fontSizeKey, size);
            ThemeDescription.this.theme.setThemeRollerValue(this.textColorKey, Colors.toHexString(textColor));

        }

        /**
         * Title and key must be non-null, or a NullPointerException with the given message is
         * thrown. With an element, the raw attributes go into the theme roller first and the
         * fields are then filled by updateFromThemeRollerValues, so loading and later refreshes
         * use the same parsing path. With null, neither the theme roller nor the default fields
         * are touched.
         */
        public DescriptionFontSetting(final String title, final String key, final Element e, final boolean showSize) {
            super();
            this.title = Objects.requireNonNull(title, "title can not be null");
            this.elementKey = Objects.requireNonNull(key, "key can not be null");
            this.showSize = showSize;

            String baseKey = "description-theme." + key;
            this.fontNameKey = baseKey + ".name"; //$NON-NLS-1$
            this.fontStyleKey = baseKey + ".style"; //$NON-NLS-1$
            this.fontSizeKey = baseKey + ".size"; //$NON-NLS-1$
            this.textColorKey = baseKey + ".color"; //$NON-NLS-1$

            if (e != null) {
                String fontName = e.getAttribute("name"); //$NON-NLS-1$
                String style = e.getAttribute("style"); //$NON-NLS-1$
                String size = e.getAttribute("size"); //$NON-NLS-1$
                String textColor = e.getAttribute("color"); //$NON-NLS-1$

                // The attribute strings are stored unchanged, so a name such as
                // "Georgia,Arial,sans-serif" stays whole in the theme roller value even though the
                // fontName field is trimmed afterwards.
                ThemeDescription.this.theme.setThemeRollerValue(this.fontNameKey, fontName);
                ThemeDescription.this.theme.setThemeRollerValue(this.fontStyleKey, style);
                ThemeDescription.this.theme.setThemeRollerValue(this.fontSizeKey, size);
                ThemeDescription.this.theme.setThemeRollerValue(this.textColorKey, textColor);

                updateFromThemeRollerValues();
            }
        }

        /**
         * @return the showSize
         */
        public boolean isShowSize() {
            return this.showSize;
        }

        /**
         * @return the title
         */
        public String getTitle() {
            return this.title;
        }

        /**
         * @return the fontName
         */
        public String getFontName() {
            return this.fontName;
        }

        /**
         * @return the size
         */
        public String getSize() {
            return this.size;
        }

        /**
         * @return the style
         */
        public String getStyle() {
            return this.style;
        }

        /**
         * @return the textColor
         */
        public Color getTextColor() {
            return this.textColor;
        }

        /**
         * @param fontName the fontName to set
         */
        public void setFontName(String fontName) {
            // Each setter changes the field and its theme roller value together, so both stay the
            // same after any single change.
            this.fontName = fontName;
            ThemeDescription.this.theme.setThemeRollerValue(this.fontNameKey, fontName);
        }

        /**
         * @param size the size to set
         */
        public void setSize(String size) {
            this.size = size;
            ThemeDescription.this.theme.setThemeRollerValue(this.fontSizeKey, size);
        }

        /**
         * @param style the style to set
         */
        public void setStyle(String style) {
            this.style = style;
            ThemeDescription.this.theme.setThemeRollerValue(this.fontStyleKey, style);
        }

        /**
         * @param textColor the textColor to set
         */
        public void setTextColor(Color textColor) {
            this.textColor = textColor;
            // The colour goes into the theme roller as a hex string, the same form that
            // updateFromThemeRollerValues parses back with Colors.fromHexString.
            ThemeDescription.this.theme.setThemeRollerValue(this.textColorKey, Colors.toHexString(textColor));
        }

        public void save(Document doc, final Element themeElement) {
            Element e = doc.createElement(this.elementKey);
            // The stored name always gets Arial and sans-serif appended as fallbacks; "Georgia" is
            // saved as "Georgia,Arial,sans-serif", and a later load cuts it back to "Georgia" in
            // the field.
            e.setAttribute("name", this.fontName + ",Arial,sans-serif"); //$NON-NLS-1$
            e.setAttribute("style", this.style); //$NON-NLS-1$
            e.setAttribute("size", this.size); //$NON-NLS-1$
            e.setAttribute("color", Colors.toHexString(this.textColor)); //$NON-NLS-1$
            themeElement.appendChild(e);
        }

        /**
         * Overwrites all four fields from the current theme roller values, which lets changes made
         * directly to the theme roller show up here. The font name must not be null, because
         * contains is called on it.
         */
        public void updateFromThemeRollerValues() {
            this.fontName = ThemeDescription.this.theme.getThemeRollerValue(this.fontNameKey);
            // Only the text before the first comma is kept, so "Verdana,Arial,sans-serif" becomes
            // "Verdana", while a name without a comma is kept whole.
            if (this.fontName.contains(",")) { //$NON-NLS-1$
                this.fontName = this.fontName.substring(0, this.fontName.indexOf(",")); //$NON-NLS-1$
            }
            this.style = ThemeDescription.this.theme.getThemeRollerValue(this.fontStyleKey);
            // Style and size are taken as stored, with no parsing or checks, so any string in the
            // theme roller ends up in these fields.
            this.size = ThemeDescription.this.theme.getThemeRollerValue(this.fontSizeKey);
            // The colour must be in the hex form Colors.fromHexString accepts; the setters and the
            // value constructor write it in that form through Colors.toHexString.
            this.textColor = Colors.fromHexString(ThemeDescription.this.theme.getThemeRollerValue(this.textColorKey));
        }
    }
}
