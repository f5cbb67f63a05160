/*
 * Builds the menu-bar XML document from a custom publish menu configuration by walking its items
 * in order and writing one element per item, with nested menus handled by recursion. emit is the
 * entry point, and emitMenuItem dispatches each item by its runtime type to a per-kind writer.
 * Models, symbols and documents are looked up in the shared SummaryCache, lists come from the map
 * given to the constructor, and provided items are resolved through their MenuProvider. An item
 * whose source cannot be found is left out of the output rather than failing the run. Every title
 * is written once per configured language.
 */
package se.pelrabex.mt.publish.custom.engine.steps.write;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.publish.MenuProvider;
import se.pelrabex.extensions.publish.PublishListProvider;
import se.pelrabex.extensions.publish.custom.step.ConfigStepMenu;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.mt.publish.custom.engine.Context;
import se.pelrabex.mt.publish.custom.engine.SummaryCache;

/**
 * Provide methods for generating xml from custom publish menu.
 */
public class MenuXML {

    /**
     * Used only to reach the progress callback for warnings and to build copy-on-publish hrefs.
     */
    private final Context context;
    /**
     * Sets which language children each title and content element gets, and in what order.
     */
    private final Collection<MTLanguage> languages;
    /**
     * Published lists keyed by list ID. A list item whose ID is missing from this map produces no
     * output and no warning.
     */
    private final Map<Long, PublishListProvider.PublishedList> lists;
    /**
     * Writes list results when a list item asks for them. It is created by this class and shares
     * the same summary cache.
     */
    private final ListXML listXML;
    /**
     * Target passed to the copy-on-publish href generator for documents copied at publish time.
     */
    private final String copiedDocumentsTarget;
    private final SummaryCache cache;
    /**
     * Searched linearly by provider UUID for provided items.
     */
    private final Collection<MenuProvider> menuProviders;
    private final MTLanguage activeLanguage;

    public MenuXML(Context context,
            String targetRelURL,
            ImageUtil imageUtil,
            Collection<MTLanguage> languages,
            Map<Long, PublishListProvider.PublishedList> lists,
            Collection<MenuProvider> menuProviders,
            SummaryCache cache,
            String copiedDocumentsTarget,
            MTRepository repo,
            boolean generatePDF,
            MTLanguage activeLanguage) {
        // Fails at construction with a NullPointerException, so getMenuProvider can iterate
        // without a null check.
        Objects.requireNonNull(menuProviders);
        this.context = context;
        this.languages = languages;
        this.lists = lists;
        this.cache = cache;
        this.listXML = new ListXML(context, targetRelURL, imageUtil, languages, repo, generatePDF);
        // Gives ListXML the same SummaryCache instance, so list results and menu entries are built
        // from the same summaries.
        this.listXML.setCache(cache);
        this.copiedDocumentsTarget = copiedDocumentsTarget;
        this.menuProviders = menuProviders;
        this.activeLanguage = activeLanguage;
    }

    /**
     * Get the xml of a menu.
     *
     * @param writer stream writer
     * @param config the menu configuration to output
     * @throws XMLStreamException if something goes wrong with xml
     */
    public void emit(XMLStreamWriter writer, ConfigStepMenu config) throws XMLStreamException, MTAccessException {
        // Writes the XML declaration, so the writer must not have produced any output yet.
        writer.writeStartDocument("UTF-8", "1.0");

        writer.writeStartElement("menu-bar");

        // Binds the xi prefix to the XInclude namespace on the root element, putting it in scope
        // for every descendant.
        writer.writeNamespace("xi", "http://www.w3.org/2001/XInclude");

        // Top-level items are written in configuration order. Menu items recurse into their own
        // children.
        for (ConfigStepMenu.Item item : config.getMenu().getItems()) {
            emitMenuItem(writer, item);
        }

        writer.writeEndElement();

        writer.writeEndDocument();
    }

