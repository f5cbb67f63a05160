/*
 * Holds the persisted layout and styling of one placed symbol in a chart model: its bounds, label
 * font and colour, label and proportion flags, colour transforms, and links to the model, layer
 * and symbol. Each of those three lazy relations also has a read-only ID column mapped onto the
 * same foreign key, so the ID can be read without loading the related row. Per-language label
 * bounds live in child BoundsEntity rows saved with the vertex, and connected edges are reached
 * through inputs and outputs. The helpers at the end convert between the stored columns and AWT
 * Font and Rectangle values.
 */
package se.pelrabex.mt.web.beans.entities;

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
import java.util.UUID;

import se.pelrabex.mt.web.beans.EmptyString;

/**
 * An entity representing a vertex of a chart model.
 */
@Entity
@Table(name = "vertex")
public class VertexEntity implements Serializable, HistoryEnabled {

    /**
     * Drawn from the VERTEX row of the shared id_gen table.
     */
    @Id
    @Column(name = "id")
    @TableGenerator(name = "Vertex", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id", pkColumnValue = "VERTEX", initialValue = 0)
    @GeneratedValue(generator = "Vertex")
    private long id;

    @Column(name = "uuid")
    private String uuid;

    /*
     * Vertex information
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_symbol")
    private SymbolEntity symbolEntity;
    /**
     * A read-only mirror of fk_symbol, written only through symbolEntity, so it shows the stored
     * value rather than unsaved changes to symbolEntity.
     */
    @Column(name = "fk_symbol", insertable = false, updatable = false)
    private Long symbolID;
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
     * Holds an AWT Font style constant, such as Font.PLAIN (0) or Font.BOLD | Font.ITALIC (3), as
     * written by setFont.
     */
    @Column(name = "txt_style")
    private int labelTextStyle;
    @Column(name = "txt_size")
    private int labelTextSize;
    /**
     * A packed ARGB int as produced by Color.getRGB; the constructor default, Color.BLACK, gives
     * 0xFF000000.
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
     * The transform values use boxed types so their columns can hold null.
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
    /*
     * With whom we have relation
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_model")
    private ChartModelEntity modelEntity;
    /**
     * modelID and layerID are read-only mirrors of fk_model and fk_layer, written only through
     * modelEntity and layer.
     */
    @Column(name = "fk_model", insertable = false, updatable = false)
    private Long modelID;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_layer")
    private LayerEntity layer;
    @Column(name = "fk_layer", insertable = false, updatable = false)
    private Long layerID;

    /*
     * Label bounds and connected edges
     */
    @OneToMany(mappedBy = "vertexEntity", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    private Collection<BoundsEntity> boundsEntitites = new ArrayList<BoundsEntity>();
    /**
     * Holds the edges whose toVertexEntity is this vertex, and outputs holds those whose
     * fromVertexEntity is. Neither declares a cascade, so edges are saved and removed on their
     * own, not with the vertex.
     */
    @OneToMany(mappedBy = "toVertexEntity")
    private Collection<EdgeEntity> inputs = new ArrayList<EdgeEntity>();
    @OneToMany(mappedBy = "fromVertexEntity")
    private Collection<EdgeEntity> outputs = new ArrayList<EdgeEntity>();

    @Column(name = "history_path")
    private String historyPath;
    /**
     * Starts true, so a newly built vertex reports isHistoryEdited as true.
     */
    @Column(name = "history_edited")
    private boolean historyEdited = true;

    /**
     * The defaults give a usable label style before any style is chosen: Arial, plain, size 11,
     * black. The provider also calls this constructor when loading, and the loaded column values
     * then replace these defaults and the random UUID.
     */
    public VertexEntity() {
        uuid = UUID.randomUUID().toString();

        labelTextFont = "Arial";
        labelTextStyle = Font.PLAIN;
        labelTextColor = Color.BLACK.getRGB();
        labelTextSize = 11;
    }

    /**
     * Sets only model and symbol; layer, label bounds and id stay unset until they are assigned or
     * persisted.
     */
    public VertexEntity(ChartModelEntity model, SymbolEntity symbol) {
        this();
        this.modelEntity = model;
        this.symbolEntity = symbol;
    }

    /**
     * Label bounds children, looked up per language by findBounds; cascade ALL saves and removes
     * them with the vertex, and each child is linked through its vertexEntity field.
     */
    public Collection<BoundsEntity> getBoundsEntitites() {
        return boundsEntitites;
    }

    public void setBoundsEntitites(Collection<BoundsEntity> boundsEntitites) {
        this.boundsEntitites = boundsEntitites;
    }

    public boolean isBreakDownSymbol() {
        return breakDownSymbol;
    }

    public void setBreakDownSymbol(boolean breakDownSymbol) {
        this.breakDownSymbol = breakDownSymbol;
    }

    public boolean isCenterLabel() {
        return centerLabel;
    }

    /**
     * Turning centring on also clears lockLabel, but turning it off leaves lockLabel unchanged. A
     * later setLockLabel(true) can still set both flags.
     */
    public void setCenterLabel(boolean centerLabel) {
        this.centerLabel = centerLabel;
        if (centerLabel) {
            setLockLabel(false);
        }
    }

    public boolean isElidable() {
        return elidable;
    }

    public void setElidable(boolean elidable) {
        this.elidable = elidable;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getBorder() {
        return border;
    }

    public void setBorder(String border) {
        this.border = border;
    }

    @Override
    public boolean isHistoryEdited() {
        return historyEdited;
    }

    @Override
    public void setHistoryEdited(boolean historyEdited) {
        this.historyEdited = historyEdited;
    }

    @Override
    public String getHistoryPath() {
        return historyPath;
    }

    @Override
    public void setHistoryPath(String historyPath) {
        this.historyPath = historyPath;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public int getLabelTextColor() {
        return labelTextColor;
    }

    public void setLabelTextColor(int labelTextColor) {
        this.labelTextColor = labelTextColor;
    }

    public String getLabelTextFont() {
        return EmptyString.value(labelTextFont);
    }

    public void setLabelTextFont(String labelTextFont) {
        this.labelTextFont = labelTextFont;
    }

    public int getLabelTextSize() {
        return labelTextSize;
    }

    public void setLabelTextSize(int labelTextSize) {
        this.labelTextSize = labelTextSize;
    }

    public int getLabelTextStyle() {
        return labelTextStyle;
    }

    public void setLabelTextStyle(int labelTextStyle) {
        this.labelTextStyle = labelTextStyle;
    }

    public LayerEntity getLayer() {
        return layer;
    }

    public void setLayer(LayerEntity layer) {
        this.layer = layer;
    }

    public boolean isLockLabel() {
        return lockLabel;
    }

    public void setLockLabel(boolean lockLabel) {
        this.lockLabel = lockLabel;
    }

    public boolean isLockProportions() {
        return lockProportions;
    }

    public void setLockProportions(boolean lockProportions) {
        this.lockProportions = lockProportions;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isManualLabelColor() {
        return manualLabelColor;
    }

    public void setManualLabelColor(boolean manualLabelColor) {
        this.manualLabelColor = manualLabelColor;
    }

    public ChartModelEntity getModelEntity() {
        return modelEntity;
    }

    public void setModelEntity(ChartModelEntity modelEntity) {
        this.modelEntity = modelEntity;
    }

    public boolean isOwningDataObject() {
        return owningDataObject;
    }

    public void setOwningDataObject(boolean owningDataObject) {
        this.owningDataObject = owningDataObject;
    }

    public boolean isShowLabel() {
        return showLabel;
    }

    public void setShowLabel(boolean showLabel) {
        this.showLabel = showLabel;
    }

    public float getSizeRatio() {
        return sizeRatio;
    }

    public void setSizeRatio(float sizeRatio) {
        this.sizeRatio = sizeRatio;
    }

    public SymbolEntity getSymbolEntity() {
        return symbolEntity;
    }

    public void setSymbolEntity(SymbolEntity symbolEntity) {
        this.symbolEntity = symbolEntity;
    }

    public Float getTransformBr() {
        return transformBr;
    }

    public void setTransformBr(Float transformBr) {
        this.transformBr = transformBr;
    }

    public Float getTransformHue() {
        return transformHue;
    }

    public void setTransformHue(Float transformHue) {
        this.transformHue = transformHue;
    }

    public Integer getTransformRGB() {
        return transformRGB;
    }

    public void setTransformRGB(Integer transformRGB) {
        this.transformRGB = transformRGB;
    }

    public Float getTransformSat() {
        return transformSat;
    }

    public void setTransformSat(Float transformSat) {
        this.transformSat = transformSat;
    }

    /**
     * Returns the uuid through EmptyString.value, while equals and hashCode compare the raw field.
     */
    public String getUuid() {
        return EmptyString.value(uuid);
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getzOrder() {
        return zOrder;
    }

    public void setzOrder(int zOrder) {
        this.zOrder = zOrder;
    }

    public Collection<EdgeEntity> getInputs() {
        return inputs;
    }

    public void setInputs(Collection<EdgeEntity> inputs) {
        this.inputs = inputs;
    }

    public Collection<EdgeEntity> getOutputs() {
        return outputs;
    }

    public void setOutputs(Collection<EdgeEntity> outputs) {
        this.outputs = outputs;
    }

    /**
     * Equal when id and uuid both match, with uuid compared null-safely; comparing getClass keeps
     * a subclass instance from matching this class.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final VertexEntity other = (VertexEntity) obj;
        if (this.id != other.id) {
            return false;
        }
        if ((this.uuid == null) ? (other.uuid != null) : !this.uuid.equals(other.uuid)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // For example, id 5 with a null uuid gives 47*7+5 = 334, and then 47*334 = 15698.
        hash = 47 * hash + (int) (this.id ^ (this.id >>> 32));
        hash = 47 * hash + (this.uuid != null ? this.uuid.hashCode() : 0);
        return hash;
    }

    /*
     * Additional helpers
     */
    public Font getFont() {
        // Builds a new Font from the three label columns through their getters; for example,
        // stored values Arial, 1 and 14 give a bold 14-point Arial.
        return new Font(getLabelTextFont(), getLabelTextStyle(), getLabelTextSize());
    }

    /**
     * Splits the font into name, style and size columns only, so no other font attribute is kept.
     * For new Font("Arial", Font.BOLD, 14), this stores Arial, 1 and 14.
     */
    public void setFont(Font font) {
        setLabelTextFont(font.getName());
        setLabelTextStyle(font.getStyle());
        setLabelTextSize(font.getSize());
    }

    /**
     * Finds this vertex's BoundsEntity for the language, matched by equals on its language entity,
     * and returns that child's bounds.
     */
    public Rectangle getLabelBounds(LanguageEntity lang) {
        return findBounds(lang).getBounds();
    }

    public void setBoundsWithoutAffectingLabel(Rectangle bounds) {
        setBoundsWithoutAffectingLabel(bounds.x, bounds.y, bounds.width, bounds.height);
    }

    /**
     * Writes only the four bounds columns; the per-language label bounds in boundsEntitites keep
     * their values. A Rectangle(10, 20, 100, 50) passed to the overload above sets x 10, y 20,
     * width 100 and height 50.
     */
    public void setBoundsWithoutAffectingLabel(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Returns a new Rectangle on each call, so changing it does not move the vertex; new bounds
     * are stored through setBoundsWithoutAffectingLabel.
     */
    public Rectangle getBounds() {
        return new Rectangle(getX(), getY(), getWidth(), getHeight());
    }

    /**
     * A linear scan over the label bounds that returns the first child whose language equals lang,
     * or null when none matches.
     */
    private BoundsEntity findBounds(LanguageEntity lang) {
        for (BoundsEntity b : getBoundsEntitites()) {
            if (b.getLanguageEntity().equals(lang)) {
                return b;
            }
        }

        return null;
    }
}
