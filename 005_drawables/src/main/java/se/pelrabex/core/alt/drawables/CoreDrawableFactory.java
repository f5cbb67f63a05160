/*
 * Serves drawables for a fixed set of symbol, edge and model types, recognised by the string IDs
 * in three lists. Symbols come from dedicated classes for web components, notes and text, or else
 * from SVG resources parsed through the bound DrawableSupport. Edges get a default edge drawable
 * whose colour, stroke and arrows come from per-type tables. Models get an icon drawable built
 * from four icon sizes loaded in the constructor. SVG and model drawables are cached by ID after
 * first creation, and every path that calls DrawableSupport needs bindDrawableSupport to have run
 * first.
 */
package se.pelrabex.core.alt.drawables;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.drawable.DrawableSetting;
import se.pelrabex.extensions.drawable.DrawableSupport;
import se.pelrabex.extensions.renderer.DrawableRenderer;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class CoreDrawableFactory implements DrawableFactory {

	/**
	 * IDs accepted by supportsModelType; each one has an icon in all four icon maps filled by the
	 * constructor.
	 */
	private static final List<String> modelTypes = Arrays.asList(new String[] {
			"GENERAL_MODEL", "INTERESTED_PARTY_MODEL", "REQUIREMENT_MODEL",
			"PROCESS_MODEL", "PRODUCT_MODEL", "PROJECT_MODEL",
			"ORGANISATION_MODEL",
			"APPLICATION_MODEL",
			"CAPABILITY_MODEL"
	});

	/**
	 * Type IDs accepted by supportsSymbolVariant; that check uses the variant's type ID, while
	 * getSVGDrawable names files by the variant's own ID.
	 */
	private static final List<String> symbolTypes = Arrays.asList(new String[] {
			"BUSINESS_OBJECT", "PROCESS", "ACTIVITY", "PROJECT", "DECISION",
			"JOIN", "REQUIREMENT", "TARGET", "INDICATOR", "ADAPTATION", "ROLE",
			"POSITION", "INTERESTED_PARTY", "FORUM", "ORGANISATION",
			"INDIVIDUAL", "PROBLEM", "RISK", "POSSIBILITY", "LOCATION", "TIME",
			"APPLICATION", "ARCHIVE", "TEXT", "WEB_COMPONENT", "STRENGTH",
			"WEAKNESS", "CORE_DOCUMENT", "MESSAGE", "TOOL", "NOTE",
			"APPLICATION_COLLABORATION", "APPLICATION_COMPONENT",
			"APPLICATION_FUNCTION", "APPLICATION_INTERACTION",
			"APPLICATION_INTERFACE", "APPLICATION_SERVICE", "CAPABILITY"
	});

	/**
	 * IDs accepted by supportsEdgeType; each one has an entry in both the colour table and the
	 * stroke table.
	 */
	private static final List<String> edgeTypes = Arrays.asList(new String[] {
			"IS_FOLLOWED_BY", "CONSISTS_OF", "IS_A_PART_OF", "IS_A_KIND_OF",
			"IS_SPECIALISED_IN", "INTERRELATES_WITH", "CORRESPONDS_WITH",
			"VERIFICATION_FLOW", "SECONDARY_FLOW", "DEFINES", "ADRESSES",
			"HANDLES", "FLOW", "IS_USED_BY", "CONTROLS", "IS_SITUATED_AT",
			"CAN_PLAY", "BELONGS_TO", "IS_EMPOWERED", "SUPPORTS", "REQUIRES",
			"RACI_RESPONSIBLE", "RACI_ACCOUNTABLE", "RACI_CONSULTANT",
			"RACI_INFORMED", "TRIGGER", "REALIZE",
	});

	private static final String IDENTIFIER = "mt-alt-core-drawables";

	/**
	 * Held in an AtomicReference so rendering calls see the most recently bound support without
	 * taking the lock used by bind and unbind; it is null until bound and after unbind.
	 */
	private final AtomicReference<DrawableSupport> drawableSupport = new AtomicReference<>();

	/**
	 * Cache of parsed SVG drawables keyed by symbol variant ID; only successful loads are stored,
	 * so a missing file is looked up and logged again on every call.
	 */
	private final Map<String, Drawable> svgDrawables = new HashMap<>();

	/**
	 * Cache of icon drawables keyed by model type ID, filled lazily by createDrawable(ModelType).
	 */
	private final Map<String, Drawable> modelDrawables = new HashMap<>();

	private final Map<String, Icon> tinyModelIcons = new HashMap<>();

	private final Map<String, Icon> smallModelIcons = new HashMap<>();

	private final Map<String, Icon> mediumModelIcons = new HashMap<>();

	private final Map<String, Icon> largeModelIcons = new HashMap<>();

	private final Map<String, Color> lineColors;

	public CoreDrawableFactory() {
		// Runs after all field initializers, so ORANGE, which createLineColors uses, is already
		// set.
		lineColors = createLineColors();
		// The lineStrokes initializer ran before THIN_LINE and the other stroke constants were
		// assigned, so its map holds null values; rebuilding it here, after they exist, gives the
		// map the real strokes.
		lineStrokes = createLineStrokes();

		tinyModelIcons.put("GENERAL_MODEL", new HiDpiIcon(getClass().getResource("/icon16/model_general.png")));
		tinyModelIcons.put("INTERESTED_PARTY_MODEL", new HiDpiIcon(getClass().getResource("/icon16/model_interested_party.png")));
		tinyModelIcons.put("REQUIREMENT_MODEL", new HiDpiIcon(getClass().getResource("/icon16/model_requirement.png")));
		tinyModelIcons.put("PROCESS_MODEL", new HiDpiIcon(getClass().getResource("/icon16/model_process.png")));
		tinyModelIcons.put("PRODUCT_MODEL", new HiDpiIcon(getClass().getResource("/icon16/model_product.png")));
		tinyModelIcons.put("PROJECT_MODEL", new HiDpiIcon(getClass().getResource("/icon16/model_project.png")));
		tinyModelIcons.put("ORGANISATION_MODEL", new HiDpiIcon(getClass().getResource("/icon16/model_organisation.png")));
		tinyModelIcons.put("APPLICATION_MODEL", new HiDpiIcon(getClass().getResource("/icon16/application_model.png")));
		tinyModelIcons.put("CAPABILITY_MODEL", new HiDpiIcon(getClass().getResource("/icon16/capability_model.png")));

		smallModelIcons.put("GENERAL_MODEL", new HiDpiIcon(getClass().getResource("/icon24/model_general.png")));
		smallModelIcons.put("INTERESTED_PARTY_MODEL", new HiDpiIcon(getClass().getResource("/icon24/model_interested_party.png")));
		smallModelIcons.put("REQUIREMENT_MODEL", new HiDpiIcon(getClass().getResource("/icon24/model_requirement.png")));
		smallModelIcons.put("PROCESS_MODEL", new HiDpiIcon(getClass().getResource("/icon24/model_process.png")));
		smallModelIcons.put("PRODUCT_MODEL", new HiDpiIcon(getClass().getResource("/icon24/model_product.png")));
		smallModelIcons.put("PROJECT_MODEL", new HiDpiIcon(getClass().getResource("/icon24/model_project.png")));
		smallModelIcons.put("ORGANISATION_MODEL", new HiDpiIcon(getClass().getResource("/icon24/model_organisation.png")));
		smallModelIcons.put("APPLICATION_MODEL", new HiDpiIcon(getClass().getResource("/icon24/application_model.png")));
		smallModelIcons.put("CAPABILITY_MODEL", new HiDpiIcon(getClass().getResource("/icon24/capability_model.png")));

		mediumModelIcons.put("GENERAL_MODEL", new HiDpiIcon(getClass().getResource("/icon16/model_general@2x.png")));
		mediumModelIcons.put("INTERESTED_PARTY_MODEL", new HiDpiIcon(getClass().getResource("/icon16/model_interested_party@2x.png")));
		mediumModelIcons.put("REQUIREMENT_MODEL", new HiDpiIcon(getClass().getResource("/icon16/model_requirement@2x.png")));
		mediumModelIcons.put("PROCESS_MODEL", new HiDpiIcon(getClass().getResource("/icon16/model_process@2x.png")));
		mediumModelIcons.put("PRODUCT_MODEL", new HiDpiIcon(getClass().getResource("/icon16/model_product@2x.png")));
		mediumModelIcons.put("PROJECT_MODEL", new HiDpiIcon(getClass().getResource("/icon16/model_project@2x.png")));
		mediumModelIcons.put("ORGANISATION_MODEL", new HiDpiIcon(getClass().getResource("/icon16/model_organisation@2x.png")));
		mediumModelIcons.put("APPLICATION_MODEL", new HiDpiIcon(getClass().getResource("/icon16/application_model@2x.png")));
		mediumModelIcons.put("CAPABILITY_MODEL", new HiDpiIcon(getClass().getResource("/icon16/capability_model@2x.png")));

		largeModelIcons.put("GENERAL_MODEL", new HiDpiIcon(getClass().getResource("/icon24/model_general@2x.png")));
		largeModelIcons.put("INTERESTED_PARTY_MODEL", new HiDpiIcon(getClass().getResource("/icon24/model_interested_party@2x.png")));
		largeModelIcons.put("REQUIREMENT_MODEL", new HiDpiIcon(getClass().getResource("/icon24/model_requirement@2x.png")));
		largeModelIcons.put("PROCESS_MODEL", new HiDpiIcon(getClass().getResource("/icon24/model_process@2x.png")));
		largeModelIcons.put("PRODUCT_MODEL", new HiDpiIcon(getClass().getResource("/icon24/model_product@2x.png")));
		largeModelIcons.put("PROJECT_MODEL", new HiDpiIcon(getClass().getResource("/icon24/model_project@2x.png")));
		largeModelIcons.put("ORGANISATION_MODEL", new HiDpiIcon(getClass().getResource("/icon24/model_organisation@2x.png")));
		largeModelIcons.put("APPLICATION_MODEL", new HiDpiIcon(getClass().getResource("/icon24/application_model@2x.png")));
		largeModelIcons.put("CAPABILITY_MODEL", new HiDpiIcon(getClass().getResource("/icon24/capability_model@2x.png")));
	}

	/**
	 * Does nothing; settings have no effect on this factory.
	 */
	@Override
	public void bindDrawableSetting(DrawableSetting drawableSetting) {
	}

	@Override
	public String getIdentifier() {
		return IDENTIFIER;
	}

	@Override
	public String getType() {
		return "core";
	}

	@Override
	public Drawable createDrawable(SymbolVariant symbol) {
		// Chooses by the variant's type ID: web components and notes are built fresh on each call,
		// the note with no vertex; every other type goes through the SVG cache, which may return
		// null.
		switch (symbol.getType().getID()) {
			case "WEB_COMPONENT": {
				return new WebComponentDrawable(false);
			}
			case "NOTE": {
				return new NoteDrawable(null);
			}
			default: {
				return getSVGDrawable(symbol);
			}
		}
	}

	@Override
	public Drawable createDrawable(EdgeType edge) {
		// Precondition: a DrawableSupport must be bound, or get() returns null and this call
		// throws. Colour and stroke come from the per-type tables, with black and THICK_LINE for
		// IDs absent from them.
		return drawableSupport.get().createDefaultEdgeDrawable(getPaint(edge), getStroke(edge), isArrowAtStart(edge),
				isArrowAtEnd(edge));
	}

	@Override
	public Drawable createDrawable(MTCompleteEdge edge) {
		EdgeType edgeType = edge.getType();
		// hideArrows on the edge overrides the type rules and turns both arrows off; otherwise
		// INTERRELATES_WITH gets arrows at both ends and every other type only at the end.
		boolean arrowAtStart = edge.isHideArrows() ? false : isArrowAtStart(edgeType);
		boolean arrowAtEnd = edge.isHideArrows() ? false : isArrowAtEnd(edgeType);
		return drawableSupport.get().createDefaultEdgeDrawable(edge.getPath(), getPaint(edgeType), getStroke(edgeType),
				arrowAtStart, arrowAtEnd);
	}

	@Override
	public Drawable createDrawable(ModelType model) {
		// Cached per model ID, so repeated calls return the same drawable; an ID outside
		// modelTypes gets null icons from all four maps.
		Drawable drawable = modelDrawables.get(model.getID());
		if (drawable == null) {
			// The tiny icon is passed on its own, and the other three in an array ordered small,
			// medium, large.
			drawable = drawableSupport.get().createIconDrawable(tinyModelIcons.get(model.getID()),
					new Icon[] { smallModelIcons.get(model.getID()), mediumModelIcons.get(model.getID()),
					largeModelIcons.get(model.getID()) });
			modelDrawables.put(model.getID(), drawable);
		}
		return drawable;
	}

	@Override
	public Drawable transformDrawable(Drawable symbolDrawable, MTCompleteVertex symbol, DrawableRenderer<Graphics2D> renderer,
			MTColorScheme colorScheme) {
		// Replaces the drawable for three type IDs with a new instance on each call: text symbols
		// get TextSymbolDrawable, web components the true variant, and notes a NoteDrawable bound
		// to this vertex; any other type is passed through unchanged.
		switch (symbol.getVariant().getType().getID()) {
			case "TEXT": {
				return new TextSymbolDrawable();
			}
			case "WEB_COMPONENT": {
				return new WebComponentDrawable(true);
			}
			case "NOTE": {
				return new NoteDrawable(symbol);
			}
		}
		return symbolDrawable;
	}

	@Override
	public Drawable transformPrototypeDrawable(Drawable drawable, SymbolVariant symbolVariant, MTCompleteModel model,
			DrawableRenderer<Graphics2D> renderer, MTColorScheme colorScheme) {
		// Prototypes of notes get a note drawable with no vertex, as in
		// createDrawable(SymbolVariant); other types pass through.
		switch (symbolVariant.getType().getID()) {
			case "NOTE": {
				return new NoteDrawable(null);
			}
		}
		return drawable;
	}

	@Override
	public Drawable decorateDrawable(Drawable symbolDrawable, MTCompleteVertex symbol) {
		// Adds no decoration and returns its argument.
		return symbolDrawable;
	}

	@Override
	public boolean supportsEdgeType(EdgeType edgeType) {
		return edgeTypes.contains(edgeType.getID());
	}

	@Override
	public boolean supportsModelType(ModelType modelType) {
		return modelTypes.contains(modelType.getID());
	}

	@Override
	public boolean supportsSymbolVariant(SymbolVariant symbolType) {
		// Checks the variant's type ID, not the variant ID.
		return symbolTypes.contains(symbolType.getType().getID());
	}

	/**
	 * Bind and unbind both lock on this factory, so they never interleave with each other.
	 */
	protected synchronized void bindDrawableSupport(DrawableSupport drawableSupport) {
		this.drawableSupport.set(drawableSupport);
	}

	protected synchronized void unbindDrawableSupport(DrawableSupport drawableSupport) {
		// Clears the reference whatever support is passed, so later calls that use it fail until
		// another bind.
		this.drawableSupport.set(null);
	}

	private Paint getPaint(EdgeType edgeType) {
		Color color = lineColors.get(edgeType.getID());
		return color != null ? color : Color.BLACK;
	}

	private Stroke getStroke(EdgeType edgeType) {
		Stroke stroke = lineStrokes.get(edgeType.getID());
		return stroke != null ? stroke : THICK_LINE;
	}

	private boolean isArrowAtStart(EdgeType edgeType) {
		return "INTERRELATES_WITH".equals(edgeType.getID());
	}

	private boolean isArrowAtEnd(EdgeType edgeType) {
		return true;
	}

	private Drawable getSVGDrawable(SymbolVariant symbol) {
		Drawable drawable = svgDrawables.get(symbol.getID());
		if (drawable == null) {
			// Builds the resource path from the lower-cased variant ID; for an ID of PROCESS this
			// is /svg/process.svg.
			String svgPathname = String.format("/svg/%s.svg", symbol.getID().toLowerCase());
			InputStream svgStream = getClass().getResourceAsStream(svgPathname);
			if (svgStream != null) {
				try {
					// If createSVGDrawable throws, nothing is cached and the finally block still
					// closes the stream.
					drawable = drawableSupport.get().createSVGDrawable(svgStream);
					svgDrawables.put(symbol.getID(), drawable);
				} finally {
					// Closing happens whether or not parsing succeeded; a failure to close does
					// not discard a drawable already cached.
					try {
						svgStream.close();
					} catch (IOException e) {
						// Ignore
					}
				}
			} else {
				// When the file is missing the method returns null and caches nothing.
				Logger.getLogger(getClass().getName()).log(Level.SEVERE, "SVG file not found: {0}", svgPathname);
			}
		}
		return drawable;
	}

	/**
	 * Same value as the orange literal used for several entries below.
	 */
	private final Color ORANGE = new Color(233, 107, 16);

	private Map<String, Color> createLineColors() {
		Map<String, Color> lineColors = new HashMap<>();
		// Keys are edge type IDs read by getPaint; colours are RGB components from 0 to 255, and
		// FLOW's (233, 107, 16), for example, equals ORANGE.
		lineColors.put("ADRESSES", new Color(80, 80, 80));
		lineColors.put("BELONGS_TO", new Color(233, 107, 16));
		lineColors.put("CAN_PLAY", new Color(216, 128, 11));
		lineColors.put("CONSISTS_OF", new Color(80, 80, 80));
		lineColors.put("CONTROLS", new Color(233, 107, 16));
		lineColors.put("CORRESPONDS_WITH", Color.BLACK);
		lineColors.put("DEFINES", new Color(80, 80, 80));
		lineColors.put("FLOW", new Color(233, 107, 16));
		lineColors.put("HANDLES", new Color(80, 80, 80));
		lineColors.put("INTERRELATES_WITH", Color.BLACK);
		lineColors.put("IS_A_KIND_OF", new Color(80, 80, 80));
		lineColors.put("IS_A_PART_OF", new Color(216, 128, 11));
		lineColors.put("IS_EMPOWERED", new Color(216, 128, 11));
		lineColors.put("IS_FOLLOWED_BY", new Color(233, 107, 16));
		lineColors.put("IS_SITUATED_AT", Color.BLACK);
		lineColors.put("IS_SPECIALISED_IN", new Color(216, 128, 11));
		lineColors.put("IS_USED_BY", new Color(233, 107, 16));
		lineColors.put("PERFORMS", Color.BLUE);
		lineColors.put("RACI_ACCOUNTABLE", new Color(233, 107, 16));
		lineColors.put("RACI_CONSULTANT", new Color(57, 73, 0));
		lineColors.put("RACI_INFORMED", new Color(255, 221, 0));
		lineColors.put("RACI_RESPONSIBLE", new Color(147, 159, 30));
		lineColors.put("REQUIRES", ORANGE);
		lineColors.put("SECONDARY_FLOW", Color.BLACK);
		lineColors.put("SUPPORTS", ORANGE);
		lineColors.put("VERIFICATION_FLOW", Color.GREEN);
		lineColors.put("TRIGGER", new Color(57, 73, 0));
		lineColors.put("REALIZE", new Color(233, 107, 16));
		return lineColors;
	}

	/**
	 * Its initializer runs before the stroke constants below are assigned; the constructor
	 * replaces this map.
	 */
	private Map<String, Stroke> lineStrokes = createLineStrokes();

	/**
	 * THIN_LINE is 1 unit wide and THICK_LINE 1.75; both use butt caps and mitred joins, and
	 * THICK_LINE is also getStroke's fallback.
	 */
	private final BasicStroke THIN_LINE = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
	private final BasicStroke THICK_LINE = new BasicStroke(1.75f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);

	/**
	 * Dashes of 5 units are drawn and then 5 skipped, starting at phase 0, with a miter limit of
	 * 1.
	 */
	private final BasicStroke THIN_DASHED_LINE = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1,
			new float[] { 5, 5 }, 0);

	private Map<String, Stroke> createLineStrokes() {
		Map<String, Stroke> lineStrokes = new HashMap<>();
		// Keys are edge type IDs read by getStroke: FLOW, IS_FOLLOWED_BY and TRIGGER are thick,
		// six types are thin and dashed, and the rest are thin and solid.
		lineStrokes.put("FLOW", THICK_LINE);
		lineStrokes.put("IS_FOLLOWED_BY", THICK_LINE);
		lineStrokes.put("TRIGGER", THICK_LINE);
		lineStrokes.put("IS_A_KIND_OF", THIN_DASHED_LINE);
		lineStrokes.put("IS_SPECIALISED_IN", THIN_DASHED_LINE);
		lineStrokes.put("DEFINES", THIN_DASHED_LINE);
		lineStrokes.put("CAN_PLAY", THIN_DASHED_LINE);
		lineStrokes.put("IS_USED_BY", THIN_DASHED_LINE);
		lineStrokes.put("SUPPORTS", THIN_DASHED_LINE);
		lineStrokes.put("CONSISTS_OF", THIN_LINE);
		lineStrokes.put("PERFORMS", THIN_LINE);
		lineStrokes.put("RACI_RESPONSIBLE", THIN_LINE);
		lineStrokes.put("RACI_ACCOUNTABLE", THIN_LINE);
		lineStrokes.put("RACI_CONSULTANT", THIN_LINE);
		lineStrokes.put("RACI_INFORMED", THIN_LINE);
		lineStrokes.put("IS_A_PART_OF", THIN_LINE);
		lineStrokes.put("CORRESPONDS_WITH", THIN_LINE);
		lineStrokes.put("SECONDARY_FLOW", THIN_LINE);
		lineStrokes.put("ADRESSES", THIN_LINE);
		lineStrokes.put("IS_SITUATED_AT", THIN_LINE);
		lineStrokes.put("HANDLES", THIN_LINE);
		lineStrokes.put("INTERRELATES_WITH", THIN_LINE);
		lineStrokes.put("BELONGS_TO", THIN_LINE);
		lineStrokes.put("VERIFICATION_FLOW", THIN_LINE);
		lineStrokes.put("CONTROLS", THIN_LINE);
		lineStrokes.put("IS_EMPOWERED", THIN_LINE);
		lineStrokes.put("REQUIRES", THIN_LINE);
		lineStrokes.put("REALIZE", THIN_LINE);
		return lineStrokes;
	}
}
