/*
 * Represents one layer type in a client-side store, built either from a ValueMap sent by the
 * server or fresh, with placeholder titles for every current language. The constructor unpacks the
 * ValueMap into fields. Setters change those fields only after the map passes assertFull.
 * toValueMap packs the fields back into the same map when save sends it to LayerService. Titles
 * and translated flags live in two maps keyed by language ID, and symbol types are held as ID
 * strings. save and remove both refuse to run when repositoryID differs from repoID().
 */
package se.pelrabex.mt.store;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLanguageHeader;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.LayerService;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.tools.URLS;

/**
 * Implementation of MTLayerType.
 *
 * @see MTLayerType
 * @see AbstractMTImpl
 */
public class MTLayerTypeImpl extends AbstractMTImpl implements MTLayerType
{
  /**
   * The bundle is loaded once per class. NEW_TITLE is the placeholder title given to every
   * language of a new layer type, and setTitle(MTLanguage, String) compares against it to detect a
   * title nobody has set yet.
   */
  private static final ResourceBundle langBundle =
          ResourceBundle.getBundle("Strings");
  private final static String NEW_TITLE = langBundle.getString(
          "MTLayerTypeImpl.newType");
  /**
   * The same ValueMap instance is kept for the object's whole life: toValueMap writes into it and
   * save sends it, and its FULL/assertFull state decides whether the setters may run.
   */
  private final ValueMap      valueMap;
  /**
   * Stays 0 for a layer type built by the creating constructor until save replaces it with the ID
   * returned by the service.
   */
  private long                id;
  private String              uuid;
  private Map<Long, Boolean>  translatedMap;
  private Map<Long, String>   titles;
  private int                 zOrder;
  private String              modelType;
  /**
   * Holds symbol type IDs rather than SymbolType objects, so duplicates collapse and lookups go
   * through the store when asked.
   */
  private final Set<String>   objectTypes = new HashSet<>();
  /**
   * Null means no icon was set or the stored value could not be parsed; getIconURL substitutes a
   * default in that case.
   */
  private URL                 iconURL;
  private long                repositoryID;

  /**
   * Constructor that loads an existing layer type.
   *
   * @param store An MTStoreImpl object;
   * @param valueMap A serialized ValueMap object that represents a layer type;
   * @throws IllegalArgumentException If the identifiers of the
   *         <CODE>valueMap</CODE> aren't recognised;
   */
  MTLayerTypeImpl(MTStoreImpl store, ValueMap valueMap)
  {
    super(store);
    this.valueMap = valueMap;

    // The entity name is checked before any field is read, so a map for another entity fails fast
    // with IllegalArgumentException.
    if (!"LayerTypeEntity".equals(valueMap.getEntityTypeName()))
    {
      throw new IllegalArgumentException("Wrong entity type name: " +
                                         valueMap.getEntityTypeName() +
                                         ": Expected \"LayerTypeEntity\"");
    }
    
    this.id = valueMap.getLong("id");
    this.uuid = valueMap.getString("uuid");
    this.titles = new HashMap<>();
    this.translatedMap = new HashMap<>();
    // Keyed by language ID; each inner map carries the title and the translated flag for that
    // language.
    Map<Long, Map<String, Object>> langMaps = valueMap.getMap("languageMap");
    
    for (Map.Entry<Long, Map<String, Object>> entry: langMaps.entrySet())
    {
      long langID = entry.getKey();
      String title = (String)entry.getValue().get("languageMapTitle");
      // A language entry without the flag stores null here, which isTranslated treats as false.
      Boolean translated = (Boolean)entry.getValue().get(
              "languageMapTranslated");
        
      titles.put(langID, title);
      translatedMap.put(langID, translated);
    }
    
    this.zOrder = valueMap.getInteger("zOrder");
    this.modelType = valueMap.getString("modelType");
    this.repositoryID = valueMap.getLong("repositoryID");
    // Symbolic icon names and plain URL strings are both accepted; see parseURL.
    this.iconURL = parseURL(valueMap.getString("iconURL"));

    // The list is stored as IDs each followed by ';', so "A;B;" splits to ["A", "B"] because
    // String.split drops trailing empty strings. Blank pieces are skipped, but kept names are
    // added untrimmed.
    String[] typeNames = valueMap.getString("objectTypes").split(";");
    for ( String name : typeNames )
    {
      if ( !name.trim().isEmpty() )
      {
        objectTypes.add(name);
      }
    }
  }
  
