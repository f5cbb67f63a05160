/*
 * Shows a popup that asks the user what to do with approved, locked items before they change, and
 * records the choice. The popup builds a read-only list of the models touched by the items'
 * revision operations, plus a panel of buttons. Each button runs a runnable from a LockedItems
 * strategy, and that runnable ends by handing the picked Option to dispose. Models, Symbols and
 * Documents are the three strategies: on unlock each performs its revision operations on a
 * SwingWorker and fires the collected events together. Models and Symbols then also wait for the
 * store to report the new revisions. While that work runs, a "bussy" property event passes from
 * the strategy to the panel, which disables its buttons.
 */
package se.pelrabex.mt.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.EventListenerList;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTNamedObject;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolStoreAdapter;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.event.MTModelStoreAdapter;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.geom.ShapeTools;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Callers build it with a LockedItems strategy, show it, then read getUserOption; the flags
 * canEditApproved, canSkip and hideable decide which buttons the panel offers.
 */
public class UIRevisionTransitionPopup extends UIPopup {
    /**
     * Detaches the bussy listener from the LockedItems; it is set once in the constructor and run
     * by dispose after the popup has closed, so the strategy no longer calls into this popup's
     * panel.
     */
    private final Runnable unregisterPropertyChangeListener;

    /**
     * Outcome of the popup; CANCEL is the starting value and is what a caller sees if the popup
     * closes without any button calling dispose.
     */
    public enum Option {
        CREATE_NEW_VERSIONS, EDIT_APPROVED, SKIP_APPROVED, CANCEL
    }

    /**
     * Strategy for one kind of locked item. The three action methods return runnables instead of
     * acting at once, so the panel can wire them to buttons; each runnable is expected to pass its
     * Option to the given disposer, which closes the popup. Property listeners receive the "bussy"
     * event while an unlock runs.
     */
    public interface LockedItems {
        Runnable unlock(Consumer<Option> disposer);

        Runnable editApproved(Consumer<Option> disposer);

        Runnable skipApproved(Consumer<Option> disposer);

        String getHeading();

        String getEditApprovedMessage();

        Set<MTRevisionOperation> getRevisionOperations();

        void addPropertyListener(PropertyChangeListener listener);

        void removePropertyListener(PropertyChangeListener listener);
    }

    /**
     * Source of every heading, message and button text; the key chosen often depends on whether
     * one or several items are involved.
     */
    private static final ResourceBundle langBundle = ResourceBundle.getBundle("UIStrings");

    private Option userOption = Option.CANCEL;

    public UIRevisionTransitionPopup(Window parent, LockedItems lockedItems,
                                     boolean canEditApproved, boolean canSkip, boolean hideable) {
        super(parent, false, hideable);
        // Modal, so that show returns once the user has picked; application-modal, so that an
        // application-modal dialog of the same owner does not block it. Hideable as the caller asks.
        setHideable(hideable);
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        setPreferredArrowDirection(ShapeTools.Direction.LEFT);
        setLayout(new BorderLayout());
        // The panel gets this::dispose as its disposer, so every button choice ends in dispose
        // with its Option.
        UITransitionPanel editor = new UITransitionPanel(createModelList(lockedItems.getRevisionOperations()),
                lockedItems, this::dispose, canEditApproved, canSkip, hideable);
        // Registered before the panel is shown, so a bussy event from the strategy reaches the
        // panel from the start.
        unregisterPropertyChangeListener = initPropertyListeners(editor, lockedItems);
        add(editor);
        // Pressing Enter triggers the unlock button, making "create new versions" the default
        // choice.
        getRootPane().setDefaultButton(editor.getDefaultButton());
    }

    /**
     * Bridges the strategy's bussy event to the panel. The property name is matched ignoring case,
     * and the new value is cast to Boolean, so whoever fires it must send a non-null Boolean.
     * Returns the matching removal so the same listener instance can be detached later.
     */
    private Runnable initPropertyListeners(UITransitionPanel editor, LockedItems lockedItems) {
        PropertyChangeListener l = evt -> {
            if ("bussy".equalsIgnoreCase(evt.getPropertyName())) {
                boolean value = (Boolean) evt.getNewValue();
                editor.setBussy(value);
            }
        };
        lockedItems.addPropertyListener(l);
        return () -> lockedItems.removePropertyListener(l);
    }

