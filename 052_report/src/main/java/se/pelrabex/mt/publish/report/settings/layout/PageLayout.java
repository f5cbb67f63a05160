/*
 * Holds the page setup of a report: paper size and orientation, four margins, and header and
 * footer heights with flags for whether each is used. Every setter swaps in the new value and
 * reports it to registered PropertyChangeListeners under the field's own name. load and save move
 * the whole set to and from child elements of one XML element without firing events. The
 * PaperSizeService supplies the list of standard sizes, used both for the A4 default and for
 * matching a stored name on load, and it builds sizes from a name, width and height for custom
 * sizes.
 */
package se.pelrabex.mt.publish.report.settings.layout;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import se.pelrabex.mt.measurement.Length;
import se.pelrabex.mt.measurement.PaperOrientation;
import se.pelrabex.mt.measurement.PaperSize;
import se.pelrabex.mt.measurement.PaperSizeService;

public class PageLayout {

	private LayoutsPart layoutsPart;
	/**
	 * Bound to this instance, so each event names this layout as its source; PropertyChangeSupport
	 * fires nothing when the old and new values are equal and non-null, so setting the same value
	 * twice notifies listeners only once.
	 */
	private PropertyChangeSupport pcs = new PropertyChangeSupport(this);

	private boolean useHeader = false;
	private boolean useFooter = false;
	private boolean useStandardPaperSize = true;
	
	private Length header = null;
	private Length footer = null;
	
	private Length marginLeft;
	private Length marginRight;
	private Length marginTop;
	private Length marginBottom;
	
	private PaperSize paperSize;
	private PaperOrientation orientation = PaperOrientation.PORTRAIT;

	private final PaperSizeService pss;
	
	/**
	 * Starts from a 2cm header and footer, 2,5cm margins, portrait orientation, both use flags off
	 * and standard sizing on. It then picks the service's size named A4, falling back to the first
	 * size the service lists when no size has that name.
	 */
	public PageLayout(PaperSizeService pss, LayoutsPart layoutsPart) {
		this.layoutsPart = layoutsPart;
		this.pss = pss;
		
		header = new Length("2cm");
		footer = new Length("2cm");
			
		marginLeft = new Length("2,5cm");
		marginTop = new Length("2,5cm");
		marginRight = new Length("2,5cm");
		marginBottom = new Length("2,5cm");
		for (PaperSize size : pss.getSizes()) {
			if ("A4".equals(size.getName())) {
				paperSize = size;
				break;
			}
		}
		if (paperSize==null) {
			paperSize = pss.getSizes().get(0);
		}
    }
	
	/**
	 * Copies every setting field but shares the same Length and PaperSize objects instead of
	 * cloning them; the copy gets its own PropertyChangeSupport from the field initializer, so
	 * listeners on the source are not carried over.
	 */
	public PageLayout(PageLayout other) {
		this.useHeader = other.useHeader;
		this.useFooter = other.useFooter;
		this.useStandardPaperSize = other.useStandardPaperSize;
		this.header = other.header;
		this.footer = other.footer;
		this.marginLeft = other.marginLeft;
		this.marginRight = other.marginRight;
		this.marginTop = other.marginTop;
		this.marginBottom = other.marginBottom;
		this.paperSize = other.paperSize;
		this.orientation = other.orientation;
		this.pss = other.pss;
    }
	
    public void addPropertyChangeListener(PropertyChangeListener pcl) {
		pcs.addPropertyChangeListener(pcl);
	}
	
	public void removePropertyChangeListener(PropertyChangeListener pcl) {
		pcs.removePropertyChangeListener(pcl);
	}
	
	public LayoutsPart getLayoutsPart() {
		return layoutsPart;
	}
	
	public void setUseStandardPaperSize(boolean newValue) {
		boolean oldValue = useStandardPaperSize;
		useStandardPaperSize = newValue;
		pcs.firePropertyChange("useStandardPaperSize", oldValue, newValue);
	}

	public boolean isUseStandardPaperSize() {
		return useStandardPaperSize;
	}
	
