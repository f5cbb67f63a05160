/*
 * Defines a filter type that narrows documents to selected document roots. init loads the roots
 * from the document source and sorts them by title in the configured language. It then puts a
 * proxy with id -1 and key "none" first, which stands for documents that have no root. Filters
 * pick roots from that list by key: the filter string is the keys joined by colons, and apply
 * splits the selection into the proxy flag and the real roots for
 * DocumentFilterBuilder.withDocumentRoots. A filter built from a string before init, or after
 * dispose, resolves no keys.
 */
package se.pelrabex.mt.backend.ejb.beans.documents.filters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javax.swing.Icon;

import se.pelrabex.extensions.documents.DocumentFilterType;
import se.pelrabex.extensions.store.query.FilterEditorType;
import se.pelrabex.mt.backend.ejb.beans.documents.HiDpiIcon;
import se.pelrabex.mt.backend.ejb.beans.documents.MTDocumentSource;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.VariableEntity;
import se.pelrabex.mt.tools.URLS;

public class DocumentRootFilter extends AbstractFilterType
{
   private static final ResourceBundle langBundle =
         ResourceBundle.getBundle("DocumentStrings");

   /**
    * One shared proxy for "no root", with its title in the language given to the constructor.
    */
   private final VariableEntity noRootEntity;

   /**
    * Filled by init and cleared by dispose. Filters read it through the outer instance, so they
    * see later reloads.
    */
   private final List<VariableEntity> roots = new ArrayList<>();

   private final LanguageEntity language;

   public DocumentRootFilter(MTDocumentSource source, LanguageEntity language)
   {
      super(source);
      noRootEntity = createNoRootProxy(language);
      this.language = language;
   }

   @Override
   public void init()
   {
      // Clears the list first so that calling init again replaces the roots instead of appending
      // to them.
      roots.clear();
      roots.addAll(loadSortedRoots());
   }

   @Override
   public void dispose()
   {
      roots.clear();
   }

   @Override
   public String getID()
   {
      return "mt.filter.docroots";
   }

   @Override
   public String getTitle()
   {
      return langBundle.getString("DocumentRootFilter.title");
   }

   public Optional<Icon> getIcon()
   {
      return Optional.of(new HiDpiIcon("icon:t24/folder.png"));
   }

   @Override
   public AbstractFilterType.AbstractFilter createFilter()
   {
      return new Filter(null);
   }

   @Override
   public AbstractFilterType.AbstractFilter createFilter(String filterString)
   {
      return new Filter(filterString);
   }

   private Map<String, VariableEntity> loadRoots()
   {
      List<VariableEntity> roots = getDocumentSource().getDocumentRoots();
      Map<String, VariableEntity> result = new HashMap<>();

      for(VariableEntity root : roots)
      {
         // Keyed by root key, so roots that share a key collapse into the last one returned by the
         // source.
         result.put(root.getKey(), root);
      }

      return result;
   }

   private List<VariableEntity> loadSortedRoots()
   {
      // Sorts case-insensitively by title in this filter's language, e.g. "beta", "Alpha" becomes
      // "Alpha", "beta".
      List<VariableEntity> list = loadRoots().values().stream()
            .sorted((a, b) -> a.getTitle(language.getId())
                  .compareToIgnoreCase(b.getTitle(language.getId()))
            ).collect(Collectors.toList());

      // The proxy is inserted after sorting, so it heads the list whatever its title is.
      list.add(0, noRootEntity);

      return list;
   }

   private static VariableEntity createNoRootProxy(LanguageEntity language)
   {
      //We represent non-roots with a single root proxy; it has the key "none" and the id -1.
      VariableEntity noRootEntity = new VariableEntity();
      // apply looks for id -1 to set includeNoRoots; getIcon and filter strings use the key
      // "none".
      noRootEntity.setId(-1L);
      noRootEntity.setKey("none");
      noRootEntity.setTitle(language, langBundle.getString("DocumentRootFilter.none"));
      return noRootEntity;
   }

   private class Filter extends AbstractFilterType.AbstractFilter
   {
      private List<VariableEntity> selected = new ArrayList<>();

      public Filter(String filter)
      {
         // false marks this filter as not a quick filter, unlike the type filter.
         super(false);

         if(filter != null && !filter.isEmpty())
         {
            // E.g. "a:none" selects root a and the proxy. Keys with no loaded root are dropped
            // without error, and a repeated key is selected twice.
            Arrays.asList(filter.split(":")).stream()
                  .map(this::getRoot)
                  .filter(t -> t != null)
                  .forEach(selected::add);
         }
      }

      @Override
      public DocumentFilterBuilder apply(DocumentFilterBuilder builder)
      {
         // Splits the selection: the proxy becomes the includeNoRoots flag and the rest become
         // root keys, so selecting only the proxy gives (true, []).
         boolean includeNoRoots = selected.stream().anyMatch(type -> type.getId() == -1L);
         List<VariableEntity> roots = selected.stream()
               .filter(type -> type.getId() != -1L)
               .collect(Collectors.toList());
         return builder.withDocumentRoots(includeNoRoots, roots);
      }

      @Override
      public DocumentFilterType getFilterType()
      {
         return DocumentRootFilter.this;
      }

      public String getFilterString()
      {
         // Reverses the constructor: keys are joined by ':', and an empty selection gives "",
         // which the constructor reads as no selection.
         return selected.stream().map(VariableEntity::getKey).collect(Collectors.joining(":"));
      }

      public String getFilterRepresentation()
      {
         String s = DocumentRootFilter.this.getTitle() + ": ";
         // An empty selection is shown as "all", which matches isFiltering returning false.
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
         // Returns a copy, so an editor cannot change the shared roots list.
         return new ArrayList<>(roots);
      }

      public String getTitle(Object key)
      {
         // Keys are the VariableEntity objects from getAvailableKeys; any other type throws
         // ClassCastException.
         return ((VariableEntity)key).getTitle(language.getId());
      }

      public Icon getIcon(Object key)
      {
         if("none".equals(((VariableEntity)key).getKey()))
         {
            return new HiDpiIcon(URLS.createURL("icon:t24/navigate_minus.png"));
         }

         return new HiDpiIcon(URLS.createURL("icon:t24/folder.png"));
      }

      public List<Object> getSelectedKeys()
      {
         return Collections.unmodifiableList(selected);
      }

      public void setSelectedKeys(List<Object> selectedKeys)
      {
         // Replaces the selection with a new list of the given entities; a key that is not a
         // VariableEntity throws ClassCastException.
         this.selected = selectedKeys.stream().map(VariableEntity.class::cast).collect(Collectors.toList());
      }

      private VariableEntity getRoot(String id)
      {
         // Linear search by key; returns null when no loaded root has that key.
         return DocumentRootFilter.this.roots == null ? null
               : DocumentRootFilter.this.roots.stream()
                     .filter(t -> id.equals(t.getKey()))
                     .findAny().orElse(null);
      }
   }
}
