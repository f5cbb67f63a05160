/*
 * Holds the theme settings of an HTML publish profile and moves them between a profile DOM
 * document and the running program. load reads the theme element: themeroller children go into a
 * string map, then ThemeText and ThemeDescription build their settings, and the text settings read
 * and write that same map through setThemeRollerValue. After that, single optional elements
 * override field defaults only when they are present. save rebuilds a fresh theme element from the
 * map and fields, and createFiles hands the last loaded or saved document to ThemeRoller. Keys
 * under general-page-theme never enter the map; they update the page colour fields and notify a
 * listener instead.
 */
package se.pelrabex.mt.publish.html.theme;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.mt.publish.html.profile.HTMLProfile;
import se.pelrabex.mt.publish.html.profile.ProfilePart;
import se.pelrabex.mt.publish.html.theme.themeroller.ThemeRoller;
import se.pelrabex.mt.tools.colors.Colors;

public class ThemePart implements ProfilePart {

   private PublishProfile mtProfile;
   private HTMLProfile htmlProfile;
   private Document profileDoc;
   /**
    * Flat key-to-text map of theme roller values. It is filled from themeroller children in load
    * and from text-theme keys set by ThemeText, and save writes it back except for its prefixed
    * keys.
    */
   private Map<String,String> themeRollerSettings = new HashMap<>();
   private SelectionHighlight selectionHighlight = new SelectionHighlight();
   private Color topPanelBackground = Color.WHITE;
   private Color modelBackground = Color.WHITE;
   private Color pageBackground = new Color(0xf3f3f3);
   private Color pageBorderColor = new Color(0xaaaaaa);
   private int pageMargin = 20;
   /**
    * Null unless loaded or set; save omits the favicon-name element while it is null.
    */
   private String faviconName;
   /**
    * Icon references are kept as strings, either in this icon: form or as a URL's external form
    * from a setter, and each getter resolves them through the HTML profile.
    */
   private String breakDownIcon = "icon:16/nav_down_green1.png";
   private boolean showBreakdownIcon = true;
   private String infoIcon = "icon:16/information.png";
   private boolean showInfoIcon = true;
   private String editIcon = "icon:16/pencil.png";
   private ThemeText themeText;
   private ThemeDescription themeDescription;
   private boolean drawShadows = true;

   public ThemePart(HTMLProfile htmlProfile) {
      this.htmlProfile = htmlProfile;
      themeText = new ThemeText(this);
      themeDescription = new ThemeDescription(this);
   }

   public HTMLProfile getHtmlProfile() {
      return htmlProfile;
   }

   public ThemeText getThemeText() {
      return themeText;
   }

   public ThemeDescription getThemeDescription() {
      return themeDescription;
   }

   public String getFaviconName() {
      return faviconName;
   }

   public void setFaviconName(String faviconName) {
      this.faviconName = faviconName;
   }

   public URL getBreakdownIcon() {
      return getHtmlProfile().getIconURL(breakDownIcon);
   }

   public void setBreakDownIcon(URL breakDownIcon) {
      this.breakDownIcon = breakDownIcon.toExternalForm();
   }

   public URL getEditIcon() {
      return getHtmlProfile().getIconURL(editIcon);
   }

   public void setEditIcon(URL editIcon) {
      this.editIcon = editIcon.toExternalForm();
   }

   public URL getInfoIcon() {
      return getHtmlProfile().getIconURL(infoIcon);
   }

   public void setInfoIcon(URL infoIcon) {
      this.infoIcon = infoIcon.toExternalForm();
   }

   public boolean isShowBreakdownIcon() {
      return showBreakdownIcon;
   }

   public void setShowBreakdownIcon(boolean showBreakdownIcon) {
      this.showBreakdownIcon = showBreakdownIcon;
   }

   public boolean isShowInfoIcon() {
      return showInfoIcon;
   }

   public void setShowInfoIcon(boolean showInfoIcon) {
      this.showInfoIcon = showInfoIcon;
   }

   public boolean isDrawShadows() {
      return drawShadows;
   }

   public void setDrawShadows(boolean shadows) {
      this.drawShadows = shadows;
   }

   /**
    * Returns null for keys never stored, which includes every general-page-theme key because
    * setThemeRollerValue routes those to fields.
    */
   public String getThemeRollerValue(String key) {
      return themeRollerSettings.get(key);
   }

   /**
    * Must be set before the first general-page-theme key arrives, because setThemeRollerValue
    * calls it for every such key.
    */
   private Consumer<String> generalPageListener;

   public void setGeneralPageListener(Consumer<String> listener) {
      this.generalPageListener = listener;
   }

