/*
 * Builds the run's SummaryCache while models, symbols and documents are written, and records
 * references the cache cannot resolve. init hands the run's languages and the repository's
 * attribute types to the cache. Each write call adds its item to the cache and removes that item's
 * id from the matching missing set. Rich-text attributes and managed document content are scanned
 * per language for external-document links, and symbol attributes for symbol ids. Ids the cache
 * lacks go into the missing sets, which callers drain with the getAndClear methods, and finished
 * stores pending relations and updates the cache.
 */
package se.pelrabex.mt.publish.custom.engine.steps;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.publish.custom.ConfigStep;
import se.pelrabex.extensions.publish.custom.ConfigStepElement;
import se.pelrabex.extensions.publish.custom.CustomPublishException;
import se.pelrabex.extensions.store.DocumentBridge;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.publish.custom.config.ExportStep;
import se.pelrabex.mt.publish.custom.engine.Context;
import se.pelrabex.mt.publish.custom.engine.SummaryCache;

@ConfigStepElement(tagName = "cache")
public class CacheStep implements ExportStep, WriteStep {

    private final SummaryCache cache;
    private final Set<String> missingModels = new HashSet<>();
    
    /**
     * Symbol ids read from symbol attributes that were not in the cache when scanned; an id leaves
     * the set when that symbol is written later.
     */
    private final Set<String> missingSymbols = new HashSet<>();

    /**
     * Holds preloaded ids until their documents are written, plus ids linked from text whose
     * summary was absent from the cache at scan time.
     */
    private final Set<Document.DocumentID> missingDocuments = new HashSet<>();

    /**
     * Matches an opening anchor whose href is TYPE:id; group 1 is the type and group 2 the id up
     * to the closing quote, so <a href="EXTERNAL_DOCUMENT:abc" class="x"> yields EXTERNAL_DOCUMENT
     * and abc.
     */
    private final Pattern linkPattern = Pattern.compile("<a href=\"(MODEL|SYMBOL|EXTERNAL_DOCUMENT):(.*?)(?=\")[^>]*>");

    /**
     * Set by init; every write path and scan iterates it, so init must run before any write.
     */
    private Collection<MTLanguage> languages;

    public CacheStep(SummaryCache cache) {
        this.cache = cache;
    }
    
    /**
     * Returns the missing models and clears the internal list.
     * 
     * @return a set with missing models (UUIDs).
     */
    public Set<String> getAndClearMissingModels() {
        // Copying before clearing gives the caller a snapshot that the clear does not empty; the
        // other two getters work the same way.
        Set<String> ret = new HashSet<>(missingModels);
        missingModels.clear();
        return ret;
    }
    
    /**
     * Returns the missing symbols and clears the internal list.
     * 
     * @return a set with missing symbols (UUIDs).
     */
    public Set<String> getAndClearMissingSymbols() {
        Set<String> ret = new HashSet<>(missingSymbols);
        missingSymbols.clear();
        return ret;
    }
    
    /**
     * Returns the missing documents and clears the internal list.
     * 
     * @return a set with missing document ids.
     */
    public Set<Document.DocumentID> getAndClearMissingDocuments() {
        Set<Document.DocumentID> ret = new HashSet<>(missingDocuments);
        missingDocuments.clear();
        return ret;
    }
    
    /**
     * Populate the missing document set with these documents so we can check if any of them
     * ends up missing in the cache (e.g. deleted).
     * 
     * @param documentIds the ids of the preloaded documents
     */
    public void setPreloadedDocuments(Collection<Document.DocumentID> documentIds) {
        missingDocuments.addAll(documentIds);
    }

    @Override
    public void init(MTStore store, Context context, ConfigStep config, WidgetFactory widgets) throws CustomPublishException {
        cache.setLanguages(context.getLanguages());
        cache.setDescriptionTypes(store.getCurrentRepository().findAttributeTypes());
        languages = context.getLanguages();
    }

    @Override
    public void write(MTCompleteModel model) throws Exception {
        // Called before each model is added and once more in finished, so every added model gets a
        // later call, the last model in finished.
        cache.storeRelationsFromLastModel();
        cache.add(model);
        missingModels.remove(model.getUUID());
        
        model.getAttributes(attr -> !attr.isEmpty()).forEach(this::scanAttribute);
    }

    @Override
    public void write(MTCompleteVertex vertex) throws Exception {
        // A vertex is cached through its symbol, so writing it also clears that symbol's id from
        // missingSymbols.
        write(vertex.getSymbol());
    }

    @Override
    public void write(MTSymbol symbol) throws Exception {
        cache.add(symbol);
        missingSymbols.remove(symbol.getUUID());
        
        symbol.getAttributes(attr -> !attr.isEmpty()).forEach(this::scanAttribute);
    }

    @Override
    public void write(Document document) throws Exception {
        cache.add(document);
        // A preloaded document that gets written is dropped from the missing set here; one never
        // written stays in it.
        missingDocuments.remove(document.getGlobalID());

        // Only content whose source is MANAGED is scanned for links; equals is called on the
        // returned value, so getContentSource must not return null.
        if (DocumentBridge.getContentSource(document).equals("MANAGED")) {
            languages.forEach(lang -> findMissingDocumentsInText(DocumentBridge.getContent(document, lang)));
        }
    }

    @Override
    public void finished() throws Exception {
        cache.storeRelationsFromLastModel();
        cache.update();
    }

    private void scanAttribute(MTAttribute attr) {
        if (!attr.isEmpty()) {
            // The data type chooses the scan: rich text is searched for links, symbol attributes
            // hold one symbol id per language, and other types are ignored.
            if ("se.pelrabex.rich.text".equals(attr.getType().getDataType())) {
                languages.forEach(lang -> findMissingDocumentsInText(attr.getData(lang)));
            } else if ("se.pelrabex.symbol.attribute".equals(attr.getType().getDataType())) {
                languages.forEach(lang -> {
                    String uuid = attr.getData(lang);
                    // Null or blank values are skipped, and ids the cache already holds are not
                    // recorded.
                    if (uuid != null && !uuid.isBlank() && !cache.hasSymbol(uuid)) {
                      missingSymbols.add(uuid);
                    }
            });
            }
        }
    }

    private void findMissingDocumentsInText(String content) {
        if (content != null) {
            Matcher matcher = linkPattern.matcher(content);
            while (matcher.find()) {
                String type = matcher.group(1);
                String uuid = matcher.group(2);
                // MODEL and SYMBOL links are matched too, but only external documents are checked
                // against the cache.
                if (type.equals("EXTERNAL_DOCUMENT")) {
                    // The id pairs a fixed first component with the linked id; a null summary
                    // marks it missing until that document is written.
                    Document.DocumentID id = new Document.DocumentID("mt.documents", uuid);
                    SummaryCache.DocumentSummary document = cache.getDocumentSummaryByID(id);
                    if (document == null) {
                        missingDocuments.add(id);    
                    }
                } 
            }
        }
    }
}
