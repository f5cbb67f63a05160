/*
 * Rewrites the model and symbol XML files already in the output directory, giving each file one
 * fresh cross-references element. execute first builds two maps from the published custom lists,
 * one for symbols and one for models, keyed by UUID. It then walks every model UUID and every
 * symbol revision summary in the cache; for each existing file it parses the file, replaces the
 * old references, adds new ones and writes the file back. init must run first, because it sets the
 * context and config that every method reads. An item is referenced only when its summary is in
 * the cache and the target for its kind is configured.
 */
package se.pelrabex.mt.publish.custom.engine.steps;

import java.io.File;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.publish.PublishListProvider;
import se.pelrabex.extensions.publish.custom.ConfigStep;
import se.pelrabex.extensions.publish.custom.ConfigStepElement;
import se.pelrabex.extensions.publish.custom.CustomPublishException;
import se.pelrabex.extensions.publish.custom.step.ConfigStepUpdateReferences;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.publish.custom.config.ExportStep;
import se.pelrabex.mt.publish.custom.engine.Context;
import se.pelrabex.mt.publish.custom.engine.ExportContent;
import se.pelrabex.mt.publish.custom.engine.SummaryCache;
import se.pelrabex.mt.publish.custom.engine.steps.write.StepHelper;

/**
 * Post step that adds a cross-references element to every written model and symbol file: the
 * models a symbol takes part in or breaks down to, its relations and documents, the symbols a
 * model describes, and the entities related through the configured custom relation lists. Only
 * published items are referenced; file names follow the models, symbols, documents and lists
 * steps.
 */
@ConfigStepElement(tagName = "update-references")
public class CrossReferencesStep implements ExportStep, PostStep {

    /**
     * replaceReferences removes every element with this name before adding a new one, so running
     * the step again still leaves one element per file.
     */
    private static final String ELEMENT = "cross-references";

    private Context context;
    private ConfigStepUpdateReferences config;

    @Override
    public void init(MTStore store, Context context, ConfigStep config, WidgetFactory widgets) throws CustomPublishException {
        this.context = context;
        // The cast fails with ClassCastException for any other config type.
        this.config = (ConfigStepUpdateReferences) config;
    }

    @Override
    public String getDescription() {
        return "Updating references";
    }

    @Override
    public boolean isIndeterminate() {
        // execute reports a percentage through stepProgress.
        return false;
    }