   /**
    * Routes a setting by prefix. A general-page-theme key parses the value through
    * Colors.fromHexString into one of four colour fields and then notifies the listener, even for
    * an unmatched key under that prefix. Any other key is stored in the map, replacing an earlier
    * value. For example, ("text-theme.anchor.size", "1.1em") lands in the map, while
    * "general-page-theme.page-border-color" changes pageBorderColor and is never stored.
    */
   public void setThemeRollerValue(String key, String value) {
      if (key.startsWith("general-page-theme.")) {
         switch (key) {
            case "general-page-theme.top-background-color":
               topPanelBackground = Colors.fromHexString(value);
               break;
            case "general-page-theme.model-background-color":
               modelBackground = Colors.fromHexString(value);
               break;
            case "general-page-theme.page-background-color":
               pageBackground = Colors.fromHexString(value);
               break;
            case "general-page-theme.page-border-color":
               pageBorderColor = Colors.fromHexString(value);
               break;
         }
         generalPageListener.accept(key);
      } else {
         themeRollerSettings.put(key, value);
      }
   }

   /**
    * Returns the map's live key view, so later puts show up in it.
    */
   public Set<String> getThemeRollerKeys() {
      return themeRollerSettings.keySet();
   }

   public SelectionHighlight getSelectionHighlight() {
      return selectionHighlight;
   }

   public Color getModelBackground() {
      return modelBackground;
   }

   public void setModelBackground(Color modelBackground) {
      this.modelBackground = modelBackground;
   }

   public Color getTopPanelBackground() {
      return topPanelBackground;
   }

   public void setTopPanelBackground(Color topPanelBackground) {
      this.topPanelBackground = topPanelBackground;
   }

   public Color getPageBackground() {
      return pageBackground;
   }

   public void setPageBackground(Color pageBackground) {
      this.pageBackground = pageBackground;
   }

   public Color getPageBorderColor() {
      return pageBorderColor;
   }

   public void setPageBorderColor(Color pageBorderColor) {
      this.pageBorderColor = pageBorderColor;
   }

   public int getPageMargin() {
      return pageMargin;
   }

   public void setPageMargin(int pageMargin) {
      this.pageMargin = pageMargin;
   }

