/*
 * Swing panel that lets a user build an MTQuery from a row of filter editors followed by a "more
 * filters" button. QueryFilters supplies the filters. Each active filter gets a holder panel in
 * editors and a change listener in changeListeners, and the button opens a FilterChooser popup of
 * filters not yet in use. Any filter change calls updateQuery. It rebuilds the query from a fresh
 * workspace query by applying selection filters first and the others second, then removes or hides
 * filters that no longer apply and notifies ChangeListeners. setQuery discards every editor and
 * rebuilds the row from the filters that QueryFilters reports for the given query.
 */
package se.pelrabex.mt.queries.builders;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdesktop.swingx.HorizontalLayout;

import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilder;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.builders.filters.AttributeQueryFilter;
import se.pelrabex.mt.queries.builders.filters.ExtensionTypeFilter;
import se.pelrabex.mt.queries.builders.filters.FilterChooser;
import se.pelrabex.mt.queries.builders.filters.QueryFilter;
import se.pelrabex.mt.queries.builders.filters.QueryFilters;
import se.pelrabex.mt.queries.builders.filters.QueryTypeFilter;
import se.pelrabex.mt.queries.builders.filters.RowFilter;
import se.pelrabex.mt.queries.builders.filters.editors.DefaultFilterEditor;
import se.pelrabex.mt.queries.builders.filters.editors.RemovableFilterEditor;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.layouts.UIWrappedLayout;

/**
 * Query builder implementation.
 *
 */
public class QueryBuilderImpl extends JPanel implements QueryBuilder {

    /**
     * Derived once, when the class loads, from the look-and-feel label font, enlarged to 16
     * points.
     */
    public static final Font CONTROL_FONT = UIManager.getFont("Label.font").deriveFont(16.0f);

    private final Context context;
    private final QueryFilters filters;
    /**
     * Insertion-ordered, so filters apply in the order they were added within each updateQuery
     * pass, and the panel order matches.
     */
    private final Map<QueryFilter, JComponent> editors;
    /**
     * One listener per filter, remembered so it can be detached when the filter is removed or the
     * row is cleared.
     */
    private final Map<QueryFilter, ChangeListener> changeListeners;
    private final JButton addFilterButton;
    private final QueryBuilderFactory.QueryType defaultQueryType;
    /**
     * Until a supplier is set, row filters are left out of the unused filters, so the chooser
     * never offers them.
     */
    private Supplier<Collection<RowId>> rowIdSupplier;
    /**
     * Replaced with a freshly built query on every updateQuery, not edited in place.
     */
    private MTQuery currentQuery;
    private final boolean enableTypeChange;
    private final boolean enableExtensionTypeChange;
    private final boolean enableRowBasedFilters;
    private final boolean limitFilters;
    private final boolean attributeFilterOnly;
    private AttributeHelper attributeHelper;

