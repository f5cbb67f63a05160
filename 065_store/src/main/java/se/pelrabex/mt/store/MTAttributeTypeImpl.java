/*
 * Wraps one attribute type record kept in a ValueMap with entity name "DescriptionTypeEntity",
 * either built fresh with defaults or wrapped around a loaded map. Getters and setters read and
 * write that map directly, per language through "languageMap". Connection edits update
 * "connectedTo" and also record pending changes in three sets (added, removed, repositioned),
 * which save sends to DescriptionService and then resets. Setters and connection edits call
 * assertFull first, and expand sets the map to FULL. After a save or bulk save, postSave stores
 * the returned ID and notifies the store. If the data type has changed, postSave also deletes the
 * stored descriptions of this type.
 */
package se.pelrabex.mt.store;

import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.Consumer;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTAttributeTypeHeader;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.store.MTHistory;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLanguageHeader;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.Type;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.BulkOperationResult;
import se.pelrabex.mt.server.DescriptionService;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.tools.URLS;

public class MTAttributeTypeImpl extends AbstractMTImpl implements MTAttributeType, BulkSaveable {

  private static final ResourceBundle langBundle = ResourceBundle.getBundle("Strings");

  /**
   * Placeholder title given to every language of a new type; setTitle compares the current title
   * with it to tell whether a real title was ever set.
   */
  private static final String NEW_TITLE = langBundle.getString("MTDescriptionTypeImpl.newType");

  /**
   * Holds all persistent state; toValueMap hands out a clone, while getValueMap and
   * getBulkSaveValueMap hand out this live map.
   */
  private ValueMap valueMap;

  private MTHistory history;

  /**
   * Data type as loaded or last acted on by postSave; it stays null for objects made by the first
   * constructor, so postSave never clears data for them.
   */
  private String previousDataType;

  /**
   * Id 0 marks an unsaved record, so postSave sees any returned ID as new; null input or data
   * types fall back to the rich-text defaults.
   */
  MTAttributeTypeImpl(MTStoreImpl store, long repositoryID, String uuid, String inputType, String dataType) {
    super(store);

    uuid = validate(uuid);

    inputType = validate(inputType);
    dataType = validate(dataType);

    valueMap = new ValueMap(ValueMap.Type.FULL, "DescriptionTypeEntity");
    valueMap.putLong("id", 0l);

    valueMap.putString("uuid", uuid);
    valueMap.putDate("lastModified", new Date());

    valueMap.putLong("repositoryID", repositoryID);

    // Keys are symbol type IDs or "MODEL"; values are connection positions, -1 when none was
    // given.
    valueMap.putMap("connectedTo", new HashMap<String, Object>());
    valueMap.putSet("addToSymbolTypes", new HashSet<String>());

    valueMap.putSet("repositionedSymbolTypes", new HashSet<String>());

    valueMap.putSet("removeFromSymbolTypes", new HashSet<String>());

    valueMap.putString("inputType", inputType == null ? "rich-text-editor" : inputType);
    valueMap.putString("dataType", dataType == null ? "se.pelrabex.rich.text" : dataType);
    valueMap.putString("iconURL", "icon:t16/object_ball.png");

    valueMap.putMap("hiddenMap", new HashMap<String, Set<String>>());

    previousDataType = null;

    // One entry per current language, each with NEW_TITLE and empty summary and refinement, so the
    // per-language getters and setters find an entry.
    Map<Long, Map> langMap = new HashMap<Long, Map>();
    for(MTLanguage lang : store.getCurrentLanguages()) {
      Map langInfo = new HashMap<String, String>();
      langInfo.put("languageMapTitle", NEW_TITLE);
      langInfo.put("languageMapSummary", "");
      langInfo.put("languageMapRefinement", "");
      langMap.put(lang.getID(), langInfo);
    }
    valueMap.putMap("languageMap", langMap);

    history = new MTHistoryImpl(store, "DescriptionTypeEntity", this);
  }