    /**
     * Single exit for button choices. The option is stored before close, so a caller reading
     * getUserOption after show returns sees it; the listener is removed last, after the popup is
     * closed.
     */
    private void dispose(Option pickedOption) {
        userOption = pickedOption;
        close(true);
        unregisterPropertyChangeListener.run();
    }

    public Option getUserOption() {
        return userOption;
    }

    /**
     * Both hooks are empty, so confirming or cancelling through UIPopup itself changes nothing and
     * leaves userOption as it was, normally CANCEL.
     */
    @Override
    protected void onConfirm() {
    }

    @Override
    protected void onCancel() {
    }

    /**
     * Hiding is treated as cancelling; with onCancel empty, the recorded option stays unchanged.
     */
    @Override
    protected void onHide() {
        onCancel();
    }

    /**
     * Builds the read-only list from the models of all revision operations. The models are
     * gathered into a set, so models that MTModel equality treats as equal appear once, and the
     * list order follows set iteration rather than operation order.
     */
    public JList<MTModel> createModelList(Set<MTRevisionOperation> revisionOperations) {
        JList<MTModel> modelList = new JList<>();
        DefaultListModel<MTModel> models = new DefaultListModel<>();
        models.addAll(revisionOperations.stream()
                .flatMap(op -> op.getModels().stream()).collect(Collectors.toSet()));
        modelList.setModel(models);
        // the list is only informative, don't show the selection
        JLabel renderLabel = new JLabel();
        // One label is shared by every cell: each renderer call overwrites its text and icon, and
        // making it opaque lets it paint its own background.
        renderLabel.setOpaque(true);
        modelList.setSelectionModel(new DefaultListSelectionModel() {
            @Override
            public void setSelectionInterval(int index0, int index1) {
                // CLEAR SELECTION!
                super.setSelectionInterval(-1, -1);
            }
        });
        // The renderer ignores isSelected and cellHasFocus, so every row paints alike. The icon is
        // looked up per cell from the model's type ID among the 24-size model icons.
        modelList.setCellRenderer((list, value, index, isSelected, cellHasFocus) -> {
            if (value != null) {
                String text = value.getTitle();
                Icon icon = new HiDpiIcon(URLS.createURL("icon:model/24/" + value.getTypeID()));
                renderLabel.setText(text);
                renderLabel.setIcon(icon);
            } else {
                renderLabel.setText(value.toString());
                renderLabel.setIcon(null);
            }
            return renderLabel;
        });
        return modelList;
    }

    /**
     * Shared bussy-event support for the strategies. Listeners are kept in an EventListenerList
     * and called directly, so each event is delivered on the thread that calls setBussy, and it is
     * delivered even when the value has not changed.
     */
    private static abstract class AbstractLockedItems {
        private final EventListenerList propertyListeners = new EventListenerList();
        /**
         * Last value sent, used as the old value of the next event; starts false.
         */
        private final AtomicBoolean oldValue = new AtomicBoolean(false);

        /**
         * Builds the event from the previous value before storing the new one. For example, a
         * first call with true sends false to true, and a second call with true sends true to
         * true, which listeners still receive.
         */
        protected void setBussy(boolean newValue) {
            // fire event
            PropertyChangeEvent evt = new PropertyChangeEvent(this, "bussy", oldValue.get(), newValue);
            oldValue.set(newValue);

            for (PropertyChangeListener l : propertyListeners.getListeners(PropertyChangeListener.class)) {
                l.propertyChange(evt);
            }
        }

        public void addPropertyListener(PropertyChangeListener l) {
            propertyListeners.add(PropertyChangeListener.class, l);
        }

        public void removePropertyListener(PropertyChangeListener l) {
            propertyListeners.remove(PropertyChangeListener.class, l);
        }
    }


