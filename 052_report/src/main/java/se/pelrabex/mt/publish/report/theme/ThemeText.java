/*
 * Holds the font settings for seven text roles of a report theme: normal text, four heading
 * levels, header and footer. load builds each FontSetting from the child element named after its
 * role, with a localized title and description looked up through Babel. save writes each setting
 * back as a child of the theme element in a fixed order. All getters return null until load has
 * run, and save needs load first for the same reason.
 */
package se.pelrabex.mt.publish.report.theme;

import java.awt.Color;
import java.awt.Font;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import se.pelrabex.mt.publish.report.Babel;
import se.pelrabex.mt.tools.colors.Colors;

public class ThemeText {

	private ThemePart theme;

    private FontSetting normal;

    private FontSetting heading1;

    private FontSetting heading2;

    private FontSetting heading3;

    private FontSetting heading4;

    private FontSetting header;

    private FontSetting footer;
    
    public ThemeText(ThemePart theme) {
    	this.theme = theme;
    }
        
    public FontSetting getNormal() {
		return normal;
	}
    public FontSetting getHeading1() {
		return heading1;
	}
    public FontSetting getHeading2() {
		return heading2;
	}
    public FontSetting getHeading3() {
		return heading3;
	}
    public FontSetting getHeading4() {
    	return heading4;
	}
    public FontSetting getHeader() {
		return header;
	}
    public FontSetting getFooter() {
		return footer;
	}
    
    /**
     * Each role uses the first descendant element with its tag name, or null when there is none,
     * in which case that FontSetting keeps its built-in defaults.
     */
    public void load(Element themeElement) {
    	// normal
    	NodeList nl = themeElement.getElementsByTagName("normal");
    	normal = new FontSetting(Babel.getInstance().getString("ThemeTextPanel.normal"), 
        		Babel.getInstance().getString("ThemeTextPanel.normalDescription"), "normal", 
        		(nl.getLength()>0)?(Element)nl.item(0):null, true);
    	// heading1
    	nl = themeElement.getElementsByTagName("heading1");
    	heading1 = new FontSetting(Babel.getInstance().getString("ThemeTextPanel.heading1"), 
        		Babel.getInstance().getString("ThemeTextPanel.heading1Description"), "heading1", 
        		(nl.getLength()>0)?(Element)nl.item(0):null, true);
    	// heading2
    	nl = themeElement.getElementsByTagName("heading2");
    	heading2 = new FontSetting(Babel.getInstance().getString("ThemeTextPanel.heading2"), 
        		Babel.getInstance().getString("ThemeTextPanel.heading2Description"), "heading2", 
        		(nl.getLength()>0)?(Element)nl.item(0):null, true);
    	// heading3
    	nl = themeElement.getElementsByTagName("heading3");
    	heading3 = new FontSetting(Babel.getInstance().getString("ThemeTextPanel.heading3"), 
        		Babel.getInstance().getString("ThemeTextPanel.heading3Description"), "heading3", 
        		(nl.getLength()>0)?(Element)nl.item(0):null, true);
    	// heading4
    	nl = themeElement.getElementsByTagName("heading4");
    	heading4 = new FontSetting(Babel.getInstance().getString("ThemeTextPanel.heading4"), 
        		Babel.getInstance().getString("ThemeTextPanel.heading4Description"), "heading4", 
        		(nl.getLength()>0)?(Element)nl.item(0):null, true);
    	// header
    	nl = themeElement.getElementsByTagName("header");
    	header = new FontSetting(Babel.getInstance().getString("ThemeTextPanel.header"), 
        		Babel.getInstance().getString("ThemeTextPanel.headerDescription"), "header", 
        		(nl.getLength()>0)?(Element)nl.item(0):null, true);
    	// footer
    	nl = themeElement.getElementsByTagName("footer");
    	footer = new FontSetting(Babel.getInstance().getString("ThemeTextPanel.footer"), 
        		Babel.getInstance().getString("ThemeTextPanel.footerDescription"), "footer", 
        		(nl.getLength()>0)?(Element)nl.item(0):null, true);
    }
    
	/**
	 * Appends new children without clearing old ones; the element names written here are the same
	 * keys that load searches for, so a saved theme reloads role by role.
	 */
	public void save(Element themeElement) {
		normal.save(themeElement);
		heading1.save(themeElement);
		heading2.save(themeElement);
		heading3.save(themeElement);
		heading4.save(themeElement);
		header.save(themeElement);
		footer.save(themeElement);
	}
	
    /**
     * One role's font: a fixed title, description and key, plus an editable family, style, size
     * and color. The style is an AWT Font style bitmask; for example, Font.BOLD | Font.ITALIC is
     * 3.
     */
    public static class FontSetting {
    
        private final String title;
        private final String key;
        private final String description;
        private String fontName = "Verdana";
        private int style = Font.PLAIN;
		private int size = 12;
        private Color color = Color.BLACK;
        
        /**
         * With no element the defaults stand: Verdana, plain, 12 and black. With an element, all
         * four attributes must be present, because getAttribute returns an empty string for a
         * missing one and Integer.parseInt then throws NumberFormatException.
         */
        public FontSetting(String title, String description, String key, Element e, boolean showSize) {
        	this.title = title;
        	this.key = key;
            this.description = description;
            if (e!=null) {
	            fontName = e.getAttribute("name");
	            // keep only the first family of the stored font list
	            int comma = fontName.indexOf(",");
	            // Undoes the fallback list that save adds, so Georgia,Arial,sans-serif comes back
	            // as Georgia; a name without a comma is kept whole.
	            if (comma >= 0) {
	            	fontName = fontName.substring(0, comma);
	            }
	            style = Integer.parseInt(e.getAttribute("style"));
	            size = Integer.parseInt(e.getAttribute("size"));
	            color = Colors.fromHexString(e.getAttribute("color"));
            }
        }
    
        public String getTitle() {
        	return title;
        }
        
        public String getDescription() {
        	return description;
        }

        public String getFontName() {
        	return fontName;
        }
        
        public int getSize() {
        	return size;
        }
        
        public int getStyle() {
        	return style;
        }
        
        public Color getColor() {
        	return color;
        }
        
        public void setFontName(String fontName) {
            this.fontName = fontName;
        }
    
        public void setSize(int size) {
        	this.size = size;
        }
    
        public void setStyle(int style) {
            this.style = style;
        }
    
        public void setColor(Color textColor) {
            this.color= textColor;
        }
            
        /**
         * Writes the family followed by Arial and sans-serif as fallbacks; the title and
         * description are not stored, because load fetches them from Babel again.
         */
        public void save(Element themeElement) {
        	Element e = themeElement.getOwnerDocument().createElement(key);
        	e.setAttribute("name", fontName + ",Arial,sans-serif");
        	e.setAttribute("style", Integer.toString(style));
        	e.setAttribute("size", Integer.toString(size));
        	e.setAttribute("color", Colors.toHexString(color));
        	themeElement.appendChild(e);
        }
    }
}