    /**
     * Output one menu item.
     *
     * @param writer stream writer
     * @param item the item to output
     * @throws XMLStreamException if something goes wrong with xml
     */
    private void emitMenuItem(XMLStreamWriter writer, ConfigStepMenu.Item item)
            throws XMLStreamException, MTAccessException {
        // A null item aborts the whole emit with a NullPointerException, leaving the document
        // partly written.
        Objects.requireNonNull(item, "item can not be null");
        // Dispatches on the runtime type of the item. An item of a type not listed here ends in
        // the RuntimeException below, again leaving partial output.
        if (item instanceof ConfigStepMenu.Menu) {
            emitMenu(writer, (ConfigStepMenu.Menu) item);
        } else if (item instanceof ConfigStepMenu.ListItem) {
            emitList(writer, (ConfigStepMenu.ListItem) item);
        } else if (item instanceof ConfigStepMenu.ModelItem) {
            emitModel(writer, (ConfigStepMenu.ModelItem) item);
        } else if (item instanceof ConfigStepMenu.SymbolItem) {
            emitSymbol(writer, (ConfigStepMenu.SymbolItem) item);
        } else if (item instanceof ConfigStepMenu.DocumentItem) {
            emitDocument(writer, (ConfigStepMenu.DocumentItem) item);
        } else if (item instanceof ConfigStepMenu.LatestChangesItem) {
            emitLatestChanges(writer, (ConfigStepMenu.LatestChangesItem) item);
        } else if (item instanceof ConfigStepMenu.NewRevisionsItem) {
            emitNewRevisions(writer, (ConfigStepMenu.NewRevisionsItem) item);
        } else if (item instanceof ConfigStepMenu.ProvidedItem) {
            emitProvided(writer, (ConfigStepMenu.ProvidedItem) item);
        } else {
            throw new RuntimeException("No emitter for menu item: " + item.getClass());
        }
    }

    /**
     * Fill the xml with content from a menu item.
     *
     * @param writer stream writer
     * @param menu which menu to output
     * @throws XMLStreamException if something goes wrong with xml
     */
    private void emitMenu(XMLStreamWriter writer, ConfigStepMenu.Menu menu)
            throws XMLStreamException, MTAccessException {
        // Opens a menu element that wraps its children, so the nesting depth in the output matches
        // the depth in the configuration.
        writer.writeStartElement("menu");
        writer.writeAttribute("title", menu.getTitle());

        for (ConfigStepMenu.Item item : menu.getItems()) {
            emitMenuItem(writer, item);
        }
        writer.writeEndElement();
    }

    /**
     * Output one list item.
     *
     * @param writer stream writer
     * @param item the item to output
     * @throws XMLStreamException if something goes wrong with xml
     */
    private void emitList(XMLStreamWriter writer, ConfigStepMenu.ListItem item)
            throws XMLStreamException, MTAccessException {
        long listID = item.getListId();
        boolean showResults = item.isShowResults();
        boolean filterOnActiveModel = item.isFilterOnActiveModel();

        // The list is resolved at emit time from the map. If it is absent, the item is skipped
        // entirely.
        PublishListProvider.PublishedList list = lists.get(listID);

        if (list != null) {
            writer.writeStartElement("list");
            // The long ID is converted to text by concatenation, so 42 becomes "42".
            writer.writeAttribute("list-id", "" + listID);
            // The enum constant name of the list's result type is written as the type attribute.
            writer.writeAttribute("type", list.getResultType().name());
            writer.writeAttribute("show-results", showResults ? "true" : "false");
            writer.writeAttribute("filter-on-active-model", filterOnActiveModel ? "true" : "false");

            writer.writeStartElement("title");
            // One language element per configured language, carrying the language title, UUID and
            // the list title in that language.
            for (MTLanguage lang : languages) {
                writer.writeStartElement("language");
                writer.writeAttribute("lang", lang.getTitle());
                writer.writeAttribute("id", lang.getUUID());
                writer.writeCharacters(list.getTitle(lang));
                writer.writeEndElement();
            }
            writer.writeEndElement(); // title

            // The title is always written, but results are delegated to ListXML only when the item
            // sets show-results.
            if (showResults) {
                listXML.emitResult(writer, list);
            }

            writer.writeEndElement(); // list
        }

    }

