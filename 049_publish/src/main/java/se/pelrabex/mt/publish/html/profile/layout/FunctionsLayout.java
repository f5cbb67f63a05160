/*
 * Holds the switches and two strings that control functions of the HTML presentation: zoom,
 * layers, external search, name prefixes and list exports. All of them are kept in one XML
 * element, each value as its own child element with text content. load reads every value, using a
 * default when its element is missing, and save appends one child per value to the given element.
 * Each setter fires a property change named after its field, so listeners added through
 * addPropertyChangeListener see edits; load assigns the fields directly and fires no events.
 */
package se.pelrabex.mt.publish.html.profile.layout;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.net.URL;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import se.pelrabex.mt.publish.html.profile.HTMLProfile;

public class FunctionsLayout {
    /**
     * Owner, used to reach the HTML profile when the layers icon is turned into a URL.
     */
    private final LayoutsPart layoutsPart;

    /**
     * Listeners only hear of changes made through the setters. PropertyChangeSupport sends no
     * event when the old and new values are equal and non-null, so setting a flag to its current
     * value is silent.
     */
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    private boolean useZoom = true;
    private boolean useLayers = true;
    private boolean showLayerNames = true;
    private boolean showLayersInMenuBar = true;
    /**
     * Kept as a string. getLayersIcon resolves it to a URL through the profile, and setLayersIcon
     * stores the external form of the URL it is given.
     */
    private String layersIcon = "icon:16/element_copy.png";

    private String externalSearchEngineUrl = "";
    private boolean useExternalSearchEngine = false;

    private boolean useModelPrefix = true;
    private boolean useObjectPrefix = true;
    private boolean useDocumentPrefix = true;

    private boolean generateListPdf = false;
    private boolean generateListXls = false;
    private boolean expandListXls = false;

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
     * Every field is overwritten, so values set before load do not survive. A missing child
     * element yields the default passed here rather than the field's initial value.
     */
    public void load(HTMLProfile htmlProfile, Element layoutsElement) {
        useZoom = readBoolean(layoutsElement, "useZoom", true);

        useLayers = readBoolean(layoutsElement, "useLayers", true);
        showLayerNames = readBoolean(layoutsElement, "showLayerNames", true);
        showLayersInMenuBar = readBoolean(layoutsElement, "showLayersInMenuBar", true);
        // Unlike the other reads, the default here differs from the field's initial value.
        layersIcon = readString(layoutsElement, "layersIcon", "element_copy.png");

        externalSearchEngineUrl = readString(layoutsElement, "externalSearchEngineUrl", "http://localhost");
        useExternalSearchEngine = readBoolean(layoutsElement, "useExternalSearchEngine", false);
        
        useModelPrefix = readBoolean(layoutsElement, "useModelPrefix", true);
        useObjectPrefix = readBoolean(layoutsElement, "useObjectPrefix", true);
        useDocumentPrefix = readBoolean(layoutsElement, "useDocumentPrefix", true);

        generateListPdf = readBoolean(layoutsElement, "generateListPdf", false);
        generateListXls = readBoolean(layoutsElement, "generateListXls", false);
        expandListXls = readBoolean(layoutsElement, "expandListXls", false);
    }

    /**
     * Appends one child per field, in this order. load looks children up by name, so the order
     * does not matter when reading them back.
     */
    public void save(HTMLProfile htmlProfile, Document doc, Element layoutsElement) {
        appendBoolean(doc, layoutsElement, "useZoom", useZoom);
        appendBoolean(doc, layoutsElement, "useLayers", useLayers);
        appendBoolean(doc, layoutsElement, "showLayerNames", showLayerNames);
        appendBoolean(doc, layoutsElement, "showLayersInMenuBar", showLayersInMenuBar);
        // appendString skips null, so a null value leaves no element and the next load falls back
        // to its default.
        appendString(doc, layoutsElement, "layersIcon", layersIcon);
        appendString(doc, layoutsElement, "externalSearchEngineUrl", externalSearchEngineUrl);
        appendBoolean(doc, layoutsElement, "useExternalSearchEngine", useExternalSearchEngine);
        appendBoolean(doc, layoutsElement, "useModelPrefix", useModelPrefix);
        appendBoolean(doc, layoutsElement, "useObjectPrefix", useObjectPrefix);
        appendBoolean(doc, layoutsElement, "useDocumentPrefix", useDocumentPrefix);
        appendBoolean(doc, layoutsElement, "generateListPdf", generateListPdf);
        appendBoolean(doc, layoutsElement, "generateListXls", generateListXls);
        appendBoolean(doc, layoutsElement, "expandListXls", expandListXls);
    }

    public boolean isUseLayers() {
        return useLayers;
    }

    public void setUseLayers(boolean useLayers) {
        boolean old = this.useLayers;
        this.useLayers = useLayers;
        // Every setter below follows the same pattern: keep the old value, assign the new one,
        // then fire with the field name as the property name.
        pcs.firePropertyChange("useLayers", old, useLayers);
    }