    /**
     * Strategy for locked models. Unlock performs each revision operation, then waits until the
     * model store has reported one new revision per map entry, collecting those revisions in
     * newModels.
     */
    public static class Models extends AbstractLockedItems implements LockedItems {
        /**
         * Each operation is paired with the model it revises; the keys feed the popup's list, and
         * the values supply titles, UUIDs and the editor target.
         */
        private final Map<MTRevisionOperation, MTModel> modelOperationMap;
        private final Set<MTModel> newModels = new HashSet<>();
        private final Shell shell;
        private final MTStore store;
        private final boolean openEditorOnEditApproved;
        private final MTModelStoreAdapter listener;
        /**
         * Counts down once per revision event for a mapped model; it starts at the map size, so
         * with an empty map the await returns at once.
         */
        private final CountDownLatch latch;

        public Models(Map<MTRevisionOperation, MTModel> modelOperationMap, Shell shell, MTStore store,
                      boolean openEditorOnEditApproved) {
            this.modelOperationMap = modelOperationMap;
            this.shell = shell;
            this.store = store;
            this.openEditorOnEditApproved = openEditorOnEditApproved;

            latch = new CountDownLatch(modelOperationMap.size());
            // UUIDs of the models as they are now; a revision event carries the new model, and
            // matching by UUID ties it back to a map entry.
            var oldModelUUIDs = modelOperationMap.values().stream()
                    .map(MTNamedObject::getUUID)
                    .collect(Collectors.toSet());

            // Registered only while an unlock runs; events for models outside the map are ignored,
            // so unrelated store activity does not count down the latch.
            listener = new MTModelStoreAdapter() {
                @Override
                public void revisionCreated(final MTModel model, final MTWorkspace workspace,
                                            final MTRepository repo) {
                    super.revisionCreated(model, workspace, repo);
                    if (oldModelUUIDs.contains(model.getUUID())) {
                        newModels.add(model);
                        latch.countDown();
                    }
                }
            };
        }

        @Override
        public Set<MTRevisionOperation> getRevisionOperations() {
            return modelOperationMap.keySet();
        }

        /**
         * Filled by the listener during unlock. Once CREATE_NEW_VERSIONS has been reported, every
         * model that counted down the latch is in it, since each model is added before its
         * countdown.
         */
        public Set<MTModel> getNewModels() {
            return newModels;
        }

        /**
         * The returned runnable starts the work and returns at once; the popup closes only when
         * done sees success.
         */
        @Override
        public Runnable unlock(Consumer<Option> disposer) {
            return () -> {
                SwingWorker<Void, Void> worker = new SwingWorker<>() {
                    @Override
                    protected Void doInBackground() throws Exception {
                        // The listener goes in before any operation runs, so no revision event
                        // caused by the operations is missed.
                        store.getModelStore().addMTModelStoreListener(listener);
                        // collate all events and fire them together once all operations have been performed
                        List<Runnable> events = new ArrayList<>();

                        // Each operation gets a commit message formatted with the model's title,
                        // and it hands its follow-up events to events::add instead of firing them.
                        for (var entry : modelOperationMap.entrySet()) {
                            entry.getKey()
                                    .performOperation(String.format(langBundle.getString("UIRevisionTransitionPopup.Model.automaticMessage"),
                                            entry.getValue().getTitle()), events::add);
                        }

                        // The collected events run only after all operations are done. The await
                        // then holds the worker until one matching revision per map entry has
                        // arrived; for example, three entries need three events.
                        events.forEach(Runnable::run);
                        latch.await();
                        return null;
                    }

                    @Override
                    protected void done() {
                        // get rethrows any failure from doInBackground; in that case the disposer
                        // is not called and the error is rethrown wrapped, while the finally block
                        // still removes the listener.
                        try {
                            get();
                            disposer.accept(Option.CREATE_NEW_VERSIONS);
                        } catch (InterruptedException | ExecutionException ex) {
                            throw new RuntimeException(ex);
                        } finally {
                            store.getModelStore().removeMTModelStoreListener(listener);
                        }
                    }
                };
                // setBussy disables the panel's buttons so no second choice can be made while the
                // worker runs; showProgress receives this worker together with the updating text.
                worker.execute();
                setBussy(true);
                shell.showProgress(worker, langBundle.getString("UIRevisionTransitionPopup.updatingVersions"));
            };
        }