    @Override
    public void execute(SummaryCache cache, ProgressCallback progress) throws Exception {
        // The symbol map is keyed by symbol UUID (symbol.getID()) and the model map by model UUID;
        // an item with no custom relations has no entry.
        Map<String, Map<Long, Set<Object>>> symbolRelations = findCustomRelations(
                config.getCustomRelationIds(), MTQuery.ResultContext.SYMBOL, cache);
        Map<String, Map<Long, Set<Object>>> modelRelations = findCustomRelations(
                config.getModelCustomRelationIds(), MTQuery.ResultContext.MODEL, cache);

        // Iteration runs over copies rather than over the cache's own collections.
        List<String> modelUUIDs = new ArrayList<>(cache.getModelUUIDs());
        List<SummaryCache.SymbolSummary> symbols = new ArrayList<>();
        // One UUID can give several summaries, one for each revision; each has its own file,
        // because the file name includes the revision.
        for (String uuid : new ArrayList<>(cache.getSymbolUUIDs())) {
            symbols.addAll(cache.getSymbolSummariesByUUID(uuid));
        }

        // Models and symbols share one total; for example, 4 models and 6 symbol summaries give
        // 10, so the third model reports 30. When the total is 0 neither loop runs, so nothing
        // divides by zero.
        int total = modelUUIDs.size() + symbols.size();
        int done = 0;

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // One namespace-aware builder is reused for every file, one file after another.
        dbf.setNamespaceAware(true);
        DocumentBuilder builder = dbf.newDocumentBuilder();

        if (config.getModelsTarget() != null) {
            File dir = new File(context.getOutputDirectory(), config.getModelsTarget());
            for (String uuid : modelUUIDs) {
                // Aborting returns at once: files already saved keep their new references and the
                // remaining files are left untouched.
                if (progress.isUserAborting()) {
                    return;
                }
                SummaryCache.ModelSummary model = cache.getModelSummaryByUUID(uuid);
                // The name is the reference ID plus .xml, the same path addModel links to.
                File file = new File(dir, String.format("%s.xml", model.getReferenceID()));
                // A file that is missing is skipped but still counts toward progress.
                if (file.isFile()) {
                    org.w3c.dom.Document xml = builder.parse(file);
                    Element refs = replaceReferences(xml);
                    // Each described symbol is linked at its latest revision.
                    for (String symbolUUID : model.getDescribesSymbolsUUID()) {
                        addSymbol(refs, "describes", cache.getLatestRevisionByUUID(symbolUUID));
                    }
                    // get gives null when the model has no custom relations; addCustomRelations
                    // then adds nothing.
                    addCustomRelations(refs, modelRelations.get(uuid), cache);
                    save(xml, file);
                }
                // done is incremented before the multiplication; for example, with done at 2 and a
                // total of 8 this reports 3 * 100 / 8 = 37.
                progress.stepProgress(++done * 100 / total);
            }
        }

        if (config.getSymbolsTarget() != null) {
            File dir = new File(context.getOutputDirectory(), config.getSymbolsTarget());
            for (SummaryCache.SymbolSummary symbol : symbols) {
                if (progress.isUserAborting()) {
                    return;
                }
                // The name is reference ID, "-rev", revision and .xml, matching the href that
                // addSymbol builds.
                File file = new File(dir, symbol.getReferenceID() + "-rev" + symbol.getRevision() + ".xml");
                if (file.isFile()) {
                    org.w3c.dom.Document xml = builder.parse(file);
                    Element refs = replaceReferences(xml);
                    for (String modelUUID : symbol.getParticipatesInModelsUUID()) {
                        addModel(refs, "participates-in", cache.getModelSummaryByUUID(modelUUID));
                    }
                    for (String modelUUID : symbol.getBreakdownsToModelsUUID()) {
                        addModel(refs, "breaks-down-to", cache.getModelSummaryByUUID(modelUUID));
                    }
                    // Outgoing edges link to the symbol at their target end, and incoming edges to
                    // the symbol at their source end.
                    for (String edgeUUID : symbol.getOutputEdgeUUIDs()) {
                        addRelation(refs, cache.getRelationSummaryByUUID(edgeUUID), true, cache);
                    }
                    for (String edgeUUID : symbol.getInputEdgeUUIDs()) {
                        addRelation(refs, cache.getRelationSummaryByUUID(edgeUUID), false, cache);
                    }
                    for (Document.DocumentID docID : symbol.getResponsibleForDocumentIDs()) {
                        addDocument(refs, "responsible-for", docID, cache);
                    }
                    addCustomRelations(refs, symbolRelations.get(symbol.getID()), cache);
                    save(xml, file);
                }
                progress.stepProgress(++done * 100 / total);
            }
        }
    }

