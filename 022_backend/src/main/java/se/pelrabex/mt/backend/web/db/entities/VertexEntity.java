/*
 * Persists one placed vertex of a chart model in the vertex table: its symbol, model and layer
 * links, its own bounds, label font and colour, display flags and colour transform values.
 * Per-language label rectangles live in child BoundsEntity rows, which getLabelBounds searches by
 * language. setBoundsWithoutAffectingLabel and getBounds touch only the vertex's own four bound
 * columns. Edges point at the vertex from both ends and plugin properties hang off it, but only
 * the bounds children cascade with it. Each of the three foreign keys also appears as a read-only
 * Long mirror that is filled only when the row is read.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.persistence.annotations.BatchFetch;
import org.eclipse.persistence.annotations.BatchFetchType;

import se.pelrabex.mt.backend.web.utils.EmptyString;

/**
 * An instance of a symbol, an end point of edges in a chart model.
 */
@Entity
@Table(name = "vertex")
public class VertexEntity implements Serializable, HistoryEnabled
{
    /**
     * Ids are drawn from the id_gen row keyed VERTEX and stay null until the entity is persisted,
     * which equals and hashCode both depend on.
     */
    @Id
    @Column(name = "id")
    @TableGenerator(name = "Vertex", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id", pkColumnValue = "VERTEX", initialValue = 0)
    @GeneratedValue(generator = "Vertex")
    private Long id;

    /**
     * Set to a random UUID by the no-arg constructor, which the two-argument constructor chains
     * to.
     */
    @Column(name = "uuid")
    private String uuid;

    /**
     * EclipseLink's IN batch fetch loads the symbols of many vertices read together with one query
     * that lists their keys, instead of one query per vertex.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @BatchFetch(BatchFetchType.IN)
    @JoinColumn(name = "fk_symbol")
    private SymbolEntity symbolEntity;
    
    /**
     * Read-only mirror of fk_symbol; setSymbolEntity does not update it, so it reflects only the
     * row as last read.
     */
    @Column(name = "fk_symbol", insertable = false, updatable = false)
    private Long symbolID;

    /**
     * x, y, width and height form the vertex's own rectangle; label rectangles are kept per
     * language in boundsEntities.
     */
    @Column(name = "bounds_x")
    private int x;

    @Column(name = "bounds_y")
    private int y;

    @Column(name = "bounds_width")
    private int width;

    @Column(name = "bounds_height")
    private int height;

    @Column(name = "txt_font")
    private String labelTextFont;

    /**
     * Holds a java.awt.Font style value, so the constructor's 0 is Font.PLAIN.
     */
    @Column(name = "txt_style")
    private int labelTextStyle;

    @Column(name = "txt_size")
    private int labelTextSize;

    /**
     * Packed ARGB value as returned by Color.getRGB; the default black is stored as -16777216,
     * that is 0xFF000000.
     */
    @Column(name = "txt_color")
    private int labelTextColor;

    @Column(name = "do_owner")
    private boolean owningDataObject;

    @Column(name = "z_order")
    private int zOrder;

    @Column(name = "is_breakdown_symbol")
    private boolean breakDownSymbol = false;

    @Column(name = "image_name")
    private String imageName;

    @Column(name = "show_label")
    private boolean showLabel = true;

    @Column(name = "lock_label")
    private boolean lockLabel = false;

    @Column(name = "center_label")
    private boolean centerLabel = false;
    
    @Column(name = "manual_label_color")
    private boolean manualLabelColor = false;
    
    @Column(name = "lock_proportions")
    private boolean lockProportions = false;
    
    @Column(name = "size_ratio")
    private float sizeRatio = 1.0f;
    
    /**
     * The transform values use wrapper types, so a missing transform can be stored as SQL NULL
     * rather than as zero.
     */
    @Column(name = "transform_rgb")
    private Integer transformRGB;
    
    @Column(name = "transform_hue")
    private Float transformHue;
    
    @Column(name = "transform_sat")
    private Float transformSat;

    @Column(name = "transform_br")
    private Float transformBr;

    @Column(name = "elidable")
    private boolean elidable;
    
    @Column(name = "locked")
    private boolean locked;

    @Column(name = "border")
    private String border;
    
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_model")
    private ChartModelEntity modelEntity;
    
    /**
     * Read-only mirror of fk_model; setModelEntity does not change it.
     */
    @Column(name = "fk_model", insertable = false, updatable = false)
    private Long modelID;
    
    @ManyToOne(fetch = FetchType.LAZY)
    @BatchFetch(BatchFetchType.IN)
    @JoinColumn(name = "fk_layer")
    private LayerEntity layer;

    /**
     * Read-only mirror of fk_layer, set only when the row is read.
     */
    @Column(name = "fk_layer", insertable = false, updatable = false)
    private Long layerID;

    /**
     * Every operation cascades to the label bounds, so persisting, merging or removing a vertex
     * does the same to each BoundsEntity in this list. BoundsEntity owns the join through its
     * vertexEntity field, so a child added here must also point back at this vertex for its key to
     * be written.
     */
    @OneToMany(mappedBy = "vertexEntity", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    private Collection<BoundsEntity> boundsEntities = new ArrayList<>();
    
    /**
     * Edges whose toVertexEntity is this vertex; there is no cascade, so edges are saved and
     * removed on their own.
     */
    @OneToMany(mappedBy = "toVertexEntity")
    private Collection<EdgeEntity> inputs = new ArrayList<>();

    /**
     * Edges leaving this vertex, matched on fromVertexEntity, also without cascade.
     */
    @OneToMany(mappedBy = "fromVertexEntity")
    private Collection<EdgeEntity> outputs = new ArrayList<>();

    /**
     * Properties are not cascaded; each VertexPropertyEntity must be persisted by itself.
     */
    @OneToMany(mappedBy = "vertexEntity")
    private Collection<VertexPropertyEntity> properties = new ArrayList<>();

    @Column(name = "history_path")
    private String historyPath;

    /**
     * New vertices start marked as edited.
     */
    @Column(name = "history_edited")
    private boolean historyEdited = true;
    
    /**
     * Sets the label defaults: Arial, plain style, size 11, black.
     */
    public VertexEntity()
    {
        this.uuid = UUID.randomUUID().toString();
        this.labelTextFont = "Arial";
        this.labelTextStyle = 0;
        this.labelTextColor = Color.BLACK.getRGB();
        this.labelTextSize = 11;
    }

    /**
     * This constructor does not fill symbolID or modelID; those mirrors come only from a read row.
     */
    public VertexEntity(ChartModelEntity model, SymbolEntity symbol)
    {
        this();
        this.modelEntity = model;
        this.symbolEntity = symbol;
    }

    public Collection<BoundsEntity> getBoundsEntities()
    {
        return boundsEntities;
    }

    public void setBoundsEntities(Collection<BoundsEntity> boundsEntitites)
    {
        this.boundsEntities = boundsEntitites;
    }

    public boolean isBreakDownSymbol()
    {
        return breakDownSymbol;
    }

    public void setBreakDownSymbol(boolean breakDownSymbol)
    {
        this.breakDownSymbol = breakDownSymbol;
    }

    public boolean isCenterLabel()
    {
        return centerLabel;
    }

    /**
     * Turning centering on also clears lockLabel, while turning it off leaves lockLabel as it was.
     * setLockLabel does not clear centerLabel, so only this setter keeps the two apart.
     */
    public void setCenterLabel(boolean centerLabel)
    {
        this.centerLabel = centerLabel;
        if(centerLabel)
            setLockLabel(false);
    }

    public boolean isElidable()
    {
        return elidable;
    }

    public void setElidable(boolean elidable)
    {
        this.elidable = elidable;
    }

    public int getHeight()
    {
        return height;
    }

    public void setHeight(int height)
    {
        this.height = height;
    }

    public String getBorder()
    {
        return border;
    }

    public void setBorder(String border)
    {
        this.border = border;
    }

    @Override
    public boolean isHistoryEdited()
    {
        return this.historyEdited;
    }

    @Override
    public void setHistoryEdited(boolean historyEdited)
    {
        this.historyEdited = historyEdited;
    }

    @Override
    public String getHistoryPath()
    {
        return this.historyPath;
    }

    @Override
    public void setHistoryPath(String historyPath)
    {
        this.historyPath = historyPath;
    }

    public Long getId()
    {
        return id;
    }

    public void setId(Long id)
    {
        this.id = id;
    }

    public String getImageName()
    {
        return imageName;
    }

    public void setImageName(String imageName)
    {
        this.imageName = imageName;
    }

    public int getLabelTextColor()
    {
        return labelTextColor;
    }

    public void setLabelTextColor(int labelTextColor)
    {
        this.labelTextColor = labelTextColor;
    }

    public String getLabelTextFont()
    {
        return EmptyString.value(labelTextFont);
    }

    public void setLabelTextFont(String labelTextFont)
    {
        this.labelTextFont = labelTextFont;
    }

    public int getLabelTextSize()
    {
        return labelTextSize;
    }

    public void setLabelTextSize(int labelTextSize)
    {
        this.labelTextSize = labelTextSize;
    }

    public int getLabelTextStyle()
    {
        return labelTextStyle;
    }

    public void setLabelTextStyle(int labelTextStyle)
    {
        this.labelTextStyle = labelTextStyle;
    }

    public LayerEntity getLayer()
    {
        return layer;
    }

    public void setLayer(LayerEntity layer)
    {
        this.layer = layer;
    }

    public boolean isLockLabel()
    {
        return lockLabel;
    }

    public void setLockLabel(boolean lockLabel)
    {
        this.lockLabel = lockLabel;
    }

    public boolean isLockProportions()
    {
        return lockProportions;
    }

    public void setLockProportions(boolean lockProportions)
    {
        this.lockProportions = lockProportions;
    }

    public boolean isLocked()
    {
        return locked;
    }

    public void setLocked(boolean locked)
    {
        this.locked = locked;
    }

    public boolean isManualLabelColor()
    {
        return manualLabelColor;
    }

    public void setManualLabelColor(boolean manualLabelColor)
    {
        this.manualLabelColor = manualLabelColor;
    }

    public ChartModelEntity getModelEntity()
    {
        return modelEntity;
    }

    public void setModelEntity(ChartModelEntity modelEntity)
    {
        this.modelEntity = modelEntity;
    }

    public boolean isOwningDataObject()
    {
        return owningDataObject;
    }

    public void setOwningDataObject(boolean owningDataObject)
    {
        this.owningDataObject = owningDataObject;
    }

    public boolean isShowLabel()
    {
        return showLabel;
    }

    public void setShowLabel(boolean showLabel)
    {
        this.showLabel = showLabel;
    }

    public float getSizeRatio()
    {
    	return this.sizeRatio;
    }
    
    public void setSizeRatio(float sizeRatio)
    {
    	this.sizeRatio = sizeRatio;
    }
    
    public SymbolEntity getSymbolEntity()
    {
        return symbolEntity;
    }

    /**
     * Returns the mirrored key column, not symbolEntity.getId(), so it can differ from the symbol
     * set in memory.
     */
    public Long getSymbolID()
    {
        return symbolID;
    }

    public void setSymbolEntity(SymbolEntity symbolEntity)
    {
        this.symbolEntity = symbolEntity;
    }

    public Float getTransformBr()
    {
        return transformBr;
    }

    public void setTransformBr(Float transformBr)
    {
        this.transformBr = transformBr;
    }

    public Float getTransformHue()
    {
        return transformHue;
    }

    public void setTransformHue(Float transformHue)
    {
        this.transformHue = transformHue;
    }

    public Integer getTransformRGB()
    {
        return transformRGB;
    }

    public void setTransformRGB(Integer transformRGB)
    {
        this.transformRGB = transformRGB;
    }

    public Float getTransformSat()
    {
        return transformSat;
    }

    public void setTransformSat(Float transformSat)
    {
        this.transformSat = transformSat;
    }

    public String getUuid()
    {
        return EmptyString.value(uuid);
    }

    public void setUuid(String uuid)
    {
        this.uuid = uuid;
    }

    public int getWidth()
    {
        return width;
    }

    public void setWidth(int width)
    {
        this.width = width;
    }

    public int getX()
    {
        return x;
    }

    public void setX(int x)
    {
        this.x = x;
    }

    public int getY()
    {
        return y;
    }

    public void setY(int y)
    {
        this.y = y;
    }

    public int getzOrder()
    {
        return zOrder;
    }

    public void setzOrder(int zOrder)
    {
        this.zOrder = zOrder;
    }

    public Collection<EdgeEntity> getInputs()
    {
        return inputs;
    }

    public void setInputs(Collection<EdgeEntity> inputs)
    {
        this.inputs = inputs;
    }

    public Collection<EdgeEntity> getOutputs()
    {
        return outputs;
    }

    public void setOutputs(Collection<EdgeEntity> outputs)
    {
        this.outputs = outputs;
    }

    public Collection<VertexPropertyEntity> getProperties()
    {
        return properties;
    }

    public void setProperties(Collection<VertexPropertyEntity> properties)
    {
        this.properties = properties;
    }

    /**
     * Two vertices are equal only when both id and uuid match, so two unsaved vertices with null
     * ids compare by uuid alone.
     */
    @Override
    public boolean equals(Object obj)
    {
        if(obj == null)
            return false;
        if(getClass() != obj.getClass())
            return false;
        final VertexEntity other = (VertexEntity)obj;
        if(!Objects.equals(this.id, other.id))
            return false;
        return Objects.equals(this.uuid, other.uuid);
    }

    /**
     * Uses the same two fields as equals, so equal vertices get equal hashes; with both null, 47 *
     * 7 gives 329, then 47 * 329 gives 15463.
     */
    @Override
    public int hashCode()
    {
        int hash = 7;
        hash = 47 * hash + (this.id != null ? this.id.hashCode() : 0);
        hash = 47 * hash + (this.uuid != null ? this.uuid.hashCode() : 0);
        return hash;
    }

    /**
     * Builds a new Font on each call from the three stored label fields; changing the returned
     * Font does not write back, so use setFont for that.
     */
    public Font getFont()
    {
        return new Font(getLabelTextFont(), getLabelTextStyle(), getLabelTextSize());
    }

    /**
     * Copies name, style and size from font, which must not be null; the label colour is not part
     * of a Font and stays as it is.
     */
    public void setFont(Font font)
    {
        setLabelTextFont(font.getName());
        setLabelTextStyle(font.getStyle());
        setLabelTextSize(font.getSize());
    }
    
    /**
     * Returns null when no BoundsEntity matches lang; reading boundsEntities may trigger its lazy
     * load.
     */
    public Rectangle getLabelBounds(LanguageEntity lang)
    {
        BoundsEntity bounds = findBounds(lang);
        if(bounds == null)
            return null;
        return bounds.getBounds();
    }

    /**
     * bounds must not be null; its four values are copied, and the per-language label bounds in
     * boundsEntities are left as they are.
     */
    public void setBoundsWithoutAffectingLabel(Rectangle bounds)
    {
        setBoundsWithoutAffectingLabel(bounds.x, bounds.y, bounds.width,
                bounds.height);
    }

    public void setBoundsWithoutAffectingLabel(int x, int y, int width,
            int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Returns a fresh Rectangle, so changing it does not move the vertex;
     * setBoundsWithoutAffectingLabel stores new bounds.
     */
    public Rectangle getBounds()
    {
        return new Rectangle(getX(), getY(), getWidth(), getHeight());
    }
    
    /**
     * Linear scan that returns the first BoundsEntity whose language equals lang by
     * LanguageEntity.equals; equals is called on each child's language, so none may be null.
     */
    private BoundsEntity findBounds(LanguageEntity lang)
    {
        for(BoundsEntity b : getBoundsEntities())
        {
            if(b.getLanguageEntity().equals(lang))
            {
                return b;
            }
        }
        return null;
    }
}
