/*
 * Keeps the font settings for eleven kinds of page text (normal, anchor, anchor hover, six heading
 * levels, menu text and menu hover) in step with the owning ThemePart's themeroller map. load
 * builds every setting from the theme element. Each setter updates its field and writes the
 * matching map key, so field and map change together. The normal setting is tied to plain
 * themeroller keys and is saved only through that map, while save writes the other ten as elements
 * with attributes.
 */
package se.pelrabex.mt.publish.html.theme;

import java.awt.Color;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import se.pelrabex.mt.publish.html.Babel;
import se.pelrabex.mt.tools.colors.Colors;

public class ThemeText {

   private ThemePart theme;
   private TextFontSetting normal;
   private TextFontSetting anchor;
   private TextFontSetting anchorHover;
   private TextFontSetting heading1;
   private TextFontSetting heading2;
   private TextFontSetting heading3;
   private TextFontSetting heading4;
   private TextFontSetting heading5;
   private TextFontSetting heading6;
   private TextFontSetting menuText;
   private TextFontSetting menuHover;

   public ThemeText(ThemePart theme) {
      this.theme = theme;
   }

   public TextFontSetting getNormal() {
      return normal;
   }

   public TextFontSetting getHeading1() {
      return heading1;
   }

   public TextFontSetting getHeading2() {
      return heading2;
   }

   public TextFontSetting getHeading3() {
      return heading3;
   }

   public TextFontSetting getHeading4() {
      return heading4;
   }

   public TextFontSetting getHeading5() {
      return heading5;
   }

   public TextFontSetting getHeading6() {
      return heading6;
   }

   public TextFontSetting getAnchor() {
      return anchor;
   }

   public TextFontSetting getAnchorHover() {
      return anchorHover;
   }

   public TextFontSetting getMenuText() {
      return menuText;
   }

   public TextFontSetting getMenuHover() {
      return menuHover;
   }

   /**
    * Replaces all eleven settings on each call. The themeroller map must already hold the four
    * normal keys, because that constructor reads them at once. The heading and menu settings
    * report showSize true, and the two anchor settings report false.
    */
   public void load(Element themeElement) {
      normal = new TextFontSetting(Babel.getInstance().getString("ThemeTextPanel.normal"), "ffDefault", "fwDefault", "fsDefault", "fcContent");
      NodeList nl = themeElement.getElementsByTagName("anchor");
      anchor = new TextFontSetting(Babel.getInstance().getString("ThemeTextPanel.anchor"), "anchor",
              nl.getLength() > 0 ? (Element) nl.item(0) : null, false);
      nl = themeElement.getElementsByTagName("anchor-hover");
      anchorHover = new TextFontSetting(Babel.getInstance().getString("ThemeTextPanel.anchorHover"), "anchor-hover",
              nl.getLength() > 0 ? (Element) nl.item(0) : null, false);
      nl = themeElement.getElementsByTagName("heading1");
      heading1 = new TextFontSetting(Babel.getInstance().getString("ThemeTextPanel.heading1"), "heading1",
              nl.getLength() > 0 ? (Element) nl.item(0) : null, true);
      nl = themeElement.getElementsByTagName("heading2");
      heading2 = new TextFontSetting(Babel.getInstance().getString("ThemeTextPanel.heading2"), "heading2",
              nl.getLength() > 0 ? (Element) nl.item(0) : null, true);
      nl = themeElement.getElementsByTagName("heading3");
      heading3 = new TextFontSetting(Babel.getInstance().getString("ThemeTextPanel.heading3"), "heading3",
              nl.getLength() > 0 ? (Element) nl.item(0) : null, true);
      nl = themeElement.getElementsByTagName("heading4");
      heading4 = new TextFontSetting(Babel.getInstance().getString("ThemeTextPanel.heading4"), "heading4",
              nl.getLength() > 0 ? (Element) nl.item(0) : null, true);
      nl = themeElement.getElementsByTagName("heading5");
      heading5 = new TextFontSetting(Babel.getInstance().getString("ThemeTextPanel.heading5"), "heading5",
              nl.getLength() > 0 ? (Element) nl.item(0) : null, true);
      nl = themeElement.getElementsByTagName("heading6");
      heading6 = new TextFontSetting(Babel.getInstance().getString("ThemeTextPanel.heading6"), "heading6",
              nl.getLength() > 0 ? (Element) nl.item(0) : null, true);
      // menu-text falls back to the anchor element, and menu-hover falls back to the menu-text
      // element, not to anchor. Example: with only anchor present, menuText copies anchor's
      // attributes under its own text-theme.menu-text keys, while menuHover finds neither tag and
      // keeps the constructor defaults.
      nl = themeElement.getElementsByTagName("menu-text");
      if (nl.getLength() == 0) {
         nl = themeElement.getElementsByTagName("anchor");
      }
      menuText = new TextFontSetting(Babel.getInstance().getString("ThemeTextPanel.menuText"), "menu-text",
              nl.getLength() > 0 ? (Element) nl.item(0) : null, true);
      nl = themeElement.getElementsByTagName("menu-hover");
      if (nl.getLength() == 0) {
         nl = themeElement.getElementsByTagName("menu-text");
      }
      menuHover = new TextFontSetting(Babel.getInstance().getString("ThemeTextPanel.menuHover"), "menu-hover",
              nl.getLength() > 0 ? (Element) nl.item(0) : null, true);
   }