        /**
         * Closes the popup with EDIT_APPROVED at once. When asked to, it then opens the editor via
         * invokeLater, so this happens after the disposer has run. With several models only one
         * editor opens, chosen by map iteration order.
         */
        @Override
        public Runnable editApproved(Consumer<Option> disposer) {
            return () -> {
                if (openEditorOnEditApproved) {
                    SwingUtilities.invokeLater(() -> modelOperationMap.values().stream().findFirst()
                            .ifPresent((symbol) -> shell.edit(symbol, "edit-locked-revision")));
                }
                disposer.accept(Option.EDIT_APPROVED);
            };
        }

        /**
         * Performs no operation; it only reports SKIP_APPROVED.
         */
        @Override
        public Runnable skipApproved(Consumer<Option> disposer) {
            return () -> disposer.accept(Option.SKIP_APPROVED);
        }

        /**
         * More than one entry selects the plural text; one entry, or none, selects the singular
         * text. getEditApprovedMessage follows the same rule.
         */
        @Override
        public String getHeading() {
            return modelOperationMap.size() > 1 ? langBundle.getString("UIRevisionTransitionPopup.Model.pluralHeading")
                    : langBundle.getString("UIRevisionTransitionPopup.Model.singularHeading");
        }

        @Override
        public String getEditApprovedMessage() {
            return modelOperationMap.size() > 1 ? langBundle.getString("UIRevisionTransitionPopup.Model.pluralEditApproved")
                    : langBundle.getString("UIRevisionTransitionPopup.Model.singularEditApproved");
        }
    }

    /**
     * Strategy for locked symbols. Revising a symbol can produce new revisions of other symbols
     * and of models, so unlock listens to both stores. New symbols are split into those the caller
     * passed as locked and cascading ones, and every model revision reported during unlock is
     * kept.
     */
    public static class Symbols extends AbstractLockedItems implements LockedItems {
        private final Map<MTRevisionOperation, MTSymbol> symbolOperationMap;
        private final Set<MTSymbol> newSymbols = new HashSet<>();
        private final Set<MTModel> newModels = new HashSet<>();
        private final Set<MTSymbol> cascadingNewSymbols = new HashSet<>();
        /**
         * UUIDs of the symbols passed as locked, which need not match the symbols in the operation
         * map; this set decides how new symbols are split and whether plural texts are used.
         */
        private final Set<String> lockedSymbolUUIDs;
        private final Shell shell;
        private final MTStore store;
        private final boolean openEditorOnEditApproved;
        private final MTSymbolStoreAdapter symbolListener;
        private final MTModelStoreAdapter modelListener;
        private final CountDownLatch latch;

        public Symbols(Map<MTRevisionOperation, MTSymbol> symbolOperationMap, Set<MTSymbol> lockedSymbols,
                       Shell shell, MTStore store, boolean openEditorOnEditApproved) {
            this.symbolOperationMap = symbolOperationMap;
            this.shell = shell;
            this.store = store;
            this.openEditorOnEditApproved = openEditorOnEditApproved;

            // The count is the number of symbol operations. The symbol listener below counts down
            // for each revision of a symbol that is in the operation map.
            latch = new CountDownLatch(symbolOperationMap.size());
            var operationSymbolUUIDs = symbolOperationMap.values().stream()
                    .map(MTNamedObject::getUUID)
                    .collect(Collectors.toSet());
            lockedSymbolUUIDs = lockedSymbols.stream()
                    .map(MTNamedObject::getUUID)
                    .collect(Collectors.toSet());

            // A symbol that is in the operation map but not among the locked symbols both counts
            // down the latch and lands in cascadingNewSymbols.
            symbolListener = new MTSymbolStoreAdapter() {
                @Override
                public void revisionCreated(final MTSymbol symbol, final Collection<MTModel> newModelRevisions,
                                            final MTWorkspace workspace, final MTRepository repo) {
                    super.revisionCreated(symbol, newModelRevisions, workspace, repo);
                    if (lockedSymbolUUIDs.contains(symbol.getUUID())) {
                        newSymbols.add(symbol);
                    } else {
                        cascadingNewSymbols.add(symbol);
                    }
                    if (operationSymbolUUIDs.contains(symbol.getUUID())) {
                        latch.countDown();
                    }
                }
            };
            // Unlike the model strategy, this listener keeps every model revision without
            // filtering, including any from other store activity while it is registered.
            modelListener = new MTModelStoreAdapter() {
                @Override
                public void revisionCreated(final MTModel model, final MTWorkspace workspace,
                                            final MTRepository repo) {
                    super.revisionCreated(model, workspace, repo);
                    newModels.add(model);
                }
            };
        }