    public QueryBuilderImpl(Context context, AttributeHelper attributeHelper, boolean enableRowBasedFilters, boolean limitFilters, boolean attributeFilterOnly, boolean enableExtensionTypeChange, QueryBuilderFactory.QueryType... queryTypes) {
        super(new UIWrappedLayout(0, 0, 5));
        this.context = context;
        this.attributeHelper = attributeHelper;
        this.enableRowBasedFilters = enableRowBasedFilters;
        this.limitFilters = limitFilters;
        this.attributeFilterOnly = attributeFilterOnly;
        // With a single query type there is nothing to switch to, and addFilter then keeps the
        // QueryTypeFilter editor off the panel.
        this.enableTypeChange = queryTypes.length > 1;
        this.enableExtensionTypeChange = enableExtensionTypeChange;
        this.filters = new QueryFilters(context, attributeHelper, queryTypes);
        this.editors = new LinkedHashMap<>();
        this.changeListeners = new LinkedHashMap<>();
        // Clicking opens the filter chooser popup. The subclass below widens the button and draws
        // a down arrow at its right edge.
        this.addFilterButton = new JButton(
                new AbstractAction(Babel.getInstance().getString("QueryBuilder.moreFilters"), new HiDpiIcon(URLS.createURL("icon:t16/funnel_add.png"))) {
            @Override
            public void actionPerformed(ActionEvent e) {
                addFilter(false);
            }
        }) {
            /**
             * The arrow button
             */
            private Icon arrowButton = new HiDpiIcon(URLS.createURL("icon:t16/color1=505050/navigate_down.png"));

            @Override
            public Dimension getPreferredSize() {
                Dimension d = super.getPreferredSize();
                // The arrow field is still null if the JButton constructor calls these overrides
                // before this subclass's field initializers run. Example: a base width of 100 with
                // a 16-pixel icon gives 100 + 4 + 16 = 120.
                if (arrowButton != null) {
                    return new Dimension(d.width + 4 + arrowButton.getIconWidth(), d.height);
                } else {
                    return d;
                }
            }

            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                if (arrowButton != null) {
                    // Draws the arrow 4 pixels from the right edge and centred vertically; with
                    // height 30 and a 16-pixel icon, y = 15 - 8 = 7.
                    arrowButton.paintIcon(this, g, getWidth() - 4 - arrowButton.getIconWidth(), getHeight() / 2 - arrowButton.getIconHeight() / 2);
                }
            }
        };

