/*
 * Works out every difference between an existing symbol and a new version of it, so that a merge
 * can show each one and apply the accepted ones to the existing symbol. The constructor runs a
 * fixed series of checks. Each check compares one area (fields, per-language titles, plugin data,
 * properties, connected documents, descriptions, extension documents, breakdowns) and registers a
 * difference object whose updateExistingEntity copies the new value across. Some differences apply
 * their change right away. Others only set shared state here (the plugin-data flags and the set of
 * removed extension documents), which saveChanges and updatePluginData act on later. Those two
 * must run after the accepted differences have been applied.
 */
package se.pelrabex.mt.merge;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.Icon;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeTypeHeader;
import se.pelrabex.extensions.store.MTBulkOperations;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTExtensionDocument;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTPluginDataOperations;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.merge.diff.AddedSymbolDescriptionDifference;
import se.pelrabex.mt.merge.diff.BooleanDifference;
import se.pelrabex.mt.merge.diff.DateDifference;
import se.pelrabex.mt.merge.diff.LanguageDifference;
import se.pelrabex.mt.merge.diff.ListDifference;
import se.pelrabex.mt.merge.diff.StringDifference;
import se.pelrabex.mt.merge.diff.SymbolTypeDifference;
import se.pelrabex.mt.merge.diff.SymbolVariantDifference;
import se.pelrabex.mt.merge.diff.TranslatedDifference;
import se.pelrabex.mt.merge.diff.UserDifference;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Difference set for a complete symbol. The existing entity is the one that gets changed, and the
 * new entity is only read, except that unmatched new extension documents are moved over to the
 * existing symbol.
 */
public class SymbolDifferences extends AbstractDifferences<MTCompleteSymbol> {

    /**
     * Set by checkPluginData from the existing symbol; when true, updatePluginData clears that
     * symbol's stored plugin data before writing the new data.
     */
    private boolean hasExistingPluginData;
    
    /**
     * Set by checkPluginData; true when the new symbol has stored plugin data or a non-empty list
     * of pending plugin data.
     */
    private boolean hasNewPluginData;
    
    /**
     * Stays false until the plugin-data difference is accepted; updatePluginData does nothing
     * while it is false.
     */
    private boolean shouldUpdatePluginData;
    
    /**
     * Filled by the extension-document difference's updateExistingEntity and drained into remove
     * calls by saveChanges. It holds existing documents whose UUID has no match among the new
     * ones.
     */
    private final Set<MTExtensionDocument> removedExtensionDocuments = new HashSet<>();
    
    /**
     * Each check adds its differences as it runs, so the order of these calls is the order in
     * which differences are registered. checkPluginData must run here so that the plugin flags are
     * set before updatePluginData can be called.
     */
    SymbolDifferences(MTStore store, DrawableIconFactory iconFactory, AttributeHandler attributeHandler, 
            MTCompleteSymbol existingEntity, MTCompleteSymbol newEntity, Collection<MTLanguage> languages) {
        super(store, iconFactory, attributeHandler, existingEntity, newEntity, languages);
        checkFields();
        checkLanguages();
        checkPluginData();
        checkProperties();
        checkDocuments();
        checkDescriptions();
        checkExtensionDocuments();
        checkBreakdowns();
    }
    