  /**
   * Constructor that creates a new layer type.
   *
   * @param store An MTStoreImpl object;
   * @param uuid The layer type's UUID;
   * @param repositoryID The layer type's repository identifier;
   */
  MTLayerTypeImpl(MTStoreImpl store, String uuid, long repositoryID)
  {
    super(store);
    // The uuid goes through validate before anything else is built.
    uuid = validate(uuid);
    // A new map is created in FULL form with the same entity name the loading constructor
    // requires, so setters pass assertFull straight away.
    this.valueMap = new ValueMap(ValueMap.Type.FULL, "LayerTypeEntity");
    this.id = 0;
    this.uuid = uuid;
    this.titles = new HashMap<>();
    this.translatedMap = new HashMap<>();
    
    // Each current language gets the placeholder title and an untranslated flag; modelType, zOrder
    // and iconURL keep their defaults of null, 0 and null.
    for (MTLanguage lang: store.getCurrentLanguages())
    {
      titles.put(lang.getID(), NEW_TITLE);
      translatedMap.put(lang.getID(), false);
    }
    
    this.repositoryID = repositoryID;
  }
  
  long getRepositoryID()
  {
    return repositoryID;
  }

  /**
   * Writes the fields into the shared valueMap and returns that same instance. languageMap is
   * rebuilt only for the store's current languages, so a title held for language 3 is dropped when
   * only languages 1 and 2 are current.
   */
  ValueMap toValueMap()
  {
    valueMap.putLong("id", id);
    valueMap.putString("uuid", uuid);
    valueMap.putInteger("zOrder", zOrder);
    valueMap.putLong("repositoryID", repositoryID);
    valueMap.putString("modelType", modelType);
    valueMap.putString("objectTypes", convertObjectTypesToString());
    // A missing icon is written as null rather than as the default icon that getIconURL reports.
    valueMap.putString("iconURL", iconURL == null?
                                  null:iconURL.toExternalForm());

    Map<Long, Map<String, Object>> langMaps = new HashMap<>();
    for (MTLanguage lang: getStore().getCurrentLanguages())
    {
      Map<String, Object> langMap = new HashMap<>();
      langMap.put("languageMapTitle", titles.get(lang.getID()));
      langMap.put("languageMapTranslated", translatedMap.get(lang.getID()));
      langMaps.put(lang.getID(), langMap);
    }
    
    valueMap.putMap("languageMap", langMaps);
    
    return valueMap;
  }
  
  @Override
  public boolean equals(Object obj)
  {
    // Two instances match when they are the same object or when equalsID accepts their ids.
    if (obj instanceof MTLayerTypeImpl)
    {
      MTLayerTypeImpl other = (MTLayerTypeImpl) obj;
      return this == other || equalsID(this.id, other.id);
    }
    else
    {
      return false;
    }
  }

  @Override
  public int hashCode()
  {
    // The hash follows id, which save replaces, so an instance hashed before its first save can
    // hash differently afterwards.
    return new Long(this.id).hashCode();
  }

  @Override
  public long getID()
  {
    return id;
  }

  /**
   * Uses the store's current language; returns null if no title is held for it.
   */
  public String getTitle()
  {
    return getTitle(getStore().getCurrentLanguage());
  }

  public String getTitle(MTLanguageHeader language)
  {
    return titles.get(language.getID());
  }

  @Override
  public String getUUID()
  {
    return uuid;
  }

  @Override
  public ModelType getModelType()
  {
    // Only the model type ID is stored, and it is resolved through the store on every call.
    return getStore().getModelType(modelType);
  }

