/*
 * Holds the publish profile's content-filter settings (which languages, models, documents and
 * layer types go into an HTML publication) and moves them to and from the profile XML. load reads
 * the languages, included-models and layers elements and matches each entry against the languages
 * and layer types the owning HTMLProfile offers, dropping entries that match nothing. save writes
 * the same elements back, plus a document list gathered from the menu layout and always-include
 * entries for the start model. Layer state lives in three maps keyed by layer type header; these
 * stay null until load fills them, so save and the layer accessors need load to have run first.
 * Each layer element is saved with a preceding XML comment carrying the layer UUID, which load
 * prefers over the numeric id when matching.
 */
package se.pelrabex.mt.publish.html.profile.filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerTypeHeader;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.store.query.MTQueryProvider;
import se.pelrabex.mt.publish.html.profile.HTMLProfile;
import se.pelrabex.mt.publish.html.profile.ProfileInfoPart;
import se.pelrabex.mt.publish.html.profile.ProfilePart;
import se.pelrabex.mt.publish.html.profile.layout.DocumentMenuItem;
import se.pelrabex.mt.publish.html.profile.layout.LayoutsPart;
import se.pelrabex.mt.publish.html.profile.layout.Menu;
import se.pelrabex.mt.publish.html.profile.layout.MenuItem;
import se.pelrabex.mt.publish.html.profile.layout.MenuLayout;

/**
 * Persistent part containing the publishing profile settings affecting content filtering.
 */
public class FilterPart implements ProfilePart {
    
    /** Defines which models to select for publishing*/
    public static enum ContentSelection { NONE, ALL, LIST, SUBSET, NAMED_QUERY } ;
    /** Defines how to filter included models*/
    public static enum ContentFilter { LOCKED_REVISIONS, CATEGORIES, STATUSES } ;

    /**
     * Owning profile; supplies the candidate languages, layer types, query context and the other
     * parts (profile info, layouts) this part reads.
     */
    private HTMLProfile htmlProfile;
    /**
     * Languages to publish; load refills it with all profile languages when no saved entry
     * matches, and setIncludedLanguages ignores an empty list.
     */
    private List<MTLanguage> includedLanguages;
    
    // models
    private ContentSelection modelSelection = ContentSelection.ALL; 
    /**
     * Only meaningful with NAMED_QUERY selection; save writes its UUID only when it is set.
     */
    private MTNamedQuery namedQuery;
    /**
     * UUIDs of listed models for LIST or SUBSET selection; the linked set drops duplicates and
     * keeps insertion order, so the saved list order matches the order models were added.
     */
    private LinkedHashSet<String> modelUUIDs = new LinkedHashSet<String>();
    /**
     * Each filter present here makes save write its element; load adds a filter only when its
     * element is found.
     */
    private Set<ContentFilter> modelFilters = new HashSet<ContentFilter>();
    /**
     * Defaults to true, but load sets it to false when a categories element lacks the
     * include-no-category attribute.
     */
    private boolean includeNoCategory = true;
    private Set<String> modelCategories = new HashSet<String>();
    private boolean includeNoStatus = true;
    private Set<String> modelStatuses = new HashSet<String>();
    /**
     * Only written when LOCKED_REVISIONS is among the filters.
     */
    private boolean includeInitialRevisions;

    // layers
    private Map<String, List<MTLayerTypeHeader>> layers; // information stored as model type id : layer list
    /**
     * Inclusion, visibility and hide-permission per layer type; all three maps are null until load
     * rebuilds them from the profile's layer types.
     */
    private Map<MTLayerTypeHeader, Boolean> includeLayers;
    private Map<MTLayerTypeHeader, Boolean> allowHideLayers;
    private Map<MTLayerTypeHeader, Boolean> showLayers;

    // documents
    private ContentSelection documentSelection = ContentSelection.LIST; 

    /**
     * Starts with a copy of every language the profile offers, so a part that is never loaded
     * still publishes all of them; model selection defaults to ALL and documents to LIST.
     */
    public FilterPart(HTMLProfile htmlProfile) {
        this.htmlProfile = htmlProfile;
        this.includedLanguages = new ArrayList<MTLanguage>(htmlProfile.getLanguages()); // default value
    }
    
