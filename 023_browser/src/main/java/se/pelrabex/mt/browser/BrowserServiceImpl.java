/*
 * Exposes the browser as a service. The bind, add and remove methods feed the shell, store,
 * factories, model extensions, editor factories and query providers into one shared Context.
 * showBrowser reads that Context to load supporting data off the event thread and then opens a
 * BrowserDialog. The shell and store must be bound before showBrowser runs, because showBrowser
 * marks the shell busy at once and the loader reads the store. activate and deactivate only log.
 */
package se.pelrabex.mt.browser;

import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;

import org.osgi.service.component.ComponentContext;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTQueryProvider;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.ui.BrowserService;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.editors.EditorFactory;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.browser.gui.BrowserDialog;
import se.pelrabex.mt.browser.model.SupportData;
import se.pelrabex.mt.tools.URLS;

/**
 * Browser service.
 */
public class BrowserServiceImpl implements BrowserService {

  /**
   * The one Context every binding method writes to and every LoadWorker and BrowserDialog reads,
   * so extensions and providers added later are seen by the next showBrowser call.
   */
  private Context ctx = new Context();

  
  protected void activate(ComponentContext context, Map properties) {
    Logger.getLogger(getClass().getName()).log(Level.INFO, "Browser installed");
  }

  protected void deactivate(ComponentContext context) {
    Logger.getLogger(getClass().getName()).log(Level.INFO, "Browser uninstalled");
  }

  @Override
  public UUID getUUID() {
    // Parsed from a constant string on each call, so every call returns an equal UUID.
    return UUID.fromString("3a72f7c0-1f73-11e3-8224-0800200c9a66");
  }

  @Override
  public String getName() {
    return Babel.getInstance().getString("BrowserServiceImpl.name");
  }

  @Override
  public Icon getIcon() {
    return new ImageIcon(URLS.createURL("icon:o16/binocular.png"));
  }

  @Override
  public void showBrowser() {

    // Marks the shell busy before the background load starts; done() clears it.
    ctx.getShell().setBusy(true);
    LoadWorker load = new LoadWorker(ctx) {

      @Override
      protected void done() {
        // done() runs on the event dispatch thread after doInBackground ends; busy is cleared
        // before get() so the shell does not stay busy when loading failed.
        try {
          ctx.getShell().setBusy(false);

          // get() rethrows any background failure as an ExecutionException, which is wrapped and
          // thrown on the event thread.
          SupportData data = get();
          JFrame parent = ctx.getShell().getShellFrame();
          BrowserDialog dialog = new BrowserDialog(parent, true, ctx, data);
          dialog.setLocationRelativeTo(parent);
          dialog.setVisible(true);
        } catch (Exception ex) {
          throw new RuntimeException(ex);
        }
      }
    };

    load.execute();
  }


  @Override
  public void bindShell(Shell shell) {
    ctx.setShell(shell);
  }

  @Override
  public void bindStore(MTStore store) {
    ctx.setStore(store);
  }

  protected void bindWidgetFactory(WidgetFactory widgetFactory) {
    ctx.setWidgetFactory(widgetFactory);
  }

  protected void bindDrawableIconFactory(DrawableIconFactory iconFactory) {
    ctx.setIconFactory(iconFactory);
  }


  protected void addModelExtension(ModelExtension modelExtension) {
    ctx.addModelExtension(modelExtension);
  }

  protected void removeModelExtension(ModelExtension modelExtension) {
    ctx.removeModelExtension(modelExtension);
  }

  protected void addEditorFactory(EditorFactory factory) {
    ctx.addEditorFactory(factory);
  }

  protected void removeEditorFactory(EditorFactory factory) {
    ctx.removeEditorFactory(factory);
  }

  protected void addQueryProvider(MTQueryProvider queryProvider) {
    ctx.addQueryProvider(queryProvider);
  }

  protected void removeQueryProvider(MTQueryProvider queryProvider) {
    ctx.removeQueryProvider(queryProvider);
  }

}
