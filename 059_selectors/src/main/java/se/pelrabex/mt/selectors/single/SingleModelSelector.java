/*
 * Builds a title-sorted list of model headers for a single-choice selector. The list comes either
 * from a query given at construction or from every model in the current workspace, and it can be
 * narrowed to one model type. Titles use the chosen language, and icons are 16 by 16 drawables for
 * each model's type. filter keeps only the headers whose IDs appear in an MTModel query result.
 */
package se.pelrabex.mt.selectors.single;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.swing.Icon;

import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.query.MTModelQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryResult;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.ui.selectors.ContentFilter;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.mt.selectors.Context;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class SingleModelSelector extends AbstractSingleSelector<MTModelHeader> {
   
   private final ModelType type;
   private final MTLanguage language;
   
   public SingleModelSelector(Context ctx, ContentSelectorFactory factory, ModelType type, int selectionMode) {
      // The cast picks the MTQuery constructor. A bare null would match both the MTQuery and
      // MTLanguage overloads and would not compile.
      this(ctx, factory, type, selectionMode, (MTQuery)null);
   }
   
   public SingleModelSelector(Context ctx, ContentSelectorFactory factory, ModelType type, int selectionMode, MTLanguage language) {
      this(ctx, factory, type, selectionMode, language, null);
   }
   
   public SingleModelSelector(Context ctx, ContentSelectorFactory factory, ModelType type, int selectionMode, MTQuery query) {
      super(ctx, factory, selectionMode, false, query);
      this.type = type;
      // With no explicit language, the store's current language is captured here and is not read
      // again.
      this.language = getContext().getStore().getCurrentLanguage();
   }
   
   public SingleModelSelector(Context ctx, ContentSelectorFactory factory, ModelType type, int selectionMode, MTLanguage language, MTQuery query) {
      super(ctx, factory, selectionMode, false, query);
      this.type = type;
      this.language = language;
   }
   
   public Icon getMediumIcon() {
      return new HiDpiIcon(URLS.createURL("icon:t32/document_empty_landscape.png"));
   }

   public Icon getTinyIcon() {
      return new HiDpiIcon(URLS.createURL("icon:t16/document_empty_landscape.png"));
   } 
   
   @Override
   List<MTModelHeader> findContent() {
      // A supplied query is used as the base, so its own conditions still apply. With no query,
      // all models in the current workspace are selected.
      MTModelQuery query = getQuery() != null ?
         getQuery().models() :
            getContext().getStore().getCurrentWorkspace().createQuery().models().selectAll();
      // A null type leaves the query unrestricted, so models of every type are listed.
      if (this.type != null) {
         query = query.withTypes(this.type);
      }
      // Sorting by title uses the same language as getEntryTitle plus the JVM default locale, so
      // the order follows the titles shown.
      MTIterator<MTModelHeader> it = query.sort(MTQuery.SortColumn.TITLE, true, language, Locale.getDefault()).execute().getHeaderIterator(MTModelHeader.class);
   
      // The iterator's headers are copied into a plain list, which is the type findContent must
      // return.
      List<MTModelHeader> result = new ArrayList<>();
      for (MTModelHeader symbol:it) {
         result.add(symbol);
      }
      
      return result;
   }

   @Override
   String getEntryTitle(MTModelHeader entity) {
      return entity.getTitle(language);
   }

   @Override
   Icon getEntryIcon(MTModelHeader entity) {
      return getContext().getIconFactory().createDrawableIcon(entity.getType(), new Dimension(16, 16));
   }
   
   @Override
   ContentFilter createContentFilter(ContentSelectorFactory factory) {
      return factory.createContentFilter(MTModel.class);
   }   

   @Override
   List<MTModelHeader> filter(List<MTModelHeader> all, MTQueryResult result) {
      // IDs are read for MTModel, the class that createContentFilter registers, and are matched
      // against the header IDs. The order of all is kept.
      List<Long> ids = result.getIDs(MTModel.class);
      return all.stream()
         .filter(m -> ids.contains(m.getID()))
         .collect(Collectors.toList());
   }
}