    public HTMLProfile getHTMLProfile() {
        return this.htmlProfile;
    }
    
    /**
     * Model UUIDs, filters, categories and statuses are added to the existing collections, while
     * the language list and the layer maps are replaced outright.
     */
    @Override
    public void load(PublishProfile mtProfile, Document doc, Document defaultProfile) {

        // Languages
        this.includedLanguages = new ArrayList<MTLanguage>();
        // findElement returns the first matching descendant at any depth, not only a direct child.
        Element languages = findElement(doc.getDocumentElement(), "languages");
        NodeList nl = languages.getElementsByTagName("language");
        for (int i = 0; i < nl.getLength(); i++) {
            String uuid = ((Element)nl.item(i)).getAttribute("uuid");
            String iso = ((Element)nl.item(i)).getAttribute("iso");
            MTLanguage lang = findLanguage(uuid, iso);
            if (lang != null) {
                this.includedLanguages.add(lang);
            }
        }
        // If no saved language matches a profile language, every profile language is published
        // rather than none.
        if (this.includedLanguages.isEmpty()) {
            this.includedLanguages.addAll(this.htmlProfile.getLanguages());
        }

        // Models
        Element models = findElement(doc.getDocumentElement(), "included-models");
        // Without an included-models element the model settings keep their current values.
        if(models != null) {
            
            // select
            Element selection = findElement(models, "select");
            // Without a select element, modelSelection keeps its current value and no list or
            // query is read.
            if (selection != null) {
                // Text that names no ContentSelection constant, in any letter case, falls back to
                // ALL instead of throwing.
                this.modelSelection = Optional.ofNullable(selectionFromString(selection.getTextContent())).orElse(ContentSelection.ALL);
                // LIST and SUBSET both read the same list of model UUID texts; the other
                // selections ignore any list element.
                if (modelSelection == ContentSelection.LIST || modelSelection == ContentSelection.SUBSET) {
                    Element listEl = findElement(models, "list");
                    if (listEl != null) {
                        nl = listEl.getElementsByTagName("model");
                        for (int i = 0; i < nl.getLength(); i++) {
                            this.modelUUIDs.add(((Element)nl.item(i)).getTextContent());
                        }
                    }
                } else if (this.modelSelection == ContentSelection.NAMED_QUERY) {
                    // The saved query UUID is looked up among the model queries of every query
                    // provider in the profile context; malformed UUID text makes UUID.fromString
                    // throw IllegalArgumentException.
                    UUID uuid = UUID.fromString(findElement(models, "uuid").getTextContent());
                    for (MTQueryProvider provider : this.getHTMLProfile().getContext().getQueryProviders()) {
                        for (MTNamedQuery nq : provider.getModelQueries()) {
                            if (uuid.equals(nq.getUUID())) {
                                this.namedQuery = nq;
                                break;
                            }
                        }
                    }
                    if (this.namedQuery == null) { // named query not found, use "all" selection 
                        this.modelSelection = ContentSelection.ALL;
                    }
                }
            }
            
            // filter
            Element filter = findElement(models, "filter");
            if (filter != null) {
                // revisions
                Element lockedRevisions = findElement(filter, "locked-revisions");
                // Exact, case-sensitive comparison with "true"; include-non-revised is read only
                // when the filter is on, otherwise includeInitialRevisions keeps its value.
                if (lockedRevisions != null && "true".equals(lockedRevisions.getTextContent())) {
                    this.modelFilters.add(ContentFilter.LOCKED_REVISIONS);
                    this.setIncludeInitialRevisions("true".equals(lockedRevisions.getAttribute("include-non-revised")));
                }

                // categories
                Element categories = findElement(filter, "categories");
                if (categories != null) {
                    // Boolean.valueOf yields true only for "true" in any letter case; a missing
                    // attribute or any other value gives false. The filter is switched on by the
                    // element's presence alone, even with no category children.
                    this.setIncludeNoCategory(Boolean.valueOf(categories.getAttribute("include-no-category")));
                    this.modelFilters.add(ContentFilter.CATEGORIES);
                    nl = categories.getElementsByTagName("category");
                    for (int i = 0; i < nl.getLength(); i++) {
                        this.modelCategories.add(((Element)nl.item(i)).getTextContent());
                    }
                }
                // statuses
                Element statuses = findElement(filter, "statuses");
                // Same rules as for categories, using the include-no-status attribute and status
                // children.
                if (statuses != null) {
                    this.setIncludeNoStatus(Boolean.valueOf(statuses.getAttribute("include-no-status")));
                    this.modelFilters.add(ContentFilter.STATUSES);
                    nl = statuses.getElementsByTagName("status");
                    for (int i = 0; i < nl.getLength(); i++) {
                        this.modelStatuses.add(((Element)nl.item(i)).getTextContent());
                    }
                }
            }
        }
        
        // Layers
        final Set<Long> removedLayers = new HashSet<Long>(); 
        final Set<Long> hiddenLayers = new HashSet<Long>();
        final Set<Long> lockedLayers = new HashSet<Long>();
        // Each layer entry's id attribute holds the layer type's numeric ID, and the XML comment
        // save writes just before it holds the UUID; the three sets collect the numeric IDs of
        // matched layers.
        Element layersElement = (Element)doc.getElementsByTagName("layers").item(0);
        nl = layersElement.getElementsByTagName("removed-layer");
        for (int i = 0; i < nl.getLength(); i++) {
            String uuid = "";
            // Walks back past whitespace text nodes to reach the comment that save places directly
            // before the element.
            Node n = nl.item(i).getPreviousSibling();
            while (n != null && n.getNodeType() == Node.TEXT_NODE) {
                n = n.getPreviousSibling();
            }
            // Only a comment node supplies the UUID; any other preceding node leaves uuid as
            // initialised.
            if (n != null && n.getNodeType() == Node.COMMENT_NODE) {
                uuid = ((Comment)n).getData().trim();
            } 
            String id = ((Element)nl.item(i)).getAttribute("id");
            // findLayer returns empty for layers the profile does not offer, so such entries are
            // dropped.
            findLayer(uuid, id).ifPresent(layer -> {
                // Background layer types are skipped, so a removed-layer entry naming one has no
                // effect.
                if (!layer.isBackgroundLayerType()) {
                    removedLayers.add(layer.getID());
                }
            });
        }
        
        nl = layersElement.getElementsByTagName("hidden-layer");
        for (int i = 0; i < nl.getLength(); i++) {
            String uuid = "";
            Node n = nl.item(i).getPreviousSibling();
            while (n != null && n.getNodeType() == Node.TEXT_NODE) {
                n = n.getPreviousSibling();
            }
            if (n != null && n.getNodeType() == Node.COMMENT_NODE) {
                uuid = ((Comment)n).getData().trim();
            } 
            String id = ((Element)nl.item(i)).getAttribute("id");
            findLayer(uuid, id).ifPresent(layer -> {
                // Background layers likewise cannot be hidden here, whereas locked-layer entries
                // below apply to them too.
                if (!layer.isBackgroundLayerType()) {
                    hiddenLayers.add(layer.getID());
                }
            });
        }
        
        nl = layersElement.getElementsByTagName("locked-layer");
        for (int i = 0; i < nl.getLength(); i++) {
            String uuid = "";
            Node n = nl.item(i).getPreviousSibling();
            while (n != null && n.getNodeType() == Node.TEXT_NODE) {
                n = n.getPreviousSibling();
            }
            if (n != null && n.getNodeType() == Node.COMMENT_NODE) {
                uuid = ((Comment)n).getData().trim();
            } 
            String id = ((Element)nl.item(i)).getAttribute("id");
            findLayer(uuid, id).ifPresent(layer -> {
                lockedLayers.add(layer.getID());
            });
        }
        
        // ID -1 is added in every case, so a layer type with that ID always gets allowHide false
        // whether or not the XML lists it.
        if (!lockedLayers.contains(-1L)) {
            lockedLayers.add(new Long(-1L));
        }
        // The maps are rebuilt from the profile's current layer types, so layer types absent from
        // the XML default to included, shown and hideable.
        this.layers = new HashMap<String, List<MTLayerTypeHeader>>();
        this.includeLayers = new HashMap<MTLayerTypeHeader, Boolean>();
        this.showLayers = new HashMap<MTLayerTypeHeader, Boolean>();
        this.allowHideLayers = new HashMap<MTLayerTypeHeader, Boolean>();
        for (MTLayerTypeHeader layer : this.htmlProfile.getLayerTypes()) {
            
            // Groups layer types by the ID of their model type, in the order getLayerTypes returns
            // them.
            List<MTLayerTypeHeader> list = this.layers.get(layer.getModelType().getID());
            if (list == null) {
                list = new ArrayList<MTLayerTypeHeader>();
                this.layers.put(layer.getModelType().getID(), list);
            }
            
            list.add(layer);
            this.includeLayers.put(layer, !removedLayers.contains(layer.getID()));
            // Shown requires included, so a removed layer is never shown. Example: ID 3 in
            // removedLayers gives include false, show false, allowHide false; ID 2 only in
            // hiddenLayers gives true, false, true.
            this.showLayers.put(layer, (this.includeLayers.get(layer)
                    && !hiddenLayers.contains(layer.getID())));
            this.allowHideLayers.put(layer,  !removedLayers.contains(layer.getID()) 
                    && !lockedLayers.contains(layer.getID()));
        }        
    }