   /**
    * Expects doc to contain a theme element with a themeroller child, and uses the first of each.
    * Numbers are parsed without fallbacks, so a non-numeric page-margin or stroke-width throws
    * NumberFormatException. Tag lookups use getElementsByTagName, which searches all descendants
    * of theme in document order, not only direct children.
    */
   @Override
   public void load(PublishProfile mtProfile, Document doc, Document defaultProfile) {
      this.mtProfile = mtProfile;
      profileDoc = doc;

      Element theme = (Element) doc.getElementsByTagName("theme").item(0);
      Element e = (Element) theme.getElementsByTagName("themeroller").item(0);
      NodeList nl = e.getChildNodes();
      // Only element children count; the instanceof test skips the whitespace text nodes between
      // them. Element names become keys and text contents become values, so a later duplicate name
      // overwrites an earlier one.
      for (int i = 0; i < nl.getLength(); i++) {
         Node node = nl.item(i);
         if (node instanceof Element) {
            e = (Element) node;
            String key = e.getNodeName();
            String value = e.getTextContent();
            themeRollerSettings.put(key, value);
         }
      }

      // these two always stay white
      themeRollerSettings.put("borderColorHighlight", "ffffff");
      themeRollerSettings.put("bgColorHighlight", "ffffff");

      // Must run after the themeroller map is filled. The normal text setting reads ffDefault,
      // fwDefault, fsDefault and fcContent from the map while it is being constructed, and the
      // other text settings push their attributes into it.
      themeText.load(theme);

      NodeList descrElem = theme.getElementsByTagName("description-theme");
      // Without a description-theme element, the description settings start as a copy of the text
      // settings just loaded.
      if (descrElem.getLength() > 0) {
         themeDescription.load((Element)descrElem.item(0));
      } else {
         themeDescription.copyFrom(themeText);
      }
      
      // Each optional element below replaces its field only when present; otherwise the
      // constructor default, or the value from an earlier load, stays. Boolean.valueOf yields true
      // only for "true" in any letter case.
      nl = theme.getElementsByTagName("show-breakdown-icon");
      if (nl.getLength() > 0) {
         e = (Element) nl.item(0);
         showBreakdownIcon = Boolean.valueOf(e.getTextContent());
      }
      nl = theme.getElementsByTagName("breakdown-icon");
      if (nl.getLength() > 0) {
         e = (Element) nl.item(0);
         breakDownIcon = e.getTextContent();
      }

      nl = theme.getElementsByTagName("show-info-icon");
      if (nl.getLength() > 0) {
         e = (Element) nl.item(0);
         showInfoIcon = Boolean.valueOf(e.getTextContent());
      }
      nl = theme.getElementsByTagName("info-icon");
      if (nl.getLength() > 0) {
         e = (Element) nl.item(0);
         infoIcon = e.getTextContent();
      }
      nl = theme.getElementsByTagName("top-background-color");
      if (nl.getLength() > 0) {
         e = (Element) nl.item(0);
         // The stored hex text is prefixed with 0x before Colors.fromHexString parses it.
         setTopPanelBackground(Colors.fromHexString("0x" + e.getTextContent()));
      }
      nl = theme.getElementsByTagName("model-background-color");
      if (nl.getLength() > 0) {
         e = (Element) nl.item(0);
         setModelBackground(Colors.fromHexString("0x" + e.getTextContent()));
      }
      nl = theme.getElementsByTagName("page-background-color");
      if (nl.getLength() > 0) {
         e = (Element) nl.item(0);
         setPageBackground(Colors.fromHexString("0x" + e.getTextContent()));
      }
      nl = theme.getElementsByTagName("page-border-color");
      if (nl.getLength() > 0) {
         e = (Element) nl.item(0);
         setPageBorderColor(Colors.fromHexString("0x" + e.getTextContent()));
      }

      nl = theme.getElementsByTagName("page-margin");
      if (nl.getLength() > 0) {
         e = (Element) nl.item(0);
         setPageMargin(new Integer(e.getTextContent()));
      }

      // Inside selection-highlight, the stroke-width and stroke children are required because
      // their first items are dereferenced directly. A fill child switches filling on and then
      // needs angle, start-color and end-color. Without a fill child, filling is switched off,
      // which matches save writing fill only when it is on.
      nl = theme.getElementsByTagName("selection-highlight");
      if (nl.getLength() > 0) {
         e = (Element) nl.item(0);
         selectionHighlight.setStrokeWidth(new Integer(((Element) e.getElementsByTagName("stroke-width").item(0)).getTextContent()));
         String hex = "0x" + ((Element) e.getElementsByTagName("stroke").item(0)).getTextContent();
         selectionHighlight.setStrokeColor(Colors.fromHexString(hex));
         nl = e.getElementsByTagName("fill");
         if (nl.getLength() > 0) {
            e = (Element) nl.item(0);
            selectionHighlight.setFill(true);
            selectionHighlight.setFillAngle(new Integer(((Element) e.getElementsByTagName("angle").item(0)).getTextContent()));
            hex = "0x" + ((Element) e.getElementsByTagName("start-color").item(0)).getTextContent();
            selectionHighlight.setStartColor(Colors.fromHexString(hex));
            hex = "0x" + ((Element) e.getElementsByTagName("end-color").item(0)).getTextContent();
            selectionHighlight.setEndColor(Colors.fromHexString(hex));
         } else {
            selectionHighlight.setFill(false);
         }
      }
      nl = theme.getElementsByTagName("favicon-name");
      if (nl.getLength() > 0) {
         e = (Element) nl.item(0);
         faviconName = e.getTextContent();
      }
      nl = theme.getElementsByTagName("edit-icon");
      if (nl.getLength() > 0) {
         e = (Element) nl.item(0);
         editIcon = e.getTextContent();
      }
      nl = theme.getElementsByTagName("draw-shadows");
      if (nl.getLength() > 0) {
         e = (Element) nl.item(0);
         drawShadows = Boolean.parseBoolean(e.getTextContent());
      }
   }