	public void setPaperSize(PaperSize newSize) {
		PaperSize oldSize = paperSize;
		paperSize = newSize;
		pcs.firePropertyChange("paperSize", oldSize, newSize);
	}
	
	/**
	 * Wraps the dimensions in a size named Custom built by the service, then routes it through the
	 * single-argument setter so listeners see a paperSize event; useStandardPaperSize is left as
	 * it is.
	 */
	public void setPaperSize(Length width, Length height) {
		setPaperSize(pss.createSize("Custom", width, height));
	}

	public PaperSize getPaperSize() {
		return paperSize;
	}

	public void setUseHeader(boolean newValue) {
		boolean oldValue = useHeader;
		useHeader = newValue;
		pcs.firePropertyChange("useHeader", oldValue, newValue);
	}
	
	public boolean isUseHeader() {
		return useHeader;
	}

	public void setUseFooter(boolean newValue) {
		boolean oldValue = useFooter;
		useFooter = newValue;
		pcs.firePropertyChange("useFooter", oldValue, newValue);
	}
	
	public boolean isUseFooter() {
		return useFooter;
	}

	public void setHeader(Length newValue) {
		Length oldValue = header;
		header = newValue;
		pcs.firePropertyChange("header", oldValue, newValue);
	}
	
	public Length getHeader() {
		return header;
	}

	public void setMarginLeft(Length newValue) {
		Length oldValue = marginLeft;
		marginLeft = newValue;
		pcs.firePropertyChange("marginLeft", oldValue, newValue);
	}
	
	public Length getMarginLeft() {
		return marginLeft;
	}

	public void setMarginRight(Length newValue) {
		Length oldValue = marginRight;
		marginRight = newValue;
		pcs.firePropertyChange("marginRight", oldValue, newValue);
	}
	
	public Length getMarginRight() {
		return marginRight;
	}

	public void setMarginTop(Length newValue) {
		Length oldValue = marginTop;
		marginTop = newValue;
		pcs.firePropertyChange("marginTop", oldValue, newValue);
	}
	
	public Length getMarginTop() {
		return marginTop;
	}

	public void setMarginBottom(Length newValue) {
		Length oldValue = marginBottom;
		marginBottom = newValue;
		pcs.firePropertyChange("marginBottom", oldValue, newValue);
	}
	
	public Length getMarginBottom() {
		return marginBottom;
	}

	public void setFooter(Length newValue) {
		Length oldValud = footer;
		footer = newValue;
		pcs.firePropertyChange("footer", oldValud, newValue);
	}
	
	public Length getFooter() {
		return footer;
	}
	
	public void setOrientation(PaperOrientation newValue) {
		PaperOrientation oldValue = orientation;
		orientation = newValue;
		pcs.firePropertyChange("orientation", oldValue, newValue);
	}

	public PaperOrientation getOrientation() {
		return orientation;
	}
	
	/**
	 * Overwrites every field directly from the element, so no change events fire. A missing child
	 * falls back to the default given here, which makes useHeader and useFooter true when they are
	 * absent. The orientation text must be an exact enum constant name, because valueOf throws
	 * IllegalArgumentException otherwise.
	 */
	public void load(Element layoutsElement) {
		header = new Length(readString(layoutsElement, "header", "2cm"));
		footer = new Length(readString(layoutsElement, "footer", "2cm"));
		
		marginLeft = new Length(readString(layoutsElement, "marginLeft", "2,5cm"));
		marginRight = new Length(readString(layoutsElement, "marginRight", "2,5cm"));
		marginTop = new Length(readString(layoutsElement, "marginTop", "2,5cm"));
		marginBottom = new Length(readString(layoutsElement, "marginBottom", "2,5cm"));
		orientation = PaperOrientation.valueOf(readString(layoutsElement, "orientation", "PORTRAIT"));
		useHeader = readBoolean(layoutsElement, "useHeader", true);
		useFooter = readBoolean(layoutsElement, "useFooter", true);
		useStandardPaperSize = readBoolean(layoutsElement, "useStandardPaperSize", true);
		
		Length paperSizeWidth = new Length(readString(layoutsElement, "paperSizeWidth", "210mm"));
		Length paperSizeHeight = new Length(readString(layoutsElement, "paperSizeHeight", "297mm"));
		String paperSizeName = readString(layoutsElement, "paperSizeName", "A4");
		// With standard sizing, the stored name is looked up among the service's sizes and the
		// stored width and height are ignored; if no size has that name, paperSize keeps its
		// earlier value, such as A4 from the constructor. Otherwise a size is built from the
		// stored name and dimensions.
		if (useStandardPaperSize) {
			for (PaperSize size : pss.getSizes()) {
				if (paperSizeName.equals(size.getName())) {
					paperSize = size;
					break;
				}
			}
		} else {
			paperSize = pss.createSize(paperSizeName, paperSizeWidth, paperSizeHeight);
		}
	}
	