    /**
     * Appends languages, included-models, included-documents and layers elements to the document
     * root in that order; the layer step iterates this.layers, which load must have filled.
     */
    @Override
    public void save(MutablePublishProfile mtProfile, Document doc) {
        
        Element root = doc.getDocumentElement();

        // Languages
        Element languages = doc.createElement("languages");
        for (MTLanguage lang : this.includedLanguages) {
            Element language = doc.createElement("language");
            language.setAttribute("uuid", lang.getUUID());
            language.setAttribute("name", lang.getTitle());
            // The iso attribute is omitted when the locale has no ISO code; load can then match
            // the language only by UUID.
            if (lang.getLocale().getLanguageISOCode() != null) {
                language.setAttribute("iso", lang.getLocale().getLanguageISOCode());
            }
            language.setAttribute("default", lang.isDefaultLanguage()? "true" : "false");
            languages.appendChild(language);
        }
        root.appendChild(languages);

        // Models
        Element includedModels = doc.createElement("included-models");
        root.appendChild(includedModels);
        Element select = doc.createElement("select");
        includedModels.appendChild(select);
        // Written in lower case; load's selectionFromString upper-cases it back, so NAMED_QUERY
        // round-trips as named_query.
        select.setTextContent(this.modelSelection.name().toLowerCase());
        if (this.modelSelection == ContentSelection.LIST || this.modelSelection == ContentSelection.SUBSET) {
            Element listElement = doc.createElement("list");
            includedModels.appendChild(listElement);

            // always add the start model to the list
            MTModelHeader startModel = getHTMLProfile().getPart(ProfileInfoPart.class).getStartModel();
            // Saving changes state: the start model UUID is added to modelUUIDs itself, not only
            // to the XML, and stays there afterwards.
            if (startModel != null && !this.modelUUIDs.contains(startModel.getUUID())) {
                this.modelUUIDs.add(startModel.getUUID());
            }

            for(String modelUUID : this.modelUUIDs) {
                Element model = doc.createElement("model");
                listElement.appendChild(model);
                model.setTextContent(modelUUID);
            }
        } else if (modelSelection == ContentSelection.NAMED_QUERY && this.namedQuery != null) {
            // Only the query's UUID is stored; load resolves it back to a query through the
            // profile's query providers.
            Element el = doc.createElement("uuid");
            el.setTextContent(this.namedQuery.getUUID().toString());
            includedModels.appendChild(el);
        }
        // Written for every selection mode, including ALL and NAMED_QUERY, after any list or uuid
        // element.
        appendStaticallyIncludedModels(doc, includedModels);

        if (!this.modelFilters.isEmpty()) {
            Element filterElement = doc.createElement("filter");
            includedModels.appendChild(filterElement);

            // modelFilters is a HashSet, so the order of the filter child elements follows its
            // iteration order, not the enum order.
            for (ContentFilter filter : this.modelFilters) {
                switch (filter) {
                    case LOCKED_REVISIONS:
                        Element lockedRevisions = doc.createElement("locked-revisions");
                        filterElement.appendChild(lockedRevisions);
                        lockedRevisions.setTextContent("true");
                        // The element's text is written as "true" in every case, so load will read
                        // this attribute back.
                        lockedRevisions.setAttribute("include-non-revised", Boolean.toString(isIncludeInitialRevisions()));
                        break;
                        
                    case CATEGORIES:
                        Element categories = doc.createElement("categories");
                        categories.setAttribute("include-no-category", this.isIncludeNoCategory()? "true" : "false");
                        filterElement.appendChild(categories);

                        for (String categoryUUID : this.modelCategories) {
                            Element category = doc.createElement("category");
                            categories.appendChild(category);
                            category.setTextContent(categoryUUID);
                        }
                        break;

                    case STATUSES:
                        Element statuses = doc.createElement("statuses");
                        statuses.setAttribute("include-no-status", this.isIncludeNoStatus()? "true" : "false");
                        filterElement.appendChild(statuses);

                        for (String statusUUID : this.modelStatuses) {
                            Element status = doc.createElement("status");
                            statuses.appendChild(status);
                            status.setTextContent(statusUUID);
                        }
                        break;
                }
            }
        }
        
        // Documents
        Element includedDocuments = doc.createElement("included-documents");
        root.appendChild(includedDocuments);
        select = doc.createElement("select");
        includedDocuments.appendChild(select);
        select.setTextContent(this.documentSelection.name().toLowerCase());

        // The document list is written for every selection mode and rebuilt from the menu layout
        // at save time, not from stored state.
        Element listElement = doc.createElement("list");
        includedDocuments.appendChild(listElement);
        for (se.pelrabex.extensions.documents.Document.DocumentID docId : collectDocumentUUIDs()) {
            Element document = doc.createElement("document");
            document.setAttribute("source", docId.getSource());
            document.setTextContent(docId.getId());
            listElement.appendChild(document);
        }
        
        // Layers
        Element layersElement = doc.createElement("layers");
        Element e = null;
        // At most one element is written per layer, checked in the order removed, hidden, locked;
        // a layer that is included, shown and hideable writes nothing. Model types follow the
        // HashMap's iteration order.
        for (List<MTLayerTypeHeader> list : this.layers.values()) {
            for (MTLayerTypeHeader layer : list) {
                // <removed-layer id = '3'>
                if (!this.includeLayers.get(layer)) {
                    e = doc.createElement("removed-layer");
                    e.setAttribute("id", layer.getID() + "");
                    layersElement.appendChild(e);
                    // The element is appended first so it has a parent; the UUID comment is then
                    // inserted directly before it, where load looks for it.
                    writeComment(doc, e.getParentNode(), e, layer.getUUID());
                } else if (!this.showLayers.get(layer)) {
                    // <hidden-layer id = '2'>
                    e = doc.createElement("hidden-layer");
                    e.setAttribute("id", layer.getID() + "");
                    layersElement.appendChild(e);
                    writeComment(doc, e.getParentNode(), e, layer.getUUID());
                } else if (!this.allowHideLayers.get(layer)) {
                    // <locked-layer id = '5'>
                    e = doc.createElement("locked-layer");
                    e.setAttribute("id", layer.getID() + "");
                    layersElement.appendChild(e);
                    writeComment(doc, e.getParentNode(), e, layer.getUUID());
                }
            }
        }
        root.appendChild(layersElement);
    }

