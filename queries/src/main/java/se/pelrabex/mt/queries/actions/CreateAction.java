/*
 * Lets the user make a document, a document type or a document in a document source from a title
 * typed into a popup. getCompatible offers one action for document and document type queries. For
 * document source queries it offers one only if some source has a creator. performAction shows a
 * text field and passes its trimmed text to create. create builds and saves the item on a worker
 * thread, then adds it to the results and opens it for editing on the event thread.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.swing.BorderFactory;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.queries.storage.ProviderHelper;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Creates a new document or document type under a title the user types, adds it to the result
 * and opens its properties. New documents of a document query are made by the first queried
 * source that can create documents.
 */
public class CreateAction extends AbstractQueryAction<Object> {

    private final MTStore store;
    private final QueryBuilderFactory.QueryType type;
    /**
     * Null except for document source queries, where it is the source whose creator makes the new
     * document.
     */
    private final DocumentSource source;

    public static List<CreateAction> getCompatible(MTStore store, Shell shell, WidgetFactory widgetFactory,
            MTQueryActionProvider.Support support, List values, ProviderHelper providers,
            RepositoryConfiguration configuration, Collection<DocumentSource> documentSources) {
        List<CreateAction> result = new ArrayList<>();
        getResultType(support.getQuery()).ifPresent(type -> {
            switch (type) {
                case DOCUMENT:
                case DOCUMENT_TYPE:
                    // No source is needed here; the current repository creates these items
                    // directly.
                    result.add(new CreateAction(store, shell, support, values, type, null));
                    break;
                case DOCUMENT_SOURCES:
                    // A query that carries its own document sources is limited to them; otherwise
                    // every source given to the provider is a candidate.
                    Collection<DocumentSource> sources = support.getQuery().getState().isWithDocumentSources()
                            ? support.getQuery().getState().getDocumentSources() : documentSources;
                    // Only the first source with a creator is used, so at most one action is
                    // offered, and none when no source can create.
                    sources.stream()
                            .filter(s -> s.getCreator().isPresent())
                            .findFirst()
                            .ifPresent(s -> result.add(new CreateAction(store, shell, support, values, type, s)));
                    break;
                default:
                    break;
            }
        });
        return result;
    }

    private CreateAction(MTStore store, Shell shell, MTQueryActionProvider.Support support, List<Object> values,
            QueryBuilderFactory.QueryType type, DocumentSource source) {
        // Document source queries use the same label as plain documents.
        super(shell, Babel.getInstance().getString(type == QueryBuilderFactory.QueryType.DOCUMENT_TYPE
                ? "CreateAction.documentType" : "CreateAction.document"),
                new HiDpiIcon(URLS.createURL("icon:t24/plus.png")), support, values);
        this.store = store;
        this.type = type;
        this.source = source;
    }

    @Override
    public MTQueryActionProvider.Priority getPriority() {
        return MTQueryActionProvider.Priority.HIGH;
    }

    @Override
    public Optional<String> getToolTip() {
        return Optional.of(Babel.getInstance().getString("CreateAction.description"));
    }

    @Override
    public boolean isEnabled() {
        // Always enabled, since creating needs no selection.
        return true;
    }

    @Override
    public void performAction(Component invoker, Point p, MTRemoteChangeHandler errorHandler) {
        JTextField title = new JTextField(30);
        title.setBorder(BorderFactory.createCompoundBorder(title.getBorder(), BorderFactory.createEmptyBorder(2, 2, 2, 2)));
        // Confirm is enabled only while the field holds non-blank text, and create gets the
        // trimmed text, so "  Plan " becomes the title "Plan".
        getSupport().showPopup(title, Optional.of(Babel.getInstance().getString("CreateAction.title")),
                () -> create(title.getText().trim(), errorHandler), () -> {
                }, () -> !title.getText().isBlank(), invoker, p, false, false);
        // Focus is requested after showPopup has placed the field, so typing goes straight into
        // it.
        title.requestFocusInWindow();
    }

    private void create(String title, MTRemoteChangeHandler errorHandler) {
        new SwingWorker<Object, Void>() {
            @Override
            protected Object doInBackground() throws Exception {
                switch (type) {
                    case DOCUMENT: {
                        // Each new item gets a fresh random UUID string from the repository's
                        // create call, and its title is set in the current language only.
                        MTDocument document = store.getCurrentRepository().createDocument(UUID.randomUUID().toString());
                        document.setTitle(store.getCurrentLanguage(), title);
                        document.save();
                        return document;
                    }
                    case DOCUMENT_TYPE: {
                        MTDocumentType documentType = store.getCurrentRepository().createDocumentType(UUID.randomUUID().toString());
                        documentType.setTitle(store.getCurrentLanguage(), title);
                        documentType.save();
                        return documentType;
                    }
                    default: {
                        // getCompatible builds this case only with a source whose creator is
                        // present, so get finds a value here.
                        DocumentSource.Creator creator = source.getCreator().get();
                        Document document = creator.create();
                        // setMetaData returns the document to keep, hence the reassignment; a
                        // source without a text title type yields an untitled document.
                        MetaDataType<?> titleType = source.getMetaDataType("mt.title");
                        if (titleType instanceof MetaDataType.TextMetaDataType) {
                            document = document.setMetaData(new MetaData.TextValue((MetaDataType.TextMetaDataType) titleType, title));
                        }
                        // The document is saved through the same creator that made it.
                        creator.save(List.of(document));
                        return document;
                    }
                }
            }

            @Override
            protected void done() {
                try {
                    // get rethrows failures from doInBackground wrapped in an ExecutionException,
                    // so the cause is what shows a remote change.
                    Object created = get();
                    getSupport().valueAdded(created);
                    // The new item is opened for editing on its "general" page.
                    getShell().edit(created, "general");
                } catch (Exception ex) {
                    // Remote change conflicts go to their own handler; anything else, including
                    // failures in valueAdded or edit, counts as an unknown error.
                    if (ex.getCause() instanceof MTRemoteChangeException) {
                        errorHandler.remoteChangeException((MTRemoteChangeException) ex.getCause());
                    } else {
                        errorHandler.unknownError(ex);
                    }
                }
            }
        }.execute();
    }
}
