/*
 * Lets the user switch the copy-on-publish flag of selected document sources on or off.
 * getCompatible creates the action only for DOCUMENT_SOURCES queries, and the constructor keeps
 * the values returned by getWritableMTDocuments for the context's store. performAction opens a
 * two-choice popup. Saving passes the choice, and the selected documents whose content source is
 * "FILE", to setCopyOnPublish. That method writes the flag on a SwingWorker thread and then
 * reports the saved documents through the support object.
 */
package se.pelrabex.mt.documents.actions;

import java.awt.Component;
import java.awt.Point;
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

import javax.swing.Icon;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.DocumentBridge;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class CopyOnPublishAction extends AbstractDocumentAction {

  private static final ResourceBundle langBundle = ResourceBundle.getBundle("/DocumentStrings");

  /**
   * Returns at most one action. The list is empty when the query has no result type or has a type
   * other than DOCUMENT_SOURCES.
   */
  public static List<CopyOnPublishAction> getCompatible(MTQueryActionProvider.Support support,
                                                         ActionContext context, 
                                                         List values) {
    List<CopyOnPublishAction> result = new ArrayList<>();
    getResultType(support.getQuery()).ifPresent(type -> {
      switch(type) {
        case DOCUMENT_SOURCES:
          result.add(new CopyOnPublishAction(support, context, values));
      }
    });
    return result;
  }

  private CopyOnPublishAction(MTQueryActionProvider.Support support, ActionContext context, List<Document> values) {
    super(langBundle.getString("CopyOnPublishAction.title"),
          new HiDpiIcon(URLS.createURL("icon:t24/earth_data.png")),
          support, context, getWritableMTDocuments(values, context.getStore()));
  }
  
  public MTQueryActionProvider.Priority getPriority() {
    return MTQueryActionProvider.Priority.LOW;
  }

  public Optional<String> getToolTip() {
    if(getValues().isEmpty()) {
      return Optional.of(langBundle.getString("AbstractQueryAction.noSelection"));
    }
    return Optional.of(langBundle.getString("CopyOnPublishAction.description"));
  }

  /**
   * True only with a DOCUMENT_SOURCES result type, a non-empty value list and at least one value
   * whose content source is "FILE"; a query with no result type gives false.
   */
  public boolean isEnabled() {
    return getResultType(getSupport().getQuery())
            .map(type -> !getValues().isEmpty() && 
                                type == QueryBuilderFactory.QueryType.DOCUMENT_SOURCES &&
                                getValues().stream()
                                        .anyMatch(doc -> DocumentBridge.getContentSource(doc).equals("FILE")))
            .orElse(false);  
  }
    
  @Override
  public void performAction(Component invoker, Point p, MTRemoteChangeHandler ch) {
    // The choices are false then true, with no initial value given; getNoSelectionText returns the
    // same off text as getValueText(false).
    SingleUpdateUI<Boolean> ui = new SingleUpdateUI<Boolean>(Arrays.asList(false, true), Optional.empty(), false, Optional.empty()) {
      @Override
      String getNoSelectionText() {
        return langBundle.getString("CopyOnPublishAction.off");
      }

      @Override
      String getValueText(Boolean value) {
        if(value) {
          return langBundle.getString("CopyOnPublishAction.on");
        }
        return langBundle.getString("CopyOnPublishAction.off");        
      }

      @Override
      Icon getValueIcon(Boolean value) {
        return new HiDpiIcon(URLS.createURL("icon:t16/" + (value ? "check.png" : "delete.png")));
      }
    };
    // The save callback filters to "FILE" sources again, so documents with any other content
    // source are never written; value.get() unwraps the chosen Optional. Cancelling does nothing.
    getSupport().showPopup(ui,
            getToolTip(),
            () -> ui.save(value -> setCopyOnPublish(getValues().stream()
                                                            .filter(document -> DocumentBridge
                                                                                .getContentSource(document)
                                                                                .equals("FILE")).collect(Collectors.toList()), 
                                    value.get())),
            () -> {},
            ui::isInputValid,
            invoker, p, false);
  }

  /**
   * The progress indicator is tied to f, which done() completes on the event dispatch thread once
   * the background writes end, whether or not they threw.
   */
  private void setCopyOnPublish(List<Document> documents, boolean copyOnPublish) {
    CompletableFuture<Void> f = new CompletableFuture<>();
    getContext().getShell().showProgress(f, langBundle.getString("CopyOnPublishAction.updating"));
    new SwingWorker<List<Object>, Void>() {

      @Override
      protected List<Object> doInBackground() throws Exception {
        Thread.sleep(250);
        List<Object> updated = new ArrayList<>();
        documents.stream().forEach(doc -> {
          MTDocument source = AbstractDocumentAction.source(doc);
          // Documents already holding the requested flag are neither saved nor reported. For
          // example, switching on three documents where one is already on saves and returns two.
          if(copyOnPublish != source.isCopyOnPublish()) {
            try {
              source.setCopyOnPublish(copyOnPublish);
              source.save();
              updated.add(doc);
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
          // If doInBackground threw, get() raises ExecutionException, which is rethrown unchecked
          // after f is already complete.
          getSupport().valuesUpdated( (List)get() );
        } catch(ExecutionException | InterruptedException ex) {
          throw new RuntimeException(ex);
        }
      }
    }.execute();    
  }    
}