    /**
     * Inserts a comment holding data immediately before node inside parent; node must already be a
     * child of parent.
     */
    private void writeComment(final Document doc, Node parent, Node node, String data) {
        final Comment comment = doc.createComment(data);
        parent.insertBefore(comment, node);
    }

    public boolean isIncludeInitialRevisions() {
        return includeInitialRevisions;
    }

    public void setIncludeInitialRevisions(boolean includeInitialRevisions) {
        this.includeInitialRevisions = includeInitialRevisions;
    }
    
    /**
     * Read-only view over the current list, so callers see later changes but cannot modify it
     * through this view.
     */
    public List<MTLanguage> getIncludedLanguages() {
        return Collections.unmodifiableList(this.includedLanguages);
    }
    
    /**
     * An empty list is ignored so the current languages stay selected; a non-empty list is stored
     * itself, not copied, so later changes by the caller show through.
     */
    public void setIncludedLanguages(List<MTLanguage> includedLanguages) {
        if (!includedLanguages.isEmpty()) {
            this.includedLanguages = includedLanguages;
        }
    }

    /**
     * Returns the live map, null before load; keys are model type IDs.
     */
    public Map<String, List<MTLayerTypeHeader>> getLayers() {
        return layers;
    }

    /**
     * The Boolean is unboxed, so a layer type missing from the map (not among the profile's layer
     * types at load, or queried before load) throws NullPointerException; the other layer getters
     * behave the same.
     */
    public boolean isIncludedLayer(MTLayerTypeHeader layer) {
        return this.includeLayers.get(layer);
    }