        Color color = UIColorScheme.PELRABEX_GRAY_MEDIUM;
        Border border = BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, color), BorderFactory.createEmptyBorder(2, 4, 2, 4));
        this.addFilterButton.setHorizontalAlignment(JButton.LEFT);
        this.addFilterButton.setBorder(border);
        this.addFilterButton.setFont(CONTROL_FONT);

        // With no query types the builder falls back to MODEL; QueryFilters still receives the
        // empty array.
        if (queryTypes.length != 0) {
            defaultQueryType = queryTypes[0];
        } else {
            defaultQueryType = QueryBuilderFactory.QueryType.MODEL;
        }
        // Runs during construction, so the store in the Context must already have a current
        // workspace. The method is final, so a subclass cannot change it before its own fields
        // exist.
        setDefaultQuery();
    }

    public Context getContext() {
        return context;
    }

    /**
     * Builds a select-all query for the default type, then lets setQuery derive the filter row
     * from it. Types with a title column are sorted by title ascending in the store's current
     * language and the default locale; the others are left unsorted.
     */
    public final void setDefaultQuery() {
        MTQuery defaultQuery;
        switch(this.defaultQueryType) {
            case ATTRIBUTE_TYPE:
                defaultQuery = context.getStore().getCurrentWorkspace().createQuery().attributeTypes().selectAll().sort(MTQuery.SortColumn.TITLE, true, context.getStore().getCurrentLanguage(), Locale.getDefault());
                break;
            case COLOR_SCHEME:
                defaultQuery = context.getStore().getCurrentWorkspace().createQuery().colorSchemes().selectAll();
                break;
            case DOCUMENT:
                defaultQuery = context.getStore().getCurrentWorkspace().createQuery().documents().selectAll().sort(MTQuery.SortColumn.TITLE, true, context.getStore().getCurrentLanguage(), Locale.getDefault());
                break;
            case DOCUMENT_SOURCES:
                defaultQuery = context.getStore().getCurrentWorkspace().createQuery().documentSources().selectAll();
                break;
            case DOCUMENT_TYPE:
                defaultQuery = context.getStore().getCurrentWorkspace().createQuery().documentTypes().selectAll().sort(MTQuery.SortColumn.TITLE, true, context.getStore().getCurrentLanguage(), Locale.getDefault());
                break;
            case IMAGE:
                defaultQuery = context.getStore().getCurrentWorkspace().createQuery().images().selectAll();
                break;
            case LAYER_TYPE:
                defaultQuery = context.getStore().getCurrentWorkspace().createQuery().layerTypes().selectAll().sort(MTQuery.SortColumn.TITLE, true, context.getStore().getCurrentLanguage(), Locale.getDefault());
                break;
            case LIST:
                defaultQuery = context.getStore().getCurrentWorkspace().createQuery().lists().selectAll().sort(MTQuery.SortColumn.TITLE, true, context.getStore().getCurrentLanguage(), Locale.getDefault());
                break;
            case PLUGIN_DATA:
                defaultQuery = context.getStore().getCurrentWorkspace().createQuery().pluginData().selectAll();
                break;
            case PUBLISH_PROFILE:
                defaultQuery = context.getStore().getCurrentWorkspace().createQuery().publishProfiles().selectAll();
                break;
            case SYMBOL:
                defaultQuery = context.getStore().getCurrentWorkspace().createQuery().symbols().selectAll().sort(MTQuery.SortColumn.TITLE, true, context.getStore().getCurrentLanguage(), Locale.getDefault());
                break;
            case TIMESTAMP:
                defaultQuery = context.getStore().getCurrentWorkspace().createQuery().timestamps().selectAll();
                break;
            case USER:
                defaultQuery = context.getStore().getCurrentWorkspace().createQuery().users().selectAll();
                break;
            case VARIABLE:
                defaultQuery = context.getStore().getCurrentWorkspace().createQuery().variables().selectAll().sort(MTQuery.SortColumn.TITLE, true, context.getStore().getCurrentLanguage(), Locale.getDefault());
                break;
            case SUBSCRIBER:
                defaultQuery = context.getStore().getCurrentWorkspace().createQuery().subscribers().selectAll();
                break;
            case ENTITY_PROPERTY:
                defaultQuery = context.getStore().getCurrentWorkspace().createQuery().entityProperties().selectAll().sort(MTQuery.SortColumn.TITLE, true, context.getStore().getCurrentLanguage(), Locale.getDefault());
                break;
            // MODEL and any type without its own case get the sorted model query.
            case MODEL:
            default:
                defaultQuery = context.getStore().getCurrentWorkspace().createQuery().models().selectAll().sort(MTQuery.SortColumn.TITLE, true, context.getStore().getCurrentLanguage(), Locale.getDefault());
        }
        setQuery(defaultQuery);
    }

    public AttributeHelper getAttributeHelper() {
        return attributeHelper;
    }

    @Override
    public void setRowIdSupplier(Supplier<Collection<RowId>> supplier) {
        this.rowIdSupplier = supplier;
    }

    @Override
    public synchronized MTQuery getQuery() {
        return currentQuery;
    }

    @Override
    public synchronized void setQuery(MTQuery query) {
        // Fires a change; the add button is then shown only when there is a visible filter or one
        // left to add.
        setQuery(query, true);
        this.addFilterButton.setVisible(isEditable());
    }

    @Override
    public JComponent getBuilderUI() {
        return this;
    }

    @Override
    public void addChangeListener(ChangeListener cl) {
        // Uses JComponent's own listenerList, which fireChange reads back.
        listenerList.add(ChangeListener.class, cl);
    }

    @Override
    public void removeChangeListener(ChangeListener cl) {
        listenerList.remove(ChangeListener.class, cl);
    }

    @Override
    public void dispose() {

    }

    @Override
    public boolean isEditable() {
        // Editable if any holder is both visible and actually on the panel, or if unused filters
        // remain. A QueryTypeFilter holder kept off the panel because there is only one type does
        // not count.
        List<Component> components = Arrays.asList(getComponents());
        boolean hasEditableFilter = editors.values().stream().anyMatch(c -> c.isVisible() && components.contains(c));
        return hasEditableFilter || !getUnusedFilters().isEmpty();
    }

    /**
     * Adds each unused filter whose exact class is listed; subclasses of a listed class do not
     * match. No change event is fired for these additions.
     */
    public void setDefaultFilters(List<Class> defaultFilters) {
        if(!defaultFilters.isEmpty()) {
            getUnusedFilters().stream().filter(filter -> defaultFilters.contains(filter.getClass())).forEach(filter -> addFilter(filter, false));
        }
    }

    /**
     * removeAll inside clearAllFilters also removes the add button, so it is put back first and
     * addFilter can insert each holder before it.
     */
    private void setQuery(MTQuery query, boolean fireChange) {
        clearAllFilters();
        currentQuery = query;
        this.add(addFilterButton);
        filters.getCurrentFilters(query).stream().forEach(filter -> {
            // Filters that do not apply to the query skip loading but are still added, with their
            // holder hidden, so they can reappear once the query changes.
            if (filter.isApplicable(query)) {
                filter.loadFromQuery(query);
            }
            addFilter(filter, false);
        });
        // Rebuilds currentQuery from the loaded filters, so the query assigned above is replaced
        // by the filters' reconstruction of it.
        updateQuery(fireChange);
    }

    private void addFilter(QueryFilter filter, boolean updateQuery) {
        // Each filter sits in its own holder with a 10-pixel gap after it; the holder, not the
        // editor, is what editors stores and what gets shown, hidden or removed.
        JPanel holder = new JPanel(new HorizontalLayout());
        JComponent editor = filter.getFilterComponent();
        filter.getDescription().ifPresent(editor::setToolTipText);
        // Removable filters get a remove control that drops the filter and rebuilds the query with
        // a change event.
        if (filter.isRemovable()) {
            editor = new RemovableFilterEditor(editor, () -> removeFilter(filter, true));
        }
        holder.add(editor);
        holder.add(Box.createHorizontalStrut(10));
        // Removing and re-adding the button keeps it last in the row after the new holder.
        if(enableTypeChange || !(filter instanceof QueryTypeFilter)) { // don't add the visual representation if there's only one possible query type
            this.remove(addFilterButton);
            this.add(holder);
            this.add(addFilterButton);
        }
        // Recorded even when the holder is not added to the panel, so a single-type
        // QueryTypeFilter still takes part in updateQuery.
        editors.put(filter, holder);
        holder.setVisible(filter.isApplicable(currentQuery));
        // Symbol and model extension type filters stay visible but are disabled with all of their
        // children, so their value shows but cannot be changed.
        if(!enableExtensionTypeChange && (filter instanceof ExtensionTypeFilter.Symbols || filter instanceof ExtensionTypeFilter.Models)){
            holder.setEnabled(false);
            for (Component component : holder.getComponents()) {
                component.setEnabled(false); //Disable entire holder if we only want to display extension filter choice and not allow change between tabs
            }
        }
        revalidate();
        // Every edit in this filter rebuilds the whole query and notifies listeners.
        ChangeListener cl = evt -> updateQuery(true);
        filter.addChangeListener(cl);
        changeListeners.put(filter, cl);
        // setQuery passes false so the query is rebuilt once after all filters are added instead
        // of once per filter.
        if (updateQuery) {
            updateQuery(true);
        }
        updateMoreCriteriaButton();
    }

    private void removeFilter(QueryFilter filter, boolean updateQuery) {
        // Does nothing when the filter is not present, so a second removal of the same filter has
        // no effect.
        JComponent editor = editors.remove(filter);
        if (editor != null) {
            remove(editor);
            revalidate();
            repaint();
            // Detaches the listener added in addFilter, so the removed filter no longer triggers
            // rebuilds.
            filter.removeChangeListener(changeListeners.remove(filter));
            if (updateQuery) {
                updateQuery(true);
            }
            updateMoreCriteriaButton();
        }
    }

    private void clearAllFilters() {
        // Listeners are detached before the maps are cleared; removeAll also takes the add button
        // off the panel.
        for (Map.Entry<QueryFilter, JComponent> entry : editors.entrySet()) {
            entry.getKey().removeChangeListener(changeListeners.remove(entry.getKey()));
        }
        removeAll();
        editors.clear();
        changeListeners.clear();
    }

    /**
     * Greyed out once every available filter is in use or excluded.
     */
    private void updateMoreCriteriaButton() {
        addFilterButton.setEnabled(!getUnusedFilters().isEmpty());
    }

    /**
     * Starts from the filters that QueryFilters reports as available for the current query and
     * drops those already shown. Row filters are dropped when no row supplier is set or row-based
     * filters are off; when attributeFilterOnly is set, only AttributeQueryFilter instances
     * remain.
     */
    private List<QueryFilter> getUnusedFilters() {
        List<QueryFilter> available = filters.getAvailableFilters(currentQuery);
        available.removeAll(editors.keySet());
        available.removeIf(filter -> filter instanceof RowFilter && (rowIdSupplier == null || !enableRowBasedFilters));
        available.removeIf(filter -> !(filter instanceof AttributeQueryFilter) && attributeFilterOnly);
        return available;
    }

    private void fireChange() {
        ChangeEvent evt = new ChangeEvent(this);
        for (ChangeListener cl : listenerList.getListeners(ChangeListener.class)) {
            cl.stateChanged(evt);
        }
    }

    /**
     * Selection filters run first so the other filters see the query shape they produce;
     * applicability is checked against the query built so far. Example: a query-type filter
     * switches to documents, then a title filter applies only if it accepts document queries.
     */
    private synchronized void updateQuery(boolean fireChange) {
        currentQuery = context.getStore().getCurrentWorkspace().createQuery();
        editors.keySet().forEach(filter -> {
            if (filter.isSelectionFilter() && filter.isApplicable(currentQuery)) {
                currentQuery = filter.apply(currentQuery);
            }
        });

        editors.keySet().forEach(filter -> {
            if (!filter.isSelectionFilter() && filter.isApplicable(currentQuery)) {
                currentQuery = filter.apply(currentQuery);
            }
        });

        // Iterates over a copy because removeFilter deletes from editors. Removable filters that
        // no longer apply are dropped; fixed ones are hidden and shown again when they apply.
        new HashSet<>(editors.keySet()).forEach(filter -> {
            if (!filter.isApplicable(currentQuery)) {
                if (filter.isRemovable()) {
                    removeFilter(filter, false);
                } else {
                    editors.get(filter).setVisible(false);
                }
            } else if (!filter.isRemovable()) {
                editors.get(filter).setVisible(true);
            }
        });
        updateMoreCriteriaButton();
        // Filter additions from setQuery and setDefaultFilters reach here with false, so they
        // rebuild silently.
        if (fireChange) {
            fireChange();
        }
    }

    /**
     * Shows the chooser just below the button, listing the unused filters; limitFilters is passed
     * on to it.
     */
    private void addFilter(boolean showAllFilters) {
        JPopupMenu menu = new FilterChooser(getUnusedFilters(), limitFilters, filter -> {
            // Row filters are offered only when a supplier exists, so the supplier is non-null
            // here; the filter starts with the rows it currently supplies.
            if (filter instanceof RowFilter) {
                ((RowFilter) filter).setSelectedRows(rowIdSupplier.get());
            }
            addFilter(filter, true);
            // Deferred until the popup has closed. A default editor gets a simulated click right
            // after it is added; if it then reports cancelled, the filter is removed again with a
            // change event.
            SwingUtilities.invokeLater(() -> {
                if(filter.getFilterComponent() instanceof DefaultFilterEditor) {
                    ((DefaultFilterEditor) filter.getFilterComponent()).doClick();
                    if (((DefaultFilterEditor) filter.getFilterComponent()).isCancelled()) {
                        removeFilter(filter, true);
                    }
                }
            });
        });
        menu.show(addFilterButton, 0, addFilterButton.getHeight());
    }
}
