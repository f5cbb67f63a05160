package se.pelrabex.mt.queries.actions;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.ui.UIRevisionTransitionPopup;

/**
 * Collects the values an action could not change because they are in locked (approved)
 * revisions, and afterwards offers to create new versions of them, or to edit the approved
 * revisions where that is allowed. The result is run again when the user made new versions.
 */
public class LockedRevisionsUI implements MTQueryActionProvider.RevisionHandler {

    private final MTQueryActionProvider.Support support;
    private final MTStore store;
    private final Shell shell;
    private final Component invoker;
    private final Point p;
    private final List<Object> locked = new ArrayList<>();

    public LockedRevisionsUI(MTQueryActionProvider.Support support, MTStore store, Shell shell,
            Component invoker, Point p) {
        this.support = support;
        this.store = store;
        this.shell = shell;
        this.invoker = invoker;
        this.p = p;
    }

    @Override
    public synchronized void addLockedRevision(Object value) {
        locked.add(value);
    }

    /**
     * Does nothing when no value was locked. The revision operations are prepared in the
     * background and the popup is then shown on the event thread.
     */
    @Override
    public void showLockedRevisions() {
        final List<Object> values;
        synchronized (this) {
            values = new ArrayList<>(locked);
            locked.clear();
        }
        if (values.isEmpty()) {
            return;
        }
        new SwingWorker<Optional<UIRevisionTransitionPopup.LockedItems>, Void>() {
            @Override
            protected Optional<UIRevisionTransitionPopup.LockedItems> doInBackground() {
                return createLockedItems(values);
            }

            @Override
            protected void done() {
                try {
                    get().ifPresent(items -> SwingUtilities.invokeLater(() -> show(items)));
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
        }.execute();
    }

    private void show(UIRevisionTransitionPopup.LockedItems items) {
        UIRevisionTransitionPopup popup = new UIRevisionTransitionPopup(
                SwingUtilities.getWindowAncestor(invoker), items, canEditApproved(), true, false);
        popup.show(invoker, p.x, p.y);
        UIRevisionTransitionPopup.Option option = popup.getUserOption();
        if (option == UIRevisionTransitionPopup.Option.CREATE_NEW_VERSIONS
                || option == UIRevisionTransitionPopup.Option.EDIT_APPROVED) {
            support.resultUpdated();
        }
    }

    /**
     * Models and objects are handled; other values cannot get new versions here and are left
     * out. Mixed values are handled by their first kind.
     */
    private Optional<UIRevisionTransitionPopup.LockedItems> createLockedItems(List<Object> values) {
        Object first = values.get(0);
        if (first instanceof MTModel) {
            Map<MTRevisionOperation, MTModel> map = new HashMap<>();
            values.stream().filter(MTModel.class::isInstance).map(MTModel.class::cast)
                    .forEach(model -> map.put(model.createRevision(), model));
            return Optional.of(new UIRevisionTransitionPopup.Models(map, shell, store, false));
        }
        if (first instanceof MTSymbol) {
            Set<MTSymbol> symbols = new HashSet<>();
            values.stream().filter(MTSymbol.class::isInstance).map(MTSymbol.class::cast).forEach(symbols::add);
            return DefaultQueryActions.getRevisionOperationMap(symbols)
                    .map(map -> new UIRevisionTransitionPopup.Symbols(map, symbols, shell, store, false));
        }
        return Optional.empty();
    }

    private boolean canEditApproved() {
        return store.getCurrentUser().hasPrivileges(MTUserHeader.RepositoryPrivilege.EDIT_APPROVED);
    }
}