    /**
     * Reads the configured lists split by the given context and maps each published model or
     * symbol UUID to the list ID and the entities that the list gives for it.
     */
    private Map<String, Map<Long, Set<Object>>> findCustomRelations(
            List<Long> listIDs, MTQuery.ResultContext resultContext, SummaryCache cache) {
        // The map is empty when no list IDs are configured or there is no list provider.
        Map<String, Map<Long, Set<Object>>> result = new HashMap<>();
        if (listIDs.isEmpty() || context.getListProvider() == null) {
            return result;
        }

        ExportContent content = context.getContent();
        // Lists are read with locked revisions only when the export's model filters include
        // LOCKED_REVISIONS; initial revisions are added only when non-revised items are also
        // included.
        boolean lockedRevisions = content != null
                && content.getModelFilters().contains(ExportContent.ContentFilter.LOCKED_REVISIONS);
        boolean includeInitialRevisions = lockedRevisions && content.isIncludeNonRevised();

        for (PublishListProvider.PublishedList list :
                context.getListProvider().findLists(lockedRevisions, includeInitialRevisions)) {
            // Lists whose ID was not configured are skipped.
            if (!listIDs.contains(list.getID())) {
                continue;
            }
            PublishListProvider.ListResult listResult = list.getResult(resultContext);
            for (Object ctx : listResult.getAvailableContexts()) {
                // Each context is cast to Number and read as the numeric ID of a model or symbol;
                // any other type fails the cast.
                long id = ((Number) ctx).longValue();
                String uuid;
                if (resultContext == MTQuery.ResultContext.MODEL) {
                    SummaryCache.ModelSummary model = cache.getModelSummaryByID(id);
                    uuid = model == null ? null : model.getID();
                } else {
                    SummaryCache.SymbolSummary symbol = cache.getSymbolSummaryByID(id);
                    uuid = symbol == null ? null : symbol.getID();
                }
                // Contexts whose model or symbol is not in the cache are skipped, so only
                // published items get relations.
                if (uuid == null) {
                    continue;
                }
                PublishListProvider.ListResult related = listResult.getContextResult(ctx);
                // Both map levels are created on first use; the LinkedHashSet keeps rows in order
                // and drops entities that repeat.
                Set<Object> entities = result.computeIfAbsent(uuid, u -> new HashMap<>())
                        .computeIfAbsent(list.getID(), l -> new LinkedHashSet<>());
                for (int row = 0; row < related.getRowCount(); row++) {
                    entities.add(related.getEntity(row));
                }
            }
        }
        return result;
    }

    /**
     * Removes the references of an earlier run and appends a new, empty element to the root.
     */
    private Element replaceReferences(org.w3c.dom.Document xml) {
        // The matching children are collected into a list before any is removed, so removing them
        // does not disturb the sibling walk.
        Element root = xml.getDocumentElement();
        for (Element old : childElements(root, ELEMENT)) {
            root.removeChild(old);
        }
        Element refs = xml.createElement(ELEMENT);
        root.appendChild(refs);
        return refs;
    }

