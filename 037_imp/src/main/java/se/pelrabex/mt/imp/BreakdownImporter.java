/*
 * Collects symbol and edge breakdown links from an XML stream and later merges them into symbols
 * and edges that are already in the store. readBreakdowns must run first: it groups every
 * symbol-breakdown and edge-breakdown element by its symbol or edge UUID into Breakdown records
 * held in the breakdowns list. importBreakdowns then resolves each UUID through the importer and
 * gathers the store IDs into two maps. It flushes those maps through processBreakdowns whenever
 * together they reach BATCH_SIZE, and once more for the rest. processBreakdowns loads the
 * entities, adds the mapped model UUIDs, runs the bulk operations and reports each breakdown to
 * the callback.
 */
package se.pelrabex.mt.imp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import se.pelrabex.extensions.store.MTBulkOperations;
import se.pelrabex.extensions.store.MTEdge;
import se.pelrabex.extensions.store.MTHistory;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTSymbol;

/**
 * Import breakdowns after all symbols, models and edges have been imported.
 * 
 */
public class BreakdownImporter {

    /**
     * the size of a write batch.
     */
    private final static int BATCH_SIZE = 100;

    /**
     * the importer.
     */
    private final MTImporter importer;

    /**
     * the callback
     */
    private final ImportCallback callback;

    /**
     * class Breakdown
     * 
     */
    public class Breakdown {

        /**
         * if this is a breakdown from a symbol to models.
         */
        private final boolean isSymbol;

        /**
         * the symbol or edge UUID
         */
        private final String uuid;

        /**
         * the models.
         */
        private final Set<String> models;

        /**
         * Create a new breakdown.
         * 
         * @param isSymbol is this a symbol or edge?
         * @param uuid the UUID.
         * @param models the models.
         */
        Breakdown(boolean isSymbol, String uuid, Set<String> models) {
            // Stores a reference to the given set, not a copy; readBreakdowns passes the set built
            // by addToMap, so it holds every model read for one UUID.
            this.isSymbol = isSymbol;
            this.uuid = uuid;
            this.models = models;

        }
    }

    /**
     * the breakdowns to import.
     */
    private final List<Breakdown> breakdowns = new ArrayList<>();

    /**
     * Create a new BreakdownImporter.
     *  
     * @param importer the base importer.
     * @param callback the callback.
     */
    public BreakdownImporter(MTImporter importer, ImportCallback callback) {
        this.importer = importer;
        this.callback = callback;
    }

    /**
     * Read breakdowns from the XML and store them.
     * @param xmlReader the XML reader.
     * @throws XMLStreamException an XML read exception.
     */
    public void readBreakdowns(XMLEventReader xmlReader)
            throws XMLStreamException {

        // Separate maps keep symbol and edge UUIDs apart, and a Set per UUID drops repeated model
        // references; for example two symbol-breakdown elements for symbol S naming models M1 and
        // M2 give one entry S -> {M1, M2}.
        Map<String, Set<String>> symbolMap = new HashMap<>();
        Map<String, Set<String>> edgeMap = new HashMap<>();

        // Reads to the end of the stream, so the reader is used up afterwards; elements with any
        // other name are ignored.
        while (xmlReader.hasNext()) {
            final XMLEvent evt = xmlReader.nextEvent();
            if (evt.isStartElement()) {
                StartElement e = evt.asStartElement();
                if ("symbol-breakdown".equals(e.getName().getLocalPart())) {
                    // A missing attribute comes back from getAttribute as an empty string, which
                    // is then stored like any other value.
                    String uuid = getAttribute(e, "symbol");
                    String model = getAttribute(e, "model");
                    addToMap(symbolMap, uuid, model);
                } else if ("edge-breakdown".equals(e.getName().getLocalPart())) {
                    String uuid = getAttribute(e, "edge");
                    String model = getAttribute(e, "model");
                    addToMap(edgeMap, uuid, model);
                }
            }
        }
        // Records are only appended, so calling this method twice adds a second set of breakdowns
        // instead of replacing the first.
        for (Map.Entry<String, Set<String>> entry : symbolMap.entrySet()) {
            breakdowns.add(new Breakdown(true, entry.getKey(), entry.getValue()));
        }
        for (Map.Entry<String, Set<String>> entry : edgeMap.entrySet()) {
            breakdowns.add(
                    new Breakdown(false, entry.getKey(), entry.getValue()));
        }

    }

    /**
     * Import the breakdowns.
     * 
     * @throws MTRemoteChangeException a change exception.
     */
    public void importBreakdowns() throws MTRemoteChangeException {

        // With nothing read, the callback is never told about a Breakdown entity type at all.
        if (breakdowns.isEmpty()) {
            return;
        }
        // Announces the Breakdown type with the number of records before any of them is processed.
        callback.nextEntityType(Breakdown.class, breakdowns.size(), false);
        MTBulkOperations ops
                = importer.getStore().getCurrentWorkspace().getBulkOperations();

        // These two maps form the current batch; processBreakdowns clears both after writing,
        // which is what lets the size check below start again from zero.
        Map<Breakdown, Long> symbolMap = new HashMap<>();
        Map<Breakdown, Long> edgeMap = new HashMap<>();

        for (Breakdown bd : breakdowns) {
            // A breakdown whose symbol or edge was not imported cannot be attached to anything, so
            // it is only reported as processed.
            if (importer.isImportedEntity(bd.uuid)) {
                Object id = importer.getEntityID(bd.uuid);
                if (bd.isSymbol && id instanceof Long) {
                    symbolMap.put(bd, (Long) id);
                } else if (!bd.isSymbol && id instanceof Long) {
                    edgeMap.put(bd, (Long) id);
                }
            } else {
                callback.processedEntity(bd);
            }
            // Counts both maps together; for example 60 symbol and 40 edge breakdowns make 100 and
            // trigger a write before the next record is read.
            if (symbolMap.size() + edgeMap.size() >= BATCH_SIZE) {
                processBreakdowns(ops, symbolMap, edgeMap);
            }
        }
        // Writes the remainder that did not fill a whole batch.
        if (!symbolMap.isEmpty() || !edgeMap.isEmpty()) {
            processBreakdowns(ops, symbolMap, edgeMap);
        }
        

    }

