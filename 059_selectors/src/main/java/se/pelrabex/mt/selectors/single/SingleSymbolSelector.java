/*
 * Builds a title-sorted list of the symbol headers in the current workspace for a single-choice
 * selector, optionally limited to one symbol type. Each entry shows its title in the chosen
 * language and a 16 by 16 drawable icon for the symbol's variant. filter keeps only the headers
 * whose IDs appear in an MTSymbol query result. No query is accepted, so findContent starts from
 * all symbols in the workspace.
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
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryResult;
import se.pelrabex.extensions.store.query.MTSymbolQuery;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.ui.selectors.ContentFilter;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.mt.selectors.Context;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class SingleSymbolSelector extends AbstractSingleSelector<MTSymbolHeader> {
   
   private final SymbolType type;
   private final MTLanguage language;
   
   public SingleSymbolSelector(Context ctx, ContentSelectorFactory factory, SymbolType type, int selectionMode) {
      super(ctx, factory, selectionMode);
      this.type = type;
      // The store's current language is read once here, so later changes affect neither the titles
      // nor the sort order.
      this.language = getContext().getStore().getCurrentLanguage();
   }
   
   public SingleSymbolSelector(Context ctx, ContentSelectorFactory factory, SymbolType type, int selectionMode, MTLanguage language) {
      super(ctx, factory, selectionMode);
      this.type = type;
      this.language = language;
   }
   
   public Icon getMediumIcon() {
      return new HiDpiIcon(URLS.createURL("icon:t32/objects.png"));
   }

   public Icon getTinyIcon() {
      return new HiDpiIcon(URLS.createURL("icon:t16/objects.png"));
   } 
   
   @Override
   List<MTSymbolHeader> findContent() {
      MTSymbolQuery query = getContext().getStore().getCurrentWorkspace().createQuery().symbols().selectAll();
      // With a null type, every symbol in the workspace is listed.
      if (this.type != null) {
         query = query.withTypes(this.type);
      }
      // Sorting uses the selector's language and the default locale, so the list order follows the
      // displayed titles.
      MTIterator<MTSymbolHeader> it = query.sort(MTQuery.SortColumn.TITLE, true, language, Locale.getDefault()).execute().getHeaderIterator(MTSymbolHeader.class);
   
      List<MTSymbolHeader> result = new ArrayList<>();
      for (MTSymbolHeader symbol:it) {
         result.add(symbol);
      }
      
      return result;
   }

   @Override
   String getEntryTitle(MTSymbolHeader entity) {
      return entity.getTitle(language);
   }

   @Override
   Icon getEntryIcon(MTSymbolHeader entity) {
      // The icon is drawn from the header's variant rather than its type, at 16 by 16 pixels.
      return getContext().getIconFactory().createDrawableIcon(entity.getVariant(), new Dimension(16, 16));
   }
   
   @Override
   ContentFilter createContentFilter(ContentSelectorFactory factory) {
      return factory.createContentFilter(MTSymbol.class);
   }   

   @Override
   List<MTSymbolHeader> filter(List<MTSymbolHeader> all, MTQueryResult result) {
      // Uses MTSymbol.class, matching createContentFilter, to read IDs. For example, if all holds
      // s1, s2 and s3 and ids is [2], the result is [s2], kept in the order of all.
      List<Long> ids = result.getIDs(MTSymbol.class);
      return all.stream()
         .filter(s -> ids.contains(s.getID()))
         .collect(Collectors.toList());
   }
}
