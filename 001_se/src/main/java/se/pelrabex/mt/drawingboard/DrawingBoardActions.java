/*
 * Builds the context-menu and shortcut actions a drawing board offers for a vertex or a model:
 * description editing, field editing, and listing, creating, linking, opening and removing
 * documents. The menu builders and the public edit/show entry points create abstract
 * AbstractAction subclasses whose anonymous subclasses bind them to one vertex's symbol or to one
 * model. Most actions load data on a SwingWorker background thread and then open a popup at the
 * invoker point from done(), which runs on the event thread. Saves also run on SwingWorkers and
 * set the shell's busy flag before the work and clear it in done(). Remote-change conflicts go
 * through handleError to an optional handler read from the action's "error-handler" property.
 * Edge, header and model-type queries return empty lists or null.
 */
package se.pelrabex.mt.drawingboard;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTEdgeHeader;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.store.MTVariableSubstitution;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.ui.LazyModelingActionGroup;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionGroup;
import se.pelrabex.extensions.ui.ModelingActionProvider;
import se.pelrabex.extensions.ui.ShellNotification;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.extensions.ui.selectors.SingleSelector;
import se.pelrabex.mt.KeyboardShortcut;
import se.pelrabex.mt.drawingboard.server.LiteSubscriberAction;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.geom.ShapeTools;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Every action type below is an inner class, so each one reaches the shared services and selector
 * factory through this provider instance instead of taking them as arguments.
 */
public class DrawingBoardActions implements ModelingActionProvider {

    /**
     * Gives the actions the shell (busy flag, notifications, main frame), the store (current
     * repository and current language) and the content selector.
     */
    private final Services services;

    /**
     * Built once in the constructor around the services' content selector, and then used by every
     * "use existing document" popup this provider opens.
     */
    private final WrappedCachingSelectorFactory selectorFactory;

    private static final Logger LOG = Logger.getLogger(DrawingBoardActions.class.getName());

    public DrawingBoardActions(Services services) {
        this.services = services;
        selectorFactory = new WrappedCachingSelectorFactory(services.getContentSelector());
    }

    @Override
    public List<ModelingAction> getActionsForCompleteVertex(MTCompleteVertex vertex, Component invoker, Point p) {
        List<ModelingAction> result = new ArrayList<>();
        boolean editable = isVertexEditable(vertex);
        try {
            Action a = createVertexDescriptionAction(vertex, invoker, p, editable);
            a.putValue(Action.ACCELERATOR_KEY, KeyboardShortcut.DESCRIPTIONS.getKeyStroke());
            result.add(new ModelingAction(a));

            result.add(new ModelingAction(createVertexFieldAction(vertex, invoker, p, editable, vertex.getSymbol().getUUID())));

            result.add(new VertexDocumentsGroup(vertex, invoker, p, editable));
        } catch (MalformedURLException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        }

        return result;
    }

    /**
     * Runs the same description action the menu offers, right away. The synthetic ActionEvent's
     * source and command are never read by DescriptionAction, so only the call itself matters.
     */
    public void editDescription(MTCompleteVertex vertex, Component invoker, Point p) {
        try {
            Action a = createVertexDescriptionAction(vertex, invoker, p, isVertexEditable(vertex));
            a.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
        } catch (MalformedURLException ex) {
            Logger.getLogger(DrawingBoardActions.class.getName()).log(Level.SEVERE, null, ex);

        }
    }

    /**
     * Model counterpart of the vertex version above, using model editability, which ignores symbol
     * locks.
     */
    public void editDescription(MTCompleteModel model, Component invoker, Point p) {
        try {
            Action a = createModelDescriptionAction(model, invoker, p, isModelEditable(model));
            a.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
        } catch (MalformedURLException ex) {
            Logger.getLogger(DrawingBoardActions.class.getName()).log(Level.SEVERE, null, ex);

        }
    }

    /**
     * Uses the symbol's UUID as the data-object identifier, the same one
     * getActionsForCompleteVertex passes, so both paths open an identical field editor.
     */
    public void editFields(MTCompleteVertex vertex, Component invoker, Point p) {
        try {
            Action a = createVertexFieldAction(vertex, invoker, p, isVertexEditable(vertex), vertex.getSymbol().getUUID());
            a.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
        } catch (MalformedURLException ex) {
            Logger.getLogger(DrawingBoardActions.class.getName()).log(Level.SEVERE, null, ex);

        }
    }

    /**
     * The data-object identifier here is the model's own UUID.
     */
    public void editFields(MTCompleteModel model, Component invoker, Point p) {
        try {
            Action a = createModelFieldAction(model, invoker, p, isModelEditable(model), model.getUUID());
            a.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
        } catch (MalformedURLException ex) {
            Logger.getLogger(DrawingBoardActions.class.getName()).log(Level.SEVERE, null, ex);

        }
    }

