/*
 * Compares an existing document with a new one. For each field, each per-language title, content
 * and translated flag, the set of document types, the plugin data and the set of properties that
 * differ, it records one difference object that can be applied later. Everything is computed in
 * the constructor through the check methods. Applying a difference through updateExistingEntity
 * writes the new value into the existing document, and saveChanges then stores that document.
 * Plugin data is handled apart: applying its difference only sets a flag, and updatePluginData
 * later copies the data in batches. The content-type difference and every content difference share
 * one keep-existing choice through change listeners.
 */
package se.pelrabex.mt.merge;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTBulkOperations;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTPluginDataOperations;
import se.pelrabex.extensions.store.MTPluginDataOperations.Data;
import se.pelrabex.extensions.store.MTPluginDataOperations.Relation;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.mt.merge.diff.AbstractDifference;
import se.pelrabex.mt.merge.diff.BooleanDifference;
import se.pelrabex.mt.merge.diff.DateDifference;
import se.pelrabex.mt.merge.diff.LanguageDifference;
import se.pelrabex.mt.merge.diff.ListDifference;
import se.pelrabex.mt.merge.diff.StringDifference;
import se.pelrabex.mt.merge.diff.SymbolDifference;
import se.pelrabex.mt.merge.diff.TranslatedDifference;
import se.pelrabex.mt.merge.diff.URLDifference;
import se.pelrabex.mt.merge.diff.UserDifference;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Differences of {@link MTDocument documents}.
 *
 */
public class DocumentDifferences extends AbstractDifferences<MTDocument>
{
    /**
     * Set by checkFields only when the content source differs; otherwise it stays null, and
     * checkLanguageEntries links no listeners.
     */
    private AbstractDifference contentTypeDifference;
    /**
     * Captured in checkPluginData; when true, updatePluginData removes the existing data before
     * copying.
     */
    private boolean hasExistingPluginData;
    /**
     * True when the new document has stored plugin data or a non-empty pending list from
     * getNewPluginData.
     */
    private boolean hasNewPluginData;
    /**
     * Set only when the plugin data difference is applied; until then updatePluginData does
     * nothing.
     */
    private boolean shouldUpdatePluginData;

    DocumentDifferences(MTStore store, DrawableIconFactory iconFactory,
        AttributeHandler attributeHandler, MTDocument existingEntity,
        MTDocument newEntity, Collection<MTLanguage> languages)
    {
        super(store, iconFactory, attributeHandler, existingEntity, newEntity, languages);

        // checkFields must run before checkLanguageEntries, because it assigns
        // contentTypeDifference, which the content differences are linked to.
        checkFields();
        checkLanguageEntries();
        checkDocumentTypes();
        checkPluginData();
        checkProperties();
    }

    @Override
    public String getTitle(MTDocument entity)
    {
        return entity.getTitle();
    }

    @Override
    public Icon getIcon(MTDocument entity)
    {
        // Uses the same icon for every document; the entity is not consulted.
        return new HiDpiIcon(URLS.createURL(
            "icon:t32/document_empty.png"));
    }

    @Override
    public Class<MTDocument> getEntityType()
    {
        return MTDocument.class;
    }

    @Override
    public void saveChanges(MTBulkOperations ops)
    {
        // Only the existing document is saved, so applied differences must already have written
        // their values into it.
        ops.saveDocument(getExistingEntity());
    }

