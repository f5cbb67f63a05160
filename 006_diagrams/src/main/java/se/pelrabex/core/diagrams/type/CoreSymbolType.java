/*
 * Wraps an OldSymbolType constant as a SymbolType: it looks up the display name and optional
 * description through Babel language keys, and builds one Variant for each variant ID the constant
 * lists. The constructor builds the variant list once. setDefaultVariantByID and
 * setDisabledVariantsByID then reorder or prune that list in place, so whichever runs last decides
 * which variant comes first, and getVariants hands out that same list. Each Variant reads its
 * default size from the wrapped constant by casting its owning type back to CoreSymbolType.
 * Equality for both classes rests on the wrapped constant, plus the variant ID for Variant, and
 * not on the defining extension.
 */
package se.pelrabex.core.diagrams.type;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import se.pelrabex.core.diagrams.Babel;
import se.pelrabex.core.diagrams.type.old.OldSymbolType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * Adapts the enum OldSymbolType to the SymbolType interface.
 */
public class CoreSymbolType implements SymbolType{
    
    private OldSymbolType type;
    /**
     * Starts as this object. getGroupParent also turns a null passed to setParent back into this,
     * so callers never get null from it.
     */
    private SymbolType parent;
    private List<SymbolVariant> variants;
    private List<ModelType> preferredBreakdowns;
    private final ModelExtension definer;
    
    public CoreSymbolType(ModelExtension definer, OldSymbolType type, List<ModelType> preferredBreakdowns){
        // Must be assigned before the variant loop below, because each Variant constructor calls
        // getOldType() on this half-built object to read its default size.
        this.type = type;
        this.parent = this;
        this.definer = definer;
        // The given list reference is stored as is, so getPreferredBreakdownTypes returns the
        // caller's own list.
        this.preferredBreakdowns = preferredBreakdowns;
        
        variants = new ArrayList<>();
        // Creates one Variant per ID, in the order OldSymbolType.getVariants() yields them. That
        // order decides which variant is first until setDefaultVariantByID or
        // setDisabledVariantsByID changes it.
        for(String variantID : type.getVariants()){
            variants.add(new Variant(definer, this, variantID));
        }
        
    }
    
    public OldSymbolType getOldType(){
        return type;
    }
    
    public void setParent(SymbolType parent){
        this.parent = parent;
    }
    @Override
    public SymbolType getGroupParent() {
        return parent == null ? this : parent;
    }

    public List<ModelType> getPreferredBreakdownTypes(){
        return preferredBreakdowns;
    }
    
    @Override
    public String getID() {
        // The enum constant name serves as the ID, so renaming a constant changes the ID.
        return type.name();
    }

    @Override
    public String getName() {
        // Looks up the label through the Babel singleton without passing a locale. The overload
        // below passes an explicit locale for the same key.
        return Babel.getInstance().getString(type.getLangBundleKey());
    }
    
    public String getName(Locale locale){
        return Babel.getInstance().getString(type.getLangBundleKey(), locale);
    }
    
    public Optional<String> getDescription() {
        // Empty when the wrapped constant has no description key; otherwise the key is resolved
        // through Babel.
        return type.getDescriptionLangBundleKey().map(key -> Babel.getInstance().getString(key));
    }    

    @Override
    public String toString() {
        return String.format("{CoreSymbolType: id=%s}", getID());
    }
    
    /**
     * Two instances are equal when they wrap the same OldSymbolType constant. Parent, variants,
     * breakdowns and definer are ignored, and hashCode below uses only that same field.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final CoreSymbolType other = (CoreSymbolType) obj;
        if (type != other.type) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 61 * hash + (type != null ? type.hashCode() : 0);
        return hash;
    }

    /**
     * Returns the stored list itself, so the reordering and removals made by the setters below are
     * seen by every holder of it.
     */
    @Override
    public List<SymbolVariant> getVariants() {
        return variants;
    }

    public ModelExtension definedBy() {
        return definer;
    }

    /**
     * Moves the first variant whose ID matches to the front and keeps the rest in order. For [A,
     * B, C] and "C" the list becomes [C, A, B]. An unknown ID leaves the list unchanged.
     */
    public void setDefaultVariantByID(String variantID){
        int defaultVariantPosition = -1;
        for(int i=0; i<variants.size(); i++ ){
            SymbolVariant variant = variants.get(i);
            if(variant.getID().equals(variantID)){
                defaultVariantPosition = i;
                break;
            }
        }
        if(defaultVariantPosition != -1){            
            SymbolVariant defaultVariant = variants.remove(defaultVariantPosition);
            variants.add(0, defaultVariant);
        }
    }
    
    /**
     * Removes every variant whose ID is in the set, but a non-empty list never ends up empty. If
     * all variants are removed, the one that was first before the call is put back alone: for [A,
     * B] and {A, B} the result is [A]. Call setDefaultVariantByID first to choose which variant
     * survives in that case.
     */
    public void setDisabledVariantsByID(Set<String> disabled){
        if(!variants.isEmpty() && !disabled.isEmpty()){
            // Captured before the loop because the iterator may remove it from the list.
            SymbolVariant fallback = variants.get(0);
            Iterator<SymbolVariant> it = variants.iterator();
            while(it.hasNext()){
                if(disabled.contains(it.next().getID())){
                    it.remove();
                }
            }
            if(variants.isEmpty()){
                variants.add(fallback);
            }
        }
    }
    