    public void showDocuments(MTCompleteVertex vertex, Component invoker, Point p) {
        // Editability here is model editability plus the symbol's revision lock; unlike
        // isVertexEditable, the symbol's own canUserWrite is not checked.
        boolean editable = isModelEditable(vertex.getModel()) && !vertex.getSymbol().isRevisionLocked();
        try {
            // The abstract saveDocument in DocumentsAction declares no checked exceptions, so
            // access and remote-change failures from the real save are caught and logged here
            // instead of being passed on.
            DocumentsAction a = new DocumentsAction(invoker, p, editable) {

                @Override
                List<Document> loadDocuments() {
                    return vertex.getSymbol().findConnectedDocuments();
                }

                @Override
                void saveDocument(Document document, boolean translated) {
                    try {
                        DrawingBoardActions.this.saveDocument(vertex, document, translated);
                    } catch (MTAccessException | MTRemoteChangeException ex) {
                        Logger.getLogger(DrawingBoardActions.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            };
            a.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
        } catch (MalformedURLException ex) {
            Logger.getLogger(DrawingBoardActions.class.getName()).log(Level.SEVERE, null, ex);

        }
    }

    @Override
    public ModelingAction getShortcutActionForCompleteVertex(MTCompleteVertex vertex, KeyStroke ks, boolean doubleClick, Component invoker, Point p) {
        // Only a double click on a vertex whose symbol type ID is "TEXT" does anything: it opens
        // the description editor at once. Key strokes and all other symbols fall through.
        if (doubleClick && "TEXT".equals(vertex.getSymbol().getTypeID())) {
            editDescription(vertex, invoker, p);
        }

        // Null is returned even after the editor was opened, so the caller never gets an action to
        // run itself.
        return null;
    }

    public List<ModelingAction> getActionsForSymbolHeader(MTSymbolHeader symbol) {
        return new ArrayList<>();
    }

    public List<? extends ModelingAction> getActionsForModelType(ModelType modelType) {
        return new ArrayList<>();
    }

    @Override
    public List<? extends ModelingAction> getActionsForCompleteModel(MTCompleteModel model, Component invoker, Point p) {

        List<ModelingAction> result = new ArrayList<>();

        boolean editable = isModelEditable(model);

        try {

            Action a = createModelDescriptionAction(model, invoker, p, editable);
            a.putValue(Action.ACCELERATOR_KEY, KeyboardShortcut.DESCRIPTIONS.getKeyStroke());
            result.add(new ModelingAction(a));

            result.add(new ModelingAction(createModelFieldAction(model, invoker, p, editable, model.getUUID())));

            // The last argument is useExisting, so draft models get no "use existing document"
            // entry. Linking and unlinking save the model right away, because each change is
            // otherwise only held in memory on the model object.
            result.add(new DocumentsGroup(model, invoker, p, editable, model.getWorkflowState() != WorkflowState.DRAFT) {

                @Override
                List<Document> loadDocuments() {
                    return model.findConnectedDocuments();
                }

                @Override
                void saveDocument(Document document, boolean translated) throws Exception {
                    DrawingBoardActions.this.saveDocument(model, document, translated);
                }

                @Override
                void removeDocument(Document document) throws Exception {
                    model.disconnectDocument(document);
                    model.save();
                }

                @Override
                void addExistingDocument(Document document) throws Exception {
                    model.connectDocument(document);
                    model.save();
                }
            });

            WorkflowState state = model.getWorkflowState();
            // For example, an EDITABLE or UNDER_REVISION model gets the subscriber action, while
            // ARCHIVED, DRAFT and NEW models do not.
            if (!Arrays.asList(WorkflowState.ARCHIVED, WorkflowState.DRAFT, WorkflowState.NEW).contains(state)) {
                result.add(new ModelingAction(new LiteSubscriberAction(services.getShell(), model, invoker, p)));
            }
        } catch (MalformedURLException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        }

        return result;
    }

    @Override
    public ModelingAction getShortcutActionForCompleteModel(MTCompleteModel model, KeyStroke ks, boolean doubleClick, Component invoker, Point p) {

        return null;
    }

    public List<? extends ModelingAction> getActionsForModelHeader(MTModelHeader model) {
        return new ArrayList<>();
    }

    @Override
    public List<ModelingAction> getActionsForCompleteEdge(MTCompleteEdge edge, Component invoker, Point p) {
        return new ArrayList<>();
    }

    @Override
    public ModelingAction getShortcutActionForCompleteEdge(MTCompleteEdge edge, KeyStroke ks, boolean doubleClick, Component invoker, Point p) {
        return null;
    }

    public List<ModelingAction> getActionsForEdgeHeader(MTEdgeHeader edge) {
        return new ArrayList<>();
    }

    /**
     * Read from Babel on each call rather than cached, so every label uses the bundle Babel holds
     * when that action is constructed.
     */
    private ResourceBundle getLangBundle() {
        return Babel.getInstance().getLanguageBundle();
    }

    private boolean isModelEditable(MTModel model) {
        // Both conditions must hold: the state must be DRAFT, EDITABLE or UNDER_REVISION, and the
        // user must have write access. An ARCHIVED model stays read-only even for a user with
        // write access.
        return Arrays.asList(WorkflowState.DRAFT, WorkflowState.EDITABLE, WorkflowState.UNDER_REVISION).contains(model.getWorkflowState()) && model.canUserWrite();
    }

    private boolean isVertexEditable(MTCompleteVertex vertex) {
        // A vertex is editable only when its model is editable, its symbol is not revision-locked
        // and the user can write the symbol. A locked symbol in an editable model is read-only.
        boolean canWrite = vertex.getSymbol().canUserWrite();
        return isModelEditable(vertex.getModel()) && !vertex.getSymbol().isRevisionLocked() && canWrite;
    }

    // Remote change conflicts go to the handler if one is given; anything else is rethrown.
    private void handleError(Exception ex, MTRemoteChangeHandler errorHandler) {
        // Looks one cause deep because SwingWorker.get() wraps anything thrown in doInBackground
        // in an ExecutionException whose cause is the original exception. A conflict nested two
        // levels deep is not recognised and is rethrown.
        MTRemoteChangeException remoteError = null;
        if (ex instanceof MTRemoteChangeException) {
            remoteError = (MTRemoteChangeException) ex;
        } else if (ex.getCause() instanceof MTRemoteChangeException) {
            remoteError = (MTRemoteChangeException) ex.getCause();
        }

        // With no handler, even a recognised conflict is rethrown. Callers invoke this from done()
        // on the event thread, so the RuntimeException reaches that thread's uncaught-exception
        // handling.
        if (errorHandler == null || remoteError == null) {
            throw new RuntimeException(ex);
        } else {
            errorHandler.remoteChangeException(remoteError);
        }
    }

    /**
     * Binds a DescriptionAction to the vertex's symbol. The editor shows the symbol type's
     * rich-text attribute types, reads each one's current data, and writes edited text and
     * translation flags back to the symbol's attributes.
     */
    private DescriptionAction createVertexDescriptionAction(MTCompleteVertex vertex, Component invoker, Point p, boolean editable) throws MalformedURLException {
        return new DescriptionAction(invoker, p, editable) {

            // Captured when the action is built, so saveContent and isTranslated(type) keep using
            // this language even if the store's current language changes while the editor is open.
            private final MTLanguage currentLanguage = services.getStore().getCurrentLanguage();

            @Override
            boolean isTextObject() {
                // Tests the vertex's type ID, whereas the double-click shortcut tests the symbol's
                // type ID.
                return vertex.getType().getID().equals("TEXT");
            }

            @Override
            void saveContent(Map<String, DescriptionModel> contentMap, MTRemoteChangeHandler errorHandler) {
                // Set on the calling thread before the worker starts. done() clears it, so the
                // busy state covers the whole background save.
                services.getShell().setBusy(true);
                new SwingWorker<Void, Void>() {
                    @Override
                    protected Void doInBackground() throws Exception {
                        MTCompleteSymbol symbol = vertex.getSymbol();
                        // Keys are attribute-type identifiers, resolved to repository types before
                        // use. Translation flags are written only outside the default language:
                        // editing in the default language updates the text alone and leaves every
                        // flag as it was.
                        for (Map.Entry<String, DescriptionModel> entry : contentMap.entrySet()) {
                            MTAttributeType type = services.getStore().getCurrentRepository().findAttributeType(entry.getKey());
                            symbol.getAttribute(type).setData(entry.getValue().getText());
                            if (!currentLanguage.isDefaultLanguage()) {
                                symbol.getAttribute(type).setTranslated(currentLanguage, entry.getValue().isTranslated());
                            }
                        }
                        // One save after all attributes are set, so every edited description is
                        // stored in a single persistence call.
                        symbol.save();
                        return null;
                    }

                    @Override
                    protected void done() {
                        try {
                            // Cleared before get() so the busy flag drops even when the background
                            // save threw and get() rethrows.
                            services.getShell().setBusy(false);
                            get();
                        } catch (InterruptedException | ExecutionException ex) {
                            handleError(ex, errorHandler);
                        }
                    }

                }.execute();
            }

            @Override
            List<MTAttributeType> loadDescriptions() {
                // Keeps only types whose input type is "rich-text-editor". loadFields in the field
                // actions keeps exactly the opposite set, so each attribute type of a symbol type
                // shows up in exactly one of the two editors.
                List<MTAttributeType> richTexts = new ArrayList<>();
                List<MTAttributeType> types = services.getStore().getCurrentRepository().findAttributeTypes(vertex.getSymbol().getType());
                types.stream().filter((type) -> (type.getInputType().equals("rich-text-editor"))).forEach((type) -> {
                    richTexts.add(type);
                });
                return richTexts;
            }

            @Override
            String getContent(MTAttributeType type) {
                MTAttribute at = vertex.getSymbol().getAttribute(type);
                if (at != null) {
                    return at.getData();
                }

                return "";
            }

            @Override
            MTAttribute getAttribute(MTAttributeType attributeType) {
                return vertex.getSymbol().getAttribute(attributeType);
            }

            @Override
            boolean isTranslated(MTAttributeType type, MTLanguage language) {
                // Unlike getContent, this does not check for a missing attribute.
                return vertex.getSymbol().getAttribute(type).isTranslated(language);
            }

            @Override
            boolean isTranslated(MTAttributeType type) {
                return vertex.getSymbol().getAttribute(type).isTranslated(currentLanguage);
            }
        };
    }

    /**
     * The same description action as for a vertex, bound to the model itself: types come from the
     * model type, and attributes are read and saved on the model.
     */
    private DescriptionAction createModelDescriptionAction(MTCompleteModel model, Component invoker, Point p, boolean editable) throws MalformedURLException {
        return new DescriptionAction(invoker, p, editable) {

            @Override
            boolean isTextObject() {
                // Models are never text objects, so the editor always opens in its non-text mode
                // for them.
                return false;
            }

            // Although declared after isTextObject, this field is still initialised when the
            // anonymous instance is constructed, before any method can run.
            private final MTLanguage currentLanguage = services.getStore().getCurrentLanguage();

            @Override
            void saveContent(Map<String, DescriptionModel> contentMap, MTRemoteChangeHandler errorHandler) {
                services.getShell().setBusy(true);
                new SwingWorker<Void, Void>() {
                    @Override
                    protected Void doInBackground() throws Exception {
                        // Same rules as the vertex save: types are resolved by key, and
                        // translation flags are written only outside the default language.
                        for (Map.Entry<String, DescriptionModel> entry : contentMap.entrySet()) {
                            MTAttributeType type = services.getStore().getCurrentRepository().findAttributeType(entry.getKey());
                            model.getAttribute(type).setData(entry.getValue().getText());
                            if (!currentLanguage.isDefaultLanguage()) {
                                model.getAttribute(type).setTranslated(currentLanguage, entry.getValue().isTranslated());
                            }
                        }
                        // The model is saved once after all attributes are updated.
                        model.save();
                        return null;
                    }

                    @Override
                    protected void done() {
                        try {
                            services.getShell().setBusy(false);
                            get();
                        } catch (InterruptedException | ExecutionException ex) {
                            handleError(ex, errorHandler);
                        }
                    }

                }.execute();
            }

            @Override
            List<MTAttributeType> loadDescriptions() {
                List<MTAttributeType> richTexts = new ArrayList<>();
                // Rich-text attribute types of the model's type, the complement of the model field
                // editor's set.
                List<MTAttributeType> types = services.getStore().getCurrentRepository().findAttributeTypes(model.getType());
                types.stream().filter((type) -> (type.getInputType().equals("rich-text-editor"))).forEach((type) -> {
                    richTexts.add(type);
                });
                return richTexts;
            }

            @Override
            String getContent(MTAttributeType type) {
                // A missing attribute reads as an empty string.
                MTAttribute at = model.getAttribute(type);
                if (at != null) {
                    return at.getData();
                }

                return "";
            }

            @Override
            boolean isTranslated(MTAttributeType type, MTLanguage language) {
                return model.getAttribute(type).isTranslated(language);
            }

            @Override
            boolean isTranslated(MTAttributeType type) {
                // Unlike saveContent, which uses the captured language, this asks the store for
                // the current language on each call.
                return model.getAttribute(type).isTranslated(services.getStore().getCurrentLanguage());
            }

            @Override
            MTAttribute getAttribute(MTAttributeType attributeType) {
                return model.getAttribute(attributeType);
            }
        };
    }

    /**
     * Editability and the data-object UUID are supplied by the caller and passed through unchanged
     * to FieldEditor.
     */
    public FieldAction createModelFieldAction(MTCompleteModel model, Component invoker, Point p, boolean editable, String dataObjectUUID) throws MalformedURLException {
        return new FieldAction(invoker, p, editable, dataObjectUUID) {

            @Override
            void saveContent(Map<MTAttributeType, String> contentMap, MTRemoteChangeHandler errorHandler) {
                services.getShell().setBusy(true);
                new SwingWorker<Void, Void>() {
                    @Override
                    protected Void doInBackground() throws Exception {
                        for (Map.Entry<MTAttributeType, String> entry : contentMap.entrySet()) {
                            // Each map key is re-resolved by its UUID, so the attribute is looked
                            // up with the repository's own type object rather than the key taken
                            // from the editor.
                            MTAttributeType type = services.getStore().getCurrentRepository().findAttributeType(entry.getKey().getUUID());
                            model.getAttribute(type).setData(entry.getValue());
                        }
                        // One model save after all fields are written.
                        model.save();
                        return null;
                    }

                    @Override
                    protected void done() {
                        try {
                            services.getShell().setBusy(false);
                            get();
                        } catch (InterruptedException | ExecutionException ex) {
                            handleError(ex, errorHandler);
                        }
                    }

                }.execute();
            }

            @Override
            Comparator<MTAttributeType> getComparator() {
                // Orders fields by their position on the model, ascending. For example, positions
                // 3 and 1 put the type at position 1 first. Integer.compareTo avoids the overflow
                // that subtracting positions could cause.
                return (o1, o2) -> Integer.valueOf(o1.getConnectedToModelPosition()).compareTo(o2.getConnectedToModelPosition());
            }

            @Override
            Map<MTAttributeType, String> loadFields() {
                // Maps each non-rich-text attribute type to its current data, or "" when the model
                // has no such attribute. A HashMap has no order, so display order comes only from
                // getComparator.
                Map<MTAttributeType, String> fields = new HashMap<>();
                List<MTAttributeType> types = services.getStore().getCurrentRepository().findAttributeTypes(model.getType());
                types.stream()
                        .filter((type) -> (!type.getInputType().equals("rich-text-editor")))
                        .forEach((type) -> {
                            fields.put(type, Optional.ofNullable(model.getAttribute(type)).map(a -> a.getData()).orElse(""));
                        });
                return fields;
            }
        };
    }

    /**
     * Vertex counterpart of createModelFieldAction: fields are the symbol's non-rich-text
     * attributes, and saves go to the symbol.
     */
    public FieldAction createVertexFieldAction(MTCompleteVertex vertex, Component invoker, Point p, boolean editable, String dataObjectUUID) throws MalformedURLException {
        return new FieldAction(invoker, p, editable, dataObjectUUID) {

            @Override
            void saveContent(Map<MTAttributeType, String> contentMap, MTRemoteChangeHandler errorHandler) {
                services.getShell().setBusy(true);
                new SwingWorker<Void, Void>() {
                    @Override
                    protected Void doInBackground() throws Exception {
                        MTCompleteSymbol symbol = vertex.getSymbol();
                        for (Map.Entry<MTAttributeType, String> entry : contentMap.entrySet()) {
                            // Types are resolved by UUID, as in the model version, before the
                            // symbol's attribute is updated.
                            MTAttributeType type = services.getStore().getCurrentRepository().findAttributeType(entry.getKey().getUUID());
                            symbol.getAttribute(type).setData(entry.getValue());
                        }
                        // The symbol is saved once, after all fields are written.
                        symbol.save();
                        return null;
                    }

                    @Override
                    protected void done() {
                        try {
                            services.getShell().setBusy(false);
                            get();
                        } catch (InterruptedException | ExecutionException ex) {
                            handleError(ex, errorHandler);
                        }
                    }

                }.execute();
            }

            @Override
            Comparator<MTAttributeType> getComparator() {
                // Orders by the position each attribute type records for this vertex's symbol type
                // in getConnectedSymbolTypes. This relies on every compared type having an entry
                // keyed by that symbol type. The symbol type is fetched again on every comparison.
                return (o1, o2) -> {
                    SymbolType symbolType = vertex.getSymbol().getType();
                    return o1.getConnectedSymbolTypes().get(symbolType).compareTo(o2.getConnectedSymbolTypes().get(symbolType));
                };
            }

            @Override
            Map<MTAttributeType, String> loadFields() {
                // Same shape as the model version: non-rich-text types of the symbol's type, each
                // mapped to its data or "".
                Map<MTAttributeType, String> fields = new HashMap<>();
                List<MTAttributeType> types = services.getStore().getCurrentRepository().findAttributeTypes(vertex.getSymbol().getType());
                types.stream()
                        .filter((type) -> (!type.getInputType().equals("rich-text-editor")))
                        .forEach((type) -> {
                            MTCompleteSymbol symbol = vertex.getSymbol();
                            fields.put(type, Optional.ofNullable(symbol.getAttribute(type)).map(a -> a.getData()).orElse(""));
                        });
                return fields;
            }
        };
    }

    /**
     * Subclasses supply how fields are loaded, ordered and saved. actionPerformed loads them in
     * the background and passes them to a FieldEditor popup at the stored point.
     */
    private abstract class FieldAction extends AbstractAction {

        private final Component invoker;
        private final java.awt.Point p;
        private final boolean editable;

        /**
         * Passed through to FieldEditor along with the fields.
         */
        private final String dataObjectUUID;

        abstract void saveContent(Map<MTAttributeType, String> contentMap, MTRemoteChangeHandler errorHandler);

        abstract Comparator<MTAttributeType> getComparator();

        abstract Map<MTAttributeType, String> loadFields();

        public FieldAction(Component invoker, java.awt.Point p, boolean editable, String dataObjectUUID) throws MalformedURLException {
            // The label comes from the language bundle. URL's constructor throws
            // MalformedURLException for a protocol with no registered handler, which is why this
            // constructor declares it.
            super(getLangBundle().getString("DrawingBoard.fields"), new HiDpiIcon(new URL("icon:o24/document_text.png")));
            this.invoker = invoker;
            this.p = p;
            this.editable = editable;
            this.dataObjectUUID = dataObjectUUID;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            services.getShell().setBusy(true);
            new SwingWorker<Map<MTAttributeType, String>, Void>() {

                @Override
                protected Map<MTAttributeType, String> doInBackground() throws Exception {
                    return loadFields();
                }

                @Override
                protected void done() {
                    try {
                        services.getShell().setBusy(false);
                        // Read in done(), after loading finishes, whereas DescriptionAction and
                        // DocumentsAction read the handler when the action is clicked.
                        MTRemoteChangeHandler errorHandler = (MTRemoteChangeHandler) getValue("error-handler");
                        Map<MTAttributeType, String> fields = get();
                        // Saving is forwarded only when editable, so changes made in a read-only
                        // editor are dropped silently.
                        FieldEditor editor = new FieldEditor(services, fields, editable, dataObjectUUID) {
                            @Override
                            void save(Map<MTAttributeType, String> content) {
                                if (editable) {
                                    saveContent(content, errorHandler);
                                }
                            }

                            @Override
                            Comparator<MTAttributeType> getComparator() {
                                return FieldAction.this.getComparator();
                            }
                        };
                        // The popup is shown only after the editor's own load completes.
                        // SwingUtilities::invokeLater acts as the executor, so show runs on the
                        // event thread.
                        editor.load().thenAcceptAsync((nil) -> {
                            editor.show(FieldAction.this.invoker, FieldAction.this.p.x, FieldAction.this.p.y);
                        }, SwingUtilities::invokeLater);
                    } catch (InterruptedException | ExecutionException ex) {
                        // A failure to load fields is rethrown unchecked on the event thread; no
                        // error handler is consulted.
                        throw new RuntimeException(ex);
                    }
                }

            }.execute();
        }
    }

    /**
     * Lists the documents connected to an object in a DocumentPopup. Opening one dispatches by
     * content source to a read-only viewer or a DocumentEditor.
     */
    private abstract class DocumentsAction extends AbstractAction {

        private final Component invoker;
        private final java.awt.Point p;
        private final boolean editable;

        abstract List<Document> loadDocuments();

        abstract void saveDocument(Document document, boolean translated);

        public DocumentsAction(Component invoker, Point p, boolean editable) throws MalformedURLException {
            super(getLangBundle().getString("DrawingBoard.descriptions"), new HiDpiIcon(new URL("icon:o24/text.png")));
            this.invoker = invoker;
            this.p = p;
            this.editable = editable;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            services.getShell().setBusy(true);
            // Read when the action runs and captured for any OpenDocumentAction created later from
            // this popup.
            MTRemoteChangeHandler errorHandler = (MTRemoteChangeHandler) getValue("error-handler");
            new SwingWorker<List<Document>, Void>() {

                @Override
                protected List<Document> doInBackground() throws Exception {
                    return loadDocuments();
                }

                @Override
                protected void done() {
                    try {
                        services.getShell().setBusy(false);
                        List<Document> documents = get();
                        DocumentPopup editor = new DocumentPopup(documents) {
                            @Override
                            public void openDocument(Document document) {
                                try {
                                    // Documents that are not MT documents are ignored when opened
                                    // from this popup.
                                    Optional<MTDocument> mtDoc = DocumentUtils.asMTDocument(document);
                                    if (mtDoc.isPresent()) {
                                        Action a;
                                        // "MANAGED" content opens in the read-only internal
                                        // viewer. Any other source opens in a DocumentEditor whose
                                        // save stores only the document itself, with isNew false,
                                        // so it never links it again.
                                        if (mtDoc.get().getContentSource().equals("MANAGED")) {
                                            a = new ViewInternalDocumentAction(mtDoc.get(), invoker, p);
                                        } else {
                                            a = new OpenDocumentAction(mtDoc.get(), errorHandler, invoker, p) {
                                                @Override
                                                void save(MTDocument document, boolean translated) throws Exception {
                                                    DrawingBoardActions.this.saveDocument(document, translated, false);
                                                }
                                            };
                                        }
                                        a.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
                                    }
                                } catch (MalformedURLException ex) {
                                    throw new RuntimeException(ex);
                                }
                            }
                        };

                        // The popup prefers an arrow pointing up, toward the clicked spot.
                        editor.setPreferredArrowDirection(ShapeTools.Direction.TOP);
                        editor.show(invoker, p.x, p.y);
                    } catch (InterruptedException | ExecutionException ex) {
                        throw new RuntimeException(ex);
                    }
                }

            }.execute();
        }
    }

    /**
     * Subclasses bind this to a symbol or a model. actionPerformed loads the rich-text attribute
     * types in the background and opens a DescriptionEditor that calls back into this action for
     * content, translation state and saving.
     */
    private abstract class DescriptionAction extends AbstractAction {

        private final Component invoker;
        private final java.awt.Point p;
        private final boolean editable;

        abstract void saveContent(Map<String, DescriptionModel> contentMap, MTRemoteChangeHandler errorHandler);

        abstract String getContent(MTAttributeType type);

        abstract List<MTAttributeType> loadDescriptions();

        abstract boolean isTranslated(MTAttributeType type, MTLanguage language);

        abstract boolean isTranslated(MTAttributeType type);

        abstract MTAttribute getAttribute(MTAttributeType attributeType);

        abstract boolean isTextObject();

        public DescriptionAction(Component invoker, java.awt.Point p, boolean editable) throws MalformedURLException {
            super(getLangBundle().getString("DrawingBoard.descriptions"), new HiDpiIcon(new URL("icon:o24/text.png")));
            this.invoker = invoker;
            this.p = p;
            this.editable = editable;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            services.getShell().setBusy(true);
            MTRemoteChangeHandler errorHandler = (MTRemoteChangeHandler) getValue("error-handler");
            new SwingWorker<List<MTAttributeType>, Void>() {

                @Override
                protected List<MTAttributeType> doInBackground() throws Exception {
                    return loadDescriptions();
                }

                @Override
                protected void done() {
                    try {
                        services.getShell().setBusy(false);
                        List<MTAttributeType> descriptions = get();
                        // isTextObject() is evaluated once here, on the event thread, when the
                        // editor is built.
                        DescriptionEditor editor = new DescriptionEditor(services, editable, descriptions, isTextObject()) {
                            @Override
                            void save(Map<String, DescriptionModel> contentMap) {
                                // As with fields, a read-only editor never reaches saveContent.
                                if (editable) {
                                    saveContent(contentMap, errorHandler);
                                }
                            }

                            @Override
                            String getContent(MTAttributeType type) {
                                return DescriptionAction.this.getContent(type);
                            }

                            @Override
                            boolean isTranslated(MTAttributeType type, MTLanguage language) {
                                return DescriptionAction.this.isTranslated(type, language);
                            }

                            @Override
                            boolean isTranslated(MTAttributeType type) {
                                return DescriptionAction.this.isTranslated(type);
                            }
                        };
                        editor.show(invoker, p.x, p.y);

                    } catch (InterruptedException | ExecutionException ex) {
                        // A failure while loading description types is rethrown unchecked; the
                        // error handler is used only for saves.
                        throw new RuntimeException(ex);
                    }
                }
            }.execute();
        }
    }

    /**
     * Lazy menu group whose children are built by loadChildren when the group is expanded. It
     * holds an optional creation group (new document, optionally "use existing") and one sub-group
     * per connected document.
     */
    private abstract class DocumentsGroup extends LazyModelingActionGroup {

        private final Component invoker;
        private final java.awt.Point p;
        private final boolean editable;
        private final boolean useExisting;

        /**
         * Used only to tell a model from a symbol through MTModelHeader, which picks the
         * notification text for linked documents.
         */
        protected final MTDataObject dataObject;

        /**
         * The enabled argument becomes editable and decides whether creation and removal entries
         * appear. The third argument to super sets a flag on the group.
         */
        public DocumentsGroup(MTDataObject dataObject, Component invoker, java.awt.Point p, boolean enabled, boolean useExisting) throws MalformedURLException {
            super(getLangBundle().getString("DrawingBoard.documents"), new HiDpiIcon(new URL("icon:o24/document_empty.png")), true);
            this.invoker = invoker;
            this.p = p;
            this.editable = enabled;
            this.useExisting = useExisting;
            this.dataObject = dataObject;
        }

        protected List<ModelingAction> loadChildren() throws Exception {
            List<ModelingAction> result = new ArrayList<>();
            // Read from the group's Swing action, so every child action created below shares the
            // same handler.
            MTRemoteChangeHandler errorHandler = (MTRemoteChangeHandler) getSwingAction().getValue("error-handler");

            if (editable) {

                ModelingActionGroup newGroup = new ModelingActionGroup(true);
                newGroup.addModelingAction(new ModelingAction(new NewDocumentAction(errorHandler, invoker, p) {

                    @Override
                    void save(MTDocument doc, boolean translated) throws Exception {
                        // Wraps the new MTDocument with DocumentUtils.mockDocument so it passes
                        // through the same saveDocument path as listed documents. There an ID of 0
                        // marks it as new, so it is saved, connected and announced.
                        DocumentsGroup.this.saveDocument(DocumentUtils.mockDocument(doc), translated);
                    }
                }));

                if (useExisting) {
                    // Linking an existing document to a model shows the "documentsOnModel" text,
                    // and any other object shows "documentsOnObject".
                    boolean isModel = dataObject instanceof MTModelHeader;
                    newGroup.addModelingAction(new ModelingAction(new ExistingDocumentPopupAction(isModel, selectorFactory, errorHandler, invoker, p) {
                        @Override
                        void addDocument(Document document) throws Exception {
                            DocumentsGroup.this.addExistingDocument(document);
                        }
                    }));
                }

                result.add(newGroup);
            }

            List<Document> documents = loadDocuments();
            // With no connected documents the list section is left out, so a read-only object with
            // no documents gets an empty menu.
            if (!documents.isEmpty()) {
                ModelingActionGroup docsGroup = new ModelingActionGroup(true);
                for (Document document : documents) {
                    ModelingActionGroup docGroup = new ModelingActionGroup(document.getTitle(), new HiDpiIcon(document.getIcon()), true);

                    Optional<MTDocument> mtDoc = DocumentUtils.asMTDocument(document);
                    if (mtDoc.isPresent()) {
                        // MT documents always get an open-link entry, plus either a viewer
                        // (managed content) or an editor (any other content source).
                        docGroup.addModelingAction(new ModelingAction(new OpenDocumentLinkAction(mtDoc.get(), invoker)));

                        if (mtDoc.get().getContentSource().equals("MANAGED")) {
                            docGroup.addModelingAction(new ModelingAction(new ViewInternalDocumentAction(mtDoc.get(), invoker, p)));
                        } else {
                            docGroup.addModelingAction(new ModelingAction(new OpenDocumentAction(mtDoc.get(), errorHandler, invoker, p) {

                                @Override
                                void save(MTDocument document, boolean translated) throws Exception {
                                    // Saves the listed document with isNew false, so only its
                                    // translation flag and content are saved and its links are
                                    // left alone.
                                    DrawingBoardActions.this.saveDocument(mtDoc.get(), translated, false);
                                }
                            }));
                        }
                    } else {
                        // Other documents get only the link entry. That constructor resolves a URI
                        // from their "disk.path" metadata.
                        docGroup.addModelingAction(new ModelingAction(new OpenDocumentLinkAction(document, invoker)));
                    }

                    if (editable) {
                        docGroup.addModelingAction(new ModelingAction(new RemoveDocumentAction(document, errorHandler) {
                            @Override
                            void remove(Document document) throws Exception {
                                DocumentsGroup.this.removeDocument(document);
                            }
                        }));
                    } else {
                        // Read-only objects show a disabled entry carrying the locked message
                        // instead of a remove entry.
                        docGroup.addModelingAction(new ModelingAction(new SymbolNotEditableAction()));
                    }

                    docsGroup.addModelingAction(docGroup);
                }
                result.add(docsGroup);
            }

            return result;
        }

        abstract List<Document> loadDocuments();

        abstract void addExistingDocument(Document document) throws Exception;

        abstract void saveDocument(Document document, boolean translated) throws Exception;

        abstract void removeDocument(Document document) throws Exception;
    }

    /**
     * Creates a new document and opens it in an editable DocumentEditor. The subclass's save
     * decides how the document is stored and connected.
     */
    private abstract class NewDocumentAction extends AbstractAction {

        private final Component invoker;
        private final java.awt.Point p;
        private final MTRemoteChangeHandler errorHandler;

        public NewDocumentAction(MTRemoteChangeHandler errorHandler, Component invoker, java.awt.Point p) throws MalformedURLException {
            super(getLangBundle().getString("DrawingBoard.newlink"), new HiDpiIcon(new URL("icon:o24/document_empty_new.png")));
            this.invoker = invoker;
            this.p = p;
            this.errorHandler = errorHandler;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            new SwingWorker<List<MTVariable>, Void>() {

                @Override
                protected List<MTVariable> doInBackground() throws Exception {
                    // The "mtDocumentRoot" variables are loaded off the event thread and handed to
                    // the editor.
                    return services.getStore().getCurrentRepository().findVariables("mtDocumentRoot");
                }

                @Override
                protected void done() {
                    try {
                        // Each run creates a fresh document object with a random UUID string, on
                        // the event thread inside done().
                        MTDocument document = services.getStore().getCurrentRepository().createDocument(UUID.randomUUID().toString());
                        DocumentEditor editor = new DocumentEditor(services.getShell().getShellFrame(), document, true, get(), services.getStore().getCurrentLanguage()) {

                            @Override
                            void saveChanges() {
                                // Each save runs save(document, isTranslated()) on its own worker,
                                // so the editor's translated state is read at that moment.
                                // Conflicts go to the handler captured when this action was built.
                                services.getShell().setBusy(true);

                                new SwingWorker<Void, Void>() {
                                    @Override
                                    protected Void doInBackground() throws Exception {
                                        save(document, isTranslated());
                                        return null;
                                    }

                                    @Override
                                    protected void done() {
                                        try {
                                            services.getShell().setBusy(false);
                                            get();
                                        } catch (InterruptedException | ExecutionException ex) {
                                            handleError(ex, errorHandler);
                                        }
                                    }

                                }.execute();
                            }
                        };
                        editor.show(NewDocumentAction.this.invoker, NewDocumentAction.this.p.x, NewDocumentAction.this.p.y);
                    } catch (InterruptedException | ExecutionException ex) {
                        // Failures loading the variables are rethrown unchecked, and then no
                        // editor is shown.
                        throw new RuntimeException(ex);
                    }
                }

            }.execute();
        }

        abstract void save(MTDocument document, boolean translated) throws Exception;
    }

    /**
     * Opens a popup with a document selector. Confirming passes the first selected document to
     * addDocument on a worker and then posts an INFO notification.
     */
    private abstract class ExistingDocumentPopupAction extends AbstractAction {

        private final Component invoker;

        private final java.awt.Point p;
        private final MTRemoteChangeHandler errorHandler;

        private final ContentSelectorFactory selector;
        private final boolean isModel;

        public ExistingDocumentPopupAction(boolean isModel, ContentSelectorFactory selector, MTRemoteChangeHandler errorHandler, Component invoker, java.awt.Point p) throws MalformedURLException {
            super(getLangBundle().getString("DrawingBoardActions.useExistingDocumentLink"), new HiDpiIcon(new URL("icon:o24/document_empty.png")));
            this.selector = selector;
            this.invoker = invoker;
            this.p = p;
            this.errorHandler = errorHandler;
            this.isModel = isModel;
        }

        @Override
        public void actionPerformed(ActionEvent e) {

            // A new selector is created on each run from the shared factory.
            SingleSelector<Document> selector = selectorFactory.createSingleDocumentSourceSelector(false);
            UIPopup popup = new UIPopup(services.getShell().getShellFrame(), true, false) {
                protected void onCancel() {
                }

                @Override
                protected void onConfirm() {
                    services.getShell().setBusy(true);
                    // Only the first selected document is used. isInputValid below reports whether
                    // at least one document is selected.
                    Document selected = selector.getSelectedContent().get(0);
                    new SwingWorker<Void, Void>() {
                        @Override
                        protected Void doInBackground() throws Exception {
                            addDocument(selected);
                            return null;
                        }

                        @Override
                        protected void done() {
                            try {
                                services.getShell().setBusy(false);
                                get();
                                // The title follows isModel, and the other notification arguments
                                // match those saveDocument uses for new documents.
                                String title = isModel ? Babel.getInstance().getLanguageBundle().getString("DrawingBoardActions.documentsOnModel")
                                        : Babel.getInstance().getLanguageBundle().getString("DrawingBoardActions.documentsOnObject");
                                services.getShell().addNotification(ShellNotification.newShellNotification(ShellNotification.Category.INFO, title,
                                        "", false, 16_000));
                            } catch (InterruptedException | ExecutionException ex) {
                                handleError(ex, errorHandler);
                            }
                        }
                    }.execute();
                }

                protected void onHide() {
                }

                protected boolean isInputValid() {
                    List<Document> selectedContent = selector.getSelectedContent();
                    return selectedContent != null && !selectedContent.isEmpty();
                }

            };

            popup.setLayout(new BorderLayout());
            popup.add(selector.getSelectorUI(), BorderLayout.CENTER);

            // During LOADING a fresh TickerPane covers the popup as its glass pane. Any other
            // state hides whatever glass pane is set.
            Consumer<SingleSelector.LoadState> listener = (SingleSelector.LoadState loadState) -> {
                if (loadState == SingleSelector.LoadState.LOADING) {
                    JPanel glass = new TickerPane();
                    popup.setGlassPane(glass);
                    glass.setVisible(true);
                } else {
                    Component glass = popup.getGlassPane();
                    if (glass != null) {
                        glass.setVisible(false);
                    }
                }
            };

            // As soon as the selector reports content chosen, the popup is closed with true,
            // without waiting for any further input.
            ChangeListener changeListener = (ChangeEvent evt) -> {
                if (selector.isContentChosen()) {
                    popup.close(true);
                }
            };

            // Both listeners are removed when the window closes, so the selector keeps no
            // reference to a closed popup.
            popup.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    selector.removeLoadListener(listener);
                    selector.removeChangeListener(changeListener);
                }
            });

            // Listeners are registered after the popup is fully built and before it is shown, so
            // no event can reach a half-built popup.
            selector.addChangeListener(changeListener);
            selector.addLoadListener(listener);

            popup.show(invoker, p.x, p.y);
        }

        abstract void addDocument(Document document) throws Exception;
    }