        @Override
        public Set<MTRevisionOperation> getRevisionOperations() {
            return symbolOperationMap.keySet();
        }

        /**
         * These sets are filled on the worker thread by the listeners during unlock; read them
         * after CREATE_NEW_VERSIONS has been reported.
         */
        public Set<MTSymbol> getNewSymbols() {
            return newSymbols;
        }

        public Set<MTModel> getNewModels() {
            return newModels;
        }

        public Set<MTSymbol> getCascadingNewSymbols() {
            return cascadingNewSymbols;
        }

        @Override
        public Runnable unlock(Consumer<Option> disposer) {
            return () -> {
                SwingWorker<Void, Void> worker = new SwingWorker<>() {
                    @Override
                    protected Void doInBackground() throws Exception {
                        // Both listeners go in before any operation runs, and the finally block of
                        // done removes both.
                        store.getSymbolStore().addMTSymbolStoreListener(symbolListener);
                        store.getModelStore().addMTModelStoreListener(modelListener);
                        // collate all events, fire them together
                        List<Runnable> events = new ArrayList<>();
                        for (var entry : symbolOperationMap.entrySet()) {
                            entry.getKey()
                                    .performOperation(String.format(langBundle.getString("UIRevisionTransitionPopup.Symbol.automaticMessage"),
                                            entry.getValue().getTitle()), events::add);
                        }
                        events.forEach(Runnable::run);
                        // Waits for one revision event per entry of the operation map; events for
                        // other symbols do not count.
                        latch.await();
                        return null;
                    }

                    @Override
                    protected void done() {
                        try {
                            get();
                            disposer.accept(Option.CREATE_NEW_VERSIONS);
                        } catch (InterruptedException | ExecutionException ex) {
                            throw new RuntimeException(ex);
                        } finally {
                            store.getSymbolStore().removeMTSymbolStoreListener(symbolListener);
                            store.getModelStore().removeMTModelStoreListener(modelListener);
                        }
                    }
                };

                // Here the panel is disabled and the progress display is set up before the worker
                // starts.
                setBussy(true);
                shell.showProgress(worker, langBundle.getString("UIRevisionTransitionPopup.updatingVersions"));
                worker.execute();
            };
        }

        /**
         * As for models: closes with EDIT_APPROVED and, if asked to, later opens the editor of the
         * first symbol in map order.
         */
        @Override
        public Runnable editApproved(Consumer<Option> disposer) {
            return () -> {
                if (openEditorOnEditApproved) {
                    SwingUtilities.invokeLater(() -> symbolOperationMap.values().stream().findFirst()
                            .ifPresent((symbol) -> shell.edit(symbol, "edit-locked-revision")));
                }
                disposer.accept(Option.EDIT_APPROVED);
            };
        }

        @Override
        public Runnable skipApproved(Consumer<Option> disposer) {
            return () -> disposer.accept(Option.SKIP_APPROVED);
        }

