/*
 * Wraps one DocumentFilter made from a DocumentFilterType and adds it to document source queries
 * with withFilter, but only while it filters. Loading from a query swaps in the matching filter
 * found there, or a fresh one from the type. The editor kind is chosen in the constructor from the
 * first filter's editor type. None gives a label with a do-nothing action, custom embeds the
 * filter's own editor, and any other type gets a multiple selection list of keys. Each edit
 * refreshes the label and active state and fires a change.
 */
package se.pelrabex.mt.queries.builders.filters;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;

import se.pelrabex.extensions.documents.DocumentFilter;
import se.pelrabex.extensions.documents.DocumentFilterType;
import se.pelrabex.extensions.store.query.FilterEditorType;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.builders.Context;
import se.pelrabex.mt.queries.builders.QueryBuilderImpl;
import se.pelrabex.mt.queries.builders.filters.editors.DefaultFilterEditor;
import se.pelrabex.mt.queries.builders.filters.editors.MultipleSelectionPanel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Filter of documents by one filter type of a document source. It wraps a document filter of that
 * type, and the editor shows that filter's text representation.
 */
public class DocumentSourceFilter extends AbstractQueryFilter {

    private final DocumentFilterType filterType;
    private final DefaultFilterEditor editor;
    /**
     * Replaced by loadFromQuery while the editor kind chosen in the constructor stays; popups read
     * this field when they are built.
     */
    private DocumentFilter filter;

    public DocumentSourceFilter(Context context, DocumentFilterType filterType) {
        super(context);
        this.filterType = filterType;
        this.filter = filterType.createFilter();
        // Filters without an editor get a do-nothing action labelled with the representation.
        if (filter.getEditorType() == FilterEditorType.NONE) {
            editor = DefaultFilterEditor.fromActionSupplier(ArrayList::new);
            editor.setAction(new AbstractAction(filter.getFilterRepresentation()) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // nothing to do
                }
            });
        } else {
            editor = DefaultFilterEditor.fromEditorSupplier(this::createEditor);
        }
        updateEditor();
    }

    @Override
    public String getName() {
        return filterType.getTitle();
    }

    @Override
    public Icon getIcon() {
        return filterType.getIcon().orElse(new HiDpiIcon(URLS.createURL("icon:t24/funnel.png")));
    }

    /**
     * Offered on document queries that search the source of the filter type.
     */
    @Override
    public boolean isApplicable(MTQuery query) {
        // A null query, or one of another result type, is never applicable, and its state is then
        // not read.
        if (!getResultType(query).map(t -> t == QueryBuilderFactory.QueryType.DOCUMENT_SOURCES).orElse(false)) {
            return false;
        }
        String sourceID = filterType.getDocumentSource().getID();
        // A query not limited to document sources accepts filters of every source; one limited to
        // sources A and B rejects a filter type of source C.
        return !query.getState().isWithDocumentSources()
                || query.getState().getDocumentSources().stream().anyMatch(s -> Objects.equals(s.getID(), sourceID));
    }

    @Override
    public boolean isApplied(MTQuery query) {
        return findFilter(query).isPresent();
    }

    @Override
    public void loadFromQuery(MTQuery query) {
        // Without a matching filter in the query, the filter is reset to a fresh one, dropping
        // earlier edits.
        filter = findFilter(query).orElse(filterType.createFilter());
        updateEditor();
    }

    @Override
    public MTQuery apply(MTQuery query) {
        // A filter that does not filter adds nothing to the query.
        return filter.isFiltering() ? query.documentSources().withFilter(filter) : query;
    }

    @Override
    public JComponent getFilterComponent() {
        return editor;
    }

    private Optional<DocumentFilter> findFilter(MTQuery query) {
        if (!query.getState().isWithDocumentFilters()) {
            return Optional.empty();
        }
        // Both the type ID and the source ID must match, so equal type IDs from two sources stay
        // apart; the first match wins.
        return query.getState().getDocumentFilters().stream()
                .filter(f -> Objects.equals(f.getFilterType().getID(), filterType.getID())
                        && Objects.equals(f.getFilterType().getDocumentSource().getID(),
                                filterType.getDocumentSource().getID()))
                .findFirst();
    }

    private DefaultFilterEditor.EditorPopup createEditor() {
        if (filter.getEditorType() == FilterEditorType.CUSTOM) {
            return new DefaultFilterEditor.EditorPopup() {
                // Kept so that onHide reaches the editor made by the latest getPopupComponent;
                // null until the popup is first built.
                private DocumentFilter.FilterEditor custom;

                @Override
                public JComponent getPopupComponent(Optional<Runnable> closeCallback) {
                    // The callback refreshes the label and fires a change each time the custom
                    // editor calls it.
                    custom = filter.createCustomEditor(QueryBuilderImpl.CONTROL_FONT, () -> {
                        updateEditor();
                        fireChange();
                    }, closeCallback);
                    return custom.getEditorComponent();
                }

                @Override
                public void onHide() {
                    // The filter takes the state of a custom editor when the editor closes.
                    if (custom != null) {
                        custom.onHide();
                    }
                }
            };
        }
        return new DefaultFilterEditor.EditorPopup() {
            @Override
            public JComponent getPopupComponent(Optional<Runnable> closeCallback) {
                // Lists the filter's available keys with its selected keys checked; each new
                // selection is written back to the filter before the label updates and listeners
                // are told.
                return new MultipleSelectionPanel<Object>(filter.getAvailableKeys(), filter.getSelectedKeys()) {
                    @Override
                    protected String getName(Object value) {
                        return filter.getTitle(value);
                    }

                    @Override
                    protected Icon getIcon(Object value) {
                        return filter.getIcon(value);
                    }

                    @Override
                    protected void setSelected(List<Object> selected) {
                        filter.setSelectedKeys(selected);
                        updateEditor();
                        fireChange();
                    }
                };
            }
        };
    }

    private void updateEditor() {
        editor.setText(filter.getFilterRepresentation());
        // Marked active only while the filter narrows the query, matching the test in apply.
        editor.setActive(filter.isFiltering());
    }
}