    @Override
    public String getTitle(MTCompleteSymbol entity) {
        return entity.getTitle();
    }

    
    @Override
    public Icon getIcon(MTCompleteSymbol entity) {
        // The icon is drawn from the symbol's variant rather than its type, at a fixed 32 by 32
        // size.
        return getIconFactory().createDrawableIcon(entity.getVariant(),
                new Dimension(32, 32));
    }

    
    @Override
    public Class<MTCompleteSymbol> getEntityType() {
        return MTCompleteSymbol.class;
    }
    
    
    /**
     * Must run after the accepted differences have been applied. Otherwise the saved symbol lacks
     * the changes, and removedExtensionDocuments is still empty.
     */
    @Override
    public void saveChanges(MTBulkOperations ops) {
        ops.saveSymbol(getExistingEntity());
        for (MTExtensionDocument doc : removedExtensionDocuments) {
            ops.removeExtensionDocument(doc);
        }
        // Documents moved over from the new symbol are connected to the existing one at this
        // point. A zero ID marks those not yet persisted, so documents already stored are not
        // written again.
        for (String provider : getExistingEntity().getExtensionDocumentProviders()) {
            for (MTExtensionDocument doc : getExistingEntity().getExtensionDocuments(provider)) {
                // Only save those with 0 as ID.
                if (doc.getID() == 0L) {
                    ops.saveExtensionDocument(doc);
                }
            }
        }
    }

    
    /**
     * languageUpdater is applied to each plugin data record before it is created, so the caller
     * can rewrite language-dependent content on the way in. Nothing happens unless the plugin-data
     * difference was accepted.
     */
    @Override
    public void updatePluginData(Function<MTPluginDataOperations.Data, MTPluginDataOperations.Data> languageUpdater) {
        if (shouldUpdatePluginData) {
            MTPluginDataOperations op1 = getExistingEntity().getPluginDataBulkOperations();
            // The old data is removed first so that the existing symbol ends up holding only the
            // new records, not a mix of old and new.
            if (hasExistingPluginData) {
                op1.removeData();
            }
            if (hasNewPluginData) {
                List<MTPluginDataOperations.Data> newData = getNewEntity().getNewPluginData();
                List<MTPluginDataOperations.Relation> newRelations = getNewEntity().getNewPluginRelations();
                // With no pending data on the new symbol, its stored plugin data is read instead.
                // Each record is copied, and each stored ID is mapped to its UUID so that
                // findRelations can return the relations between those records.
                if (newData == null || newData.isEmpty()) {
                    MTPluginDataOperations op2 = getNewEntity().getPluginDataBulkOperations();
                    newData = new ArrayList<>();
                    MTIterator<MTPluginData> it = op2.findPluginData();
                    Map<Long, String> dataUUIDs = new HashMap<>();
                    while (it.hasNext()) {
                        MTPluginData original = it.next();
                        dataUUIDs.put(original.getID(), original.getUUID());
                        newData.add(op2.copyData(original));
                    }
                    newRelations = op2.findRelations(dataUUIDs);
                }
                // Filled from the results of createData and handed to createRelations, so
                // relations can resolve the records created in this call. Relations are therefore
                // written only after all data batches are done.
                Map<String, Long> idMap = new HashMap<>();
                // Each pass takes up to 10 records off the front of newData until the list is
                // empty. For example, 25 records are created in batches of 10, 10 and 5.
                while (!newData.isEmpty()) {
                    List<MTPluginDataOperations.Data> subset = removeFirstNElements(newData, 10)
                            .stream().map(languageUpdater).collect(Collectors.toList());
                    idMap.putAll(op1.createData(subset));
                }
                // Relations go in larger batches of 100, so 250 relations make three calls: 100,
                // 100 and 50.
                while (!newRelations.isEmpty()) {
                    List<MTPluginDataOperations.Relation> subset = removeFirstNElements(newRelations, 100);
                    op1.createRelations(subset, idMap);
                }
            }
        }
    }