    /**
     * Replaces the existing document's plugin data with the new document's, but only after the
     * plugin data difference was applied. Existing data is removed first. New records are then
     * created through the existing document's bulk operations, each passed through
     * languageUpdater. Last, the relations are recreated using the ID map returned by data
     * creation.
     */
    @Override
    public void updatePluginData(Function<Data, Data> languageUpdater)
    {
        if(shouldUpdatePluginData)
        {
            MTPluginDataOperations op1 = getExistingEntity()
                .getPluginDataBulkOperations();
            // Removal comes first so the existing document ends up with the new records only, not
            // both sets.
            if(hasExistingPluginData)
            {
                op1.removeData();
            }
            // When the new side has no plugin data, applying the difference leaves the existing
            // document with none.
            if(hasNewPluginData)
            {
                List<Data> newData =
                    getNewEntity().getNewPluginData();
                List<Relation> newRelations =
                    getNewEntity().getNewPluginRelations();
                // Without a pending list, the new document's stored plugin data is read and copied
                // instead. A map from each record's ID to its UUID is kept so that findRelations
                // can return the relations between these records.
                if(newData == null || newData.isEmpty())
                {
                    MTPluginDataOperations op2 = getNewEntity()
                        .getPluginDataBulkOperations();
                    newData = new ArrayList<>();
                    MTIterator<MTPluginData> it = op2.findPluginData();
                    Map<Long, String> dataUUIDs = new HashMap<>();
                    while(it.hasNext())
                    {
                        MTPluginData original = it.next();
                        dataUUIDs.put(original.getID(), original.getUUID());
                        newData.add(op2.copyData(original));
                    }
                    newRelations = op2.findRelations(dataUUIDs);
                }
                // Collects what createData returns for every batch; the relation step needs the
                // complete map, so all data is created before any relation.
                Map<String, Long> idMap = new HashMap<>();
                // Works in batches of 10 and relies on removeFirstNElements shrinking the list, so
                // 25 records are created as 10, 10 and 5; each batch is mapped through
                // languageUpdater first.
                while(!newData.isEmpty())
                {
                    List<Data> subset = removeFirstNElements(newData, 10);
                    List<Data> languageMapped = subset.stream()
                        .map(languageUpdater)
                        .collect(Collectors.toList());
                    idMap.putAll(op1.createData(languageMapped));
                }
                // Relations go in batches of 100, each resolved against the full idMap.
                while(!newRelations.isEmpty())
                {
                    List<Relation> subset =
                        removeFirstNElements(newRelations, 100);
                    op1.createRelations(subset, idMap);
                }
            }
        }
    }

