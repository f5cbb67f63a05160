/*
 * Maps one connector between two VertexEntity nodes of a ChartModelEntity to the edge table, with
 * its router id, label styling, z order and stroke. Bend points are kept in a single points column
 * as a comma-separated x,y list, which parsePoints and formatPoints convert on every get and set.
 * Per-language titles live in languages and label rectangles in boundsEntities, and free-form
 * strings keyed by uuid live in userDataEntities. The lookup helpers scan these lists linearly;
 * setUserData and getLabelBounds add a child when nothing matches. Named queries select edges by
 * id, model or snapshot, and find edges touching a symbol.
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
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

import org.eclipse.persistence.annotations.BatchFetch;
import org.eclipse.persistence.annotations.BatchFetchType;

import se.pelrabex.mt.web.beans.EmptyString;

@Entity
@Table(name = "edge")
@NamedQueries({
    // relationsInSnapshot binds :symbolID twice and matches when either end vertex has that
    // symbolID. DISTINCT returns each edge id once.
    @NamedQuery(name = "EdgeService.edgesByIds",
            query = "SELECT e FROM EdgeEntity e WHERE e.id IN :idList"),
    @NamedQuery(name = "ModelService.edgeIds",
            query = "SELECT e.id FROM EdgeEntity e WHERE e.modelID = :modelID"),
    @NamedQuery(name = "ModelService.edgesInModels",
            query = "SELECT e FROM EdgeEntity e WHERE e.modelID IN :idList"),
    @NamedQuery(name = "ModelService.edgesInSnapshot",
            query = "SELECT e FROM EdgeEntity e JOIN e.modelEntity m JOIN m.snapshots sn WHERE sn.id = "
                    + ":snapshotID"),
    @NamedQuery(name = "SymbolService.relationsInSnapshot",
            query = "SELECT DISTINCT e.id FROM EdgeEntity e JOIN e.modelEntity m JOIN m.snapshots sn JOIN "
                    + "e.fromVertexEntity f JOIN e.toVertexEntity t WHERE sn.id = :snapshotID AND "
                    + "(f.symbolID = :symbolID OR t.symbolID = :symbolID)")
})
public class EdgeEntity implements Serializable, HistoryEnabled {

	// These strings are stored in router_id. ROUTER_DEFAULT is the value a new edge starts with.
	public static final String ROUTER_DEFAULT = "se.pelrabex.mt.router.def.router";

	public static final String ROUTER_CENTER_CENTER = "net.steamingbeans.ccedgerouter.router";

	public static final String ROUTER_SWIMLANE = "swimlane.router";

	// Ids come from the row EDGE in id_gen and stay null until persist.
	@Id
	@Column(name = "id")
	@TableGenerator(name = "Edge", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id", pkColumnValue = "EDGE", initialValue = 0)
	@GeneratedValue(generator = "Edge")
	private Long id;

	@Column(name = "router_id")
	private String routerID = ROUTER_DEFAULT;

	@Column(name = "uuid")
	private String uuid;

	// With EclipseLink batch fetching of type IN, once a set of edges is loaded, their vertices
	// are read with one IN query over the collected keys instead of one query per edge. The link
	// is still loaded lazily.
	@ManyToOne(fetch = FetchType.LAZY)
	@BatchFetch(BatchFetchType.IN)
	@JoinColumn(name = "from_vertex")
	private VertexEntity fromVertexEntity;

	// This is a read-only copy of from_vertex. setFromVertexEntity does not change it in memory.
	@Column(name = "from_vertex", insertable = false, updatable = false)
	private Long fromVertexID;

	@ManyToOne(fetch = FetchType.LAZY)
	@BatchFetch(BatchFetchType.IN)
	@JoinColumn(name = "to_vertex")
	private VertexEntity toVertexEntity;

	// Same read-only rule for to_vertex.
	@Column(name = "to_vertex", insertable = false, updatable = false)
	private Long toVertexID;

	// Holds the control points as x1,y1,x2,y2 text. It is null or empty when there are none.
	@Column(name = "points")
	private String points;

	// With cascade ALL, entries that setUserData adds are persisted with the edge.
	@OneToMany(mappedBy = "edgeEntity", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
	private List<EdgeUserDataEntity> userDataEntities = new ArrayList<>();

	@Column(name = "edge_type")
	private String edgeType;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "fk_model")
	private ChartModelEntity modelEntity;

	@Column(name = "fk_model", insertable = false, updatable = false)
	private Long modelID;

	@Column(name = "txt_font")
	private String labelTextFont;

	// The style is a java.awt.Font style int, PLAIN by default, and getFont passes it straight to
	// Font.
	@Column(name = "txt_style")
	private int labelTextStyle;

	@Column(name = "txt_size")
	private int labelTextSize;

	// Holds a packed ARGB int. The default, Color.BLACK.getRGB(), is 0xFF000000, which is
	// -16777216 as an int.
	@Column(name = "txt_color")
	private int labelTextColor;

	@Column(name = "manual_label_color")
	private boolean manualLabelColor = false;

	@Column(name = "z_order")
	private int zOrder;

	@Column(name = "history_path")
	private String historyPath;

	@Column(name = "history_edited")
	private boolean historyEdited = true;

	// getLabelBounds may add entries here, and the cascade then persists them with the edge.
	@OneToMany(mappedBy = "edgeEntity", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
	private Collection<BoundsEntity> boundsEntities = new ArrayList<>();

	@OneToMany(mappedBy = "edgeEntity", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
	private Collection<EdgeLanguageEntity> languages = new ArrayList<>();

	// Has no cascade and is batch-fetched with IN like the vertex links.
	@OneToMany(mappedBy = "edgeEntity")
	@BatchFetch(BatchFetchType.IN)
	private Collection<BreakDownEntity> breakdowns = new ArrayList<>();

	@Column(name = "hide_arrows")
	private boolean hideArrows = false;

	@Column(name = "rotate_label")
	private boolean rotateLabel = false;

	@Column(name = "stroke")
	private String stroke;

	// Sets label defaults: Arial, plain, size 11, black. JPA uses this constructor when loading
	// and then overwrites the defaults and the random uuid with column values.
	public EdgeEntity() {
		uuid = UUID.randomUUID().toString();
		labelTextFont = "Arial";
		labelTextStyle = Font.PLAIN;
		labelTextColor = Color.BLACK.getRGB();
		labelTextSize = 11;
	}

	// Sets only the fields of this edge; the model and vertices are not told about it here.
	public EdgeEntity(ChartModelEntity model, VertexEntity from, VertexEntity to, String type) {
		this();
		this.modelEntity = model;
		this.edgeType = type;
		this.fromVertexEntity = from;
		this.toVertexEntity = to;
	}

	public boolean isRotateLabel() {
		return rotateLabel;
	}

	public void setRotateLabel(boolean rotate) {
		this.rotateLabel = rotate;
	}

	/**
	 * returns all bounds
	 */
	public Collection<BoundsEntity> getBoundsEntities() {
		return boundsEntities;
	}

	public void setBoundsEntities(Collection<BoundsEntity> boundsEntitites) {
		this.boundsEntities = boundsEntitites;
	}

	/**
	 * transforms ',' separated string in format x1,y1,x2,y2,... back to List of points
	 */
	public List<Point> getControlPoints() {
		return parsePoints(points);
	}

	public void setControlPoints(List<Point> controlPoints) {
		this.points = formatPoints(controlPoints);
	}

	// Matches one or more pairs of signed integers separated by commas, with no spaces. "1,2,-3,4"
	// passes; "1,2,3" and "1, 2" fail.
	private static final Pattern POINTS_PATTERN = Pattern.compile("(-?\\d+,-?\\d+)(,-?\\d+,-?\\d+)*");

	/**
	 * parse points in format x1,y1,x2,y2...
	 *
	 * @param points str
	 * @return unmodifiable list
	 */
	public static List<Point> parsePoints(String points) {
		// Null and empty input both give an immutable empty list rather than an exception.
		if (points == null) {
			return Collections.EMPTY_LIST;
		}
		if (points.isEmpty()) {
			return Collections.EMPTY_LIST;
		}
		// Because the pattern has already checked the input, the token count is even and coords[i
		// + 1] always exists.
		if (!POINTS_PATTERN.matcher(points).matches()) {
			throw new IllegalArgumentException("invalid list of points: '" + points + "'");
		}
		List<Point> result = new ArrayList<>();
		String[] coords = points.split(",");
		// For example, "10,20,-5,7" splits into four tokens and yields (10,20) and then (-5,7).
		// Digits beyond int range pass the pattern but make parseInt throw NumberFormatException.
		for (int i = 0; i < coords.length; i += 2) {
			int x = Integer.parseInt(coords[i]);
			int y = Integer.parseInt(coords[i + 1]);
			result.add(new Point(x, y));
		}
		return Collections.unmodifiableList(result);
	}

	/**
	 * transforms List of points to ',' separated string
	 */
	public static String formatPoints(List<Point> points) {
		// A null list becomes a null column, and an empty list becomes an empty string.
		// parsePoints reads both back as an empty list.
		if (points == null) {
			return null;
		}
		StringBuilder builder = new StringBuilder();
		// The flag puts a comma before every pair except the first, so [(1,2),(3,4)] becomes
		// "1,2,3,4". Any non-empty output matches POINTS_PATTERN, so a value written here always
		// parses back.
		boolean virgin = true;
		for (Point p : points) {
			if (!virgin) {
				builder.append(",");
			}
			builder.append(p.x).append(",").append(p.y);
			virgin = false;
		}
		return builder.toString();
	}

	public String getEdgeType() {
		return edgeType;
	}

	public void setEdgeType(String edgeType) {
		this.edgeType = edgeType;
	}

	public VertexEntity getFromVertexEntity() {
		return fromVertexEntity;
	}

	public void setFromVertexEntity(VertexEntity fromVertexEntity) {
		this.fromVertexEntity = fromVertexEntity;
	}

	public boolean isHideArrows() {
		return hideArrows;
	}

	public void setHideArrows(boolean hideArrows) {
		this.hideArrows = hideArrows;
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

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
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

	public Collection<EdgeLanguageEntity> getLanguages() {
		return languages;
	}

	public void setLanguages(Collection<EdgeLanguageEntity> languages) {
		this.languages = languages;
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

	public String getRouterID() {
		return EmptyString.value(routerID);
	}

	public void setRouterID(String routerID) {
		this.routerID = routerID;
	}

	public VertexEntity getToVertexEntity() {
		return toVertexEntity;
	}

	public void setToVertexEntity(VertexEntity toVertexEntity) {
		this.toVertexEntity = toVertexEntity;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public int getZOrder() {
		return zOrder;
	}

	public void setZOrder(int zOrder) {
		this.zOrder = zOrder;
	}

	public int getLabelTextStyle() {
		return labelTextStyle;
	}

	public void setLabelTextStyle(int labelTextStyle) {
		this.labelTextStyle = labelTextStyle;
	}

	public List<EdgeUserDataEntity> getUserDataEntities() {
		return userDataEntities;
	}

	public void setUserDataEntities(List<EdgeUserDataEntity> userDataEntities) {
		this.userDataEntities = userDataEntities;
	}

	public String getStroke() {
		return stroke;
	}

	public void setStroke(String stroke) {
		this.stroke = stroke;
	}

	public Collection<BreakDownEntity> getBreakdowns() {
		return breakdowns;
	}

	public void setBreakdowns(Collection<BreakDownEntity> breakdowns) {
		this.breakdowns = breakdowns;
	}

	// Needs the same runtime class and matching id and uuid. Unsaved edges with null ids are equal
	// only by uuid.
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final EdgeEntity other = (EdgeEntity) obj;
		if (!Objects.equals(this.id, other.id)) {
			return false;
		}
		return Objects.equals(this.uuid, other.uuid);
	}

	// With id and uuid null the hash is 59 * (59 * 7) = 24367. It changes when the id is
	// generated.
	@Override
	public int hashCode() {
		int hash = 7;
		hash = 59 * hash + (this.id != null ? this.id.hashCode() : 0);
		hash = 59 * hash + (this.uuid != null ? this.uuid.hashCode() : 0);
		return hash;
	}

	// Builds a new Font on each call from the stored name, style and size.
	public Font getFont() {
		return new Font(getLabelTextFont(), getLabelTextStyle(), getLabelTextSize());
	}

	// Returns the data of the first entry whose uuid equals the argument, or null. Each stored
	// entry needs a non-null uuid, because equals is called on it.
	public String getUserData(String uuid) {
		for (EdgeUserDataEntity userData : userDataEntities) {
			if (userData.getUuid().equals(uuid)) {
				return userData.getData();
			}
		}
		return null;
	}

	// Acts as an upsert: the first entry with a matching uuid is overwritten; otherwise a new
	// entry tied to this edge is appended and later persisted by the cascade.
	public void setUserData(String uuid, String content) {
		for (EdgeUserDataEntity userData : userDataEntities) {
			if (userData.getUuid().equals(uuid)) {
				userData.setData(content);
				return;
			}
		}
		userDataEntities.add(new EdgeUserDataEntity(this, uuid, content));
	}

	// Removes the first matching entry from the list and returns it, or returns null if none
	// matches. The mapping sets no orphan removal, so dropping it from the list does not by itself
	// delete its row.
	public EdgeUserDataEntity removeUserData(String uuid) {
		Iterator<EdgeUserDataEntity> it = userDataEntities.iterator();
		while (it.hasNext()) {
			EdgeUserDataEntity data = it.next();
			if (data.getUuid().equals(uuid)) {
				it.remove();
				return data;
			}
		}
		return null;
	}

	// Returns an empty string when no language matches, whereas getRawTitle returns null in that
	// case.
	public String getTitle(LanguageEntity lang) {
		for (EdgeLanguageEntity l : languages) {
			if (l.getLanguageEntity().equals(lang)) {
				return l.getTitle();
			}
		}
		return "";
	}

	// Returns null for a null language. A matching entry gives its raw title, or its title when
	// the raw title is null. No match gives null.
	public String getRawTitle(LanguageEntity lang) {
		if (lang == null) {
			return null;
		}
		for (EdgeLanguageEntity langEntry : getLanguages()) {
			if (langEntry.getLanguageEntity().equals(lang)) {
				String rawTitle = langEntry.getRawTitle();
				return rawTitle != null ? rawTitle : langEntry.getTitle();
			}
		}
		return null;
	}

	/**
	 * Get label bounds for a particular language, creating them if none exist yet.
	 */
	public Rectangle getLabelBounds(LanguageEntity lang) {
		return findBounds(lang).getBounds();
	}

	// The loop does not stop early, so when several entries share a language, the last one found
	// is used. A new entry is created only when none matches.
	private BoundsEntity findBounds(LanguageEntity lang) {
		BoundsEntity be = null;
		for (BoundsEntity b : getBoundsEntities()) {
			if (b.getLanguageEntity().equals(lang)) {
				be = b;
			}
		}
		if (be == null) {
			be = new BoundsEntity(this, lang);
			getBoundsEntities().add(be);
		}
		return be;
	}

}