    /**
     * Compares scalar fields and adds one difference per field that differs. While the existing
     * prefix is locked, neither the prefix nor the lock is touched.
     */
    private void checkFields() {
        if (!getExistingEntity().isPrefixLocked()) {
            if (!isEqual(getExistingEntity().getPrefix(), getNewEntity().getPrefix())) {
                addDifference(new StringDifference<MTCompleteSymbol>(getStore(), getExistingEntity(), getNewEntity(), "Differences.prefix") {

                    public String getExistingValue() {
                        return getExistingEntity().getPrefix();
                    }

                    public String getNewValue() {
                        return getNewEntity().getPrefix();
                    }

                    public void updateExistingEntity() {
                        getExistingEntity().setPrefix(getNewValue());
                    }
                });
            }
            // A lock difference is offered only when the new symbol is locked. Since this branch
            // runs only when the existing symbol is unlocked, a merge can lock a prefix but never
            // unlock one.
            if (getNewEntity().isPrefixLocked()) {
                addDifference(new BooleanDifference<MTCompleteSymbol>(getStore(), getExistingEntity(), getNewEntity(), "Differences.prefixLocked") {

                    public Boolean getExistingValue() {
                        return getExistingEntity().isPrefixLocked();
                    }

                    public Boolean getNewValue() {
                        return getNewEntity().isPrefixLocked();
                    }

                    public void updateExistingEntity() {
                        getExistingEntity().setPrefixLocked(getNewValue());
                    }
                });
            }
        }
        // Records whether a variant difference was added, so the type check below can be skipped.
        boolean variantDiff = false;
        if (!isEqual(getExistingEntity().getVariant(), getNewEntity().getVariant())) {
            variantDiff = true;
            // Uses the same label key as the type difference below, so both kinds show under one
            // heading.
            addDifference(new SymbolVariantDifference<MTCompleteSymbol>(getStore(), getIconFactory(), getExistingEntity(), getNewEntity(), "SymbolDifferences.type") {

                public SymbolVariant getExistingValue() {
                    return getExistingEntity().getVariant();
                }

                public SymbolVariant getNewValue() {
                    return getNewEntity().getVariant();
                }

                public void updateExistingEntity() {
                    getExistingEntity().setVariant(getNewValue());
                }
            });
        }
        // A variant difference already covers a type difference

        if (!variantDiff && !isEqual(getExistingEntity().getType(), getNewEntity().getType())) {
            addDifference(new SymbolTypeDifference<MTCompleteSymbol>(getStore(), getIconFactory(), getExistingEntity(), getNewEntity(), "SymbolDifferences.type") {

                public SymbolType getExistingValue() {
                    return getExistingEntity().getType();
                }

                public SymbolType getNewValue() {
                    return getNewEntity().getType();
                }

                public void updateExistingEntity() {
                    getExistingEntity().setType(getNewValue());
                }
            });
        }
        // Created date, creator, last modifier and reference ID each get their own difference.
        // They are compared with isEqual, and each one is copied across separately when accepted.
        if (!isEqual(getExistingEntity().getCreated(), getNewEntity().getCreated())) {
            addDifference(new DateDifference<MTCompleteSymbol>(getStore(), getExistingEntity(), getNewEntity(), "Differences.created") {

                public Date getExistingValue() {
                    return getExistingEntity().getCreated();
                }

                public Date getNewValue() {
                    return getNewEntity().getCreated();
                }

                public void updateExistingEntity() {
                    getExistingEntity().setCreated(getNewValue());
                }
            });
        }
        if (!isEqual(getExistingEntity().getCreatedBy(), getNewEntity().getCreatedBy())) {
            addDifference(new UserDifference<MTCompleteSymbol>(getStore(), getExistingEntity(), getNewEntity(), "Differences.createdBy") {

                public MTUserHeader getExistingValue() {
                    return getExistingEntity().getCreatedBy();
                }

                public MTUserHeader getNewValue() {
                    return getNewEntity().getCreatedBy();
                }

                public void updateExistingEntity() {
                    getExistingEntity().setCreatedBy(getNewValue());
                }
            });
        }
        if (!isEqual(getExistingEntity().getLastModifiedBy(), getNewEntity().getLastModifiedBy())) {
            addDifference(new UserDifference<MTCompleteSymbol>(getStore(), getExistingEntity(), getNewEntity(), "Differences.lastModifiedBy") {

                public MTUserHeader getExistingValue() {
                    return getExistingEntity().getLastModifiedBy();
                }

                public MTUserHeader getNewValue() {
                    return getNewEntity().getLastModifiedBy();
                }

                public void updateExistingEntity() {
                    getExistingEntity().setLastModifiedBy(getNewValue());
                }
            });
        }
        if (!isEqual(getExistingEntity().getReferenceID(), getNewEntity().getReferenceID())) {
            addDifference(new StringDifference<MTCompleteSymbol>(getStore(), getExistingEntity(), getNewEntity(), "SymbolDifferences.referenceID") {
                
                @Override
                public String getExistingValue() {
                    return getExistingEntity().getReferenceID();
                }

                @Override
                public String getNewValue() {
                    return getNewEntity().getReferenceID();
                }

                @Override
                public void updateExistingEntity() {
                    getExistingEntity().setReferenceID(getNewValue());
                }
            });
        }
    }
    