  /**
   * Rejects maps of another entity type and adds any missing pending-change sets, because the
   * connect and remove methods read them without null checks.
   */
  MTAttributeTypeImpl(MTStoreImpl store, ValueMap valueMap) {
    super(store);
    this.valueMap = valueMap;
    if (!"DescriptionTypeEntity".equals(valueMap.getEntityTypeName())) {
      throw new IllegalArgumentException(
          "Wrong entity type name: " + valueMap.getEntityTypeName() + ": Expected \"DescriptionTypeEntity\"");
    }

    if (!valueMap.containsKey("addToSymbolTypes")) {
      valueMap.putSet("addToSymbolTypes", new HashSet<String>());
    }

    if (!valueMap.containsKey("removeFromSymbolTypes")) {
      valueMap.putSet("removeFromSymbolTypes", new HashSet<String>());
    }

    if (!valueMap.containsKey("repositionedSymbolTypes")) {
      valueMap.putSet("repositionedSymbolTypes", new HashSet<String>());
    }
    history = new MTHistoryImpl(store, "DescriptionTypeEntity", this, valueMap.getString("path"),
        valueMap.getBoolean("edited"));

    // Remembers the loaded data type so postSave can detect a change.
    previousDataType = valueMap.getString("dataType");
  }

  @Override
  public MTHistory getHistory() {
    return history;
  }

