/*
 * Static JPA metamodel of VertexEntity, with one attribute per persistent field. The persistence
 * provider fills these at startup, and Criteria queries use them to refer to vertex fields with
 * type-checked names. Singular attributes stand for columns and to-one links, and collection
 * attributes stand for the one-to-many lists.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.CollectionAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(VertexEntity.class)
public class VertexEntity_
{
    /**
     * outputs and inputs are CollectionAttribute because the entity declares them as Collection;
     * joins on them go through EdgeEntity's fromVertexEntity and toVertexEntity.
     */
    public static volatile CollectionAttribute<VertexEntity, EdgeEntity> outputs;
    public static volatile SingularAttribute<VertexEntity, Float> transformSat;
    public static volatile SingularAttribute<VertexEntity, ChartModelEntity> modelEntity;
    public static volatile CollectionAttribute<VertexEntity, EdgeEntity> inputs;
    /**
     * Named after the Java field zOrder, not the z_order column, since Criteria queries use field
     * names.
     */
    public static volatile SingularAttribute<VertexEntity, Integer> zOrder;
    public static volatile SingularAttribute<VertexEntity, Boolean> centerLabel;
    public static volatile SingularAttribute<VertexEntity, String> uuid;
    public static volatile SingularAttribute<VertexEntity, String> labelTextFont;
    public static volatile SingularAttribute<VertexEntity, Float> transformBr;
    public static volatile SingularAttribute<VertexEntity, Boolean> historyEdited;
    public static volatile SingularAttribute<VertexEntity, Boolean> showLabel;
    public static volatile SingularAttribute<VertexEntity, LayerEntity> layer;
    public static volatile SingularAttribute<VertexEntity, Boolean> elidable;
    /**
     * layerID, symbolID and modelID refer to read-only key mirrors, so filtering on them compares
     * foreign keys without joining the related tables.
     */
    public static volatile SingularAttribute<VertexEntity, Long> layerID;
    public static volatile SingularAttribute<VertexEntity, Float> sizeRatio;
    /**
     * Typed Integer although the field is a primitive int, because primitive fields appear boxed
     * in the metamodel.
     */
    public static volatile SingularAttribute<VertexEntity, Integer> labelTextColor;
    public static volatile SingularAttribute<VertexEntity, Boolean> breakDownSymbol;
    public static volatile SingularAttribute<VertexEntity, Boolean> manualLabelColor;
    public static volatile SingularAttribute<VertexEntity, Integer> transformRGB;
    public static volatile SingularAttribute<VertexEntity, Long> id;
    public static volatile SingularAttribute<VertexEntity, Boolean> locked;
    public static volatile SingularAttribute<VertexEntity, Boolean> lockProportions;
    public static volatile SingularAttribute<VertexEntity, Integer> height;
    public static volatile SingularAttribute<VertexEntity, Integer> labelTextSize;
    public static volatile SingularAttribute<VertexEntity, String> border;
    public static volatile SingularAttribute<VertexEntity, String> historyPath;
    public static volatile SingularAttribute<VertexEntity, Long> symbolID;
    public static volatile SingularAttribute<VertexEntity, String> imageName;
    public static volatile SingularAttribute<VertexEntity, Long> modelID;
    public static volatile SingularAttribute<VertexEntity, Integer> labelTextStyle;
    public static volatile SingularAttribute<VertexEntity, Boolean> lockLabel;
    public static volatile SingularAttribute<VertexEntity, SymbolEntity> symbolEntity;
    public static volatile SingularAttribute<VertexEntity, Integer> x;
    public static volatile SingularAttribute<VertexEntity, Integer> width;
    public static volatile SingularAttribute<VertexEntity, Integer> y;
    public static volatile SingularAttribute<VertexEntity, Float> transformHue;
    public static volatile SingularAttribute<VertexEntity, Boolean> owningDataObject;
    public static volatile CollectionAttribute<VertexEntity, VertexPropertyEntity> properties;
    /**
     * Joining through boundsEntities reaches the per-language label rectangles, whose join
     * BoundsEntity owns.
     */
    public static volatile CollectionAttribute<VertexEntity, BoundsEntity> boundsEntities;
    
}