        /**
         * Plural texts depend on the number of locked symbols, not the number of operations; for
         * example, one operation with two locked symbols gives the plural heading.
         */
        @Override
        public String getHeading() {
            return lockedSymbolUUIDs.size() > 1 ? langBundle.getString("UIRevisionTransitionPopup.Symbol.pluralHeading")
                    : langBundle.getString("UIRevisionTransitionPopup.Symbol.singularHeading");
        }

        @Override
        public String getEditApprovedMessage() {
            return lockedSymbolUUIDs.size() > 1 ? langBundle.getString("UIRevisionTransitionPopup.Symbol.pluralEditApproved")
                    : langBundle.getString("UIRevisionTransitionPopup.Symbol.singularEditApproved");
        }
    }

    /**
     * Strategy for locked documents. Unlock performs the operations and fires their events without
     * listening to any store, so the worker finishes as soon as those calls return.
     */
    public static class Documents extends AbstractLockedItems implements LockedItems {
        private final Map<MTRevisionOperation, Document> documentOperationMap;
        private final Shell shell;
        private final boolean openEditorOnEditApproved;

        public Documents(Map<MTRevisionOperation, Document> documentOperationMap, Shell shell, MTStore store, boolean openEditorOnEditApproved) {
            this.documentOperationMap = documentOperationMap;
            this.shell = shell;
            this.openEditorOnEditApproved = openEditorOnEditApproved;
        }

        /**
         * Nothing waits for revision events here; success of the operations alone leads to
         * CREATE_NEW_VERSIONS.
         */
        @Override
        public Runnable unlock(Consumer<Option> disposer) {
            return () -> {
                SwingWorker<Void, Void> worker = new SwingWorker<>() {
                    @Override
                    protected Void doInBackground() throws Exception {
                        // collate all events, fire them together
                        List<Runnable> events = new ArrayList<>();
                        for (var entry : documentOperationMap.entrySet()) {
                            entry.getKey()
                                    .performOperation(String.format(langBundle.getString("UIRevisionTransitionPopup.Document.automaticMessage"),
                                            entry.getValue().getTitle()), events::add);
                        }

                        events.forEach(Runnable::run);
                        return null;
                    }

                    @Override
                    protected void done() {
                        // A failure skips the disposer and is rethrown wrapped; there are no
                        // listeners to remove.
                        try {
                            get();
                            disposer.accept(Option.CREATE_NEW_VERSIONS);
                        } catch (InterruptedException | ExecutionException ex) {
                            throw new RuntimeException(ex);
                        }
                    }
                };
                worker.execute();
                setBussy(true);
                shell.showProgress(worker, langBundle.getString("UIRevisionTransitionPopup.updatingVersions"));
            };
        }

        @Override
        public Set<MTRevisionOperation> getRevisionOperations() {
            return documentOperationMap.keySet();
        }

        @Override
        public Runnable editApproved(Consumer<Option> disposer) {
            return () -> {
                if (openEditorOnEditApproved) {
                    SwingUtilities.invokeLater(() -> documentOperationMap.values().stream().findFirst()
                            .ifPresent((document) -> shell.edit(document, "edit-locked-revision")));
                }
                disposer.accept(Option.EDIT_APPROVED);
            };
        }

        @Override
        public Runnable skipApproved(Consumer<Option> disposer) {
            return () -> disposer.accept(Option.SKIP_APPROVED);
        }

        @Override
        public String getHeading() {
            // More than one document operation selects the plural text.
            return documentOperationMap.size() > 1 ? langBundle.getString("UIRevisionTransitionPopup.Document.pluralHeading")
                    : langBundle.getString("UIRevisionTransitionPopup.Document.singularHeading");
        }

        @Override
        public String getEditApprovedMessage() {
            return documentOperationMap.size() > 1 ? langBundle.getString("UIRevisionTransitionPopup.Document.pluralEditApproved")
                    : langBundle.getString("UIRevisionTransitionPopup.Document.singularEditApproved");
        }
    }

    /**
     * Vertical panel in a single column fixed at 400 pixels wide. Rows 0 to 6 hold the heading,
     * the optional edit message, the model list, and the unlock, edit, skip and cancel buttons;
     * the flags decide some of these rows.
     */
    static class UITransitionPanel extends JPanel {
        private final JButton unlockButton;

