/*
 * Maps BPMN model, symbol and edge types to drawables and icons. Edge and group drawables are
 * chosen by type ID. transformDrawable replaces a vertex's drawable with a BPMN shape, choosing
 * the start, middle or end event form for business objects from their sequence-flow edges, and
 * passes other types to transformPrototypeDrawable. Two services, DrawableSupport and
 * DrawableIconFactory, sit in atomic references set and cleared by the bind and unbind methods.
 * Association edges, model icons, core symbols and icon transforms read them at call time, so
 * those paths need the services bound. Model icon drawables are built once per type ID and cached.
 */
package se.pelrabex.bpmn.drawables;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Icon;

import se.pelrabex.bpmn.laf.BpmnLAF;
import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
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

public class BPMNDrawableFactory implements DrawableFactory {

	/**
	 * These lists feed only the supports* checks; the createDrawable switches match IDs
	 * separately, so a new type needs both a list entry and a switch case.
	 */
	private static final List<String> modelTypes = Arrays.asList("BPMN_MODEL");
	private static final List<String> symbolTypes = Arrays.asList("BPMN_GROUP");
	private static final List<String> edgeTypes = Arrays.asList("BPMN_SEQUENCE_FLOW",
			"BPMN_MESSAGE_FLOW", "BPMN_ASSOCIATION");

	private static final String IDENTIFIER = "mt-bpmn-drawables";

	/**
	 * Each use calls get() at that moment, so the service bound at call time is the one used.
	 */
	private AtomicReference<DrawableSupport> drawableSupport = new AtomicReference<DrawableSupport>();
	private AtomicReference<DrawableIconFactory> iconFactory = new AtomicReference<DrawableIconFactory>();

	/**
	 * Filled on demand by getIconDrawable, keyed by model type ID.
	 */
	private final Map<String, Drawable> iconDrawables;
	private final Map<String, Icon> tinyIcons;
	private final Map<String, Icon> smallIcons;
	private final Map<String, Icon> mediumIcons;
	private final Map<String, Icon> largeIcons;

	public BPMNDrawableFactory() {
		iconDrawables = new HashMap<String, Drawable>();

		tinyIcons = new HashMap<String, Icon>();
		smallIcons = new HashMap<String, Icon>();
		mediumIcons = new HashMap<String, Icon>();
		largeIcons = new HashMap<String, Icon>();

		// Only BPMN_MODEL has icons; the medium and large sizes load the @2x files of the tiny and
		// small images.
		tinyIcons.put("BPMN_MODEL", new HiDpiIcon(getClass().getResource("/icons/tiny/elements_branch.png")));
		smallIcons.put("BPMN_MODEL", new HiDpiIcon(getClass().getResource("/icons/small/elements_branch.png")));

		mediumIcons.put("BPMN_MODEL", new HiDpiIcon(getClass().getResource("/icons/tiny/elements_branch@2x.png")));
		largeIcons.put("BPMN_MODEL", new HiDpiIcon(getClass().getResource("/icons/small/elements_branch@2x.png")));
	}

	@Override
	public String getIdentifier() {
		return IDENTIFIER;
	}

	@Override
	public String getType() {
		return "bpmn";
	}

	@Override
	public Drawable createDrawable(final SymbolVariant symbolVariant) {
		// Only BPMN_GROUP has its own prototype here; any other symbol type yields null.
		switch (symbolVariant.getType().getID()) {
			case "BPMN_GROUP":
				return new GroupDrawable();
		}
		return null;
	}

	@Override
	public Drawable createDrawable(EdgeType edgeType) {
		switch (edgeType.getID()) {
			case "BPMN_SEQUENCE_FLOW":
				// The three edge types differ by colour and by the stroke from createStroke, and
				// in the last two boolean arguments.
				return new LineDrawable(Color.BLACK, createStroke(edgeType.getID()), false, true, true);
			case "BPMN_MESSAGE_FLOW":
				return new LineDrawable(Color.GRAY, createStroke(edgeType.getID()), false, true, false);
			case "BPMN_ASSOCIATION":
				return new LineDrawable(Color.GRAY, createStroke(edgeType.getID()), false, false, false);
			default:
				return null;
		}
	}

