/*
 * Opens an editor dialog for a document, loading its data off the event thread first. startEdit
 * accepts only a DocumentEditorSupport whose isSupporting is true, and skips a document that is
 * already open in a dialog or still loading. Otherwise it starts a StartEditWorker. Its
 * doInBackground gathers the expanded document and the sorted lookup lists into a ModelData, and
 * its done builds the model and dialog, pushes the dialog onto the shared stack and shows it.
 * cancelEdit and stopEdit act on the topmost dialog only, while stopAll acts on every open dialog.
 */
package se.pelrabex.mt.documenteditor;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTGroupHeader;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.ui.editors.EditSupport;
import se.pelrabex.extensions.ui.editors.Editor;
import se.pelrabex.mt.documenteditor.model.DefaultDocumentEditorModel;
import se.pelrabex.mt.documenteditor.ui.EditorDialog;

public class DocumentEditor implements Editor {
   
   /**
    * A dialog is pushed just before it is shown and removed only by its windowClosed listener, so
    * the stack is empty exactly when no dialog is open. The stack and the loads not yet done are
    * shared, because the factory makes a new editor for each request.
    */
   private static Stack<EditorDialog> editStack = new Stack<EditorDialog>();
   /**
    * Holds workers that have started but not finished: startEdit adds one and done removes it. A
    * second request for the same document during a load is therefore dropped.
    */
   private static List<StartEditWorker> pendingWorkers = new ArrayList<StartEditWorker>();
   private Context ctx;
   
   public DocumentEditor(Context ctx) {
      this.ctx = ctx;
   }
   
   @Override
   public void cancelEdit() {
      // Disposes the topmost dialog without saving; AWT then fires windowClosed, whose listener
      // removes the dialog from the stack.
      if (isEditing()) {
         EditorDialog dlg = editStack.peek();
         dlg.dispose();
      }
   }

   @Override
   public boolean isEditing() {
      return !editStack.isEmpty();
   }

   @Override
   public void startEdit(EditSupport support, int x, int y) {
      // Any other kind of support, or one that is not supporting, is silently ignored.
      if (support instanceof DocumentEditorSupport) {
         DocumentEditorSupport docSupport = (DocumentEditorSupport) support;
         if (docSupport.isSupporting()) {
            // A document is opened at most once. For example, if the same document is requested
            // twice before its load finishes, the second call finds the first worker in
            // pendingWorkers and returns.
            for (EditorDialog dlg : editStack) {
               if (dlg.isEditing(docSupport.getDocument())) {
                  return;
               }
            }
            for (StartEditWorker w : pendingWorkers) {
               if (w.support.getDocument().equals(docSupport.getDocument())) {
                  return;
               }
            }
   
            /*
             * Load the editor data in a background worker instead of
             * doing everything in the EDT
             */
            StartEditWorker worker = new StartEditWorker(docSupport);
            pendingWorkers.add(worker);
            worker.execute();
         }
      }
   }
   
   /**
    * Starts the save and close of each open dialog, topmost first. A dialog closes, and leaves the
    * stack through its windowClosed listener, only later on the event thread.
    */
   public void stopAll() {
      List<EditorDialog> open = new ArrayList<EditorDialog>(editStack);
      // A Stack iterates from the first pushed element to the last. If A was pushed and then B,
      // the reversed copy gives B then A.
      Collections.reverse(open);
      for (EditorDialog dlg : open) {
         dlg.saveAndClose(true);
      }
   }
   
   @Override
   public boolean stopEdit() {
      if (isEditing()) {
         EditorDialog dlg = editStack.peek();
         // Only the topmost dialog is saved, and its saveAndClose result is returned; with no
         // dialog open the method reports true.
         return dlg.saveAndClose(true);
      }
      return true;
   }
   
   /**
    * Carries everything doInBackground gathers to done, which receives it through get().
    */
   private static class ModelData {
      private MTDocument document;
      private List<MTDocumentTypeHeader> documentTypes;
      private List<MTModelHeader> modelUsages;
      private List<MTSymbolHeader> symbolUsages;
      private List<MTVariable> documentRoots;
      private List<MTUserHeader> users;
      private List<MTGroupHeader> groups;
   }
   
   /**
    * Non-static so that it can use ctx from the editor that created it; the shared static lists
    * are updated only in startEdit and done.
    */
   private class StartEditWorker extends SwingWorker<ModelData, Void> {
      
      private DocumentEditorSupport support;
      
