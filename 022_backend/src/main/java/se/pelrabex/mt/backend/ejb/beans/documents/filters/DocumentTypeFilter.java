/*
 * Defines a quick filter type that narrows documents to selected document types. init loads the
 * types from the document source, puts a proxy with id -1 and uuid "none" first for documents with
 * no type, and then releases a latch. createFilter with a string blocks on that latch until init
 * has run, then resolves colon-separated uuids against the loaded list. createFilter without a
 * string does not wait. apply turns the selection into a no-type flag plus the type ids for
 * DocumentFilterBuilder.withTypes.
 */
package se.pelrabex.mt.backend.ejb.beans.documents.filters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import javax.swing.Icon;

import se.pelrabex.extensions.documents.DocumentFilterType;
import se.pelrabex.extensions.store.query.FilterEditorType;
import se.pelrabex.mt.backend.ejb.beans.documents.HiDpiIcon;
import se.pelrabex.mt.backend.ejb.beans.documents.MTDocumentSource;
import se.pelrabex.mt.backend.web.db.entities.DocumentTypeEntity;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;
import se.pelrabex.mt.tools.URLS;

public class DocumentTypeFilter extends AbstractFilterType
{
   private static final ResourceBundle langBundle =
         ResourceBundle.getBundle("DocumentStrings");

   /**
    * Every Filter receives this list by reference, so reloads in init and clears in dispose reach
    * filters that already exist.
    */
   private final List<DocumentTypeEntity> types = new ArrayList<>();

   private final DocumentTypeEntity noTypeEntity;

   /**
    * The first init counts it down. Later init calls leave it at zero, and dispose does not reset
    * it.
    */
   private final CountDownLatch hasBeenInit = new CountDownLatch(1);
   
   private final LanguageEntity language;

   public DocumentTypeFilter(MTDocumentSource source, LanguageEntity language)
   {
      super(source);
      noTypeEntity = createNoTypeEntity(language);
      this.language = language;
   }

   @Override
   public void init()
   {
      types.clear();
      // Types keep the order the source returns them in; unlike the root filter, this one does not
      // sort by title.
      types.addAll(getDocumentSource().getDocumentTypes());
      // The proxy goes first so it heads the editor's key list.
      types.add(0, noTypeEntity);
      hasBeenInit.countDown();
   }

   @Override
   public void dispose()
   {
      types.clear();
   }

   @Override
   public String getID()
   {
      return "mt.filter.docTypes";
   }

   @Override
   public String getTitle()
   {
      return langBundle.getString("DocumentTypeFilter.title");
   }
   
   public Optional<Icon> getIcon()
   {
      return Optional.of(new HiDpiIcon("icon:t24/tag.png"));
   }

   @Override
   public AbstractFilterType.AbstractFilter createFilter()
   {
      // No wait here: with no string there is nothing to resolve, and the filter reads the shared
      // list later.
      return new Filter(null, types, this, language);
   }

   @Override
   public AbstractFilterType.AbstractFilter createFilter(String filterString)
   {
      //Await init so that the types are loaded before the filter string is resolved.
      try {
         // Blocks the caller with no timeout until the first init has run; an interruption is
         // rethrown as a RuntimeException.
         hasBeenInit.await();
      } catch (InterruptedException e) {
         throw new RuntimeException(e);
      }
      return new Filter(filterString, types, this, language);
   }
   
   private static DocumentTypeEntity createNoTypeEntity(LanguageEntity language)
   {
      //We represent non-types with a single type proxy; it has the uuid "none" and the id -1.
      DocumentTypeEntity noType = new DocumentTypeEntity();
      // Filter.apply checks for id -1 to set includeNoDocumentTypes; uuid "none" marks the proxy
      // in filter strings and selects its icon.
      noType.setId(-1L);
      noType.setUuid("none");
      noType.setTitle(language, langBundle.getString("Text.none"));
      return noType;
   }

   /**
    * Static, so the type list, the owning filter type and the language are passed in instead of
    * being read from an outer instance.
    */
   private static class Filter extends AbstractFilterType.AbstractFilter
   {
      private List<DocumentTypeEntity> selected = new ArrayList<>();

      private final List<DocumentTypeEntity> types;
      private final DocumentTypeFilter documentTypeFilter;
      private final LanguageEntity language;
      
      public Filter(String filter,
                    List<DocumentTypeEntity> types,
                    DocumentTypeFilter documentTypeFilter,
                    LanguageEntity language)
      {
         // true marks this filter as a quick filter.
         super(true);
         this.language = language;

         this.types = types;
         this.documentTypeFilter = documentTypeFilter;
         
         if(filter != null && !filter.isEmpty())
         {
            // E.g. "u1:none" selects type u1 and the proxy; uuids with no loaded type are dropped.
            Arrays.asList(filter.split(":")).stream()
                  .map(this::getType)
                  .filter(t -> t != null)
                  .forEach(selected::add);
         }
      }

      @Override
      public DocumentFilterBuilder apply(DocumentFilterBuilder builder)
      {
         // Selecting only the proxy gives withTypes(true, []). An empty selection gives
         // withTypes(false, []), which still makes the builder count as modified.
         boolean includeNoType = selected.stream().anyMatch(type -> type.getId() == -1L);
         List<DocumentTypeEntity> types = selected.stream()
               .filter(type -> type.getId() != -1L)
               .collect(Collectors.toList());
         return builder.withTypes(includeNoType, types);
      }
      
      @Override
      public DocumentFilterType getFilterType()
      {
         return documentTypeFilter;
      }

      public String getFilterString()
      {
         // Uuids joined by ':', the same form the constructor parses.
         return selected.stream().map(DocumentTypeEntity::getUuid).collect(Collectors.joining(":"));
      }

      public String getFilterRepresentation()
      {
         String s = documentTypeFilter.getTitle() + ": ";
         if(getSelectedKeys().isEmpty()) s += langBundle.getString("Text.all");
         else s += getSelectedKeys().stream().map(this::getTitle).collect(Collectors.joining(", "));
         return s;
      }

      @Override
      public boolean isFiltering()
      {
         return !selected.isEmpty();
      }

      public FilterEditorType getEditorType()
      {
         return FilterEditorType.SELECTED_KEYS;
      }

      public List<Object> getAvailableKeys()
      {
         return new ArrayList<>(types);
      }

      public String getTitle(Object key)
      {
         // Hands the LanguageEntity itself to getTitle, where the root filter passes the language
         // id.
         return ((DocumentTypeEntity)key).getTitle(language);
      }

      public Icon getIcon(Object key)
      {
         // The proxy gets a minus icon; every real type gets the tag icon.
         if("none".equals(((DocumentTypeEntity)key).getUuid()))
         {
            return new HiDpiIcon(URLS.createURL("icon:t24/navigate_minus.png"));
         }
         
         return new HiDpiIcon(URLS.createURL("icon:t24/tag.png"));
      }

      public List<Object> getSelectedKeys()
      {
         return Collections.unmodifiableList(selected);
      }

      public void setSelectedKeys(List<Object> selectedKeys)
      {
         // A key that is not a DocumentTypeEntity throws ClassCastException.
         this.selected = selectedKeys.stream().map(DocumentTypeEntity.class::cast).collect(Collectors.toList());
      }

      private DocumentTypeEntity getType(String id)
      {
         // Linear search by uuid; returns null for an unknown uuid, and for every uuid once
         // dispose has cleared the list.
         return types == null ? null
               : types.stream()
                     .filter(t -> id.equals(t.getUuid()))
                     .findAny().orElse(null);
      }
   }
}
