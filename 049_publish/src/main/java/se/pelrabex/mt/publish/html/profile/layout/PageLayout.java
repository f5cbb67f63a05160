/*
 * Holds the panel, popup, breadcrumb and search-field settings of a page layout and moves them to
 * and from a DOM element. load reads each setting from a child tag of the given element and falls
 * back to a fixed value when the tag is absent. save writes every setting back as a child tag with
 * the same name, so a save followed by a load restores the same values. Only the left, right and
 * bottom panel and popup visibility setters report changes to registered PropertyChangeListeners.
 * The LayoutsPart given to the constructor is kept and returned as is.
 */
package se.pelrabex.mt.publish.html.profile.layout;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import se.pelrabex.mt.publish.html.profile.HTMLProfile;

public class PageLayout {

    
    private LayoutsPart layoutsPart;
    /**
     * Dispatches the events of the four notifying setters, with this object as the event source.
     */
    private PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    /**
     * Current visibility of the three panels; changes made through their setters are announced to
     * listeners.
     */
    private boolean showLeftPanel = true;
    private boolean showRightPanel = true;
    private boolean showBottomPanel = true;
    
    /**
     * A second set of panel visibility flags, stored and persisted separately from the ones above;
     * setting them fires no event.
     */
    private boolean showLeftPanelDefault = true;
    private boolean showRightPanelDefault = true;
    private boolean showBottomPanelDefault = true;
    
    private boolean showPopup = true;
    private boolean showBreadCrumb = true;
    private boolean showSearchField = true;
    
    private boolean leftDocumentView = false;
    private boolean rightDocumentView = false;
    private boolean bottomDocumentView = false;
    
    /**
     * Sizes are plain ints with no range check in the setters or in load, so any value read or set
     * is kept and saved as is.
     */
    private int topPanelHeight = 75;
    private int leftPanelWidth = 270;
    private int rightPanelWidth = 250;
    private int bottomPanelHeight = 200;
    private int popupWidth = 300;
    private int popupHeight = 200;
    
    /**
     * Stays null until set or loaded, and a null name is left out of save's output.
     */
    private String bannerImageName;

