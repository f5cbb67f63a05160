/*
 * Hosts one ServerDrawingBoard inside a JFrame and keeps a back/forward list of opened model
 * headers, with an index to the current entry and a flag for when a history page is showing
 * instead. It pushes its own event queue on construction, which drops mouse and keyboard events
 * while a nesting counter of suspend signals is above zero. setBusy and lockUi feed that counter
 * from the event dispatch thread, and a daemon timer hides the busy glass pane after at least 800
 * ms. setFrame must run once and setDrawingBoard before open(model), and setStore should precede
 * setMessageService. Most Page and Binder methods do nothing or return empty results.
 */
package se.pelrabex.mt.drawingboard;

import galvovan.language.Babel;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.dynamicjava.osgi.service_binding_utils.OsgiServiceBinder;
import org.dynamicjava.osgi.service_binding_utils.ServiceFilter;
import org.osgi.framework.BundleContext;

import se.pelrabex.extensions.messaging.MessageService;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRevisionInfo;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.BinderListener;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.ShellNotification;
import se.pelrabex.extensions.ui.editors.EditSupport;
import se.pelrabex.extensions.ui.editors.Editor;
import se.pelrabex.extensions.ui.editors.EditorFactory;
import se.pelrabex.mt.drawingboard.server.ServerDrawingBoard;
import se.pelrabex.mt.drawingboard.server.workflow.HistoryPage;
import se.pelrabex.mt.gui.shellnotification.ShellNotificationStore;
import se.pelrabex.mt.osgi.RepositoryLockListener;
import se.pelrabex.mt.shell.modeling.impl.snap.SnapManager;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIWorkingGlassPane;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class DrawingBoardShell implements Shell, Binder {

    /**
     * Read once per instance; it supplies the localized labels for the back and forward actions.
     */
    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle(); 
    
    private final Services services;
    private final MTLanguage language;
    private SnapManager snapManager;
    
    private JFrame frame;
    private final InputMaskEventQueue inputMask;
    /**
     * A daemon timer thread, so it does not keep the JVM alive; it only runs the tasks that hide
     * the busy ticker.
     */
    private final Timer busyModeTimer;

    /**
     * Null until setDrawingBoard runs. The index field points at the current entry and is -1 while
     * the list is empty.
     */
    private List<MTModelHeader> modelHistory;
    
    /**
     * True while a HistoryPage fills the frame. Back then returns to the current model without
     * moving the index, and forward is refused.
     */
    private boolean historyView = false;
    private boolean fromHistory = false; // Did we navigate here from history?
    private int index;
    private ServerDrawingBoard drawingBoard;
    
    private final ShellNotificationStore notificationStore = new ShellNotificationStore(this);
    private final Action backAction;
    private final Action forwardAction;
    
    private MTStore store;
    private RepositoryLockListener lockListener;
    
    public DrawingBoardShell(Services services, MTLanguage language) {
        this.services = services;
        this.language = language;
        inputMask = new InputMaskEventQueue();
        busyModeTimer = new Timer(true);
        // Pushing the queue makes every later AWT event of the application pass through
        // InputMaskEventQueue.dispatchEvent.
        Toolkit.getDefaultToolkit().getSystemEventQueue().push(inputMask);
        backAction = new AbstractAction(langBundle.getString("ToolbarActions.back"), new HiDpiIcon(URLS.createURL("icon:o32/nav_left.png"))) {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                navigateBack();
            }
        };
        // Both actions start disabled, and updateNavActions recomputes them after each navigation
        // change.
        backAction.setEnabled(false);
        forwardAction = new AbstractAction(langBundle.getString("ToolbarActions.forward"), new HiDpiIcon(URLS.createURL("icon:o32/nav_right.png"))) {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                navigateForward();
            }
        };
        forwardAction.setEnabled(false);
    }

    public void setFrame(JFrame frame) {
        Objects.requireNonNull(frame, "The frame cannot be null");
        // The frame can be set only once; a second call throws even if it passes the same frame.
        if (this.frame == null) {
            this.frame = frame;
        } else {
            throw new IllegalStateException("Cannot reset the main frame");
        }
    }

    public void setDrawingBoard( ServerDrawingBoard drawingBoard ) {
        // Each new board starts a fresh, empty history with index -1, so both navigation actions
        // end up disabled.
        this.modelHistory = new ArrayList<> ();
        this.historyView = false;
        this.fromHistory = false;
        this.index = -1;
        this.drawingBoard = drawingBoard;
        updateNavActions();
    }
    
    @Override
    public void addNotification(ShellNotification notification) {
        // The notification store is only touched on the EDT: it runs inline when already there and
        // is queued otherwise.
        Runnable r = ()->notificationStore.incomingMessage(notification);
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    @Override
    public void showProgress(se.pelrabex.extensions.ui.Shell.StatusProgress progress) {
    }

    @Override
    public void showProgress(Future sourceTask, String label) {
    }

    public void open(MTRevisionInfo revision) throws IllegalStateException {
        openRevision(revision);
    }

    public void updateModelHistory(MTModelHeader model) {
        // Replaces every entry whose UUID matches with the new header and keeps the order, so
        // navigating later shows the updated header. A new list is assigned, so sublists obtained
        // earlier still view the old one.
        modelHistory = modelHistory.stream()
                .map(m -> {
                    if (model.getUUID().equals(m.getUUID())) {
                        return model;
                    } else {
                        return m;
                    }
                })
                .collect(Collectors.toList());
    }

    @Override
    public void open(MTModelHeader model) throws IllegalStateException {
        // setDrawingBoard must have been called first.
        Objects.requireNonNull(drawingBoard, "The drawingBoard cannot be null");
        // Works like browser history. For example, with [A,B,C] and index 0 after two backs,
        // opening D clears B and C, giving [A,D] with index 1.
        if (index != -1 && index != modelHistory.size() - 1) {
            // Going from not the last model in history, remove all positions after that point
            modelHistory.subList(index + 1, modelHistory.size()).clear();
        }
        modelHistory.add(model);
        // Opening a model directly always leaves the history view.
        historyView = false;
        fromHistory = false;
        index = modelHistory.size() - 1;
        openModel(model);
    }

    public void open(Page page) throws IllegalStateException {
    }

    public void close(Page page) throws IllegalStateException {
    }

    @Override
    public void edit(Object toEdit, int x, int y, String requestedContext) {
        edit(toEdit, x, y, requestedContext, null);
    }

    @Override
    public void edit(Object toEdit, String requestedContext) {
        edit(toEdit, -1, -1, requestedContext);
    }
    
    public void edit(Object toEdit, String requestedContext, Consumer onSave) {
        edit(toEdit, -1, -1, requestedContext, onSave);
    }
    
    public void edit(Object toEdit, int x, int y, String requestedContext, Consumer onSave) {
        // Only MTModel targets with the "revisions" or "subscribers" context are handled; anything
        // else is ignored.
        if (toEdit instanceof MTModel && requestedContext != null) {
            String supportName = null;
            switch(requestedContext) {
                case "revisions": supportName = "RevisionsSupport"; break;
                case "subscribers": supportName = "SubscribersSupport"; break;
            }
            if (supportName != null) {
                // The loop does not stop at the first match, so every factory whose support
                // reports isSupporting and has the wanted simple class name starts its own editor.
                for (EditorFactory factory : services.getEditorFactories()) {
                    EditSupport support = factory.getSupport(toEdit, requestedContext);
                    if (support.isSupporting() && supportName.equals(support.getClass().getSimpleName())) {
                        if (onSave != null) {
                            support.setOnSave(onSave);
                        }
                        Editor editor = factory.getEditor(support);
                        editor.startEdit(support, x, y);
                    }
                }
            }
        }
    }

    public void editProperties(MTModelHeader model) throws IllegalStateException {
    }

    public void close(MTModelHeader model) throws IllegalStateException {
    }

    public MTLanguage getCurrentLanguage() throws IllegalStateException {
        return language;
    }

    @Override
    public JFrame getShellFrame() throws IllegalStateException {
        return frame;
    }

    @Override
    public ShellState getState() {
        // The state depends only on whether a frame has been set.
        return frame == null ? ShellState.REPOSITORY_BROWSING : ShellState.MODELING;
    }

    @Override
    public void removeIcon(StatusIcon icon) {
    }

    @Override
    public void showIcon(StatusIcon icon) {
    }

    @Override
    public void setBusy(boolean isBusy) {
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                // push a mask suspend signal to the event queue
                inputMask.dispatchEvent(new SuspendEvent(DrawingBoardShell.this, isBusy));
                // Only the suspend side shows the ticker; hiding is scheduled by the queue once
                // the counter returns to zero.
                if (isBusy) {
                    // block user and display suspend ticker
                    showSuspendTicker();
                }
            }
        });
    }

    public boolean isBusy() {
        return inputMask.isSuspended();
    }

    void coolBeans(BundleContext ctx) {
        // Registers this object with the binder for the MessageService and MTStore services,
        // naming the setter to call for each.
        OsgiServiceBinder binder = new OsgiServiceBinder(ctx);
        binder.bind(this, "setMessageService", new ServiceFilter(MessageService.class.getName()));
        binder.bind(this, "setStore", new ServiceFilter(MTStore.class.getName()));
    }
    
    public void setMessageService(MessageService service) {
        // Any previous listener is disposed first, so at most one exists; a null service just
        // removes it.
        if (lockListener != null) {
            lockListener.dispose();
            lockListener = null;
        }
        if (service != null) {
            // Uses whatever store is held at this moment, which is null if setStore has not run
            // yet.
            lockListener = new RepositoryLockListener(store, service);
        }
    }
    
    public void setStore(MTStore store) {
        this.store = store;
    }
    
    private void showSuspendTicker() {
        // only display over DrawingBoard when in modeling state
        if (getState() == ShellState.MODELING) {
            if (frame != null) {
                // The frame's glass pane is swapped for a UIWorkingGlassPane only once; later
                // calls reuse it.
                if (!(frame.getGlassPane() instanceof UIWorkingGlassPane)) {
                    UIWorkingGlassPane wgp = new UIWorkingGlassPane();
                    frame.setGlassPane(wgp);
                }
                if (!frame.getGlassPane().isVisible()) {
                    frame.getGlassPane().setVisible(true);
                }
            }
        }
    }

    /**
     * A new task is built for each schedule, because a java.util.TimerTask cannot be scheduled
     * twice.
     */
    private TimerTask hideSuspendTicker() {
        return new TimerTask() {

            @Override
            public void run() {
                // The task fires on the timer thread, so the Swing change is posted back to the
                // EDT.
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        if (frame != null) {
                            frame.getGlassPane().setVisible(false);
                        }
                    }
                });
            }
        };
    }

    @Override
    public void lockUi(boolean lock) {
        // will go through the event queue
        SwingUtilities.invokeLater(() -> inputMask.dispatchEvent(new SuspendEvent(DrawingBoardShell.this, lock)));
    }

    @Override
    public void switchWorkspace(MTWorkspace workspace) {
        throw new UnsupportedOperationException("Not supported in Lite.");
    }
    
    public List<MTModelHeader> getNavigationBackHistory() {
        // Entries before the current one. For example, [A,B,C] with index 1 gives [A]. It is a
        // view backed by modelHistory.
        return modelHistory.subList(0, index);
    }
    
    public List<MTModelHeader> getNavigationForwardHistory() {
        // Includes the current entry: [A,B,C] with index 1 gives [B,C].
        return modelHistory.subList(index, modelHistory.size());
    }
    
    public boolean canNavigateBack() {
        // Back is possible from the history view even at index 0, because it reopens the current
        // model.
        return index > 0 || historyView;
    }
    
    public boolean canNavigateForward() {
        return !historyView && index < modelHistory.size() - 1;
    }
    
    public void navigateBack() {
        // Leaving the history view keeps the index and reopens the current model. Otherwise the
        // index steps down without a bounds check; the back action's enabled state follows
        // canNavigateBack.
        if (historyView) {
            historyView = false;
            fromHistory = true;
        } else {
            index--;
            fromHistory = false;
        }
        navigate(fromHistory);
    }
    
    public void navigateForward() {
        if (historyView) {
            // Matches canNavigateForward, which is false in the history view.
            throw new IllegalStateException("Cannot navigate forward from history view.");
        }
        index++;
        navigate(false);
        
    }

    @Override
    public Action getBackAction() {
        return backAction;
    }

    @Override
    public Action getForwardAction() {
        return forwardAction;
    }

    public SnapManager getSnapManager() {
        // Lazy creation locked on this instance, so concurrent callers receive the same
        // SnapManager.
        synchronized (this) {
            if (snapManager == null) {
                snapManager = new SnapManager();
                snapManager.setLafs(services.getLafs());
            }
            return snapManager;
        }
    }
    
    
    private void navigate(boolean fromHistory) {
        // Opens the entry at the index without changing the list, then stores the flag after
        // openModel has run.
        MTModelHeader model = modelHistory.get(index);
        openModel(model);
        this.fromHistory = fromHistory;
    }

    private void openModel(MTModelHeader model) throws IllegalStateException {
        // The content pane is cleared so that only the board is shown, and revalidate lays it out
        // again.
        getShellFrame().getContentPane().removeAll();
        getShellFrame().getContentPane().add(drawingBoard);
        getShellFrame().revalidate();
        drawingBoard.openModel(model);
        updateNavActions();
    }
    
    private void openRevision(MTRevisionInfo revision) throws IllegalStateException {
        getShellFrame().getContentPane().removeAll();
        getShellFrame().getContentPane().add(drawingBoard);
        getShellFrame().revalidate();
        drawingBoard.openRevision(revision);
        updateNavActions();
    }

    private void openHistory(Page page) throws IllegalStateException {
        getShellFrame().getContentPane().removeAll();
        // The page is built from the board's current UI state. historyView is set before
        // updateNavActions so that back becomes enabled.
        getShellFrame().getContentPane().add(new HistoryPage(page, services, drawingBoard.getUiState()));
        getShellFrame().revalidate();
        historyView = true;
        updateNavActions();
    }
    
    private void updateNavActions() {
        backAction.setEnabled(canNavigateBack());
        forwardAction.setEnabled(canNavigateForward());
    }
    
    
    
    /**
     * The event's id is used as a counter delta rather than an AWT event type; AWTEvent.id is
     * protected, so the subclass can overwrite it.
     */
    private static class SuspendEvent extends AWTEvent {

        public SuspendEvent(DrawingBoardShell source, boolean suspend) {
            // we just set suspend as the id so we know if it is a suspend 
            // (>0) or unsuspend (<0) event
            super(source, 0);
            // +1 for suspend and -1 for resume; these values are added directly to suspendCounter.
            this.id = suspend ? 1 : -1;
        }
    }

    /*
     * event queue that can be sent a signal to mask keyboard and mouse events
     * until it is reset again
     */
    private class InputMaskEventQueue extends EventQueue {

        /**
         * Nesting depth of suspensions; any non-zero value means input is swallowed.
         */
        private int suspendCounter = 0;
        private long timeWhenFirstSuspended;
        /**
         * Minimum time in milliseconds that the busy ticker stays visible.
         */
        private final static long MIN_TICKER_TIME = 800; 

        @Override
        protected void dispatchEvent(java.awt.AWTEvent e) {
            // Suspend events from this shell are consumed here and never reach the normal
            // dispatch.
            if (e.getSource() == DrawingBoardShell.this && (e instanceof SuspendEvent)) {
                // keep count of suspension schedules, since suspensions may be nested
                if (suspendCounter == 0 && e.getID() > 0) {
                    timeWhenFirstSuspended = System.currentTimeMillis();
                }
                suspendCounter += e.getID();
                if (suspendCounter == 0 && e.getID() < 0) {
                    // this is the last suspension waiting (end suspension)
                    // we let the ticker display a minimum of MIN_TICKER_TIME
                    // milliseconds, so calculate the time left and schedule
                    // the hiding TimerTask accordingly
                    long tickerTimeLeft = MIN_TICKER_TIME - (System.currentTimeMillis() - timeWhenFirstSuspended);
                    busyModeTimer.schedule(hideSuspendTicker(), tickerTimeLeft<0? 0:tickerTimeLeft);
                }
                // An extra resume cannot drive the count below zero and block later suspensions
                // from being counted correctly.
                if (suspendCounter < 0) {
                    // defensive, should not happen anyhow
                    suspendCounter = 0;
                }
                return;
            } else if (e instanceof InputEvent) {
                // gobble all mouse and keyboard input until we are resumed
                if (suspendCounter != 0) {
                    return;
                }
            }
            super.dispatchEvent(e);
        }
        
        public boolean isSuspended() {
            return suspendCounter != 0;
        }
    }

    @Override
    public Optional<Page<?>> findPageByContent(Object content) {
        // No Page registry is kept, so every page lookup comes back empty.
        return Optional.empty();
    }

    @Override
    public void openPage(Page page) {
        // Whatever page is passed is shown as a HistoryPage.
        openHistory(page);
    }

    @Override
    public void addBinderListener(BinderListener l) {
    }

    @Override
    public void removeBinderListener(BinderListener l) {
    }

    @Override
    public Optional<Page<?>> getSelectedPage() {
        return Optional.empty();
    }

    public boolean isAttached(Page page) {
        return false;
    }

    public Page findPage(Page page) {
        return null;
    }

    @Override
    public List<Page<?>> findAllPages() {
        return new ArrayList<>();
    }

    @Override
    public Optional<Page<?>> findPageByTag(String tag) {
        return Optional.empty();
    }

    public void openAttachedPage(Page page) {
    }

    @Override
    public void openAttachedPage(Page page, int relativePosition) {
    }

    public void openPageAt(Page page, int relativePosition) {
    }

    @Override
    public void closePage(Page page, boolean checkForUnsavedChanges, Runnable doAfter) {
    }

    public void closePage(Page page, boolean checkForUnsavedChanges, Runnable doAfter, boolean forceClose) {
    }

    @Override
    public void closeCurrentPage(boolean checkForUnsavedChanges, Runnable doAfter) {
    }

    @Override
    public void closeAllPages(boolean checkForUnsavedChanges, Runnable doAfter) {
    }

    @Override
    public void closeOtherPages(boolean checkForUnsavedChanges, Runnable doAfter) {
    }

    @Override
    public void highlightComponent(JComponent component, String message, Integer messageWidth) {
        // This shell always rejects highlight requests.
        throw new UnsupportedOperationException("This is not implemented in Lite but should be once we settle on either this \"HighlightComponent API\" or the \"Tutorial API\" from Pages");
    }

}