    public boolean isShowLayerNames() {
        return showLayerNames;
    }

    public void setShowLayerNames(boolean showLayerNames) {
        boolean old = this.showLayerNames;
        this.showLayerNames = showLayerNames;
        pcs.firePropertyChange("showLayerNames", old, showLayerNames);
    }

    public boolean isShowLayersInMenuBar() {
        return showLayersInMenuBar;
    }

    public void setShowLayersInMenuBar(boolean showLayersInMenuBar) {
        boolean old = this.showLayersInMenuBar;
        this.showLayersInMenuBar = showLayersInMenuBar;
        pcs.firePropertyChange("showLayersInMenuBar", old, showLayersInMenuBar);
    }

    public boolean isUseExternalSearchEngine() {
        return useExternalSearchEngine;
    }

    public void setUseExternalSearchEngine(boolean useExternalSearchEngine) {
        boolean old = this.useExternalSearchEngine;
        this.useExternalSearchEngine = useExternalSearchEngine;
        pcs.firePropertyChange("useExternalSearchEngine", old, useExternalSearchEngine);
    }

    public String getExternalSearchEngineUrl() {
        return externalSearchEngineUrl;
    }

    public void setExternalSearchEngineUrl(String externalSearchEngineUrl) {
        String old = this.externalSearchEngineUrl;
        this.externalSearchEngineUrl = externalSearchEngineUrl;
        pcs.firePropertyChange("externalSearchEngineUrl", old, externalSearchEngineUrl);
    }

    /**
     * Turning the stored string into a URL is left to the profile's getIconURL. The layouts part
     * must already have a profile attached.
     */
    public URL getLayersIcon() {
        return getLayoutsPart().getHtmlProfile().getIconURL(layersIcon);
    }

    public void setLayersIcon(URL layersIcon) {
        String old = this.layersIcon;
        // layersIcon must be non-null, because toExternalForm is called on it before anything is
        // stored.
        this.layersIcon = layersIcon.toExternalForm();
        pcs.firePropertyChange("layersIcon", old, layersIcon);
    }

    public boolean isUseZoom() {
        return useZoom;
    }

    public void setUseZoom(boolean useZoom) {
        boolean old = this.useZoom;
        this.useZoom = useZoom;
        pcs.firePropertyChange("useZoom", old, useZoom);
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

    public boolean isGenerateListPdf() {
        return generateListPdf;
    }

    public void setGenerateListPdf(boolean generateListPdf) {
        boolean old = this.generateListPdf;
        this.generateListPdf = generateListPdf;
        pcs.firePropertyChange("generateListPdf", old, generateListPdf);
    }

    public boolean isGenerateListXls() {
        return generateListXls;
    }

    public void setGenerateListXls(boolean generateListXls) {
        boolean old = this.generateListXls;
        this.generateListXls = generateListXls;
        pcs.firePropertyChange("generateListXls", old, generateListXls);
    }
    
    public boolean isExpandListXls() {
        return expandListXls;
    }
   
    public void setExpandListXls(boolean expandListXls) {
        boolean old = this.expandListXls;
        this.expandListXls = expandListXls;
        pcs.firePropertyChange("expandListXls", old, expandListXls);        
    }

    /**
     * getElementsByTagName searches all descendants, not only direct children, and only the first
     * match is used. Boolean parsing is true only for "true" in any letter case. For example,
     * "TRUE" reads as true, while "yes", "1" or an empty element read as false.
     */
    private boolean readBoolean(Element parent, String tagName, boolean defaultValue) {
        NodeList nl = parent.getElementsByTagName(tagName);
        if (nl.getLength() == 0) {
            return defaultValue;
        }
        Element e = (Element) nl.item(0);
        return new Boolean(e.getTextContent());
    }

    /**
     * Writes "true" or "false", which readBoolean parses back to the same value.
     */
    private void appendBoolean(Document doc, Element parent, String tagName, boolean value) {
        Element e = doc.createElement(tagName);
        e.setTextContent("" + value);
        parent.appendChild(e);
    }

    /**
     * Like readBoolean, this uses the first descendant with the given name. An element that is
     * present but empty yields "" rather than the default.
     */
    private String readString(Element parent, String tagName, String defaultValue) {
        NodeList nl = parent.getElementsByTagName(tagName);
        if (nl.getLength() == 0) {
            return defaultValue;
        }
        Element e = (Element) nl.item(0);
        return e.getTextContent();
    }

    /**
     * A null value writes nothing, so the next load returns this tag's default.
     */
    private void appendString(Document doc, Element parent, String tagName, String value) {
        if (value != null) {
            Element e = doc.createElement(tagName);
            e.setTextContent(value);
            parent.appendChild(e);
        }
    }
}
