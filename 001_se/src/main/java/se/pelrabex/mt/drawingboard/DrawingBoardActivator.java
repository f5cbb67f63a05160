/*
 * Wires the drawing board's dependencies into one shared Services holder and then starts the Swing
 * UI. startFromClient builds an activator, registers a DrawingBoardShell as both Shell and Binder,
 * and blocks on each required service in turn through waitForService. It then registers a
 * DrawableSetting, hides the splash and calls activate, which registers the action provider and
 * queues the UI state driver on the Swing event thread. Last, listen binds setters by name so
 * services that arrive later, especially multi-instance ones, reach the same Services instance
 * through the array setters.
 */
package se.pelrabex.mt.drawingboard;

import galvovan.Application;
import galvovan.ApplicationProperties;
import galvovan.gui.Splash;
import galvovan.util.ConnectionLostDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import org.dynamicjava.osgi.service_binding_utils.OsgiServiceBinder;
import org.dynamicjava.osgi.service_binding_utils.ServiceFilter;
import org.osgi.util.tracker.ServiceTracker;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributeEditor;
import se.pelrabex.extensions.auth.AuthService;
import se.pelrabex.extensions.auth.ProductTicket;
import se.pelrabex.extensions.auth.UserIdentity;
import se.pelrabex.extensions.datasources.DataSourceFactory;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.drawable.DrawableSetting;
import se.pelrabex.extensions.exportservice.MTExportService;
import se.pelrabex.extensions.importservice.MTImportService;
import se.pelrabex.extensions.messaging.MessageService;
import se.pelrabex.extensions.print.PrintService;
import se.pelrabex.extensions.publish.CSSStyleSheets;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.renderer.ModelDecorator;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.ModelingActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.editors.EditorFactory;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.drawingboard.uistate.UIStateDriver;

public class DrawingBoardActivator {

    /**
     * The same instance is handed to DrawingBoardActions, DrawingBoardShell and UIStateDriver, so
     * every setter below writes into the one set of references they all read from.
     */
    private final Services services = new Services();

    /**
     * Registers the actions synchronously but only queues UI creation, so when called from
     * startFromClient the UI may be built after the listen bindings there have already started.
     */
    protected void activate() throws Exception {
        ExtensionFramework.getContext().registerService(
                ModelingActionProvider.class, new DrawingBoardActions(services), null);
        
        // The dialog receives the driver before the first transition, so it holds the driver from
        // the Start state onward.
        SwingUtilities.invokeLater(() -> {
            UIStateDriver uiState = UIStateDriver.create(services);
            ConnectionLostDialog.setUiState(uiState);
            uiState.transition(UIStateDriver.UIState.Start);
        });
    }

    public void setStore(MTStore store) {
        services.setStore(store);
    }

    public void setFactory(DataSourceFactory factory) {
        services.setFactory(factory);
    }

    public void setConnectionFactory(MTConnectionFactory connectionFactory) {
        services.setConnectionFactory(connectionFactory);
    }

    public void setShell(Shell shell) {
        services.setShell(shell);
    }

    public void setAuthService(AuthService authService) {
        services.setAuthService(authService);
    }

    public void setUserIdentity(UserIdentity userIdentity) {
        services.setUserIdentity(userIdentity);
    }

    public void setProductTicket(ProductTicket ticket) {
        services.setProductTicket(ticket);
    }

    public void setRendererService(RendererService rendererService) {
        services.setRendererService(rendererService);
    }

    public void setContentSelector(ContentSelectorFactory contentSelector) {
        services.setContentSelector(contentSelector);
    }
    
    public void setIconFactory(DrawableIconFactory iconFactory) {
        services.setIconFactory(iconFactory);
    }

    public void setWidgetFactory(WidgetFactory widgetFactory) {
        services.setWidgetFactory(widgetFactory);
    }

    public void setExportService(MTExportService exportService) {
        services.setExportService(exportService);
    }
    
    public void setImportService(MTImportService importService) {
        services.setImportService(importService);
    }

    public void setPrintService(PrintService printService) {
        services.setPrintService(printService);
    }

    /**
     * Each array setter wraps its array with Arrays.asList, a fixed-size list view backed by that
     * array; a null array throws NullPointerException here.
     */
    public void setAttributeEditors(AttributeEditor[] attributeEditors) {
        services.setAttributeEditors(Arrays.asList(attributeEditors));
    }

    public void setAttributeDataTypes(AttributeDataType[] attributeDataTypes) {
        services.setAttributeDataTypes(Arrays.asList(attributeDataTypes));
    }

    public void setModelExtensions(ModelExtension[] extensions) {
        services.setModelExtensions(Arrays.asList(extensions));
    }

    public void setEdgeRouters(EdgeRouter[] routers) {
        services.setEdgeRouters(Arrays.asList(routers));
    }

    public void setDrawableFactories(DrawableFactory[] factories) {
        services.setDrawableFactories(Arrays.asList(factories));
    }

    public void setLafs(ModelingLookAndFeel[] lafs) {
        services.setLafs(Arrays.asList(lafs));
    }

    public void setRules(ModelingRules[] rules) {
        services.setRules(Arrays.asList(rules));
    }

    public void setDecorators(ModelDecorator[] decorators) {
        services.setDecorators(Arrays.asList(decorators));
    }

    public void setActionProviders(ModelingActionProvider[] providers) {
        services.setActionProviders(Arrays.asList(providers));
    }

    public void setPublishServices(PublishService[] publishServices) {
        services.setPublishServices(Arrays.asList(publishServices));
    }

    /**
     * Unlike the other array setters, style sheets go into a HashSet, so entries equal to each
     * other collapse into one and array order is not kept.
     */
    public void setCSSStyleSheets(CSSStyleSheets[] styleSheets) {
        services.setCSSStyleSheets(new HashSet<>(Arrays.asList(styleSheets)));
    }