    /**
     * Loads a managed document's content in the background and shows it in an
     * InternalDocumentEditor. This action has no save path.
     */
    private class ViewInternalDocumentAction extends AbstractAction {

        private final MTDocument document;

        private final Component invoker;
        private final java.awt.Point p;

        public ViewInternalDocumentAction(MTDocument document, Component invoker, java.awt.Point p) throws MalformedURLException {
            super(getLangBundle().getString("DrawingBoard.open..."), new HiDpiIcon(new URL("icon:o24/document_empty_view.png")));
            this.document = document;
            this.invoker = invoker;
            this.p = p;
        }

        @Override
        public void actionPerformed(ActionEvent e) {

            new SwingWorker<String, Void>() {
                @Override
                protected String doInBackground() throws Exception {
                    return document.getContent();
                }

                @Override
                protected void done() {
                    try {
                        InternalDocumentEditor editor = new InternalDocumentEditor(services, get());
                        editor.show(invoker, p.x, p.y);
                    } catch (InterruptedException | ExecutionException ex) {
                        throw new RuntimeException(ex);
                    }
                }
            }.execute();

        }
    }

    /**
     * Opens a non-managed document in a DocumentEditor. Saving goes through the subclass's save on
     * a worker, and conflicts go to the given handler.
     */
    private abstract class OpenDocumentAction extends AbstractAction {

