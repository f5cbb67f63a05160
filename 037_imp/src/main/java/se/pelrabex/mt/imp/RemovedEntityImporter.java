package se.pelrabex.mt.imp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTHistory;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTSymbol;

/**
 * Helper class that finds the entities of the workspace listed as removed in an import.
 *
 */
public class RemovedEntityImporter {

    /**
     * Represents one removed entity.
     */
    public static interface RemovedEntity {

        /**
         * Returns the icon of the entity.
         * @return the entity icon
         */
        public Icon getIcon();
        /**
         * Returns the selected icon of the entity.
         * @return the selected icon
         */
        public Icon getSelectedIcon();
        /**
         * Returns the title of the entity.
         * @return the title of the entity
         */
        public String getTitle();
        /**
         * Removes the entity from the workspace.
         */
        public void remove();
        /**
         * Returns if the entity is to be removed.
         * @return is the entity to be removed
         */
        public boolean isRemoved();
        /**
         * Sets if the entity is to be removed.
         * @param removed true if the entity is to be removed
         */
        public void setRemoved(boolean removed); 
    }

    // represents a xml entry element of a removed entity
    private class XMLEntry {

        // uuid of removed entity. Could be a model or symbol.
        String uuid;
        // the history of the removed entity
        String history;

        /**
         * Either value is an empty string when the entry lacks that attribute, since getAttribute
         * never returns null.
         */
        public XMLEntry(String uuid, String history) {
            this.uuid = uuid;
            this.history = history;
        }
    }

    // concrete removed entity mapper for MTModel
    private class RemovedModel implements RemovedEntity {

        private MTModel model;
        private boolean removed;

        public RemovedModel(MTModel model, boolean removedByDefault) {
            this.model = model;
            this.removed = removedByDefault;
        }

        @Override
        public boolean isRemoved() {
            return removed;
        }

        @Override
        public void setRemoved(boolean removed) {
            this.removed = removed;
        }

        @Override
        public Icon getIcon() {
            return res.getIcon(MTCompleteModel.class, model, false);
        }

        @Override
        public Icon getSelectedIcon() {
            return res.getIcon(MTCompleteModel.class, model, true);
        }

        @Override
        public String getTitle() {
            return model.getTitle();
        }

        @Override
        public void remove() {
            // A failed remote change is logged and rethrown unchecked, so the caller learns that
            // the model is still in the workspace.
            try {
                model.remove();
            } catch (MTRemoteChangeException ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                throw new IllegalStateException(ex);
            }
        }
    }

    // concrete removed entity mapper for MTSymbol
    private class RemovedSymbol implements RemovedEntity {

        private MTSymbol symbol;
        private boolean removed;

        public RemovedSymbol(MTSymbol model, boolean removedByDefault) {
            this.symbol = model;
            this.removed = removedByDefault;
        }

        @Override
        public boolean isRemoved() {
            return removed;
        }

        @Override
        public void setRemoved(boolean removed) {
            this.removed = removed;
        }

        @Override
        public Icon getIcon() {
            return res.getIcon(MTCompleteSymbol.class, symbol, false);
        }

        @Override
        public Icon getSelectedIcon() {
            return res.getIcon(MTCompleteSymbol.class, symbol, true);
        }

        @Override
        public String getTitle() {
            return symbol.getTitle();
        }

        @Override
        public void remove() {
            // Same as for models: a remote change failure is logged and rethrown unchecked.
            try {
                symbol.remove();
            } catch (MTRemoteChangeException ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                throw new IllegalStateException(ex);
            }
        }
    }
    private Context ctx;
    private EntityResources res;
    /**
     * Replaced, not cleared, by each findRemovedEntities call, so a list obtained earlier keeps
     * the older result.
     */
    private List<RemovedEntity> removedEntities = new ArrayList<>();

    public RemovedEntityImporter(Context ctx) {
        this.ctx = ctx;
        res = new EntityResources(ctx);
    }

    /**
     * Returns a list of entites that could be removed. 
     * @return a list of entites that could be removed
     */
    public List<RemovedEntity> getRemovedEntities() {
        // The view blocks adding or removing entries, but the caller still toggles each entity
        // through setRemoved.
        return Collections.unmodifiableList(removedEntities);
    }

    /**
     * Finds entitites to be removed.
     * @param xmlReader reader positioned on the list of removed entries
     */
    public void findRemovedEntities(XMLEventReader xmlReader) throws XMLStreamException {
        // Starts fresh on every call, so results of an earlier import are dropped.
        removedEntities = new ArrayList<>();
        List<XMLEntry> entries = new ArrayList<>();
        XMLEvent evt = null;
        // Reads to the end of the stream, not just to the end of the list element, so the reader
        // is exhausted afterwards. Any element named entry is taken, at any depth and in any
        // namespace.
        while (xmlReader.hasNext()) {
            evt = xmlReader.nextEvent();
            if (evt.isStartElement()) {
                StartElement e = evt.asStartElement();
                if ("entry".equals(e.getName().getLocalPart())) {
                    String uuid = getAttribute(e, "entity-uuid");
                    String history = getAttribute(e, "history");
                    entries.add(new XMLEntry(uuid, history));
                }
            }
        }
        // Models go first: findRemovedModels deletes the entries it matches, so the symbol pass
        // only sees what is left.
        if (!entries.isEmpty()) {
            removedEntities.addAll(findRemovedModels(entries));
        }
        // Checked again because the model pass may have emptied the list when every entry was a
        // model.
        if (!entries.isEmpty()) {
            removedEntities.addAll(findRemovedSymbols(entries));
        }
    }

