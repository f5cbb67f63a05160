package se.pelrabex.mt.queries.actions;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.swing.Icon;
import javax.swing.KeyStroke;

import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;

/**
 * Base for the actions on query results: it holds the name, icon, shell, query support and the
 * values the action was created for.
 *
 * @param <T> the type of the values
 */
public abstract class AbstractQueryAction<T> implements MTQueryActionProvider.QueryAction<T> {

    private final Shell shell;
    private final String name;
    private final Icon icon;
    private final MTQueryActionProvider.Support support;
    private final List<T> values;

    public AbstractQueryAction(Shell shell, String name, Icon icon, MTQueryActionProvider.Support support,
            List<T> values) {
        this.shell = shell;
        this.name = name;
        this.icon = icon;
        this.support = support;
        this.values = values;
    }

    /**
     * Only the first result type is used, and no result types gives empty.
     */
    protected static Optional<QueryBuilderFactory.QueryType> getResultType(MTQuery query) {
        if (query.getResultTypes().isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(QueryBuilderFactory.QueryType.valueOf(query.getResultTypes().iterator().next()));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Icon getIcon() {
        return icon;
    }

    public Shell getShell() {
        return shell;
    }

    public MTQueryActionProvider.Support getSupport() {
        return support;
    }

    public List<T> getValues() {
        return values;
    }

    /**
     * @return the key that runs the action, or null for none
     */
    public KeyStroke getShortCut() {
        return null;
    }

    /**
     * A lazy action does nothing itself; it opens the actions loadLazyActions gives, which are
     * loaded only when asked for.
     */
    public boolean isLazy() {
        return false;
    }

    public List<? extends MTQueryActionProvider.QueryAction> loadLazyActions() {
        return new ArrayList<>();
    }

    /**
     * @return whether the action may be shown as a button beside the result, besides in its menu
     */
    public boolean isToolbarAction() {
        return true;
    }
}
