/*
 * Holds the services that document editors share: the store, shell, icon, widget and selector
 * factories, and repository configuration, each in its own AtomicReference and replaced whole by
 * its setter. Model extensions live in a list that is swapped for a fresh copy on every add or
 * remove, and only those two calls notify the registered property change listeners, under the name
 * "modelExtensions". CSS style sheet providers are kept in a concurrent set that fires no events.
 */
package se.pelrabex.mt.documenteditor;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicReference;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.publish.CSSStyleSheets;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;

public class Context {
   private final Set<CSSStyleSheets> styleProviders;
   private PropertyChangeSupport pcs;
   /**
    * Each getter returns null until its setter has run, and setting these references notifies no
    * listener.
    */
   private AtomicReference<MTStore> store = new AtomicReference<>();
   private AtomicReference<Shell> shell = new AtomicReference<>();
   private AtomicReference<DrawableIconFactory> iconFactory =
         new AtomicReference<>();
   private AtomicReference<WidgetFactory> widgetFactory =
         new AtomicReference<>();
   /**
    * Volatile because add and remove publish a new list object rather than editing this one. The
    * starting list is a CopyOnWriteArrayList, and each update replaces it with an ArrayList copy.
    */
   private volatile List<ModelExtension> modelExtensions = new CopyOnWriteArrayList<>();
   private AtomicReference<RepositoryConfiguration> configuration =
         new AtomicReference<>();
   private AtomicReference<ContentSelectorFactory> selectorFactory =
         new AtomicReference<>();

   public Context() {
      pcs = new PropertyChangeSupport(this);
      styleProviders = new CopyOnWriteArraySet<>();
   }

   public void addPropertyChangeListener(PropertyChangeListener l) {
      pcs.addPropertyChangeListener(l);
   }

   public void addPropertyChangeListener(String name,
         PropertyChangeListener l) {
      pcs.addPropertyChangeListener(name, l);
   }

   public void removePropertyChangeListener(PropertyChangeListener l) {
      pcs.removePropertyChangeListener(l);
   }

   public void removePropertyChangeListener(String name,
         PropertyChangeListener l) {
      pcs.removePropertyChangeListener(name, l);
   }

   public DrawableIconFactory getIconFactory() {
      return iconFactory.get();
   }

   public void setIconFactory(DrawableIconFactory iconFactory) {
      this.iconFactory.set(iconFactory);
   }

   public WidgetFactory getWidgetFactory() {
      return widgetFactory.get();
   }

   public void setWidgetFactory(WidgetFactory widgetFactory) {
      this.widgetFactory.set(widgetFactory);
   }

   public Shell getShell() {
      return shell.get();
   }

   public void setShell(Shell shell) {
      this.shell.set(shell);
   }

   public MTStore getStore() {
      return store.get();
   }

   public void setStore(MTStore store) {
      this.store.set(store);
   }

   /**
    * The view wraps the list that is current at the call. Later updates swap in a new list and
    * never edit this one, so the view keeps showing that moment's content.
    */
   public List<ModelExtension> getModelExtensions() {
      return Collections.unmodifiableList(modelExtensions);
   }

   public void addModelExtension(ModelExtension ext) {
      List<ModelExtension> old;
      List<ModelExtension> updated;
      // The lock makes concurrent add and remove calls run one at a time, so no update is lost
      // between reading the old list and publishing the copy.
      synchronized (this) {
         old = modelExtensions;
         updated = new ArrayList<>(old);
         updated.add(ext);
         modelExtensions = updated;
      }
      // Fired outside the lock, so listeners do not run while this monitor is held. Adding always
      // grows the list by one, so old and updated differ and the event always fires.
      pcs.firePropertyChange("modelExtensions", old, updated);
   }

   public void removeModelExtension(ModelExtension ext) {
      List<ModelExtension> old;
      List<ModelExtension> updated;
      synchronized (this) {
         old = modelExtensions;
         updated = new ArrayList<>(old);
         // Only the first equal element is removed. If ext is absent, updated equals old by
         // content, and PropertyChangeSupport then fires no event.
         updated.remove(ext);
         modelExtensions = updated;
      }
      pcs.firePropertyChange("modelExtensions", old, updated);
   }

   public RepositoryConfiguration getConfiguration() {
      return configuration.get();
   }

   public void setConfiguration(RepositoryConfiguration configuration) {
      this.configuration.set(configuration);
   }

   public ContentSelectorFactory getSelectorFactory() {
      return selectorFactory.get();
   }

   public void setSelectorFactory(ContentSelectorFactory selectorFactory) {
      this.selectorFactory.set(selectorFactory);
   }

   public void addCSSStyleSheets(CSSStyleSheets styleProvider) {
      styleProviders.add(styleProvider);
   }

   public void removeCSSStyleSheets(CSSStyleSheets styleProvider) {
      styleProviders.remove(styleProvider);
   }

   /**
    * Returns the live set, not a copy, so callers see later additions and removals. Iterating it
    * walks a snapshot taken when iteration starts.
    */
   public Set<CSSStyleSheets> getCSSStyleSheets() {
      return styleProviders;
   }
}
