/*
 * Represents one edge of a model in the client-side store, backed by a ValueMap that mirrors the
 * server's EdgeEntity record. An edge is built either from a map the server sent or, for a new
 * edge, from defaults filled in locally. Most getters read that map, and many of them are guarded
 * by assertFull. Each setter writes the value into the map and also writes a copy into a pending
 * MTEdgeEdit, which getCurrentEdit creates lazily under editLock. prepareSave hands that pending
 * edit over and clears it, and the edit's save calls EdgeService and writes the returned IDs back;
 * edge edits can also absorb one another through merge. Removal goes through a separate
 * MTRemoveEdgeEdit, which is queued only while both end vertices remain.
 */
package se.pelrabex.mt.store;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.store.MTEdge;
import se.pelrabex.extensions.store.MTEdgeHeader;
import se.pelrabex.extensions.store.MTEdgePath;
import se.pelrabex.extensions.store.MTEdit;
import se.pelrabex.extensions.store.MTHistory;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLanguageHeader;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTVertexHeader;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.BulkOperationResult;
import se.pelrabex.mt.server.EdgeService;
import se.pelrabex.mt.server.LockException;
import se.pelrabex.mt.server.OutOfDateException;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.tools.hyphenation.HyphenationTree;
import se.pelrabex.mt.tools.text.TextPainter;
import se.pelrabex.mt.tools.xml.BorderParser;

/**
 * Besides queued edits, the edge can take part in bulk saves through getBulkSaveValueMap and
 * postBulkSave.
 */