        private final MTDocument document;
        private final boolean editable;
        private final Component invoker;
        private final java.awt.Point p;
        private final MTRemoteChangeHandler errorHandler;

        public OpenDocumentAction(MTDocument document, MTRemoteChangeHandler errorHandler, Component invoker, java.awt.Point p) throws MalformedURLException {
            super(getLangBundle().getString("DrawingBoard.edit"), new HiDpiIcon(new URL("icon:o24/document_empty_edit.png")));
            this.document = document;
            // Write permission is checked once, when the action is built. It both sets the
            // editor's editability and gates saveChanges.
            this.editable = document.canUserWrite();
            this.invoker = invoker;
            this.p = p;
            this.errorHandler = errorHandler;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            new SwingWorker<List<MTVariable>, Void>() {

                @Override
                protected List<MTVariable> doInBackground() throws Exception {
                    return services.getStore().getCurrentRepository().findVariables("mtDocumentRoot");
                }

                @Override
                protected void done() {
                    try {
                        DocumentEditor editor = new DocumentEditor(services.getShell().getShellFrame(), document, editable, get(), services.getStore().getCurrentLanguage()) {

                            @Override
                            void saveChanges() {
                                // Saves from a read-only editor are ignored, and the busy flag is
                                // never set for them.
                                if (editable) {
                                    services.getShell().setBusy(true);
                                    new SwingWorker<Void, Void>() {
                                        @Override
                                        protected Void doInBackground() throws Exception {
                                            save(document, isTranslated());
                                            return null;
                                        }

                                        @Override
                                        protected void done() {
                                            try {
                                                services.getShell().setBusy(false);
                                                get();
                                            } catch (InterruptedException | ExecutionException ex) {
                                                handleError(ex, errorHandler);
                                            }
                                        }
                                    }.execute();
                                }
                            }
                        };
                        editor.show(invoker, p.x, p.y);
                    } catch (InterruptedException | ExecutionException ex) {
                        throw new RuntimeException(ex);
                    }
                }

            }.execute();

        }

