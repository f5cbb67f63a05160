package se.pelrabex.mt.exp;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.extensions.xml.PluginContent;
import se.pelrabex.extensions.xml.XMLSerializerFactory;

/**
 * The context is a container that keeps references to shared resources such as
 *	store, content selectors, widgets, icons, binder, serializer etc. In order to
 *	allow changeable implementations it uses AtomicReferences so the references
 *	can be exchanged.
 */
public class Context {
	/**
	 * Each reference can be swapped at any time. Getters return null until the matching setter has
	 * been called.
	 */
	private final AtomicReference<MTStore> store = new AtomicReference<MTStore>();
	private final AtomicReference<XMLSerializerFactory> serializerFactory = new AtomicReference<XMLSerializerFactory>();
	private final AtomicReference<DrawableIconFactory> iconFactory = new AtomicReference<DrawableIconFactory>();
	private final AtomicReference<ContentSelectorFactory> contentSelectorFactory = new AtomicReference<ContentSelectorFactory>();
	private final AtomicReference<WidgetFactory> widgetFactory = new AtomicReference<WidgetFactory>();
	private final AtomicReference<Binder> binder = new AtomicReference<Binder>();
	private final AtomicReference<Shell> shell = new AtomicReference<Shell>();
	/**
	 * Plugin contents are held by equals and hashCode, so adding an equal content twice keeps one
	 * entry.
	 */
	private final Set<PluginContent> pluginContents = new HashSet<PluginContent>();

	/**
	 * @return the contentSelectorFactory
	 */
	public ContentSelectorFactory getContentSelectorFactory() {
		// Returns the value current at the time of the call. A later set is not seen by callers
		// holding the old value.
		return contentSelectorFactory.get();
	}

	/**
	 * @param contentSelectorFactory the contentSelectorFactory to set
	 */
	public void setContentSelectorFactory(ContentSelectorFactory contentSelectorFactory) {
		this.contentSelectorFactory.set(contentSelectorFactory);
	}

	/**
	 * @return the iconFactory
	 */
	public DrawableIconFactory getIconFactory() {
		return iconFactory.get();
	}

	/**
	 * @param iconFactory the iconFactory to set
	 */
	public void setIconFactory(DrawableIconFactory iconFactory) {
		this.iconFactory.set(iconFactory);
	}

	/**
	 * @return the serializerFactory
	 */
	public XMLSerializerFactory getSerializerFactory() {
		return serializerFactory.get();
	}

	/**
	 * @param serializerFactory the serializerFactory to set
	 */
	public void setSerializerFactory(XMLSerializerFactory serializerFactory) {
		this.serializerFactory.set(serializerFactory);
	}

	/**
	 * @return the store
	 */
	public MTStore getStore() {
		return store.get();
	}

	/**
	 * @param store the store to set
	 */
	public void setStore(MTStore store) {
		this.store.set(store);
	}

	/**
	 * @return the widgetFactory
	 */
	public WidgetFactory getWidgetFactory() {
		return widgetFactory.get();
	}

	/**
	 * @param widgetFactory the widgetFactory to set
	 */
	public void setWidgetFactory(WidgetFactory widgetFactory) {
		this.widgetFactory.set(widgetFactory);
	}

	/**
	 * @return the binder
	 */
	public Binder getBinder() {
		return binder.get();
	}

	/**
	 * @param binder the binder to set
	 */
	public void setBinder(Binder binder) {
		this.binder.set(binder);
	}

	/**
	 * @return the shell
	 */
	public Shell getShell() {
		return shell.get();
	}

	/**
	 * @param shell the shell to set
	 */
	public void setShell(Shell shell) {
		this.shell.set(shell);
	}
	
	public void addPluginContent(PluginContent content) {
		// Adding a content that is already present has no effect. Removing an absent one is
		// likewise ignored.
		pluginContents.add(content);
	}
	
	public void removePluginContent(PluginContent content) {
		pluginContents.remove(content);
	}
	
	public Set<? extends PluginContent> getPluginContents() {
		// This is the live set, not a copy, so callers see later additions and removals. The
		// wildcard type stops callers adding elements through it.
		return pluginContents;
	}
}