  @Override
  public int getZOrder()
  {
    return zOrder;
  }

  /**
   * Only flips the held valueMap to FULL in place so later setters pass assertFull; the fields
   * themselves are left as they are.
   */
  public MTLayerType expand() throws MTAccessException
  {
    valueMap.setType(ValueMap.Type.FULL);
    return this;
  }

  @Override
  public Set<SymbolType> getSymbolTypes()
  {
    // A new set is built on each call by resolving every stored ID through the store, so changes
    // to it do not affect objectTypes.
    Set<SymbolType> types = new HashSet<>();
    for( String typeID : objectTypes )
    {
      types.add(getStore().getSymbolType(typeID));
    }
    return types;
  }

  public URL getIconURL()
  {
    // Falls back to the generic layers icon when no icon is held.
    return iconURL == null ? URLS.createURL("icon:t16/layers.png") : iconURL;
  }

  public boolean isTranslated(MTLanguage language)
  {
    // The default language counts as translated whatever the map says. Other languages count only
    // when their flag is exactly Boolean.TRUE, so a missing entry or null means untranslated.
    if (language.isDefaultLanguage())
    {
      return true;
    }
    else
    {
      return Boolean.TRUE.equals(translatedMap.get(language.getID()));
    }
  }

  public boolean isBackgroundLayerType()
  {
    // Always false for this type.
    return false;
  }

  public void setIconURL(URL iconURL)
  {
    // Each setter first calls assertFull on the held map before changing state.
    valueMap.assertFull();
    this.iconURL = iconURL;
  }

  public void setModelType(ModelType modelType)
  {
    valueMap.assertFull();
    // Only the ID is kept; getModelType looks it up again through the store.
    this.modelType = modelType.getID();
  }

  public void setSymbolTypes(Set<SymbolType> types)
  {
    valueMap.assertFull();
    // Clearing first makes this a full replacement rather than a merge.
    objectTypes.clear();
    for ( SymbolType type : types )
    {
      objectTypes.add(type.getID());
    }
  }

  public void setTitle(String title)
  {
    title = validate(title);
    valueMap.assertFull();
    // Writes only the title for the store's current language.
    this.titles.put(getStore().getCurrentLanguage().getID(), title);
  }

  public void setTitle(MTLanguage language, String title)
  {
    title = validate(title);
    valueMap.assertFull();
    // While the current-language title is still the placeholder, the given title is copied to
    // every current language and the language argument is ignored. For example, with languages 1
    // and 2 current and an untouched new type, setTitle(lang2, "Roads") sets both titles to
    // "Roads"; after that, each call changes only its own language.
    if (NEW_TITLE.equals(getTitle()))
    {
      for (MTLanguage lang: getStore().getCurrentLanguages())
      {
        this.titles.put(lang.getID(), title);
      }
    }
    else
    {
      this.titles.put(language.getID(), title);
    }
  }

  public void setZOrder(int zOrder)
  {
    valueMap.assertFull();
    this.zOrder = zOrder;
  }

  public void remove() throws MTAccessException
  {
    valueMap.assertFull();

    // Both remove and save are blocked with IllegalStateException when this layer type's
    // repositoryID differs from repoID().
    if(this.repositoryID != repoID())
    {
      throw new IllegalStateException("The layer type does not belong to the " +
                                      "current repository!");
    }

    // The service takes a list of IDs, so the single id is wrapped in a one-element list.
    List<Long> typeId = new ArrayList<>();
    typeId.add(id);
    try
    {
      service(LayerService.class).removeLayerTypes(typeId);
    }
    catch ( AccessDeniedException t )
    {
      // Service access errors are rethrown as the store's own exception types, with the original
      // as the cause.
      throw new MTAccessException("Error removing layer type: ", t);
    }
    catch ( ServiceConnectException ex )
    {
      throw new MTConnectException(ex);
    }
  }