        abstract void save(MTDocument document, boolean translated) throws Exception;
    }

    /**
     * Placeholder entry that can never be triggered. Its label comes from
     * ResourceBundle.getBundle("LangBundle"), which uses the JVM default locale rather than the
     * Babel bundle the other actions use.
     */
    private static class SymbolNotEditableAction extends AbstractAction {

        public SymbolNotEditableAction() {
            super(ResourceBundle.getBundle("LangBundle").getString("drawingboardactions.documents.symbol.is.locked"));
            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
        }
    }

    /**
     * Opens a document's location in the desktop's default handler. For MT documents uri stays
     * null and is computed at click time from the content, with its "mtDocumentRoot" variables
     * substituted. For other documents the constructor tries to take it from "disk.path" metadata.
     */
    private class OpenDocumentLinkAction extends AbstractAction {

        private MTDocument document;
        private Component invoker;
        private URI uri;

        /**
         * Leaves uri null, so actionPerformed always builds the link from this document's content.
         */
        public OpenDocumentLinkAction(MTDocument document, Component invoker) {
            super(getLangBundle().getString("DrawingBoard.openPath"), new HiDpiIcon(URLS.createURL("icon:o24/earth_link.png")));
            this.document = document;
            this.invoker = invoker;
        }

        public OpenDocumentLinkAction(Document document, Component invoker) {
            super(getLangBundle().getString("DrawingBoard.openPath"), new HiDpiIcon(URLS.createURL("icon:o24/earth_link.png")));
            this.invoker = invoker;

            // An unreachable document triggers the error dialog while the action is being
            // constructed, that is, while the menu is being built. The action is still created,
            // with no URI.
            if (!document.getSource().isReachable(document)) {
                // report that the document is not accessible
                isNotReachable();
                return;
            }

            // search for the meta data disk.path
            MetaDataType.UrlMetaDataType linkType
                    = (MetaDataType.UrlMetaDataType) document.getSource().getMetaDataType("disk.path");
            if (linkType == null) {
                LOG.warning("No meta data type found named disk.path");
                return;
            }

            // A document without disk.path metadata only logs a warning, and uri stays null.
            MetaData.UrlValue link = document.getMetaData(linkType).orElse(null);
            if (link != null) {
                // getURI() returns an Optional; an empty one leaves uri null.
                uri = link.getURI().orElse(null);
            } else {
                LOG.warning("No disk.path meta data found in document " + document);
            }
        }