    /**
     * Changes only inclusion; save checks includeLayers first, so a removed layer is saved as
     * removed whatever the other two maps hold.
     */
    public void setIncludedLayer(MTLayerTypeHeader layer, boolean include) {
        this.includeLayers.put(layer, include);
    }
    
    public boolean isShownLayer(MTLayerTypeHeader layer) {
        return this.showLayers.get(layer);
    }

    public void setShownLayer(MTLayerTypeHeader layer, boolean show) {
        this.showLayers.put(layer, show);
    }
    
    public boolean isAllowHideLayer(MTLayerTypeHeader layer) {
        return this.allowHideLayers.get(layer);
    }

    public void setAllowHideLayer(MTLayerTypeHeader layer, boolean allowHide) {
        this.allowHideLayers.put(layer, allowHide);
    }

    /**
     * Live set; changes by callers are saved as category entries when CATEGORIES is in
     * getModelFilters.
     */
    public Set<String> getModelCategories() {
        return modelCategories;
    }

    public boolean isIncludeNoCategory() {
        return includeNoCategory;
    }

    public void setIncludeNoCategory(boolean includeNoCategory) {
        this.includeNoCategory = includeNoCategory;
    }

    /**
     * Live set; adding or removing a filter here decides which filter elements save writes.
     */
    public Set<ContentFilter> getModelFilters() {
        return modelFilters;
    }

