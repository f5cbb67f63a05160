/*
 * Offers a revision viewer for a query result made of models or objects. getCompatible creates the
 * action only for model and symbol queries, isEnabled then requires exactly one selected model or
 * symbol header, and performAction opens a viewer dialog for that header next to the component
 * that invoked it.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Shows the revisions of one selected model or object.
 */
public class RevisionsAction<T> extends AbstractQueryAction<T> {

    private final WidgetFactory widgetFactory;

    /**
     * Yields at most one action, and none when the query's result type is unknown or is neither
     * MODEL nor SYMBOL; the store parameter is not used.
     */
    public static List<RevisionsAction> getCompatible(MTStore store, Shell shell, WidgetFactory widgetFactory,
            MTQueryActionProvider.Support support, List values) {
        List<RevisionsAction> result = new ArrayList<>();
        getResultType(support.getQuery()).ifPresent(type -> {
            if (type == QueryBuilderFactory.QueryType.MODEL || type == QueryBuilderFactory.QueryType.SYMBOL) {
                result.add(new RevisionsAction(shell, widgetFactory, support, values));
            }
        });
        return result;
    }

    private RevisionsAction(Shell shell, WidgetFactory widgetFactory, MTQueryActionProvider.Support support,
            List<T> values) {
        super(shell, Babel.getInstance().getString("RevisionsAction.title"),
                new HiDpiIcon(URLS.createURL("icon:t24/history.png")), support, values);
        this.widgetFactory = widgetFactory;
    }

    @Override
    public Optional<String> getToolTip() {
        // With any count but one, for example two selected rows, the tip asks the user to select a
        // single value instead of describing the action.
        return Optional.of(Babel.getInstance().getString(getValues().size() == 1
                ? "RevisionsAction.description" : "AbstractQueryAction.selectOne"));
    }

    @Override
    public boolean isEnabled() {
        return getValues().size() == 1
                && (getValues().get(0) instanceof MTModelHeader || getValues().get(0) instanceof MTSymbolHeader);
    }

    @Override
    public void performAction(Component invoker, Point p, MTRemoteChangeHandler errorHandler) {
        // Relies on isEnabled: exactly one value, a model or symbol header, so index zero exists
        // and the cast below is one of the two.
        Object value = getValues().get(0);
        // The cast picks which overload of createRevisionViewerWidget runs; the viewer's owner is
        // the window that contains the invoker.
        JDialog dialog = value instanceof MTModelHeader
                ? widgetFactory.createRevisionViewerWidget(SwingUtilities.getWindowAncestor(invoker), false, (MTModelHeader) value)
                : widgetFactory.createRevisionViewerWidget(SwingUtilities.getWindowAncestor(invoker), false, (MTSymbolHeader) value);
        // Placed before it is shown, so it opens over the invoker.
        dialog.setLocationRelativeTo(invoker);
        dialog.setVisible(true);
    }
}
