/*
 * Defines the symbol kinds of old-style diagrams and their per-kind metadata. Each constant
 * carries a parent group name, a language bundle key, the name of an OldModelType used as its
 * preferred breakdown, and its drawable variant names. Two static string-keyed tables back the
 * lookups: description keys are found by constant name, and default sizes by variant name. Lookups
 * go by plain strings, so renaming a constant or variant without updating the matching table key
 * drops its description key or size.
 */
package se.pelrabex.core.diagrams.type.old;

import java.awt.Dimension;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public enum OldSymbolType {

	/**
	 * Arguments are, in order, parent, bundle key, preferred breakdown model name and variants. A
	 * constant whose parent equals its own name is a group root; PROCESS, for example, is the root
	 * for ACTIVITY, PROJECT and CAPABILITY.
	 */
	BUSINESS_OBJECT ( "BUSINESS_OBJECT", "CoreSymbolTypes.businessObject", OldModelType.PRODUCT_MODEL.name(), List.of( "BUSINESS_OBJECT" ) ),
	PROCESS ( "PROCESS", "CoreSymbolTypes.process", OldModelType.PROCESS_MODEL.name(), List.of( "PROCESS" ) ),
	ACTIVITY ( "PROCESS", "CoreSymbolTypes.activity", OldModelType.GENERAL_MODEL.name(), List.of( "ACTIVITY" ) ),
	PROJECT ( "PROCESS", "CoreSymbolTypes.project", OldModelType.PROJECT_MODEL.name(), List.of( "PROJECT" ) ),
	CAPABILITY ( "PROCESS", "CoreSymbolTypes.capability", OldModelType.CAPABILITY_MODEL.name(), List.of( "CAPABILITY" ) ),
	/**
	 * DECISION has two variants, AND and OR, each with its own size entry; callers pick one and
	 * pass it to getDefaultSize.
	 */
	DECISION ( "DECISION", "CoreSymbolTypes.decision", OldModelType.GENERAL_MODEL.name(), List.of( "AND", "OR" ) ),
	JOIN ( "DECISION", "CoreSymbolTypes.join", OldModelType.GENERAL_MODEL.name(), List.of( "JOIN" ) ),
	REQUIREMENT ( "REQUIREMENT", "CoreSymbolTypes.requirement", OldModelType.REQUIREMENT_MODEL.name(), List.of( "REQUIREMENT" ) ),
	TARGET ( "REQUIREMENT", "CoreSymbolTypes.target", OldModelType.REQUIREMENT_MODEL.name(), List.of( "TARGET" ) ),
	INDICATOR ( "REQUIREMENT", "CoreSymbolTypes.indicator", OldModelType.GENERAL_MODEL.name(), List.of( "GAUGE" ) ),
	ADAPTATION ( "REQUIREMENT", "CoreSymbolTypes.adaptation", OldModelType.GENERAL_MODEL.name(), List.of( "ADAPTATION" ) ),
	ROLE ( "ROLE", "CoreSymbolTypes.role", OldModelType.GENERAL_MODEL.name(), List.of( "ROLE" ) ),
	POSITION ( "POSITION", "CoreSymbolTypes.position", OldModelType.GENERAL_MODEL.name(), List.of( "FIGURE_TORSO", "FIGURE_FULL" ) ),
	INTERESTED_PARTY ( "INTERESTED_PARTY", "CoreSymbolTypes.interestedParty", OldModelType.INTERESTED_PARTY_MODEL.name(), List.of( "INTERESTED_PARTY" ) ),
	FORUM ( "INTERESTED_PARTY", "CoreSymbolTypes.forum", OldModelType.ORGANISATION_MODEL.name(), List.of( "FORUM" ) ),
	ORGANISATION ( "ORGANISATION", "CoreSymbolTypes.organization", OldModelType.ORGANISATION_MODEL.name(), List.of( "ORGANISATION" ) ),
	/**
	 * INDIVIDUAL offers three figure variants, all sized 23 by 48 below.
	 */
	INDIVIDUAL ( "INDIVIDUAL", "CoreSymbolTypes.individual", OldModelType.GENERAL_MODEL.name(), List.of( "MAN", "WOMAN", "UNISEX" ) ),
	PROBLEM ( "PROBLEM", "CoreSymbolTypes.problem", OldModelType.GENERAL_MODEL.name(), List.of( "PROBLEM" ) ),
	RISK ( "PROBLEM", "CoreSymbolTypes.risk", OldModelType.GENERAL_MODEL.name(), List.of( "RISK" ) ),
	POSSIBILITY ( "PROBLEM", "CoreSymbolTypes.possibility", OldModelType.GENERAL_MODEL.name(), List.of( "POSSIBILITY" ) ),
	LOCATION ( "LOCATION", "CoreSymbolTypes.location", OldModelType.GENERAL_MODEL.name(), List.of( "LOCATION" ) ),
	TIME ( "TIME", "CoreSymbolTypes.time", OldModelType.GENERAL_MODEL.name(), List.of( "TIME" ) ),
	APPLICATION ( "APPLICATION", "CoreSymbolTypes.application", OldModelType.APPLICATION_MODEL.name(), List.of( "APPLICATION" ) ),
	ARCHIVE ( "APPLICATION", "CoreSymbolTypes.archive", OldModelType.GENERAL_MODEL.name(), List.of( "ARCHIVE" ) ),
	TEXT ( "TEXT", "CoreSymbolTypes.text", OldModelType.GENERAL_MODEL.name(), List.of( "TEXT" ) ),
	WEB_COMPONENT ( "TEXT", "CoreSymbolTypes.webComponent", OldModelType.GENERAL_MODEL.name(), List.of( "WEB_COMPONENT" ) ),
	STRENGTH ( "PROBLEM", "CoreSymbolTypes.strength", OldModelType.GENERAL_MODEL.name(), List.of( "STRENGTH" ) ),
	WEAKNESS ( "PROBLEM", "CoreSymbolTypes.weakness", OldModelType.GENERAL_MODEL.name(), List.of( "WEAKNESS" ) ),
	CORE_DOCUMENT ( "BUSINESS_OBJECT", "CoreSymbolTypes.coreDocument", OldModelType.GENERAL_MODEL.name(), List.of( "CORE_DOCUMENT" ) ),
	MESSAGE ( "BUSINESS_OBJECT", "CoreSymbolTypes.message", OldModelType.GENERAL_MODEL.name(), List.of( "MESSAGE" ) ),
	TOOL ( "BUSINESS_OBJECT", "CoreSymbolTypes.tool", OldModelType.GENERAL_MODEL.name(), List.of( "TOOL" ) ),
	NOTE ( "PROBLEM", "CoreSymbolTypes.note", OldModelType.GENERAL_MODEL.name(), List.of( "NOTE" ) ),
	/**
	 * The APPLICATION_ constants use bundle keys without the CoreSymbolTypes prefix, so callers
	 * must use getLangBundleKey as returned rather than build keys from a pattern.
	 */
	APPLICATION_COLLABORATION ( "APPLICATION", "application.collaboration", OldModelType.APPLICATION_MODEL.name(), List.of( "APPLICATION_COLLABORATION" ) ),
	APPLICATION_COMPONENT ( "APPLICATION", "application.component", OldModelType.APPLICATION_MODEL.name(), List.of( "APPLICATION_COMPONENT" ) ),
	APPLICATION_FUNCTION ( "APPLICATION", "application.function", OldModelType.APPLICATION_MODEL.name(), List.of( "APPLICATION_FUNCTION" ) ),
	APPLICATION_INTERACTION ( "APPLICATION", "application.interaction", OldModelType.APPLICATION_MODEL.name(), List.of( "APPLICATION_INTERACTION" ) ),
	APPLICATION_INTERFACE ( "APPLICATION", "application.interface", OldModelType.APPLICATION_MODEL.name(), List.of( "APPLICATION_INTERFACE" ) ),
	APPLICATION_SERVICE ( "APPLICATION", "application.service", OldModelType.APPLICATION_MODEL.name(), List.of( "APPLICATION_SERVICE" ) );

	/**
	 * Holds the name of another constant, not a reference to it, so finding the parent constant
	 * takes a valueOf lookup.
	 */
	private final String parent;
	private final String langBundleKey;
	private final List<String> variants;
	/**
	 * Stores OldModelType.name() rather than the enum value itself.
	 */
	private final String prefBreakdownModelName;

	/**
	 * The parameter order differs from the field order: the breakdown model name comes third and
	 * the variants fourth, so new constants must follow the parameter list.
	 */
	OldSymbolType( String parent, String langBundleKey, String prefBreakdownModelName, List<String> variants ) {
		this.parent = parent;
		this.langBundleKey = langBundleKey;
		this.prefBreakdownModelName = prefBreakdownModelName;
		this.variants = variants;
	}

	/**
	 * Width divided by height of the default size, in float. For PROCESS, 75 / 50 gives 1.5; for
	 * FIGURE_FULL, 23 / 48 gives about 0.479. Unknown variants fall back to 50 by 50 and give 1.0.
	 */
	public float getDefaultSizeRatio( String variant ) {
		final var dim = getDefaultSize( variant );
		return (float) dim.width / (float) dim.height;
	}

	/**
	 * Keyed by constant name, as returned by name(), and not by variant. The values are bundle
	 * keys, not text.
	 */
	private static final Map<String, String> descriptionMap;

	static {
		descriptionMap = new HashMap<>();
		descriptionMap.put( "APPLICATION_COLLABORATION", "collaboration.description" );
		descriptionMap.put( "APPLICATION_COMPONENT", "component.description" );
		descriptionMap.put( "APPLICATION_INTERFACE", "interface.description" );
		descriptionMap.put( "APPLICATION_INTERACTION", "interaction.description" );
		descriptionMap.put( "APPLICATION_SERVICE", "service.description" );
		descriptionMap.put( "APPLICATION_FUNCTION", "function.description" );
		descriptionMap.put( "BUSINESS_OBJECT", "businessobject.description" );
		descriptionMap.put( "CORE_DOCUMENT", "document.description" );
		descriptionMap.put( "MESSAGE", "message.description" );
		descriptionMap.put( "TOOL", "tool.description" );
		descriptionMap.put( "PROCESS", "process.description" );
		descriptionMap.put( "ACTIVITY", "activity.description" );
		descriptionMap.put( "REQUIREMENT", "requirement.description" );
		descriptionMap.put( "ADAPTATION", "adaptation.description" );
		descriptionMap.put( "TARGET", "target.description" );
		descriptionMap.put( "INDICATOR", "indicator.description" );
		// The DECISION constant maps to a gateway key, so its key does not follow the constant's
		// name.
		descriptionMap.put( "DECISION", "gateway.description" );
		descriptionMap.put( "JOIN", "join.description" );
		descriptionMap.put( "ROLE", "role.description" );
		descriptionMap.put( "POSITION", "position.description" );
		descriptionMap.put( "INTERESTED_PARTY", "interestedparty.description" );
		descriptionMap.put( "FORUM", "forum.description" );
		descriptionMap.put( "ORGANISATION", "organisation.description" );
		descriptionMap.put( "INDIVIDUAL", "individual.description" );
		descriptionMap.put( "PROJECT", "project.description" );
		descriptionMap.put( "APPLICATION", "application.description" );
		descriptionMap.put( "ARCHIVE", "archive.description" );
		descriptionMap.put( "PROBLEM", "problem.description" );
		descriptionMap.put( "POSSIBILITY", "possibility.description" );
		descriptionMap.put( "RISK", "risk.description" );
		descriptionMap.put( "STRENGTH", "strength.description" );
		descriptionMap.put( "WEAKNESS", "weakness.description" );
		descriptionMap.put( "TIME", "time.description" );
		descriptionMap.put( "LOCATION", "location.description" );
		descriptionMap.put( "TEXT", "text.description" );
		descriptionMap.put( "WEB_COMPONENT", "webcomponent.description" );
		descriptionMap.put( "NOTE", "note.description" );
		descriptionMap.put( "CAPABILITY", "capability.description" );
	}

	/**
	 * Gives the language bundle key of the symbol description.
	 *
	 * @return empty if not available
	 */
	public Optional<String> getDescriptionLangBundleKey() {
		// As the table stands, every constant has an entry, so an empty result appears only for a
		// constant added later without a matching put.
		return descriptionMap.containsKey( name() )
			? Optional.of( descriptionMap.get( name() ) )
			: Optional.empty();
	}

	/**
	 * Keyed by variant name, not constant name. Lookups therefore use strings such as GAUGE, AND
	 * or FIGURE_FULL, which are not constant names.
	 */
	private static final Map<String, Dimension> sizeMap;

	static {
		sizeMap = new HashMap<>();

		sizeMap.put( "BUSINESS_OBJECT", new Dimension( 18, 18 ) );

		sizeMap.put( "PROCESS", new Dimension( 75, 50 ) );
		sizeMap.put( "ACTIVITY", new Dimension( 75, 50 ) );
		sizeMap.put( "PROJECT", new Dimension( 75, 50 ) );

		sizeMap.put( "AND", new Dimension( 30, 30 ) );
		sizeMap.put( "OR", new Dimension( 30, 30 ) );
		sizeMap.put( "JOIN", new Dimension( 30, 30 ) );

		sizeMap.put( "REQUIREMENT", new Dimension( 75, 50 ) );
		sizeMap.put( "ADAPTATION", new Dimension( 30, 30 ) );
		sizeMap.put( "TARGET", new Dimension( 25, 25 ) );
		// GAUGE is the variant of INDICATOR; the INDICATOR constant has no size entry under its
		// own name.
		sizeMap.put( "GAUGE", new Dimension( 50, 50 ) );

		sizeMap.put( "ROLE", new Dimension( 30, 18 ) );

		// The full figure and the torso share a width of 23, so switching between them changes
		// only the height.
		sizeMap.put( "FIGURE_FULL", new Dimension( 23, 48 ) );
		sizeMap.put( "FIGURE_TORSO", new Dimension( 23, 29 ) );

		sizeMap.put( "INTERESTED_PARTY", new Dimension( 75, 50 ) );
		sizeMap.put( "FORUM", new Dimension( 75, 50 ) );

		sizeMap.put( "ORGANISATION", new Dimension( 75, 50 ) );

		sizeMap.put( "MAN", new Dimension( 23, 48 ) );
		sizeMap.put( "WOMAN", new Dimension( 23, 48 ) );
		sizeMap.put( "UNISEX", new Dimension( 23, 48 ) );

		sizeMap.put( "PROBLEM", new Dimension( 30, 35 ) );
		sizeMap.put( "RISK", new Dimension( 25, 25 ) );
		// The narrowest entry, so its ratio is small: 10 / 35 gives about 0.286.
		sizeMap.put( "POSSIBILITY", new Dimension( 10, 35 ) );

		sizeMap.put( "LOCATION", new Dimension( 22, 34 ) );
		sizeMap.put( "TIME", new Dimension( 25, 25 ) );
		sizeMap.put( "APPLICATION", new Dimension( 20, 25 ) );
		sizeMap.put( "ARCHIVE", new Dimension( 20, 25 ) );

		sizeMap.put( "TEXT", new Dimension( 50, 75 ) );
		sizeMap.put( "WEB_COMPONENT", new Dimension( 75, 75 ) );
		sizeMap.put( "STRENGTH", new Dimension( 44, 34 ) );
		sizeMap.put( "WEAKNESS", new Dimension( 34, 35 ) );

		sizeMap.put( "CORE_DOCUMENT", new Dimension( 18, 18 ) );
		sizeMap.put( "MESSAGE", new Dimension( 18, 18 ) );
		sizeMap.put( "TOOL", new Dimension( 18, 18 ) );

		sizeMap.put( "NOTE", new Dimension( 80, 40 ) );

		sizeMap.put( "APPLICATION_COLLABORATION", new Dimension( 20, 25 ) );
		sizeMap.put( "APPLICATION_COMPONENT", new Dimension( 20, 25 ) );
		sizeMap.put( "APPLICATION_FUNCTION", new Dimension( 20, 25 ) );
		sizeMap.put( "APPLICATION_INTERACTION", new Dimension( 20, 25 ) );
		sizeMap.put( "APPLICATION_INTERFACE", new Dimension( 20, 25 ) );
		sizeMap.put( "APPLICATION_SERVICE", new Dimension( 20, 25 ) );

		sizeMap.put( "CAPABILITY", new Dimension( 20, 25 ) );
	}

	/**
	 * The result depends only on the variant string, never on which constant it is called on. A
	 * variant that is missing from the table, including null, since HashMap.get accepts it, yields
	 * 50 by 50.
	 */
	public Dimension getDefaultSize( String variant ) {
		var dim = sizeMap.get( variant );
		if ( dim == null ) {
			// A fresh fallback instance is made on each miss, while a hit returns the Dimension
			// held in the table. Every caller asking for that variant shares that same object.
			dim = new Dimension( 50, 50 );
		}
		return dim;
	}

	/**
	 * Returns the parent group name as a string. It equals name() for a group root, such as
	 * PROCESS, and differs for a member, such as ACTIVITY.
	 */
	public String getParent() {
		return parent;
	}

	public String getLangBundleKey() {
		return langBundleKey;
	}

	/**
	 * Returns an OldModelType constant name such as GENERAL_MODEL; convert it with
	 * OldModelType.valueOf if the enum value is needed.
	 */
	public String getPreferredBreakdown() {
		return prefBreakdownModelName;
	}

	/**
	 * The lists come from List.of, so they are unmodifiable and any attempt to add or remove a
	 * variant throws. Order follows the declaration, so FIGURE_TORSO comes before FIGURE_FULL.
	 */
	public List<String> getVariants() {
		return variants;
	}
}
