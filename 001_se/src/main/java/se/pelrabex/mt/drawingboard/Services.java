/*
 * Acts as a registry that one part of the program fills and others read. Single services such as
 * the store, shell, renderer, auth service and print service sit in plain fields with getters and
 * setters. Contributions that can be many, such as edge routers, drawable factories, rules and
 * editor factories, sit in final collections that are created once and refilled in place, mostly
 * by package-private setters that swap contents under a lock on the collection. Server queries
 * read the product ticket rather than any field here, so the ticket must be set before they are
 * called.
 */
package se.pelrabex.mt.drawingboard;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import javax.swing.event.EventListenerList;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributeEditor;
import se.pelrabex.extensions.auth.AuthService;
import se.pelrabex.extensions.auth.ProductTicket;
import se.pelrabex.extensions.auth.Server;
import se.pelrabex.extensions.auth.UserIdentity;
import se.pelrabex.extensions.datasources.DataSourceFactory;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.exportservice.MTExportService;
import se.pelrabex.extensions.importservice.MTImportService;
import se.pelrabex.extensions.messaging.MessageService;
import se.pelrabex.extensions.print.PrintService;
import se.pelrabex.extensions.publish.CSSStyleSheets;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.renderer.ModelDecorator;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.extensions.ui.ModelingActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.editors.EditorFactory;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;

public class Services {

    /**
     * Fixed identifier parsed once when the class loads; UUID.fromString rejects malformed text
     * with IllegalArgumentException, which would abort class initialization.
     */
    public static final UUID TRAINING_SERVER_UUID = UUID.fromString("8ffedd5e-f3dd-49ff-957a-0179c5c30c13");

    /**
     * The collection fields below are final and never reassigned, so each getter hands out the
     * same live instance for the whole life of this object and the setters change only its
     * contents.
     */
    private final List<ModelExtension> modelExtensions;
    private final List<EdgeRouter> edgeRouters;
    private final List<DrawableFactory> drawableFactories;
    private final List<ModelingLookAndFeel> lafs;
    private final List<ModelingRules> rules;
    private final List<ModelDecorator> decorators;
    private final List<ModelingActionProvider> actionProviders;
    private final List<PublishService> publishServices;
    private final List<AttributeEditor> attributeEditors;
    private final List<AttributeDataType> attributeDataTypes;
    /**
     * A set rather than a list, so providers that are equal by equals and hashCode are kept only
     * once.
     */
    private final Set<CSSStyleSheets> styleSheetProviders;
    private final List<EditorFactory> editorFactories;
    /**
     * The single-valued services below start as null and stay null until their setter runs; their
     * getters return them without any check.
     */
    private MTStore store;
    private DataSourceFactory factory;
    private MTConnectionFactory connectionFactory;
    private Shell shell;
    //NB!
    //two way of handling "server mode" might be converged...
    private List<Server> servers = new ArrayList<>();
    /**
     * Source of the server list for getServers and isServer, which both dereference it directly.
     */
    private ProductTicket ticket;
    private UserIdentity identity;
    private AuthService authService;    
    private RendererService rendererService;
    private DrawableIconFactory iconFactory;
    private WidgetFactory widgetFactory;
    private MessageService messageService;
    private MTExportService exportService;
    private MTImportService importService;
    private PrintService printService;
    private MTAttributeType defaultAttributeType;
    private ContentSelectorFactory contentSelector;
    private final EventListenerList listenerList;

    /**
     * Creates every collection empty, so the collection getters never return null, even before any
     * setter has run.
     */
    public Services() {
        modelExtensions = new ArrayList<>();
        edgeRouters = new ArrayList<>();
        drawableFactories = new ArrayList<>();
        actionProviders = new ArrayList<>();
        publishServices = new ArrayList<>();
        attributeEditors = new ArrayList<>();
        attributeDataTypes = new ArrayList<>();
        lafs = new ArrayList<>();
        rules = new ArrayList<>();
        decorators = new ArrayList<>();
        styleSheetProviders = new HashSet<>();
        editorFactories = new ArrayList<>();
        listenerList = new EventListenerList();
    }

    
    public void setAuthService(AuthService authService) {
        this.authService = authService;
    }
    