public class MTEdgeImpl extends AbstractMTImpl
        implements MTEdge, BulkSaveable {
    /**
     * Header of the owning model. When set, getModelID and MTEdgeEdit.save use its ID instead of
     * the stored modelID. Only the new-edge constructor and setModel assign it, so an edge built
     * from a server map has it null until setModel is called.
     */
    private MTModelHeader model;
    /**
     * Working copy of the edge's fields. Reads go here, and every set* helper writes here first.
     * Whether it is full decides if vertices, history and the assertFull-guarded accessors are
     * available.
     */
    private ValueMap vm;
    /**
     * Pending edit gathering changes since the last prepareSave. Null means no change has been
     * recorded yet, and getCurrentEdit then creates one.
     */
    private MTEdgeEdit currentEdit;
    /**
     * Guards currentEdit and removed, so that handing off an edit in prepareSave does not
     * interleave with queueing or removal on another thread.
     */
    private final Object editLock = new Object();
    private MTVertexImpl from;
    private MTVertexImpl to;
    /**
     * Set by queueRemove and remove. The next prepareSave then sends a full snapshot with history
     * and resets it to false.
     */
    private boolean removed;
    private MTEdgePathImpl edgePath;
    private MTHistory history;
    /**
     * Model type passed on to the vertex wrappers and to edges built by expand.
     */
    private final ModelType containedIn;
    /**
     * Border color and stroke are kept as parsed objects and serialized together into the single
     * "stroke" string whenever either one changes.
     */
    protected Color strokeColor;
    protected BasicStroke stroke;
    
    /**
     * Wraps a map received from the server. It rejects any entity other than EdgeEntity and any
     * map lacking a last seen date. A missing languageMap is replaced by an empty one so that
     * getLangMap does not throw later.
     */
    MTEdgeImpl(MTStoreImpl store, ValueMap vm, ModelType containedIn) {
    	super(store);
    	this.containedIn = containedIn;
        removed = false;
        this.vm = vm;

        if(!"EdgeEntity".equals(vm.getEntityTypeName()))
            throw new IllegalArgumentException(
                    "Wrong entity type name: " + vm.getEntityTypeName()
                            + ": Expected \"EdgeEntity\"");

        if(!vm.hasLastSeenDate())
            throw new IllegalArgumentException(
                    "The value map does not seem "
                    + "to originate from server side: missing last seen date.");
        
        if(!vm.containsKey("languageMap"))
            vm.putMap("languageMap", new HashMap<Long, Object>());
        
        // Only a full map carries the nested vertex maps and the history path, so from, to and
        // history stay null for a header-only map; expand fetches the full version.
        if(vm.isFull()) {
            from = new MTVertexImpl(
                    getStore(),
                    vm.getValueMap("fromVertex"),
                    containedIn);
            to = new MTVertexImpl(
                    getStore(),
                    vm.getValueMap("toVertex"),
                    containedIn);
            // History is built from the stored path and edited flag, and prepareSave copies both
            // back into the edit after a removal.
            history = new MTHistoryImpl(
                    store,
                    "EdgeEntity",
                    this,
                    vm.getString("path"),
                    vm.getBoolean("edited"));
        }

        // A null stroke string leaves stroke and strokeColor null.
        String strokeStr = vm.getString("stroke");
        if(strokeStr != null) {
            BorderParser p = new BorderParser(strokeStr);
            strokeColor = p.getColor();
            stroke = p.getStroke();
        }
        edgePath = new MTEdgePathImpl(
                getStore(),
                this);
    }

    /**
     * Attaching a header makes getModelID and the next save use its ID instead of the stored
     * modelID.
     */
    public void setModel(MTModelHeader model) {
    	this.model = model;
    }
    
    /**
     * Builds a brand-new edge locally with ID 0 and default values, ready to be saved. from and to
     * must be MTVertexImpl instances of the same model; otherwise the casts or the check below
     * throw.
     */
    MTEdgeImpl(MTStoreImpl store,
               String uuid,
               MTModelHeader model,
               MTVertexHeader from,
               MTVertexHeader to,
               EdgeType type,
               EdgeRouter router,
               List<Point> controlPoints) {
        super(store);
        this.model = model;
        removed = false;

        vm = new ValueMap(
                ValueMap.Type.FULL,
                "EdgeEntity");
        // The model's last modification time serves as the last seen date, because the edge itself
        // has never been read from the server.
        vm.setLastSeenDate(
                model.getLastModified());
        
        // A new edge's history starts without a stored path.
        history = new MTHistoryImpl(
                store,
                "EdgeEntity",
                this);
        
        // safety check
        long fromModelID = ((MTVertexImpl)from).getModelID();
        long toModelID = ((MTVertexImpl)to).getModelID();

        // Example: vertices from models 7 and 9 give the message "The vertices belongs to
        // different models: id=7 and id=9".
        if(fromModelID != toModelID) {
            throw new IllegalArgumentException(
                    "The vertices belongs to different models: "
                    + "id=" + fromModelID
                    + " and id=" + toModelID);
        }

        // Every language currently in the store gets an entry with an empty title, no raw title
        // and the translated flag cleared, so title and translation lookups find an entry for each
        // of them.
        HashMap langMap = new HashMap();
        for(MTLanguage lang : store.getCurrentLanguages()) {
            Map langMapEntry = new HashMap();
            langMapEntry.put("languageMapTitle", "");
            langMapEntry.put("languageMapRawTitle", null);
            langMapEntry.put("languageMapTranslated", false);
            langMap.put(lang.getID(), langMapEntry);
        }
        vm.putMap("languageMap", langMap);
        vm.putMap("labelBounds",
                  new HashMap<Long, Rectangle>());
        vm.putMap("userData", new HashMap<String, String>());

        // from and to must be set before getCurrentEdit below, because the MTEdgeEdit constructor
        // reads both vertices.
        this.from = (MTVertexImpl)from;
        this.to = (MTVertexImpl)to;
        
        // ID 0 marks the edge as unsaved. MTEdgeEdit.save or postBulkSave later replaces it with
        // the server's ID.
        vm.putLong("id", 0L);
        vm.putString("uuid", uuid);
        vm.putLong("fromSymbol", from.getSymbolID());
        vm.putLong("toSymbol", to.getSymbolID());                             
        vm.putLong("repositoryID", repoID());
        vm.putLong("modelID", fromModelID);
        // The caller's list is stored as is, not copied.
        vm.putList("controlPoints", controlPoints);
        vm.putString("edgeType", type.getID());
        vm.putBoolean("hideArrows", false);
        vm.putInteger(
                "labelColorRGB",
                Color.BLACK.getRGB());
        
        // default font, replaced by the repository configuration if present
        Font defaultFont = new Font("Arial", Font.PLAIN, 11);
        // Repository settings replace the Arial 11 fallback when a configuration exists. With the
        // international-font setting on, only the family becomes Dialog, while style and size
        // still come from defaultFont.
        RepositoryConfiguration config = getStore().getConfiguration();
        if (config != null) {
            defaultFont = new Font(
                    config.getDefaultLabelFontName(),
                    Font.PLAIN,
                    config.getDefaultLabelFontSize());
        }

        boolean internationalFont = getStore().getApplicationSettings().isInternationalFont();
        vm.putString(
                "labelFontName",
                internationalFont? "Dialog" : defaultFont.getFamily());
        vm.putInteger("labelFontStyle", defaultFont.getStyle());
        vm.putInteger("labelFontSize", defaultFont.getSize());
        // Without a router the edge gets the swimlane router, which isVisible treats as not drawn.
        vm.putString(
                "routerID",
                router == null ? "swimlane.router"
                               : router.getID());
        vm.putList("breakdownModelUUIDs",
                new ArrayList<String>());
        vm.putBoolean("rotateLabel",
                false);
        vm.putString("stroke", null);
        
        // Copying the whole map into the pending edit makes the first save send every field, not
        // just later changes.
        getCurrentEdit().vm.putAll(vm);
        
        edgePath = new MTEdgePathImpl(
                getStore(),
                this);
        containedIn = model.getType();
    }

    public MTHistory getHistory() {
        return history;
    }

    /**
     * For a full map, the current vertex wrappers are re-serialized into fromVertex and toVertex
     * first, so the returned map reflects any vertex replaced through setFrom or setTo. The
     * returned map is the live one, not a copy.
     */
    ValueMap toValueMap() {
    	if(vm.isFull()) {
    		vm.putValueMap("fromVertex", from.toValueMap());
    		vm.putValueMap("toVertex", to.toValueMap());
    	}
    	return vm;
    }
    
    /**
     * Clears breakdowns to this edge
     */
    public void clearBreakDowns() {
        // This method and the two below change the breakdown list only in vm, without going
        // through the pending edit, unlike setBreakdownUUIDs.
        vm.putList("breakdownModelUUIDs", new ArrayList<String>());
    }
    
    /**
     * Add a breakdown to this edge
     * @param uuid of breakdown
     */
    public void addBreakdown(String uuid) {
        // Does nothing when the map has no breakdown list, as with a header-only map.
        List list = vm.getList("breakdownModelUUIDs");
        if(list != null)
            list.add(uuid);
    }

    /**
     * Removes a breakdown from this edge
     * @param uuid of breakdown
     */
    public void removeBreakdown(String uuid) {
        List list = vm.getList("breakdownModelUUIDs");
        if(list != null)
            list.remove(uuid);
    }
    
    /**
     * Repository the edge was loaded into. prepareSave and the breakdown lookups refuse to work
     * when it differs from the current repository.
     */
    final long getRepositoryID() {
    	return vm.getLong("repositoryID");
    }
    
    @Override
    public final long getModelID() {
    	// The attached model header takes precedence over the stored modelID when present.
    	return model != null ? model.getID() :
    		(long)vm.getLong("modelID");
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof MTEdgeHeader) {
            MTEdgeHeader other = (MTEdgeHeader) obj;
            
            // Matches any MTEdgeHeader, either by identity or through equalsID on the two IDs, so
            // the concrete class does not matter.
            return this == other || equalsID(getID(), other.getID());
        }

        return false;
    }

    @Override
    public int hashCode() {
        // The hash derives from the ID alone, so it changes when setID assigns the server ID.
        return new Long(getID()).hashCode();
    }

    public EdgeType getType() {
        return getStore().getEdgeType(getTypeID());
    }

    @Override
    public long getID() {
        return vm.getLong("id");
    }
    
	@Override
    public boolean isVisible() {
        // Visible only with at least one control point and a router other than the swimlane
        // router. getControlPoints is subject to the assertFull check.
        return getControlPoints() != null
            && !getControlPoints().isEmpty() 
            && !"swimlane.router".equals(getEdgeRouterID());
    }
	
    public String getTypeID() {
        return vm.getString("edgeType");
    }

    @Override
    public String getUUID() {
        return vm.getString("uuid");
    }
    
    public String getRawTitle() {
        return getRawTitle(getStore().getCurrentLanguage());
    }

    /**
     * The raw title keeps soft hyphens (U+00AD) for hyphenated layout. When no raw title is stored
     * it falls back to the plain title, and a language with no entry yields an empty string.
     */
    public String getRawTitle(MTLanguageHeader lang) {
        Map langMapEntry = (Map)getLangMap()
            .get(lang.getID());
        if(langMapEntry != null) {
            String title = (String)langMapEntry.get("languageMapRawTitle");
            return title != null ? title
                                 : getTitle(lang);
        }

        // should never happen, but just to be safe
        return "";
    }

    public String getTitle() {
        return getTitle(getStore().getCurrentLanguage());
    }

    /**
     * Returns the plain title, whose soft hyphens setTitle has stripped. A null title or a missing
     * language entry gives an empty string.
     */
    public String getTitle(MTLanguageHeader lang) {
        Map langMapEntry = (Map)getLangMap()
            .get(lang.getID());
        if(langMapEntry != null) {
            String title = (String)langMapEntry.get("languageMapTitle");
            return title != null ? title
                                 : "";
        }

        // should never happen, but just to be safe
        return "";
    }

    /**
     * Reads the live vertex when present, and otherwise the fromSymbol value stored in the map, as
     * for a header-only edge.
     */
    public long getFromSymbolID() {
        return from == null ?
                (long)vm.getLong("fromSymbol") :
                from.getSymbolID();
    }

    public long getToSymbolID() {
        return to == null ?
                (long)vm.getLong("toSymbol") :
                to.getSymbolID();
    }

    public boolean isHideArrows() {
        return vm.getBoolean("hideArrows");
    }

    public BasicStroke getStroke() {
        return stroke;
    }
    
    public Color getStrokeColor() {
        return strokeColor;
    }
    
    /**
     * True only if every current language counts as translated. With no current languages the loop
     * never runs and the result is true.
     */
    public boolean isTranslated() {
        for(MTLanguage lang : getStore().getCurrentLanguages())
            if(!isTranslated(lang))
                return false;

        return true;
    }

    /**
     * The default language always counts as translated. For any other language, a missing entry or
     * a missing flag counts as not translated.
     */
    public boolean isTranslated(MTLanguage lang) {
        if(lang.isDefaultLanguage()) // default language is always translated!
            return true;
        
        Map langMapEntry = (Map)getLangMap()
                .get(lang.getID());
        if(langMapEntry != null) {
            Boolean translated = (Boolean)langMapEntry.get("languageMapTranslated");
            return translated != null ? translated : false;
        }

        // should never happen, but just to be safe
        return false;
    }

    /**
     * A full edge returns itself. Otherwise the full map is fetched by ID and wrapped in a new
     * MTEdgeImpl, so the caller gets a different object and this one stays a header. An empty
     * answer gives null.
     */
    public MTEdge expand() throws MTAccessException {
    	if(vm.isFull())
    		return this;
        try {
            List<ValueMap> vmList =
                service(EdgeService.class).getEdges(
                    idList(getID()));
            return vmList.isEmpty() ?
                    null :
                    new MTEdgeImpl(
                            getStore(),
                            vmList.get(0),
                            containedIn);
        } catch (AccessDeniedException t) {
            throw new MTAccessException(
                    "Error expanding edge with id=" + getID(), t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }
    
    /**
     * Asks the service for the IDs of models that break this edge down in the current workspace,
     * loads their headers and sorts them by title ignoring case; for example "beta", "Alpha"
     * become "Alpha", "beta". With no IDs, the model store is not called and an empty list comes
     * back.
     */
    public List<MTModelHeader> findBreakdownHeaders() throws MTAccessException {
        if(getRepositoryID() != repoID())
            throw new IllegalStateException(
                "The edge does not belong to the current repository!");
        
    	try {
            List<Long> idList = service(EdgeService.class).
            		getBreakdownModelIDs(
                    repoID(),
                    workspaceID(),
                    getID());
            List<MTModelHeader> result = idList.isEmpty() ?
            		new ArrayList<MTModelHeader>() :
            		getStore().getModelStore().findModelHeaders(idList);
            Collections.sort(result, new Comparator<MTModelHeader>() {
                @Override
                public int compare(MTModelHeader o1, MTModelHeader o2) {
                    return o1.getTitle().compareToIgnoreCase(o2.getTitle());
                }
            });
            return result;

    	} catch(AccessDeniedException t) {
    		throw new MTAccessException(
                "Error loading breakdown model headers for edge:", t);
    	} catch(ServiceConnectException ex) {
    		throw new MTConnectException(ex);
    	}
    }

    /**
     * Same lookup and ordering as findBreakdownHeaders, but loads the full models instead of
     * headers.
     */
    public List<MTModel> findBreakdowns() throws MTAccessException {
        if(getRepositoryID() != repoID())
            throw new IllegalStateException(
                "The edge does not belong to the current repository!");
        
    	try {
            List<Long> idList = service(EdgeService.class).
            		getBreakdownModelIDs(
                    repoID(),
                    workspaceID(),
                    getID());
            List<MTModel> result = idList.isEmpty() ?
            		new ArrayList<MTModel>() :
            		getStore().getModelStore().findModels(idList);
            Collections.sort(result, new Comparator<MTModel>() {
                @Override
                public int compare(MTModel o1, MTModel o2) {
                    return o1.getTitle().compareToIgnoreCase(o2.getTitle());
                }
            });
            return result;

    	} catch(AccessDeniedException t) {
    		throw new MTAccessException(
                "Error loading breakdown models for edge:", t);
    	} catch(ServiceConnectException ex) {
    		throw new MTConnectException(ex);
    	}
    }

    public String getEdgeRouterID() {
        return vm.getString("routerID");
    }
    
    public boolean isLabelAlongLine() {
        return vm.getBoolean("rotateLabel");
    }
    
    /**
     * Flipping the setting re-stores each language's current bounds through rotateBounds, so the
     * label box is reshaped for the new orientation. Setting the same value again leaves the
     * bounds alone.
     */
    public void setLabelAlongLine(boolean followLine) {
        if(followLine != isLabelAlongLine()) {
            for(MTLanguage lang : getLanguages()) {
                setLabelBounds(
                    lang,
                    getLabelBounds(lang),
                    true);
            }
        }
        setBoolean("rotateLabel", followLine);
    }

    public Collection<MTLanguage> getLanguages()
    {
        return getStore().getCurrentLanguages();
    }
    
    /**
     * A missing entry is created with an empty title so that later lookups find it. The whole
     * language map is then copied into the pending edit.
     */
    public void setTranslated(MTLanguage lang, boolean translated) {
        Map langMapEntry = (Map)getLangMap()
            .get(lang.getID());
        if(langMapEntry == null) {
            getLangMap().put(lang.getID(),
                             langMapEntry = new HashMap());
            langMapEntry.put("languageMapTitle", "");
        }
        langMapEntry.put("languageMapTranslated", translated);
        setLanguageMap("languageMap", getLangMap());
    }
    
    @Override
    public EdgeRouter getEdgeRouter() {
        return getStore().getRouterLookup().getRouter(getEdgeRouterID());
    }
    
    /**
     * Choosing a router with a different ID clears the path's control points; choosing the same ID
     * keeps them.
     */
    public void setEdgeRouter(EdgeRouter router) {
    	vm.assertFull();
    	String oldID = getEdgeRouterID();
        setString("routerID", router.getID());
        if(!router.getID().equals(oldID))
            getPath().clearControlPoints();
    }
    
    @Override
    public MTVertexHeader getFrom() {
    	vm.assertFull();
    	return from;
    }

    public Rectangle getLabelBounds() {
        return getLabelBounds(getStore().getCurrentLanguage());
    }

    /**
     * A missing bounds map, or a missing entry for the language, is filled in with a default box
     * at (100,100) sized 50 by 50, stored only in vm. A copy is returned, so changing it does not
     * alter the stored bounds; setLabelBounds must be called to store changes.
     */
    @Override
    public Rectangle getLabelBounds(MTLanguageHeader lang) {
    	vm.assertFull();
    	
    	Map<Long, Rectangle> labelBounds = vm.getMap("labelBounds");
    	if(labelBounds == null) {
            labelBounds = new HashMap();
            vm.putMap("labelBounds", labelBounds);
    	}
		if(labelBounds.get(lang.getID()) == null) {
            labelBounds.put(
                lang.getID(),
                new Rectangle(100, 100, 50, 50));
		}

    	Rectangle bounds = labelBounds.get(lang.getID());
        return new Rectangle(bounds);
    }

    /**
     * The color is kept as a packed RGB integer.
     */
    public Color getLabelColor() {
    	vm.assertFull();
        return new Color(vm.getInteger("labelColorRGB"));
    }

    public Font getLabelFont() {
    	vm.assertFull();

        String name = vm.getString("labelFontName");
        int style = vm.getInteger("labelFontStyle");
        int size = vm.getInteger("labelFontSize");

        return new Font(name, style, size);
    }

    @Override
    public MTVertexHeader getTo() {
    	vm.assertFull();
    	
    	return to;
    }

    /**
     * Entries are keyed by a UUID string, and an unknown key gives null.
     */
    public String getUserData(String uuid) {
    	vm.assertFull();

        Map<String, String> userData = vm.getMap("userData");
        return userData.get(uuid);
    }
    
    /**
     * Returns a read-only view of the live list, so it reflects later changes made by addBreakdown
     * and removeBreakdown.
     */
    public Collection<String> getBreakdownUUIDs() {
        vm.assertFull();

        return Collections.unmodifiableCollection(
                vm.getList("breakdownModelUUIDs"));
    }

    /**
     * Writes the list under both breakdownModelUUIDs and newBreakdownModelUUIDs, each as its own
     * copy of the input.
     */
    public void setBreakdownUUIDs(Collection<String> models) {
        vm.assertFull();

        setList("breakdownModelUUIDs", new ArrayList<String>(models));
        setList("newBreakdownModelUUIDs",
                new ArrayList<String>(models));
    }
    
    /**
     * Removal is tracked as a change set: the key is added once to removedUserData and dropped
     * from addedUserData, and an emptied addedUserData list is removed entirely. Example:
     * setUserData("a", ...) followed by removeUserData("a") leaves removedUserData = [a] and no
     * addedUserData key.
     */
    public void removeUserData(String uuid) {
        vm.assertFull();

        Map<String, String> userData = vm.getMap("userData");
        userData.remove(uuid);
        setUserDataMap("userData", userData);
        
        List<String> removedUserData =
                (List<String>)vm.getList("removedUserData");
        // A fresh list is stored only if uuid gets added to it.
        if(removedUserData == null)
            removedUserData = new ArrayList();
        if(!removedUserData.contains(uuid)) {
            removedUserData.add(uuid);
            setStringList("removedUserData", removedUserData);
        }
        
        List<String> addedUserData =
                (List<String>)vm.getList("addedUserData");
        if(addedUserData != null)
            if(addedUserData.remove(uuid)) {
                if(addedUserData.isEmpty())
                    remove("addedUserData");
                else
                    setStringList("addedUserData", addedUserData);
            }
    }

    /**
     * Mirror of removeUserData: the key is recorded in addedUserData and dropped from
     * removedUserData. After either call, the key just touched appears in at most one of the two
     * lists.
     */
    public void setUserData(String uuid, String data) {
		uuid = validate(uuid);
		data = validate(data);
        vm.assertFull();

        Map<String, String> userData = vm.getMap("userData");
        userData.put(uuid, data);
        setUserDataMap("userData", userData);
        
        List<String> addedUserData =
                (List<String>)vm.getList("addedUserData");
        if(addedUserData == null)
            addedUserData = new ArrayList();
        if(!addedUserData.contains(uuid)) {
            addedUserData.add(uuid);
            setStringList("addedUserData", addedUserData);
        }
        
        List<String> removedUserData =
                (List<String>)vm.getList("removedUserData");
        if(removedUserData != null)
            if(removedUserData.remove(uuid)) {
                if(removedUserData.isEmpty())
                    remove("removedUserData");
                else
                    setStringList("removedUserData", removedUserData);
            }
    }

    public void setLabelBounds(Rectangle bounds) {
        setLabelBounds(getStore().getCurrentLanguage(),
                       bounds);
    }

    /**
     * The stroke string always encodes both stroke and strokeColor, so changing either one
     * rewrites the pair.
     */
    public void setStrokeColor(Color color) {
        vm.assertFull();
        strokeColor = color;
        setString("stroke", BorderParser.toString(stroke, strokeColor));
    }

    public void setStroke(BasicStroke stroke) {
        vm.assertFull();
        this.stroke = stroke;
        setString("stroke", BorderParser.toString(stroke, strokeColor));
    }

    /**
     * Reshapes a label box for the current route, returning it untouched when there are fewer than
     * two control points. The router supplies a rotation angle. Within 45 degrees of horizontal
     * (cos beyond plus or minus sqrt(2)/2, about 0.707) the box keeps its shape; otherwise width
     * and height are swapped around the same center. Example: (100,100,50,20) has center (125,110)
     * and becomes (115,85,20,50). The router then places the result along the control points.
     */
    private Rectangle rotateBounds(Rectangle bounds) {
        if(getControlPoints().size() < 2)
            return bounds;
        
        double rotation = getEdgeRouter().rotateLabelToFollowShape(
                bounds,
                getControlPoints());
        double sin = Math.sin(rotation);
        double cos = Math.cos(rotation);
        double middleVal = Math.sqrt(2)/2;
        Rectangle newBounds = null;
        if(cos < -middleVal) {
            newBounds = bounds;
        } else if(cos > middleVal) {
            newBounds = bounds;
        } else {
            if(sin < 0) {
                newBounds = new Rectangle(
                    (int)bounds.getCenterX() - bounds.height/2,
                    (int)bounds.getCenterY() - bounds.width/2,
                    bounds.height,
                    bounds.width);
            } else {
                newBounds = new Rectangle(
                    (int)bounds.getCenterX() - bounds.height/2,
                    (int)bounds.getCenterY() - bounds.width/2,
                    bounds.height,
                    bounds.width);
            }
        }

        newBounds = getEdgeRouter().getNewLabelBounds(
                newBounds,
                getControlPoints());
        return newBounds;
    }

    /**
     * The live bounds map is updated in place and then copied into the pending edit. rotate is
     * true only when called from setLabelAlongLine.
     */
    private void setLabelBounds(
            MTLanguageHeader lang,
            Rectangle bounds,
            boolean rotate) {
        vm.assertFull();
        Map<Long, Rectangle> labelBounds = vm.getMap("labelBounds");

        if(rotate)
            bounds = rotateBounds(bounds);
        
        labelBounds.put(lang.getID(),
                        bounds);
        setLabelMap("labelBounds", labelBounds);
    }
    
    @Override
    public void setLabelBounds(MTLanguageHeader language,
                               Rectangle bounds) {
        setLabelBounds(language, bounds, false);
    }

    /**
     * Holds editLock across taking the pending edit and queueing it, so edits of this edge reach
     * the queue in the order they were taken.
     */
    public void queueSave(MTRemoteChangeHandler errorHandler) {
        synchronized (editLock) {
            getStore().queueEdit(prepareSave(errorHandler));
        }
    }

    /**
     * Attaches the handler to the edit just taken; a null handler adds nothing.
     */
    public MTEdit prepareSave(MTRemoteChangeHandler errorHandler) {
        synchronized(editLock) {
            MTEdit edit = prepareSave();
            edit.setExceptionHandler(errorHandler);
            return edit;
        }
    }
    
    /**
     * Blocks until the store runs the edit, with no change handler attached.
     */
    public void save() throws MTAccessException, MTRemoteChangeException {
        try {
            getStore().queueAndBlockEdit(prepareSave());
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error saving layer type: ", t);
        } catch(ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    public void setTitle(String title) {
        setTitle(getStore().getCurrentLanguage(),
                 title);
    }

    public void setTitle(MTLanguageHeader lang, String title) {
		title = validate(title);
        vm.assertFull();
        if(title.replace("\u00AD", "").equals(getTitle(lang)) &&
                title.equals(getRawTitle(lang)))
            return;

        Map langMapEntry = (Map)getLangMap().get(lang.getID());
        // A newly created entry counts as translated only for the default language.
        if(langMapEntry == null) {
            getLangMap().put(lang.getID(),
                             langMapEntry = new HashMap());
            langMapEntry.put("languageMapTranslated", lang.isDefaultLanguage());
        }

        if(title.contains("\u00AD")) {
            langMapEntry.put("languageMapTitle", title.replaceAll("\u00AD", ""));
            langMapEntry.put("languageMapRawTitle", title);
        } else {
            langMapEntry.put("languageMapTitle", title);
            langMapEntry.put("languageMapRawTitle", null);
        }
        setLanguageMap("languageMap", getLangMap());
        // Every real title change resizes the label for that language. expand supplies the full
        // MTLanguage, whose hyphenation tree the text measurement needs.
        updateLabelBounds(lang.expand());
    }

    /**
     * Keeps the box's position and sets its size to what the title needs in the label font, plus
     * 15 by 10 of padding, then stores it without rotation. An empty title leaves the size
     * unchanged. Example: text measured at 60 by 14 gives a 75 by 24 box.
     */
    private void updateLabelBounds(MTLanguage language) {
        HyphenationTree htree =
            ((MTLanguageImpl) language).getHyphenationTree();
        Rectangle bounds = getLabelBounds(language);
        String title = getTitle(language);
        if(title != null && !title.isEmpty()) {
            bounds.setSize(
                TextPainter.calculateDimension(
                    getTitle(language),
                    bounds,
                    getLabelFont(),
                    htree,
                    true));
            bounds.width+=15;
            bounds.height+=10;
        }
        setLabelBounds(language, bounds);
    }
    
    public void setType(EdgeType type) {
        setString("edgeType", type.getID());
    }

    public void setLabelColor(Color color) {
    	vm.assertFull();

        // A null color stores black.
        int rgb = color == null ? Color.BLACK.getRGB() : color.getRGB();
    	setInteger("labelColorRGB", rgb);
    }

    public void setLabelFont(Font font) {
    	vm.assertFull();

        // A null font changes nothing.
        if(font != null) {
    		setString("labelFontName", font.getName());
    		setInteger("labelFontStyle", font.getStyle());
    		setInteger("labelFontSize", font.getSize());
    	}
    }
    
    public void setHideArrows(boolean hideArrows) {
    	vm.assertFull();

        setBoolean("hideArrows", hideArrows);
    }
    
    @Override
    public MTEdgePath getPath() {
        return edgePath;
    }
    
    /**
     * Swaps every from/to pair in the map, the vertex wrappers and the path. The swaps are written
     * straight into vm; the pending edit picks up the new vertex IDs when MTEdgeEdit.save
     * refreshes them from from and to.
     */
    public void reverse() {
        ValueMap fromVertexMap = vm.getValueMap("fromVertex");
        vm.putValueMap("fromVertex", vm.getValueMap("toVertex"));
        vm.putValueMap("toVertex", fromVertexMap);
        
        Long fromID = vm.getLong("fromVertexID");
        vm.putLong("fromVertexID", vm.getLong("toVertexID"));
        vm.putLong("toVertexID", fromID);
        
        String fromUUID = vm.getString("fromVertexUUID");
        vm.putString("fromVertexUUID", vm.getString("toVertexUUID"));
        vm.putString("toVertexUUID", fromUUID);
        
        fromID = vm.getLong("fromSymbol");
        vm.putLong("fromSymbol", vm.getLong("toSymbol"));
        vm.putLong("toSymbol", fromID);
        
        Date fromSymbolDate = vm.getDate("fromSymbolLastSeenDate");
        vm.putDate("fromSymbolLastSeenDate", vm.getDate("toSymbolLastSeenDate"));
        vm.putDate("toSymbolLastSeenDate", fromSymbolDate);

        MTVertexImpl oldFrom = from;
        from = to;
        to = oldFrom;
        
        edgePath.reverse();
    }

    /**
     * Sizes a label the same way updateLabelBounds does, starting from 40 by 20 when the title is
     * empty. The router then chooses the position from that size and the control points.
     */
    public void setDefaultLabelBounds(MTLanguage language) {
        HyphenationTree htree =
            ((MTLanguageImpl) language).getHyphenationTree();
        Rectangle bounds = new Rectangle(0, 0, 40, 20);
        String title = getTitle(language);
        if(title != null && !title.isEmpty()) {
            bounds.setSize(
                TextPainter.calculateDimension(
                    getTitle(language),
                    bounds,
                    getLabelFont(),
                    htree,
                    true));
            bounds.width+=15;
            bounds.height+=10;
        }
        bounds = getEdgeRouter().getDefaultLabelBounds(
                bounds.getSize(),
                getControlPoints());
        setLabelBounds(language, bounds);
    }

    /**
     * Takes the pending edit, detaching it as prepareSave does, and adds the identifying fields a
     * bulk save needs, read from the live vertices.
     */
    @Override
    public ValueMap getBulkSaveValueMap() {
        ValueMap saveMap = prepareSave().getEditValueMap();
        saveMap.putString("uuid", getUUID());
        saveMap.putLong("modelID", getModelID());
        saveMap.putLong("fromVertexID", getFrom().getID());
        saveMap.putString("fromVertexUUID", getFrom().getUUID());
        saveMap.putLong("toVertexID", getTo().getID());
        saveMap.putString("toVertexUUID", getTo().getUUID());
        return saveMap;
    }
    
    /**
     * Only an ID that the result reports for this edge's UUID is applied; otherwise the ID stays
     * as it was.
     */
    @Override
    public void postBulkSave(BulkOperationResult result) {
        Long newID = result.getID(getUUID());
        if(newID != null)
            setID(newID);
    }
    
    /**
     * The removed flag is set in any case, so the next prepareSave sends the full snapshot even
     * when no remove edit is queued.
     */
    void queueRemove(MTRemoteChangeHandler handler) {
    	vm.assertFull();
        synchronized(editLock) {
            removed = true;
            // only queue a remove edge if both vertices still exist
            if(!(from.isRemoved() || to.isRemoved())) {
                MTRemoveEdgeEdit edit = new MTRemoveEdgeEdit(this, getRepositoryID());
                edit.setExceptionHandler(handler);
                getStore().queueEdit(edit);
            }
        }
    }
    
    /**
     * Blocking variant of queueRemove, without a change handler. Only the flag change is done
     * under editLock.
     */
    void remove() throws MTAccessException, MTRemoteChangeException {
    	vm.assertFull();

        try {
        	synchronized (editLock) {
        		removed = true;
        	}
            // only queue a remove edge if both vertices still exist
            if(!(from.isRemoved() || to.isRemoved()))
                getStore().queueAndBlockEdit(
                        new MTRemoveEdgeEdit(this, getRepositoryID()));
        } catch(AccessDeniedException t) {
    		throw new MTAccessException("Error removing edge:", t);
    	} catch(ServiceConnectException ex) {
    		throw new MTConnectException(ex);
    	}
    }
    
    /**
     * Maps the older type name PERFORMS, in any letter case, to RACI_RESPONSIBLE and returns any
     * other name unchanged. A null name throws NullPointerException.
     */
    public static String convertOldEdgeType(String edgeType) {
        if(edgeType.equalsIgnoreCase("PERFORMS"))
        	edgeType = "RACI_RESPONSIBLE";
        
        return edgeType;
    }

    /**
     * Returns new Point objects, so callers may change them without touching the stored route.
     */
    List<Point> getControlPoints() {
    	vm.assertFull();
    	List<Point> list = new ArrayList<Point>();
    	for(Point p: (List<Point>)vm.getList("controlPoints"))
    		list.add(new Point(p));
    	return list;
    }

    /**
     * Points are cloned here and again in setPointList, so the caller's list, vm and the pending
     * edit never share Point objects.
     */
    void setControlPoints(List<Point> controlPoints) {
        vm.assertFull();
        List<Point> np = new ArrayList<Point>();
        for(Point p: controlPoints)
        	np.add((Point)p.clone());
        setPointList("controlPoints", np);
    }
    
    /**
     * Accepts only a vertex with the same UUID as the current one and swaps the reference; a
     * vertex with any other UUID throws IllegalArgumentException.
     */
    void setFrom(MTVertexImpl vertex) {
    	if(vertex.getUUID().equals(from.getUUID())) {
            // update ID if the entities have same UUID but
            // different ID
            from = vertex;
    	} else {
            throw new IllegalArgumentException("Cannot change which vertex an"
            		+ " edge points to, only which reference used."
            		);
    	}
    }

    /**
     * Same rule as setFrom, applied to the target vertex.
     */
    void setTo(MTVertexImpl vertex) {
    	if(vertex.getUUID().equals(to.getUUID())) {
            to = vertex;
    	} else {
            throw new IllegalArgumentException("Cannot change which vertex an"
            		+ " edge points to, only which reference used."
            		);
        }
    }

    /**
     * Copies every field into the pending edit, so the next save sends the whole edge rather than
     * just the changed fields.
     */
    protected void treatAsNew() {
    	synchronized(editLock) {
    		getCurrentEdit().getEditValueMap().putAll(vm);
    	}
    }
    
    /**
     * Both constructors add this key, so the check guards against a map that has since lost it.
     */
    private Map<Long, Map<String, Object>> getLangMap() {
        if(!vm.containsKey("languageMap"))
            throw new RuntimeException("Edge does not have a language map");
        return vm.getMap("languageMap");
    }
    
    /**
     * Writes only vm, not the pending edit. MTEdgeEdit.save copies the current ID into each edit
     * map before sending.
     */
    void setID(long id) {
    	vm.putLong("id", id);
    }
    
    
    // -------------------------------------------------------------------------
	// MTEdge save implementation
    // -------------------------------------------------------------------------
    
    class MTEdgeEdit implements MTEdit {
        /**
         * Each MTEdgeEdit starts with one edge and its changed fields, and may absorb other edge
         * edits through merge, so one save call can carry several edges. edge is the one it was
         * created for.
         */
        private MTEdgeImpl edge;
        private ValueMap vm;
        /**
         * Insertion order matters, because save pairs the returned IDs with edges in this order.
         */
        private Map<MTEdgeImpl, ValueMap> map;
        /**
         * Handlers gathered from every merged edit. When the set is empty, conflicts are thrown
         * instead of reported.
         */
        private Set<MTRemoteChangeHandler> exceptionHandlers;
        
        /**
         * Seeds the edit with what the server uses to identify the edge and check for conflicts:
         * the edge's last seen date, each end symbol's last modification time, and the IDs and
         * UUIDs of the edge, model, repository and vertices. from and to here are the outer
         * instance's fields, so the edge passed in must be that instance, as getCurrentEdit
         * ensures.
         */
        public MTEdgeEdit(MTEdgeImpl edge) {
            this.map = new LinkedHashMap<MTEdgeImpl, ValueMap>();
            this.edge = edge;
            this.exceptionHandlers = new HashSet<MTRemoteChangeHandler>();

            vm = new ValueMap(ValueMap.Type.EDIT, "EdgeEntity");
            // A map without a last seen date leaves the edit without one.
            if(edge.vm.hasLastSeenDate())
                vm.setLastSeenDate(edge.vm.getLastSeenDate());
            vm.putDate(
                "fromSymbolLastSeenDate",
                from.expand().getSymbol().getLastModified());
            vm.putDate(
                "toSymbolLastSeenDate",
                to.expand().getSymbol().getLastModified());
	    	vm.putLong("id", edge.getID());
	    	vm.putString("uuid", edge.getUUID());
	    	vm.putLong("repositoryID", edge.getRepositoryID());
	    	vm.putLong("modelID", edge.getModelID());
	    	vm.putLong("fromVertexID", from.getID());
	    	vm.putLong("toVertexID", to.getID());
            
	    	vm.putString("fromVertexUUID", from.getUUID());
	    	vm.putString("toVertexUUID", to.getUUID());

            map.put(edge, vm);
        }
    	
        public Map<MTEdgeImpl, ValueMap> getMap() {
            return map;
        }

        public Set<MTRemoteChangeHandler> getExceptionHandlers() {
            return exceptionHandlers;
        }

        @Override
        public void setExceptionHandler(MTRemoteChangeHandler exceptionHandler) {
            if(exceptionHandler != null)
                exceptionHandlers.add(exceptionHandler);
        }

        public ValueMap getEditValueMap() {
            return vm;
        }

        /**
         * IDs may have changed since the edit was built; for example, a new edge that has been
         * saved once now has its server ID. The IDs are therefore copied again into this map and
         * into every merged map just before sending.
         */
        @Override
        public void save() {
            vm.putLong("id", edge.getID());
            vm.putLong("fromVertexID", from.getID());
            vm.putLong("toVertexID", to.getID());
            if(edge.model != null)
                vm.putLong("modelID", edge.model.getID());
            for(Map.Entry<MTEdgeImpl, ValueMap> entry : map.entrySet()) {
                entry.getValue().putLong("id", entry.getKey().getID());
                entry.getValue().putLong("fromVertexID", entry.getKey().getFrom().getID());
                entry.getValue().putLong("toVertexID", entry.getKey().getTo().getID());
            }
            // All merged edges go to the server in one saveEdges call.
            List<ValueMap> edgeMaps = new ArrayList<ValueMap>(map.values());
            List<Long> idList = null;
            // Lock and out-of-date conflicts go to the handlers, or become RuntimeException when
            // there are none, and leave idList null, so no IDs are updated. Any other error is
            // reported to every handler and rethrown.
            try {
                idList = service(EdgeService.class)
                        .saveEdges(workspaceID(), edgeMaps);
            }
            catch(LockException ex) {
                handleException(ex);
            } catch(OutOfDateException ex) {
                handleException(ex);
            } catch(Throwable t) {
                handleUnknownError(t);
                throw t;
            }
            // update ids
            if(idList != null) {
                Iterator<MTEdgeImpl> it = map.keySet().iterator();
                for(Long id: idList) {
                    MTEdgeImpl edge = it.next();
                    edge.setID(id);
                }
            }
        }

        /**
         * Folds another edge edit into this one. An edge seen for the first time adds its map, an
         * edge already present has its fields overwritten by the other's values, and the other's
         * handlers are added. Any non-edge edit is refused with false.
         */
        @Override
        public boolean merge(MTEdit o) {
            if(o instanceof MTEdgeEdit) {
                MTEdgeEdit other = (MTEdgeEdit)o;
                for(Map.Entry<MTEdgeImpl, ValueMap> entry :
                        other.map.entrySet()) {
                    MTEdgeImpl localEdge = entry.getKey();
                    ValueMap oldValueMap = map.get(localEdge);
                    ValueMap newValueMap = entry.getValue();
                    exceptionHandlers.addAll(other.exceptionHandlers);
                    if(oldValueMap == null)
                        map.put(localEdge, newValueMap);
                    else
                        oldValueMap.putAll(newValueMap);
                }
                return true;
            }
            return false;
        }

        /**
         * Each handler gets its own exception carrying the lock holder's user data and the object
         * name in the current language. Lock conflicts use code 1, and out-of-date conflicts below
         * use code 0.
         */
        private void handleException(final LockException ex) {
            if(exceptionHandlers.isEmpty()) {
                throw new RuntimeException(ex);
            } else {
                for(MTRemoteChangeHandler exceptionHandler : exceptionHandlers) {
		            String objectName = ex.getObjectName(getStore().getCurrentLanguage().getID());
                    exceptionHandler.remoteChangeException(
                            new MTRemoteChangeException(
                    		1,
                        ex.getUserID(),
                        ex.getUserFullName(),
                        objectName,
                        ex.getId(),
                        ex.isModel()));
                }
            }
        }

        /**
         * Reported the same way as the lock case, but with code 0.
         */
        private void handleException(final OutOfDateException ex) {
            if(exceptionHandlers.isEmpty()) {
                throw new RuntimeException(ex);
            } else {
                for(MTRemoteChangeHandler exceptionHandler : exceptionHandlers) {
		            String objectName = ex.getObjectName(getStore().getCurrentLanguage().getID());
                    exceptionHandler.remoteChangeException(
                        new MTRemoteChangeException(
                    		0,
                            ex.getUserID(),
                            ex.getUserFullName(),
                            objectName,
                            ex.getId(),
                            ex.isModel()));
                }
            }
        }
        
        /**
         * Unknown errors are only passed on here; save rethrows them afterwards.
         */
        private void handleUnknownError(Throwable t) {
            for(MTRemoteChangeHandler exceptionHandler : exceptionHandlers)
                exceptionHandler.unknownError(t);
        }
    }
    
    
    // -------------------------------------------------------------------------
    // MTEdgeEdit handling
    // -------------------------------------------------------------------------
    private MTEdgeEdit prepareSave() {
    	// Hands over the pending edit and clears currentEdit, so later setters start a new one.
    	// With no pending edit, a fresh one holding only identifying fields is created. The
    	// full-map check and the repository check come first.
    	vm.assertFull();

        if(getRepositoryID() != repoID())
            throw new IllegalStateException(
                "The edge does not belong to the current repository!");

        MTEdgeEdit edit;

    	synchronized(editLock) {
	        edit = getCurrentEdit();
	        currentEdit = null;

	        // After a removal, the whole map goes into the edit along with saveHistory true, the
	        // history path and the edited flag. The flag is then reset, so only the first save
	        // after a removal does this.
	        if(removed) {
		    	edit.getEditValueMap().putAll(vm);
                edit.getEditValueMap().putBoolean("saveHistory", true);
		    	edit.getEditValueMap().putString("path", getHistory().getPath());
		    	edit.getEditValueMap().putBoolean("edited", getHistory().isEdited());

		    	removed = false;
	        }
    	}
        	
        return edit;
    }

    /**
     * Drops the key from both vm and the pending edit.
     */
    private void remove(String key) {
        vm.remove(key);
    	getCurrentEdit().getEditValueMap().remove(key);
    }

    /**
     * The set* helpers below keep vm and the pending edit in step: vm gets the value and the edit
     * gets a copy, so later in-place changes to vm's collections do not alter an edit already
     * handed to the store.
     */
    private void setStringList(String key, List<String> list) {
    	vm.putList(key, list);
    	List<String> clone = new ArrayList<String>(list);
    	getCurrentEdit().getEditValueMap().putList(key, clone);
    }

    private void setPointList(String key, List<Point> list) {
    	vm.putList(key, list);
    	List<Point> clone = new ArrayList<Point>();
    	for(Point p: list)
    	    clone.add(new Point(p));
    	getCurrentEdit().getEditValueMap().putList(key, clone);
    }

    /**
     * Copies each language entry as well as the outer map, so later title changes made in place on
     * vm's entries stay out of this edit.
     */
    private void setLanguageMap(String key, Map<Long, Map<String, Object>> map) {
    	vm.putMap(key, map);
        Map<Long, Map<String, Object>> clone =
                new HashMap<Long, Map<String, Object>>();
        for(Map.Entry<Long, Map<String, Object>> entry :
                map.entrySet()) {
            Map<String, Object> cloneEntry = new HashMap<String, Object>();
            cloneEntry.putAll(entry.getValue());
            clone.put(entry.getKey(), cloneEntry);
        }
    	getCurrentEdit().getEditValueMap().putMap(key, clone);
    }

    /**
     * The rectangles are copied because Rectangle is mutable.
     */
    private void setLabelMap(String key, Map<Long, Rectangle> map) {
        vm.putMap(key, map);
        Map<Long, Rectangle> clone =
                new HashMap<Long, Rectangle>();
        for(Map.Entry<Long, Rectangle> entry :
                map.entrySet()) {
            clone.put(entry.getKey(), new Rectangle(entry.getValue()));
        }
        getCurrentEdit().getEditValueMap().putMap(key, clone);
    }

    private void setUserDataMap(String key, Map<String, String> map) {
        vm.putMap(key, map);
        Map<String, String> clone = new HashMap<String, String>();
        clone.putAll(map);
        getCurrentEdit().getEditValueMap().putMap(key, clone);
    }

    /**
     * Unlike the helpers above, the same list object goes to both vm and the edit.
     */
    void setList(String key, List list) {
    	vm.putList(key, list);
    	getCurrentEdit().getEditValueMap().putList(key, list);
    }

    private void setBoolean(String key, Boolean value) {
    	vm.putBoolean(key, value);
    	getCurrentEdit().getEditValueMap().putBoolean(key, value);
    }

    private void setInteger(String key, Integer value) {
    	vm.putInteger(key, value);
    	getCurrentEdit().getEditValueMap().putInteger(key, value);
    }

    private void setString(String key, String value) {
    	vm.putString(key, value);
    	getCurrentEdit().getEditValueMap().putString(key, value);
    }

    /**
     * Created lazily under editLock, so threads changing the edge at the same time share one
     * pending edit.
     */
    private MTEdgeEdit getCurrentEdit() {
        synchronized(editLock) {
	        if(currentEdit == null)
	        	currentEdit = new MTEdgeEdit(this);
	        return currentEdit;
    	}
    }
    
    /**
     * Deletes edges on the server. IDs are collected at save time, so an edge saved after this
     * edit was queued is removed under its server ID. Merging unions the edge sets but keeps this
     * edit's repository and handler.
     */
    private class MTRemoveEdgeEdit implements MTEdit {
        private Set<MTEdgeImpl> edges;
        private Long repoID;
        private MTRemoteChangeHandler exceptionHandler;

        public MTRemoveEdgeEdit(MTEdgeImpl edge, Long repoID) {
            edges = new HashSet<MTEdgeImpl>();
            this.repoID = repoID;
            edges.add(edge);
        }
        
        @Override
        public void setExceptionHandler(MTRemoteChangeHandler exceptionHandler) {
            this.exceptionHandler = exceptionHandler;
        }
        
        /**
         * Lock and out-of-date conflicts go to the handler, or become RuntimeException when there
         * is none.
         */
        @Override
        public void save() {
            try {
                List<Long> idList = new ArrayList<Long>();
                for(MTEdge e : edges)
                    idList.add(e.getID());
                service(EdgeService.class)
                        .removeEdges(repoID, idList);
            }
            catch(LockException ex) {
                handleException(ex);
            } catch(OutOfDateException ex) {
                handleException(ex);
            } catch(Throwable t) {
                // Unknown errors reach the handler when one is set and are rethrown either way.
                if(exceptionHandler != null)
                    exceptionHandler.unknownError(t);
                throw t;
            }
        }

        /**
         * A remove edit carries no field map.
         */
        public ValueMap getEditValueMap() {
            return null;
        }

        @Override
        public boolean merge(MTEdit o) {
            // Only other remove edits are merged. Edges with the same ID collapse into one entry,
            // because the set uses equals and hashCode.
            if(o instanceof MTRemoveEdgeEdit) {
                MTRemoveEdgeEdit other = (MTRemoveEdgeEdit)o;

                edges.addAll(other.edges);

                return true;
            }
            return false;
        }

        /**
         * Out-of-date conflicts are reported with code 0 and the object's name in the current
         * language.
         */
        private void handleException(final OutOfDateException ex) {
            if(exceptionHandler != null) {
                final String objectName =
                        ex.getObjectName(
                                getStore().getCurrentLanguage().getID());
                    exceptionHandler.remoteChangeException(
                            new MTRemoteChangeException(
                    		0,
                            ex.getUserID(),
                            ex.getUserFullName(),
                            objectName,
                            ex.getId(),
                            ex.isModel()));
            } else
                throw new RuntimeException(ex);
        }

        /**
         * Lock conflicts use code 1 and are otherwise handled like the out-of-date case.
         */
        private void handleException(final LockException ex) {
            if(exceptionHandler != null) {
                final String objectName =
                        ex.getObjectName(getStore().getCurrentLanguage().getID());
                exceptionHandler.remoteChangeException(
                        new MTRemoteChangeException(
                    		1,
                            ex.getUserID(),
                            ex.getUserFullName(),
                            objectName,
                            ex.getId(),
                            ex.isModel()));
            } else
                throw new RuntimeException(ex);
        }
    }
}
