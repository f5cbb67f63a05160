/*
 * Suggests where a new topic may be added beside an existing topic in a mind map, as
 * PreferredOutput entries to its left or right. getPreferredOutputs filters by the model's layout,
 * by whether that side is collapsed and by which side the source itself lies on. createOutput then
 * pairs bounds from calculateOutputBounds with the TOPIC symbol type and TOPIC_CONNECTION edge
 * type, both looked up by ID in the extension. The code treats a vertex's in-edges as coming from
 * its subtopics, and a vertex without out-edges as the central topic.
 */
package se.pelrabex.mt.mindmapping.laf;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.rule.MethodSupport;
import se.pelrabex.extensions.type.rule.PreferredOutput;
import se.pelrabex.mt.mindmapping.laf.MindMapLAF.LayoutDirection;
import se.pelrabex.mt.mindmapping.type.MindMapExtension;

/**
 * Method support for mind maps: suggests new topics to the left or right of a topic.
 *
 */
public class MindMapMethodSupport implements MethodSupport {
	private final MindMapLAF laf;
	private final MindMapExtension extension;
	
	public MindMapMethodSupport(MindMapLAF laf, MindMapExtension extension) {
		this.laf = laf;
		this.extension = extension;
	}

	@Override
	public Insets getDistanceToNewSymbol() {
		// This is the same 30-pixel gap that calculateOutputBounds uses between a source and a new
		// box.
		return new Insets(30, 30, 30, 30);
	}

	@Override
	public List<PreferredOutput> getPreferredOutputs(SymbolType source, Direction direction) {
		throw new UnsupportedOperationException("Should not be called ever.");
	}
	
	@Override
	public List<PreferredOutput> getPreferredOutputs(MTCompleteVertex source, Direction direction) {
		List<PreferredOutput> result = new ArrayList<>();
		
		// A one-sided layout suppresses suggestions on the other side. TOP or BOTTOM passes this
		// check but matches neither branch below, so it also gets an empty list.
		LayoutDirection layout = MindMapLAF.getLayout(source.getModel());
		if ((direction == Direction.RIGHT && layout == LayoutDirection.LEFT) ||
				(direction == Direction.LEFT && layout == LayoutDirection.RIGHT)) {
			return result;
		}
		
		if (!laf.isCollapsed(source, direction == Direction.LEFT ? LayoutDirection.LEFT : LayoutDirection.RIGHT)) {
			SymbolType TOPIC = getTopicType().orElse(null);
			EdgeType TOPIC_CONNECTION = getConnectionType().orElse(null);
			
			// If either type ID is missing from the extension, no suggestion is made instead of
			// failing.
			if (TOPIC != null && TOPIC_CONNECTION != null) {
				// The central topic may grow on both sides, while any other topic grows only on
				// the side isLeftTopic or isRightTopic assigns it.
				if (direction == Direction.LEFT && (isCentralTopic(source) || isLeftTopic(source))) {
					result.add(createOutput(source, direction, TOPIC, TOPIC_CONNECTION));
				} else if (direction == Direction.RIGHT && (isCentralTopic(source) || isRightTopic(source))) {
					result.add(createOutput(source, direction, TOPIC, TOPIC_CONNECTION));
				}
			}
		}
		
		
		return result;
	}
	
	private PreferredOutput createOutput(MTCompleteVertex source, Direction direction, SymbolType sType, EdgeType eType) {
		return new PreferredOutput() {
			
			@Override
			public boolean isReverse() {
				return true;
			}
			
			@Override
			public Optional<Rectangle> getOutputBounds() {
				return Optional.of(calculateOutputBounds(source, direction));
			}
			
			@Override
			public SymbolType getTargetSymbolType() {
				return sType;
			}
			
			@Override
			public EdgeType getEdgeType() {
				return eType;
			}
		};
	}

	private boolean isCentralTopic(MTCompleteVertex vertex) {
		return vertex.getOutEdges().isEmpty();
	}
	
	/**
	 * The side is read from where the first out-edge's path starts: a start right of the vertex
	 * centre counts as a left topic. A start exactly at the centre x makes this check and
	 * isRightTopic both false, so no suggestion is offered.
	 */
	private boolean isLeftTopic(MTCompleteVertex vertex) {
		return !isCentralTopic(vertex) && vertex.getOutEdges().iterator().next().getPath().getFirstControlPoint().x > vertex.getBounds().getCenterX();
	}
	
	private boolean isRightTopic(MTCompleteVertex vertex) {
		return !isCentralTopic(vertex) && vertex.getOutEdges().iterator().next().getPath().getFirstControlPoint().x < vertex.getBounds().getCenterX();
	}
	
	private Optional<? extends SymbolType> getTopicType() {
		return extension.getSymbolTypes().stream()
				.filter(type -> "TOPIC".equals(type.getID()))
				.findAny();
	}

	private Optional<? extends EdgeType> getConnectionType() {
		return extension.getEdgeTypes().stream()
				.filter(type -> "TOPIC_CONNECTION".equals(type.getID()))
				.findAny();
	}
	
	private Rectangle calculateOutputBounds(MTCompleteVertex source, Direction direction) {
		Rectangle b = source.getBounds();
		Dimension dim = new Dimension(100, 35);
		
		switch (direction) {
		case LEFT: {
			// x copies any one existing left subtopic's x (findAny, not the leftmost). Without
			// one, it is 130 pixels left of the source: box width 100 plus gap 30.
			int x = source.getInEdges().stream()
					.map(MTCompleteEdge::getFrom)
					.filter(v -> MindMapLAF.getDirection(v) == LayoutDirection.LEFT)
					.map(v -> v.getBounds().x)
					.findAny()
					.orElse(b.x - dim.width - 30);
				
			// y stacks the box 30 pixels below the lowest existing left subtopic, otherwise
			// centres the 35-pixel box on the source. Example: a source at (400, 200, 120, 60)
			// with no left subtopics gives (270, 212, 100, 35); left subtopics with bottoms at 250
			// and 300 give y 330.
			int y = source.getInEdges().stream()
					.map(MTCompleteEdge::getFrom)
					.filter(v -> MindMapLAF.getDirection(v) == LayoutDirection.LEFT)
					.mapToInt(v -> v.getBounds().y + v.getBounds().height + 30)
					.max()
					.orElse(b.y + (b.height - dim.height) / 2);
			return new Rectangle(x, y, dim.width, dim.height);
		}
		case RIGHT: {
			// Mirror of LEFT: without a right subtopic the box starts 30 pixels past the right
			// edge, e.g. x = 400 + 120 + 30 = 550.
			int x = source.getInEdges().stream()
					.map(MTCompleteEdge::getFrom)
					.filter(v -> MindMapLAF.getDirection(v) == LayoutDirection.RIGHT)
					.map(v -> v.getBounds().x)
					.findAny()
					.orElse(b.x + b.width + 30);
				
			int y = source.getInEdges().stream()
					.map(MTCompleteEdge::getFrom)
					.filter(v -> MindMapLAF.getDirection(v) == LayoutDirection.RIGHT)
					.mapToInt(v -> v.getBounds().y + v.getBounds().height + 30)
					.max()
					.orElse(b.y + (b.height - dim.height) / 2);
			return new Rectangle(x, y, dim.width, dim.height);
		}
		default: {
			// TOP and BOTTOM have no placement and get a small box at the origin.
			return new Rectangle(0, 0, 10, 10);
		}
		}
	}
}