    /**
     * Breakdown UUID collections are compared ignoring order, so two collections with the same
     * UUIDs in a different order add no difference.
     */
    private void checkBreakdowns() {
        Collection<String> existingBreakdowns = getExistingEntity().getBreakdownUUIDs();
        Collection<String> newBreakdowns = getNewEntity().getBreakdownUUIDs();
        if (!isContentEqualNoOrder(existingBreakdowns, newBreakdowns)) {
            addDifference(new ListDifference<MTCompleteSymbol, String>(getStore(), getExistingEntity(), getNewEntity(), "Differences.breakdowns") {

                @Override
                public List<String> getExistingValue() {
                    // A fresh list is returned on each call so that the list being displayed is
                    // separate from the collection the entity returned.
                    return new ArrayList<>(existingBreakdowns);
                }

                @Override
                public List<String> getNewValue() {
                    return new ArrayList<>(newBreakdowns);
                }

                @Override
                public void updateExistingEntity() {
                }
            });
        }
    }

    /**
     * Checks each language in the merge separately. The title and the translated flag become
     * independent differences, so one can be accepted without the other.
     */
    private void checkLanguages() {
        for (final MTLanguage language : getLanguages()) {
            if (!isEqual(getExistingEntity().getTitle(language), getNewEntity().getTitle(language))) {
                addDifference(new LanguageDifference<MTCompleteSymbol>(getStore(), getExistingEntity(), getNewEntity(), "Differences.title", language) {

                    public String getExistingValue() {
                        return getExistingEntity().getTitle(getLanguage());
                    }

                    public String getNewValue() {
                        return getNewEntity().getTitle(getLanguage());
                    }

                    public void updateExistingEntity() {
                        getExistingEntity().setTitle(getLanguage(), getNewValue());
                    }
                });
            }
            if (!isEqual(getExistingEntity().isTranslated(language), getNewEntity().isTranslated(language))) {
                addDifference(new TranslatedDifference<MTCompleteSymbol>(getStore(), getExistingEntity(), getNewEntity(), "Differences.translated", language) {

                    public Boolean getExistingValue() {
                        return getExistingEntity().isTranslated(getLanguage());
                    }

                    public Boolean getNewValue() {
                        return getNewEntity().isTranslated(getLanguage());
                    }

                    public void updateExistingEntity() {
                        getExistingEntity().setTranslated(getLanguage(), getNewValue());
                    }
                });
            }
        }
    }
    
    /**
     * Plugin data is not compared item by item. If either side has any, a single difference is
     * added that shows a placeholder text for each side that has data.
     */
    private void checkPluginData() {
        hasExistingPluginData = getExistingEntity().hasPluginData();
        List<MTPluginDataOperations.Data> newData = getNewEntity().getNewPluginData();
        hasNewPluginData = getNewEntity().hasPluginData() || (newData != null && !newData.isEmpty());
        if (hasExistingPluginData || hasNewPluginData) {
            addDifference(new StringDifference<MTCompleteSymbol>(getStore(), getExistingEntity(), getNewEntity(), "Differences.pluginData") {

                public String getExistingValue() {
                    // Returns null when there is no data on that side, so the display shows that
                    // side as having no value.
                    return hasExistingPluginData
                            ? Babel.getInstance().getString("Differences.binaryData")
                            : null;
                }

                public String getNewValue() {
                    return hasNewPluginData
                            ? Babel.getInstance().getString("Differences.binaryData")
                            : null;
                }

                // Accepting this difference changes nothing yet. It only tells updatePluginData to
                // replace the data later.
                public void updateExistingEntity() {
                    shouldUpdatePluginData = true;
                }

                @Override
                public Icon getIconForValue(String value) {
                    return new HiDpiIcon("icon:t16/piece.png");
                }
            });
        }
    }
    
