/*
 * Query result action that opens one model from the query results in a new window. getCompatible
 * offers it only when the query's result type is MODEL. isEnabled also requires exactly one
 * selected value. performAction then opens that value through the shell.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class OpenModelInWindowAction<T> extends AbstractQueryAction<T> {

    /**
     * Returns an empty list, or a list holding one action when the query's result type is known
     * and is MODEL.
     */
    public static List<OpenModelInWindowAction> getCompatible(MTStore store, Shell shell, WidgetFactory widgetFactory, MTQueryActionProvider.Support support, List values) {
        store.getCurrentUser().hasPrivileges(MTUserHeader.RepositoryPrivilege.MANAGE_WORKFLOW);
        List<OpenModelInWindowAction> result = new ArrayList<>();
        getResultType(support.getQuery())
                .ifPresent(type -> {
                    if (type == QueryBuilderFactory.QueryType.MODEL) {
                        result.add(new OpenModelInWindowAction(shell, support, values));
                    }
                });
        return result;
    }

    /**
     * The constructor is private, so instances come only from getCompatible. The label and icon
     * are fixed here.
     */
    private OpenModelInWindowAction(Shell shell, MTQueryActionProvider.Support support, List<T> values) {
        super(shell, Babel.getInstance().getString("PropertiesAction.openModelInWindow"),
                new HiDpiIcon(URLS.createURL("icon:t24/windows.png")),
                support, values);
    }

    @Override
    public boolean isEnabled() {
        // For example, two selected model rows give false, and so does a query with no result
        // type.
        return getResultType(getSupport().getQuery())
                .map(type -> getValues().size() == 1 && type == QueryBuilderFactory.QueryType.MODEL)
                .orElse(false);
    }

    @Override
    public void performAction(Component component, Point point, MTRemoteChangeHandler mtRemoteChangeHandler) {
        // Only the first value is read, since isEnabled allows exactly one. A value that is not an
        // MTModelHeader does nothing.
        if (getValues().get(0) instanceof MTModelHeader model) {
            getShell().openPageInNewWindow(model);
        }
    }

    @Override
    public MTQueryActionProvider.Priority getPriority() {
        return MTQueryActionProvider.Priority.HIGH;
    }
}
