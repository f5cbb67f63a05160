/*
 * Lets the generic single selector pick document headers from the current workspace, optionally
 * only those of one document type. findContent asks the store for all matching documents sorted by
 * title in the current language and default locale, and copies the iterator into a list, so the
 * selector's own title sort stays off. Filtering uses the factory's document content filter and
 * keeps the headers whose IDs appear in the filter query's result.
 */
package se.pelrabex.mt.selectors.single;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.swing.Icon;

import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.query.MTDocumentQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.ui.selectors.ContentFilter;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.mt.selectors.Context;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class SingleDocumentSelector extends AbstractSingleSelector<MTDocumentHeader> {
    
    private final MTDocumentTypeHeader type;
    
    public SingleDocumentSelector(Context ctx, ContentSelectorFactory factory, int selectionMode) {
        // No type is given, so documents of every type are listed.
        this(ctx, factory, null, selectionMode);
    }
    
    public SingleDocumentSelector(
            Context ctx, ContentSelectorFactory factory,
            MTDocumentTypeHeader type, int selectionMode) {
        // The three-argument constructor leaves the selector's title sort off and passes no query,
        // since findContent already sorts.
        super(ctx, factory, selectionMode);
        this.type = type;
    }
    
    @Override
    public Icon getMediumIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t32/document_empty.png"));
    }

    @Override
    public Icon getTinyIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t16/document_empty.png"));
    }

    @Override
    List<MTDocumentHeader> findContent() {
        MTDocumentQuery query =
                getContext().getStore().getCurrentWorkspace().
                createQuery().documents().selectAll();
        // A null type leaves the query selecting all documents.
        if (null != this.type) {
            query = query.withTypes(false, type);
        }
        MTLanguage language = getContext().getStore().getCurrentLanguage();
        MTIterator<MTDocumentHeader> it =
                query.sort(MTQuery.SortColumn.TITLE,
                        true, language, Locale.getDefault())
                .execute().getHeaderIterator(MTDocumentHeader.class);
        List<MTDocumentHeader> result = new ArrayList<>();
        // The iterator is drained into a list because the selector works on a List of entries.
        for(MTDocumentHeader symbol : it) {
            result.add(symbol);
        }
        return result;
    }

    @Override
    String getEntryTitle(MTDocumentHeader entity) {
        return entity.getTitle();
    }

    @Override
    Icon getEntryIcon(MTDocumentHeader entity) {
        // Wraps the header's own icon for high-density displays.
        return new HiDpiIcon(entity.getIcon());
    }

    @Override
    Class<MTDocumentHeader> getContentType() {
        // Makes the inherited filter read document-header IDs from the filter query's result.
        return MTDocumentHeader.class;
    }

    @Override
    ContentFilter createContentFilter(ContentSelectorFactory factory) {
        return factory.createContentFilter(MTDocument.class);
    }

    @Override
    List<MTDocumentHeader> filter(List<MTDocumentHeader> all, List<Long> ids) {
        // Keeps the order of all; ids.contains is a linear search per header, so 100 headers and
        // 10 IDs take up to 1000 comparisons.
        return all.stream().filter(d -> ids.contains(d.getID())).collect(Collectors.toList());
    }
}
