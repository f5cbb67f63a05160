/*
 * Represents a merge difference for one attribute type on a symbol, keeping each side's non-empty
 * attribute of that type and applying the new side to the existing symbol.
 */
package se.pelrabex.mt.merge.diff;

import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeTypeHeader;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;

public class AddedSymbolDescriptionDifference
   extends BasicDifference<MTCompleteSymbol, MTAttribute> {

   private MTAttributeTypeHeader type;
  
   private MTAttribute existingDescription;
   private MTAttribute newDescription;

   public AddedSymbolDescriptionDifference(MTStore store,
      MTCompleteSymbol existingEntity, MTCompleteSymbol newEntity,
      MTAttributeTypeHeader type) {
      super(store, existingEntity, newEntity, null);
      
      this.type = type;
      
      // Only non-empty attributes count, so an empty one of this type stays null here; with
      // several matches the last is kept.
      for (MTAttribute desc : existingEntity.getAttributes(attr -> !attr.isEmpty())) {
         if (desc.getType().equals(type)) {
            this.existingDescription = desc;
         }
      }
      for (MTAttribute desc : newEntity.getAttributes(attr -> !attr.isEmpty())) {
         if (desc.getType().equals(type)) {
            this.newDescription = desc;
         }
      }
   }

   @Override
   public String getDescription() {
      return this.type.getTitle();
   }

   @Override
   public MTAttribute getExistingValue() {
      return this.existingDescription;
   }

   @Override
   public MTAttribute getNewValue() {
      return this.newDescription;
   }

   @Override
   public String getStringForValue(MTAttribute value) {
      // For a null side the base class supplies the text, avoiding a getData call on null.
      return value == null ? super.getStringForValue(value) : value.getData();
   }

   @Override
   public void updateExistingEntity() {
      // Removal clears the attribute in place; if both sides or neither side hold a value, nothing
      // is done.
      if (this.existingDescription != null && this.newDescription == null) {
         this.existingDescription.clear();
      }
      else if (this.existingDescription == null && this.newDescription != null) {
         // Since existingDescription is null, the symbol's attribute for this type is looked up,
         // and data plus translated flags are copied only for the store's current languages.
         MTAttribute desc = getExistingEntity().getAttribute(this.type);
         for (MTLanguage lang : getStore().getCurrentLanguages()) {
            desc.setData(lang, this.newDescription.getData(lang));
            desc.setTranslated(lang, this.newDescription.isTranslated(lang));
         }
      }
   }

}
