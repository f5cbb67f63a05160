/*
 * Holds a hand-picked set of rows and turns it into a selection by ID. Row IDs arrive either from
 * the result through setSelectedRows or from a saved query through loadFromQuery; string IDs go to
 * uuids and document IDs go to documentIDs. apply uses documentIDs for document source queries and
 * uuids for the other offered types. The editor only shows how many rows are held.
 */
package se.pelrabex.mt.queries.builders.filters;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilder;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.builders.Context;
import se.pelrabex.mt.queries.builders.filters.editors.DefaultFilterEditor;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Selects exactly the rows that were selected in the result when the filter was added, so that a
 * list can be made of hand-picked content.
 */
public class SelectionFilter extends AbstractQueryFilter implements RowFilter {

    private final DefaultFilterEditor editor;
    /**
     * UUIDs of the picked rows, used for every offered type except document sources.
     */
    private final List<String> uuids = new ArrayList<>();
    /**
     * IDs of picked document sources, which are selected by document ID rather than by UUID.
     */
    private final List<Document.DocumentID> documentIDs = new ArrayList<>();

    public SelectionFilter(Context context) {
        super(context);
        // The editor gets an empty action list, since nothing is picked inside it.
        editor = DefaultFilterEditor.fromActionSupplier(ArrayList::new);
        editor.setAction(new AbstractAction("") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // nothing to set; the rows are chosen in the result
            }
        });
        // Shows a count of 0 until rows are given.
        updateEditor();
    }

    @Override
    public String getName() {
        return Babel.getInstance().getString("SelectionFilter.name");
    }

    @Override
    public Optional<String> getDescription() {
        return Optional.of(Babel.getInstance().getString("SelectionFilter.description"));
    }

    @Override
    public Icon getIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t24/element_selection.png"));
    }

    @Override
    public boolean isSelectionFilter() {
        return true;
    }

    @Override
    public void setSelectedRows(Collection<QueryBuilder.RowId> rows) {
        // Clearing first makes each call replace the held rows rather than add to them; an empty
        // collection leaves the filter selecting nothing.
        uuids.clear();
        documentIDs.clear();
        for (QueryBuilder.RowId row : rows) {
            // A row may add to both lists, or to neither when it carries no ID of either kind.
            row.string().ifPresent(uuids::add);
            row.documentId().ifPresent(documentIDs::add);
        }
        updateEditor();
    }

    @Override
    public boolean isApplicable(MTQuery query) {
        // Only these eight result types can be selected by ID here; any other type, or a query
        // with no result type, is not offered the filter.
        return getResultType(query).map(type -> {
            switch (type) {
                case MODEL:
                case SYMBOL:
                case DOCUMENT:
                case DOCUMENT_SOURCES:
                case DOCUMENT_TYPE:
                case ATTRIBUTE_TYPE:
                case LAYER_TYPE:
                case LIST:
                    return true;
                default:
                    return false;
            }
        }).orElse(false);
    }

    @Override
    public boolean isApplied(MTQuery query) {
        boolean documents = getResultType(query).map(t -> t == QueryBuilderFactory.QueryType.DOCUMENT_SOURCES).orElse(false);
        // A document source query counts as applied when it selects by IDs, and any other query
        // when it selects by UUIDs.
        return documents ? query.getState().isSelectByIDs() : query.getState().isSelectByUUIDs();
    }

    @Override
    public void loadFromQuery(MTQuery query) {
        uuids.clear();
        documentIDs.clear();
        // A query that does not select by ID leaves both lists empty, so the editor shows 0.
        if (isApplied(query)) {
            if (getResultType(query).map(t -> t == QueryBuilderFactory.QueryType.DOCUMENT_SOURCES).orElse(false)) {
                documentIDs.addAll(query.getState().getDocumentSourceIDs());
            } else {
                uuids.addAll(query.getState().getUUIDs());
            }
        }
        updateEditor();
    }

    @Override
    public MTQuery apply(MTQuery query) {
        return getResultType(query).map(type -> {
            switch (type) {
                case MODEL:
                    // The cast gives map an MTQuery result, so orElse(query) fits. An unlisted or
                    // missing result type returns the query unchanged.
                    return (MTQuery) query.models().selectByUUID(uuids);
                case SYMBOL:
                    return query.symbols().selectByUUID(uuids);
                case DOCUMENT:
                    return query.documents().selectByUUID(uuids);
                case DOCUMENT_SOURCES:
                    return query.documentSources().select(documentIDs);
                case DOCUMENT_TYPE:
                    return query.documentTypes().selectByUUID(uuids);
                case ATTRIBUTE_TYPE:
                    return query.attributeTypes().selectByUUID(uuids);
                case LAYER_TYPE:
                    return query.layerTypes().selectByUUID(uuids);
                case LIST:
                    return query.lists().selectByUUID(uuids);
                default:
                    return query;
            }
        }).orElse(query);
    }

    @Override
    public JComponent getFilterComponent() {
        return editor;
    }

    private void updateEditor() {
        // Both lists are summed; for example 3 UUIDs and no document IDs give 3, which fills the
        // single number in the localised count text.
        int count = uuids.size() + documentIDs.size();
        editor.setText(String.format(Babel.getInstance().getString("SelectionFilter.count"), count));
        editor.setActive(true);
    }
}