    private void emitModel(XMLStreamWriter writer, ConfigStepMenu.ModelItem item) throws XMLStreamException, MTAccessException {
        String modelUUID = item.getUUID();
        String titleKey = item.getTitleKey();

        // A model UUID with no summary in the cache produces no element.
        SummaryCache.ModelSummary summary = cache.getModelSummaryByUUID(modelUUID);
        if (summary != null) {
            writer.writeStartElement("model");
            writer.writeAttribute("id", modelUUID);
            writer.writeAttribute("ref", summary.getReferenceID());
            // The titleKey attribute is written only when the key is neither null nor empty.
            if (titleKey != null && !titleKey.isEmpty()) {
                writer.writeAttribute("titleKey", titleKey);
            }

            writer.writeStartElement("title");
            for (MTLanguage lang : languages) {
                writer.writeStartElement("language");
                writer.writeAttribute("lang", lang.getTitle());
                writer.writeAttribute("id", lang.getUUID());
                writer.writeCharacters(summary.getTitle(lang));
                writer.writeEndElement();
            }
            writer.writeEndElement(); // title
            writer.writeEndElement(); // model
        }
    }

    private void emitSymbol(XMLStreamWriter writer, ConfigStepMenu.SymbolItem item) throws XMLStreamException, MTAccessException {
        String symbolUUID = item.getUUID();
        String titleKey = item.getTitleKey();

        // Uses the latest revision known for the symbol UUID, so ref carries that revision's
        // reference ID.
        SummaryCache.SymbolSummary summary = cache.getLatestRevisionByUUID(symbolUUID);
        if (summary != null) {
            writer.writeStartElement("symbol");
            writer.writeAttribute("id", symbolUUID);
            writer.writeAttribute("ref", summary.getReferenceID());
            if (titleKey != null && !titleKey.isEmpty()) {
                writer.writeAttribute("titleKey", titleKey);
            }

            writer.writeStartElement("title");
            for (MTLanguage lang : languages) {
                writer.writeStartElement("language");
                writer.writeAttribute("lang", lang.getTitle());
                writer.writeAttribute("id", lang.getUUID());
                writer.writeCharacters(summary.getTitle(lang));
                writer.writeEndElement();
            }
            writer.writeEndElement(); // title
            writer.writeEndElement(); // symbol
        }
    }

    private void emitDocument(XMLStreamWriter writer, ConfigStepMenu.DocumentItem item) throws XMLStreamException, MTAccessException {

        // The cache key is built from the item's source and ID together.
        Document.DocumentID docId = new Document.DocumentID(item.getSource(), item.getID());
        String titleKey = item.getTitleKey();

        SummaryCache.DocumentSummary summary = cache.getDocumentSummaryByID(docId);
        if (summary != null) {
            // An unreachable document is still written. Only a localized warning is sent to the
            // progress callback.
            if (!summary.isReachable()) {
                String warning = ResourceBundle.getBundle("CustomExportStrings").getString("MenuXML.documentNotReachableWarning");
                this.context.getProgressCallback().logWarning(warning);
            }
            writer.writeStartElement("document");
            writer.writeAttribute("source", docId.getSource());
            // The XML-safe form of the ID is written, not the raw ID.
            writer.writeAttribute("id", docId.getXMLSafeId());
            if (titleKey != null && !titleKey.isEmpty()) {
                writer.writeAttribute("titleKey", titleKey);
            }

            writer.writeStartElement("title");
            for (MTLanguage lang : languages) {
                writer.writeStartElement("language");
                writer.writeAttribute("lang", lang.getTitle());
                writer.writeAttribute("id", lang.getUUID());
                writer.writeCharacters(summary.getTitle(lang));
                writer.writeEndElement();
            }
            writer.writeEndElement();

            writer.writeStartElement("contentSource");
            writer.writeCharacters(summary.getContentSource());
            writer.writeEndElement();

            writer.writeStartElement("showInPanel");
            writer.writeCharacters(Boolean.toString(summary.isShowInPanel()));
            writer.writeEndElement();

            // Content is written only when the content source is not "MANAGED". A managed document
            // gets just its title, contentSource and showInPanel.
            if (!"MANAGED".equals(summary.getContentSource())) {
                writer.writeStartElement("content");

                for (MTLanguage lang : languages) {
                    writer.writeStartElement("language");
                    writer.writeAttribute("lang", lang.getTitle());
                    writer.writeAttribute("id", lang.getUUID());

                    // Copy-on-publish documents get a per-language href generated from the copy
                    // target. Otherwise the summary's own content for that language is written.
                    if (summary.isCopyOnPublish()) {
                        writer.writeCharacters(
                                CopyDocumentsStep.generateCopyOnPublishHref(
                                        context,
                                        copiedDocumentsTarget,
                                        summary,
                                        lang));
                    } else {
                        writer.writeCharacters(summary.getContent(lang));
                    }
                    writer.writeEndElement();
                }
                writer.writeEndElement();
            }
            writer.writeEndElement();
        }
    }

