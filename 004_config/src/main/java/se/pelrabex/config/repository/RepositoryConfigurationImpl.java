/*
 * Holds one editable repository profile: feature switches, which model, object and relation types
 * are available, per-model object type rules, symbol and frame sizes, alternative symbols,
 * swimlanes, paper layouts, font and color editing rights. It also writes the profile into a DOM
 * element. Each type list is paired with a default list captured by setAsDefaults and a flag
 * saying whether the defaults are in force. calculateAvailableSet combines these three to answer
 * which types are usable, and the XML writers reuse those sets so that only entries for usable
 * types are written out. Size lookups create missing entries on demand, and they move a customized
 * "procedure" size onto "process" and "activity". Two instances are equal exactly when their UUID
 * strings match.
 */
package se.pelrabex.config.repository;

import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.pelrabex.config.repository.xml.RepositorySetting;
import se.pelrabex.mt.tools.Version;
import se.pelrabex.mt.tools.text.Base64;

import static se.pelrabex.config.repository.xml.RepositorySetting.*;

/**
 * Every setter changes its field directly, and most list setters keep the caller's list rather
 * than a copy. Changes made to a list after it is passed in therefore show up in this
 * configuration.
 */
public class RepositoryConfigurationImpl extends RepositoryPreference implements IRepositoryConfiguration {

    /**
     * Written as the profile version attribute on the parent element at the start of writeXML.
     */
    public static final Version VERSION = Version.valueOf("12");
    /**
     * setName ignores null, so this field starts non-null and stays non-null.
     */
    private String name = "New configuration";
    /**
     * A fresh random UUID for each new instance; equals and hashCode depend on this field alone,
     * and setUuid only replaces it with a string that UUID.fromString accepts.
     */
    private String uuid = UUID.randomUUID().toString();
    private boolean referenceID;
    private boolean forceRefIDOnModels;
    private boolean forceRefIDOnSymbols;
    private boolean permissions;
    private boolean language;
    private boolean revisions;
    private boolean editLockedRevisions;
    private boolean centerRelations;
    private boolean documentResponsible;
    private boolean forcegrid;
    private boolean layers;
    private boolean lists;
    private boolean breakdownSymbols;
    private boolean copyBreakdownAttributes = false;
    /**
     * Starts at 0 and is written unchanged as the text of the grid size element; no range is
     * enforced here.
     */
    private int gridSize;
    /**
     * Raw bytes, Base64-encoded into the export data element by writeXML; while null, that element
     * and its name and language attributes are left out of the XML.
     */
    private byte[] exportData;
    private String exportDataName = "Export data";
    /**
     * Only reaches the XML as an attribute of the export data element, so it is lost on write
     * whenever exportData is null.
     */
    private boolean createLanguagesFromExportData = true;
    /**
     * isPaperLayoutEnabled and createPaperLayouts both accept null here and treat it like an empty
     * list.
     */
    private List<IPaperLayout> paperLayouts = new ArrayList<>();
    // objects
    private List<String> objectTypes = new ArrayList<>();
    /**
     * Null until setAsDefaults runs, and then the same list object as objectTypes at that moment.
     * calculateAvailableSet adds this list to a set, so it must be captured before any
     * availability query or XML write.
     */
    private List<String> defaultObjectTypes;
    /**
     * When true, objectTypes lists the allowed types; when false, it lists types removed from
     * defaultObjectTypes (see calculateAvailableSet).
     */
    private boolean objectTypesInclusive = true;
    // relations
    private List<String> relationTypes = new ArrayList<>();
    private List<String> defaultRelationTypes;
    private boolean relationTypesInclusive = true;
    // models
    private List<String> modelTypes = new ArrayList<>();
    private List<String> defaultModelTypes;
    private boolean modelTypesInclusive = true;
    /**
     * Per-model object type rules, keyed by model type; a rule replaces the global object type
     * choice for that model in getAvailableObjectTypes(String).
     */
    private Map<String, ModelObjectTypes> modelObjectTypes = new HashMap<>();
    /**
     * Keyed by the type returned from ObjectTypeMapping in getSymbolSize, so entries may sit under
     * a different key than the caller asked for.
     */
    private final Map<String, SymbolSize> symbolSizes = new java.util.HashMap<>();
    /**
     * Keyed by the raw object type; getFrameSize applies no type mapping, unlike getSymbolSize.
     */
    private final Map<String, SymbolSize> frameSizes = new java.util.HashMap<>();
    // swimlanes
    private List<ISwimlaneSetting> swimlaneSettings = new ArrayList<>();
    private boolean swimlanesEditable = true;
    /**
     * createRecommendations writes its forced flag and its from/to recommendation tree.
     */
    private Recommendations recommendations = new Recommendations(false);
    // alt symbols
    private Map<String, String> defaultAltSymbols = new HashMap<>();
    /**
     * Each value is a private copy made in setDisabledAltSymbols, and getDisabledAltSymbols hands
     * out another copy, so callers cannot change this map's sets.
     */
    private Map<String, Set<String>> disabledAltSymbols = new HashMap<>();
    /**
     * Null until setQuickdrawSettings is called; isQuickdrawOn and writeXML dereference it, so it
     * must be set before either is used.
     */
    private QuickdrawSettings quickdrawSettings;
    /**
     * Default gap of 30 on every side; written by createPatternSettings as four attributes.
     */
    private Insets patternGap=new Insets(30,30,30,30);
    // font editing
    private boolean fontEditLabels;
    private boolean fontEditDocuments;
    private boolean fontEditDescriptions;
    private String defaultFont;
    private int defaultFontSize;
    // color editing
    private boolean canCreateColors;
    private boolean canEditColors;
    private boolean canChangeColors;
    /**
     * When one of these three flags is true, the matching list is the captured default,
     * getAvailable*Types use the default list unchanged, and the writer leaves that type section
     * out of the XML.
     */
    private boolean modelTypesDefault = true;
    private boolean objectTypesDefault = true;
    private boolean relationTypesDefault = true;
    /**
     * Only stored and returned here; nothing in this class sets it as a side effect of other
     * changes.
     */
    private boolean updated = false;

    /**
     * Package-private, so instances are only created from within this package.
     */
    RepositoryConfigurationImpl() {
    }

