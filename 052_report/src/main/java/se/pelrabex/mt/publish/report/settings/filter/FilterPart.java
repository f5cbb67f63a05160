/*
 * Holds the report filter settings: the output language, the content query, which layer types are
 * included, and the model ordering. These are read from and written to a settings XML document.
 * load must run before save, because it builds the layer maps that save walks. When a content
 * selector exists, it supplies the current query, and getSelectedContent blocks while that
 * selector is still loading its lists. Access to the selector and to the query it returns is
 * synchronized on this object.
 */
package se.pelrabex.mt.publish.report.settings.filter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerTypeHeader;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.ui.selectors.ContentSelector;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.mt.publish.report.Babel;
import se.pelrabex.mt.publish.report.StoreHelper;
import se.pelrabex.mt.publish.report.settings.SettingsPart;

public class FilterPart implements SettingsPart {

    private static final Logger LOG = Logger.getLogger(FilterPart.class.getName());

    private final StoreHelper storeHelper;
    // in which language should we render?
    private MTLanguage language;

    // which top level models should be rendered?
    private final List<String> modelUUIDs = new ArrayList<>();
    /**
     * Layer types grouped by the ID of their model type. This map is built only in load.
     */
    private Map<String, List<MTLayerTypeHeader>> layers;
    /**
     * Whether each layer type is included. Layers with no entry count as excluded.
     */
    private Map<MTLayerTypeHeader, Boolean> includeLayers = new HashMap<>();
    private boolean includeInitialRevisions;
    private final ContentSelectorFactory csf;
    private MTQuery selectedContent;
    private ContentSelector<MTQuery> contentSelector;
    private boolean manuallySorted = false;
    /**
     * Model UUIDs in manual order. These are written space-separated under the "manually-sorted"
     * element.
     */
    private List<String> manuallySortedUUIDs = new ArrayList<>();

    /**
     *
     * @param storeHelper  if null, no current language is set
     */
    public FilterPart(StoreHelper storeHelper, ContentSelectorFactory csf) {
	this.csf = csf;
	this.storeHelper = storeHelper;

	// With no store helper the language stays null. save reads the language's UUID and title, so
	// it needs a language set before it runs.
	if (storeHelper != null) {
	    language = storeHelper.getCurrentLanguage();
	}
    }

    @Deprecated
    public MTLanguage getLanguage() {
	return language;
    }

    public void setLanguage(MTLanguage lang) {
	this.language = lang;
    }

    @Override
    public void load(Document doc, Document defaultProfile) {
	// load expects the document to contain a "language" element, and it reads both of its
	// attributes.
	Element langElement = findElement(doc.getDocumentElement(), "language");
	String uuid = langElement.getAttribute("uuid");
	String iso = langElement.getAttribute("iso");

	// An unknown language leaves the current one unchanged.
	MTLanguage lang = findLanguage(uuid, iso);
	if (lang != null) {
	    language = lang;
	}

	Element filterElement = findElement(doc.getDocumentElement(), "filter");
	// With no "filter" element, the query falls back to all models.
	selectedContent = filterElement == null ? storeHelper.createQuery().models().selectAll()
		: storeHelper.createQuery(filterElement);

	// Without a selector factory there is no selector, and getSelectedContent returns this stored
	// query.
	if (csf != null) {
	    contentSelector = csf.createModelSelector(true, selectedContent);
	    contentSelector.setSelectionContext(Babel.getInstance().getString("FilterPart.context"));
	}

	Set<Long> removedLayers = new HashSet<>();
	Element layersElement = (Element) doc.getElementsByTagName("layers").item(0);
	NodeList nl = layersElement.getElementsByTagName("removed-layer");
	for (int i = 0; i < nl.getLength(); i++) {
	    Long id = new Long(((Element) nl.item(i)).getAttribute("id"));
	    // An ID of -1 is skipped, so it never marks a layer as removed.
	    if (id != -1) {
		removedLayers.add(id);
	    }
	}

	// Both maps are rebuilt from the store's current layer types. Removed IDs that match no layer
	// simply drop out.
	layers = new HashMap<>();
	includeLayers = new HashMap<>();

	for (MTLayerTypeHeader layer : storeHelper.getLayerTypes()) {
	    List<MTLayerTypeHeader> list = layers.get(layer.getModelType().getID());
	    if (list == null) {
		list = new ArrayList<>();
		layers.put(layer.getModelType().getID(), list);
	    }
	    list.add(layer);

	    // A layer is included unless its ID was listed as removed.
	    includeLayers.put(layer, !removedLayers.contains(layer.getID()));
	}

	Element order = findElement(doc.getDocumentElement(), "order");
	// With no "order" element, the earlier sort flag and UUID list are kept.
	if (order != null) {
	    manuallySorted = "manually".equals(order.getAttribute("sort-by"));

	    Element orderList = findElement(order, "manually-sorted");
	    manuallySortedUUIDs = new ArrayList<>();
	    // The UUIDs are split on single spaces and empty pieces are dropped. For example, "a  b"
	    // yields a and b.
	    for (String manualUUID : orderList.getTextContent().split(" ")) {
		if (!manualUUID.isEmpty()) {
		    manuallySortedUUIDs.add(manualUUID);
		}
	    }
	}
    }

