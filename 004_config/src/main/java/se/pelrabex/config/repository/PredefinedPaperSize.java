/*
 * Paper size identified by an id and an orientation string, which can be set after no-argument
 * construction.
 */
package se.pelrabex.config.repository;

public class PredefinedPaperSize implements IPredefinedPaperSize {

    private String id;
    private String orientation;
    
    public PredefinedPaperSize() {
        
    }
    
    public PredefinedPaperSize(String id, String orientation) {
        this.id = id;
        this.orientation = orientation;
    }
    
    public void setId(String id) {
        this.id = id;
    }
    
    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }
    
    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getOrientation() {
        return orientation;
    }
    
    @Override 
    public IPaperSize clone() {
        // The new instance gets the same id and orientation. The declared return type is
        // IPaperSize, so a cast is needed to reach getId.
        return new PredefinedPaperSize(id, orientation);
    }
    
}