    /**
     * Captures the current type lists as defaults by reference, not by copy, and marks
     * recommendations and every stored symbol and frame size as default. Until a set*Types call
     * replaces a list, edits to the list returned by getObjectTypes and the other getters also
     * change the defaults. Later reset*ToDefault calls restore these exact list objects.
     */
    void setAsDefaults() {
        defaultModelTypes = modelTypes;
        modelTypesDefault = true;
        defaultObjectTypes = objectTypes;
        objectTypesDefault = true;
        defaultRelationTypes = relationTypes;
        relationTypesDefault = true;
        recommendations.setAsDefault();
        for (SymbolSize size : symbolSizes.values()) {
            size.setDefaultSetting(true);
        }
        for (SymbolSize size : frameSizes.values()) {
            size.setDefaultSetting(true);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * A null name is ignored and the previous name is kept.
     */
    public void setName(String name) {
        if (name != null) {
            this.name = name;
        }
    }
    
    public void setUpdated(boolean u) {
        updated=u;
    }

    @Override
    public boolean isUpdated() {
        return updated;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    /**
     * Validates by parsing with UUID.fromString. An invalid string is logged at WARNING and the
     * old UUID kept; null is ignored without a log. Changing the UUID changes equals and hashCode,
     * so an instance held in a hash-based set or map key should not be given a new UUID.
     */
    public void setUuid(String uuid) {
        try {
            if (uuid != null) {
                UUID.fromString(uuid);
                this.uuid = uuid;
            }
        } catch (IllegalArgumentException ex) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "Invalid UUID: {0}", uuid);
        }
    }

    public List<String> getObjectTypes() {
        // Returns the live list, so callers that change it alter this configuration without
        // clearing the default flag.
        return objectTypes;
    }

    public boolean isObjectTypesInclusive() {
        return objectTypesInclusive;
    }

    /**
     * Keeps the given list by reference and clears the default flag, so createObjectTypes will
     * write an object types element with this list and the inclusive attribute.
     */
    public void setObjectTypes(List<String> objectTypes, boolean inclusive) {
        this.objectTypes = objectTypes;
        objectTypesInclusive = inclusive;
        objectTypesDefault = false;
    }

    public void resetObjectTypesToDefault() {
        // Restores the list captured by setAsDefaults and forces inclusive mode, so
        // getAvailableObjectTypes again returns exactly the default set.
        objectTypes = defaultObjectTypes;
        objectTypesInclusive = true;
        objectTypesDefault = true;
    }

    public List<String> getModelTypes() {
        return modelTypes;
    }

    public boolean isModelTypesInclusive() {
        return modelTypesInclusive;
    }

    /**
     * Same contract as setObjectTypes, applied to model types; clearing the default flag makes
     * createModelTypes emit the section.
     */
    public void setModelTypes(List<String> modelTypes, boolean inclusive) {
        this.modelTypes = modelTypes;
        modelTypesInclusive = inclusive;
        modelTypesDefault = false;
    }

    public void resetModelTypesToDefault() {
        // Restores the captured default model list and inclusive mode; per-model object rules are
        // kept, but only rules for available model types take effect or get written.
        modelTypes = defaultModelTypes;
        modelTypesInclusive = true;
        modelTypesDefault = true;
    }

    public List<String> getRelationTypes() {
        return relationTypes;
    }

    public boolean isRelationTypesInclusive() {
        return relationTypesInclusive;
    }

    /**
     * Same contract as setObjectTypes, applied to relation types.
     */
    public void setRelationTypes(List<String> relationTypes, boolean inclusive) {
        this.relationTypes = relationTypes;
        relationTypesInclusive = inclusive;
        relationTypesDefault = false;
    }

    public void resetRelationTypesToDefault() {
        // Restores the captured default relation list; recommendations and swimlanes are filtered
        // against the resulting set when written.
        relationTypes = defaultRelationTypes;
        relationTypesInclusive = true;
        relationTypesDefault = true;
    }

    public ModelObjectTypes getObjectTypes(final String modelType) {
        // Returns null when no per-model rule exists; getAvailableObjectTypes(String) then falls
        // back to the global object type choice.
        return modelObjectTypes.get(modelType);
    }

    public List<ModelObjectTypes> getObjectTypesPerModel() {
        // A new list, so callers may change it freely; its order follows HashMap iteration and is
        // not stable.
        return new java.util.ArrayList<>(modelObjectTypes.values());
    }

    public void addObjectTypesPerModel(ModelObjectTypes rule) {
        // Keyed by the rule's own model type, so a second rule for the same model replaces the
        // first.
        modelObjectTypes.put(rule.getModelType(), rule);
    }

    public void removeObjectTypesPerModel(String modelType) {
        modelObjectTypes.remove(modelType);
    }

    public void resetObjectTypesPerModelToDefaults() {
        // Removes every per-model rule; no default per-model rules are stored, so after this every
        // model uses the global object type choice.
        modelObjectTypes.clear();
    }

    @Override
    public Recommendations getRecommendations() {
        return recommendations;
    }

    /**
     * Leaves the default font size untouched; that value has its own setter.
     */
    public void setFontEditing(boolean labels, String defaultFont, boolean documents, boolean descriptions) {
        this.defaultFont = defaultFont;
        fontEditDescriptions = descriptions;
        fontEditLabels = labels;
        fontEditDocuments = documents;
    }

    @Override
    public String getLabelDefaultFont() {
        return defaultFont;
    }

    @Override
    public boolean isLabelFontEditingOn() {
        return fontEditLabels;
    }

    @Override
    public boolean isDocumentFontEditingOn() {
        return fontEditDocuments;
    }

    @Override
    public boolean isDescriptionFontEditingOn() {
        return fontEditDescriptions;
    }

    public void setColorEditing(boolean create, boolean edit, boolean change) {
        // Each right is stored separately and written as true/false text by createColorProfile.
        canCreateColors = create;
        canEditColors = edit;
        canChangeColors = change;
    }

    @Override
    public boolean canChangeColors() {
        return canChangeColors;
    }

    @Override
    public boolean canCreateColors() {
        return canCreateColors;
    }

    @Override
    public boolean canEditColors() {
        return canEditColors;
    }

    /**
     * @return the exportData
     */
    @Override
    public byte[] getExportData() {
        return exportData;
    }

    /**
     * @return the exportDataName
     */
    @Override
    public String getExportDataName() {
        return exportDataName;
    }

    /**
     * @return the createLanguagesFromExportData
     */
    @Override
    public boolean isCreateLanguagesFromExportData() {
        return createLanguagesFromExportData;
    }

    public List<SymbolSize> getSymbolSizes() {
        // Returns a new list of the stored entries, including those created on demand by
        // getSymbolSize.
        return new java.util.ArrayList<>(symbolSizes.values());
    }

    public List<SymbolSize> getFrameSizes() {
        return new java.util.ArrayList<>(frameSizes.values());
    }

    @Override
    public SymbolSize getSymbolSize(String objectType) {
        // All lookups and the lazy insert use the mapped type, not the caller's string.
        objectType = ObjectTypeMapping.getConfigurationObjectType(objectType);
        SymbolSize size = symbolSizes.get(objectType);
        if (size == null) {
            size = new SymbolSize(objectType, 75, 50, true);
            size.setDefaultSetting(true);
            symbolSizes.put(objectType, size);
        }
        // A customized "process" or "activity" entry is left alone and the "procedure" entry is
        // not consulted.
        if (size.isDefaultSetting() && (objectType.equals("process") || objectType.equals("activity"))) {
            SymbolSize procedureSize = symbolSizes.get("procedure");
            if (procedureSize != null && !procedureSize.isDefaultSetting()) {
                SymbolSize process = new SymbolSize("process", procedureSize);
                symbolSizes.put("process", process);
                SymbolSize activity = new SymbolSize("activity", procedureSize);
                symbolSizes.put("activity", activity);
                symbolSizes.remove("procedure");
                // Re-read after the move because the entry created or found above was replaced in
                // the map.
                size = symbolSizes.get(objectType);
            }
        }
        return size;
    }

    @Override
    public SymbolSize getFrameSize(String objectType) {
        SymbolSize size = frameSizes.get(objectType);
        if (size == null) {
            size = new SymbolSize(objectType, 525, 250, true);
            size.setDefaultSetting(true);
            frameSizes.put(objectType, size);
        }
        if (size.isDefaultSetting() && (objectType.equals("process") || objectType.equals("activity"))) {
            SymbolSize procedureSize = frameSizes.get("procedure");
            if (procedureSize != null && !procedureSize.isDefaultSetting()) {
                SymbolSize process = new SymbolSize("process", procedureSize);
                frameSizes.put("process", process);
                SymbolSize activity = new SymbolSize("activity", procedureSize);
                frameSizes.put("activity", activity);
                frameSizes.remove("procedure");
                size = frameSizes.get(objectType);
            }
        }
        return size;
    }

    public void resetSymbolSizesToDefault() {
        // Entries stay in the map; each one resets itself, and no new entries are added for types
        // that were never read.
        for (SymbolSize s : symbolSizes.values()) {
            s.resetToDefault();
        }
    }

    public void resetFrameSizesToDefault() {
        for (SymbolSize s : frameSizes.values()) {
            s.resetToDefault();
        }
    }

    @Override
    public List<ISwimlaneSetting> getSwimlaneSettings() {
        // Read-only view of the live list; getModifiableSwimlaneSettings returns the list itself
        // for editing.
        return Collections.unmodifiableList(swimlaneSettings);
    }

    public List<ISwimlaneSetting> getModifiableSwimlaneSettings() {
        return swimlaneSettings;
    }

    public void setSwimlaneSettings(List<ISwimlaneSetting> swimlaneSettings) {
        // Keeps the caller's list; later changes to it show through both swimlane getters.
        this.swimlaneSettings = swimlaneSettings;
    }

    @Override
    public boolean isSwimlanesEditable() {
        return swimlanesEditable;
    }

    public void setSwimlanesEditable(boolean swimlanesEditable) {
        this.swimlanesEditable = swimlanesEditable;
    }

    @Override
    public int getGridSize() {
        return gridSize;
    }

    public void setGridSize(int s) {
        gridSize = s;
    }

    @Override
    public boolean isReferenceID() {
        return referenceID;
    }

    public void setReferenceID(boolean referenceID) {
        this.referenceID = referenceID;
    }

    /**
     * Sets the same field as setReferenceID; both names write the reference ID switch.
     */
    public void setAlternativeid(boolean referenceID) {
        this.referenceID = referenceID;
    }

    @Override
    public boolean isForceModelReferenceID() {
        return forceRefIDOnModels;
    }

    /**
     * Backs isForceModelReferenceID.
     */
    public void setForcealtidonmodels(boolean forceAltIDOnModels) {
        this.forceRefIDOnModels = forceAltIDOnModels;
    }

    @Override
    public boolean isForceSymbolReferenceID() {
        return forceRefIDOnSymbols;
    }

    /**
     * Backs isForceSymbolReferenceID.
     */
    public void setForcealtidonsymbols(boolean forceAltIDOnSymbols) {
        this.forceRefIDOnSymbols = forceAltIDOnSymbols;
    }

    @Override
    public boolean isLanguage() {
        return language;
    }

    public void setLanguage(boolean language) {
        this.language = language;
    }

    @Override
    public boolean isRevisions() {
        return revisions;
    }

    public void setRevisions(boolean revisions) {
        this.revisions = revisions;
    }

    @Override
    public boolean isEditLockedRevisions() {
        return editLockedRevisions;
    }

    public void setEditlockedrevisions(boolean editLockedRevisions) {
        this.editLockedRevisions = editLockedRevisions;
    }

    @Override
    public boolean isCenterRelations() {
        return centerRelations;
    }

    @Override
    public boolean isDocumentResponsible() {
        return documentResponsible;
    }

    /**
     * Stored here and written as the center relations on/off element.
     */
    public void setCenterrelations(boolean centerRelations) {
        this.centerRelations = centerRelations;
    }

    public void setDocumentresponsible(boolean documentResponsible) {
        this.documentResponsible = documentResponsible;
    }

    public void setForcegrid(boolean force) {
        this.forcegrid = force;
    }

    public void setExportData(byte[] exportData) {
        this.exportData = exportData;
    }

    public void setExportDataName(String exportDataName) {
        this.exportDataName = exportDataName;
    }

    public void setCreateLanguagesFromExportData(boolean createLanguagesFromExportData) {
        this.createLanguagesFromExportData = createLanguagesFromExportData;
    }

    public void setLayers(boolean layers) {
        this.layers = layers;
    }

    public void setLists(boolean lists) {
        this.lists = lists;
    }

    public void setBreakdownsymbols(boolean breakdownSymbols) {
        this.breakdownSymbols = breakdownSymbols;
    }

    public void setCopybreakdownattributes(boolean copyBreakdownAttributes) {
        this.copyBreakdownAttributes = copyBreakdownAttributes;
    }

    public boolean isModelTypesDefault() {
        return modelTypesDefault;
    }

    public boolean isObjectTypesDefault() {
        return objectTypesDefault;
    }

    public boolean isRelationTypesDefault() {
        return relationTypesDefault;
    }

    @Override
    public Set<String> getAvailableModelTypes() {
        return calculateAvailableSet(defaultModelTypes, getModelTypes(), isModelTypesDefault(), isModelTypesInclusive());
    }

    @Override
    public Set<String> getAvailableObjectTypes() {
        final Set<String> usableModels = getAvailableModelTypes();
        final Set<String> usableObjects = calculateAvailableSet(defaultObjectTypes, getObjectTypes(), isObjectTypesDefault(), isObjectTypesInclusive());
        for (final ModelObjectTypes perModel : getObjectTypesPerModel()) {
            if (usableModels.contains(perModel.getModelType())) {
                usableObjects.addAll(calculateAvailableSet(defaultObjectTypes, perModel.getObjectTypes(), false, perModel.isInclusive()));
            }
        }
        return usableObjects;
    }

    @Override
    public Set<String> getAvailableObjectTypes(String modelType) {
        ModelObjectTypes types = getObjectTypes(modelType);
        if (types == null) {
            return calculateAvailableSet(defaultObjectTypes, getObjectTypes(), isObjectTypesDefault(), isObjectTypesInclusive());
        }
        // Passes false for the default flag, so the rule's own list and mode always apply: an
        // inclusive rule with an empty list yields an empty set, and an exclusive one yields all
        // defaults.
        return calculateAvailableSet(defaultObjectTypes, types.getObjectTypes(), false, types.isInclusive());
    }

    @Override
    public Set<String> getAvailableRelationTypes() {
        return calculateAvailableSet(defaultRelationTypes, getRelationTypes(), isRelationTypesDefault(), isRelationTypesInclusive());
    }

    public void setDefaultFontSize(int size) {
        defaultFontSize = size;
    }

    @Override
    public int getDefaultFontSize() {
        return defaultFontSize;
    }

    /**
     * @return the forcegrid
     */
    @Override
    public boolean isGridForced() {
        return forcegrid;
    }

    /**
     * @return the layers
     */
    @Override
    public boolean isLayers() {
        return layers;
    }

    /**
     * @return the lists
     */
    @Override
    public boolean isLists() {
        return lists;
    }

    /**
     * @return the breakdownSymbols
     */
    @Override
    public boolean isBreakdownSymbols() {
        return breakdownSymbols;
    }

    /**
     * @return the copyBreakdownAttributes
     */
    @Override
    public boolean isCopyBreakdownattributes() {
        return copyBreakdownAttributes;
    }

    @Override
    public String getDefaultAltSymbol(String symbolType) {
        final String altSymbol = defaultAltSymbols.get(symbolType);
        if (altSymbol != null) {
            return altSymbol;
        } else if ("gateway".equals(symbolType)) {
            return "or";
        } else if ("externalsystem".equals(symbolType)) {
            return "application";
        } else if ("individual".equals(symbolType)) {
            return "man";
        } else if ("procedure".equals(symbolType)) {
            return "process";
        } else if ("position".equals(symbolType)) {
            return "figure_torso";
        } else if ("businessobject".equals(symbolType)) {
            return "businessobject";
        } else if ("indicator".equals(symbolType)) {
            return "gauge";
        } else if ("target".equals(symbolType)) {
            return "target";
        }
        return null;
    }

    /**
     * Storing a null alternative makes the lookup in getDefaultAltSymbol return null, so that type
     * falls back to its built-in value. The null entry still reaches the map that
     * createDefaultAltSymbols writes.
     */
    public void setDefaultAltSymbol(String symbolType, String altSymbol) {
        defaultAltSymbols.put(symbolType, altSymbol);
    }

    @Override
    public Set<String> getDisabledAltSymbols(String symbolType) {
        Set<String> disabled = disabledAltSymbols.get(symbolType);
        // Always a new set that the caller may change, and empty when nothing is disabled for the
        // type.
        return disabled == null ? new HashSet<String>() : new HashSet<>(disabled);
    }

    public void setDisabledAltSymbols(String symbolType, Collection<String> disabled) {
        // Copies the collection, so later caller changes do not leak in; a null collection makes
        // the HashSet constructor throw NullPointerException.
        disabledAltSymbols.put(symbolType, new HashSet<>(disabled));
    }

    public void setPaperLayouts(List<IPaperLayout> paperLayouts) {
        this.paperLayouts = paperLayouts;
    }

    public void addPaperLayout(IPaperLayout paperLayout) {
        // Adds to whatever list is currently held, including a list passed earlier to
        // setPaperLayouts.
        this.paperLayouts.add(paperLayout);
    }

    public void removePaperLayout(IPaperLayout paperLayout) {
        this.paperLayouts.remove(paperLayout);
    }

    @Override
    public boolean isPaperLayoutEnabled() {
        // True only when at least one layout is held; null and empty both count as disabled.
        return paperLayouts != null && !paperLayouts.isEmpty();
    }

    @Override
    public List<IPaperLayout> getPaperLayouts() {
        return Collections.unmodifiableList(paperLayouts);
    }
    
    @Override
    public boolean isQuickdrawOn(){
        // Delegates to the quickdraw settings object, which must have been set first.
        return getQuickdrawSettings().isEnabled();
    }

    @Override
    public Insets getPatternGap() {
        // Returns the stored Insets itself, so a caller that changes it alters this configuration.
        return patternGap;
    }
    
    public void setPatternGap(Insets gaps) {
        // Stores a clone so later changes to the caller's Insets do not affect this configuration;
        // a null argument throws NullPointerException.
        patternGap=(Insets)gaps.clone();
    }

    @Override
    public QuickdrawSettings getQuickdrawSettings() {
        return quickdrawSettings;
    }

    public void setQuickdrawSettings(QuickdrawSettings settings) {
        this.quickdrawSettings=settings;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Exact class match, so an instance of a subclass never equals an instance of this class,
        // even with the same UUID.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final RepositoryConfigurationImpl other = (RepositoryConfigurationImpl) obj;
        return this.uuid.equals(other.uuid);
    }

    @Override
    public int hashCode() {
        int hash = 5;
        // Uses only the UUID, which keeps it consistent with equals: equal UUIDs give equal
        // hashes.
        hash = 71 * hash + this.uuid.hashCode();
        return hash;
    }

    // XML serialization
    public void writeXML(Document document, Element parent) {
        // Writes name, version and UUID as attributes of the given parent, then appends child
        // elements in a fixed order. Type sections, sizes and swimlanes are filtered through the
        // getAvailable*Types sets, so entries for unavailable types are dropped from the output
        // but stay in memory. Calling it twice on the same parent appends a second set of
        // children.
        parent.setAttribute(REPOSITORY_PROFILE_NAME_ATTR.getCode(), name);
        parent.setAttribute(REPOSITORY_PROFILE_VERSION_ATTR.getCode(), VERSION.toString());
        parent.setAttribute(REPOSITORY_PROFILE_UUID_ATTR.getCode(), uuid);
        // Elements are created first, filled with on/off text below, and appended later; the
        // append calls, not these creations, decide document order.
        final Element referenceIDElem = document.createElement(REFERENCE_ID.getCode());
        final Element forceModelRefIDElem = document.createElement(FORCE_REF_ID_ON_MODELS.getCode());
        final Element forceSymbolRefIDElem = document.createElement(FORCE_REF_ID_ON_SYMBOLS.getCode());
        final Element languageElem = document.createElement(LANGUAGE.getCode());
        final Element revisionsElem = document.createElement(REVISIONS.getCode());
        final Element editLockedRevisionsElem = document.createElement(EDIT_LOCKED_REVISIONS.getCode());
        final Element centerEdgesElem = document.createElement(CENTER_CENTER_EDGES.getCode());
        final Element documentResponsibleElem = document.createElement(DOCUMENT_RESPONSIBLE.getCode());
        final Element gridSizeElem = document.createElement(GRID_SIZE.getCode());
        final Element exportDataElem = document.createElement(EXPORT_DATA.getCode());
        final Element forceGrid = document.createElement(FORCEGRID.getCode());
        final Element layersElem = document.createElement(LAYERS.getCode());
        final Element listsElem = document.createElement(LISTS.getCode());
        final Element breakdownSymbolsElem = document.createElement(BREAKDOWN_SYMBOLS.getCode());
        final Element copyBreakdownattributesElem = document.createElement(COPY_BREAKDOWN_ATTRIBUTES.getCode());

        // Each switch becomes the text "on" or "off", not "true"/"false".
        createOnOff(document, referenceIDElem, referenceID);
        createOnOff(document, forceModelRefIDElem, forceRefIDOnModels);
        createOnOff(document, forceSymbolRefIDElem, forceRefIDOnSymbols);
        createOnOff(document, languageElem, language);
        createOnOff(document, revisionsElem, revisions);
        createOnOff(document, editLockedRevisionsElem, editLockedRevisions);
        createOnOff(document, centerEdgesElem, centerRelations);
        createOnOff(document, documentResponsibleElem, documentResponsible);
        createOnOff(document, forceGrid, forcegrid);
        createOnOff(document, layersElem, layers);
        createOnOff(document, listsElem, lists);
        createOnOff(document, breakdownSymbolsElem, breakdownSymbols);
        createOnOff(document, copyBreakdownattributesElem, copyBreakdownAttributes);

        parent.appendChild(referenceIDElem);
        parent.appendChild(forceModelRefIDElem);
        parent.appendChild(forceSymbolRefIDElem);
        parent.appendChild(languageElem);
        parent.appendChild(revisionsElem);
        parent.appendChild(editLockedRevisionsElem);
        parent.appendChild(centerEdgesElem);
        parent.appendChild(documentResponsibleElem);
        // Model, object and relation sections are written only when their default flag is false;
        // recommendations, colors, fonts and alternative symbols are written every time.
        createModelTypes(document, parent);
        createObjectTypes(document, parent);
        createRelations(document, parent);
        createRecommendations(document, parent);
        createColorProfile(document, parent);
        createFontEditing(document, parent);
        createSymbolSizes(document, parent);
        createFrameSizes(document, parent);
        createDefaultAltSymbols(document, parent);
        createDisabledAltSymbols(document, parent);
        createSwimlanes(document, parent);

        // Integer grid size as decimal text, e.g. 10 becomes "10".
        gridSizeElem.appendChild(document.createTextNode(String.valueOf(gridSize)));

        parent.appendChild(gridSizeElem);
        parent.appendChild(forceGrid);
        createPaperLayouts(document, parent);
        parent.appendChild(layersElem);
        parent.appendChild(listsElem);
        parent.appendChild(breakdownSymbolsElem);
        parent.appendChild(copyBreakdownattributesElem);
        // Dereferences quickdrawSettings, so writing fails if it was never set.
        createQuickdrawSettings(document, parent);
        createPatternSettings(document, parent);
        if (exportData != null) {
            // Binary export data is Base64-encoded, and the create-languages flag is written
            // through string concatenation as "true" or "false".
            exportDataElem.appendChild(document.createTextNode(Base64.encodeBytes(exportData)));
            exportDataElem.setAttribute(EXPORT_DATA_NAME.getCode(), exportDataName);
            exportDataElem.setAttribute(EXPORT_DATA_CREATE_LANGUAGES.getCode(), "" + createLanguagesFromExportData);
            parent.appendChild(exportDataElem);
        }
    }

    private void createPaperLayouts(Document document, Element parent) throws DOMException {
        // The paper layouts element is always appended, holding one child per layout, or none when
        // the list is null or empty.
        final Element paperlayoutsElem = document.createElement(PAPERLAYOUTS.getCode());
        if (paperLayouts != null) {
            for (final IPaperLayout iPaperLayout : paperLayouts) {
                createPaperLayout(document, paperlayoutsElem, iPaperLayout);
            }
        }
        parent.appendChild(paperlayoutsElem);
    }

    private void createPaperLayout(Document document, Element parent, IPaperLayout paperLayout) throws DOMException {
        // Writes name, default flag, unit, paper size and margin as child elements, in that order.
        final Element paperlayoutElem = document.createElement(PAPERLAYOUT.getCode());
        {
            final Element nameElement = document.createElement(NAME.getCode());
            nameElement.appendChild(document.createTextNode(paperLayout.getName()));
            paperlayoutElem.appendChild(nameElement);
        }
        {
            final Element defaultElement = document.createElement(DEFAULT.getCode());
            defaultElement.appendChild(document.createTextNode(Boolean.toString(paperLayout.isDefault())));
            paperlayoutElem.appendChild(defaultElement);
        }
        {
            final Element unitElement = document.createElement(UNIT.getCode());
            unitElement.appendChild(document.createTextNode(paperLayout.getUnit()));
            paperlayoutElem.appendChild(unitElement);
        }
        {
            final Element paperSizeElement = document.createElement(PAPERSIZE.getCode());
            IPaperSize paperSize = paperLayout.getPaperSize();
            // A predefined size is written as its id and orientation; a custom size as width and
            // height floats. Any other paper size type leaves the paper size element empty.
            if (paperSize instanceof PredefinedPaperSize) {
                final PredefinedPaperSize predefinedPaperSize = (PredefinedPaperSize) paperSize;
                final Element predefinedElement = document.createElement(PREDEFINED_PAPERSIZE.getCode());
                final Element idElement = document.createElement(ID.getCode());
                final Element orientationElement = document.createElement(ORIENTATION.getCode());
                idElement.appendChild(document.createTextNode(predefinedPaperSize.getId()));
                orientationElement.appendChild(document.createTextNode(predefinedPaperSize.getOrientation()));
                predefinedElement.appendChild(idElement);
                predefinedElement.appendChild(orientationElement);
                paperSizeElement.appendChild(predefinedElement);
            } else if (paperSize instanceof CustomPaperSize) {
                final CustomPaperSize customPaperSize = (CustomPaperSize) paperSize;
                final Element customElement = document.createElement(CUSTOM_PAPERSIZE.getCode());

                final Element widthElement = document.createElement(WIDTH.getCode());
                final Element heightElement = document.createElement(HEIGHT.getCode());
                // Float.toString text, e.g. 210.0 is written as "210.0".
                widthElement.appendChild(document.createTextNode(Float.toString(customPaperSize.getWidth())));
                heightElement.appendChild(document.createTextNode(Float.toString(customPaperSize.getHeigth())));
                customElement.appendChild(widthElement);
                customElement.appendChild(heightElement);
                paperSizeElement.appendChild(customElement);
            }
            paperlayoutElem.appendChild(paperSizeElement);
        }
        {
            // Margins are written in top, bottom, left, right order, each as Float.toString text.
            IMargin margin = paperLayout.getMargin();
            final Element marginElement = document.createElement(MARGIN.getCode());
            final Element topElement = document.createElement(TOP.getCode());
            final Element bottomElement = document.createElement(BOTTOM.getCode());
            final Element leftElement = document.createElement(LEFT.getCode());
            final Element rightElement = document.createElement(RIGHT.getCode());

            topElement.appendChild(document.createTextNode(Float.toString(margin.getTop())));
            bottomElement.appendChild(document.createTextNode(Float.toString(margin.getBottom())));
            leftElement.appendChild(document.createTextNode(Float.toString(margin.getLeft())));
            rightElement.appendChild(document.createTextNode(Float.toString(margin.getRight())));

            marginElement.appendChild(topElement);
            marginElement.appendChild(bottomElement);
            marginElement.appendChild(leftElement);
            marginElement.appendChild(rightElement);

            paperlayoutElem.appendChild(marginElement);
        }
        parent.appendChild(paperlayoutElem);
    }

    private void createQuickdrawSettings(Document document, Element parent) throws DOMException {
        // The settings object builds its own element, which is appended as-is.
        parent.appendChild(quickdrawSettings.createXML(document));
    }

    private void createModelTypes(Document document, Element parent) throws DOMException {
        // Nothing is written while the defaults are in force, so a reader that finds no model
        // types element gets the defaults.
        if (!modelTypesDefault) {
            final Element modelTypesElem = document.createElement(MODEL_TYPES.getCode());
            // Records how the listed types are read: inclusive means only these, exclusive means
            // all defaults except these.
            modelTypesElem.setAttribute(INCLUSIVE_ATTR.getCode(), Boolean.toString(modelTypesInclusive));

            for (final String model : modelTypes) {
                final Element modelTypeElem = document.createElement(MODEL_TYPE.getCode());
                modelTypeElem.appendChild(document.createTextNode(model));
                modelTypesElem.appendChild(modelTypeElem);
            }
            parent.appendChild(modelTypesElem);
        }
    }

    private void createObjectTypes(Document document, Element parent) throws DOMException {
        // The global object types element carries no model type attribute; per-model rules below
        // reuse the same element name with one.
        if (!objectTypesDefault) {
            final Element objectTypesElem = document.createElement(OBJECT_TYPES.getCode());
            objectTypesElem.setAttribute(INCLUSIVE_ATTR.getCode(), Boolean.toString(objectTypesInclusive));

            for (final String object : objectTypes) {
                final Element objectTypeElem = document.createElement(OBJECT_TYPE.getCode());
                objectTypeElem.appendChild(document.createTextNode(object));
                objectTypesElem.appendChild(objectTypeElem);
            }
            parent.appendChild(objectTypesElem);
        }
        // Per-model rules are written even when the global object types are default, but only for
        // currently available model types.
        Set<String> availableModelTypes = getAvailableModelTypes();
        for (final ModelObjectTypes modelObjectType : modelObjectTypes.values()) {
            if (availableModelTypes.contains(modelObjectType.getModelType())) {
                final Element objectTypesElem = document.createElement(OBJECT_TYPES.getCode());
                objectTypesElem.setAttribute(INCLUSIVE_ATTR.getCode(), Boolean.toString(modelObjectType.isInclusive()));
                objectTypesElem.setAttribute(MODEL_TYPE.getCode(), modelObjectType.getModelType());
                for (final String object : modelObjectType.getObjectTypes()) {
                    final Element objectTypeElem = document.createElement(OBJECT_TYPE.getCode());
                    objectTypeElem.appendChild(document.createTextNode(object));
                    objectTypesElem.appendChild(objectTypeElem);
                }
                parent.appendChild(objectTypesElem);
            }
        }
    }

    private void createRelations(Document document, Element parent) throws DOMException {
        // Same rule as the model and object sections: omitted while the default relation list is
        // in force.
        if (!relationTypesDefault) {
            final Element relationTypesElem = document.createElement(RELATION_TYPES.getCode());
            relationTypesElem.setAttribute(INCLUSIVE_ATTR.getCode(), Boolean.toString(relationTypesInclusive));
            for (final String relationType : relationTypes) {
                final Element relationTypeElem = document.createElement(RELATION_TYPE.getCode());
                relationTypeElem.appendChild(document.createTextNode(relationType));
                relationTypesElem.appendChild(relationTypeElem);
            }
            parent.appendChild(relationTypesElem);
        }
    }

    private void createRecommendations(Document document, Element parent) throws DOMException {
        // The element and its forced attribute are always written, even when no recommendation
        // passes the filters below.
        final Element relationRecommendationsElem = document.createElement(RELATION_RECOMMENDATIONS.getCode());
        relationRecommendationsElem.setAttribute(FORCED_ATTR.getCode(), Boolean.toString(recommendations.isForced()));
        // A fresh set, so the "procedure" replacement below changes only this local copy.
        Set<String> availableObjectTypes = getAvailableObjectTypes();
        // Expands "procedure" into "process" and "activity", matching how getSymbolSize and
        // getFrameSize move sizes, so recommendations stored under those two types are kept.
        if (availableObjectTypes.remove("procedure")) {
            availableObjectTypes.add("process");
            availableObjectTypes.add("activity");
        }
        Set<String> availableRelationTypes = getAvailableRelationTypes();
        for (final FromRecommendation fromRec : recommendations.getRecommendations()) {
            // A recommendation whose source type is unavailable is skipped entirely.
            if (availableObjectTypes.contains(fromRec.getFromSymbol())) {
                boolean added = false;
                final Element fromElem = document.createElement(FROM.getCode());
                fromElem.setAttribute(OBJECT_TYPE.getCode(), fromRec.getFromSymbol());
                for (final ToRecommendation toRec : fromRec.getRecommendations()) {
                    // Default and unavailable target entries are skipped, so only customized
                    // targets are written.
                    if (!toRec.isDefault() && availableObjectTypes.contains(toRec.getToSymbol())) {
                        final Element toElem = document.createElement(TO.getCode());
                        toElem.setAttribute(OBJECT_TYPE.getCode(), toRec.getToSymbol());
                        // Runs before the isEmpty check, whose result chooses between the
                        // no-relation marker and the relation list.
                        toRec.validateRelations(availableRelationTypes);
                        // An empty target is written as an explicit no-relation child, not left
                        // out.
                        if (toRec.isEmpty()) {
                            final Element noRelationElem = document.createElement(NO_RELATION.getCode());
                            toElem.appendChild(noRelationElem);

                        } else {
                            final Element defaultElem = document.createElement(DEFAULT.getCode());
                            defaultElem.setAttribute(TYPE_ATTR.getCode(), toRec.getDefaultRelation());
                            toElem.appendChild(defaultElem);
                            for (String edge : toRec.getAllowedRelations(false)) {
                                final Element relationElem = document.createElement(RELATION.getCode());
                                relationElem.setAttribute(TYPE_ATTR.getCode(), edge);
                                toElem.appendChild(relationElem);
                            }
                        }
                        fromElem.appendChild(toElem);
                        added = true;
                    }
                }
                // A source element with no written targets is dropped rather than written empty.
                if (added) {
                    relationRecommendationsElem.appendChild(fromElem);
                }
            }
        }
        parent.appendChild(relationRecommendationsElem);
    }

    private void createSymbolSizes(Document document, Element parent) throws DOMException {
        // Created lazily, so the symbol sizes element is left out when no size qualifies.
        Element symbolSizesElem = null;
        // Copies the available set, then adds "process" and "activity" for "procedure", and
        // "positiontorso" when "position" is available, so sizes stored under those names pass the
        // filter.
        Set<String> availableObjectTypes = new HashSet<>(getAvailableObjectTypes());
        if (availableObjectTypes.remove("procedure")) {
            availableObjectTypes.add("process");
            availableObjectTypes.add("activity");
        }
        if (availableObjectTypes.contains("position")) {
            availableObjectTypes.add("positiontorso");
        }
        for (final SymbolSize symbolSize : symbolSizes.values()) {
            // Only customized sizes of available types are written; default entries, including
            // those created on demand by getSymbolSize, never appear.
            if (!symbolSize.isDefaultSetting() && availableObjectTypes.contains(symbolSize.getSymbol())) {
                final Element symbolElem = document.createElement(SYMBOL_ELEM.getCode());
                symbolElem.setAttribute(TYPE_ATTR.getCode(), symbolSize.getSymbol());
                final Element heightElem = document.createElement(HEIGHT.getCode());
                final Element widthElem = document.createElement(WIDTH.getCode());
                final Element canChangeElem = document.createElement(SIZE_CAN_CHANGE.getCode());
                // Height is written before width, and the editable flag follows as true/false
                // text.
                heightElem.appendChild(document.createTextNode(Integer.toString(symbolSize.getHeight())));
                widthElem.appendChild(document.createTextNode(Integer.toString(symbolSize.getWidth())));
                canChangeElem.appendChild(document.createTextNode(Boolean.toString(symbolSize.isEditable())));
                symbolElem.appendChild(heightElem);
                symbolElem.appendChild(widthElem);
                symbolElem.appendChild(canChangeElem);
                if (symbolSizesElem == null) {
                    symbolSizesElem = document.createElement(SYMBOL_SIZES.getCode());
                }
                symbolSizesElem.appendChild(symbolElem);
            }
        }
        if (symbolSizesElem != null) {
            parent.appendChild(symbolSizesElem);
        }
    }

    private void createFrameSizes(Document document, Element parent) throws DOMException {
        // Same filtering and lazy container as createSymbolSizes, applied to frame sizes and the
        // frame element name.
        Element frameSizesElem = null;
        Set<String> availableObjectTypes = new HashSet<>(getAvailableObjectTypes());
        if (availableObjectTypes.remove("procedure")) {
            availableObjectTypes.add("process");
            availableObjectTypes.add("activity");
        }
        if (availableObjectTypes.contains("position")) {
            availableObjectTypes.add("positiontorso");
        }
        for (final SymbolSize frameSize : frameSizes.values()) {
            if (!frameSize.isDefaultSetting() && availableObjectTypes.contains(frameSize.getSymbol())) {
                final Element frameElem = document.createElement(FRAME_ELEM.getCode());
                frameElem.setAttribute(TYPE_ATTR.getCode(), frameSize.getSymbol());
                final Element heightElem = document.createElement(HEIGHT.getCode());
                final Element widthElem = document.createElement(WIDTH.getCode());
                final Element canChangeElem = document.createElement(SIZE_CAN_CHANGE.getCode());
                heightElem.appendChild(document.createTextNode(Integer.toString(frameSize.getHeight())));
                widthElem.appendChild(document.createTextNode(Integer.toString(frameSize.getWidth())));
                canChangeElem.appendChild(document.createTextNode(Boolean.toString(frameSize.isEditable())));
                frameElem.appendChild(heightElem);
                frameElem.appendChild(widthElem);
                frameElem.appendChild(canChangeElem);
                if (frameSizesElem == null) {
                    frameSizesElem = document.createElement(FRAME_SIZES.getCode());
                }
                frameSizesElem.appendChild(frameElem);
            }
        }
        if (frameSizesElem != null) {
            parent.appendChild(frameSizesElem);
        }
    }

    private void createDefaultAltSymbols(Document document, Element parent) throws DOMException {
        // Always appended, holding one element per stored override, and empty when there are none.
        final Element defaultAltSymbolsElem = document.createElement(DEFAULT_ALT_SYMBOLS.getCode());
        for (final Entry<String, String> entry : defaultAltSymbols.entrySet()) {
            final Element altSymbolElem = document.createElement(ALT_SYMBOL_ELEM.getCode());
            altSymbolElem.setAttribute(OBJECT_TYPE_ATTR.getCode(), entry.getKey());
            altSymbolElem.setAttribute(ALT_SYMBOL_ATTR.getCode(), entry.getValue());
            defaultAltSymbolsElem.appendChild(altSymbolElem);
        }
        parent.appendChild(defaultAltSymbolsElem);
    }

    private void createDisabledAltSymbols(Document document, Element parent) throws DOMException {
        // One element per type and disabled alternative pair; a type with three disabled
        // alternatives yields three elements sharing the same type attribute.
        final Element defaultAltSymbolsElem = document.createElement(DISABLED_ALT_SYMBOLS.getCode());
        for (final Entry<String, Set<String>> entry : disabledAltSymbols.entrySet()) {
            for (final String altSymbol : entry.getValue()) {
                final Element altSymbolElem = document.createElement(ALT_SYMBOL_ELEM.getCode());
                altSymbolElem.setAttribute(OBJECT_TYPE_ATTR.getCode(), entry.getKey());
                altSymbolElem.setAttribute(ALT_SYMBOL_ATTR.getCode(), altSymbol);
                defaultAltSymbolsElem.appendChild(altSymbolElem);
            }
        }
        parent.appendChild(defaultAltSymbolsElem);
    }

    private void createSwimlanes(Document document, Element parent) throws DOMException {
        // The editable attribute sits on this element, so it is lost whenever no swimlane
        // qualifies and the element is not appended.
        final Element swimlanesElement = document.createElement(SWIMLANES.getCode());
        swimlanesElement.setAttribute(EDITABLE.getCode(), isSwimlanesEditable() ? "true" : "false");
        // Types are filtered as available in the model type "swimlanemodel", which uses that
        // model's own rule when one exists.
        final Set<String> availableObjectTypes = getAvailableObjectTypes("swimlanemodel");
        final Set<String> availableRelationTypes = getAvailableRelationTypes();
        boolean addedSwimlanes = false;
        for (final ISwimlaneSetting setting : getSwimlaneSettings()) {
            if (availableObjectTypes.contains(setting.getObjectType())) {
                final Element swimlaneElement = document.createElement(SWIMLANE.getCode());
                swimlaneElement.setAttribute(OBJECT_TYPE.getCode(), setting.getObjectType());
                boolean addedRelations = false;
                for (final ISwimlaneRelation relation : setting.getRelations()) {
                    // A relation is kept only when both its target object type and its relation
                    // type are available.
                    if (availableObjectTypes.contains(relation.getObjectType())
                            && availableRelationTypes.contains(relation.getRelationType())) {
                        final Element relationElement = document.createElement(SWIMLANE_RELATION.getCode());
                        relationElement.setAttribute(OBJECT_TYPE.getCode(), relation.getObjectType());
                        relationElement.setAttribute(RELATION_TYPE.getCode(), relation.getRelationType());
                        swimlaneElement.appendChild(relationElement);
                        addedRelations = true;
                    }
                }
                // A swimlane with no surviving relations is left out even if its own type is
                // available.
                if (addedRelations) {
                    swimlanesElement.appendChild(swimlaneElement);
                    addedSwimlanes = true;
                }
            }
        }
        if (addedSwimlanes) {
            parent.appendChild(swimlanesElement);
        }
    }

    private void createOnOff(Document document, Element elem, boolean on) {
        // Adds "on" or "off" as text; used for the feature switches and the description and
        // document font flags.
        elem.appendChild(document.createTextNode(on ? "on" : "off"));
    }

    private void createTrueFalse(Document document, Element elem, boolean b) {
        // Adds "true" or "false" as text; used by the color profile.
        elem.appendChild(document.createTextNode(b ? "true" : "false"));
    }

    private void createFontEditing(Document document, Element parent) {
        // Labels use an editable attribute holding the default font and size, while descriptions
        // and documents use on/off text.
        final Element fontEditing = document.createElement(FONT_EDITING.getCode());
        final Element descriptions = document.createElement(DESCRIPTIONS.getCode());
        final Element documents = document.createElement(DOCUMENTS.getCode());
        final Element labels = document.createElement(LABELS.getCode());
        final Element defFont = document.createElement(LABEL_DEFAULT_FONT.getCode());
        final Element defFontSize = document.createElement(DEFAULT_FONT_SIZE.getCode());
        labels.setAttribute(EDITABLE.getCode(), fontEditLabels ? "true" : "false");
        createOnOff(document, descriptions, fontEditDescriptions);
        createOnOff(document, documents, fontEditDocuments);
        defFont.setTextContent(defaultFont);
        labels.appendChild(defFont);
        // Written as decimal text; the initial value 0 is written as "0".
        defFontSize.setTextContent(Integer.valueOf(defaultFontSize).toString());
        labels.appendChild(defFontSize);
        fontEditing.appendChild(descriptions);
        fontEditing.appendChild(documents);
        fontEditing.appendChild(labels);
        parent.appendChild(fontEditing);
    }

    private void createColorProfile(Document document, Element parent) {
        final Element colorprofile = document.createElement(COLOR_PROFILE.getCode());
        final Element creatable = document.createElement(CREATEABLE.getCode());
        final Element editable = document.createElement(EDITABLE.getCode());
        final Element changeable = document.createElement(CHANGEABLE.getCode());
        // Appended as creatable, changeable, editable, which is not the order the flags are set
        // in.
        createTrueFalse(document, creatable, canCreateColors);
        createTrueFalse(document, changeable, canChangeColors);
        createTrueFalse(document, editable, canEditColors);
        colorprofile.appendChild(creatable);
        colorprofile.appendChild(changeable);
        colorprofile.appendChild(editable);
        parent.appendChild(colorprofile);
    }

    private Set<String> calculateAvailableSet(Collection<String> defaultSet, Collection<String> selected, boolean isDefault, boolean isInclusive) {
        // The result is always a new set. Default mode copies the default list. Inclusive mode
        // copies the selected list. Exclusive mode subtracts the selected list from the defaults.
        // For example, defaults {a, b, c} with selected {b} give {a, b, c}, {b} and {a, c} in the
        // three modes. The default list is read in the default and exclusive modes, where a null
        // list makes addAll throw.
        final Set<String> available = new HashSet<>();
        if (isDefault) {
            available.addAll(defaultSet);
        } else if (isInclusive) {
            available.addAll(selected);
        } else {
            available.addAll(defaultSet);
            available.removeAll(selected);
        }
        return available;
    }

    private void createPatternSettings(Document document, Element parent) {
        // Uses literal element and attribute names rather than RepositorySetting codes, and writes
        // the four Insets fields as integer text.
        final Element pe = document.createElement("pattern");
        pe.setAttribute("top", Integer.toString(patternGap.top));
        pe.setAttribute("left", Integer.toString(patternGap.left));
        pe.setAttribute("bottom", Integer.toString(patternGap.bottom));
        pe.setAttribute("right", Integer.toString(patternGap.right));
        parent.appendChild(pe);
    }
    
}
