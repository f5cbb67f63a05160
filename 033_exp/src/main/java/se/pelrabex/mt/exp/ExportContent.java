/*
 * Holds the description of an export run: the store to read from, the content type, an optional
 * changes-since timestamp, the chosen languages, one query per entity class and the plugin
 * contents keyed by their structure type. getIterator turns this selection into entity iterators.
 * Languages come from the stored list, plugin structures come from a plugin-data query wrapped in
 * ContentIterator, and other classes come from their stored query, narrowed by the timestamp when
 * the query supports date filtering. getReferencedEntities separately looks up entities of a given
 * class by key in the store's current workspace or user store. A class with no query set through
 * setQuery yields an empty iterator.
 */
package se.pelrabex.mt.exp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTImage;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTTimestamp;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.store.query.MTDateFilterQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.xml.PluginContent;
import se.pelrabex.extensions.xml.PluginDataStructure;

/**
 * Describes everything that should be exported.
 */
public class ExportContent {

    /**
     * Only the getter and setter touch the content type here; iteration in this class behaves the
     * same for every value.
     */
    public enum ContentType {
        ALL,
        MODELS,

        /**
         * For custom settings we use the query connected to an entity type.
         */
        CUSTOM
    }
    /**
     * Source of the current workspace for every key lookup in getReferencedEntities, and of the
     * user store for user headers.
     */
    private MTStore store;

    /**
     * All or selected parts. Full selection uses ALL, while CUSTOM is used
     * when users have selected some entities.
     */
    private ContentType contentType = ContentType.ALL;
    /**
     * Read by getIterator only for non-plugin types whose query is an MTDateFilterQuery; other
     * queries ignore it.
     */
    private MTTimestamp onlyChangesTimestamp;
    /**
     * Served directly by getIterator(MTLanguage.class), bypassing queries and the timestamp;
     * setLanguages stores the caller's list reference.
     */
    private List<MTLanguage> languages = new ArrayList<>();
    /**
     * One query per entity class; a second setQuery for the same class replaces the first.
     */
    private Map<Class, MTQuery> queries = new HashMap<>();
    /**
     * Keyed by each content's structure type so getIterator can pair a plugin-data query with the
     * content that matches its class.
     */
    private final Map<Class<? extends PluginDataStructure>, se.pelrabex.extensions.xml.PluginContent> pluginContents;

    public ExportContent(MTStore store, Set<? extends se.pelrabex.extensions.xml.PluginContent> pluginContents) {
        this.store = store;
        this.pluginContents = new HashMap<Class<? extends PluginDataStructure>, se.pelrabex.extensions.xml.PluginContent>();
        // If two contents report the same structure type, the one met later in the set's iteration
        // order replaces the earlier one.
        for (se.pelrabex.extensions.xml.PluginContent c : pluginContents) {
            this.pluginContents.put(c.getStructureType(), c);
        }
    }

