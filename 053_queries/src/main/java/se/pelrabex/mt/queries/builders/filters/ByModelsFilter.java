/*
 * Defines removable selection filters that restrict a query to chosen models, in two variants. One
 * selects symbols by models, and the other selects document sources by models and symbols. The
 * selected model list drives everything: setSelectedTypes stores it, rewrites the editor text and
 * activates the editor when the list is non-empty. loadFromQuery fills the list from an applied
 * query's state, and the chooser popup's confirm step replaces it. apply hands the models to the
 * subclass's applyImpl only when some are selected, then sorts sortable results by title.
 */
package se.pelrabex.mt.queries.builders.filters;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTNamedObject;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.store.query.MTSortableQuery;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.extensions.ui.widgets.MultiChooserWidget;
import se.pelrabex.mt.queries.builders.Context;
import se.pelrabex.mt.queries.builders.filters.editors.DefaultFilterEditor;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public abstract class ByModelsFilter extends AbstractQueryFilter {
    public static class Symbols extends ByModelsFilter {

        public Symbols(Context context) {
            super(context);
        }

        @Override
        public boolean isApplicable(MTQuery query) {
            // An empty result type yields false, so only symbol queries qualify.
            return getResultType(query).map(t -> t == QueryBuilderFactory.QueryType.SYMBOL).orElse(false);
        }

        @Override
        public boolean isApplied(MTQuery query) {
            // The state flag counts only for symbol queries, because applicability is checked
            // first.
            return isApplicable(query) && query.getState().isSelectByModels();
        }

        @Override
        MTQuery applyImpl(MTQuery query, MTModelHeader... models) {
            return query.symbols().selectByModels(models);
        }

    }
    public static class DocumentSources extends ByModelsFilter {
        public DocumentSources(Context context) {
            super(context);
        }

        @Override
        public boolean isApplicable(MTQuery query) {
            return getResultType(query).map(t -> t == QueryBuilderFactory.QueryType.DOCUMENT_SOURCES).orElse(false);
        }

        @Override
        public boolean isApplied(MTQuery query) {
            // Same pattern as Symbols, but it checks the models-and-symbols selection flag on
            // document-source queries.
            return isApplicable(query) && query.getState().isSelectByModelsAndSymbols();
        }

        @Override
        MTQuery applyImpl(MTQuery query, MTModelHeader... models) {
            return query.documentSources().selectByModelsAndSymbols(models);
        }

    }
    /**
     * Field initializers run before the constructor body, so the editor already exists when the
     * constructor calls setSelectedTypes.
     */
    private final DefaultFilterEditor editor = DefaultFilterEditor
            .fromEditorSupplier(() -> createEditor());
    private List<MTModelHeader> selectedTypes;

    public ByModelsFilter(Context context) {
        super(context);
        // Starts with no models and fires no change, so building the filter does not notify
        // listeners. The editor starts inactive.
        setSelectedTypes(new ArrayList<>(), false);
    }

    @Override
    public MTQueryActionProvider.Priority getPriority() {
        return MTQueryActionProvider.Priority.NORMAL;
    }

    @Override
    public Optional<String> getDescription() {
        return Optional.of(Babel.getInstance().getString("ByModelsFilter.description"));
    }

    @Override
    public String getName() {
        return Babel.getInstance().getString("ByModelsFilter.title");
    }

    @Override
    public Icon getIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t24/document_empty_landscape.png"));
    }

    @Override
    public boolean isSelectionFilter() {
        return true;
    }

    @Override
    public boolean isRemovable() {
        return true;
    }

    @Override
    public void loadFromQuery(MTQuery query) {
        // Clears first, firing a change, so a query without this selection leaves the filter
        // empty.
        setSelectedTypes(new ArrayList<>(), true);
        getResultType(query).ifPresent(queryType -> {
            if (isApplied(query)) {
                // An applied query's models replace the selection, sorted by title ignoring case,
                // and a second change fires. For example, titles "beta" and "Alpha" become
                // "Alpha", "beta".
                setSelectedTypes(query.getState().getModels().stream()
                        .sorted((a, b) -> a.getTitle().compareToIgnoreCase(b.getTitle()))
                        .collect(Collectors.toList()), true);
            }
        });
    }

    @Override
    public MTQuery apply(MTQuery query) {
        // With nothing selected, the query passes through untouched and no sort is added.
        if (!selectedTypes.isEmpty()) {
            query = applyImpl(query, selectedTypes.toArray(new MTModelHeader[0]));
            // Only sortable results are sorted, on the title column, using the store's current
            // language and the JVM default locale.
            if (query instanceof MTSortableQuery) {
                query = ((MTSortableQuery) query).sort(MTQuery.SortColumn.TITLE, true,
                        getContext().getStore().getCurrentLanguage(), Locale.getDefault());
            }
        }
        return query;
    }

    @Override
    public JComponent getFilterComponent() {
        return editor;
    }

    abstract MTQuery applyImpl(MTQuery query, MTModelHeader... models);

    private DefaultFilterEditor.EditorPopup createEditor() {
        // The chooser is reset and preselected with the selection as it stands when createEditor
        // runs.
        MultiChooserWidget<MTModelHeader> chooser = getContext().getWidgetFactory()
                .getMultiChooserWidget(MTModelHeader.class);
        chooser.reset();
        chooser.setPreselectedValues(selectedTypes);
        return new DefaultFilterEditor.EditorPopup() {
            @Override
            public JComponent getPopupComponent(Optional<Runnable> disposer) {
                JComponent comp = chooser.getChooserComponent();
                // The chooser has a minimum size of 300 by 300 and a preferred size of 400 by 400,
                // and is wrapped in a panel with a 5-pixel empty border.
                comp.setMinimumSize(new Dimension(300, 300));
                comp.setPreferredSize(new Dimension(400, 400));
                JPanel panel = new JPanel(new BorderLayout());
                panel.add(comp);
                panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
                return panel;
            }

            @Override
            public boolean isHideable() {
                return false;
            }

            @Override
            public void onConfirm() {
                // The chosen values become the new selection through the callback, which fires a
                // change.
                chooser.findChosenValues(chosenValues -> {
                    setSelectedTypes(chosenValues, true);
                });
            }
        };
    }

    private void setSelectedTypes(List<MTModelHeader> models, boolean fireChange) {
        this.selectedTypes = models;
        String title = Babel.getInstance().getString("ByModelsFilter.inModels");
        // If the localized prefix is P, models titled A and B give "P: A, B". An empty list gives
        // just "P: ", because joining puts the prefix on an empty stream too.
        editor.setText(models.stream().map(MTNamedObject::getTitle)
                .collect(Collectors.joining(", ", title + ": ", "")));
        editor.setActive(!models.isEmpty());
        if (fireChange) {
            fireChange();
        }
    }
}