        private void isNotReachable() {
            JOptionPane.showMessageDialog(getParentComponent(),
                    getLangBundle().getString("DrawingBoard.notReachable"),
                    getLangBundle().getString("Error"),
                    JOptionPane.ERROR_MESSAGE);
        }

        /**
         * Applies the repository's "mtDocumentRoot" variable substitution to the document content,
         * turning stored paths into a full location string.
         */
        private String getURLWithSubstitutedRoot() {
            MTVariableSubstitution varSubst = services.getStore()
                    .getCurrentRepository()
                    .createVariableSubstitution("mtDocumentRoot");
            return varSubst.substituteVariables(document.getContent());
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            new SwingWorker<URI, Void>() {

                @Override
                protected URI doInBackground() throws Exception {
                    // A URI resolved at construction time is preferred. Otherwise the string is
                    // built in the background and parsed into a URI, which can throw
                    // URISyntaxException.
                    return (uri == null) ? new URI(getURLWithSubstitutedRoot()) : uri;
                }

                @Override
                protected void done() {
                    try {
                        URI link = get();
                        if (link == null) {
                            link = new URI(getURLWithSubstitutedRoot());
                        }

                        // A "file" URI is turned into a File and opened with its associated
                        // application, and any other scheme, such as an http URI, is passed to the
                        // browser.
                        if ("file".equals(link.getScheme())) {
                            Desktop.getDesktop().open(new File(link));
                        } else {
                            Desktop.getDesktop().browse(link);
                        }
                    } catch (IOException | URISyntaxException | ExecutionException | InterruptedException ex) {
                        // Every open failure, including a bad URI or Desktop errors, is logged and
                        // shown as an error dialog. The log prints the uri field, which is null
                        // when the link was computed from the content.
                        LOG.log(Level.WARNING, "Failed to open document link: " + uri, ex);
                        JOptionPane.showMessageDialog(getParentComponent(),
                                getLangBundle().getString("DrawingBoard.openFailed"),
                                getLangBundle().getString("Error"),
                                JOptionPane.ERROR_MESSAGE);
                    }
                }
            }.execute();

        }

