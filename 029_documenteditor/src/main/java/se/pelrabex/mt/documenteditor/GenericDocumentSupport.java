/*
 * Carries a document and a requested context to GenericDocumentEditor.startEdit, where the context
 * is matched against content-type IDs to choose the first group shown. It always reports support,
 * with reason Class.
 */
package se.pelrabex.mt.documenteditor;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.ui.editors.EditSupport;

public class GenericDocumentSupport implements EditSupport
{
   private final Document document;
   private final String context;

   public GenericDocumentSupport(Document doc, String requestedContext)
   {
      this.document = doc;
      this.context = requestedContext;
   }

   public Document getDocument()
   {
      return document;
   }

   @Override
   public boolean isSupporting()
   {
      return true;
   }

   @Override
   public SupportReason getReason()
   {
      return SupportReason.Class;
   }

   public String getContext()
   {
      return context;
   }
}