    /**
     * Adds one difference per scalar field whose values differ; each anonymous subclass reads the
     * value from both sides and writes the new one into the existing document.
     */
    private void checkFields()
    {
        // A prefix that is locked on the existing document is never offered for change, even if
        // the new one differs.
        if(!getExistingEntity().isPrefixLocked() &&
            !isEqual(getExistingEntity().getPrefix(), getNewEntity().getPrefix()))
        {
            addDifference(new StringDifference<MTDocument>(getStore(),
                getExistingEntity(), getNewEntity(), "Differences.prefix")
            {
                @Override
                public String getExistingValue()
                {
                    return getExistingEntity().getPrefix();
                }

                @Override
                public String getNewValue()
                {
                    return getNewEntity().getPrefix();
                }

                @Override
                public void updateExistingEntity()
                {
                    getExistingEntity().setPrefix(getNewValue());
                }
            });
        }

        // Only the change from unlocked to locked is offered; a lock is never removed, and when
        // both sides are locked nothing is added.
        if(!getExistingEntity().isPrefixLocked() &&
            getNewEntity().isPrefixLocked())
        {
            addDifference(new BooleanDifference<MTDocument>(getStore(),
                getExistingEntity(), getNewEntity(),
                "Differences.prefixLocked")
            {
                @Override
                public Boolean getExistingValue()
                {
                    return getExistingEntity().isPrefixLocked();
                }

                @Override
                public Boolean getNewValue()
                {
                    return getNewEntity().isPrefixLocked();
                }

                @Override
                public void updateExistingEntity()
                {
                    getExistingEntity().setPrefixLocked(getNewValue());
                }
            });
        }

        if(!isEqual(getExistingEntity().isCopyOnPublish(),
            getNewEntity().isCopyOnPublish()))
        {
            addDifference(new BooleanDifference<MTDocument>(getStore(),
                getExistingEntity(), getNewEntity(),
                "DocumentDifferences.copyOnPublish")
            {
                @Override
                public Boolean getExistingValue()
                {
                    return getExistingEntity().isCopyOnPublish();
                }

                @Override
                public Boolean getNewValue()
                {
                    return getNewEntity().isCopyOnPublish();
                }

                @Override
                public void updateExistingEntity()
                {
                    getExistingEntity().setCopyOnPublish(getNewValue());
                }
            });
        }

        if(!isEqual(getExistingEntity().isShowInPanel(),
            getNewEntity().isShowInPanel()))
        {
            addDifference(new BooleanDifference<MTDocument>(getStore(),
                getExistingEntity(), getNewEntity(),
                "DocumentDifferences.showInPanel")
            {
                @Override
                public Boolean getExistingValue()
                {
                    return getExistingEntity().isShowInPanel();
                }

                @Override
                public Boolean getNewValue()
                {
                    return getNewEntity().isShowInPanel();
                }

                @Override
                public void updateExistingEntity()
                {
                    getExistingEntity().setShowInPanel(getNewValue());
                }
            });
        }

        if(!isEqual(getExistingEntity().getIcon(), getNewEntity().getIcon()))
        {
            addDifference(new URLDifference<MTDocument>(getStore(),
                getExistingEntity(), getNewEntity(), "DocumentDifferences.icon")
            {
                @Override
                public URL getExistingValue()
                {
                    return getExistingEntity().getIcon();
                }

                @Override
                public URL getNewValue()
                {
                    return getNewEntity().getIcon();
                }

                @Override
                public void updateExistingEntity()
                {
                    getExistingEntity().setIcon(getNewValue());
                }

                // A null URL falls back to the superclass text; any other URL shows no text and is
                // represented by its icon alone.
                @Override
                public String getStringForValue(URL value)
                {
                    if(value == null)
                    {
                        return super.getStringForValue(value);
                    }
                    else
                    {
                        return "";
                    }
                }

                @Override
                public Icon getIconForValue(URL value)
                {
                    // Gives no icon for a null URL; otherwise the URL itself is loaded as the
                    // icon.
                    if(value == null)
                    {
                        return null;
                    }
                    else
                    {
                        return new HiDpiIcon(value);
                    }
                }
            });
        }

        // The difference is also kept in contentTypeDifference so that checkLanguageEntries can
        // tie it to the content differences.
        if(!isEqual(getExistingEntity().getContentSource(),
            getNewEntity().getContentSource()))
        {
            addDifference(
                contentTypeDifference = new StringDifference<MTDocument>(
                getStore(), getExistingEntity(), getNewEntity(),
                "DocumentDifferences.contentType")
                {
                    @Override
                    public String getExistingValue()
                    {
                        return getExistingEntity().getContentSource();
                    }

                    @Override
                    public String getNewValue()
                    {
                        return getNewEntity().getContentSource();
                    }

                    @Override
                    public void updateExistingEntity()
                    {
                        getExistingEntity().setContentSource(getNewValue());
                    }
                });
        }

        if(!isEqual(getExistingEntity().getCreated(), getNewEntity().getCreated()))
        {
            addDifference(new DateDifference<MTDocument>(getStore(),
                getExistingEntity(), getNewEntity(), "Differences.created")
            {
                @Override
                public Date getExistingValue()
                {
                    return getExistingEntity().getCreated();
                }

                @Override
                public Date getNewValue()
                {
                    return getNewEntity().getCreated();
                }

                @Override
                public void updateExistingEntity()
                {
                    getExistingEntity().setCreated(getNewValue());
                }
            });
        }

        if(!isEqual(getExistingEntity().getCreatedBy(), getNewEntity().getCreatedBy()))
        {
            addDifference(new UserDifference<MTDocument>(getStore(),
                getExistingEntity(), getNewEntity(), "Differences.createdBy")
            {
                @Override
                public MTUserHeader getExistingValue()
                {
                    return getExistingEntity().getCreatedBy();
                }

                @Override
                public MTUserHeader getNewValue()
                {
                    return getNewEntity().getCreatedBy();
                }

                @Override
                public void updateExistingEntity()
                {
                    getExistingEntity().setCreatedBy(getNewValue());
                }
            });
        }

        // Responsible is a symbol header, so this difference also receives the icon factory.
        if(!isEqual(getExistingEntity().getResponsible(),
            getNewEntity().getResponsible()))
        {
            addDifference(new SymbolDifference<MTDocument>(getStore(),
                getIconFactory(), getExistingEntity(), getNewEntity(),
                "DocumentDifferences.responsible")
            {
                @Override
                public MTSymbolHeader getExistingValue()
                {
                    return getExistingEntity().getResponsible();
                }

                @Override
                public MTSymbolHeader getNewValue()
                {
                    return getNewEntity().getResponsible();
                }

                @Override
                public void updateExistingEntity()
                {
                    getExistingEntity().setResponsible(getNewValue());
                }
            });
        }

        if(!isEqual(getExistingEntity().getLastModifiedBy(), getNewEntity().getLastModifiedBy()))
        {
            addDifference(new UserDifference<MTDocument>(getStore(),
                getExistingEntity(), getNewEntity(),
                "Differences.lastModifiedBy")
            {
                @Override
                public MTUserHeader getExistingValue()
                {
                    return getExistingEntity().getLastModifiedBy();
                }

                @Override
                public MTUserHeader getNewValue()
                {
                    return getNewEntity().getLastModifiedBy();
                }

                @Override
                public void updateExistingEntity()
                {
                    getExistingEntity().setLastModifiedBy(getNewValue());
                }
            });
        }
    }

