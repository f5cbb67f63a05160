/*
 * Declares the vertex operations of the service layer. Reads take a list of vertex IDs and return
 * a list of ValueMaps, in full or header form, whose length the Javadoc says matches the input.
 * Removal and saving both take a repository ID, are marked @TransactionRequired and may throw
 * LockException, OutOfDateException or RevisionException. Saving returns one ID and flag entry for
 * each saved vertex. A separate lookup returns vertex IDs for a model ID and symbol ID pair.
 */
package se.pelrabex.mt.server;

import java.util.List;
import java.util.Map;

/**
 * <h2>A service interface related to model vertices.</h2>
 *
 */
public interface VertexService extends Service {
    
    /**
     * Holds the string constants for vertex fields. Most values are the constant name in camel
     * case, but several are not, so code that reads these entries must use the string values and
     * not the names.
     */
    final class Key {
        public static final String ID                  		= "id";
        public static final String UUID                		= "uuid";
        public static final String BOUNDS              		= "bounds";
        public static final String LABEL_BOUNDS        		= "labelBounds";
        public static final String LABEL_COLOR         		= "labelColor";
        public static final String LABEL_FONT_NAME     		= "labelFontName";
        public static final String LABEL_FONT_SIZE     		= "labelFontSize";
        public static final String LABEL_FONT_STYLE    		= "labelFontStyle";
        public static final String CENTER_LABEL        		= "centerLabel";
    	public static final String HOLDER            		= "holder";							
    	public static final String FROZEN            		= "frozen";
        public static final String LOCKED_PROPORTIONS  		= "lockedProportions";
        public static final String SIZE_RATIO          		= "sizeRatio";
        public static final String SHOW_LABEL          		= "showLabel";
        public static final String Z_ORDER             		= "zOrder";
        public static final String BREAK_DOWN_SYMBOL		= "breakDownSymbol";
        public static final String TRANSFORM_RGB			= "transformRGB";
        public static final String TRANSFORM_HUE			= "transformHue";
        public static final String TRANSFORM_SAT			= "transformSat";
        public static final String TRANSFORM_BR				= "transformBr";
        /**
         * Symbol, model and layer each have a pair of keys, one for the numeric ID and one for the
         * UUID.
         */
        public static final String SYMBOL_ID                = "symbolID";
        public static final String SYMBOL_UUID              = "symbolUUID";
        public static final String SYMBOL           		= "symbol";
        public static final String SYMBOL_TYPE              = "symbolType";
        public static final String SYMBOL_VARIANT           = "symbolVariant";
        public static final String MODEL_ID                 = "modelID";   
        public static final String MODEL_UUID               = "modelUUID";
        public static final String REPOSITORY_ID            = "repositoryID";
        // used in saving a vertex
        public static final String IGNORE_LAST_MODIFIED     = "doNotUpdateLastModified";
        public static final String SAVE_HISTORY             = "saveHistory";
        public static final String PROPERTIES               = "properties";
        public static final String LAYER                    = "layer";
        public static final String IMAGE_NAME               = "imageName";
        public static final String OWNER                    = "owner";
        public static final String UPDATE_OWNER             = "updateOwner";
        /**
         * The value is "fk_layer", which breaks the camel-case pattern of the other keys, while
         * LAYER_UUID keeps it as "layerUUID".
         */
        public static final String LAYER_ID                 = "fk_layer";
        public static final String LAYER_UUID               = "layerUUID";
        public static final String MANUAL_LABEL_COLOR       = "manualLabelColor";
        public static final String SYMBOL_LAST_SEEN_DATE    = "symbolLastSeenDate";
        public static final String MODEL_TYPE               = "modelType";
        public static final String BORDER                   = "border";
    }
    /**
     * Get vertices
     * 
     * @param vertexIds list of vertex ids
     * @return List of ValueMaps - just like getGroups list, the lengths are guaranteed to match
     */
    List<ValueMap> getVertices(List<Long> vertexIds);
    
    /**
     * Get vertex headers
     * 
     * @param vertexIds list of vertex ids
     * @return List of ValueMaps - just like getGroups list, the lengths are guaranteed to match
     */    
    List<ValueMap> getVertexHeaders(List<Long> vertexIds);
    
    /**
     * Unlike getVertices, this takes a repository ID as well as the vertex IDs. Callers must
     * handle the same three checked exceptions that saveVertices declares.
     */
    @TransactionRequired
    void removeVertices(long repositoryID, List<Long> vertexIDs) throws LockException, OutOfDateException, RevisionException;

    /**
     * Saves a list of vertices.
     * @param vertices
     * @param repositoryID
     * @return a vertex ID and a flag for each saved vertex
     */
    @TransactionRequired
    List<Map.Entry<Long, Boolean>> saveVertices(List<ValueMap> vertices, long repositoryID) throws LockException, OutOfDateException, RevisionException;
    
    /**
     * Both arguments are primitive long, so neither can be null, and the result holds Long vertex
     * IDs.
     */
    List<Long> getVertexIDsForSymbol(long modelID, long symbolID);
}