      public StartEditWorker(DocumentEditorSupport support) {
         this.support = support;
      }
      
      @Override
      protected ModelData doInBackground() throws Exception {
         ModelData data = new ModelData();
         // Must come first, because the model and symbol usages below are read from this expanded
         // document.
         data.document = this.support.getDocument().expand();
         
         data.documentTypes = new ArrayList<MTDocumentTypeHeader>();
         for (MTDocumentTypeHeader type : ctx.getStore().getCurrentRepository().findDocumentTypeHeaders()) {
            data.documentTypes.add(type);
         }
         // Case-insensitive ordering by title, so "apple" sorts before "Banana". The model, symbol
         // and group lists below are ordered the same way.
         Collections.sort(data.documentTypes, new Comparator<MTDocumentTypeHeader>() {
            @Override
            public int compare(MTDocumentTypeHeader o1, MTDocumentTypeHeader o2) {
               return o1.getTitle().compareToIgnoreCase(o2.getTitle());
            }
         });
         
         data.modelUsages = new ArrayList<>();
         for (MTModelHeader model : data.document.findModelHeaders()) {
            data.modelUsages.add(model);
         }
         Collections.sort(data.modelUsages, new Comparator<MTModelHeader>() {
            @Override
            public int compare(MTModelHeader o1, MTModelHeader o2) {
               return o1.getTitle().compareToIgnoreCase(o2.getTitle());
            }
         });
         
         data.symbolUsages = new ArrayList<>();
         for (MTSymbolHeader symbol : data.document.findSymbolHeaders()) {
            data.symbolUsages.add(symbol);
         }
         Collections.sort(data.symbolUsages, new Comparator<MTSymbolHeader>() {
            @Override
            public int compare(MTSymbolHeader o1, MTSymbolHeader o2) {
               return o1.getTitle().compareToIgnoreCase(o2.getTitle());
            }
         });
         
         // Variables with this key are kept in the order the repository returns them; this is the
         // only list that is not sorted.
         data.documentRoots = ctx.getStore().getCurrentRepository().findVariables(
               "mtDocumentRoot");
         
         data.users = new ArrayList<>();
         for (MTUser user : ctx.getStore().getUserStore().findUsers()) {
            data.users.add(user);
         }
         // Users are ordered by full name rather than by title.
         Collections.sort(data.users, new Comparator<MTUserHeader>() {
            @Override
            public int compare(MTUserHeader o1, MTUserHeader o2) {
               return o1.getFullName().compareToIgnoreCase(o2.getFullName());
            }
         });
         
         // The list returned by the repository is sorted in place.
         data.groups = ctx.getStore().getCurrentRepository().findGroupHeaders();
         Collections.sort(data.groups, new Comparator<MTGroupHeader>() {
            @Override
            public int compare(MTGroupHeader o1, MTGroupHeader o2) {
               return o1.getTitle().compareToIgnoreCase(o2.getTitle());
            }
         });
         return data;
      }

      @Override
      protected void done() {
         // Removed before get(), so a load that failed does not block later requests for the same
         // document.
         pendingWorkers.remove(this);
         try {
            // get() rethrows any failure from doInBackground wrapped in an ExecutionException,
            // which is rethrown here as a RuntimeException on the event thread.
            ModelData data = get();
            final DefaultDocumentEditorModel model = new DefaultDocumentEditorModel(
               ctx.getStore(), data.document, this.support.getContext(), data.documentTypes, data.modelUsages,
               data.symbolUsages, data.documentRoots, data.users, data.groups);
   
            // Set onSave handler
            this.support.getOnSave().ifPresent(model::setOnSave);
   
            final EditorDialog dlg = new EditorDialog(
               ctx, ctx.getShell().getShellFrame(), true, model);
            model.reset();
            // Pushed before setVisible, so isEditing and the open-document check in startEdit
            // already count this dialog while it is shown.
            editStack.push(dlg);

            // The dialog has a fixed 970 by 730 size and is centred on the shell frame.
            dlg.setSize(970, 730);
            dlg.setLocationRelativeTo(ctx.getShell().getShellFrame());
            dlg.addWindowListener(new WindowAdapter() {
   
               @Override
               public void windowClosed(WindowEvent e) {
                  // Removes this particular dialog rather than popping the stack, so dialogs
                  // closed in any order still leave the stack correct.
                  editStack.remove(dlg);
               }
               
            });
            dlg.setVisible(true);
         } catch (Exception ex) {
            throw new RuntimeException(ex);
         }
      }
      
   }
}