    /**
     * A variant of a core symbol type.
     */
    public static class Variant implements SymbolVariant{
        
        private SymbolType symbolType;
        private String variantID;
        /**
         * This is the same object that getDefaultSize returns and setDefaultSize mutates, so a
         * change made through either is seen by every holder of it.
         */
        private Dimension defaultSize;
        private boolean sizeEditable;
        private Dimension defaultFrameSize;
        private boolean frameSizeEditable;
        private final ModelExtension definer;
        
        /**
         * symbolType must be a CoreSymbolType whose wrapped constant is already set, or the cast
         * and the getOldType() call fail. Both editable flags start true, and each variant gets
         * its own 525x250 frame Dimension, so resizing one variant's frame leaves the others
         * untouched.
         */
        public Variant(ModelExtension definer, SymbolType symbolType, String variantID){
            this.symbolType = symbolType;
            this.variantID = variantID;
            this.defaultSize = ((CoreSymbolType)symbolType).getOldType().getDefaultSize(variantID);
            this.sizeEditable = true;
            this.defaultFrameSize = new Dimension(525, 250);
            this.frameSizeEditable = true;
            this.definer = definer;
        }
        
        /**
         * Tells the app that this symbol variant's size should
         * (not) be modified by the user. 
         * @see getDefaultSize()
         */
        public void setDefaultSizeEditable(boolean isEditable){
            this.sizeEditable = isEditable;
        }
        
        /**
         * Sets the size to use for diagram elements of this variant.
         * Modifies the size object obtained from OldSymbolType in place.
         */
        public void setDefaultSize(int width, int height){
            defaultSize.setSize(width, height);
        }

        public void setDefaultFrameSize(int width, int height){
            defaultFrameSize.setSize(width, height);
        }
        /**
         * Tells the app that this symbol variant's frame (boundary)
         * size should (not) be modified by the user. 
         * @see getDefaultFrameSize
         */        
        public void setFrameSizeEditable(boolean isEditable){
            this.frameSizeEditable = isEditable;
        }
        
        /**
         * @return the default size of this variant, as obtained from OldSymbolType
         */
        public Dimension getDefaultSize(){
            return defaultSize;
        }    
        
        /**
         * @return whether the user may modify this variant's size
         */
        public boolean isDefaultSizeEditable(){
            return sizeEditable;
        }            
        
        /**
         * @return the default frame (boundary) size of this variant, 525x250 unless changed
         */
        public Dimension getDefaultFrameSize(){
            // Returns the stored Dimension itself, so changing it alters this variant's default
            // frame size just as setDefaultFrameSize does.
            return defaultFrameSize;
        }
        
        /**
         * @return whether the user may modify this variant's frame size
         */
        public boolean isFrameSizeEditable(){
            return frameSizeEditable;
        }        

        @Override
        public SymbolType getType() {
            return symbolType;
        }

        @Override
        public String getID() {
            return variantID;
        }

        public String getName() {
            // Uses the JVM default locale, whereas CoreSymbolType.getName() calls Babel without a
            // locale.
            return getName(Locale.getDefault());
        }
        
        public String getName(Locale locale){
            // Start: Special cases for some variants:
            if("AND".equals(variantID)){
                return Babel.getInstance().getString("CoreSymbolTypes.decisionAnd", locale);
            }else if("OR".equals(variantID)){
                return Babel.getInstance().getString("CoreSymbolTypes.decisionOr", locale);
            }else if("APPLICATION".equals(variantID)){
                return Babel.getInstance().getString("CoreSymbolTypes.application", locale);
            }else if("ARCHIVE".equals(variantID)){
                return Babel.getInstance().getString("CoreSymbolTypes.archive", locale);
            }else if("MAN".equals(variantID)){
                return Babel.getInstance().getString("CoreSymbolTypes.man", locale);
            }else if("WOMAN".equals(variantID)){
                return Babel.getInstance().getString("CoreSymbolTypes.woman", locale);
            }else if("UNISEX".equals(variantID)){
                return Babel.getInstance().getString("CoreSymbolTypes.unisex", locale);
            }else if("FIGURE_FULL".equals(variantID)){
                return Babel.getInstance().getString("CoreSymbolTypes.positionFull", locale);
            }else if("FIGURE_TORSO".equals(variantID)){
                return Babel.getInstance().getString("CoreSymbolTypes.positionTorso", locale);
            }
            // End: Special cases
            
            return symbolType.getName(locale);
        }

        /**
         * Equal when the owning types are equal, which for CoreSymbolType means the same wrapped
         * constant, and the variant IDs match, with null-safe checks on both. hashCode combines
         * the same two fields.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final Variant other = (Variant) obj;
            if (this.symbolType != other.symbolType && (this.symbolType == null || !this.symbolType.equals(other.symbolType))) {
                return false;
            }
            if ((this.variantID == null) ? (other.variantID != null) : !this.variantID.equals(other.variantID)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int hash = 3;
            hash = 97 * hash + (this.symbolType != null ? this.symbolType.hashCode() : 0);
            hash = 97 * hash + (this.variantID != null ? this.variantID.hashCode() : 0);
            return hash;
        }

        public ModelExtension definedBy() {
            return this.definer;
        }
        
        @Override
        public String toString(){
            return "CoreSymbolType.Variant{"
                    +"variantID="+variantID+"}";
        }
    }    
    
}