    /**
     * For every language given to the constructor, compares title, content and translated flag
     * separately, so one language can add up to three differences.
     */
    private void checkLanguageEntries()
    {
        for(MTLanguage language : getLanguages())
        {
            if(!isEqual(getExistingEntity().getTitle(language),
                getNewEntity().getTitle(language)))
            {
                addDifference(new LanguageDifference<MTDocument>(
                    getStore(), getExistingEntity(), getNewEntity(),
                    "Differences.title", language)
                {
                    @Override
                    public String getExistingValue()
                    {
                        return getExistingEntity().getTitle(getLanguage());
                    }

                    @Override
                    public String getNewValue()
                    {
                        return getNewEntity().getTitle(getLanguage());
                    }

                    @Override
                    public void updateExistingEntity()
                    {
                        getExistingEntity().setTitle(getLanguage(),
                            getNewValue());
                    }
                });
            }

            // The content difference is held in a local so the listeners below can reach it.
            if(!isEqual(getExistingEntity().getContent(language),
                getNewEntity().getContent(language)))
            {
                AbstractDifference diff =
                    new LanguageDifference<MTDocument>(getStore(),
                    getExistingEntity(), getNewEntity(),
                    "Differences.content", language)
                {
                    @Override
                    public String getExistingValue()
                    {
                        return getExistingEntity().getContent(getLanguage());
                    }

                    @Override
                    public String getNewValue()
                    {
                        return getNewEntity().getContent(getLanguage());
                    }

                    @Override
                    public void updateExistingEntity()
                    {
                        getExistingEntity().setContent(getLanguage(),
                            getNewValue());
                    }
                };
                addDifference(diff);

                // When the content source also differs, the content-type choice and each content
                // choice mirror each other both ways. Setting keep-existing on one content
                // difference updates the content-type difference, whose listener then updates
                // every other content difference, so the source and all differing contents are
                // kept or replaced together.
                if(contentTypeDifference != null)
                {
                    contentTypeDifference.addChangeListener(
                        new ChangeListener()
                    {
                        @Override
                        public void stateChanged(ChangeEvent e)
                        {
                            diff.setKeepExisting(contentTypeDifference.isKeepExisting());
                        }
                    });

                    diff.addChangeListener(
                        new ChangeListener()
                    {
                        @Override
                        public void stateChanged(ChangeEvent e)
                        {
                            contentTypeDifference.setKeepExisting(diff.isKeepExisting());
                        }
                    });
                }
            }

            if(!isEqual(getExistingEntity().isTranslated(language),
                getNewEntity().isTranslated(language)))
            {
                addDifference(new TranslatedDifference<MTDocument>(
                    getStore(), getExistingEntity(), getNewEntity(),
                    "Differences.translated", language)
                {
                    @Override
                    public Boolean getExistingValue()
                    {
                        return getExistingEntity().isTranslated(getLanguage());
                    }

                    @Override
                    public Boolean getNewValue()
                    {
                        return getNewEntity().isTranslated(getLanguage());
                    }

                    @Override
                    public void updateExistingEntity()
                    {
                        getExistingEntity().setTranslated(getLanguage(),
                            getNewValue());
                    }
                });
            }
        }
    }

