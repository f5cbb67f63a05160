/*
 * Offers a merge of duplicate objects or documents in a query result, and carries out the merge
 * the user confirms. getCompatible creates the action only for object or document results, and
 * isEnabled allows it for two or more values that are all editable. performAction shows a popup
 * where the user picks the value to keep, with the first value preselected. merge then replaces
 * the other values with the kept one on a worker thread and reports the outcome back to the
 * support on the event thread.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Merges duplicates: of the selected objects or documents one is kept, and every use of the
 * others is replaced by it. Objects in locked revisions are merged only by users who may edit
 * approved revisions.
 */
public class MergeAction extends AbstractQueryAction<Object> {

    private final MTStore store;
    private final boolean canEditApproved;

    /**
     * Returns at most one action. The list stays empty when the query has no result type or its
     * type is not SYMBOL or DOCUMENT.
     */
    public static List<MergeAction> getCompatible(MTStore store, Shell shell, WidgetFactory widgetFactory,
            MTQueryActionProvider.Support support, List values, boolean canEditApproved) {
        List<MergeAction> result = new ArrayList<>();
        getResultType(support.getQuery()).ifPresent(type -> {
            switch (type) {
                case SYMBOL:
                case DOCUMENT:
                    result.add(new MergeAction(store, shell, support, values, canEditApproved));
                    break;
                default:
                    break;
            }
        });
        return result;
    }

    private MergeAction(MTStore store, Shell shell, MTQueryActionProvider.Support support, List<Object> values,
            boolean canEditApproved) {
        super(shell, Babel.getInstance().getString("MergeAction.title"),
                new HiDpiIcon(URLS.createURL("icon:t24/documents_exchange.png")), support, values);
        this.store = store;
        this.canEditApproved = canEditApproved;
    }

    @Override
    public Optional<String> getToolTip() {
        // With fewer than two values the tooltip asks for a second selection instead of describing
        // the merge.
        return Optional.of(Babel.getInstance().getString(getValues().size() < 2
                ? "MergeAction.selectTwo" : "MergeAction.description"));
    }

    @Override
    public boolean isEnabled() {
        // One value the user may not change disables the whole merge, because every non-kept value
        // is replaced.
        return getValues().size() >= 2 && getValues().stream().allMatch(this::isEditable);
    }

    @Override
    public void performAction(Component invoker, Point p, MTRemoteChangeHandler errorHandler) {
        // The first value is passed as the initial choice, so the popup opens with a value to keep
        // already selected.
        SingleUpdateUI<Object> ui = new SingleUpdateUI<>(getValues(), Optional.of(getValues().get(0)), false,
                Optional.empty()) {
            @Override
            String getNoSelectionText() {
                return " ";
            }

            @Override
            String getValueText(Object value) {
                return title(value);
            }

            @Override
            Icon getValueIcon(Object value) {
                return new HiDpiIcon(URLS.createURL(value instanceof MTSymbolHeader
                        ? "icon:t16/objects.png" : "icon:t16/document_empty.png"));
            }
        };
        // The save callback only runs merge when the popup's save hands back a kept value. The
        // cancel callback does nothing, and ui::isInputValid controls whether the popup can be
        // confirmed.
        getSupport().showPopup(ui, Optional.of(Babel.getInstance().getString("MergeAction.keep")),
                () -> ui.save(kept -> kept.ifPresent(k -> merge(k, errorHandler))), () -> {
                }, ui::isInputValid, invoker, p, false);
    }

    private void merge(Object kept, MTRemoteChangeHandler errorHandler) {
        // Values are compared by identity. If the user keeps B out of [A, B, C], then replaced is
        // [A, C].
        List<Object> replaced = getValues().stream().filter(v -> v != kept).collect(Collectors.toList());
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                // The type of the kept value decides the branch. The cast on each replaced value
                // expects it to be the same kind of header as the kept one.
                if (kept instanceof MTSymbolHeader) {
                    store.getCurrentWorkspace().replaceSymbols(
                            replaced.stream().map(MTSymbolHeader.class::cast).collect(Collectors.toList()),
                            (MTSymbolHeader) kept);
                } else {
                    store.getCurrentWorkspace().replaceDocuments(
                            replaced.stream().map(MTDocumentHeader.class::cast).collect(Collectors.toList()),
                            (MTDocumentHeader) kept);
                }
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                    // The result is refreshed only after the replacement succeeds: the replaced
                    // values are removed and the kept value is reported as updated.
                    getSupport().valuesRemoved(replaced);
                    getSupport().valuesUpdated(List.of(kept));
                } catch (Exception ex) {
                    // get() wraps any error from doInBackground, so the cause is checked to route
                    // remote-change conflicts to their own handler.
                    if (ex.getCause() instanceof MTRemoteChangeException) {
                        errorHandler.remoteChangeException((MTRemoteChangeException) ex.getCause());
                    } else {
                        errorHandler.unknownError(ex);
                    }
                }
            }
        }.execute();
    }

    private boolean isEditable(Object value) {
        if (value instanceof MTSymbol) {
            MTSymbol symbol = (MTSymbol) value;
            // A locked revision is editable only when canEditApproved is true, and both cases also
            // need write permission.
            return symbol.canUserWrite() && (!symbol.isRevisionLocked() || canEditApproved);
        }
        if (value instanceof MTDocument) {
            return ((MTDocument) value).canUserWrite();
        }
        // Values that are neither objects nor documents are never editable, which keeps the action
        // disabled for them.
        return false;
    }

    static String title(Object value) {
        String title = null;
        if (value instanceof MTSymbolHeader) {
            title = ((MTSymbolHeader) value).getTitle();
        } else if (value instanceof MTDocumentHeader) {
            title = ((MTDocumentHeader) value).getTitle();
        }
        // Values without a title, or of other types, show an empty string rather than null.
        return title == null ? "" : title;
    }
}