	/**
	 * Appends one child per setting and never removes existing ones, so saving twice into the same
	 * element leaves duplicates, and readString picks up the first of each. Width, height and name
	 * are all written so that load can rebuild the size whichever way the flag points.
	 */
	public void save(Document doc, Element layoutsElement) {
		appendString(doc, layoutsElement, "header", header.toCanonicalString());
		appendString(doc, layoutsElement, "footer", footer.toCanonicalString());
		appendString(doc, layoutsElement, "marginLeft", marginLeft.toCanonicalString());
		appendString(doc, layoutsElement, "marginRight", marginRight.toCanonicalString());
		appendString(doc, layoutsElement, "marginTop", marginTop.toCanonicalString());
		appendString(doc, layoutsElement, "marginBottom", marginBottom.toCanonicalString());
		appendString(doc, layoutsElement, "paperSizeWidth", paperSize.getWidth().toCanonicalString());
		appendString(doc, layoutsElement, "paperSizeHeight", paperSize.getHeight().toCanonicalString());
		appendString(doc, layoutsElement, "paperSizeName", paperSize.getName());
		appendString(doc, layoutsElement, "orientation", orientation.name());
		appendBoolean(doc, layoutsElement, "useHeader", useHeader);
		appendBoolean(doc, layoutsElement, "useFooter", useFooter);
		appendBoolean(doc, layoutsElement, "useStandardPaperSize", useStandardPaperSize);
	}

	/**
	 * getElementsByTagName searches all descendants, not only direct children, and the first match
	 * in document order wins.
	 */
	private String readString(Element parent, String tagName, String def) {
		NodeList nl = parent.getElementsByTagName(tagName);
		if (nl.getLength()==0) {
			return def;
		}
		Element e = (Element)nl.item(0);
		return e.getTextContent();
	}
	
	private boolean readBoolean(Element parent, String tagName, boolean defaultValue) {
		NodeList nl = parent.getElementsByTagName(tagName);
		if (nl.getLength()==0) {
			return defaultValue;
		}
		Element e = (Element)nl.item(0);
		// new Boolean(String) gives true only for "true" in any letter case, so any other text,
		// including empty text, reads as false.
		return new Boolean(e.getTextContent());
	}
	
	private void appendBoolean(Document doc, Element parent, String tagName, boolean value) {
		Element e = doc.createElement(tagName);
		e.setTextContent(""+value);
		parent.appendChild(e);
	}
	
	private int readInt(Element parent, String tagName, int defaultValue) {
		NodeList nl = parent.getElementsByTagName(tagName);
		if (nl.getLength()==0) {
			return defaultValue;
		}
		Element e = (Element)nl.item(0);
		// Non-numeric text makes new Integer throw NumberFormatException rather than fall back to
		// the default.
		return new Integer(e.getTextContent());
	}
	
	private void appendInt(Document doc, Element parent, String tagName, int value) {
		Element e = doc.createElement(tagName);
		e.setTextContent(""+value);
		parent.appendChild(e);
	}
	
	private void appendString(Document doc, Element parent, String tagName, String value) {
		Element e = doc.createElement(tagName);
		e.setTextContent(value);
		parent.appendChild(e);
	}	
}
