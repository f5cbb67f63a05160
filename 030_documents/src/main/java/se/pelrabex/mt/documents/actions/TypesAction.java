/*
 * Provides a query action that adds or removes document types on the selected document sources.
 * performAction loads the repository's type headers in a SwingWorker, sorts them by title, and
 * opens a MultiUpdateUI popup. The popup gets the selection, a model that reads and edits each
 * document's types, and a creator for new types. The model's set and unset only edit the sources
 * in memory. persist saves the targets it receives in a second worker, refreshes their metadata
 * through dataType, and reports them to the query support while a shell progress indicator runs.
 */
package se.pelrabex.mt.documents.actions;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.documents.metadata.DocumentTypeType;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class TypesAction extends AbstractDocumentAction {

    private static final ResourceBundle langBundle = ResourceBundle.getBundle("/DocumentStrings");
    /**
     * Field initializers run after the superclass constructor, so getContext() already returns the
     * context that was passed in. The metadata type under mt.docTypes must be a DocumentTypeType,
     * or construction fails with ClassCastException.
     */
    private final DocumentTypeType dataType = (DocumentTypeType) getContext().getSource().getMetaData().type("mt.docTypes");

    /**
     * Gives one action for DOCUMENT_SOURCES queries and an empty list otherwise, including when no
     * result type is found.
     */
    public static List<TypesAction> getCompatible(MTQueryActionProvider.Support support, ActionContext context, List values) {
        List<TypesAction> result = new ArrayList<>();

        getResultType(support.getQuery()).ifPresent(type -> {
            switch (type) {
                case DOCUMENT_SOURCES:
                    result.add(new TypesAction(support, context, values));
                    break;
            }
        });
        return result;
    }

    private TypesAction(MTQueryActionProvider.Support support, ActionContext context, List<Document> values) {
        super(langBundle.getString("TypesAction.title"), new HiDpiIcon(URLS.createURL("icon:t24/tag.png")), support, context, getWritableMTDocuments(values, context.getStore()));
    }

    @Override
    public Optional<String> getToolTip() {
        if (getValues().isEmpty()) {
            return Optional.of(langBundle.getString("AbstractDocumentAction.noSelection"));
        } else {
            return Optional.of(langBundle.getString("TypesAction.description"));
        }
    }

    @Override
    public boolean isEnabled() {
        // This is false when the query has no result type, the type is not DOCUMENT_SOURCES, or
        // there are no values.
        return getResultType(getSupport().getQuery()).
                map(type -> !getValues().isEmpty() && type == QueryBuilderFactory.QueryType.DOCUMENT_SOURCES).
                orElse(false);
    }

    @Override
    public MTQueryActionProvider.Priority getPriority() {
        return MTQueryActionProvider.Priority.NORMAL;
    }

    @Override
    public void performAction(Component invoker, Point p, MTRemoteChangeHandler errorHandler) {
        new SwingWorker<List<MTDocumentTypeHeader>, Void>() {
            @Override
            protected List<MTDocumentTypeHeader> doInBackground() throws Exception {
                // Headers are sorted with String.compareTo, which is case-sensitive, so "Zeta"
                // comes before "alpha".
                return getContext().getStore().getCurrentRepository().findDocumentTypeHeaders().stream().
                        sorted((a, b) -> a.getTitle().compareTo(b.getTitle())).
                        collect(Collectors.toList());
            }

            @Override
            protected void done() {
                try {
                    // The UI is built in done, so it is created on the event thread with the
                    // sorted headers. A loading failure surfaced by get() is rethrown unchecked.
                    MultiUpdateUI<Document, MTDocumentTypeHeader> ui = new MultiUpdateUI<>(getValues(),
                            get(),
                            createModel(),
                            Optional.of(TypesAction.this::createDocumentType));

                    // ui::save is passed as the action callback and ui::isInputValid as the
                    // validity check. The empty lambda does nothing.
                    getSupport().showPopup(ui,
                            Optional.of(langBundle.getString("TypesAction.description")),
                            ui::save,
                            () -> {
                            },
                            ui::isInputValid, invoker, p, false);
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
        }.execute();
    }

    /**
     * Creates a type whose identifier is a random UUID and gives it the same title in every
     * current language. The type is saved before it is returned.
     */
    private MTDocumentType createDocumentType(String name) {
        MTDocumentType type = getContext().getStore().getCurrentRepository().createDocumentType(UUID.randomUUID().toString());
        getContext().getStore().getCurrentLanguages().
                forEach(lang -> type.setTitle(lang, name));
        type.save();
        return type;
    }

    private MultiUpdateUI.MultiUpdateModel<Document, MTDocumentTypeHeader> createModel() {
        return new MultiUpdateUI.MultiUpdateModel<Document, MTDocumentTypeHeader>() {
            @Override
            public String getValueTitle(MTDocumentTypeHeader value) {
                return value.getTitle();
            }

            @Override
            public Icon getValueIcon(MTDocumentTypeHeader value) {
                return new HiDpiIcon(URLS.createURL("icon:t24/tag.png"));
            }

            @Override
            public boolean isSet(Document target, MTDocumentTypeHeader value) {
                // Membership is checked against the source's current list of document types.
                return source(target).getDocumentTypes().contains(value);
            }

            @Override
            public boolean set(Document target, MTDocumentTypeHeader value) {
                // Returns false without any change when the type is already present, and true
                // after adding it. The result therefore reports whether this document changed.
                if (source(target).getDocumentTypes().contains(value)) {
                    return false;
                }
                source(target).addDocumentType(value);
                return true;
            }

            @Override
            public boolean unset(Document target, MTDocumentTypeHeader value) {
                // This mirrors set: it returns true only when a present type was removed.
                if (source(target).getDocumentTypes().contains(value)) {
                    source(target).removeDocumentType(value);
                    return true;
                }
                return false;
            }

            @Override
            public void persist(Collection<Document> updatedTargets) {
                // done completes f before reading the result, so the progress display ends even if
                // get() throws.
                CompletableFuture<Void> f = new CompletableFuture<>();
                getContext().getShell().showProgress(f, langBundle.getString("TypesAction.updating"));

                new SwingWorker<List<Object>, Void>() {
                    @Override
                    protected List<Object> doInBackground() throws Exception {
                        Thread.sleep(250);
                        List<Object> updated = new ArrayList<>();
                        // Each target is saved first. The list for valuesUpdated then receives
                        // what setMetaData returns when given the metadata that dataType extracts
                        // from the saved source.
                        updatedTargets.stream().forEach(value -> {
                            try {
                                MTDocument source = source(value);
                                source.save();
                                updated.add(value.setMetaData((MetaData) dataType.extract(source)));
                            } catch (MTAccessException ex) {
                                Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
                            }
                        });
                        return updated;
                    }

                    @Override
                    protected void done() {
                        try {
                            f.complete(null);
                            // get() wraps a background failure in ExecutionException, which is
                            // rethrown unchecked.
                            getSupport().valuesUpdated(get());
                        } catch (ExecutionException | InterruptedException ex) {
                            throw new RuntimeException(ex);
                        }
                    }
                }.execute();

            }
        };
    }
}