        public UITransitionPanel(JList<MTModel> models, LockedItems lockedItems,
                                 Consumer<Option> disposer,
                                 boolean canEditApproved, boolean canSkip, boolean hideable) {
            setLayout(new MigLayout("fillx, ins 0, gapy 10, w 400!", "[]", ""));
            setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

            // Singular or plural button texts follow the number of distinct models in the list,
            // not the number of locked items; for example, two symbol operations that touch the
            // same single model give the singular texts.
            final String unlockButtonText, editButtonText, skipButtonText;
            if (models.getModel().getSize() > 1) {
                unlockButtonText = langBundle.getString("UIRevisionTransitionPopup.unlockPlural");
                editButtonText = langBundle.getString("UIRevisionTransitionPopup.editPlural");
                skipButtonText = langBundle.getString("UIRevisionTransitionPopup.skipPlural");
            } else {
                unlockButtonText = langBundle.getString("UIRevisionTransitionPopup.unlockSingular");
                editButtonText = langBundle.getString("UIRevisionTransitionPopup.editSingular");
                skipButtonText = langBundle.getString("UIRevisionTransitionPopup.skipSingular");
            }
            // The html wrapping lets long texts wrap within the fixed width.
            JLabel heading = new JLabel("<html>" + lockedItems.getHeading() + "</html>");
            add(heading, "cell 0 0, growx");
            if (canEditApproved) {
                add(new JLabel("<html>" + lockedItems.getEditApprovedMessage() + "</html>"),
                        "cell 0 1, growx");
            }

            // Ten rows show before the scroll pane has to scroll.
            models.setVisibleRowCount(10);
            JScrollPane sp = new JScrollPane();
            sp.setViewportView(models);
            add(sp, "cell 0 2, growx, gaptop 10");

            // This icon's height also sizes the blank icons on the skip and cancel buttons.
            var icon = new HiDpiIcon(URLS.createURL("icon:t24/" + WorkflowState.EDITABLE.getLargeIconName()));
            unlockButton = new JButton(new AbstractAction(unlockButtonText, icon) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Each click asks the strategy for a fresh runnable and runs it on the event
                    // thread.
                    lockedItems.unlock(disposer).run();
                }
            });
            add(unlockButton, "cell 0 3, gaptop 10, growx");

            if (canEditApproved) {
                JButton editButton = new JButton(new AbstractAction("<html>" + editButtonText + "</html>",
                        new HiDpiIcon(URLS.createURL("icon:t24/" + WorkflowState.APPROVED.getLargeIconName()))) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        lockedItems.editApproved(disposer).run();
                    }
                });
                add(editButton, "cell 0 4, growx");
            }

            if (canSkip) {
                // A transparent image one pixel wide and as tall as the unlock icon, so buttons
                // without a real icon match the height of those that have one.
                Icon emptyIcon = new ImageIcon(new BufferedImage(1, icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB));
                JButton skipButton = new JButton(new AbstractAction(skipButtonText, emptyIcon) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        lockedItems.skipApproved(disposer).run();
                    }
                });
                add(skipButton, "cell 0 5, growx");
            }

            // A cancel button appears only when the popup cannot be hidden, so such a popup still
            // offers a way out without making a choice.
            if (!hideable) {
                Icon emptyIcon = new ImageIcon(new BufferedImage(1, icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB));
                JButton cancelButton = new JButton(new AbstractAction(
                        langBundle.getString("UIRevisionTransitionPopup.cancel"), emptyIcon) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        disposer.accept(Option.CANCEL);
                    }
                });
                add(cancelButton, "cell 0 6, growx");
            }
        }

        /**
         * Disables each button the constructor added, since all of them are direct children of
         * this panel.
         */
        public void setBussy(boolean working) {
            for (Component c : getComponents()) {
                if (c instanceof JButton button) {
                    button.setEnabled(false);
                }
            }
        }

        public JButton getDefaultButton() {
            return unlockButton;
        }
    }
}