   /**
    * Appends a new theme element to the document root on each call, so saving twice into one
    * document yields two theme elements. It also records doc as profileDoc for createFiles.
    */
   @Override
   public void save(MutablePublishProfile mtProfile, Document doc) {
      profileDoc = doc;
      Element root = doc.getDocumentElement();

      Element theme = doc.createElement("theme");
      root.appendChild(theme);
      Element themeRoller = doc.createElement("themeroller");
      theme.appendChild(themeRoller);

      Element e;
      // HashMap iteration order is unspecified, so the order of themeroller children can differ
      // between saves.
      for (Map.Entry<String, String> entry : themeRollerSettings.entrySet()) {
         String key = entry.getKey();
         // Keys with these three prefixes are kept out of themeroller; text-theme values reach the
         // file as attributes through themeText.save below.
         if (key.startsWith("text-theme.")) {
            // skip, stored further down
         } else if (key.startsWith("description-theme.")) {
            // skip
         } else if (key.startsWith("general-page-theme.")) {
            // skip
         } else {
            e = doc.createElement(key);
            e.setTextContent(entry.getValue());
            themeRoller.appendChild(e);
         }
      }
      themeText.save(doc, theme);
      
      // The description settings are written into their own element before it is attached, so load
      // finds them again under description-theme.
      Element descElem = doc.createElement("description-theme");
      themeDescription.save(doc, descElem);
      theme.appendChild(descElem);

      e = doc.createElement("show-breakdown-icon");
      e.setTextContent(showBreakdownIcon ? "true" : "false");
      theme.appendChild(e);

      e = doc.createElement("breakdown-icon");
      e.setTextContent(breakDownIcon);
      theme.appendChild(e);

      e = doc.createElement("show-info-icon");
      e.setTextContent(showInfoIcon ? "true" : "false");
      theme.appendChild(e);

      e = doc.createElement("info-icon");
      e.setTextContent(infoIcon);
      theme.appendChild(e);

      Element topColor = doc.createElement("top-background-color");
      theme.appendChild(topColor);
      topColor.setTextContent(Colors.toHexString(getTopPanelBackground()));

      Element modelColor = doc.createElement("model-background-color");
      theme.appendChild(modelColor);
      modelColor.setTextContent(Colors.toHexString(getModelBackground()));

      Element pageColor = doc.createElement("page-background-color");
      theme.appendChild(pageColor);
      pageColor.setTextContent(Colors.toHexString(getPageBackground()));

      Element borderColor = doc.createElement("page-border-color");
      theme.appendChild(borderColor);
      borderColor.setTextContent(Colors.toHexString(getPageBorderColor()));

      Element margin = doc.createElement("page-margin");
      theme.appendChild(margin);
      // Written as decimal text, which load parses back with new Integer.
      margin.setTextContent("" + getPageMargin());

      Element hl = doc.createElement("selection-highlight");
      theme.appendChild(hl);
      Element strokeWidth = doc.createElement("stroke-width");
      hl.appendChild(strokeWidth);
      strokeWidth.setTextContent("" + selectionHighlight.getStrokeWidth());
      Element strokeColor = doc.createElement("stroke");
      hl.appendChild(strokeColor);
      strokeColor.setTextContent(Colors.toHexString(selectionHighlight.getStrokeColor()));
      if (selectionHighlight.isFill()) {
         Element fill = doc.createElement("fill");
         hl.appendChild(fill);
         Element angle = doc.createElement("angle");
         fill.appendChild(angle);
         angle.setTextContent("" + selectionHighlight.getFillAngle());
         Element startColor = doc.createElement("start-color");
         fill.appendChild(startColor);
         startColor.setTextContent(Colors.toHexString(selectionHighlight.getStartColor()));
         Element endColor = doc.createElement("end-color");
         fill.appendChild(endColor);
         endColor.setTextContent(Colors.toHexString(selectionHighlight.getEndColor()));
      }

      // load leaves faviconName untouched when the element is absent, so a null name round-trips
      // as no element.
      if (faviconName != null) {
         Element favicon = doc.createElement("favicon-name");
         favicon.setTextContent(faviconName);
         theme.appendChild(favicon);
      }

      e = doc.createElement("edit-icon");
      e.setTextContent(editIcon);
      theme.appendChild(e);

      e = doc.createElement("draw-shadows");
      e.setTextContent(Boolean.toString(drawShadows));
      theme.appendChild(e);
   }

   /**
    * Uses the document from the last load or save; before either call, profileDoc is null.
    */
   public void createFiles(File target) throws IOException {
      new ThemeRoller().createJQueryTheme(profileDoc, target);
   }

   /**
    * Mutable stroke and gradient-fill settings for the selection highlight. The defaults are
    * stroke width 2 and fill enabled at angle 90 between the two given colours.
    */
   public static class SelectionHighlight {

      private int strokeWidth = 2;
      /**
       * 00 is an octal literal for 0, so the default stroke colour is RGB 0, black.
       */
      private Color strokeColor = new Color(00);
      private boolean fill = true;
      private int fillAngle = 90;
      private Color startColor = new Color(0xa0bb42);
      private Color endColor = new Color(0xbcd954);

      public SelectionHighlight() {
      }

      public Color getEndColor() {
         return endColor;
      }

      public void setEndColor(Color endColor) {
         this.endColor = endColor;
      }

      public boolean isFill() {
         return fill;
      }

      public void setFill(boolean fill) {
         this.fill = fill;
      }

      public int getFillAngle() {
         return fillAngle;
      }

      public void setFillAngle(int fillAngle) {
         this.fillAngle = fillAngle;
      }

      public Color getStartColor() {
         return startColor;
      }

      public void setStartColor(Color startColor) {
         this.startColor = startColor;
      }

      public Color getStrokeColor() {
         return strokeColor;
      }

      public void setStrokeColor(Color strokeColor) {
         this.strokeColor = strokeColor;
      }

      public int getStrokeWidth() {
         return strokeWidth;
      }

      public void setStrokeWidth(int strokeWidth) {
         this.strokeWidth = strokeWidth;
      }
   }
}