    private List<Element> childElements(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        // Only direct children of the root are checked; elements with this name deeper in the tree
        // stay.
        for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getNodeName())) {
                result.add((Element) n);
            }
        }
        return result;
    }

    private void addModel(Element parent, String kind, SummaryCache.ModelSummary model) {
        // The link is dropped when the model is not in the cache or the models target is unset, so
        // no link points to a file that was never written.
        if (model == null || config.getModelsTarget() == null) {
            return;
        }
        Element e = parent.getOwnerDocument().createElement("model");
        e.setAttribute("kind", kind);
        e.setAttribute("id", model.getID());
        e.setAttribute("ref", model.getReferenceID());
        // For example, models target "models" and reference "M12" give "models/M12.xml" before
        // href adds any relative URL.
        e.setAttribute("href", href(config.getModelsTarget() + "/" + model.getReferenceID() + ".xml"));
        parent.appendChild(e);
    }

    private void addSymbol(Element parent, String kind, SummaryCache.SymbolSummary symbol) {
        if (symbol == null || config.getSymbolsTarget() == null) {
            return;
        }
        Element e = parent.getOwnerDocument().createElement("symbol");
        e.setAttribute("kind", kind);
        e.setAttribute("id", symbol.getID());
        e.setAttribute("ref", symbol.getReferenceID());
        e.setAttribute("href", href(config.getSymbolsTarget() + "/" + symbol.getReferenceID()
                + "-rev" + symbol.getRevision() + ".xml"));
        parent.appendChild(e);
    }

    /**
     * A relation refers to the symbol at its other end, and to the model it is drawn in.
     */
    private void addRelation(Element parent, SummaryCache.EdgeSummary edge, boolean output, SummaryCache cache) {
        if (edge == null) {
            return;
        }
        // The symbol at the other end is linked at its latest revision; if it is missing, the
        // whole relation is left out.
        SummaryCache.SymbolSummary other = cache.getLatestRevisionByUUID(
                output ? edge.getToSymbolUUID() : edge.getFromSymbolUUID());
        if (other == null) {
            return;
        }
        Element e = parent.getOwnerDocument().createElement("relation");
        e.setAttribute("id", edge.getID());
        // The type text is requested for the given direction through getType(output).
        e.setAttribute("type", edge.getType(output));
        e.setAttribute("direction", output ? "out" : "in");
        addSymbol(e, output ? "to" : "from", other);
        // If the model the relation is drawn in is missing, addModel adds nothing, but the
        // relation element is still appended.
        addModel(e, "drawn-in", cache.getModelSummaryByUUID(edge.getModelUUID()));
        parent.appendChild(e);
    }

    private void addDocument(Element parent, String kind, Document.DocumentID docID, SummaryCache cache) {
        // A document is linked only when the documents target is set and the cache holds that
        // document.
        if (config.getDocumentsTarget() == null || !cache.hasDocument(docID)) {
            return;
        }
        Element e = parent.getOwnerDocument().createElement("document");
        e.setAttribute("kind", kind);
        e.setAttribute("id", docID.getSource() + "." + docID.getXMLSafeId());
        // The documents target becomes part of the format pattern, and the two %s are filled with
        // the file names of the source and the id.
        e.setAttribute("href", href(String.format(config.getDocumentsTarget() + "/%s/%s.xml",
                docID.sourceAsFileName(), docID.idAsFileName())));
        parent.appendChild(e);
    }

    private void addCustomRelations(Element parent, Map<Long, Set<Object>> relations, SummaryCache cache) {
        if (relations == null) {
            return;
        }
        for (Map.Entry<Long, Set<Object>> entry : relations.entrySet()) {
            Element e = parent.getOwnerDocument().createElement("custom-relation");
            // The list attribute is always written, but href only when a lists target exists; that
            // target is a format pattern whose argument is the list ID, so "lists/%s.xml" with
            // list 7 gives "lists/7.xml".
            e.setAttribute("list", Long.toString(entry.getKey()));
            if (config.getListsTarget() != null) {
                e.setAttribute("href", href(String.format(config.getListsTarget(), "" + entry.getKey())));
            }
            // Entities that are not symbol headers, model headers or documents are ignored.
            for (Object entity : entry.getValue()) {
                if (entity instanceof MTSymbolHeader) {
                    addSymbol(e, "related", cache.getLatestRevisionByUUID(((MTSymbolHeader) entity).getUUID()));
                } else if (entity instanceof MTModelHeader) {
                    addModel(e, "related", cache.getModelSummaryByUUID(((MTModelHeader) entity).getUUID()));
                } else if (entity instanceof Document) {
                    addDocument(e, "related", ((Document) entity).getGlobalID(), cache);
                }
            }
            parent.appendChild(e);
        }
    }

    /**
     * Paths are given from the output directory, behind the configured relative URL if any.
     */
    private String href(String path) {
        String relURL = config.getTargetRelURL();
        // With no relative URL the path stays relative to the output directory.
        if (relURL == null || relURL.isEmpty()) {
            return path;
        }
        // A separator is added only when needed; for example, "../" and "out" give
        // "../models/M1.xml" and "out/models/M1.xml".
        return relURL.endsWith("/") ? relURL + path : relURL + "/" + path;
    }

    private void save(org.w3c.dom.Document xml, File file) throws Exception {
        // A new transformer is made for each file, and only its encoding is set.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        Writer w = StepHelper.createWriter(file);
        try {
            transformer.transform(new DOMSource(xml), new StreamResult(w));
        } finally {
            // The writer is closed even when the transform fails, and the failure then propagates
            // out of execute.
            w.close();
        }
    }
}
