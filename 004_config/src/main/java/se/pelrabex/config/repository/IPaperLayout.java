/*
 * Read-only view of a named paper layout: size, margin, unit and default flag.
 */
package se.pelrabex.config.repository;

public interface IPaperLayout {   
        
    IPaperSize getPaperSize();
    
    IMargin getMargin();
    
    String getUnit();
    
    String getName();
    
    boolean isDefault();
    
}