    public PageLayout(LayoutsPart layoutsPart) {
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

    public String getBannerImageName() {
        return bannerImageName;
    }

    public void setBannerImageName(String bannerImageName) {
        this.bannerImageName = bannerImageName;
    }
    
    /**
     * Each read uses getElementsByTagName, which matches descendants at any depth, so the first
     * matching tag in document order wins. An absent tag does not keep the old field value but
     * assigns the default given here; for example, a missing showRightPanel tag yields false and a
     * missing leftPanelWidth tag yields 270. Fields are assigned directly, so no
     * PropertyChangeListener is notified during a load.
     */
    public void load(HTMLProfile htmlProfile, Element layoutsElement) {
        //visibility
        showLeftPanel = readBoolean(layoutsElement, "showLeftPanel", true);
        showRightPanel = readBoolean(layoutsElement, "showRightPanel", false);
        showBottomPanel = readBoolean(layoutsElement, "showBottomPanel", true);
        showPopup = readBoolean(layoutsElement, "showPopup", false);
        showBreadCrumb = readBoolean(layoutsElement, "showBreadCrumb", true);
        showSearchField = readBoolean(layoutsElement, "showSearchField", true);
        showLeftPanelDefault = readBoolean(layoutsElement, "showLeftPanelDefault", true);
        showRightPanelDefault = readBoolean(layoutsElement, "showRightPanelDefault", true);
        showBottomPanelDefault = readBoolean(layoutsElement, "showBottomPanelDefault", true);
        //sizes
        topPanelHeight = readInt(layoutsElement, "topPanelHeight", 75);
        leftPanelWidth = readInt(layoutsElement, "leftPanelWidth", 270);
        rightPanelWidth = readInt(layoutsElement, "rightPanelWidth", 250);
        bottomPanelHeight = readInt(layoutsElement, "bottomPanelHeight", 200);
        popupWidth = readInt(layoutsElement, "popupWidth", 300);
        popupHeight = readInt(layoutsElement, "popupHeight", 200);
        //views
        leftDocumentView = readBoolean(layoutsElement, "leftDocumentView", false);
        rightDocumentView = readBoolean(layoutsElement, "rightDocumentView", false);
        bottomDocumentView = readBoolean(layoutsElement, "bottomDocumentView", false);
        //banner
        NodeList nl = layoutsElement.getElementsByTagName("bannerImageName");
        if (nl.getLength() > 0) {
            Element e = (Element)nl.item(0);
            bannerImageName = e.getTextContent();
        }
    }

    /**
     * Appends one child per setting without removing existing children, so it expects an empty
     * element; after a second save into the same element, load would read the first, older copy of
     * each tag. Tag names must match those in load for values to round-trip.
     */
    public void save(HTMLProfile htmlProfile, Document doc, Element layoutsElement) {
        appendBoolean(doc, layoutsElement, "showLeftPanel", showLeftPanel);
        appendBoolean(doc, layoutsElement, "showRightPanel", showRightPanel);
        appendBoolean(doc, layoutsElement, "showBottomPanel", showBottomPanel);
        appendBoolean(doc, layoutsElement, "showPopup", showPopup);
        appendBoolean(doc, layoutsElement, "showBreadCrumb", showBreadCrumb);
        appendBoolean(doc, layoutsElement, "showSearchField", showSearchField);
        appendBoolean(doc, layoutsElement, "showLeftPanelDefault", showLeftPanelDefault);
        appendBoolean(doc, layoutsElement, "showRightPanelDefault", showRightPanelDefault);
        appendBoolean(doc, layoutsElement, "showBottomPanelDefault", showBottomPanelDefault);

        appendInt(doc, layoutsElement, "topPanelHeight", topPanelHeight);
        appendInt(doc, layoutsElement, "leftPanelWidth", leftPanelWidth);
        appendInt(doc, layoutsElement, "rightPanelWidth", rightPanelWidth);
        appendInt(doc, layoutsElement, "bottomPanelHeight", bottomPanelHeight);
        appendInt(doc, layoutsElement, "popupWidth", popupWidth);
        appendInt(doc, layoutsElement, "popupHeight", popupHeight);
        
        appendBoolean(doc, layoutsElement, "leftDocumentView", leftDocumentView);
        appendBoolean(doc, layoutsElement, "rightDocumentView", rightDocumentView);
        appendBoolean(doc, layoutsElement, "bottomDocumentView", bottomDocumentView);
        //banner
        if (bannerImageName != null) {
            Element e = doc.createElement("bannerImageName");
            e.setTextContent(bannerImageName);
            layoutsElement.appendChild(e);
        }
    }

    public boolean isShowBottomPanelDefault() {
        return showBottomPanelDefault;
    }

    public void setShowBottomPanelDefault(boolean showBottomPanelDefault) {
        this.showBottomPanelDefault = showBottomPanelDefault;
    }

    public boolean isShowLeftPanelDefault() {
        return showLeftPanelDefault;
    }

    public void setShowLeftPanelDefault(boolean showLeftPanelDefault) {
        this.showLeftPanelDefault = showLeftPanelDefault;
    }

    public boolean isShowRightPanelDefault() {
        return showRightPanelDefault;
    }

    public void setShowRightPanelDefault(boolean showRightPanelDefault) {
        this.showRightPanelDefault = showRightPanelDefault;
    }
    
    public boolean isShowBottomPanel() {
        return showBottomPanel;
    }

    /**
     * PropertyChangeSupport fires only when the old and new values differ, so setting the current
     * value again notifies nobody.
     */
    public void setShowBottomPanel(boolean showBottomPanel) {
        boolean oldValue = this.showBottomPanel;
        this.showBottomPanel = showBottomPanel;
        pcs.firePropertyChange("showBottomPanel", oldValue, showBottomPanel);
    }

    public boolean isShowLeftPanel() {
        return showLeftPanel;
    }

    public void setShowLeftPanel(boolean showLeftPanel) {
        boolean oldValue = this.showLeftPanel;
        this.showLeftPanel = showLeftPanel;
        pcs.firePropertyChange("showLeftPanel", oldValue, showLeftPanel);
    }

    public boolean isShowPopup() {
        return showPopup;
    }

    public void setShowPopup(boolean showPopup) {
        boolean oldValue = this.showPopup;
        this.showPopup = showPopup;
        pcs.firePropertyChange("showPopup", oldValue, showPopup);
    }

    public boolean isShowRightPanel() {
        return showRightPanel;
    }

    public void setShowRightPanel(boolean showRightPanel) {
        boolean oldValue = this.showRightPanel;
        this.showRightPanel = showRightPanel;
        pcs.firePropertyChange("showRightPanel", oldValue, showRightPanel);
    }

    public boolean isShowBreadCrumb() {
        return showBreadCrumb;
    }

    /**
     * Unlike the panel and popup visibility setters, this and the remaining setters change the
     * field without firing a property change.
     */
    public void setShowBreadCrumb(boolean showBreadCrumb) {
        this.showBreadCrumb = showBreadCrumb;
    }

    public int getBottomPanelHeight() {
        return bottomPanelHeight;
    }

    public void setBottomPanelHeight(int bottomPanelHeight) {
        this.bottomPanelHeight = bottomPanelHeight;
    }

    public int getLeftPanelWidth() {
        return leftPanelWidth;
    }

    public void setLeftPanelWidth(int leftPanelWidth) {
        this.leftPanelWidth = leftPanelWidth;
    }

    public int getPopupHeight() {
        return popupHeight;
    }

    public void setPopupHeight(int popupHeight) {
        this.popupHeight = popupHeight;
    }

    public int getPopupWidth() {
        return popupWidth;
    }

    public void setPopupWidth(int popupWidth) {
        this.popupWidth = popupWidth;
    }

    public int getRightPanelWidth() {
        return rightPanelWidth;
    }

    public void setRightPanelWidth(int rightPanelWidth) {
        this.rightPanelWidth = rightPanelWidth;
    }

    public int getTopPanelHeight() {
        return topPanelHeight;
    }

    public void setTopPanelHeight(int topPanelHeight) {
        this.topPanelHeight = topPanelHeight;
    }

    public boolean isShowSearchField() {
        return showSearchField;
    }

    public void setShowSearchField(boolean showSearchField) {
        this.showSearchField = showSearchField;
    }

    public boolean isRightDocumentView() {
        return rightDocumentView;
    }

    public void setRightDocumentView(boolean use) {
        this.rightDocumentView = use;
    }

    public boolean isLeftDocumentView() {
        return leftDocumentView;
    }

    public void setLeftDocumentView(boolean use) {
        this.leftDocumentView = use;
    }

    public boolean isBottomDocumentView() {
        return bottomDocumentView;
    }

    public void setBottomDocumentView(boolean use) {
        this.bottomDocumentView = use;
    }

    /**
     * Text counts as true only if it equals "true" in any letter case; anything else, including an
     * empty tag or surrounding whitespace, reads as false. For example, "TRUE" gives true and "
     * true" gives false.
     */
    private boolean readBoolean(Element parent, String tagName, boolean defaultValue) {
        NodeList nl = parent.getElementsByTagName(tagName);
        if (nl.getLength() == 0) return defaultValue;
        Element e = (Element)nl.item(0);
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
     * Parses the text as a signed decimal int, so "270" gives 270. Non-numeric text, whitespace
     * around the digits or a value beyond the int range throws NumberFormatException, and that
     * stops load before the remaining fields are read.
     */
    private int readInt(Element parent, String tagName, int defaultValue) {
        NodeList nl = parent.getElementsByTagName(tagName);
        if (nl.getLength() == 0) return defaultValue;
        Element e = (Element)nl.item(0);
        return new Integer(e.getTextContent());
    }

    /**
     * Writes the plain decimal form, for example 270 as "270", which readInt accepts.
     */
    private void appendInt(Document doc, Element parent, String tagName, int value) {
        Element e = doc.createElement(tagName);
        e.setTextContent("" + value);
        parent.appendChild(e);
    }

}