        private Component getParentComponent() {
            // May be null when invoker is not in a window; JOptionPane then falls back to its
            // default frame.
            return SwingUtilities.getWindowAncestor(invoker);
        }
    }

    /**
     * Removes a document on a worker through the subclass's remove. Conflicts go to the handler
     * captured at construction.
     */
    private abstract class RemoveDocumentAction extends AbstractAction {

        private final Document document;
        private final MTRemoteChangeHandler errorHandler;

        public RemoveDocumentAction(Document document, MTRemoteChangeHandler errorHandler) throws MalformedURLException {
            super(getLangBundle().getString("DrawingBoard.remove"), new HiDpiIcon(new URL("icon:o24/document_empty_delete.png")));
            this.document = document;
            this.errorHandler = errorHandler;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            services.getShell().setBusy(true);
            new SwingWorker<Void, Void>() {

                @Override
                protected Void doInBackground() throws Exception {
                    remove(document);
                    return null;
                }

                @Override
                protected void done() {
                    try {
                        services.getShell().setBusy(false);
                        get();
                    } catch (InterruptedException | ExecutionException ex) {
                        handleError(ex, RemoveDocumentAction.this.errorHandler);
                    }
                }
            }.execute();
        }

        abstract void remove(Document document) throws Exception;

    }