	@Override
	public Drawable createDrawable(final MTCompleteEdge edge) {
		switch (edge.getTypeID()) {
			case "BPMN_SEQUENCE_FLOW":
				// The arrow flag is the inverse of the edge's hide-arrows setting.
				return new SequenceFlowDrawable(edge.getPath(), !edge.isHideArrows());
			case "BPMN_MESSAGE_FLOW":
				return new MessageFlowDrawable(edge.getPath(), !edge.isHideArrows());
			case "BPMN_ASSOCIATION":
				// Associations have no own class and use the shared default edge drawable from
				// DrawableSupport, gray with the short-dash stroke.
				return drawableSupport.get().createDefaultEdgeDrawable(edge.getPath(), Color.GRAY,
						createStroke(edge.getTypeID()), false, false);
			default:
				return null;
		}
	}

	@Override
	public Drawable createDrawable(final ModelType modelType) {
		// Goes through the per-type cache, so repeated calls for one model type return the same
		// instance.
		return getIconDrawable(modelType.getID());
	}

	@Override
	public Drawable transformDrawable(final Drawable drawable, final MTCompleteVertex vertex,
			final DrawableRenderer<Graphics2D> graphics2DDrawableRenderer, MTColorScheme colorScheme) {
		switch (vertex.getType().getID()) {
		// Direction is judged from sequence flows only. An incoming one sets isOutput and an
		// outgoing one sets isInput. Both give MidDrawable, incoming only gives StopDrawable, and
		// outgoing only or none gives StartDrawable. For example, one incoming and no outgoing
		// sequence flow gives StopDrawable.
		case "BUSINESS_OBJECT":
			boolean isOutput = false;
			boolean isInput = false;
			for (MTCompleteEdge relation : vertex.getInEdges()) {
				if ("BPMN_SEQUENCE_FLOW".equals(relation.getTypeID())) {
					isOutput = true;
					break;
				}
			}
			for (MTCompleteEdge relation : vertex.getOutEdges()) {
				if ("BPMN_SEQUENCE_FLOW".equals(relation.getTypeID())) {
					isInput = true;
					break;
				}
			}
			if (isInput && isOutput) {
				return new MidDrawable(vertex);
			} else if (isOutput) {
				return new StopDrawable(vertex);
			} else {
				return new StartDrawable(vertex);
			}
		case "PROCESS":
			return new ProcessDrawable(vertex);
		case "ACTIVITY":
			return new ActivityDrawable(vertex);
		default:
			// Any other vertex type is handled like a prototype of its own symbol variant, so the
			// result carries no vertex.
			return transformPrototypeDrawable(drawable, vertex.getSymbol().getVariant(), vertex.getModel(),
					graphics2DDrawableRenderer, colorScheme);
		}
	}

	@Override
	public Drawable transformPrototypeDrawable(final Drawable drawable, final SymbolVariant variant,
			final MTCompleteModel model, final DrawableRenderer<Graphics2D> graphics2DDrawableRenderer,
			MTColorScheme colorScheme) {
		// Prototypes get a null vertex, so their paints are never transformable. A DECISION whose
		// variant ID is AND becomes a parallel gateway, and any other decision an excluding one.
		// Note, text, web component and group types keep the drawable passed in. Every other type
		// becomes a CoreSymbolDrawable, which needs the bound icon factory.
		switch (variant.getType().getID()) {
			case "PROCESS":
				return new ProcessDrawable(null);
			case "ACTIVITY":
				return new ActivityDrawable(null);
			case "BUSINESS_OBJECT":
				return new StartDrawable(null);
			case "DECISION":
				if ("AND".equals(variant.getID())) {
					return new GatewayDrawable(GatewayDrawable.Type.PARALLELL);
				}
				return new GatewayDrawable(GatewayDrawable.Type.EXCLUDING);
			case "CORE_DOCUMENT":
				return new InformationDrawable(null);
			case "NOTE":
			case "TEXT":
			case "WEB_COMPONENT":
			case "BPMN_GROUP":
				return drawable;
			default:
				return new CoreSymbolDrawable(variant, iconFactory.get());
		}
	}