    /**
     * Output one latest changes item.
     *
     * @param writer stream writer
     * @param item the item to output
     * @throws XMLStreamException if something goes wrong with xml
     */
    private void emitLatestChanges(XMLStreamWriter writer, ConfigStepMenu.LatestChangesItem item)
            throws XMLStreamException, MTAccessException {
        boolean showResults = item.isShowResults();

        // Writes only a marker element carrying the show-results flag. No change data is written
        // here.
        writer.writeStartElement("latest-changes");
        writer.writeAttribute("show-results", showResults ? "true" : "false");
        writer.writeEndElement();
    }

    private void emitNewRevisions(XMLStreamWriter writer, ConfigStepMenu.NewRevisionsItem item)
            throws XMLStreamException, MTAccessException {
        boolean showResults = item.isShowResults();

        // Like latest-changes, this writes just the element and its show-results flag.
        writer.writeStartElement("new-revisions");
        writer.writeAttribute("show-results", showResults ? "true" : "false");
        writer.writeEndElement();
    }

    private void emitProvided(XMLStreamWriter writer, ConfigStepMenu.ProvidedItem item) throws XMLStreamException, MTAccessException {
        // Resolves the provider by UUID. A null UUID fails with the NullPointerException from
        // getMenuProvider.
        MenuProvider provider = getMenuProvider(item.getProviderUUID());

        // A missing provider is logged through java.util.logging and the item is skipped.
        if (provider == null) {
            Logger.getLogger(MenuXML.class.getName()).log(Level.WARNING,
                    "Menu item could be created because there is no provider: {0}", item.getProviderUUID());
            return;
        }

        // The provider turns the stored key back into its own key type, which is then matched
        // against the provider's current items.
        MenuProvider.MenuKey key = provider.deserializeMenuKey(item.getSerializedKey());

        MenuProvider.ProvidedMenuItem menuItem = findMenuItemByKey(provider, key);
        // A key that matches none of the provider's loaded items is logged and skipped, so stale
        // menu entries disappear from the output.
        if (menuItem == null) {
            Logger.getLogger(MenuXML.class.getName()).log(Level.WARNING,
                    "Menu item could not be created because it was not found");
            return;
        }

        writer.writeStartElement("provided");
        writer.writeAttribute("provider-uuid", item.getProviderUUID());

        writer.writeStartElement("title");
        for (MTLanguage lang : languages) {
            writer.writeStartElement("language");
            writer.writeAttribute("lang", lang.getTitle());
            writer.writeAttribute("id", lang.getUUID());
            writer.writeCharacters(menuItem.getTitle(lang));
            writer.writeEndElement();
        }
        writer.writeEndElement(); // title

        writer.writeStartElement("serialized-key");
        // The stored serialized key is written exactly as configured, not re-serialized from the
        // deserialized key.
        writer.writeCharacters(item.getSerializedKey());
        writer.writeEndElement();

        writer.writeEndElement();    // provided
    }

    /**
     * Returns the first provider whose UUID equals the given one, or null if none matches.
     */
    private MenuProvider getMenuProvider(String providerUUID) {
        Objects.requireNonNull(providerUUID, "provider-uuid can not be null");
        for (MenuProvider provider : this.menuProviders) {
            if (providerUUID.equals(provider.getProviderUUID())) {
                return provider;
            }
        }
        return null;
    }

    /**
     * Calls loadItems on every lookup and compares keys with equals. If several items match, any
     * one of them may be returned.
     */
    private MenuProvider.ProvidedMenuItem findMenuItemByKey(MenuProvider provider, MenuProvider.MenuKey key) {
        return provider.loadItems().stream()
                .filter(item -> item.getKey().equals(key)).findAny().orElse(null);
    }
}
