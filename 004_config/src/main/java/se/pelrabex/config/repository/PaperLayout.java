/*
 * Mutable paper layout holding a paper size, margin, unit, name and default flag. The values are
 * set either by the full constructor or by the no-argument constructor followed by setters. It
 * also acts as a Preference with the setting code paperLayoutSetting and no attributes. copyFrom
 * shares the source's size and margin objects, while clone copies them through their own clone
 * methods.
 */
package se.pelrabex.config.repository;

import java.util.Collections;
import java.util.List;

import se.pelrabex.config.Preference;
import se.pelrabex.config.Setting;

public class PaperLayout implements IPaperLayout,
        Preference, Cloneable{

    private IPaperSize paperSize;
        
    private IMargin margin;
    
    private String unit;
    
    private String name;
    
    private boolean isDefault;
    
    /**
     * Leaves every field null or false. setPaperSize and setMargin must be called before clone,
     * which dereferences both.
     */
    public PaperLayout() {
        
    }
    
    public PaperLayout(IPaperSize paperSize, IMargin margin, String unit,
            String name, boolean isDefault) {
        this.paperSize = paperSize;
        this.margin = margin;
        this.unit = unit;
        this.name = name;
        this.isDefault = isDefault;     
    }
    
    public void setMargin(IMargin margin) {
        this.margin = margin;
    }
    
    public void setPaperSize(IPaperSize paperSize) {
        this.paperSize = paperSize;
    }
    
    public void setUnit(String unit) {
        this.unit = unit;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    @Override
    public IPaperSize getPaperSize() {
       return this.paperSize;
    }

    @Override
    public IMargin getMargin() {
        return this.margin;
    }

    @Override
    public String getUnit() {
        return this.unit;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public Setting getSetting() {
        // A new anonymous Setting is created on every call, and only its code identifies it.
        return new Setting() {
            @Override
            public String getCode() {
                return "paperLayoutSetting";
            }
        };
    }

    @Override
    public List getAttributes() {
        // Raw, immutable empty list shared by all callers.
        return Collections.EMPTY_LIST;
    }

    @Override
    public boolean isDefault() {
        return isDefault;
    }
    
    /**
     * Copies references, so this layout and pl then share the same size and margin objects. A null
     * pl throws NullPointerException.
     */
    public void copyFrom(PaperLayout pl) {
        this.name = pl.name;
        this.unit = pl.unit;
        this.isDefault = pl.isDefault;
        this.paperSize = pl.paperSize;
        this.margin = pl.margin;
    }

    @Override
    public PaperLayout clone() {
        return new PaperLayout(this.paperSize.clone(),
                this.margin.clone(), this.unit, this.name, this.isDefault);
    }
}
