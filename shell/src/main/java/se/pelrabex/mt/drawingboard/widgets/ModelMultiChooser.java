/*
 * Adapts a checklist MultiSelector to the multi-chooser widget contract for model headers. On each
 * load, the Models data source refills the `models` map from a title-sorted query of the current
 * workspace. It answers ID, filter and item lookups from that same map. Viewer supplies each row's
 * title, its icon from the given function, and its type name. Because the selector loads in the
 * background, both preselection and reading the chosen values are deferred through afterLoad until
 * its load worker is done. Every access to the map synchronizes on it, so a reload and a lookup
 * never interleave.
 */
package se.pelrabex.mt.drawingboard.widgets;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.ui.widgets.MultiChooserWidget;
import se.pelrabex.mt.ui.checklist.MultiSelector;
import se.pelrabex.mt.ui.checklist.UIChecklistDataSource;
import se.pelrabex.mt.ui.checklist.UIChecklistItemViewer;

/**
 * Chooses models of the current workspace in a checklist of their icons and titles, sorted by
 * title and filtered by the text typed under it.
 */
class ModelMultiChooser implements MultiChooserWidget<MTModelHeader> {

    private final MTStore store;
    /**
     * Called once per row shown; WidgetFactoryImpl passes its own icon lookup here.
     */
    private final Function<Object, Icon> icons;
    /** The models of the last load, by ID, in the order of their titles. */
    private final Map<Long, MTModelHeader> models = new LinkedHashMap<>();
    private final MultiSelector<Long, MTModelHeader> selector;

    ModelMultiChooser(MTStore store, Function<Object, Icon> icons) {
        this.store = store;
        this.icons = icons;
        this.selector = new MultiSelector<>(new Models(), new Viewer(), "", null);
    }

    @Override
    public JComponent getChooserComponent() {
        return selector;
    }

    @Override
    public void reset() {
        // This unchecks everything without reloading the models.
        selector.setNoneSelected();
    }

    /**
     * The values are checked once the models are loaded.
     */
    @Override
    public void setPreselectedValues(List<MTModelHeader> values) {
        // Checking items before the load ends would have no rows to act on, hence the deferral.
        afterLoad(() -> selector.setPreSelected(values));
    }

    @Override
    public void findChosenValues(Consumer<List<MTModelHeader>> consumer) {
        // The consumer receives a list copy of its own, taken after loading.
        afterLoad(() -> consumer.accept(new ArrayList<>(selector.getSelectedContent())));
    }

    /**
     * Runs the action at once if the load worker is done, or else on its transition to DONE.
     * SwingWorker fires property changes on the event thread, so in both cases the action runs on
     * the event thread.
     */
    private void afterLoad(Runnable action) {
        SwingWorker<?, ?> load = selector.getLoadWorker();
        if (load.isDone()) {
            action.run();
        } else {
            load.addPropertyChangeListener(evt -> {
                // Other property changes, such as progress, are ignored, so the action runs once,
                // at DONE.
                if ("state".equals(evt.getPropertyName()) && evt.getNewValue() == SwingWorker.StateValue.DONE) {
                    action.run();
                }
            });
        }
    }

    private class Models implements UIChecklistDataSource<Long, MTModelHeader> {

        @Override
        public List<Long> loadAllIDs() throws Exception {
            // The query returns headers already sorted by title, and the LinkedHashMap keeps that
            // insertion order.
            MTIterator<MTModelHeader> it = store.getCurrentWorkspace().createQuery().models().selectAll()
                    .sort(MTQuery.SortColumn.TITLE, true, store.getCurrentLanguage(), Locale.getDefault())
                    .execute().getHeaderIterator(MTModelHeader.class);
            synchronized (models) {
                // Clearing and refilling happen under one lock, so lookups wait rather than see a
                // half-filled map.
                models.clear();
                try {
                    it.forEach(model -> models.put(model.getID(), model));
                } finally {
                    // The iterator is disposed even when reading a header throws.
                    it.dispose();
                }
                // A copy of the keys, so a later reload does not change the list the selector
                // holds.
                return new ArrayList<>(models.keySet());
            }
        }

        @Override
        public Set<Long> loadSelectedIDs() {
            // Nothing is checked by the data source itself; checks come only through
            // setPreselectedValues.
            return Set.of();
        }

        @Override
        public Set<Long> loadFilteredIDs(String filter) {
            synchronized (models) {
                // The map is walked in title order and collected into a LinkedHashSet, so the
                // matching IDs stay sorted by title.
                return models.values().stream()
                        .filter(model -> filter(model, filter))
                        .map(MTModelHeader::getID)
                        .collect(Collectors.toCollection(LinkedHashSet::new));
            }
        }

        @Override
        public boolean filter(MTModelHeader item, String filter) {
            String title = item.getTitle();
            // This is a case-insensitive substring test in the root locale, and a header with a
            // null title never matches. For example, the filter "PRO" matches "Sub process", and
            // an empty filter matches every titled model.
            return title != null && title.toLowerCase(Locale.ROOT).contains(filter.toLowerCase(Locale.ROOT));
        }

        @Override
        public List<MTModelHeader> loadItemsFromIDs(List<Long> ids) {
            synchronized (models) {
                // An ID missing from the last load maps to null in the returned list.
                return ids.stream().map(models::get).collect(Collectors.toList());
            }
        }

        @Override
        public Long getIDFromItem(MTModelHeader item) {
            return item.getID();
        }
    }

    private class Viewer implements UIChecklistItemViewer<MTModelHeader> {

        @Override
        public String getTitle(MTModelHeader item) {
            return item.getTitle();
        }

        @Override
        public Icon getIcon(MTModelHeader item) {
            return icons.apply(item);
        }

        @Override
        public String getDescription(MTModelHeader item) {
            // The type's name is the row description; a model without a type has none.
            return item.getType() == null ? null : item.getType().getName();
        }
    }
}
