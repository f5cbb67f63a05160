/*
 * Toggles the prefix lock of the selected documents, which may be store documents or values that
 * DocumentBridge turns into one. The label is chosen once, when the action is built. performAction
 * decides lock or unlock again from the current values, and it locks unless every value is a
 * locked document. A worker saves only the documents whose flag differs, and the support is told
 * of exactly those values.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.DocumentBridge;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Locks the prefixes of the selected documents so that they are not renumbered, or unlocks them
 * when all are locked already. Offered to users who may lock prefixes.
 */
public class LockPrefixAction extends AbstractQueryAction<Object> {

    public static List<LockPrefixAction> getCompatible(MTStore store, Shell shell, WidgetFactory widgetFactory,
            MTQueryActionProvider.Support support, List values) {
        List<LockPrefixAction> result = new ArrayList<>();
        if (!store.getCurrentUser().hasPrivileges(MTUserHeader.RepositoryPrivilege.LOCK_PREFIX)) {
            return result;
        }
        getResultType(support.getQuery()).ifPresent(type -> {
            switch (type) {
                case DOCUMENT:
                case DOCUMENT_SOURCES:
                    result.add(new LockPrefixAction(shell, support, values));
                    break;
                default:
                    break;
            }
        });
        return result;
    }

    private LockPrefixAction(Shell shell, MTQueryActionProvider.Support support, List<Object> values) {
        // An empty selection is not "all locked", so the label then offers locking.
        super(shell, Babel.getInstance().getString(allLocked(values) ? "LockPrefixAction.unlock" : "LockPrefixAction.lock"),
                new HiDpiIcon(URLS.createURL("icon:t24/lock.png")), support, values);
    }

    @Override
    public Optional<String> getToolTip() {
        return Optional.of(Babel.getInstance().getString(getValues().isEmpty()
                ? "AbstractQueryAction.noSelection" : "LockPrefixAction.description"));
    }

    @Override
    public boolean isEnabled() {
        // Every value must be a document the user may write; one value that is not a document
        // disables the action.
        return !getValues().isEmpty() && getValues().stream().allMatch(v -> document(v).map(MTDocument::canUserWrite).orElse(false));
    }

    @Override
    public void performAction(Component invoker, Point p, MTRemoteChangeHandler errorHandler) {
        // Worked out again here instead of reusing the choice made for the label.
        boolean lock = !allLocked(getValues());
        new SwingWorker<List<Object>, Void>() {
            @Override
            protected List<Object> doInBackground() {
                List<Object> updated = new ArrayList<>();
                for (Object value : getValues()) {
                    Optional<MTDocument> doc = document(value);
                    // Values that are not documents, or are already in the wanted state, are
                    // skipped, so the updated list can be empty.
                    if (doc.isPresent() && doc.get().isPrefixLocked() != lock) {
                        doc.get().setPrefixLocked(lock);
                        doc.get().save();
                        updated.add(value);
                    }
                }
                return updated;
            }

            @Override
            protected void done() {
                try {
                    getSupport().valuesUpdated(get());
                } catch (Exception ex) {
                    errorHandler.unknownError(ex);
                }
            }
        }.execute();
    }

    private static boolean allLocked(List<Object> values) {
        return !values.isEmpty() && values.stream().allMatch(v -> document(v).map(MTDocument::isPrefixLocked).orElse(false));
    }

    private static Optional<MTDocument> document(Object value) {
        // Store documents are used directly; other values are tried through DocumentBridge, which
        // yields an empty Optional when it finds none.
        return value instanceof MTDocument ? Optional.of((MTDocument) value) : DocumentBridge.asMTDocument(value);
    }
}
