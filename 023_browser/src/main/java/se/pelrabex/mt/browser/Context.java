/*
 * Holds the services and extension lists a browser works with. BrowserServiceImpl fills it, while
 * LoadWorker, BrowserDialog and Browser read from it. Shell, store and the two factories are plain
 * fields replaced by their setters. Model extensions, editor factories and query providers live in
 * copy-on-write lists, and the getters return the lists themselves, not copies.
 */
package se.pelrabex.mt.browser;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTQueryProvider;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.editors.EditorFactory;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;

public class Context {

  private Shell shell;
  private MTStore store;
  private DrawableIconFactory iconFactory;
  private WidgetFactory widgetFactory;

  /**
   * Copy-on-write lists let a background LoadWorker iterate while components are added or removed
   * on another thread; each iteration works on a snapshot and never throws
   * ConcurrentModificationException.
   */
  private List<ModelExtension> modelExtensions = new CopyOnWriteArrayList<>();
  private List<EditorFactory> editorFactories = new CopyOnWriteArrayList<>();
  private List<MTQueryProvider> queryProviders = new CopyOnWriteArrayList<>();

  public DrawableIconFactory getIconFactory() {
    return iconFactory;
  }

  public void setIconFactory(DrawableIconFactory iconFactory) {
    this.iconFactory = iconFactory;
  }

  public List<ModelExtension> getModelExtensions() {
    return modelExtensions;
  }

  /**
   * Duplicates are kept; the matching remove deletes only the first equal element.
   */
  public void addModelExtension(ModelExtension ext) {
    modelExtensions.add(ext);
  }

  public void removeModelExtension(ModelExtension ext) {
    modelExtensions.remove(ext);
  }

  public List<EditorFactory> getEditorFactories() {
    return editorFactories;
  }

  public void addEditorFactory(EditorFactory factory) {
    editorFactories.add(factory);
  }

  public void removeEditorFactory(EditorFactory factory) {
    editorFactories.remove(factory);
  }

  public List<MTQueryProvider> getQueryProviders() {
    return queryProviders;
  }

  public void addQueryProvider(MTQueryProvider queryProvider) {
    this.queryProviders.add(queryProvider);
  }

  public void removeQueryProvider(MTQueryProvider queryProvider) {
    queryProviders.remove(queryProvider);
  }

  public Shell getShell() {
    return shell;
  }

  public void setShell(Shell shell) {
    this.shell = shell;
  }

  public MTStore getStore() {
    return store;
  }

  public void setStore(MTStore store) {
    this.store = store;
  }

  public WidgetFactory getWidgetFactory() {
    return widgetFactory;
  }

  public void setWidgetFactory(WidgetFactory widgetFactory) {
    this.widgetFactory = widgetFactory;
  }
}