  public void save(boolean applyRules) throws MTAccessException
  {
    valueMap.assertFull();

    if(this.repositoryID != repoID())
    {
      throw new IllegalStateException("The layer type does not belong to the " +
                                      "current repository!");
    }

    try
    {
      // applyRules is put into the same map that toValueMap returns, so the flag stays in valueMap
      // after the call.
      ValueMap vm = toValueMap();
      vm.putBoolean("applyRules", applyRules);
      // The ID returned by the service replaces id, so a new type's 0 becomes its stored ID.
      this.id = service(LayerService.class).saveLayerType(vm);
    }
    catch ( AccessDeniedException t )
    {
      throw new MTAccessException("Error saving layer type: ", t);
    }
    catch ( ServiceConnectException ex )
    {
      throw new MTConnectException(ex);
    }
  }

  public void setTranslated(MTLanguage language, boolean translated)
  {
    // Unlike the other setters, this one does not call assertFull.
    translatedMap.put(language.getID(), translated);
  }

  private String convertObjectTypesToString()
  {
    // Each ID is followed by ';', giving "A;B;" for two IDs and "" for none; the order follows
    // HashSet iteration. The constructor's split-and-skip-blanks loop reads this format back.
    StringBuilder sb = new StringBuilder();
    for ( String type : objectTypes )
    {
      sb.append(type+";");
    }
    return sb.toString();
  }

/**
 * Parses a URL value (String) from the ValueMap into a URL.
 * @param vmValue URL String value from ValueMap.
 * @return A URL object containing the URL in vmValue, or null if vmValue
 * is null or not a valid URL.
 */
  private URL parseURL(String vmValue)
  {
    // A null value means no icon, so the field stays null.
    if(vmValue == null)
      return null;

    // Known symbolic names map to built-in icon: URLs; any other string is parsed as an ordinary
    // URL in the default branch.
    switch(vmValue)
    {
      case "BUSINESS_OBJECT_NEW":
        return URLS.createURL("icon:16/business_object_new.png");
      case "PROCESS_NEW":
        return URLS.createURL("icon:16/process_new.png");
      case "ACTIVITY_NEW":
        return URLS.createURL("icon:16/activity_new.png");
      case "PROJECT_NEW":
        return URLS.createURL("icon:16/project_new.png");
      case "DECISION_OR_NEW":
        return URLS.createURL("icon:16/decision_or_new.png");
      case "DECISION_AND_NEW":
        return URLS.createURL("icon:16/decision_and_new.png");
      case "JOIN_NEW":
        return URLS.createURL("icon:16/join_new.png");
      case "REQUIREMENT_NEW":
        return URLS.createURL("icon:16/requirement_new.png");
      case "TARGET_NEW":
        return URLS.createURL("icon:16/target_new.png");
      case "INDICATOR_NEW":
        return URLS.createURL("icon:16/indicator_new.png");
      case "ROLE_NEW":
        return URLS.createURL("icon:16/role_new.png");
      case "POSITION_NEW":
        return URLS.createURL("icon:16/position_new.png");
      case "POSITION_TORSO_NEW":
        return URLS.createURL("icon:16/position_torso_new.png");
      case "INTERESTED_PARTY_NEW":
        return URLS.createURL("icon:16/interested_party_new.png");
      case "FORUM_NEW":
        return URLS.createURL("icon:16/forum_new.png");
      case "ORGANISATION_NEW":
        return URLS.createURL("icon:16/organisation_new.png");
      case "INDIVIDUAL_NEW":
        return URLS.createURL("icon:16/individual_man_new.png");
      case "INDIVIDUAL_WOMAN_NEW":
        return URLS.createURL("icon:16/individual_woman_new.png");
      case "PROBLEM_NEW":
        return URLS.createURL("icon:16/problem_new.png");
      case "RISK_NEW":
        return URLS.createURL("icon:16/risk_new.png");
      case "POSSIBILITY_NEW":
        return URLS.createURL("icon:16/possibility_new.png");
      case "LOCATION_NEW":
        return URLS.createURL("icon:16/location_new.png");
      case "TIME_NEW":
        return URLS.createURL("icon:16/time_new.png");
      case "EXTERNAL_SYSTEM_NEW":
        return URLS.createURL("icon:16/external_system_new.png");
      case "ARCHIVE_NEW":
        return URLS.createURL("icon:16/archive_new.png");
      case "TEXT_NEW":
        return URLS.createURL("icon:16/text.png");
      case "SYMBOL_DOCUMENT":
        return URLS.createURL("icon:16/core_document_new.png");
      case "SYMBOL_MESSAGE":
        return URLS.createURL("icon:16/message_new.png");
      case "SYMBOL_TOOL":
        return URLS.createURL("icon:16/tool_new.png");
      case "SYMBOL_STRENGTH":
        return URLS.createURL("icon:16/strength_new.png");
      case "SYMBOL_WEAKNESS":
        return URLS.createURL("icon:16/weakness_new.png");
      case "SYMBOL_WEB_COMPONENT":
        return URLS.createURL("icon:16/component.png");
      case "BUSINESS_OBJECT":
        return URLS.createURL("icon:16/business_object.png");
      case "PROCESS":
        return URLS.createURL("icon:16/process.png");
      case "ACTIVITY":
        return URLS.createURL("icon:16/activity.png");
      case "PROJECT":
        return URLS.createURL("icon:16/project.png");
      case "DECISION_OR":
        return URLS.createURL("icon:16/decision_or.png");
      case "DECISION_AND":
        return URLS.createURL("icon:16/decision_and.png");
      case "JOIN":
        return URLS.createURL("icon:16/join.png");
      case "REQUIREMENT":
        return URLS.createURL("icon:16/requirement.png");
      case "TARGET":
        return URLS.createURL("icon:16/target.png");
      case "INDICATOR":
        return URLS.createURL("icon:16/indicator.png");
      case "ROLE":
        return URLS.createURL("icon:16/role.png");
      case "POSITION":
        return URLS.createURL("icon:16/position.png");
      case "POSITION_TORSO":
        return URLS.createURL("icon:16/position_torso.png");
      case "INTERESTED_PARTY":
        return URLS.createURL("icon:16/interested_party.png");
      case "FORUM":
        return URLS.createURL("icon:16/forum.png");
      case "ORGANISATION":
        return URLS.createURL("icon:16/organisation.png");
      case "INDIVIDUAL":
        return URLS.createURL("icon:16/individual_man.png");
      case "INDIVIDUAL_WOMAN":
        return URLS.createURL("icon:16/individual_woman.png");
      case "PROBLEM":
        return URLS.createURL("icon:16/problem.png");
      case "RISK":
        return URLS.createURL("icon:16/risk.png");
      case "POSSIBILITY":
        return URLS.createURL("icon:16/possibility.png");
      case "LOCATION":
        return URLS.createURL("icon:16/location.png");
      case "TIME":
        return URLS.createURL("icon:16/time.png");
      case "EXTERNAL_SYSTEM":
        return URLS.createURL("icon:16/external_system.png");
      case "ARCHIVE":
        return URLS.createURL("icon:16/archive.png");
      case "TEXT":
        return URLS.createURL("icon:16/text.png");
      case "CHOOSER_01":
        return URLS.createURL("icon:16/music.png");
      case "CHOOSER_02":
        return URLS.createURL("icon:16/gauge.png");
      case "CHOOSER_03":
        return URLS.createURL("icon:16/bullet_ball_glass_red.png");
      case "CHOOSER_04":
        return URLS.createURL("icon:16/information_blue.png");
      case "CHOOSER_05":
        return URLS.createURL("icon:16/cubes_blue.png");
      case "CHOOSER_06":
        return URLS.createURL("icon:16/heart.png");
      case "CHOOSER_07":
        return URLS.createURL("icon:16/brickwall.png");
      case "CHOOSER_08":
        return URLS.createURL("icon:16/book_blue.png");
      case "CHOOSER_09":
        return URLS.createURL("icon:16/star_yellow.png");
      case "CHOOSER_10":
        return URLS.createURL("icon:16/apple.png");
      case "CHOOSER_11":
        return URLS.createURL("icon:16/copy.png");
      case "CHOOSER_12":
        return URLS.createURL("icon:16/view.png");
      case "CHOOSER_13":
        return URLS.createURL("icon:16/pawn_glass_green.png");
      case "CHOOSER_14":
        return URLS.createURL("icon:16/money2.png");
      case "CHOOSER_15":
        return URLS.createURL("icon:16/message.png");
      case "CHOOSER_16":
        return URLS.createURL("icon:16/fire.png");
      case "CHOOSER_17":
        return URLS.createURL("icon:16/forbidden.png");
      case "CHOOSER_18":
        return URLS.createURL("icon:16/help2.png");
      case "CHOOSER_19":
        return URLS.createURL("icon:16/dude3.png");
      case "CHOOSER_20":
        return URLS.createURL("icon:16/folder.png");
      case "CHOOSER_21":
        return URLS.createURL("icon:16/data.png");
      case "CHOOSER_22":
        return URLS.createURL("icon:16/note.png");
      case "CHOOSER_23":
        return URLS.createURL("icon:16/wrench.png");
      case "CHOOSER_24":
        return URLS.createURL("icon:16/document.png");
      case "CHOOSER_25":
        return URLS.createURL("icon:16/bullet_ball_glass_green.png");
      case "CHOOSER_26":
        return URLS.createURL("icon:16/cube_blue.png");
      case "CHOOSER_27":
        return URLS.createURL("icon:16/zoom_in.png");
      case "CHOOSER_28":
        return URLS.createURL("icon:16/home.png");
      case "CHOOSER_29":
        return URLS.createURL("icon:16/lock.png");
      case "CHOOSER_30":
        return URLS.createURL("icon:16/about.png");
      case "CHOOSER_31":
        return URLS.createURL("icon:16/folder2_green.png");
      case "CHOOSER_32":
        return URLS.createURL("icon:16/layers.png");
      case "CHOOSER_33":
        return URLS.createURL("icon:16/target.png");
      case "CHOOSER_34":
        return URLS.createURL("icon:16/lightbulb_on.png");
      case "CHOOSER_35":
        return URLS.createURL("icon:16/cloud.png");
      case "CHOOSER_36":
        return URLS.createURL("icon:16/bullet_ball_glass_yellow.png");
      case "CHOOSER_37":
        return URLS.createURL("icon:16/chart.png");
      case "CHOOSER_38":
        return URLS.createURL("icon:16/first_aid.png");
      case "CHOOSER_39":
        return URLS.createURL("icon:16/user1.png");
      case "CHOOSER_40":
        return URLS.createURL("icon:16/briefcase.png");
      case "CHOOSER_41":
        return URLS.createURL("icon:16/earth.png");
      case "CHOOSER_42":
        return URLS.createURL("icon:16/laptop.png");
      case "CHOOSER_43":
        return URLS.createURL("icon:16/gear.png");
      case "CHOOSER_44":
        return URLS.createURL("icon:16/clock.png");
      case "CHOOSER_45":
        return URLS.createURL("icon:16/pie-chart.png");
      case "CHOOSER_46":
        return URLS.createURL("icon:16/stopwatch.png");
      case "CHOOSER_47":
        return URLS.createURL("icon:16/trafficlight_on.png");
      case "LAYER":
        return URLS.createURL("icon:16/layers.png");
      default:
        // A malformed URL is logged as a warning and yields null, so getIconURL then reports the
        // default icon.
        try
        {
          return new URL(vmValue);
        }
        catch (MalformedURLException ex)
        {
          Logger.getLogger(getClass().getName())
                  .log(Level.WARNING, null, ex);
          return null;
        }
    }
  }
  
  @Override
  public String toString()
  {
    // Only id, titles and modelType are included.
    return "MTLayerTypeImpl{" + "id=" + id + ", titles=" + titles +
           ", modelType=" + modelType + '}';
  }
}