    public void setMessageService(MessageService messageService) {
        services.setMessageService(messageService);
    }
    
    public void setEditorFactories(EditorFactory[] factories) {
        services.setEditorFactories(Arrays.asList(factories));
    }
    
    /**
     * Any exception is logged and swallowed, so the method returns normally and may leave the
     * activator only partly wired.
     */
    public static void startFromClient(Splash splash) {
        try {
            DrawingBoardActivator activator = new DrawingBoardActivator();
            // The store is fetched directly rather than waited for, because its current language
            // is needed to build the shell on the next line.
            MTStore store = ExtensionFramework.getService(MTStore.class);
            activator.setStore(store);
            
            DrawingBoardShell shell = new DrawingBoardShell(activator.services, store.getCurrentLanguage());
            // The shell is registered before any waiting, so components that look up Shell or
            // Binder can find it while the waits below are in progress.
            ExtensionFramework.getContext().registerService(Shell.class, shell, null);
            ExtensionFramework.getContext().registerService(Binder.class, shell, null);
            
            // There are twelve waits in this sequence, each up to 60 seconds, so the worst case
            // blocks for about twelve minutes; a wait that times out passes null to its setter.
            activator.setAuthService(activator.waitForService(AuthService.class));
            
            activator.setProductTicket(activator.waitForService(ProductTicket.class));
            activator.setUserIdentity(activator.waitForService(UserIdentity.class));
            activator.setShell(shell);
            activator.setFactory(activator.waitForService(DataSourceFactory.class));
            activator.setConnectionFactory(activator.waitForService(MTConnectionFactory.class));
            activator.setRendererService(activator.waitForService(RendererService.class));
            activator.setContentSelector(activator.waitForService(ContentSelectorFactory.class));
            
            activator.setIconFactory(activator.waitForService(DrawableIconFactory.class));
            activator.setWidgetFactory(activator.waitForService(WidgetFactory.class));
            activator.setExportService(activator.waitForService(MTExportService.class));
            activator.setImportService(activator.waitForService(MTImportService.class));
            activator.setPrintService(activator.waitForService(PrintService.class));
            shell.coolBeans(ExtensionFramework.getContext());
            
            Hashtable<String, String> properties = new Hashtable<>();
            String coreDrawables = ApplicationProperties.getProperty(
                    "coreDrawables", "mt-core-drawables");
            // The property value falls back to "mt-core-drawables" when ApplicationProperties has
            // no "coreDrawables" entry.
            properties.put("setting", coreDrawables);
            // The anonymous DrawableSetting has no body of its own; the only data it carries is
            // the "setting" property registered with it.
            ExtensionFramework.getContext().registerService(
                    DrawableSetting.class, new DrawableSetting(){}, properties);
            
            // The splash is hidden only once every wait above has returned, whether with a service
            // or with null.
            splash.hide();
            
            activator.activate();

            // Setter names are passed as strings, so renaming any of these setters means changing
            // the matching string here too.
            listen(activator, "setModelExtensions", ModelExtension.class);
            listen(activator, "setEdgeRouters", EdgeRouter.class);
            listen(activator, "setDrawableFactories", DrawableFactory.class);
            listen(activator, "setLafs", ModelingLookAndFeel.class);
            listen(activator, "setRules", ModelingRules.class);
            listen(activator, "setDecorators", ModelDecorator.class);
            listen(activator, "setActionProviders", ModelingActionProvider.class);
            listen(activator, "setPublishServices", PublishService.class);
            listen(activator, "setMessageService", MessageService.class);
            
            listen(activator, "setAttributeEditors", AttributeEditor.class);
            listen(activator, "setAttributeDataTypes", AttributeDataType.class);
            listen(activator, "setCSSStyleSheets", CSSStyleSheets.class);
            listen(activator, "setEditorFactories", EditorFactory.class);
            
            // These three services were already set once through waitForService; binding them as
            // well routes later registrations to the same setters.
            listen(activator, "setUserIdentity", UserIdentity.class);
            listen(activator, "setProductTicket", ProductTicket.class);
            listen(activator, "setAuthService", AuthService.class);
        } catch (Exception ex) {
            Logger.getLogger(DrawingBoardActivator.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Takes a raw Class, hence the unchecked suppression, and creates a new binder on every call,
     * filtered on the interface's fully qualified name.
     */
    @SuppressWarnings("unchecked")
    private static void listen(Object serviceConsumer, String setterMethodName, Class serviceClass) {
        OsgiServiceBinder binder = new OsgiServiceBinder(ExtensionFramework.getContext());
        binder.bind(serviceConsumer, setterMethodName, ServiceFilter.forInterface(serviceClass.getName()));
    }
   
    /**
     * Opens a tracker for the class name, waits up to 60000 ms, and returns whatever the tracker
     * holds, or null when nothing arrived in time; the cast to T is unchecked.
     */
    private <T> T waitForService(Class<T> service) {
        T ret = null;
        ServiceTracker st = ExtensionFramework.createServiceTracker(service.getName());
        st.open();
        try {
            Logger.getLogger(Application.class.getName()).log(
                    Level.INFO, "Waiting for {0}...", service.getName());
            st.waitForService(60000);
            ret = (T) st.getService();
            st.close();
            Logger.getLogger(Application.class.getName()).log(
                    Level.INFO, "{0} found", service.getName());
        } catch (InterruptedException ex) {
            Logger.getLogger(Application.class.getName()).log(Level.SEVERE, null, ex);
            // After an interrupt the framework is closed and null is returned to the caller.
            ExtensionFramework.close();
        }
        return ret;
    }

}
