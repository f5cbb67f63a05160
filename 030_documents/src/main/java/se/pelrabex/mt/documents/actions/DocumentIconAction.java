/*
 * Lets the user set the icon of selected document sources to an image picked from the current
 * repository. getCompatible builds the action only for DOCUMENT_SOURCES queries and keeps just the
 * MT documents among the values. performAction opens a UIImageChooser at the click point.
 * Confirming passes every kept value and the selected image URL to setIcon, which saves the
 * changed documents on a SwingWorker thread and reports them to the support object.
 */
package se.pelrabex.mt.documents.actions;

import java.awt.Component;
import java.awt.Point;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.SwingWorker;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.extensions.store.DocumentBridge;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.images.UIImageChooser;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class DocumentIconAction extends AbstractDocumentAction {

  private static final ResourceBundle langBundle = ResourceBundle.getBundle("/DocumentStrings");

  /**
   * Returns one action for DOCUMENT_SOURCES results and an empty list otherwise, including when
   * the query has no result type.
   */
  public static List<DocumentIconAction> getCompatible(MTQueryActionProvider.Support support,
                                                         ActionContext context, 
                                                         List values) {
    List<DocumentIconAction> result = new ArrayList<>();
    getResultType(support.getQuery()).ifPresent(type -> {
      switch(type) {
        case DOCUMENT_SOURCES:
          result.add(new DocumentIconAction(support, context, getMtValues(values)));
      }
    });
    return result;
  }

  private DocumentIconAction(MTQueryActionProvider.Support support, ActionContext context, List<Document> values) {
    super(langBundle.getString("DocumentIconAction.title"),
          new HiDpiIcon(URLS.createURL("icon:t24/photo_landscape.png")),
          support, context, values);
  }

  public MTQueryActionProvider.Priority getPriority() {
    return MTQueryActionProvider.Priority.LOW;
  }

  public Optional<String> getToolTip() {
    if(getValues().isEmpty()) {
      return Optional.of(langBundle.getString("AbstractQueryAction.noSelection"));
    }
    return Optional.of(langBundle.getString("DocumentIconAction.description"));
  }

  @Override
  public void performAction(Component invoker, Point p, MTRemoteChangeHandler ch) {
    // Only onConfirm acts; cancelling or hiding the chooser changes nothing.
    UIImageChooser chooser = new UIImageChooser(getContext().getStore().getCurrentRepository(), 16, null, UIImageChooser.ImageTag.DOCUMENTS) {
      protected void onConfirm() {
        setIcon(getValues(), getSelectedImage());
      }

      protected void onCancel() {
      }

      protected void onHide() {        
      }
    };
    chooser.show(invoker, p.x, p.y);
  }

  private void setIcon(List<Document> values, URL iconUrl) {
    CompletableFuture<Void> f = new CompletableFuture<>();
    getContext().getShell().showProgress(f, langBundle.getString("DocumentIconAction.updating"));
    new SwingWorker<List<Object>, Void>() {

      @Override
      protected List<Object> doInBackground() throws Exception {
        Thread.sleep(250);
        List<Object> updated = new ArrayList<>();
        values.stream().forEach(value -> {
          // Values whose icon already equals the chosen URL are skipped. For example, picking the
          // same image twice saves nothing the second time and reports an empty list.
          if(!iconUrl.equals(getIconURL(value))) {
            try {
              // The list holds the document returned by saveIcon, which is the instance built by
              // setMetaData and not the input value. A failed save is only logged.
              updated.add( saveIcon(value, iconUrl));
            } catch(MTAccessException ex) {
              Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
            }
          }
        });
        return updated;
      }
      
      @Override
      protected void done() {
        try {
          f.complete(null);
          getSupport().valuesUpdated( (List)get() );
        } catch(ExecutionException | InterruptedException ex) {
          throw new RuntimeException(ex);
        }
      }
    }.execute();    
  }

  /**
   * Needs a DOCUMENT_SOURCES result type and at least one kept MT document; no content-source
   * check applies here.
   */
  public boolean isEnabled() {
    return getResultType(getSupport().getQuery())
                                        .map(type -> !getValues().isEmpty() && 
                                                         type == QueryBuilderFactory.QueryType.DOCUMENT_SOURCES)
                                        .orElse(false);  
  }

  private URL getIconURL(Document value) {
    return value.getIcon();
  }

  /**
   * Two Optionals must be present: the TITLE-column icon metadata and the source's saver. If
   * either is absent, get() throws NoSuchElementException and the whole background task fails.
   * Otherwise the metadata's data is set to the URL, applied to the document, and saved as a
   * one-element list.
   */
  private Document saveIcon(Document value, URL icon) {
    MetaData iconData = (MetaData)value.getIcon(MetaDataType.ColumnType.TITLE).get();
    value = value.setMetaData(iconData.setData(icon));
    value.getSource().getSaver().get().save(Arrays.asList(value));
    return value;    
  }

  /**
   * Items for which DocumentBridge.isMTDocument is false are dropped before the cast to Document.
   */
  private static List<Document> getMtValues(List<?> values) {
    return values.stream()
            .filter(DocumentBridge::isMTDocument)
            .map(Document.class::cast)
            .collect(Collectors.toList());
  }  
}
