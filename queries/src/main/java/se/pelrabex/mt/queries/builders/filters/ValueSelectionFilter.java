package se.pelrabex.mt.queries.builders.filters;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JComponent;

import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.mt.queries.builders.Context;
import se.pelrabex.mt.queries.builders.filters.editors.DefaultFilterEditor;
import se.pelrabex.mt.queries.builders.filters.editors.MultipleSelectionPanel;

/**
 * Base of the filters that narrow a query to some chosen values, such as users, groups or states.
 * The values to choose from are loaded in the background when the editor opens; the query is
 * narrowed only while at least one value is chosen.
 *
 * @param <V> the type of the values
 */
abstract class ValueSelectionFilter<V> extends AbstractQueryFilter {

    private final DefaultFilterEditor editor;
    private List<V> selected = new ArrayList<>();

    @SuppressWarnings("unchecked")
    ValueSelectionFilter(Context context) {
        super(context);
        editor = DefaultFilterEditor.fromEditorSupplier((Class<List<V>>) (Class<?>) List.class,
                this::loadValues, available -> new DefaultFilterEditor.EditorPopup() {
                    @Override
                    public JComponent getPopupComponent(Optional<Runnable> closeCallback) {
                        List<V> values = merge(available, selected);
                        List<V> chosen = values.stream()
                                .filter(v -> selected.stream().anyMatch(s -> getKey(s).equals(getKey(v))))
                                .collect(Collectors.toList());
                        return new MultipleSelectionPanel<V>(values, chosen) {
                            @Override
                            protected String getName(V value) {
                                return getValueName(value);
                            }

                            @Override
                            protected Icon getIcon(V value) {
                                return getValueIcon(value);
                            }

                            @Override
                            protected void setSelected(List<V> values) {
                                setSelection(values, true);
                            }
                        };
                    }
                });
        setSelection(new ArrayList<>(), false);
    }

    /**
     * @return the values that can be chosen; called off the event thread
     */
    abstract List<V> loadValues();

    abstract String getValueName(V value);

    abstract Icon getValueIcon(V value);

    /**
     * @return the values the filter holds in the query
     */
    abstract List<V> readSelection(MTQuery query);

    /**
     * @return the query narrowed to the values, which are never empty
     */
    abstract MTQuery applySelection(MTQuery query, List<V> values);

    /**
     * @return what identifies the value, so that values loaded again match those chosen before
     */
    Object getKey(V value) {
        return value;
    }

    @Override
    public void loadFromQuery(MTQuery query) {
        setSelection(isApplied(query) ? new ArrayList<>(readSelection(query)) : new ArrayList<>(), false);
    }

    @Override
    public MTQuery apply(MTQuery query) {
        return selected.isEmpty() ? query : applySelection(query, selected);
    }

    @Override
    public JComponent getFilterComponent() {
        return editor;
    }

    List<V> getSelection() {
        return selected;
    }

    void setSelection(List<V> values, boolean fireChange) {
        selected = values;
        // With no value chosen the editor shows the filter name alone and is inactive.
        editor.setText(values.isEmpty() ? getName()
                : values.stream().map(this::getValueName).collect(Collectors.joining(", ", getName() + ": ", "")));
        editor.setActive(!values.isEmpty());
        if (fireChange) {
            fireChange();
        }
    }

    /**
     * Values chosen earlier that are no longer offered are kept at the end, so they can still be
     * unticked.
     */
    private List<V> merge(List<V> available, List<V> chosen) {
        List<V> result = new ArrayList<>(available);
        chosen.stream()
                .filter(v -> result.stream().noneMatch(a -> getKey(a).equals(getKey(v))))
                .forEach(result::add);
        return result;
    }
}
