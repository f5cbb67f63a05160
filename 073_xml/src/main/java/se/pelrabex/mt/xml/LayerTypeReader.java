/*
 * Reads one layer-type element into an MTLayerType. When peek sees a language-data section, it
 * pushes a language handler that fills per-language titles. The read method maps the z-order,
 * model-type, icon-name and symbol-type child elements onto the entity. Symbol types are collected
 * in a set that lives from setupEntity to finishEntity. Icon names are turned into icon URLs
 * through a fixed lookup table, with a fallback that treats the text as a URL.
 */
package se.pelrabex.mt.xml;

import java.net.URL;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.xml.ElementInfo;
import se.pelrabex.extensions.xml.ReferenceResolver;
import se.pelrabex.extensions.xml.TypeResolver;
import se.pelrabex.mt.tools.URLS;

public class LayerTypeReader extends AbstractEntityReader<MTLayerType>{
	
	/**
	 * Holds the symbol types of the entity being read, and is valid only between setupEntity and
	 * finishEntity. Because it is a HashSet, repeated symbol-type elements that resolve to equal
	 * types collapse into one entry.
	 */
	private Set<SymbolType> symbolTypes;
	
	public LayerTypeReader(MTStore store, Map<String, Object> hints, Map<String, MTLanguage> languageMap,
			ReferenceResolver referenceResolver, TypeResolver typeResolver) {
		super(store, hints, languageMap, referenceResolver, typeResolver);
	}
	
	@Override
	protected ElementInfo.EntityType getElementType() {
		return ElementInfo.EntityType.LAYER_TYPE;
	}
	
	@Override
	void setupEntity() {
		// A fresh set for each entity keeps symbol types from a previously read entity out of this
		// one.
		symbolTypes = new HashSet<SymbolType>();
	}
	
	@Override
	void finishEntity() {
		// The collected set is handed over once, after all child elements have been read, not
		// added to element by element.
		getEntity().setSymbolTypes(symbolTypes);
	}
	
	@Override
	public void peek(String tagName, Map<String, String> attributes) {
		// Only language-data opens a nested handler; every other tag reaches read as a simple
		// element.
		if ("language-data".equals(tagName)) {
			push(createLanguageHandler(new LanguageHandler() {
				
				@Override
				public void readDefaultLanguage(String entryType, String value) {
					// Default-language text is applied only when the entity's ID is 0. It then
					// copies the same title into every current language of the store. An entity
					// with a non-zero ID keeps its titles.
					if(getEntity().getID() == 0){
						for (MTLanguage language : getStore().getCurrentLanguages()) {
							if("title".equals(entryType)){
								getEntity().setTitle(language, value);
							}	
						}
					}
				}
				
				@Override
				public void readEntry(MTLanguage language, String entryType, String value) {
					// Entry types other than title are ignored, both here and in the
					// default-language branch.
					if("title".equals(entryType)){
						getEntity().setTitle(language, value);
					}
				}
			}));
		}
	}

	@Override
	public void read(String tagName, Map<String, String> attributes, String value) {
		
		switch (tagName) {
		case "z-order":
			
			// Integer.parseInt throws NumberFormatException on null, empty or non-numeric text,
			// and the exception propagates out of read.
			getEntity().setZOrder(Integer.parseInt(value));
			
			break;
		case "model-type":
			getEntity().setModelType(getTypeResolver().getModelType(value));
			break;
		case "icon-name":
			// LayerTypeWriter stores the icon's full external URL form, which matches none of the
			// symbolic names and so reaches parseURL's default branch. Older symbolic names such
			// as PROCESS still map to bundled icons.
			getEntity().setIconURL(parseURL(value));
			break;
			
		case "symbol-type":
			symbolTypes.add(getTypeResolver().getSymbolType(value));
			break;

		// Unknown tags are silently ignored, so extra elements do not stop the read.
		default:
			break;
		}
		
	}
	
	// Maps stored icon names to icon URLs; unknown values are treated as URLs themselves.
	private URL parseURL(String stringValue) {
		// A missing icon name gets the same layers icon as LAYERS, LAYER and CHOOSER_32.
		if(stringValue == null)
			return URLS.createURL("icon:16/layers.png");
		
		// A string switch compares with equals, so matching is case-sensitive: for example
		// "process" misses PROCESS and falls to the default branch.
		switch (stringValue) {
		// Each *_NEW name maps to the _new.png variant of its base icon, except where noted below.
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
		// INDIVIDUAL_NEW and INDIVIDUAL map to the individual_man icons, while the WOMAN names get
		// their own files.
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
		// TEXT_NEW has no _new variant and shares text.png with TEXT.
		case "TEXT_NEW":
			return URLS.createURL("icon:16/text.png");
		// Each SYMBOL_* name maps to a file without the prefix: SYMBOL_DOCUMENT becomes
		// core_document_new.png, and SYMBOL_WEB_COMPONENT shares component.png with COMPONENT.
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
		case "COMPONENT":
			return URLS.createURL("icon:16/component.png");
		// The numbered CHOOSER_01 to CHOOSER_47 names map to general-purpose icons. Some of these
		// files are shared with other names: CHOOSER_32 uses layers.png and CHOOSER_33 uses
		// target.png, the same file as TARGET.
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
		case "LAYERS":
			return URLS.createURL("icon:16/layers.png");
		case "LAYER":
			return URLS.createURL("icon:16/layers.png");
		case "LOGO":
			return URLS.createURL("icon:16/2c8.png");
		default:
			// Any other text goes to URLS.createURL unchanged; for example, an "icon:16/..." value
			// written by LayerTypeWriter is passed through as is.
			return URLS.createURL(stringValue);
		}
	}

}
