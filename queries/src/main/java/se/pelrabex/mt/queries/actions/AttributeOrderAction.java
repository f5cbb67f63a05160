/*
 * Provides one action that reorders fields. It is offered only when the query's first result type
 * is ATTRIBUTE_TYPE, at least one type is given, and the current user holds MANAGE_FIELDS. When
 * run, it loads every field type of the current repository off the event thread and then shows an
 * AttributeOrderUI in a popup. Confirming the popup saves, in the background, only the types the
 * UI reports as changed, and then passes them to the support's valuesUpdated.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.type.Type;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Changes the order in which fields are shown on models and on objects of each type. Offered on
 * field results to users who may manage fields.
 */
public class AttributeOrderAction extends AbstractQueryAction<Object> {

    private final MTStore store;
    private final List<Type> types;

    /**
     * Returns a list with zero or one action, so callers can merge it with other providers' lists.
     * The raw values list is passed to the action unchanged.
     */
    public static List<AttributeOrderAction> getCompatible(MTStore store, Shell shell, WidgetFactory widgetFactory,
            MTQueryActionProvider.Support support, List<Type> types, List values) {
        List<AttributeOrderAction> result = new ArrayList<>();
        getResultType(support.getQuery()).ifPresent(type -> {
            // All three conditions must hold. A query with no result types never reaches this
            // lambda, because getResultType returns empty.
            if (type == QueryBuilderFactory.QueryType.ATTRIBUTE_TYPE && !types.isEmpty()
                    && store.getCurrentUser().hasPrivileges(MTUserHeader.RepositoryPrivilege.MANAGE_FIELDS)) {
                result.add(new AttributeOrderAction(store, shell, support, types, values));
            }
        });
        return result;
    }

    private AttributeOrderAction(MTStore store, Shell shell, MTQueryActionProvider.Support support, List<Type> types,
            List<Object> values) {
        super(shell, Babel.getInstance().getString("AttributeOrderAction.title"),
                new HiDpiIcon(URLS.createURL("icon:t24/list_style_bullets.png")), support, values);
        this.store = store;
        this.types = types;
    }

    @Override
    public Optional<String> getToolTip() {
        return Optional.of(Babel.getInstance().getString("AttributeOrderAction.description"));
    }

    /**
     * Always enabled, even with no selection: the action works on the given types, not on the
     * selected values.
     */
    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void performAction(Component invoker, Point p, MTRemoteChangeHandler errorHandler) {
        new SwingWorker<List<MTAttributeType>, Void>() {
            @Override
            protected List<MTAttributeType> doInBackground() {
                // Runs on the worker thread, so a slow repository does not freeze the UI while the
                // field list loads.
                return store.getCurrentRepository().findAttributeTypes();
            }

            @Override
            protected void done() {
                try {
                    // get() returns the list loaded above. If loading failed, its exception is
                    // wrapped and rethrown on the event thread, and no popup is shown.
                    AttributeOrderUI ui = new AttributeOrderUI(types, get(), invoker);
                    // The tooltip always has a value, so get() cannot fail. save is the confirm
                    // callback; the cancel callback does nothing, so a cancelled popup writes
                    // nothing.
                    getSupport().showPopup(ui, Optional.of(getToolTip().get()), () -> save(ui, errorHandler), () -> {
                    }, null, invoker, p, false);
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
        }.execute();
    }

    /**
     * The new positions are written to the fields on the event thread and saved in the background.
     */
    private void save(AttributeOrderUI ui, MTRemoteChangeHandler errorHandler) {
        // With nothing changed, no worker is started and valuesUpdated is not called.
        Set<MTAttributeType> updated = ui.getUpdatedTypes();
        if (updated.isEmpty()) {
            return;
        }
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() {
                // Types are saved one after another. An exception stops the loop, and any types
                // not yet saved in that run stay unsaved.
                updated.forEach(MTAttributeType::save);
                return null;
            }

            @Override
            protected void done() {
                // get() rethrows a failure from the background save. In that case valuesUpdated is
                // skipped and the error goes to unknownError.
                try {
                    get();
                    // The changed set is copied into a new list because valuesUpdated takes a
                    // list.
                    getSupport().valuesUpdated(new ArrayList<>(updated));
                } catch (Exception ex) {
                    errorHandler.unknownError(ex);
                }
            }
        }.execute();
    }
}
