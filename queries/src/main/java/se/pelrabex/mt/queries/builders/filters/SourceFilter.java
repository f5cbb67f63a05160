/*
 * Supplies the document source hooks of a value selection filter: the values offered, how each is
 * keyed, named and drawn, how a selection is read from a query, and how it is written back. It
 * fits only document source queries and cannot be removed.
 */
package se.pelrabex.mt.queries.builders.filters;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.Icon;

import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.builders.Context;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Narrows a document query to the chosen document sources. It is always shown on document
 * queries; with no source chosen the documents of every source are found.
 */
public class SourceFilter extends ValueSelectionFilter<DocumentSource> {

    public SourceFilter(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return Babel.getInstance().getString("SourceFilter.name");
    }

    @Override
    public Optional<String> getDescription() {
        return Optional.of(Babel.getInstance().getString("SourceFilter.description"));
    }

    @Override
    public Icon getIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t24/folder_document2.png"));
    }

    @Override
    public boolean isRemovable() {
        return false;
    }

    @Override
    public boolean isApplicable(MTQuery query) {
        return getResultType(query).map(t -> t == QueryBuilderFactory.QueryType.DOCUMENT_SOURCES).orElse(false);
    }

    @Override
    public boolean isApplied(MTQuery query) {
        // Applied only on a document source query whose state carries a source list.
        return isApplicable(query) && query.getState().isWithDocumentSources();
    }

    @Override
    List<DocumentSource> loadValues() {
        // Sorted by title ignoring case, so "archive" comes before "Budget".
        return getContext().getDocumentSources().stream()
                .sorted(Comparator.comparing(DocumentSource::getTitle, String.CASE_INSENSITIVE_ORDER))
                .collect(Collectors.toList());
    }

    @Override
    Object getKey(DocumentSource source) {
        // Sources are told apart by their ID.
        return source.getID();
    }

    @Override
    String getValueName(DocumentSource source) {
        return source.getTitle();
    }

    @Override
    Icon getValueIcon(DocumentSource source) {
        // A source without an icon is shown with none.
        return source.getIcon() == null ? null : new HiDpiIcon(source.getIcon());
    }

    @Override
    List<DocumentSource> readSelection(MTQuery query) {
        // The new ArrayList makes the returned list separate from the query state's collection.
        return new ArrayList<>(query.getState().getDocumentSources());
    }

    @Override
    MTQuery applySelection(MTQuery query, List<DocumentSource> sources) {
        // Narrows through the document source builder to the given sources.
        return query.documentSources().withSources(sources);
    }
}