    /**
     * Vertex form of the documents group: it lists, links, creates and removes documents on the
     * vertex's symbol. "Use existing" is offered only when the vertex's model is not a DRAFT.
     */
    private class VertexDocumentsGroup extends DocumentsGroup {

        private final MTCompleteVertex vertex;

        public VertexDocumentsGroup(MTCompleteVertex vertex, Component invoker, Point p, boolean editable) throws MalformedURLException {
            super(vertex.getSymbol(), invoker, p, editable, vertex.getModel().getWorkflowState() != WorkflowState.DRAFT);
            this.vertex = vertex;
        }

        @Override
        List<Document> loadDocuments() {
            return vertex.getSymbol().findConnectedDocuments();
        }

        @Override
        void saveDocument(Document document, boolean translated) throws Exception {
            DrawingBoardActions.this.saveDocument(vertex, document, translated);
        }

        @Override
        void removeDocument(Document document) throws Exception {
            // Unlinking is saved right away, as in the model group.
            vertex.getSymbol().disconnectDocument(document);
            vertex.getSymbol().save();

        }

        @Override
        void addExistingDocument(Document document) throws Exception {
            // Linking is saved right away.
            vertex.getSymbol().connectDocument(document);
            vertex.getSymbol().save();
        }

    }

    /**
     * Only MT documents are handled; others are skipped. A document with ID 0, such as one from
     * NewDocumentAction, is saved, then connected to the model, announced, and persisted with a
     * model save. For an existing document only the document itself is saved, with its translation
     * flag.
     */
    private void saveDocument(MTCompleteModel model, Document document, boolean translated) throws MTAccessException, MTRemoteChangeException {
        Optional<MTDocument> mtDoc = DocumentUtils.asMTDocument(document);
        if (mtDoc.isPresent()) {
            boolean isNew = mtDoc.get().getID() == 0;
            saveDocument(mtDoc.get(), translated, isNew);
            if (isNew) {
                model.connectDocument(document);
                String title = Babel.getInstance().getLanguageBundle().getString("DrawingBoardActions.documentsOnModel");
                services.getShell().addNotification(ShellNotification.newShellNotification(ShellNotification.Category.INFO, title,
                        "", false, 16_000));
                model.save();
            }
        }
    }

    /**
     * Same rules as the model version, applied to the vertex's symbol: new documents are saved,
     * connected to the symbol, announced with "documentsOnObject", and the symbol is saved.
     */
    private void saveDocument(MTCompleteVertex vertex, Document document, boolean translated) throws MTAccessException, MTRemoteChangeException {
        Optional<MTDocument> mtDoc = DocumentUtils.asMTDocument(document);
        if (mtDoc.isPresent()) {
            boolean isNew = mtDoc.get().getID() == 0;
            saveDocument(mtDoc.get(), translated, isNew);
            if (isNew) {
                vertex.getSymbol().connectDocument(document);
                String title = Babel.getInstance().getLanguageBundle().getString("DrawingBoardActions.documentsOnObject");
                services.getShell().addNotification(ShellNotification.newShellNotification(ShellNotification.Category.INFO, title,
                        "", false, 16_000));
                vertex.getSymbol().save();
            }
        }
    }

    private void saveDocument(MTDocument document, boolean translated, boolean isNew) {
        // The translation flag is set only on existing documents. New documents are saved without
        // it, whatever the editor reported.
        if (!isNew) {
            document.setTranslated(services.getStore().getCurrentLanguage(), translated);
        }

        document.save();
    }

}
