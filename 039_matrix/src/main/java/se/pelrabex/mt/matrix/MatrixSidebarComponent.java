/*
 * Supplies the matrix sidebar to a host shell, wired by a component framework that calls the
 * bind/unbind methods and then activate and deactivate with a ComponentContext. Each bind method
 * stores its service in an atomic reference or a copy-on-write set. activate builds the
 * MatrixSidebar on the Swing event thread from the values stored at that moment, so the shell at
 * least must already be bound. Model extensions and query providers that arrive later are both
 * recorded and forwarded to the live sidebar. deactivate disposes the sidebar, closes the open
 * MatrixEditor pages and drops the matrix service.
 */
package se.pelrabex.mt.matrix;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.osgi.service.component.ComponentContext;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTQueryProvider;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.Sidebar;
import se.pelrabex.extensions.ui.SidebarSettings;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.matrix.service.MatrixService;
import se.pelrabex.mt.matrix.ui.MatrixEditor;
import se.pelrabex.mt.matrix.ui.MatrixSidebar;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class MatrixSidebarComponent implements Sidebar {

    private final ResourceBundle langBundle;
    private final HiDpiIcon icon;
    private final HiDpiIcon mediumIcon;
    private final HiDpiIcon smallIcon;
    /**
     * Set in activate and cleared in deactivate, both on the event thread; it is null before
     * activation and after deactivation, which getContent and focusLost check.
     */
    private MatrixSidebar sidebar;

    /**
     * Atomic references let the bind methods, which may run on framework threads, publish values
     * that the Swing runnables read later.
     */
    private final AtomicReference<MatrixService> service = new AtomicReference<>();
    private final AtomicReference<Shell> shell = new AtomicReference<>();
    private final AtomicReference<MTStore> store = new AtomicReference<>();
    private WidgetFactory widgets;
    private final AtomicReference<Binder> binder = new AtomicReference<>();

    @SuppressWarnings("unused")
    private String repositoryUUID;
    
    /**
     * The sidebar is given unmodifiable views of these sets, so later additions and removals here
     * stay visible through those views as well as being forwarded explicitly.
     */
    private final Set<ModelExtension> modelExtensions = new CopyOnWriteArraySet<>();
    private final Set<MTQueryProvider> queryProviders = new CopyOnWriteArraySet<>();
    private final AtomicReference<DrawableIconFactory> drawableIconFactory = new AtomicReference<>();
    private final AtomicReference<ContentSelectorFactory> contentSelectorFactory = new AtomicReference<>();

    /**
     * The three icon sizes and the "i18n" bundle are resolved once here; getBundle throws
     * MissingResourceException if the bundle cannot be found.
     */
    public MatrixSidebarComponent() {
        langBundle = ResourceBundle.getBundle("i18n");
        icon = new HiDpiIcon(URLS.createURL("icon:t32/table.png"));
        mediumIcon = new HiDpiIcon(URLS.createURL("icon:t24/table.png"));
        smallIcon = new HiDpiIcon(URLS.createURL("icon:t16/table.png"));
    }

    @Override
    public String getID() {
        return "se.pelrabex.matrices";
    }

    @Override
    public SidebarSettings getSettings() {
        return null;
    }

    @Override
    public String getTitle() {
        return langBundle.getString("sidebar.title");
    }

    @Override
    public Icon getIcon() {
        return icon;
    }

    @Override
    public Icon getMediumIcon() {
        return mediumIcon;
    }

    @Override
    public Icon getSmallIcon() {
        return smallIcon;
    }

    @Override
    public JComponent getContent() {

        // A placeholder is returned so the shell gets a non-null component outside the activated
        // window.
        if (sidebar == null) {
            return new JPanel();
        }

        return sidebar;
    }

    @Override
    public void dispose() {
    }

    @Override
    public void focusLost() {
        if (sidebar != null) {
            sidebar.focusLost();
        }
    }

    /**
     * Construction runs on the event thread and blocks the caller until done. If the shell is
     * unbound, shell.get().getShellFrame() throws inside the runnable; invokeAndWait logs the
     * wrapped exception and the sidebar stays null.
     */
    protected synchronized void activate(ComponentContext ctx) {
        invokeAndWait(() -> {
            sidebar = new MatrixSidebar(service.get(), binder.get(),shell.get(),
                    store.get(), drawableIconFactory.get(),
                    Collections.unmodifiableSet(modelExtensions),
                    Collections.unmodifiableSet(queryProviders),
                    shell.get().getShellFrame(), contentSelectorFactory.get());
        });
    }

    protected synchronized void deactivate(ComponentContext ctx) {
        
        invokeAndWait(() -> {
            
            // The sidebar is disposed first, then editor pages are copied into a list before any
            // is closed, so the closing runs over a fixed snapshot.
            sidebar.dispose();
            
            final List<Page> toClose = binder.get().findAllPages().stream().
                    filter(page -> page instanceof MatrixEditor).
                    collect(Collectors.toList());

            toClose.forEach(page -> {
                
                binder.get().closePage(page, false, ()->{
                    
                });
                
            });
            
            sidebar = null;
            
        });
        
        // No unbind method for the matrix service appears in this class, so the reference is
        // dropped here, after the sidebar that used it is gone.
        service.set(null);
    }

    protected synchronized void bindShell(Shell shell) {
       this.shell.set(shell);
    }

    protected synchronized void unbindShell(Shell shell) {
        this.shell.set(null);
    }
    
    protected synchronized void bindContentSelectorFactory(ContentSelectorFactory contentSelectorFactory) {
        this.contentSelectorFactory.set(contentSelectorFactory);
    }

    protected synchronized void unbindContentSelectorFactory(ContentSelectorFactory contentSelectorFactory) {
        this.contentSelectorFactory.set(null);        
    }
    
    protected synchronized void bindDrawableIconFactory(
            DrawableIconFactory drawableIconFactory) {
        this.drawableIconFactory.set(drawableIconFactory);
    }

    protected synchronized void unbindDrawableIconFactory(
            DrawableIconFactory drawableIconFactory) {
        this.drawableIconFactory.set(null);
    }

    /**
     * The set is updated first so a sidebar built later by activate includes the extension;
     * because this method and activate are synchronized, an extension either lands in the set
     * before construction or is forwarded to the finished sidebar.
     */
    protected synchronized void bindModelExtension(ModelExtension modelExtension) {
        
        this.modelExtensions.add(modelExtension);
        
        invokeAndWait(() -> {
            if (sidebar != null) {
                sidebar.addModelExtension(modelExtension);
            }
        });
        
    }

    protected synchronized void unbindModelExtension(ModelExtension modelExtension) {
        
        this.modelExtensions.remove(modelExtension);
        
        invokeAndWait(() -> {
            if (sidebar != null) {
                sidebar.removeModelExtension(modelExtension);
            }
        });
    }

    /**
     * Same pattern as model extensions: record for a future sidebar, forward to the current one.
     */
    protected synchronized void addQueryProvider(MTQueryProvider queryProvider) {
        
        this.queryProviders.add(queryProvider);
        
        invokeAndWait(() -> {
            if (sidebar != null) {
                sidebar.addQueryProvider(queryProvider);
            }
        });
    }

    protected synchronized void removeQueryProvider(MTQueryProvider queryProvider) {
        
        this.queryProviders.remove(queryProvider);
        
        invokeAndWait(() -> {
            if (sidebar != null) {
                sidebar.removeQueryProvider(queryProvider);
            }
        });
    }

    protected synchronized void bindBinder(Binder binder) {
        this.binder.set(binder);
    }

    protected synchronized void unbindBinder(Binder binder) {
        this.binder.set(null);
    } 

    protected synchronized void bindWidgets(WidgetFactory widgetFactory) {
        this.widgets = widgetFactory;
    }

    protected synchronized void unbindWidgets(WidgetFactory widgetFactory) {
        this.widgets = null;
    }
    
    /**
     * The current repository's UUID is read only when the store is already connected at bind time.
     */
    protected synchronized void bindStore(MTStore store) {
        this.store.set(store);
        if (store.isConnected()) {
            repositoryUUID = store.getCurrentRepository().
                    getUUID();
        }
    }

    protected synchronized void unbindStore(MTStore store) {
        this.store.set(null);
    }
    
    protected synchronized void bindMatrixService(MatrixService service) {
        this.service.set(service);
    }

    /**
     * Runs directly when already on the event thread, because SwingUtilities.invokeAndWait cannot
     * be called from that thread. Interruption or an exception thrown by the runnable is logged
     * with an empty message and swallowed, so the caller carries on as if the step had completed.
     */
    private void invokeAndWait(Runnable swingRunner) {
        if (SwingUtilities.isEventDispatchThread()) {
            swingRunner.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(swingRunner);
            } catch (InterruptedException | InvocationTargetException ex) {
                Logger.getLogger(this.getClass().getName()).
                        log(Level.WARNING, "", ex);
            }
        }
    }
}