    // finds removed models
    private List<RemovedEntity> findRemovedModels(List<XMLEntry> entries) {
        List<RemovedEntity> result = new ArrayList<>();
        // An entry counts as a model only if its uuid is in the current workspace; unknown uuids
        // stay in the list. contains is a linear scan for each entry.
        List<String> allUUIDs = ctx.getStore().getCurrentWorkspace().findModelUUIDs();
        Iterator<XMLEntry> entryIterator = entries.iterator();
        Map<String, XMLEntry> modelEntries = new HashMap<>();
        while (entryIterator.hasNext()) {
            XMLEntry entry = entryIterator.next();
            if (allUUIDs.contains(entry.uuid)) {
                // A duplicate uuid overwrites the earlier entry, so the last history read wins,
                // yet every duplicate is removed from the list.
                modelEntries.put(entry.uuid, entry);
                entryIterator.remove();
            }
        }
        if (!modelEntries.isEmpty()) {
            List<String> uuids = new ArrayList<>(modelEntries.keySet());
            MTIterator<MTModel> it = ctx.getStore().getCurrentWorkspace().
                    createQuery().models().selectByUUID(uuids).
                    execute().getIterator(MTModel.class);
            while (it.hasNext()) {
                MTModel model = it.next();
                MTHistory history = model.getHistory();
                // The query selects exactly these uuids, so every returned model has an entry in
                // the map.
                String removalHistory = modelEntries.get(model.getUUID()).history;
                boolean removeByDefault = false;
                // Preselected only when the local copy is unedited and the removal history starts
                // with its current history path, e.g. path "x/y" with removal history "x/y/z".
                // Anything else is left for the user to confirm.
                if (!history.isEdited() && removalHistory.startsWith(history.getPath())) {
                    removeByDefault = true;
                }
                result.add(new RemovedModel(model, removeByDefault));
            }
        }
        // Sorted case-insensitively by title within this kind only; overall, all models still come
        // before all symbols.
        Collections.sort(result, new Comparator<RemovedEntity>() {
            @Override
            public int compare(RemovedEntity o1, RemovedEntity o2) {
                return o1.getTitle().compareToIgnoreCase(o2.getTitle());
            }
        });
        return result;
    }

    // finds removed symbols
    private List<RemovedEntity> findRemovedSymbols(List<XMLEntry> entries) {
        List<RemovedEntity> result = new ArrayList<>();
        List<String> allUUIDs = ctx.getStore().getCurrentWorkspace().findSymbolUUIDs();
        Iterator<XMLEntry> entryIterator = entries.iterator();
        Map<String, XMLEntry> symbolEntries = new HashMap<>();
        while (entryIterator.hasNext()) {
            XMLEntry entry = entryIterator.next();
            // Only entries left over from the model pass reach here. Matches are removed too,
            // leaving unknown uuids behind.
            if (allUUIDs.contains(entry.uuid)) {
                symbolEntries.put(entry.uuid, entry);
                entryIterator.remove();
            }
        }
        if (!symbolEntries.isEmpty()) {
            List<String> uuids = new ArrayList<>(symbolEntries.keySet());
            MTIterator<MTSymbol> it = ctx.getStore().getCurrentWorkspace().
                    createQuery().symbols().selectByUUID(uuids).
                    execute().getIterator(MTSymbol.class);
            while (it.hasNext()) {
                MTSymbol symbol = it.next();
                MTHistory history = symbol.getHistory();
                String removalHistory = symbolEntries.get(symbol.getUUID()).history;
                boolean removeByDefault = false;
                if (!history.isEdited() && removalHistory.startsWith(history.getPath())) {
                    removeByDefault = true;
                }
                result.add(new RemovedSymbol(symbol, removeByDefault));
            }
        }
        Collections.sort(result, new Comparator<RemovedEntity>() {
            @Override
            public int compare(RemovedEntity o1, RemovedEntity o2) {
                return o1.getTitle().compareToIgnoreCase(o2.getTitle());
            }
        });
        return result;
    }

    // returns the value of the named attribute, or an empty string if missing
    private String getAttribute(StartElement e, String name) {
        Iterator it = e.getAttributes();
        while (it.hasNext()) {
            Attribute attr = (Attribute) it.next();
            // Compared by local name only, so a prefixed attribute matches as well.
            if (name.equals(attr.getName().getLocalPart())) {
                return attr.getValue();
            }
        }
        return "";
    }
}
