/*
 * Builds a query-builder filter that narrows model or symbol queries by the values of one
 * attribute type. It keeps one mutable attribute filter. The constructor makes it from the filter
 * type, and loadFromQuery swaps in the query's own filter for the same attribute type.
 * updateEditor copies the filter's representation and filtering state onto the editor component.
 * Popup edits write into that filter, refresh the editor and fire a change. apply adds the filter
 * to the query only while it is filtering.
 */
package se.pelrabex.mt.queries.builders.filters;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;

import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.query.FilterEditorType;
import se.pelrabex.extensions.store.query.MTAttributeFilter;
import se.pelrabex.extensions.store.query.MTAttributeFilterType;
import se.pelrabex.extensions.store.query.MTModelQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.store.query.MTSymbolQuery;
import se.pelrabex.mt.queries.builders.Context;
import se.pelrabex.mt.queries.builders.QueryBuilderImpl;
import se.pelrabex.mt.queries.builders.filters.editors.DefaultFilterEditor;
import se.pelrabex.mt.queries.builders.filters.editors.MultipleSelectionPanel;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class AttributeQueryFilter extends AbstractQueryFilter {
    private final DefaultFilterEditor editor;
    private final MTAttributeFilterType filterType;
    private final MTAttributeType attributeType;

    /**
     * Not final: loadFromQuery replaces it, and the popup code reads this field when it runs, so
     * it always works on the current filter.
     */
    private MTAttributeFilter filter;

    public AttributeQueryFilter(Context context, MTAttributeFilterType filterType,
            MTAttributeType attributeType) {
        super(context);
        this.filterType = filterType;
        this.attributeType = attributeType;
        filter = filterType.createFilter(attributeType);
        // With no editor type, the component acts as a fixed label: it has an empty action list,
        // and its action is titled with the filter representation and does nothing.
        if (filter.getEditorType() == FilterEditorType.NONE) {
            editor = DefaultFilterEditor.fromActionSupplier(
                    () -> new ArrayList<>());
            editor.setAction(new AbstractAction(filter.getFilterRepresentation()) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // nothing to do
                }
            });
            editor.setActive(true);
        } else {
            // The supplier leaves the building of the popup to createEditor.
            editor = DefaultFilterEditor.fromEditorSupplier(() -> createEditor());
        }
        // Runs after either branch, so the editor's text and active state come from the freshly
        // created filter.
        updateEditor();
    }

    @Override
    public String getName() {
        return attributeType.getTitle();
    }

    @Override
    public Icon getIcon() {
        return new HiDpiIcon(attributeType.getIconURL(24));
    }

    @Override
    public MTQueryActionProvider.Priority getPriority() {
        return MTQueryActionProvider.Priority.NORMAL;
    }

    @Override
    public boolean isApplicable(MTQuery query) {
        // An empty result type gives false. MODEL needs the attribute type to be connected to
        // models, and SYMBOL needs at least one connected symbol type. Any other result type is
        // never applicable.
        return getResultType(query).map(type -> {
            switch (type) {
            case MODEL:
                return attributeType.isConnectedToModels();
            case SYMBOL:
                return !attributeType.getConnectedSymbolTypes().isEmpty();
            default:
                return false;
            }
        }).orElse(false);
    }

    @Override
    public boolean isApplied(MTQuery result) {
        // Matches on attribute type alone, so a filter in the query that selects nothing still
        // counts as applied. The lambda parameter hides the field of the same name.
        return result.getState().getAttributeFilters().stream().anyMatch(
                filter -> filter.getAttributeType().equals(attributeType));
    }

    @Override
    public void loadFromQuery(MTQuery query) {
        // If the query holds no filter for this attribute type, a new filter is created from the
        // filter type and updateEditor shows it.
        filter = query.getState().getAttributeFilters().stream()
                .filter(f -> f.getAttributeType().equals(attributeType)).findAny()
                .orElseGet(() -> filterType.createFilter(attributeType));
        updateEditor();
    }

    @Override
    public MTQuery apply(MTQuery query) {
        // A filter that is not filtering, or a query that is neither a model nor a symbol query,
        // is returned unchanged.
        if (filter.isFiltering()) {
            if (query instanceof MTModelQuery) {
                return ((MTModelQuery) query).withAttributeValues(filter);
            }
            if (query instanceof MTSymbolQuery) {
                return ((MTSymbolQuery) query).withAttributeValues(filter);
            }
        }
        return query;
    }

    @Override
    public JComponent getFilterComponent() {
        return editor;
    }
    private DefaultFilterEditor.EditorPopup createEditor() {
        return new DefaultFilterEditor.EditorPopup() {
            @Override
            public JComponent getPopupComponent(Optional<Runnable> disposer) {
                // A CUSTOM filter builds its own component and passes along the disposer. Its
                // callback refreshes the editor and notifies listeners after each edit.
                if (filter.getEditorType() == FilterEditorType.CUSTOM) {
                    return filter.createCustomEditor(QueryBuilderImpl.CONTROL_FONT, () -> {
                        updateEditor();
                        fireChange();
                    }, disposer);
                } else {
                    // Otherwise a multiple-selection panel lists the filter's available keys with
                    // its current keys preselected, and the filter supplies each key's title and
                    // icon.
                    return new MultipleSelectionPanel<Object>(filter.getAvailableKeys(),
                            filter.getSelectedKeys()) {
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
                            // The keys are stored before updateEditor and fireChange run, so the
                            // new text and the listeners both see the updated filter.
                            filter.setSelectedKeys(selected);
                            updateEditor();
                            fireChange();
                        }
                    };
                }
            }

            @Override
            public boolean isHideable() {
                return filter.isEditorHideable();
            }
        };
    }

    private void updateEditor() {
        // Skips the update when no filter is set.
        if (filter != null) {
            editor.setText(filter.getFilterRepresentation());
            editor.setActive(filter.isFiltering());
        }
    }

}