   /**
    * normal is left out, because its values are stored through the themeroller map instead. The
    * elements are appended in this fixed order.
    */
   public void save(Document doc, Element themeElement) {
      anchor.save(doc, themeElement);
      anchorHover.save(doc, themeElement);
      heading1.save(doc, themeElement);
      heading2.save(doc, themeElement);
      heading3.save(doc, themeElement);
      heading4.save(doc, themeElement);
      heading5.save(doc, themeElement);
      heading6.save(doc, themeElement);
      menuText.save(doc, themeElement);
      menuHover.save(doc, themeElement);
   }

   /**
    * An inner class, so each setting can reach the enclosing ThemeText's ThemePart. A setting
    * either reads given themeroller keys directly (themeSetting true, never saved as an element)
    * or derives the keys text-theme.<key>.name, .style, .size and .color and saves as an element
    * named key.
    */
   public class TextFontSetting {

      private String title;
      private String fontName = "Verdana";
      private String style = "normal";
      private String size = "1.0em";
      private Color textColor = Color.BLACK;
      private final boolean themeSetting;
      private final String elementKey;
      private final String fontNameKey;
      private final String fontStyleKey;
      private final String fontSizeKey;
      private final String textColorKey;
      private final boolean showSize;

      /**
       * Reads the map immediately; if the font name key is missing, fontName becomes null and the
       * contains call throws.
       */
      public TextFontSetting(String title, String fontNameKey, String fontStyleKey, String fontSizeKey, String textColorKey) {
         this.title = title;
         this.themeSetting = true;
         this.fontNameKey = fontNameKey;
         this.fontStyleKey = fontStyleKey;
         this.fontSizeKey = fontSizeKey;
         this.textColorKey = textColorKey;
         this.elementKey = null;
         this.showSize = true;
         updateFromThemeRollerValues();
      }

      /**
       * With no element, the field defaults stay and no map entries are written, so
       * getThemeRollerValue returns null for these keys until a setter runs. With an element, each
       * attribute is copied into the map, and getAttribute gives an empty string for a missing
       * one. The fields are then read back from the map.
       */
      public TextFontSetting(String title, String key, Element e, boolean showSize) {
         this.title = title;
         themeSetting = false;
         elementKey = key;
         this.showSize = showSize;
         String baseKey = "text-theme." + key;
         fontNameKey = baseKey + ".name";
         fontStyleKey = baseKey + ".style";
         fontSizeKey = baseKey + ".size";
         textColorKey = baseKey + ".color";
         if (e != null) {
            String fontFace = e.getAttribute("name");
            String fontWeight = e.getAttribute("style");
            String fontSize = e.getAttribute("size");
            String fontColor = e.getAttribute("color");
            theme.setThemeRollerValue(fontNameKey, fontFace);
            theme.setThemeRollerValue(fontStyleKey, fontWeight);
            theme.setThemeRollerValue(fontSizeKey, fontSize);
            theme.setThemeRollerValue(textColorKey, fontColor);
            updateFromThemeRollerValues();
         }
      }

      public boolean isShowSize() {
         return showSize;
      }

      public String getTitle() {
         return title;
      }

      public String getFontName() {
         return fontName;
      }

      public String getSize() {
         return size;
      }

      public String getStyle() {
         return style;
      }

      public Color getTextColor() {
         return textColor;
      }

      /**
       * The map value gets the ,Arial,sans-serif fallback list, while the field keeps the bare
       * name. updateFromThemeRollerValues strips everything from the first comma on, so Georgia
       * becomes Georgia,Arial,sans-serif in the map and Georgia again on reload.
       */
      public void setFontName(String fontName) {
         this.fontName = fontName;
         theme.setThemeRollerValue(fontNameKey, fontName + ",Arial,sans-serif");
      }

      public void setSize(String size) {
         this.size = size;
         theme.setThemeRollerValue(fontSizeKey, size);
      }

      public void setStyle(String style) {
         this.style = style;
         theme.setThemeRollerValue(fontStyleKey, style);
      }

      public void setTextColor(Color textColor) {
         this.textColor = textColor;
         theme.setThemeRollerValue(textColorKey, Colors.toHexString(textColor));
      }

      /**
       * Writes the name with the same fallback list the setter stores. On load, the full list goes
       * to the map and the field gets the bare name.
       */
      public void save(Document doc, Element themeElement) {
         if (!themeSetting) {
            Element e = doc.createElement(elementKey);
            e.setAttribute("name", fontName + ",Arial,sans-serif");
            e.setAttribute("style", style);
            e.setAttribute("size", size);
            e.setAttribute("color", Colors.toHexString(textColor));
            themeElement.appendChild(e);
         }
      }

      /**
       * Overwrites all four fields from the map; style and size are taken as stored, with no
       * defaults for missing keys.
       */
      public void updateFromThemeRollerValues() {
         fontName = theme.getThemeRollerValue(fontNameKey);
         if (fontName.contains(",")) {
            fontName = fontName.substring(0, fontName.indexOf(","));
         }
         style = theme.getThemeRollerValue(fontStyleKey);
         size = theme.getThemeRollerValue(fontSizeKey);
         textColor = Colors.fromHexString(theme.getThemeRollerValue(textColorKey));
      }
   }
}
