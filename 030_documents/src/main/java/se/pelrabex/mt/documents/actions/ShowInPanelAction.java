/*
 * Adds a low-priority query action that turns the show-in-panel flag on or off for the selected
 * document sources. getCompatible creates the action only for DOCUMENT_SOURCES queries.
 * performAction opens a SingleUpdateUI popup offering off and on, and its save callback hands the
 * chosen flag to setShowInPanel. That method saves each document whose flag differs in a
 * SwingWorker, with a shell progress indicator running meanwhile, and then reports the changed
 * documents to the query support.
 */
package se.pelrabex.mt.documents.actions;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class ShowInPanelAction extends AbstractDocumentAction {

    private static final ResourceBundle langBundle = ResourceBundle.getBundle("/DocumentStrings");

    /**
     * Returns one action when the query's result type is DOCUMENT_SOURCES. Any other type, or no
     * result type at all, gives an empty list.
     */
    public static List<ShowInPanelAction> getCompatible(MTQueryActionProvider.Support support, ActionContext context, List values) {
        List<ShowInPanelAction> result = new ArrayList<>();

        getResultType(support.getQuery()).ifPresent(type -> {
            switch (type) {
                case DOCUMENT_SOURCES:
                    result.add(new ShowInPanelAction(support, context, values));
                    break;
            }
        });
        return result;
    }

    private ShowInPanelAction(MTQueryActionProvider.Support support, ActionContext context, List<Document> values) {
        // The selection reaches the superclass only after passing through getWritableMTDocuments
        // with the context's store.
        super(langBundle.getString("ShowInPanelAction.title"), new HiDpiIcon(URLS.createURL("icon:t24/window_split_ver.png")), support, context, getWritableMTDocuments(values, context.getStore()));
    }

    @Override
    public MTQueryActionProvider.Priority getPriority() {
        return MTQueryActionProvider.Priority.LOW;
    }

    @Override
    public String getName() {
        return langBundle.getString("ShowInPanelAction.title");
    }

    @Override
    public Icon getIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t24/window_split_ver_earth.png"));
    }

    @Override
    public Optional<String> getToolTip() {
        if (getValues().isEmpty()) {
            return Optional.of(langBundle.getString("AbstractQueryAction.noSelection"));

        } else {
            return Optional.of(langBundle.getString("ShowInPanelAction.description"));
        }
    }

    @Override
    public boolean isEnabled() {
        // This is true only when values are present and the result type is DOCUMENT_SOURCES. A
        // query with no result type gives false.
        return getResultType(getSupport().getQuery()).
                map(type -> !getValues().isEmpty() && type == QueryBuilderFactory.QueryType.DOCUMENT_SOURCES).
                orElse(false);
    }

    @Override
    public void performAction(Component invoker, Point p, MTRemoteChangeHandler errorHandler) {
        // The choices are false and true, with no initial value and no none or new entry.
        // DefaultComboBoxModel selects the first element added, so the popup opens on false (off).
        // save therefore always passes a present Optional, which keeps value.get() below from
        // failing.
        SingleUpdateUI<Boolean> ui = new SingleUpdateUI<Boolean>(Arrays.asList(false, true), Optional.empty(), false, Optional.empty()) {

            @Override
            String getNoSelectionText() {
                return langBundle.getString("ShowInPanelAction.off");
            }

            @Override
            String getValueText(Boolean value) {
                return value ? langBundle.getString("ShowInPanelAction.on") : langBundle.getString("ShowInPanelAction.off");
            }

            @Override
            Icon getValueIcon(Boolean value) {
                return new HiDpiIcon(URLS.createURL("icon:t16/" + (value ? "check.png" : "delete.png")));
            }
        };

        // The third argument runs ui.save and applies the chosen flag to the current values.
        // ui::isInputValid is always true here, because with no creator the text field is hidden.
        getSupport().showPopup(ui, getToolTip(),
                () -> ui.save(value -> setShowInPanel(getValues(), value.get())),
                () -> {
                },
                ui::isInputValid, invoker, p, false);
    }

    private void setShowInPanel(List<Document> documents, boolean showInPanel) {
        // The progress display is tied to f, which is completed only in done, after the background
        // saves finish or fail.
        CompletableFuture<Void> f = new CompletableFuture<>();
        getContext().getShell().showProgress(f, langBundle.getString("ShowInPanelAction.updating"));

        new SwingWorker<List<Object>, Void>() {
            @Override
            protected List<Object> doInBackground() throws Exception {
                Thread.sleep(250);
                List<Object> updated = new ArrayList<>();
                // Only documents whose flag differs are changed and saved. For example, with
                // documents flagged true, false, true and showInPanel set to true, only the second
                // is saved and updated holds one entry.
                documents.stream().forEach(doc -> {
                    MTDocument source = AbstractDocumentAction.source(doc);
                    if (showInPanel != source.isShowInPanel()) {
                        try {
                            source.setShowInPanel(showInPanel);
                            source.save();
                            updated.add(doc);
                        } catch (MTAccessException ex) {
                            Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
                        }
                    }

                });
                return updated;
            }

            @Override
            protected void done() {
                try {
                    // f is completed first, so the progress display ends even if get() then
                    // throws. get() wraps a background failure in ExecutionException, which is
                    // rethrown unchecked.
                    f.complete(null);
                    getSupport().valuesUpdated(get());
                } catch (ExecutionException | InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }.execute();
    }
}