  /**
   * Equal to any MTAttributeTypeHeader that is the same instance or whose ID equalsID accepts;
   * hashCode is also derived from the ID alone.
   */
  @Override
  public boolean equals(Object obj) {
    if (obj instanceof MTAttributeTypeHeader) {
      MTAttributeTypeHeader other = (MTAttributeTypeHeader)obj;
      return this == other || equalsID(getID(), other.getID());
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    return Long.valueOf(getID()).hashCode();
  }

  ValueMap toValueMap() {
    return valueMap.clone();
  }

  ValueMap getValueMap() {
    return valueMap;
  }

  @Override
  public long getID() {
    return valueMap.getLong("id");
  }

  @Override
  public Date getLastModified() {
    return valueMap.getDate("lastModified");
  }

  @Override
  public String getTitle() {
    return getTitle(getStore().getCurrentLanguage());
  }

  /**
   * Returns "" for a null language, a missing language map or a missing entry; a present entry may
   * still yield null.
   */
  @Override
  public String getTitle(MTLanguageHeader language) {
    if (language == null) {
      return "";
    }

    Map<Long, Map> langMap = (Map<Long, Map>)valueMap.getMap("languageMap");
    if (langMap == null) {
      return "";
    }
    Map m = langMap.get(language.getID());
    if (m == null) {
      return "";
    }
    return (String)m.get("languageMapTitle");
  }

  @Override
  public String getUUID() {
    return valueMap.getString("uuid");
  }

  @Override
  public MTAttributeType expand() throws MTAccessException {
    valueMap.setType(ValueMap.Type.FULL);
    return this;
  }

  @Override
  public String getSummary() {
    return getSummary(getStore().getCurrentLanguage());
  }

  /**
   * Unlike getTitle there are no null checks: a language without an entry makes this throw
   * NullPointerException.
   */
  @Override
  public String getSummary(MTLanguageHeader language) {
    Map<Long, Map> langMap = valueMap.getMap("languageMap");
    return (String)langMap.get(language.getID()).get("languageMapSummary");
  }

  @Override
  public String getRefinement() {
    return getRefinement(getStore().getCurrentLanguage());
  }

  @Override
  public String getRefinement(MTLanguageHeader language) {
    Map<Long, Map> langMap = valueMap.getMap("languageMap");

    // The missing entry is filled with a copy of the default language's map.
    if (langMap.get(language.getID()) == null) {
      getStore().getCurrentLanguages().stream().filter(MTLanguageHeader::isDefaultLanguage).findAny()
          .ifPresent(l -> {
            Map defaultInfo = langMap.get(l.getID());
            if (defaultInfo != null) {
              langMap.put(language.getID(), new HashMap(defaultInfo));
            }
          });
    }
    // Still missing when no current language is the default or the default has no entry; the
    // message lists the whole language map to help trace the gap.
    if (langMap.get(language.getID()) == null) {
      throw new NullPointerException(
          "Cannot find a proper refinement for the attribute type:\n" + "\t[id:" + getID() + ", "
              + getTitle() + "]\n" + "The langMap info (where we would look for a refinement) is:\n\t"
              + langMap + "\n" + "We're looking for an entry for language:\n\t"
              + "[id:" + language.getID() + ", "
              + language.getTitle() + "]");
    }
    return (String)langMap.get(language.getID()).get("languageMapRefinement");
  }

  /**
   * hiddenMap is keyed by model type ID and holds the IDs of types hidden in that model type; the
   * set is created on first use.
   */
  @Override
  public void setVisibility(ModelType modelType, Type connectionType, boolean visible) {
    Set<String> types = (Set)valueMap.getMap("hiddenMap").get(modelType.getID());

    if(types == null) {
      types = new HashSet<>();
      valueMap.getMap("hiddenMap").put(modelType.getID(), types);
    }


    if(visible) {
      types.remove(connectionType.getID());
    } else {
      types.add(connectionType.getID());
    }
  }

  /**
   * Only a model type (when connected to models) or a connected symbol type can be visible; it is
   * visible unless listed as hidden for the context. Every other type returns false.
   */
  @Override
  public boolean isVisible(ModelType context, Type t) {
    Map hiddenMap = valueMap.getMap("hiddenMap");

    // This branch relies on an existing "MODEL" connection; the next relies on SymbolType equality
    // for the containsKey lookup.
    if (t instanceof ModelType && isConnectedToModels()) {
      if (hiddenMap == null) {
          return true;
      }
      Set<String> types = (Set<String>) hiddenMap.get(context.getID());
      return types == null || !types.contains(t.getID());

    } else if (t instanceof SymbolType && getConnectedSymbolTypes().containsKey(t)) {
      if (hiddenMap == null) {
          return true;
      }
      Set<String> types = (Set<String>) hiddenMap.get(context.getID());
      return types == null || !types.contains(t.getID());

    }
      return false;
  }

  @Override
  public boolean isConnectedToModels() {
    return valueMap.getMap("connectedTo").containsKey("MODEL");
  }

  /**
   * Builds a new map on each call, resolving each non-"MODEL" key through the store.
   */
  @Override
  public Map<SymbolType, Integer> getConnectedSymbolTypes() {
    Map<SymbolType, Integer> types = new HashMap<SymbolType, Integer>();
    for (Map.Entry<String, Integer> typeID : ((Map<String, Integer>)valueMap.getMap("connectedTo")).entrySet()) {
      if(!"MODEL".equals(typeID.getKey())) {
        types.put(getStore().getSymbolType(typeID.getKey()), typeID.getValue());
      }
    }
    return types;
  }

  @Override
  public int getConnectedToModelPosition() {
    // Unboxing a missing "MODEL" entry throws NullPointerException, so check isConnectedToModels
    // first.
    return (Integer)valueMap.getMap("connectedTo").get("MODEL");
  }

  public void setLastModified(Date lastModified) {
    valueMap.putDate("lastModified", lastModified);
    // Also written as "updatedLastModified", which postSave removes after a save.
    valueMap.putDate("updatedLastModified", lastModified);
  }

  @Override
  public void connectToSymbolType(SymbolType type) {
    connectToSymbolType(type, -1);
  }

  /**
   * Example: a saved connection at position 2 that is connected again at 3 is marked repositioned.
   * If it was removed and then reconnected, only its pending removal is cancelled and the position
   * becomes 3. A brand-new type goes into addToSymbolTypes.
   */
  @Override
  public void connectToSymbolType(SymbolType type, int pos) {
    valueMap.assertFull();

    Set<String> addToSymbolTypes = valueMap.getSet("addToSymbolTypes");
    Set<String> removeFromSymbolTypes = valueMap.getSet("removeFromSymbolTypes");
    Set<String> repositionedSymbolTypes = valueMap.getSet("repositionedSymbolTypes");
    Map<String, Integer> connectedTo = valueMap.getMap("connectedTo");
    String symbolTypeId = type.getID();
    // A key that is connected and not pending addition is already saved on the server.
    if(connectedTo.containsKey(symbolTypeId) && !addToSymbolTypes.contains(symbolTypeId)) {
      removeFromSymbolTypes.remove(symbolTypeId);
      // Integer unboxed against int; an unchanged position needs no repositioning.
      if(connectedTo.get(symbolTypeId) == pos) {
        return;
      }
      repositionedSymbolTypes.add(symbolTypeId);
    } else {
      if(!removeFromSymbolTypes.remove(symbolTypeId)) {
        addToSymbolTypes.add(symbolTypeId);
      }
    }
    connectedTo.put(symbolTypeId, pos);
  }

  /**
   * Undoing a pending addition just cancels it; otherwise a removal is recorded for save.
   */
  @Override
  public void removeFromSymbolType(SymbolType type) {
    valueMap.assertFull();
    Set<String> addToSymbolTypes = valueMap.getSet("addToSymbolTypes");
    Set<String> removeFromSymbolTypes = valueMap.getSet("removeFromSymbolTypes");
    valueMap.getMap("connectedTo").remove(type.getID());
    if(!addToSymbolTypes.remove(type.getID())) {
      removeFromSymbolTypes.add(type.getID());
    }

  }

  @Override
  public void connectToModels() {
   connectToModels(-1);
  }

  /**
   * Same bookkeeping as connectToSymbolType, using the reserved key "MODEL" in the same sets and
   * map.
   */
  @Override
  public void connectToModels(int pos) {
    valueMap.assertFull();
    Set<String> addToSymbolTypes = valueMap.getSet("addToSymbolTypes");
    Set<String> removeFromSymbolTypes = valueMap.getSet("removeFromSymbolTypes");
    Set<String> repositionedSymbolTypes = valueMap.getSet("repositionedSymbolTypes");
    Map<String, Integer> connectedTo = valueMap.getMap("connectedTo");
    String typeId = "MODEL";
    if(connectedTo.containsKey(typeId) && !addToSymbolTypes.contains(typeId)) {
      removeFromSymbolTypes.remove(typeId);
      if(connectedTo.get(typeId) == pos) {
        return;
      }
      repositionedSymbolTypes.add(typeId);
    } else {
      if(!removeFromSymbolTypes.remove(typeId)) {
        addToSymbolTypes.add(typeId);
      }
    }
    connectedTo.put(typeId, pos);
  }

  @Override
  public void removeFromModels() {
    valueMap.assertFull();
    Set<String> addToSymbolTypes = valueMap.getSet("addToSymbolTypes");
    Set<String> removeFromSymbolTypes = valueMap.getSet("removeFromSymbolTypes");
    valueMap.getMap("connectedTo").remove("MODEL");
    if(!addToSymbolTypes.remove("MODEL")) {
      removeFromSymbolTypes.add("MODEL");
    }
  }

  /**
   * Sends the whole map; exceptions propagate before the reset below, so pending sets are cleared
   * only after a successful save.
   */
  @Override
  public void save() throws MTAccessException {
    valueMap.assertFull();
    try {
      postSave(service(DescriptionService.class).saveDescriptionType(valueMap));
    } catch (AccessDeniedException t) {
      throw new MTAccessException("Error saving attribute type:", t);
    } catch (ServiceConnectException ex) {
      throw new MTConnectException(ex);
    }
    valueMap.putSet("addToSymbolTypes", new HashSet<String>());
    valueMap.putSet("removeFromSymbolTypes", new HashSet<String>());
    valueMap.putSet("repositionedSymbolTypes", new HashSet<String>());
  }

  @Override
  public void setSummary(String summary) {
    setSummary(getStore().getCurrentLanguage(), summary);
  }

  @Override
  public void setSummary(MTLanguageHeader language, String summary) {
    summary = validate(summary);

    valueMap.assertFull();
    Map<Long, Map> langMap = valueMap.getMap("languageMap");
    langMap.get(language.getID()).put("languageMapSummary", summary);
  }

  @Override
  public void setTitle(String title) {
    setTitle(getStore().getCurrentLanguage(), title);
  }

  /**
   * While the current-language title still equals NEW_TITLE, the new title goes to every current
   * language. Example: for a fresh type in two languages, setTitle(de, "Cost") sets both to
   * "Cost", and later calls change one language only.
   */
  @Override
  public void setTitle(MTLanguageHeader language, String title) {
    title = validate(title);

    valueMap.assertFull();
    Map<Long, Map> langMap = valueMap.getMap("languageMap");
    if (NEW_TITLE.equals(getTitle())) {
      // The title had not been set. Pick the language of the first (caller's) title change to use for all
      // languages.
      for(MTLanguage lang : getStore().getCurrentLanguages()) {
        langMap.get(lang.getID()).put("languageMapTitle", title);
      }
    } else {
      langMap.get(language.getID()).put("languageMapTitle", title);
    }
  }

  @Override
  public void setDataType(String dataType) {
    dataType = validate(dataType);

    valueMap.assertFull();
    valueMap.putString("dataType", dataType);
  }

  @Override
  public void setInputType(String inputType) {
    inputType = validate(inputType);

    valueMap.assertFull();
    valueMap.putString("inputType", inputType);
  }

  @Override
  public void setRefinement(String refinement) {
    setRefinement(getStore().getCurrentLanguage(), refinement);
  }

  /**
   * Writes only the given language; unlike getRefinement it does not create a missing entry, so a
   * missing entry throws NullPointerException.
   */
  @Override
  public void setRefinement(MTLanguageHeader language, String refinement) {
    String validRefinement = validate(refinement);

    valueMap.assertFull();

    Consumer<MTLanguageHeader> setForLang = lang -> {
      Map<Long, Map> langMap = valueMap.getMap("languageMap");
      langMap.get(lang.getID()).put("languageMapRefinement", validRefinement);
    };

    setForLang.accept(language);
  }

  @Override
  public String getDataType() {
    return valueMap.getString("dataType");
  }

  @Override
  public String getInputType() {
    return valueMap.getString("inputType");
  }

  @Override
  public ValueMap getBulkSaveValueMap() {
    return valueMap;
  }

  /**
   * The bulk result is looked up by UUID, since an unsaved record has no ID yet.
   */
  @Override
  public void postBulkSave(BulkOperationResult result) {
    postSave(result.getID(getUUID()));
  }

  /**
   * Example: id 0 and newID 17 stores 17 and fires added. A null or equal newID fires changed.
   */
  private void postSave(Long newID) {
    boolean isNew = false;
    if (newID != null) {
      if (!newID.equals(getID())) {
        isNew = true;
      }
      valueMap.putLong("id", newID);
    }
    valueMap.remove("updatedLastModified");
    if (isNew) {
      getStore().fireAttributeTypeAdded(this);
    } else {
      getStore().fireAttributeTypeChanged(this);
    }
    // A data type different from the one loaded or last saved deletes every stored description of
    // this type.
    if (previousDataType != null && !previousDataType.equals(getDataType())) {
      clearData();
      previousDataType = getDataType();
    }
  }

  /**
   * Deletes on the server by ID, then notifies store listeners.
   */
  @Override
  public void remove() throws MTAccessException {
    service(DescriptionService.class).removeDescriptionTypes(repoID(), Arrays.asList(getID()));
    getStore().fireAttributeTypeRemoved(this);
  }


  @Override
  public URL getIconURL() {
    return getIconURL(16);
  }

  /**
   * Example for size 32: "icon:t16/object_ball.png" becomes "icon:t32/object_ball.png", "ball.png"
   * becomes "icon:32/ball.png", and null gives the default ball at t32. "o16" is tested before
   * "t16", so only the first matching pattern is replaced.
   */
  @Override
  public URL getIconURL(int size) {
    String url = valueMap.getString("iconURL");
    if (url == null) {
      return URLS.createURL("icon:t" + size + "/object_ball.png");
    } else if (!url.contains("/")) {
      // There may be some random old resource designations here. Don't do anything about them.
      return URLS.createURL("icon:" + size + "/" + url);
    } else {
      if (url.contains("o16")) {
        url = url.replace("o16", "o" + size);
      } else if (url.contains("t16")) {
        url = url.replace("t16", "t" + size);
      } else if (url.contains("icon:symbol/16/")) {
        url = url.replace("icon:symbol/16/", "icon:symbol/" + size + "/");
      }
      return URLS.createURL(url);
    }
  }

  @Override
  public void setIconURL(URL iconURL) {
    valueMap.assertFull();
    valueMap.putString("iconURL", iconURL == null ? null : iconURL.toExternalForm());
  }

  /**
   * Two service calls: fetch the IDs of all descriptions of this type in its repository, then
   * delete them.
   */
  public void clearData() throws MTAccessException {
    Long repoID = valueMap.getLong("repositoryID");
    List<Long> descrIDs = service(DescriptionService.class).getDescriptionIDsByDescriptionType(repoID, getID());
    service(DescriptionService.class).removeDescriptions(repoID, descrIDs);
  }

  /**
   * Does nothing for null or empty keys or for data types other than option and checklist, the
   * only ones sent to the server here.
   */
  public void removeRefinementValues(Set<String> removedKeys) throws MTAccessException {
    if (removedKeys == null || removedKeys.isEmpty()) {
        return;
    }
    String dataType = getDataType();
    if (!"se.pelrabex.option.attribute".equals(dataType) && !"se.pelrabex.checklist.attribute".equals(dataType)) {
        return;
    }
    Long repoID = valueMap.getLong("repositoryID");
    service(DescriptionService.class).removeRefinementValues(repoID, getID(), removedKeys);
  }

  /**
   * According to a defined list of data types, decides if a description type of the given data type should be
   * translatable or not.
   */
  public static boolean isTranslatable(String dataType) {
    // Example: the default "se.pelrabex.rich.text" and null both return true; only the three
    // listed data types return false.
    return !Arrays.asList("se.pelrabex.option.attribute", "se.pelrabex.checklist.attribute", "se.pelrabex.symbol.attribute").contains(dataType);
  }
}
