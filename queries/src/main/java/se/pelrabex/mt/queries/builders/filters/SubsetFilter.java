/*
 * Keeps a list of root model ids taken from the rows selected in the result, and narrows a model
 * query to the models below those roots, optionally only the owned ones. The roots come either
 * from setSelectedRows or, when a query already holds a subset, from loadFromQuery; both rewrite
 * the editor text. The editor offers one toggle action, which flips onlyOwning, rewrites the text
 * and fires a change.
 */
package se.pelrabex.mt.queries.builders.filters;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;

import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilder;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.builders.Context;
import se.pelrabex.mt.queries.builders.filters.editors.DefaultFilterEditor;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Selects the models below the models that were selected in the result when the filter was
 * added: all models their objects break down into, or only those the roots own.
 */
public class SubsetFilter extends AbstractQueryFilter implements RowFilter {

    private final DefaultFilterEditor editor;
    private final List<String> roots = new ArrayList<>();
    private boolean onlyOwning;

    public SubsetFilter(Context context) {
        super(context);
        // The editor must exist before updateEditor runs, which sets its text from the still empty
        // root list.
        editor = DefaultFilterEditor.fromActionSupplier(this::createActions);
        updateEditor();
    }

    @Override
    public String getName() {
        return Babel.getInstance().getString("SubsetFilter.name");
    }

    @Override
    public Optional<String> getDescription() {
        return Optional.of(Babel.getInstance().getString("SubsetFilter.description"));
    }

    @Override
    public Icon getIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t24/elements_tree.png"));
    }

    @Override
    public boolean isSelectionFilter() {
        return true;
    }

    @Override
    public void setSelectedRows(Collection<QueryBuilder.RowId> rows) {
        roots.clear();
        // Rows whose id has no string form are skipped, so roots can hold fewer ids than rows were
        // selected.
        rows.forEach(row -> row.string().ifPresent(roots::add));
        updateEditor();
    }

    @Override
    public boolean isApplicable(MTQuery query) {
        return getResultType(query).map(t -> t == QueryBuilderFactory.QueryType.MODEL).orElse(false);
    }

    @Override
    public boolean isApplied(MTQuery query) {
        return isApplicable(query) && query.getState().isSelectUUIDSubset();
    }

    @Override
    public void loadFromQuery(MTQuery query) {
        roots.clear();
        // When the query holds no subset the roots stay empty and onlyOwning keeps whatever value
        // it had before.
        if (isApplied(query)) {
            roots.addAll(query.getState().getUUIDSubset());
            onlyOwning = query.getState().isOwningSubset();
        }
        updateEditor();
    }

    @Override
    public MTQuery apply(MTQuery query) {
        // Applied even with no roots. A copy of roots is passed, so a later setSelectedRows or
        // loadFromQuery does not change the list given to the query.
        return query.models().selectSubsetByUUID(new ArrayList<>(roots), onlyOwning);
    }

    @Override
    public JComponent getFilterComponent() {
        return editor;
    }

    private List<Action> createActions() {
        List<Action> actions = new ArrayList<>();
        actions.add(new AbstractAction(Babel.getInstance().getString("SubsetFilter.onlyOwning")) {
            {
                // The toggle's ticked state is taken from onlyOwning at the moment the actions are
                // created.
                putValue(Action.SELECTED_KEY, onlyOwning);
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                onlyOwning = !onlyOwning;
                updateEditor();
                fireChange();
            }
        });
        return actions;
    }

    private void updateEditor() {
        // onlyOwning picks the count format; with three roots the chosen text is formatted with 3.
        // The editor is always set active, even with no roots.
        editor.setText(String.format(Babel.getInstance().getString(onlyOwning ? "SubsetFilter.owningCount" : "SubsetFilter.count"),
                roots.size()));
        editor.setActive(true);
    }
}