    public MTStore getStore() {
        return store;
    }

    /**
     * Protected, so only subclasses and code in this package can replace the store, while any
     * caller can read it.
     */
    protected void setStore(MTStore store) {
        this.store = store;
    }

    public DataSourceFactory getFactory() {
        return factory;
    }

    public void setFactory(DataSourceFactory factory) {
        this.factory = factory;
    }

    public MTConnectionFactory getConnectionFactory() {
        return connectionFactory;
    }

    public void setConnectionFactory(MTConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    public Shell getShell() {
        return shell;
    }

    public void setShell(Shell shell) {
        this.shell = shell;
    }

    public ProductTicket getProductTicket() {
        return ticket;
    }

    public void setProductTicket(ProductTicket ticket) {
        this.ticket = ticket;
    }

    public void setUserIdentity(UserIdentity userIdentity) {
        this.identity = userIdentity;
    }

    public UserIdentity getUserIdentity() {
        return identity;
    }

    /**
     * Returns the ticket's own list rather than anything held in this object; with no ticket set
     * this throws NullPointerException, so setProductTicket must come first.
     */
    public List<Server> getServers() {
        return ticket.getServers();
    }
    
    /**
     * True when the ticket lists at least one server: one entry gives true and an empty list gives
     * false. Like getServers, it needs a ticket to be set.
     */
    public boolean isServer(){
        return !ticket.getServers().isEmpty();
    }

    public RendererService getRendererService() {
        return rendererService;
    }

    public void setRendererService(RendererService rendererService) {
        this.rendererService = rendererService;
    }

    public DrawableIconFactory getIconFactory() {
        return iconFactory;
    }

    public void setIconFactory(DrawableIconFactory iconFactory) {
        this.iconFactory = iconFactory;
    }

    public WidgetFactory getWidgetFactory() {
        return widgetFactory;
    }

    public void setWidgetFactory(WidgetFactory widgetFactory) {
        this.widgetFactory = widgetFactory;
    }

    public MessageService getMessageService() {
        return messageService;
    }

    public void setMessageService(MessageService messageService) {
        this.messageService = messageService;
    }

    public MTExportService getExportService() {
        return exportService;
    }

    public void setExportService(MTExportService exportService) {
        this.exportService = exportService;
    }

    public MTImportService getImportService() {
        return importService;
    }

    public void setImportService(MTImportService importService) {
        this.importService = importService;
    }

    public ContentSelectorFactory getContentSelector() {
        return contentSelector;
    }

    public void setContentSelector(ContentSelectorFactory contentSelector) {
        this.contentSelector = contentSelector;
    }

    public PrintService getPrintService() {
        return printService;
    }

    public void setPrintService(PrintService printService) {
        this.printService = printService;
    }

    public MTAttributeType getDefaultAttributeType() {
        return defaultAttributeType;
    }

    public void setDefaultAttributeType(MTAttributeType defaultAttributeType) {
        this.defaultAttributeType = defaultAttributeType;
    }

    /**
     * Wraps the live list in a supplier; every get returns the same list object, so a caller that
     * keeps the supplier sees whatever setModelExtensions last stored.
     */
    public Supplier<List<ModelExtension>> getModelExtensions() {
        return () -> modelExtensions;
    }

    /**
     * Clears and refills under a lock on the list, so a reader that synchronizes on the same list
     * sees either the old contents or the new contents in full. Passing the very list that the
     * getter returns empties it, because clear runs before addAll reads it. A null argument throws
     * NullPointerException after the clear, which leaves the list empty.
     */
    void setModelExtensions(List<ModelExtension> extensions) {
        synchronized (modelExtensions) {
            modelExtensions.clear();
            modelExtensions.addAll(extensions);
        }
    }

    /**
     * Returns the live list, not a copy, so changes a caller makes to it change the registry for
     * every other reader.
     */
    public List<EdgeRouter> getEdgeRouters() {
        return edgeRouters;
    }

    /**
     * Uses the same clear-then-add pattern as setModelExtensions, with the same outcome for null
     * input or for the list this getter returns.
     */
    void setEdgeRouters(List<EdgeRouter> routers) {
        synchronized (edgeRouters) {
            edgeRouters.clear();
            edgeRouters.addAll(routers);
        }
    }

    /**
     * Returns a fresh HashSet, so callers can change the result without touching the stored
     * providers; this is the only collection getter here that copies.
     */
    public Set<CSSStyleSheets> getCSSStyleSheets() {
        return new HashSet<>(styleSheetProviders);
    }

    /**
     * Replaces contents without taking a lock; duplicates in the input collapse to one entry, and
     * a null argument throws NullPointerException after the set has already been cleared.
     */
    public void setCSSStyleSheets(Set<CSSStyleSheets> styleProviders) {
        styleSheetProviders.clear();
        styleSheetProviders.addAll(styleProviders);
    }

    public List<DrawableFactory> getDrawableFactories() {
        return drawableFactories;
    }

    /**
     * Replaces rather than appends, so an empty list removes all drawable factories.
     */
    void setDrawableFactories(List<DrawableFactory> factories) {
        synchronized (drawableFactories) {
            drawableFactories.clear();
            drawableFactories.addAll(factories);
        }
    }

    public List<ModelingLookAndFeel> getLafs() {
        return lafs;
    }

    void setLafs(List<ModelingLookAndFeel> lafs) {
        synchronized (this.lafs) {
            this.lafs.clear();
            this.lafs.addAll(lafs);
        }
    }

    /**
     * Live list as for the other getters; its contents change whenever setRules runs.
     */
    public List<ModelingRules> getRules() {
        return rules;
    }

    public List<ModelDecorator> getDecorators() {
        return decorators;
    }

    void setRules(List<ModelingRules> rules) {
        synchronized (this.rules) {
            this.rules.clear();
            this.rules.addAll(rules);
        }
    }

    void setDecorators(List<ModelDecorator> decorators) {
        synchronized (this.decorators) {
            this.decorators.clear();
            this.decorators.addAll(decorators);
        }
    }

    public List<ModelingActionProvider> getActionProviders() {
        return actionProviders;
    }

    /**
     * Clear and refill happen inside one synchronized block, so the list is never left holding a
     * mix of old and new providers for a reader that takes the same lock.
     */
    void setActionProviders(List<ModelingActionProvider> providers) {
        synchronized (actionProviders) {
            actionProviders.clear();
            actionProviders.addAll(providers);
        }
    }

    public List<AttributeEditor> getAttributeEditors() {
        return attributeEditors;
    }

    /**
     * Appends without clearing first, so two calls with lists of two and three editors leave five
     * entries; every other list setter here replaces its contents instead.
     */
    void setAttributeEditors(List<AttributeEditor> attributeEditors) {
        synchronized (this.attributeEditors) {
            this.attributeEditors.addAll(attributeEditors);
        }
    }

    public List<AttributeDataType> getAttributeDataTypes() {
        return attributeDataTypes;
    }

    /**
     * Also appends rather than replaces, so data types added by earlier calls remain alongside the
     * new ones.
     */
    void setAttributeDataTypes(List<AttributeDataType> attributeDataTypes) {
        synchronized (this.attributeDataTypes) {
            this.attributeDataTypes.addAll(attributeDataTypes);
        }
    }

    public List<PublishService> getPublishServices() {
        return publishServices;
    }

    /**
     * Replaces the publish services wholesale; the order of the input list is kept, since
     * ArrayList.addAll preserves it.
     */
    void setPublishServices(List<PublishService> services) {
        synchronized (publishServices) {
            publishServices.clear();
            publishServices.addAll(services);
        }
    }

    public List<EditorFactory> getEditorFactories() {
        return editorFactories;
    }

    void setEditorFactories(List<EditorFactory> factories) {
        synchronized (editorFactories) {
            editorFactories.clear();
            editorFactories.addAll(factories);
        }
    }

    public AuthService getAuthService() {
        return authService;
    }
    
}