    /**
     * Flattens properties into lists sorted through Property.compareTo. The same properties
     * gathered in a different provider or key order then compare as equal.
     */
    private void checkProperties() {
        final List<Property> existingProps = getProperties(getExistingEntity());
        final List<Property> newProps = getProperties(getNewEntity());
        if (!isEqual(existingProps, newProps)) {
            addDifference(new ListDifference<MTCompleteSymbol, Property>(getStore(), getExistingEntity(), getNewEntity(), "Differences.properties") {

                public List<Property> getExistingValue() {
                    return existingProps;
                }

                public List<Property> getNewValue() {
                    return newProps;
                }

                // Removes first, then sets. Take existing (p, k, "1") and new (p, k, "2"): the
                // triples are not equal, so k is removed and then set to "2". In the reverse
                // order, the removal would delete the value just set.
                public void updateExistingEntity() {
                    for (Property prop : existingProps) {
                        if (!newProps.contains(prop)) {
                            getExistingEntity().removeProperty(prop.provider, prop.key);
                        }
                    }
                    for (Property prop : newProps) {
                        if (!existingProps.contains(prop)) {
                            getExistingEntity().setProperty(prop.provider, prop.key, prop.value);
                        }
                    }
                }

                // The provider is left out, so the same key from two providers shows as identical
                // text.
                public String getStringForItem(Property item) {
                    return item.key + " = " + item.value;
                }

                @Override
                public Icon getIconForItem(Property item) {
                    return new HiDpiIcon("icon:t16/document_pinned.png");
                }
            });
        }
    }
    
    /**
     * Compares connected document IDs ignoring order, and loads the full documents only when the
     * ID sets differ.
     */
    private void checkDocuments() {
        final List<Document.DocumentID> existingDocIds = new ArrayList<>(getExistingEntity().getConnectedDocumentIDs());
        final List<Document.DocumentID> newDocIds = new ArrayList<>(getNewEntity().getConnectedDocumentIDs());
        if (!isContentEqualNoOrder(existingDocIds, newDocIds)) {
            final List<Document> existingDocs = getExistingEntity().findConnectedDocuments();
            final List<Document> newDocs = getNewEntity().findConnectedDocuments();
            addDifference(new ListDifference<MTCompleteSymbol, Document>(getStore(), getExistingEntity(), getNewEntity(), "Differences.connectedDocuments") {

                public List<Document> getExistingValue() {
                    return existingDocs;
                }

                public List<Document> getNewValue() {
                    return newDocs;
                }

                // Disconnects documents found only on the existing side and connects those found
                // only on the new side. Documents on both sides stay as they are. Membership uses
                // Document.equals.
                public void updateExistingEntity() {
                    for (Document doc : existingDocs) {
                        if (!newDocs.contains(doc)) {
                            getExistingEntity().disconnectDocument(doc);
                        }
                    }
                    for (Document doc : newDocs) {
                        if (!existingDocs.contains(doc)) {
                            getExistingEntity().connectDocument(doc);
                        }
                    }
                }

                @Override
                public String getStringForItem(Document item) {
                    return item.getTitle();
                }

                @Override
                public Icon getIconForItem(Document item) {
                    return new HiDpiIcon("icon:t16/document_empty.png");
                }
            });
        }
    }