    /**
     * Copies both type lists once, so the difference works on snapshots taken at construction; the
     * lists are compared without regard to order.
     */
    private void checkDocumentTypes()
    {
        List<MTDocumentTypeHeader> existingTypes =
            new ArrayList<>(getExistingEntity().getDocumentTypes());
        List<MTDocumentTypeHeader> newTypes =
            new ArrayList<>(getNewEntity().getDocumentTypes());

        if(!isContentEqualNoOrder(existingTypes, newTypes))
        {
            addDifference(new ListDifference<MTDocument, MTDocumentTypeHeader>(
                getStore(), getExistingEntity(), getNewEntity(),
                "DocumentDifferences.documentTypes")
                {
                    @Override
                    public List<MTDocumentTypeHeader> getExistingValue()
                    {
                        return existingTypes;
                    }

                    @Override
                    public List<MTDocumentTypeHeader> getNewValue()
                    {
                        return newTypes;
                    }

                    @Override
                    public void updateExistingEntity()
                    {
                        // Removes types the new document lacks, then adds types the existing one
                        // lacks; with existing [A, B] and new [B, C], A is removed, C is added and
                        // B is left alone.
                        for(MTDocumentTypeHeader type : existingTypes)
                        {
                            if(!newTypes.contains(type))
                            {
                                getExistingEntity().removeDocumentType(type);
                            }
                        }
                        for(MTDocumentTypeHeader type : newTypes)
                        {
                            if(!existingTypes.contains(type))
                            {
                                getExistingEntity().addDocumentType(type);
                            }
                        }
                    }

                    @Override
                    public String getStringForItem(MTDocumentTypeHeader item)
                    {
                        return item.getTitle();
                    }

                    @Override
                    public Icon getIconForItem(MTDocumentTypeHeader item)
                    {
                        return new HiDpiIcon(URLS.createURL("icon:t16/tag.png"));
                    }
                });
        }
    }

    /**
     * Plugin data is binary and is not compared. A difference is added whenever either side has
     * any, even when both do, and both sides then show the same placeholder text.
     */
    private void checkPluginData()
    {
        hasExistingPluginData = getExistingEntity().hasPluginData();
        // The pending list may be null; null and empty both count as no pending data.
        List<Data> newData = getNewEntity().getNewPluginData();
        hasNewPluginData = getNewEntity().hasPluginData() ||
            (newData != null && !newData.isEmpty());

        if(hasExistingPluginData || hasNewPluginData)
        {
            addDifference(new StringDifference<MTDocument>(getStore(),
                getExistingEntity(), getNewEntity(), "Differences.pluginData")
            {
                @Override
                public String getExistingValue()
                {
                    // Shows placeholder text rather than the data itself; null marks a side with
                    // no plugin data.
                    return hasExistingPluginData ?
                        Babel.getInstance().getString("Differences.binaryData") :
                        null;
                }

                @Override
                public String getNewValue()
                {
                    return hasNewPluginData ?
                        Babel.getInstance().getString("Differences.binaryData") :
                        null;
                }

                @Override
                public void updateExistingEntity()
                {
                    // Applying this difference does not touch the entity; it only arms
                    // updatePluginData, which must be called afterwards to do the copy.
                    shouldUpdatePluginData = true;
                }

                @Override
                public Icon getIconForValue(String value)
                {
                    return new HiDpiIcon(URLS.createURL("icon:t16/piece.png"));
                }
            });
        }
    }

