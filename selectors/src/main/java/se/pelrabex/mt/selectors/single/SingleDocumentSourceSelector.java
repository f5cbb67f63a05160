/*
 * Picks documents from all document sources through a query in the current workspace, sorted
 * case-insensitively by their shown title. Titles come from DocumentBridge in a fixed or current
 * language, with null turned into "", so sorting and display agree. Icons come from the document
 * itself, with a default for documents that have none, and saved selections are matched back by
 * global document ID.
 */
package se.pelrabex.mt.selectors.single;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.Icon;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.DocumentBridge;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.ui.selectors.ContentFilter;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.mt.selectors.Context;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Lists the documents of every document source, by title.
 */
public class SingleDocumentSourceSelector extends AbstractSingleSelector<Document> {

    /**
     * May be null; titles then use the store's current language at each call.
     */
    private final MTLanguage language;

    public SingleDocumentSourceSelector(Context context, ContentSelectorFactory factory, int selectionMode) {
        // Fixes the language to the one current at construction time.
        this(context, factory, selectionMode, context.getStore().getCurrentLanguage());
    }

    public SingleDocumentSourceSelector(Context context, ContentSelectorFactory factory, int selectionMode,
            MTLanguage language) {
        super(context, factory, selectionMode);
        this.language = language;
    }

    @Override
    List<Document> findContent() {
        List<Document> result = new ArrayList<>();
        // The query selects everything from every document source and needs a current workspace.
        MTIterator<Document> it = getContext().getStore().getCurrentWorkspace().createQuery()
                .documentSources().selectAll().execute().getIterator(Document.class);
        try {
            it.forEach(result::add);
        } finally {
            // The iterator is released in finally, even if iterating throws.
            it.dispose();
        }
        // Sorts by the same title that is shown, so the list order matches what the user reads.
        result.sort(Comparator.comparing(this::getEntryTitle, String.CASE_INSENSITIVE_ORDER));
        return result;
    }

    @Override
    String getEntryTitle(Document entity) {
        String title = DocumentBridge.getTitle(entity, language == null ? getContext().getStore().getCurrentLanguage() : language);
        // An empty title instead of null keeps the case-insensitive comparator from failing.
        return title == null ? "" : title;
    }

    @Override
    Icon getEntryIcon(Document entity) {
        // A document without an icon gets the default document icon.
        return entity.getIcon() == null ? new HiDpiIcon(URLS.createURL("icon:t16/document_empty.png"))
                : new HiDpiIcon(entity.getIcon());
    }

    @Override
    ContentFilter createContentFilter(ContentSelectorFactory factory) {
        // Null when the factory offers no filter for documents.
        return factory.isContentFilterAvailable(Document.class) ? factory.createContentFilter(Document.class) : null;
    }

    @Override
    Class<Document> getContentType() {
        return Document.class;
    }

    /**
     * The IDs of documents of sources are their global document IDs.
     */
    @Override
    List<Document> filter(List<Document> all, List<Long> ids) {
        // The IDs are copied into a List<Object> so that contains can take the document's global
        // ID; a match depends on that ID's equals against the saved values.
        List<Object> found = new ArrayList<>(ids);
        return all.stream().filter(d -> found.contains(d.getGlobalID())).collect(Collectors.toList());
    }

    public Icon getTinyIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t16/document_empty.png"));
    }

    public Icon getMediumIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t32/document_empty.png"));
    }
}