    public MTStore getStore() {
        return store;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public Set<se.pelrabex.extensions.xml.PluginContent> getPluginContents() {
        // Builds a new set on each call, so changes a caller makes to it do not reach the map.
        return new HashSet<>(this.pluginContents.values());
    }

    /**
     * Internal use only.
     *
     * @param type
     * @return
     */
    se.pelrabex.extensions.xml.PluginContent getPluginContents(Class type) {
        // Returns null when no plugin content was registered for that structure type.
        return this.pluginContents.get(type);
    }

    public void setContentType(ContentType contentType) {
        this.contentType = contentType;
    }

    /**
     * Only exports changes since the given timestamp.
     *
     * @return
     */
    public MTTimestamp getOnlyChangesTimestamp() {
        return onlyChangesTimestamp;
    }

    /**
     * The export mechanism can be set to only export new or changed entities
     * since a given timestamp. If null, no date filter is applied.
     *
     * @param onlyChangesTimestamp
     */
    public void setOnlyChangesTimestamp(MTTimestamp onlyChangesTimestamp) {
        this.onlyChangesTimestamp = onlyChangesTimestamp;
    }

    /**
     * Chooses the lookup by exact class identity, so a subclass or interface other than the listed
     * ones matches no branch. Models and symbols use complete iterators, variables are selected by
     * keys rather than UUID, and users come from the user store instead of a workspace query.
     */
    public MTIterator getReferencedEntities(Class type, List<String> keys) {
        if (type == MTDocumentType.class) {
            return store.getCurrentWorkspace().createQuery().documentTypes().selectByUUID(keys).execute().getIterator(MTDocumentType.class);
        } else if (type == MTDocument.class) {
            return store.getCurrentWorkspace().createQuery().documents().selectByUUID(keys).execute().getIterator(MTDocument.class);
        } else if (type == MTAttributeType.class) {
            return store.getCurrentWorkspace().createQuery().attributeTypes().selectByUUID(keys).execute().getIterator(MTAttributeType.class);
        } else if (type == MTUser.class) {
            // Users are fetched as headers in one call and wrapped in ListIterator, which walks
            // the returned list by index.
            List<MTUserHeader> users = store.getUserStore().findUserHeaders(keys);
            return new ListIterator(users);
        } else if (type == MTVariable.class) {
            return store.getCurrentWorkspace().createQuery().variables().selectByKeys(keys).execute().getIterator(MTVariable.class);
        } else if (type == MTCompleteSymbol.class) {
            return store.getCurrentWorkspace().createQuery().symbols().selectByUUID(keys).execute().getCompleteIterator(MTCompleteSymbol.class);
        } else if (type == MTCompleteModel.class) {
            return store.getCurrentWorkspace().createQuery().models().selectByUUID(keys).execute().getCompleteIterator(MTCompleteModel.class);
        } else if (type == MTImage.class) {
            return store.getCurrentWorkspace().createQuery().images().selectByUUID(keys).execute().getIterator(MTImage.class);
        } else if (type == MTLayerType.class) {
            return store.getCurrentWorkspace().createQuery().layerTypes().selectByUUID(keys).execute().getIterator(MTLayerType.class);
        } else if (type == MTTimestamp.class) {
            return store.getCurrentWorkspace().createQuery().timestamps().selectByUUID(keys).execute().getIterator(MTTimestamp.class);
        } else if (type == MTList.class) {
            return store.getCurrentWorkspace().createQuery().lists().selectByUUID(keys).execute().getIterator(MTList.class);
        } else {
            // Any class not listed above gets an empty iterator rather than an error.
            return new EmptyIterator<>();
        }
    }

    public <T> MTIterator<T> getIterator(Class<T> type) {
        // Languages always come from the list set through setLanguages, whatever queries or
        // timestamp are set.
        if (type == MTLanguage.class) {
            return new ListIterator(languages);
        }

        MTQuery query = queries.get(type);

        // A class left out of the selection has no query, so it exports nothing instead of
        // everything.
        if (query == null) {
            return new EmptyIterator<>();
        }

        // Plugin structure types run their query as MTPluginData and pair it with the plugin
        // content registered for the same class; the changes-since filter is not applied in this
        // branch. If no content is registered, ContentIterator receives null.
        if (PluginDataStructure.class.isAssignableFrom(type)) {
            ContentIterator ci = new ContentIterator(pluginContents.get(type), query.execute().getIterator(MTPluginData.class));
            return (MTIterator) ci;
        } else {
            // Both a timestamp and a date-filter-capable query are needed; the filtered query is
            // used for this call only, and the map still holds the unfiltered one.
            if (getOnlyChangesTimestamp() != null) {
                if (query instanceof MTDateFilterQuery) {
                    query = ((MTDateFilterQuery) query).withChangesSince(getOnlyChangesTimestamp().getTime());
                }
            }
            // Models and symbols need complete iterators; every other type uses the plain
            // iterator.
            if (type == MTCompleteModel.class || type == MTCompleteSymbol.class) {
                return query.execute().getCompleteIterator(type);
            } else {
                return query.execute().getIterator(type);
            }
        }
    }

    public List<MTLanguage> getLanguages() {
        return languages;
    }

    public void setLanguages(List<MTLanguage> languages) {
        this.languages = languages;
    }

    public void setQuery(Class type, MTQuery query) {
        this.queries.put(type, query);
    }

    /**
     * Walks a list by index: pos starts at 0 and next returns the element at pos and then
     * advances. For a list of 2, the calls hasNext, next, next, hasNext give true, element 0,
     * element 1, false. A further next fails inside List.get. remove does nothing, and iterator()
     * returns the list's own iterator, which ignores pos.
     */
    private class ListIterator implements MTIterator {

        private List list;
        private int pos = 0;

        public ListIterator(List list) {
            this.list = list;
        }

        @Override
        public void dispose() {
        }

        @Override
        public int getPosition() {
            return pos;
        }

        @Override
        public int getSize() {
            return list.size();
        }

        @Override
        public boolean hasNext() {
            return pos < list.size();
        }

        @Override
        public Object next() {
            return list.get(pos++);
        }

        @Override
        public void remove() {
        }

        public Iterator iterator() {
            return list.iterator();
        }
    }

    /**
     * Reports size 0 and never has a next element; next returns null instead of throwing.
     */
    private class EmptyIterator<T> implements MTIterator<T> {

        @Override
        public void dispose() {
        }

        @Override
        public int getPosition() {
            return 0;
        }

        @Override
        public int getSize() {
            return 0;
        }

        @Override
        public boolean hasNext() {
            return false;
        }

        @Override
        public T next() {
            return null;
        }

        @Override
        public void remove() {
        }

        public Iterator<T> iterator() {
            return new ArrayList<T>().iterator();
        }
    }
}
