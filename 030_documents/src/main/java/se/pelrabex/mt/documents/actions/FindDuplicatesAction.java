/*
 * Offers a find-duplicates action for query results of type DOCUMENT_SOURCES. performAction opens
 * FindDuplicateUI in a popup over the source documents of the values. The popup's first callback
 * passes the user's resolved groups to doMerge, which replaces the duplicates in the current
 * workspace on a worker thread while the shell shows progress, then refreshes the results.
 */
package se.pelrabex.mt.documents.actions;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javax.swing.SwingWorker;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class FindDuplicatesAction extends AbstractDocumentAction {

    private static final ResourceBundle langBundle = ResourceBundle.getBundle("/DocumentStrings");

    /**
     * Returns one action when the query's result type is DOCUMENT_SOURCES. It returns an empty
     * list for any other type or when no type is present.
     */
    public static List<FindDuplicatesAction> getCompatible(MTQueryActionProvider.Support support, ActionContext context,
            List values) {
        List<FindDuplicatesAction> result = new ArrayList<>();
        getResultType(support.getQuery()).ifPresent(type -> {
            switch (type) {
            case DOCUMENT_SOURCES:
                result.add(new FindDuplicatesAction(support, context, values));
                break;
            }
        });
        return result;
    }

    /**
     * Keeps only the values that isMTDocument accepts.
     */
    private FindDuplicatesAction(MTQueryActionProvider.Support support, ActionContext context,
            List<Document> values) {
        super(
                langBundle.getString("DocumentFindDuplicatesAction.title"),
                new HiDpiIcon(URLS.createURL("icon:t24/documents_exchange.png")), support, context,
                values.stream().filter(doc -> isMTDocument(doc)).collect(Collectors.toList()));
    }

    /**
     * With nothing selected, the action works on all values of the query result instead of the
     * filtered selection.
     */
    @Override
    protected List<Document> getValues() {
        if (getSupport().isEmptySelection()) {
            return getSupport().getAllValues();
        }
        return super.getValues();
    }

    public MTQueryActionProvider.Priority getPriority() {
        return MTQueryActionProvider.Priority.NORMAL;
    }

    /**
     * Each <br> in the description is replaced with a space.
     */
    public Optional<String> getToolTip() {
        if (getValues().isEmpty()) {
            return Optional.of(langBundle.getString("AbstractQueryAction.noResults"));
        }
        return Optional.of(langBundle.getString("DocumentFindDuplicatesAction.description").replace("<br>", " "));
    }

    /**
     * Returns false when there are no values, because anyMatch on an empty stream is false. A
     * single writable document is enough to enable the action.
     */
    public boolean isEnabled() {
        return getValues().stream().anyMatch(doc -> canWrite(doc, getContext().getStore()));
    }

    @Override
    public void performAction(Component invoker, Point p, MTRemoteChangeHandler errorHandler) {
        // Values whose source is null are dropped before the search starts.
        FindDuplicateUI ui = new FindDuplicateUI(getContext().getStore(),
                getValues().stream()
                        .map(AbstractDocumentAction::source)
                        .filter(doc -> doc != null)
                        .collect(Collectors.toList()));
        // getResolvedDuplicates is called inside the callback, so it reads the checkboxes as they
        // are when the callback runs.
        getSupport().showPopup(ui, Optional.empty(), () -> doMerge(ui.getResolvedDuplicates(), errorHandler),
                () -> {}, () -> true, invoker, p, false);
    }

    /**
     * After a fixed 250 ms pause, each map entry is merged with replaceDocuments(replacements,
     * keeper). An empty map merges nothing but still triggers the refresh.
     */
    private void doMerge(Map<MTDocumentHeader, List<MTDocumentHeader>> resolvedDuplicates,
            MTRemoteChangeHandler errorHandler) {
        var f = new CompletableFuture<Void>();
        getContext().getShell().showProgress(f, langBundle.getString("SearchReplaceAction.replacing"));
        new SwingWorker<Void, Void>() {

            @Override
            protected Void doInBackground() throws Exception {
                Thread.sleep(250);
                // Groups are merged one at a time. A group that fails with a remote change is
                // reported to the error handler, and the remaining groups are still merged.
                resolvedDuplicates.entrySet().stream().forEach(entry -> {
                    try {
                        getContext().getStore().getCurrentWorkspace().replaceDocuments(entry.getValue(), entry.getKey());
                    }
                    catch (MTRemoteChangeException ex) {
                        errorHandler.remoteChangeException(ex);
                    }
                });
                return null;
            }

            @Override
            protected void done() {
                try {
                    // f is completed before get(), so the future given to showProgress completes
                    // even when the background work failed. Such a failure is rethrown wrapped in
                    // a RuntimeException, and the refresh is skipped.
                    f.complete(null);
                    get();
                    // Results are refreshed once every group has been tried.
                    getSupport().resultUpdated();
                }
                catch (ExecutionException | InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }.execute();
    }
}