	@Override
	public Icon transformIcon(final Icon icon, final SymbolVariant variant, final MTCompleteModel model,
			MTColorScheme colorScheme) {
		// The incoming icon size is kept, and each case passes its own reference size from
		// BpmnLAF; unlisted types return the given icon unchanged.
		Dimension size = new Dimension(icon.getIconWidth(), icon.getIconHeight());
		switch (variant.getType().getID()) {
			case "PROCESS":
				// Uses ProcessIconDrawable rather than ProcessDrawable, unlike the drawable paths.
				Drawable processDrawable = new ProcessIconDrawable();
				return iconFactory.get().createDrawableIcon(processDrawable, size, BpmnLAF.ACTIVITY_SIZE);
			case "ACTIVITY":
				Drawable activityDrawable = new ActivityDrawable(null);
				return iconFactory.get().createDrawableIcon(activityDrawable, size, BpmnLAF.ACTIVITY_SIZE);
			case "BUSINESS_OBJECT":
				Drawable eventDrawable = new StartDrawable(null);
				return iconFactory.get().createDrawableIcon(eventDrawable, size, BpmnLAF.EVENT_SIZE);
			case "DECISION":
				Drawable gatewayDrawable;
				if ("AND".equals(variant.getID())) {
					gatewayDrawable = new GatewayDrawable(GatewayDrawable.Type.PARALLELL);
				} else {
					gatewayDrawable = new GatewayDrawable(GatewayDrawable.Type.EXCLUDING);
				}
				return iconFactory.get().createDrawableIcon(gatewayDrawable, size, BpmnLAF.GATEWAY_SIZE);
			case "CORE_DOCUMENT":
				Drawable infoDrawable = new InformationDrawable(null);
				return iconFactory.get().createDrawableIcon(infoDrawable, size, BpmnLAF.INFORMATION_SIZE);
			default:
				return icon;
		}
	}

	@Override
	public Drawable decorateDrawable(final Drawable drawable, MTCompleteVertex vertex) {
		return drawable;
	}

	@Override
	public boolean supportsEdgeType(final EdgeType edgeType) {
		return edgeTypes.contains(edgeType.getID());
	}

	@Override
	public boolean supportsModelType(ModelType modelType) {
		return modelTypes.contains(modelType.getID());
	}

	@Override
	public boolean supportsSymbolVariant(SymbolVariant symbolVariant) {
		return symbolTypes.contains(symbolVariant.getType().getID());
	}

	private Stroke createStroke(String relationID) {
		// All three cases are 1 pixel wide. Message flow dashes 7 on and 5 off, and association 2
		// on and 4 off, both with square caps. Unknown IDs fall back to a solid line.
		switch (relationID) {
		case "BPMN_SEQUENCE_FLOW":
			return new BasicStroke(1.0f);
		case "BPMN_MESSAGE_FLOW":
			return new BasicStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10.0f, new float[] { 7.0f, 5.0f }, 0.0f);
		case "BPMN_ASSOCIATION":
			return new BasicStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10.0f, new float[] { 2.0f, 4.0f }, 0.0f);
		default:
			return new BasicStroke(1.0f);
		}
	}

	private Drawable getIconDrawable(final String typeID) {
		// On a cache miss it builds the drawable from the tiny icon plus small, medium and large
		// icons; HashMap.get gives null for a type ID without icons, and that null is passed on.
		Drawable iconDrawable = this.iconDrawables.get(typeID);
		if (iconDrawable == null) {
			iconDrawable = this.drawableSupport.get().createIconDrawable(this.tinyIcons.get(typeID),
					new Icon[] { this.smallIcons.get(typeID), this.mediumIcons.get(typeID), this.largeIcons.get(typeID) });
			this.iconDrawables.put(typeID, iconDrawable);
		}
		return iconDrawable;
	}

	protected synchronized void bindDrawableSupport(DrawableSupport ds) {
		this.drawableSupport.set(ds);
	}

	protected synchronized void unbindDrawableSupport(DrawableSupport ds) {
		// The argument is ignored; unbinding always clears the reference, whichever instance is
		// passed.
		this.drawableSupport.set(null);
	}

	protected synchronized void bindIconFactory(DrawableIconFactory ds) {
		this.iconFactory.set(ds);
	}

	protected synchronized void unbindIconFactory(DrawableIconFactory ds) {
		this.iconFactory.set(null);
	}

}