    public ContentSelection getModelSelection() {
        return modelSelection;
    }

    public void setModelSelection(ContentSelection modelSelection) {
        this.modelSelection = modelSelection;
    }

    public Set<String> getModelStatuses() {
        return modelStatuses;
    }

    public boolean isIncludeNoStatus() {
        return includeNoStatus;
    }

    public void setIncludeNoStatus(boolean includeNoStatus) {
        this.includeNoStatus = includeNoStatus;
    }

    /**
     * Only adds the new start model's UUID when it is absent; a previous start model's UUID stays
     * in the list.
     */
    public void setStartModel(MTModelHeader startModel) {
        if (startModel != null && !this.modelUUIDs.contains(startModel.getUUID())) {
            this.modelUUIDs.add(startModel.getUUID());
        }
    }

    /**
     * Live set; callers change the listed models by modifying it directly.
     */
    public LinkedHashSet<String> getModelUUIDs() {
        return modelUUIDs;
    }

    public MTNamedQuery getNamedQuery() {
        return this.namedQuery;
    }

    public void setNamedQuery(MTNamedQuery namedQuery) {
        this.namedQuery = namedQuery;
    }

    /**
     * getElementsByTagName searches all descendants in document order, so the first match may be
     * nested deeper than a direct child; returns null when none exists.
     */
    private Element findElement(Element parent, String tagName) {
        NodeList nl = parent.getElementsByTagName(tagName);
        if (nl.getLength() > 0) {
            return (Element)nl.item(0);
        } else {
            return null;
        }
    }