    /**
     * Compares descriptions, which are attributes that are not empty. Take existing types A and B
     * and new types B and C: A and C each get one added-or-removed difference, and the set
     * prevents duplicates. B is then compared for each language on both its data and its
     * translated flag.
     */
    private void checkDescriptions() {
        Set<MTAttributeTypeHeader> addedOrRemoved = new HashSet<>();
        for (MTAttribute desc : getExistingEntity().getAttributes((attr) -> !attr.isEmpty())) {
            if (!hasDescription(getNewEntity(), desc.getType())) {
                addedOrRemoved.add(desc.getType());
            }
        }
        for (MTAttribute desc : getNewEntity().getAttributes((attr) -> !attr.isEmpty())) {
            if (!hasDescription(getExistingEntity(), desc.getType())) {
                addedOrRemoved.add(desc.getType());
            }
        }
        for (MTAttributeTypeHeader type : addedOrRemoved) {
            addDifference(new AddedSymbolDescriptionDifference(getStore(), getExistingEntity(), getNewEntity(), type));
        }
        // Only types present on both sides reach the inner loop. So the new symbol has a non-empty
        // attribute of the same type, which is what getAttribute looks up here.
        for (final MTAttribute existingDescription : getExistingEntity().getAttributes((attr) -> !attr.isEmpty())) {
            MTAttributeTypeHeader type = existingDescription.getType();
            if (!addedOrRemoved.contains(type)) {
                final MTAttribute newDescription = getNewEntity().getAttribute(type);
                for (final MTLanguage language : getLanguages()) {
                    if (!isEqual(existingDescription.getData(language), newDescription.getData(language))) {
                        // A null label key is passed because getDescription below supplies the
                        // text, built from the description type title and the language title.
                        addDifference(new LanguageDifference<MTCompleteSymbol>(getStore(), getExistingEntity(), getNewEntity(), null, language) {

                            public String getExistingValue() {
                                // Shows the value through the attribute handler rather than as raw
                                // data. It passes the data type, the refinement for this language
                                // and the owning symbol's UUID.
                                return getAttributeHandler().stringPresentation(existingDescription.getType().getDataType(),
                                                                                existingDescription.getType().getRefinement(getLanguage()),
                                                                                existingDescription.getData(getLanguage()),
                                                                                getExistingEntity().getUUID());
                            }

                            public String getNewValue() {
                                return getAttributeHandler().stringPresentation(newDescription.getType().getDataType(),
                                                                                newDescription.getType().getRefinement(getLanguage()),
                                                                                newDescription.getData(getLanguage()),
                                                                                getNewEntity().getUUID());
                            }

                            // Copies the raw data for this one language only. Other languages of
                            // the same description keep their existing data unless their own
                            // differences are accepted.
                            public void updateExistingEntity() {
                                MTLanguage lang = getLanguage();
                                existingDescription.setData(lang, newDescription.getData(lang));
                            }

                            public String getDescription() {
                                String s = Babel.getInstance().getString("Differences.descriptionText");
                                return String.format(s, type.getTitle(), getLanguage().getTitle());
                            }
                        });
                    }
                    if (!isEqual(existingDescription.isTranslated(language), newDescription.isTranslated(language))) {
                        addDifference(new TranslatedDifference<MTCompleteSymbol>(getStore(), getExistingEntity(), getNewEntity(), null, language) {

                            public Boolean getExistingValue() {
                                return existingDescription.isTranslated(getLanguage());
                            }

                            public Boolean getNewValue() {
                                return newDescription.isTranslated(getLanguage());
                            }

                            public void updateExistingEntity() {
                                existingDescription.setTranslated(getLanguage(), getNewValue());
                            }

                            public String getDescription() {
                                String s = Babel.getInstance().getString("Differences.descriptionTranslated");
                                return String.format(s, type.getTitle(), getLanguage().getTitle());
                            }
                        });
                    }
                }
            }
        }
    }

    
    /**
     * Scans the non-empty attributes one by one. A description of the given type that is empty
     * counts as absent.
     */
    private boolean hasDescription(MTCompleteSymbol symbol, final MTAttributeTypeHeader type) {
        for (MTAttribute desc : symbol.getAttributes((attr) -> !attr.isEmpty())) {
            if (type.equals(desc.getType())) {
                return true;
            }
        }
        return false;
    }

    
    /**
     * Gathers extension documents from every provider into one list per side. The lists are
     * compared by UUID alone and ignore order, so a document whose other content changed but whose
     * UUID stayed the same adds no difference.
     */
    private void checkExtensionDocuments() {
        final List<MTExtensionDocument> existingDocs = new ArrayList<>();
        for (String provider : getExistingEntity().getExtensionDocumentProviders()) {
            for (MTExtensionDocument doc : getExistingEntity().getExtensionDocuments(provider)) {
                existingDocs.add(doc);
            }
        }
        final List<MTExtensionDocument> newDocs = new ArrayList<>();
        for (String provider : getNewEntity().getExtensionDocumentProviders()) {
            for (MTExtensionDocument doc : getNewEntity().getExtensionDocuments(provider)) {
                newDocs.add(doc);
            }
        }
        // Orders extension documents by UUID string so that the unordered comparison can match
        // documents across the two sides.
        Comparator comp = new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return ((MTExtensionDocument)o1).getUUID().compareTo(((MTExtensionDocument)o2).getUUID());
            }
        };
        if (!isContentEqualNoOrder(existingDocs, newDocs, comp)) {
            addDifference(new ListDifference<MTCompleteSymbol, MTExtensionDocument>(getStore(), getExistingEntity(), getNewEntity(), "Differences.connectedDocuments") {
                
                // Caches decoded icons by document UUID so that the icon bytes are decoded at most
                // once per document.
                private final Map<String, Icon> iconMap = new HashMap<>();

                @Override
                public List<MTExtensionDocument> getExistingValue() {
                    return existingDocs;
                }

                @Override
                public List<MTExtensionDocument> getNewValue() {
                    return newDocs;
                }

                @Override
                public void updateExistingEntity() {
                    for (MTExtensionDocument existingDoc : existingDocs) {
                        boolean found = false;
                        for (MTExtensionDocument newDoc : newDocs) {
                            if (newDoc.getUUID().equals(existingDoc.getUUID())) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            removedExtensionDocuments.add(existingDoc);
                        }
                    }
                    for (MTExtensionDocument newDoc: newDocs) {
                        boolean found = false;
                        for (MTExtensionDocument existingDoc : existingDocs) {
                            if (existingDoc.getUUID().equals(newDoc.getUUID())) {
                                found = true;
                                break;
                            }
                        }
                        // A new document with no existing match is detached from the new symbol
                        // and connected to the existing one. saveChanges then persists any
                        // connected document whose ID is still 0.
                        if (!found) {
                            newDoc.remove();
                            newDoc.connectTo((MTSymbolHeader) getExistingEntity());
                        }
                    }
                }

                @Override
                public String getStringForItem(MTExtensionDocument item) {
                    return item.getName();
                }

                // Documents without icon bytes are never cached, so they get null. If decoding
                // fails, null is stored in the finally block, so that failure is not retried on
                // later calls.
                @Override
                public Icon getIconForItem(MTExtensionDocument item) {
                    if (item.getIcon() != null) {
                        Icon icon = null;
                        if (!iconMap.containsKey(item.getUUID())) {
                            try {
                                ByteArrayInputStream bi = new ByteArrayInputStream(item.getIcon());
                                BufferedImage img = ImageIO.read(bi);
                                icon = new HiDpiIcon(new Image[]{img});
                            } catch (IOException ex) {
                            } finally {
                                iconMap.put(item.getUUID(), icon);
                            }
                        }
                    }
                    return iconMap.get(item.getUUID());
                }
            });
        }
    }
    
    /**
     * Builds one Property for each provider and key pair, holding the current value. The result is
     * sorted so that checkProperties can compare lists position by position.
     */
    private List<Property> getProperties(MTCompleteSymbol entity) {
        List<Property> props = new ArrayList<>();
        for (String provider : entity.getPropertyProviders()) {
            for (String key : entity.getPropertyKeys(provider)) {
                props.add(new Property(provider, key, entity.getProperty(provider, key)));
            }
        }
        Collections.sort(props);
        return props;
    }
    
    /**
     * Holds one property value for the property comparison. Equality uses all three fields, so a
     * changed value makes a whole new item, not an edit of the old one.
     */
    private class Property implements Comparable<Property> {

        String provider;
        String key;
        String value;

        public Property(String provider, String key, String value) {
            this.provider = provider;
            this.key = key;
            this.value = value;
        }
        
        /**
         * Orders by the joined text of provider, key and value. For example ("p", "a", "1") joins
         * to "pa1", which sorts before ("p", "b", "0"), which joins to "pb0".
         */
        @Override
        public int compareTo(Property o) {
            String s1 = provider + key + value;
            String s2 = o.provider + o.key + o.value;
            return s1.compareTo(s2);
        }

        /**
         * Compares each field through the outer class's isEqual. Lists of properties then match
         * item by item through contains and equality.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final Property other = (Property) obj;
            return SymbolDifferences.this.isEqual(this.provider, other.provider)
                    && SymbolDifferences.this.isEqual(this.key, other.key)
                    && SymbolDifferences.this.isEqual(this.value, other.value);
        }

        @Override
        public int hashCode() {
            // Uses the same three fields as equals, with null counting as 0. For example, with all
            // three fields null the result is 41*(41*(41*7)) = 482447.
            int hash = 7;
            hash = 41 * hash + (this.provider != null ? this.provider.hashCode() : 0);
            hash = 41 * hash + (this.key != null ? this.key.hashCode() : 0);
            hash = 41 * hash + (this.value != null ? this.value.hashCode() : 0);
            return hash;
        }
    }

}
