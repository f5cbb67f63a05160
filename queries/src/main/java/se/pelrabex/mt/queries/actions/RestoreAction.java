/*
 * Restores models and objects from the trash can query's result through the server's history
 * service. getCompatible offers the action only when the support's query ID equals the trash can
 * ID and the result holds models or objects. performAction restores each selected header on a
 * worker thread. When that finishes, it tells the support which values were restored, so they drop
 * out of the result.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.server.HistoryService;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Restores removed models and objects from the trash can. Offered only on the result of the
 * trash can query.
 */
public class RestoreAction extends AbstractQueryAction<Object> {

    /**
     * The ID of the fixed trash can query.
     */
    private static final String TRASH_CAN_QUERY = "bc943311-9b09-4587-8b74-4bd405604b91";

    /**
     * Gives access to the history service and the current repository.
     */
    private final MTStore store;

    public static List<RestoreAction> getCompatible(MTStore store, Shell shell, WidgetFactory widgetFactory,
            MTQueryActionProvider.Support support, List values) {
        List<RestoreAction> result = new ArrayList<>();
        // A query without an ID is never treated as the trash can.
        boolean trashCan = support.getQueryID().map(TRASH_CAN_QUERY::equals).orElse(false);
        if (trashCan) {
            getResultType(support.getQuery()).ifPresent(type -> {
                switch (type) {
                    case MODEL:
                    case SYMBOL:
                        result.add(new RestoreAction(store, shell, support, values));
                        break;
                    default:
                        break;
                }
            });
        }
        return result;
    }

    private RestoreAction(MTStore store, Shell shell, MTQueryActionProvider.Support support, List<Object> values) {
        super(shell, Babel.getInstance().getString("RestoreAction.title"),
                new HiDpiIcon(URLS.createURL("icon:t24/box_out.png")), support, values);
        this.store = store;
    }

    @Override
    public Optional<String> getToolTip() {
        return Optional.of(Babel.getInstance().getString(getValues().isEmpty()
                ? "AbstractQueryAction.noSelection" : "RestoreAction.description"));
    }

    @Override
    public boolean isEnabled() {
        // Any non-empty selection enables the action. Values that are not model or object headers
        // are skipped during the restore.
        return !getValues().isEmpty();
    }

    @Override
    public void performAction(Component invoker, Point p, MTRemoteChangeHandler errorHandler) {
        new SwingWorker<List<Object>, Void>() {
            @Override
            protected List<Object> doInBackground() {
                HistoryService history = store.service(HistoryService.class);
                // Every restore call uses the ID of the current repository.
                long repositoryID = store.getCurrentRepository().getID();
                List<Object> restored = new ArrayList<>();
                // Values are restored one at a time, in selection order.
                for (Object value : getValues()) {
                    if (value instanceof MTModelHeader) {
                        history.restoreModel(repositoryID, ((MTModelHeader) value).getID());
                        // A value is added only after its restore call returns. If a call throws,
                        // the loop ends and done reports the error instead of removing anything.
                        restored.add(value);
                    } else if (value instanceof MTSymbolHeader) {
                        history.restoreSymbol(repositoryID, ((MTSymbolHeader) value).getID());
                        restored.add(value);
                    }
                }
                return restored;
            }

            @Override
            protected void done() {
                try {
                    // Restored values leave the trash can.
                    getSupport().valuesRemoved(get());
                } catch (Exception ex) {
                    // Every failure, remote change or not, goes to unknownError.
                    errorHandler.unknownError(ex);
                }
            }
        }.execute();
    }
}