    /**
     * Maps text such as "subset" to SUBSET by upper-casing; an unknown name
     * (IllegalArgumentException) or null text (NullPointerException) returns null.
     */
    private ContentSelection selectionFromString(final String name) {
        try {
            return ContentSelection.valueOf(name.toUpperCase());
        } catch(Exception ex) {
            return null;
        }
    }

    /**
     * Prefers the UUID: if uuid parses as a UUID, only a UUID match is tried and id is ignored,
     * even when no layer matches. Otherwise id is parsed as a long and matched against layer IDs;
     * an unparsable id logs a warning and yields empty. Example: non-UUID text with id "3" finds
     * the layer with ID 3.
     */
    private Optional<MTLayerTypeHeader> findLayer(String uuid, String id) {
        try {
            @SuppressWarnings("unused")
            UUID u = UUID.fromString(uuid);
            // The given uuid is a valid UUID.
            return this.htmlProfile.getLayerTypes().stream()
                    .filter(layer -> layer.getUUID().equals(uuid))
                    .findAny();
        } catch(IllegalArgumentException ex) {
            // Not successful; try to use the internal id read from the profile XML.
            try {
                long internalId = Long.parseLong(id);
                return this.htmlProfile.getLayerTypes().stream()
                        .filter(layer -> layer.getID() == internalId)
                        .findAny();
            } catch(NumberFormatException nfe) {
                Logger.getLogger(this.getClass().getName()).log(
                        Level.WARNING, "Invalid layer id: {0}", id);
                return Optional.empty();
            }
        }        
    }

    /**
     * UUID matches take priority: every language is checked by UUID before any is checked by ISO
     * code, and the first match in profile order wins; returns null when neither matches.
     */
    private MTLanguage findLanguage(String uuid, String iso) {
        for (MTLanguage lang : this.htmlProfile.getLanguages()) {
            if (uuid.equals(lang.getUUID())) {
                return lang;
            }
        }
        for (MTLanguage lang : this.htmlProfile.getLanguages()) {
            if (iso.equals(lang.getLocale().getLanguageISOCode())) {
                return lang;
            }
        }
        return null;
    }

    /**
     * Statically included models are included no matter whether the publish profile mandates
     * inclusion on them or not.
     * 
     * @param doc       The XML publish profile this filter part belongs to.
     * @param includeModelsElement  The "included-models" element
     */
    private void appendStaticallyIncludedModels(final Document doc, final Element includeModelsElement) {
    
        // Holds at most the start model's UUID, so zero or one always-include element is written.
        Set<String> uuids = new HashSet<String>();
        MTModelHeader start = getHTMLProfile().getPart(ProfileInfoPart.class).getStartModel();
        if (start != null) {
            uuids.add(start.getUUID());
        }
        for (final String uuid : uuids) {
            Element e = doc.createElement("always-include");
            e.setTextContent(uuid);
            includeModelsElement.appendChild(e);
        }
    }

    /**
     * Gathers document IDs from the menu layout in depth-first order, each one once.
     */
    private List<se.pelrabex.extensions.documents.Document.DocumentID> collectDocumentUUIDs() {
        List<se.pelrabex.extensions.documents.Document.DocumentID> result = new ArrayList<se.pelrabex.extensions.documents.Document.DocumentID>();
        MenuLayout menu = this.htmlProfile.getPart(LayoutsPart.class).getMenuLayout();
        addDocumentUUIDS(menu, result);
        return result;
    }
    
    /**
     * Recurses into Menu items; a DocumentMenuItem's ID is added unless an equal ID is already
     * present, keeping the first occurrence's position, and other item types add nothing.
     */
    private void addDocumentUUIDS(MenuItem menuItem, List<se.pelrabex.extensions.documents.Document.DocumentID> list) {
        if (menuItem instanceof Menu) {
            for (MenuItem subItem : ((Menu)menuItem).getMenuItems()) {
                addDocumentUUIDS(subItem, list);
            }
        } else if (menuItem instanceof DocumentMenuItem) {
            se.pelrabex.extensions.documents.Document.DocumentID id = ((DocumentMenuItem)menuItem).getDocumentID();
            if (!list.contains(id)) {
                list.add(id);
            }
        }
    }

}
