/*
 * Holds four on/off report options and keeps them in step with an XML element. load reads each
 * option from a child element named after it, and save appends one such child per option. Each
 * setter reports the change to registered listeners. The field defaults match the fallbacks load
 * uses when a child is absent, so a fresh object and one loaded from an element without those
 * children agree. The owning LayoutsPart is only stored and handed back.
 */
package se.pelrabex.mt.publish.report.settings.layout;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FunctionsLayout {

    private final LayoutsPart layoutsPart;
    /**
     * Listeners receive the setter's property name with old and new value; PropertyChangeSupport
     * sends no event when the two are equal, so setting a flag to its current value notifies no
     * one.
     */
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    private boolean useModelPrefix = true;
    private boolean useObjectPrefix = true;
    private boolean useDocumentPrefix = true;
    private boolean useModelsAttachment = false;

    public FunctionsLayout(LayoutsPart layoutsPart) {
        this.layoutsPart = layoutsPart;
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

    /**
     * Every option is overwritten by direct assignment, so earlier values do not survive a load
     * and no change events are fired.
     */
    public void load(Element layoutsElement) {
        useModelPrefix = readBoolean(layoutsElement, "useModelPrefix", true);
        useObjectPrefix = readBoolean(layoutsElement, "useObjectPrefix", true);
        useDocumentPrefix = readBoolean(layoutsElement, "useDocumentPrefix", true);
        useModelsAttachment = readBoolean(layoutsElement, "useModelsAttachment", false);
    }

    /**
     * Writes one child per option after any children the element already holds, in the same order
     * load reads them.
     */
    public void save(Document doc, Element layoutsElement) {
        appendBoolean(doc, layoutsElement, "useModelPrefix", useModelPrefix);
        appendBoolean(doc, layoutsElement, "useObjectPrefix", useObjectPrefix);
        appendBoolean(doc, layoutsElement, "useDocumentPrefix", useDocumentPrefix);
        appendBoolean(doc, layoutsElement, "useModelsAttachment", useModelsAttachment);
    }

    public boolean isUseModelPrefix() {
        return useModelPrefix;
    }

    public void setUseModelPrefix(boolean useModelPrefix) {
        boolean old = this.useModelPrefix;
        this.useModelPrefix = useModelPrefix;
        pcs.firePropertyChange("useModelPrefix", old, useModelPrefix);
    }

    public boolean isUseObjectPrefix() {
        return useObjectPrefix;
    }

    public void setUseObjectPrefix(boolean useObjectPrefix) {
        boolean old = this.useObjectPrefix;
        this.useObjectPrefix = useObjectPrefix;
        pcs.firePropertyChange("useObjectPrefix", old, useObjectPrefix);
    }

    public boolean isUseDocumentPrefix() {
        return useDocumentPrefix;
    }

    public void setUseDocumentPrefix(boolean useDocumentPrefix) {
        boolean old = this.useDocumentPrefix;
        this.useDocumentPrefix = useDocumentPrefix;
        pcs.firePropertyChange("useDocumentPrefix", old, useDocumentPrefix);
    }

    public boolean isUseModelsAttachment() {
        return useModelsAttachment;
    }

    public void setUseModelsAttachment(boolean useModelsAttachment) {
        boolean old = this.useModelsAttachment;
        this.useModelsAttachment = useModelsAttachment;
        pcs.firePropertyChange("useModelsAttachment", old, useModelsAttachment);
    }

    /**
     * getElementsByTagName searches all descendants, not only direct children, and the first match
     * in document order wins. Boolean.valueOf gives true only for the text "true" in any case, so
     * "TRUE" reads as true and any other text, such as "yes", reads as false rather than the
     * default.
     */
    private boolean readBoolean(Element parent, String tagName, boolean defaultValue) {
        NodeList nl = parent.getElementsByTagName(tagName);
        if (nl.getLength() == 0) {
            return defaultValue;
        }
        Element e = (Element)nl.item(0);
        return Boolean.valueOf(e.getTextContent());
    }

    private void appendBoolean(Document doc, Element parent, String tagName, boolean value) {
        Element e = doc.createElement(tagName);
        // Concatenation writes "true" or "false", which readBoolean turns back into the same
        // value.
        e.setTextContent("" + value);
        parent.appendChild(e);
    }
}
