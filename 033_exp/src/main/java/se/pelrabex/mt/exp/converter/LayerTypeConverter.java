/*
 * Builds layer-type entities from an XML section read out of a zip archive, driven by element
 * callbacks from AbstractConverter. peek reacts to an element's name before its content: a
 * LayerType element starts a fresh holder in the layerType field, and a LayerTypeLanguages element
 * pushes a LanguageHandler that writes titles and translation flags into that same holder. read
 * then fills the holder from child elements, resolving model and symbol types through the lookup
 * and icon names through parseURL. When the LayerType element itself is read, the holder goes to
 * addToResult. Because the field is shared, each layer type must be finished before the next one
 * starts.
 */
package se.pelrabex.mt.exp.converter;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipFile;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.mt.tools.URLS;

public class LayerTypeConverter extends AbstractConverter<MTLayerType> {
  /**
   * Holds the layer type currently being read. It is replaced at each LayerType peek and shared
   * with LanguageHandler, so any read call that arrives before the first peek would hit null.
   */
  private ConverterDataTypes.LayerType layerType;

  public LayerTypeConverter(MTStore store, ZipFile bmtFile, Map<String, MTLanguage> languages, ConverterLookup lookup) {
    super(store, bmtFile, "LayerTypes", languages, lookup);
  }

  @Override
  String getKey(MTLayerType entity) {
    // Entities are keyed by UUID, so two layer types with the same UUID get the same key.
    return entity.getUUID();
  }

  @Override
  public void peek(String name, Map<String, String> attributes) {
    // LayerTypeLanguages only pushes a handler and creates no holder, so its entries land in
    // whichever layer type the preceding LayerType peek created.
    if ("LayerTypeLanguages".equals(name)) {
      push(new LanguageHandler());
    }
    else if ("LayerType".equals(name)) {
      layerType = new ConverterDataTypes.LayerType(false);
    }
  }

  @Override
  public void read(String name, Map<String, String> attributes, String value) {
    if ("UUID".equals(name)) {
      layerType.setUuid(value);
    }
    else if ("ZOrder".equals(name)) {
      // Integer.valueOf throws NumberFormatException on non-numeric text such as "3.5", and read
      // does not catch it.
      layerType.setZOrder(Integer.valueOf(value));
    }
    else if ("ModelType".equals(name)) {
      // The raw text is resolved through the lookup rather than stored, so the holder keeps
      // whatever model type the lookup returns for it.
      layerType.setModelType(getLookup().getModelType(value));
    }
    else if ("ObjectTypes".equals(name)) {
      // PROCEDURE expands to two tokens before splitting: "PROCEDURE;ROLE" becomes
      // "PROCESS;ACTIVITY;ROLE", which gives three lookups.
      value = value.replace("PROCEDURE", "PROCESS;ACTIVITY");
      Set<SymbolType> types = new HashSet<SymbolType>();
      // Tokens the lookup cannot resolve return null and are dropped, and the set collapses
      // repeats. For example, "ROLE;ROLE;UNKNOWN" yields a single symbol type when UNKNOWN has no
      // match.
      for (String s : value.split(";")) {
        SymbolType type = getLookup().getSymbolType(s);
        if (type != null) {
          types.add(type);
        }
      }
      // The whole set is passed at once, and it is passed even when it is empty because no token
      // resolved.
      layerType.setSymbolTypes(types);
    }
    else if ("Ikon".equals(name)) {
      // The icon text is turned into a URL here, so an unmapped, malformed name reaches the holder
      // as null.
      layerType.setIconURL(parseURL(value));
    }
    else if ("LayerType".equals(name)) {
      // This branch ends the record. The holder must already carry everything from its children
      // when it is added, and the field is not reset until the next LayerType peek.
      addToResult(layerType);
    }
  }

  /**
   * Handles the per-language block of a layer type. It writes into the outer class's layerType
   * field rather than holding its own state, so it only works while a LayerType record is open.
   */
  private class LanguageHandler implements Handler {

    @Override
    public String getRootElementName() {
      // Reports as its root the same element name that caused peek to push this handler.
      return "LayerTypeLanguages";
    }

    @Override
    public void peek(String name, Map<String, String> attributes) {
    }

    @Override
    public void read(String name, Map<String, String> attributes, String value) {
      if ("LayerTypeLanguage".equals(name)) {
        // An entry whose language attribute does not resolve to an MTLanguage is skipped entirely,
        // both title and flag.
        MTLanguage lang = getLanguage(attributes.get("language"));
        if (lang != null) {
          // Each attribute is applied only when present, so an entry with just a title never calls
          // setTranslated for that language.
          if (attributes.containsKey("title")) {
            layerType.setTitle(lang, attributes.get("title"));
          }
          if (attributes.containsKey("translated")) {
            // Boolean.parseBoolean yields true only for "true" in any letter case; "yes" or "1"
            // give false.
            layerType.setTranslated(lang, Boolean.parseBoolean(attributes.get("translated")));
          }
        }
      }
    }
  }

  /**
   * Maps an icon value to a URL. Null gives null, a known symbol name gives a fixed icon:16/ path
   * built by URLS.createURL, and any other text is parsed as a literal URL. Several names share
   * one image: TEXT_NEW and TEXT both give text.png, and CHOOSER_33 and TARGET both give
   * target.png.
   */
  private URL parseURL(String stringValue) {
    // Checked first because a switch on a null String throws NullPointerException.
    if (stringValue == null) {
      return null;
    }
    // A switch on a String compares with equals, so matching is exact and case-sensitive;
    // "process" falls through to the default branch.
    switch (stringValue) {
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
      // INDIVIDUAL and INDIVIDUAL_NEW map to images named individual_man, so here the constant
      // name is not the image name.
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
      // CHOOSER_01 through CHOOSER_47 map to fixed images whose names do not follow from the
      // constant.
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

      default:
        // Any other text is parsed with new URL. When it has no recognised protocol, the
        // MalformedURLException is logged at WARNING with no message and null is returned, so a
        // bad icon value leaves the layer type without an icon instead of aborting the read.
        try {
          return new URL(stringValue);
        }
        catch (MalformedURLException ex) {
          Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
          return null;
        }
    }
  }
}
