/*
 * Rewrites the content of selected document sources so it begins with a chosen document-root
 * variable placeholder, or with none. performAction loads the repository's mtDocumentRoot
 * variables on a SwingWorker thread. It then opens a popup preselected with the root that all
 * selected values share. Saving passes their MTDocument sources and the choice to setDocumentRoot,
 * which edits non-managed documents in a second worker and reports the changed ones. The optional
 * callbacks stored by updateUI run when that write finishes.
 */
package se.pelrabex.mt.documents.actions;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class DocumentRootAction extends AbstractDocumentAction {

  private static final ResourceBundle langBundle = ResourceBundle.getBundle("/DocumentStrings");
  /**
   * Both callbacks stay null until updateUI is called, and every use checks for null.
   */
  private Runnable updateUI;
  private Function<Boolean,Void> hidePopup;
  
  /**
   * Returns one action for DOCUMENT_SOURCES results and an empty list otherwise.
   */
  public static List<DocumentRootAction> getCompatible(MTQueryActionProvider.Support support,
                                                         ActionContext context, 
                                                         List values) {
    List<DocumentRootAction> result = new ArrayList<>();
    getResultType(support.getQuery()).ifPresent(type -> {
      switch(type) {
        case DOCUMENT_SOURCES:
          result.add(new DocumentRootAction(support, context, values));
      }
    });
    return result;
  }

  private DocumentRootAction(MTQueryActionProvider.Support support, ActionContext context, List<Document> values) {
    super(langBundle.getString("DocumentRootAction.title"),
          new HiDpiIcon(URLS.createURL("icon:t24/folder.png")),
          support, context,
          getWritableMTDocuments(values, context.getStore()));
  }

  public MTQueryActionProvider.Priority getPriority() {
    return MTQueryActionProvider.Priority.LOW;
  }

  public Optional<String> getToolTip() {
    if(getValues().isEmpty()) {
      return Optional.of(langBundle.getString("AbstractQueryAction.noSelection"));
    }
    // Any <br> in the description becomes a space, so the tooltip carries no HTML breaks.
    return Optional.of(langBundle.getString("DocumentRootAction.description").replace("<br>", " "));
  }

  public boolean isEnabled() {
    return getResultType(getSupport().getQuery())
                                        .map(type -> !getValues().isEmpty() && 
                                                         type == QueryBuilderFactory.QueryType.DOCUMENT_SOURCES)
                                        .orElse(false);  
  }

  @Override
  public void performAction(Component invoker, Point p, MTRemoteChangeHandler ch) {
    new SwingWorker<List<MTVariable>,Void>() {

      @Override
      protected List<MTVariable> doInBackground() throws Exception {
        // Roots are sorted by title with String.compareTo, so the order is case-sensitive.
        return getContext().getStore().getCurrentRepository().findVariables("mtDocumentRoot").stream()
                                        .sorted((a,b) -> a.getTitle().compareTo(b.getTitle())).collect(Collectors.toList());
      }

      @Override
      protected void done() {
        try {
          // get() returns the same finished list both times. Any failure, including one from the
          // worker, is rethrown unchecked.
          SingleUpdateUI<MTVariable> ui = new SingleUpdateUI<MTVariable>(get(), getInitialValue(get()), true, Optional.empty()) {
            @Override
            String getNoSelectionText() {
              return langBundle.getString("DocumentRootAction.noRoot");
            }

            @Override
            String getValueText(MTVariable value) {
              return value.getTitle();
            }

            @Override
            Icon getValueIcon(MTVariable value) {
              return new HiDpiIcon(URLS.createURL("icon:t16/folder.png"));
            }
          };
          // Cancelling only hides the popup when a hidePopup callback was registered.
          getSupport().showPopup(ui,
                  Optional.of(langBundle.getString("DocumentRootAction.description").replace("<br>", " ")),
                  () -> ui.save(root -> setDocumentRoot(getValues().stream().map(AbstractDocumentAction::source).collect(Collectors.toList()),
                            root)),
                  () -> {
                    if(hidePopup != null) {
                      hidePopup.apply(true);
                    }
                  },
                  ui::isInputValid,
                  invoker, p, false);
        } catch(Exception ex) {
          throw new RuntimeException(ex);
        }
      }    
    }.execute();
  }
  
  public void updateUI(Runnable updateUI, Function<Boolean,Void> hidePopup) {
    this.updateUI = updateUI;
    this.hidePopup = hidePopup;
  }
  
  /**
   * Preselects a root only when every value maps to the same one. For example, two documents under
   * ${a} give a, while ${a} with ${b}, or ${a} with no root, give empty. The call to get(0) needs
   * at least one value.
   */
  private Optional<MTVariable> getInitialValue(Collection<MTVariable> roots) {
    MTVariable firstRoot = getRoot(source(getValues().get(0)), roots);
    if(getValues().stream().allMatch(value -> Objects.equals(firstRoot, getRoot(source(value), roots)))) {
      return Optional.ofNullable(firstRoot);
    }
    return Optional.empty();
  }

  /**
   * A document belongs to a root whose ${key} starts its content. With several matches, findAny
   * may return any of them; null means no root matched.
   */
  private MTVariable getRoot(MTDocument document, Collection<MTVariable> roots) {
    return roots.stream()
                  .filter(root -> document.getContent().startsWith("${" + root.getKey() + "}"))
                  .findAny()
                  .orElse(null);
  }
  
  /**
   * Group 1 optionally takes a leading ${...} placeholder and group 2 takes the rest. Because both
   * parts are optional, find() succeeds on every string, even an empty one.
   */
  private final Pattern pattern = Pattern.compile("^(\\$\\{[^}]*\\})?(.*)");

  private void setDocumentRoot(List<MTDocument> values, Optional<MTVariable> documentRoot) {
    CompletableFuture<Void> f = new CompletableFuture<>();
    getContext().getShell().showProgress(f, langBundle.getString("DocumentRootAction.updating"));
    new SwingWorker<List<Object>, Void>() {

      @Override
      protected List<Object> doInBackground() throws Exception {
        Thread.sleep(250);
        List<Object> updated = new ArrayList<>();
        values.stream().forEach(value -> {
          if(!value.getContentSource().equals("MANAGED")) { // do not update managed documents
            boolean contentChanged = false;
            String oldContent = value.getContent();
            String newContent = oldContent;
            // An empty choice gives an empty prefix, which removes any existing placeholder.
            String rootKey = documentRoot.map(root -> "${" + root.getKey() + "}").orElse("");
            // With key docs and value /data, content /data/x.pdf becomes ${docs}/x.pdf. Otherwise
            // a leading ${...} is swapped for the prefix, so ${old}/x.pdf becomes ${docs}/x.pdf
            // and /other/x.pdf becomes ${docs}/other/x.pdf.
            if(documentRoot.isPresent() && oldContent.startsWith(documentRoot.get().getValue())) {
              newContent = rootKey + oldContent.substring(documentRoot.get().getValue().length());
            } else {
              Matcher m = pattern.matcher(oldContent);
              if(m.find()) {
                newContent = rootKey + m.group(2);
              }
            }
            // Content already in the wanted form is neither saved nor reported.
            if(!oldContent.equals(newContent)) {
              value.setContent(newContent);
              contentChanged = true;
            }
            if(contentChanged) {
              try {
                value.save();
                updated.add(value);
              } catch(MTAccessException ex) {
                // The previous content is put back in memory before logging, so the failed
                // document is not left changed.
                value.setContent(oldContent);
                Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
              }
            }
          }
        });
        return updated;
      }
      
      @Override
      protected void done() {
        try {
          f.complete(null);
          // These run on the event dispatch thread before values are reported. Even after a worker
          // failure, f is completed and both callbacks run before get() throws.
          if(updateUI != null) {
            updateUI.run();
          }
          if(hidePopup != null) {
            hidePopup.apply(true);
          }
          getSupport().valuesUpdated( (List)get() );
        } catch(ExecutionException | InterruptedException ex) {
          throw new RuntimeException(ex);
        }
      }
    }.execute();
  }
}
