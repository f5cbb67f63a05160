/*
 * Builds editors for documents from services bound into one shared Context, which it passes to
 * every editor it creates. The bind and add methods route each service into that context.
 * getSupport sorts the object to edit into a support type, and getEditor then turns that support
 * into a matching editor. The UUID and the localized name identify the factory.
 */
package se.pelrabex.mt.documenteditor;

import java.util.UUID;
import java.util.function.Supplier;

import org.osgi.service.component.ComponentContext;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.publish.CSSStyleSheets;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.editors.EditSupport;
import se.pelrabex.extensions.ui.editors.Editor;
import se.pelrabex.extensions.ui.editors.EditorFactory;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.tools.functional.Switch;

public class DocumentEditorFactory implements EditorFactory {
   /**
    * Every editor made here gets this same instance, so services bound or extensions added later
    * are also seen by editors that already exist.
    */
   private Context ctx = new Context();

   /**
    * Does nothing: all state arrives through the bind, add and remove methods.
    */
   protected void activate(ComponentContext ctx) {
   }

   public void bindShell(Shell shell) {
      ctx.setShell(shell);
   }

   public void bindStore(MTStore store) {
      ctx.setStore(store);
   }

   public void addModelExtension(ModelExtension ext) {
      ctx.addModelExtension(ext);
   }

   public void removeModelExtension(ModelExtension ext) {
      ctx.removeModelExtension(ext);
   }

   public void bindIconFactory(DrawableIconFactory iconFactory) {
      ctx.setIconFactory(iconFactory);
   }

   public void bindWidgetFactory(WidgetFactory widgetFactory) {
      ctx.setWidgetFactory(widgetFactory);
   }

   public void bindConfiguration(RepositoryConfiguration configuration) {
      ctx.setConfiguration(configuration);
   }

   public void bindSelectorFactory(ContentSelectorFactory selectorFactory) {
      ctx.setSelectorFactory(selectorFactory);
   }

   public void addCSSStyleSheets(CSSStyleSheets styleProvider) {
      ctx.addCSSStyleSheets(styleProvider);
   }

   public void removeCSSStyleSheets(CSSStyleSheets styleProvider) {
      ctx.removeCSSStyleSheets(styleProvider);
   }

   /**
    * A GenericDocumentSupport, as made by getSupport for a Document, gives a GenericDocumentEditor;
    * a DocumentEditorSupport, made for a stored document's header, a DocumentEditor. A null
    * support and any other support type throw.
    */
   @Override
   public Editor getEditor(EditSupport support) {
      // Only the type of the support is looked at. The support object itself is not handed on, and
      // each editor receives just the shared context.
      return Switch.on(support)
            .caseIsNull(
                  () -> new IllegalArgumentException("Null is not supported"),
                  Editor.class)
            .caseIs(GenericDocumentSupport.class,
                  (sup) -> new GenericDocumentEditor(ctx))
            .caseIs(DocumentEditorSupport.class, (sup) -> new DocumentEditor(ctx))
            .getOrThrow(() -> new RuntimeException("Unsupported value"));
   }

   @Override
   public String getName() {
      // The name is looked up by key in Babel's strings on each call.
      return Babel.getInstance().getString("DocumentEditorFactory.name");
   }

   /**
    * A Document gets a GenericDocumentSupport and a stored document's header a DocumentEditorSupport,
    * each carrying the requested context. Null or any other object gets a support that is not
    * supporting and has a null reason.
    */
   @Override
   public EditSupport getSupport(Object toEdit, String requestedContext) {
      // This supplier serves both the null case and the no-match fallback, and it builds a new
      // anonymous support on each call.
      Supplier<EditSupport> def = () -> new EditSupport() {

         @Override
         public boolean isSupporting() {
            return false;
         }

         @Override
         public SupportReason getReason() {
            return null;
         }
      };
      return Switch.on(toEdit).caseIsNull(def)
            .caseIs(Document.class,
                  doc -> new GenericDocumentSupport(doc, requestedContext))
            .caseIs(MTDocumentHeader.class, doc -> new DocumentEditorSupport(doc, requestedContext))
            .getDefault(def);
   }

   @Override
   public UUID getUUID() {
      // Parsed from a fixed string, so every call returns an equal UUID.
      return UUID.fromString("98d435d0-95e1-11e1-b0c4-0800200c9a66");
   }

}