    /**
     * Properties are compared as sorted lists of provider, key and value triples, and one list
     * difference covers all changes.
     */
    private void checkProperties()
    {
        List<Property> existingProps = getProperties(getExistingEntity());
        List<Property> newProps = getProperties(getNewEntity());

        if(!isEqual(existingProps, newProps))
        {
            addDifference(new ListDifference<MTDocument, Property>(getStore(),
                getExistingEntity(), getNewEntity(),"Differences.properties")
            {
                @Override
                public List<Property> getExistingValue()
                {
                    return existingProps;
                }

                @Override
                public List<Property> getNewValue()
                {
                    return newProps;
                }

                @Override
                public void updateExistingEntity()
                {
                    // Removals run before additions, so for existing (p, k, 1) and new (p, k, 2),
                    // p/k is first removed and then set to 2.
                    for(Property prop : existingProps)
                    {
                        if(!newProps.contains(prop))
                        {
                            getExistingEntity().removeProperty(prop.provider,
                                prop.key);
                        }
                    }
                    for(Property prop : newProps)
                    {
                        if(!existingProps.contains(prop))
                        {
                            getExistingEntity().setProperty(prop.provider,
                                prop.key, prop.value);
                        }
                    }
                }

                @Override
                public String getStringForItem(Property item)
                {
                    // Shown as key = value; the provider is not part of the text.
                    return item.key + " = " + item.value;
                }

                @Override
                public Icon getIconForItem(Property item)
                {
                    return new HiDpiIcon("icon:t16/document_pinned.png");
                }
            });
        }
    }

    /**
     * Flattens every provider's keys into Property triples and sorts them, so the list comparison
     * in checkProperties does not depend on the order in which providers and keys are returned.
     */
    private List<Property> getProperties(MTDocument entity)
    {
        List<Property> props = new ArrayList<>();
        for(String provider : entity.getPropertyProviders())
        {
            for(String key : entity.getPropertyKeys(provider))
            {
                props.add(new Property(provider, key,
                    entity.getProperty(provider, key)));
            }
        }
        Collections.sort(props);
        return props;
    }

    /**
     * Holds one property. equals and hashCode cover all three fields and handle nulls, and
     * contains and the list comparison rely on them.
     */
    private class Property implements Comparable<Property>
    {
        String provider;
        String key;
        String value;

        public Property(String provider, String key, String value)
        {
            super();
            this.provider = provider;
            this.key = key;
            this.value = value;
        }

        @Override
        public int compareTo(Property o)
        {
            // Orders by the concatenation of provider, key and value, in that order.
            String s1 = provider + key + value;
            String s2 = o.provider + o.key + o.value;
            return s1.compareTo(s2);
        }

        @Override
        public boolean equals(Object obj)
        {
            // Equal only to a non-null object of exactly this class whose three fields all match.
            if(obj == null)
            {
                return false;
            }
            else if(getClass() != obj.getClass())
            {
                return false;
            }
            else
            {
                Property other = (Property) obj;
                return isEqual(provider, other.provider) &&
                    isEqual(key, other.key) &&
                    isEqual(value, other.value);
            }
        }

        @Override
        public int hashCode()
        {
            // Combines the three fields with multiplier 41 from a seed of 7, and null fields count
            // as 0; all-null fields give 7 × 41 × 41 × 41 = 482447.
            int hash = 7;
            hash = 41 * hash + (this.provider != null ?
                this.provider.hashCode() : 0);
            hash = 41 * hash + (this.key != null ? this.key.hashCode() : 0);
            hash = 41 * hash + (this.value != null ? this.value.hashCode() : 0);
            return hash;
        }
    }
}
