/*
 * Base for document filter types. Each type keeps the MTDocumentSource it was built with and
 * creates AbstractFilter instances, which add their criteria to a DocumentFilterBuilder through
 * apply. Subclasses override init and dispose when they load or release data; the default versions
 * here do nothing.
 */
package se.pelrabex.mt.backend.ejb.beans.documents.filters;

import se.pelrabex.extensions.documents.DocumentFilter;
import se.pelrabex.extensions.documents.DocumentFilterType;
import se.pelrabex.mt.backend.ejb.beans.documents.MTDocumentSource;

public abstract class AbstractFilterType implements DocumentFilterType
{
   private final MTDocumentSource documentSource;

   public abstract static class AbstractFilter implements DocumentFilter
   {
      /**
       * Set once at construction; each subclass filter passes a fixed true or false to super.
       */
      private final boolean isQuickFilter;

      public AbstractFilter(boolean isQuickFilter)
      {
         this.isQuickFilter = isQuickFilter;
      }

      /**
       * Adds this filter's criterion to the builder and returns a builder so calls can be chained.
       */
      public abstract DocumentFilterBuilder apply(DocumentFilterBuilder builder);

      public boolean isQuickFilter()
      {
         return isQuickFilter;
      }
   }

   public AbstractFilterType(MTDocumentSource documentSource)
   {
      this.documentSource = documentSource;
   }

   public void init() {}

   public void dispose() {}

   @Override
   public MTDocumentSource getDocumentSource()
   {
      return documentSource;
   }
   
   @Override
   public abstract AbstractFilter createFilter();
   
   @Override
   public abstract AbstractFilter createFilter(String filterString);
}
