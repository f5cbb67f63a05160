/*
 * Lists a repository's attribute types for a single-choice selector, in one of two modes: types
 * attached to models, or types attached to symbol types. findContent gathers the candidates, and
 * getEntryTitle and getEntryIcon render each one. createContentFilter and filter together narrow
 * the list to the IDs that an attribute-type query returns. Both modes drop the rich text and
 * relation attribute data types.
 */
package se.pelrabex.mt.selectors.single;

import java.util.List;
import java.util.stream.Collectors;

import javax.swing.Icon;

import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.query.MTQueryResult;
import se.pelrabex.extensions.ui.selectors.ContentFilter;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.mt.selectors.Context;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class SingleFieldSelector extends AbstractSingleSelector<MTAttributeType> {
   
   private final MTLanguage language;
   private final FieldSelectorType type;
   
   public static enum FieldSelectorType {
      MODELS,
      OBJECTS
   }
   
   public SingleFieldSelector(Context context, ContentSelectorFactory factory, int selectionMode, FieldSelectorType fieldSelectorType) {
      super(context, factory, selectionMode, true);
      this.type = fieldSelectorType;
      // The store's current language is read once here, so a later language switch does not change
      // the titles this selector shows.
      this.language = getContext().getStore().getCurrentLanguage();
   }
   
   public SingleFieldSelector(Context context, ContentSelectorFactory factory, int selectionMode, MTLanguage language, FieldSelectorType fieldSelectorType) {
      super(context, factory, selectionMode, true);
      this.type = fieldSelectorType;
      this.language = language;
   }
   
   @Override
   List<MTAttributeType> findContent() {
      // Any type other than MODELS, including null, takes the else branch, which lists attribute
      // types with at least one connected symbol type.
      if (type == FieldSelectorType.MODELS) {
         return getContext().getStore().getCurrentRepository().findAttributeTypes().stream()
               .filter(t -> !t.getDataType().equals("se.pelrabex.rich.text"))
               .filter(t -> !t.getDataType().equals("se.pelrabex.relation.attribute"))
               .filter(MTAttributeType::isConnectedToModels)
               .collect(Collectors.toList());
      } else {
         return getContext().getStore().getCurrentRepository().findAttributeTypes().stream()
            .filter(t -> !t.getDataType().equals("se.pelrabex.rich.text"))
            .filter(t -> !t.getDataType().equals("se.pelrabex.relation.attribute"))
            .filter(t -> !t.getConnectedSymbolTypes().isEmpty())
            .collect(Collectors.toList());
      }
   }
   
   @Override
   String getEntryTitle(MTAttributeType entity) {
      return entity.getTitle(language);
   }

   @Override
   Icon getEntryIcon(MTAttributeType entity) {
      // The entity supplies a 16 pixel icon URL, the same size as the tiny icon below.
      return new HiDpiIcon(entity.getIconURL(16));
   }
   
   @Override
   ContentFilter createContentFilter(ContentSelectorFactory factory) {
      return factory.createContentFilter(MTAttributeType.class);
   }   
   
   @Override
   List<MTAttributeType> filter(List<MTAttributeType> all, MTQueryResult result) {
      // IDs are read for MTAttributeType, the same class that createContentFilter hands to the
      // factory.
      List<Long> ids = result.getIDs(MTAttributeType.class);
      // The result keeps the order of all, not the order of the IDs. For example, if all holds
      // types 1, 2 and 3 and ids is [3, 1], the result is type 1 then type 3.
      return all.stream()
         .filter(t -> ids.contains(t.getID()))
         .collect(Collectors.toList());
   }

   public Icon getTinyIcon() {
      return new HiDpiIcon(URLS.createURL("icon:t16/document_text.png"));
   }

   public Icon getMediumIcon() {
      return new HiDpiIcon(URLS.createURL("icon:t32/document_text.png"));
   }
   
}