    @Override
    public void save(Document doc) {
	Element root = doc.getDocumentElement();

	Element langElem = doc.createElement("language");
	langElem.setAttribute("uuid", language.getUUID());
	langElem.setAttribute("name", language.getTitle());
	// The iso attribute is written only when the locale has an ISO code. load then gets an empty
	// attribute value.
	if (language.getLocale().getLanguageISOCode() != null) {
	    langElem.setAttribute("iso", language.getLocale().getLanguageISOCode());
	}
	langElem.setAttribute("default", language.isDefaultLanguage() ? "true" : "false");
	root.appendChild(langElem);

	Element includedModels = doc.createElement("included-models");
	root.appendChild(includedModels);

	Element select = doc.createElement("select");
	includedModels.appendChild(select);

	appendStaticallyIncludedModels(doc, includedModels);

	Element layersElement = doc.createElement("layers");
	Element e = null;
	// Only layers present in the map built by load are written. A layer set through
	// setIncludedLayer alone is not saved.
	for (List<MTLayerTypeHeader> list : layers.values()) {
	    for (MTLayerTypeHeader layer : list) {
		if (!includeLayers.get(layer).booleanValue()) {
		    e = doc.createElement("removed-layer");
		    e.setAttribute("id", "" + layer.getID());
		    layersElement.appendChild(e);
		}
	    }
	}

	root.appendChild(layersElement);

	Element filter = doc.createElement("filter");
	// This call may block until the content selector finishes loading.
	getSelectedContent().serialize(filter);
	root.appendChild(filter);

	// The problem is only logged, and the order is still written with the empty list.
	if (manuallySorted && manuallySortedUUIDs.isEmpty()) {
	    Logger.getLogger(FilterPart.class.getName()).log(Level.SEVERE, "Models are manually sorted, but there are not models in the list");
	}

	Element order = doc.createElement("order");
	order.setAttribute("sort-by", manuallySorted ? "manually" : "depth-first");
	Element orderList = doc.createElement("manually-sorted");
	StringBuilder builder = new StringBuilder();
	// The UUIDs are joined with single spaces, the same format load splits on.
	for (String modelUUID : manuallySortedUUIDs) {
	    if (builder.length() > 0) {
		builder.append(" ");
	    }
	    builder.append(modelUUID);
	}
	orderList.setTextContent(builder.toString());
	order.appendChild(orderList);
	root.appendChild(order);
    }

    public boolean isIncludeInitialRevisions() {
	return includeInitialRevisions;
    }

    public void setIncludeInitialRevisions(boolean includeInitialRevisions) {
	this.includeInitialRevisions = includeInitialRevisions;
    }

    public Map<String, List<MTLayerTypeHeader>> getLayers() {
	return layers;
    }