    /**
     * Fetches all batched symbols in one findSymbols call and all batched edges in one findEdges
     * call, and indexes them by ID. It then adds each breakdown's model UUIDs, translated by
     * getMappedUUIDs, to the entity's breakdown set.
     */
    private void processBreakdowns(MTBulkOperations ops,
            Map<Breakdown, Long> symbolMap, Map<Breakdown, Long> edgeMap) {

        if (!symbolMap.isEmpty()) {
            Map<Long, MTSymbol> m = new HashMap<>();
            for (MTSymbol symbol : importer.getStore().getSymbolStore().
                    findSymbols(new ArrayList<>(symbolMap.values()))) {
                m.put(symbol.getID(), symbol);
            }
            for (Map.Entry<Breakdown, Long> entry : symbolMap.entrySet()) {
                MTSymbol symbol = m.get(entry.getValue());
                // A symbol that was not found or is revision locked is left unchanged, but its
                // breakdown is still reported as processed below.
                if (symbol != null && !symbol.isRevisionLocked()) {
                    Set<String> current
                            = new HashSet<>(symbol.getBreakdownUUIDs());
                    Set<String> fromFile
                            = getMappedUUIDs(entry.getKey().models);
                    // Saves only when the file adds at least one UUID; for example current {A, B}
                    // and file {B} cause no write, while file {B, C} saves {A, B, C}.
                    if (!current.containsAll(fromFile)) {
                        current.addAll(fromFile);
                        symbol.setBreakdownUUIDs(current);
                        ops.saveSymbol(symbol);
                        // if this is a new symbol, update history
                        if (importer.isNewEntity(symbol.getUUID())) {
                            // Re-applies the history's own path and queues the history for saving,
                            // but only when that path is present and not empty.
                            MTHistory history = symbol.getHistory();
                            if (history != null && history.getPath() != null
                                    && !history.getPath().isEmpty()) {
                                history.update(history.getPath(), false);
                                ops.saveHistory(history);
                            }
                        }
                    }
                }
            }
        }

        if (!edgeMap.isEmpty()) {
            Map<Long, MTEdge> m = new HashMap<>();
            for (MTEdge edge : importer.getStore().getModelStore().findEdges(
                    new ArrayList<>(edgeMap.values()))) {
                m.put(edge.getID(), edge);
            }
            for (Map.Entry<Breakdown, Long> entry : edgeMap.entrySet()) {
                MTEdge edge = m.get(entry.getValue());
                // Unlike symbols, edges get no revision lock check, so any edge that is found may
                // be updated.
                if (edge != null) {
                    Set<String> current
                            = new HashSet<>(edge.getBreakdownUUIDs());
                    Set<String> fromFile
                            = getMappedUUIDs(entry.getKey().models);
                    if (!current.containsAll(fromFile)) {
                        current.addAll(fromFile);
                        edge.setBreakdownUUIDs(current);
                        ops.saveEdge(edge);
                        // if this is a new edge, update history
                        if (importer.isNewEntity(edge.getUUID())) {
                            MTHistory history = edge.getHistory();
                            if (history != null && history.getPath() != null
                                    && !history.getPath().isEmpty()) {
                                history.update(history.getPath(), false);
                                ops.saveHistory(history);
                            }
                        }
                    }
                }
            }
        }

        // Runs every save queued above in one bulk call before any breakdown in the batch is
        // reported as processed.
        ops.execute();

        // update callback

        for (Breakdown bd : symbolMap.keySet()) {
            callback.processedEntity(bd);
        }
        // Clearing the caller's maps empties the batch, so importBreakdowns can keep filling the
        // same maps.
        symbolMap.clear();
        for (Breakdown bd : edgeMap.keySet()) {
            callback.processedEntity(bd);
        }
        edgeMap.clear();

    }

    /**
     * Translates each model UUID from the file through the importer's mapping; two file UUIDs that
     * map to the same value collapse into one entry.
     */
    private Set<String> getMappedUUIDs(Set<String> uuids) {
        Set<String> result = new HashSet<>();

        for (String uuid : uuids) {
            result.add(importer.getMappedUUID(uuid));
        }
        return result;
    }

    /**
     * Matches on the local part of the attribute name only, ignoring any namespace, and returns an
     * empty string when the attribute is absent.
     */
    private String getAttribute(StartElement e, String name) {
        Iterator it = e.getAttributes();
        while (it.hasNext()) {
            Attribute attr = (Attribute) it.next();
            if (name.equals(attr.getName().getLocalPart())) {
                return attr.getValue();
            }
        }
        return "";
    }

    /**
     * Creates the set for a UUID the first time that UUID is seen, then adds the model to it.
     */
    private void addToMap(Map<String, Set<String>> map, String uuid,
            String model) {
        Set<String> set = map.get(uuid);
        if (set == null) {
            set = new HashSet<>();
            map.put(uuid, set);
        }
        set.add(model);
    }
}
