/*
 * Shows the document's HTML content in a WebEditor and keeps it in step with the model's "content"
 * property in both directions. Changes made in the editor go to the model through documentChanged.
 * Changes to the model come back through propertyChange, and a flag stops the editor's own edit
 * from being echoed back into it.
 */
package se.pelrabex.mt.documenteditor.ui;

import java.awt.BorderLayout;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.CompletableFuture;

import javax.swing.BorderFactory;

import se.pelrabex.jseditor.WebEditor;
import se.pelrabex.mt.documenteditor.Babel;
import se.pelrabex.mt.documenteditor.Context;
import se.pelrabex.mt.documenteditor.model.DocumentEditorModel;
import se.pelrabex.mt.ui.laf.UIColorScheme;

public class EditPanel extends EditorPanel implements PropertyChangeListener {
   
   /**
    * True only while documentChanged is writing to the model, so the "content" event that this
    * write fires is not pushed back into the editor.
    */
   private boolean ignorePropertyChange;
   
   private final WebEditor webEditor;
   
   public EditPanel(final Window parent, Context ctx, DocumentEditorModel model) {
      super(ctx, model);
      ignorePropertyChange = false;

      setLayout(new BorderLayout());
      this.setBorder(javax.swing.BorderFactory.createCompoundBorder(
            BorderFactory.createEmptyBorder(0,0,0,15),
            javax.swing.BorderFactory.createCompoundBorder(
                  BorderFactory.createMatteBorder(0,0,0,1, UIColorScheme.PELRABEX_BORDER_COLOR),
                  BorderFactory.createCompoundBorder(
                        BorderFactory.createEmptyBorder(3,0,0,0),
                        BorderFactory.createMatteBorder(0,0,1,0,UIColorScheme.PELRABEX_BORDER_COLOR)))));

      // The editor starts from the model's content and editable flag. It treats the current
      // language as a translation when it is not the default language, and reads and writes the
      // translated flag through the model.
      webEditor = new WebEditor(parent, ctx.getStore(), ctx.getSelectorFactory(),
         model.getContent(), model.isDocumentEditable(), ctx.getCSSStyleSheets(),
         () -> !ctx.getStore().getCurrentLanguage().isDefaultLanguage(),
         (trans) -> model.setTranslated(trans), () -> model.isTranslated(),
         ctx.getConfiguration().isDescriptionFontsEditable());
      
      this.add(webEditor, BorderLayout.CENTER);
      getModel().addPropertyChangeListener("content", this);
      webEditor.addContentChangeListener((oldContent, content) -> documentChanged(content));
   }
   
   @Override
   public void disableUI() {
      // The editor stays visible but becomes read-only.
      webEditor.setReadOnly(true);
   }

   @Override
   public void dispose() {
      // The listener is removed before the editor is disposed, so later model events no longer
      // reach the disposed editor.
      getModel().removePropertyChangeListener("content", this);
      webEditor.dispose();
   }

   @Override
   public String getIconName() {
      return "edit.png";
   }

   @Override
   public String getTitle() {
      return Babel.getInstance().getString("EditPanel.title");
   }

   @Override
   public void propertyChange(PropertyChangeEvent evt) {
      // The cast relies on this panel being registered only for "content", whose values are HTML
      // strings.
      setContent((String) evt.getNewValue());
   }
   
   @Override
   public CompletableFuture<Void> flush() {
      // Returns the web editor's future, so callers can wait until pending editor changes have
      // reached the model.
      return webEditor.flushChanges();
   }

   private void setContent(String content) {
      if (!ignorePropertyChange) {
         webEditor.setContent(content);
      }
   }
   
   /**
    * Traced: an edit fires the content listener, the flag is set, and model.setContent fires
    * "content". propertyChange then skips the editor because of the flag, and the flag is cleared
    * afterwards.
    */
   private void documentChanged(String html) {
      ignorePropertyChange = true;
      getModel().setContent(html);
      ignorePropertyChange = false;
   }

}