    public boolean isIncludedLayer(MTLayerTypeHeader layer) {
	// A layer added after load, or one never seen by load, is reported as excluded.
	if (includeLayers.containsKey(layer)) {
	    return includeLayers.get(layer).booleanValue();
	}

	// layers without a known mapping at this stage are not included
	Logger.getLogger(getClass().getName()).log(Level.INFO, "Not including layer {0} in report", layer.getTitle());
	return false;
    }

    public void setIncludedLayer(MTLayerTypeHeader layer, boolean include) {
	includeLayers.put(layer, include);
    }

    public boolean isManuallySorted() {
	return manuallySorted;
    }

    public void setManuallySorted(boolean manuallySorted) {
	this.manuallySorted = manuallySorted;
    }

    public List<String> getManuallySortedModelUUIDs() {
	// The live list is returned, so changes made by the caller affect what save writes.
	return manuallySortedUUIDs;
    }

    public void setManuallySortedModelUUIDs(List<String> uuids) {
	// The given list is copied, so later changes to the caller's list have no effect here.
	manuallySortedUUIDs = new ArrayList<>(uuids);
    }

    public List<String> getModelUUIDs() {
	return modelUUIDs;
    }

    private Element findElement(Element parent, String tagName) {
	NodeList nl = parent.getElementsByTagName(tagName);
	if (nl.getLength() > 0) {
	    return (Element) nl.item(0);
	} else {
	    return null;
	}
    }

    /**
     * Each language is checked by UUID first and then by ISO code, and the first hit wins. So if
     * language A appears before B, A matches the ISO code, and B matches the UUID, then A is
     * returned.
     */
    private MTLanguage findLanguage(String uuid, String iso) {
	for (MTLanguage lang : storeHelper.getLanguages()) {
	    if (uuid.equals(lang.getUUID())) {
		return lang;
	    }
	    if (iso.equals(lang.getLocale().getLanguageISOCode())) {
		return lang;
	    }
	}
	return null;
    }

    private void appendStaticallyIncludedModels(Document doc, Element includeModelsElement) {
	Set<String> uuids = new HashSet<>();

	for (String uuid : uuids) {
	    Element e = doc.createElement("always-include");
	    e.setTextContent(uuid);
	    includeModelsElement.appendChild(e);
	}
    }

    private List<String> collectDocumentUUIDs() {
	return new ArrayList<>();
    }

    /**
     * Waits while the selector is still loading its lists. The flag is read by reflection from a
     * public field "updateAvailableListsInProgress". If that lookup fails, the failure is logged
     * and the selector's content is returned without waiting. The wait ends only when the selector
     * has cleared the flag and notified on that same AtomicBoolean. The FilterPart lock is held the
     * whole time.
     */
    public synchronized MTQuery getSelectedContent() {
	// Going through the synchronized getter reads the selector under this object's lock.
	ContentSelector<MTQuery> selector = getContentSelector();
	if (selector == null) {
	    return selectedContent;
	}

	try {
	    Class<?> cls = selector.getClass();
	    Field field = cls.getField("updateAvailableListsInProgress");
	    AtomicBoolean updateAvailableListsInProgress = (AtomicBoolean) field.get(selector);
	    synchronized (updateAvailableListsInProgress) {
		boolean interrupted = false;
		while (updateAvailableListsInProgress.get()) {
		    LOG.log(Level.INFO, "FilterPart is waiting for QuerySelector to load completely");
		    try {
			updateAvailableListsInProgress.wait();
		    } catch (InterruptedException ie) {
			interrupted = true;
		    }
		}
		if (interrupted) {
		    Thread.currentThread().interrupt();
		}
	    }
	} catch (Exception ex) {
	    LOG.log(Level.SEVERE, "Failed to figure out if QuerySelector is loading", ex);
	}
	// Once any wait is over, or after a failed lookup, the selector's own current query is
	// returned, not the one stored by load.
	return selector.getSelectedContent();
    }

    public synchronized ContentSelector<MTQuery> getContentSelector() {
	return contentSelector;
    }

}
