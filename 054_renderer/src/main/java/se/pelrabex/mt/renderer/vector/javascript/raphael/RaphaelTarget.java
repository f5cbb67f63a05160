/*
 * Contract for collecting RaphaelOp drawing ops: scope methods return sub-targets keyed by vertex,
 * edge or label ids, setDimension sizes the canvas and serialize writes the result to a writer.
 */
package se.pelrabex.mt.renderer.vector.javascript.raphael;

import java.awt.Dimension;
import java.io.PrintWriter;

public interface RaphaelTarget {
    
    void setDimension(Dimension dimension);
    
    void addOp(RaphaelOp op);
    
    RaphaelTarget vertexScope(final long layerTypeID, final int layerZOrder, 
            final String vertexUUID);
    
    RaphaelTarget labelScope(final String languageUUID, final String objectUUID);
    
    RaphaelTarget edgeScope(final String edgeUUID, final long layerTypeID1, 
            final long layerTypeID2);
    
    void serialize(final PrintWriter writer);

}
