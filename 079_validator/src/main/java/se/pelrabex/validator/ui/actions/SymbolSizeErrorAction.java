package se.pelrabex.validator.ui.actions;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.mt.tools.geom.ShapeTools;
import se.pelrabex.validator.Babel;
import se.pelrabex.validator.errors.SymbolSizeValidationError;
import se.pelrabex.validator.errors.ValidationError;

/**
 * Resizes a vertex about its centre and moves the end points of attached edges to follow the new
 * outline. With a null dimension the vertex is removed instead.
 */
public class SymbolSizeErrorAction extends AbstractErrorAction {
	private Dimension dimension;
	private boolean corrected = false;
	
	/**
	 * @param dimension null will result in deleting it
	 */
	public SymbolSizeErrorAction(Dimension dimension) {
		super(dimension == null);
		this.dimension = dimension;
	}
	
	/**
	 * @see se.pelrabex.validator.ui.actions.ErrorAction#performAction(se.pelrabex.validator.errors.ValidationError)
	 */
	public void performAction(ValidationError error) throws MTAccessException,
			MTRemoteChangeException {
		MTCompleteVertex impl = ((SymbolSizeValidationError) error).getVertex();
		if (remove) {
			impl.remove();
		} else {
			updateBounds(impl);
		}
		corrected = true;
	}

	/**
	 * @see se.pelrabex.validator.ui.actions.ErrorAction#isCorrectionDone()
	 */
	public boolean isCorrectionDone() {
		return corrected;
	}

	/**
	 * @see se.pelrabex.validator.ui.actions.AbstractErrorAction#getDescription()
	 */
	@Override
	public String getDescription() {
		if (!remove) {
			return Babel.getInstance().getString("AbstractErrorAction.resize");
		} else {
			return super.getDescription();
		}
	}

	/**
	 * Update the bounds of the vertex and the edges connected to it
	 * @param vertex 
	 * @throws MTAccessException 
	 * @throws MTRemoteChangeException 
	 */
	private void updateBounds(MTCompleteVertex vertex) throws MTAccessException,
		MTRemoteChangeException {
		Rectangle oldBounds = vertex.getBounds();
		// magnitude of the update
		int dx = dimension.width - oldBounds.width;
		int dy = dimension.height - oldBounds.height;
		// new bounds
		Rectangle newBounds = new Rectangle(oldBounds.x - dx/2, oldBounds.y - dy/2,
				dimension.width, dimension.height);
		// update the vertex
		vertex.setBounds(newBounds);
		// The vertex is saved before its edges. Edges are then matched against oldBounds, because
		// their end points still lie on the old outline.
		vertex.save();
		// update the edges
		for (MTCompleteEdge edge : vertex.getOutEdges()) {
			// Outgoing edges touch this vertex at their first control point, and incoming edges at
			// their last.
			updateEdge(edge, oldBounds, dx, dy, true);
		}
		for (MTCompleteEdge edge : vertex.getInEdges()) {
			updateEdge(edge, oldBounds, dx, dy, false);
		}
	}
	
	private void updateEdge(MTCompleteEdge edge, Rectangle oldBounds,
			int dx, int dy, boolean atStart)
			throws MTAccessException, MTRemoteChangeException {
		List<Point> points = edge.getPath().getControlPoints();
		// With fewer than two points there is no neighbouring point to move along, so the edge is
		// left as is.
		if (points.size() < 2) {
			// nothing to be done, point on point
			return;
		}
		// update points
		int updateIndex = atStart ? 0 : points.size() - 1;
		// p1 is the end point on the vertex and p2 its neighbour; their segment gives the
		// direction to move p1.
		Point p1 = getPoint(edge, updateIndex);
		Point p2 = getPoint(edge, atStart ? 1 : points.size() - 2);
		switch (ShapeTools.side(oldBounds, p1)) {
		case TOP:
		case BOTTOM:
			// Only the change across the touched side matters. With dy=10 a top or bottom end
			// point moves 5 toward p2, and with dy=-10 it moves 5 away.
			if (dy != 0) {
				Point newPoint = (dy > 0) ? moveCloser(p1, p2, dy/2) : moveAway(p1, p2, -dy/2);
				if (newPoint != null) {
					setPoint(edge, updateIndex, newPoint);
				} else { // remove bends
					// A null point means the segment is diagonal or too short to absorb the move,
					// so all control points of the path are cleared.
					edge.getPath().clearControlPoints();
				}
				edge.save();
			}
			break;
		case LEFT:
		case RIGHT:
			if (dx != 0) {
				Point newPoint = (dx > 0) ? moveCloser(p1, p2, dx/2) : moveAway(p1, p2, -dx/2);
				if (newPoint != null) {
					setPoint(edge, updateIndex, newPoint);
				} else { // remove bends
					edge.getPath().clearControlPoints();
				}
				edge.save();
			}
			break;
		// The end point does not lie on a side of the old bounds, so the edge is left unchanged.
		default:
			// point is not on a side of the old bounds
			break;
		}
	}

	private Point getPoint(MTCompleteEdge edge, int index) {
		return edge.getPath().getControlPoints().get(index);
	}
	
	private void setPoint(MTCompleteEdge edge, int index, Point p) {
		// The list is written back through setControlPoints, so the change reaches the path
		// whether or not getControlPoints returns a copy.
		List<Point> points = edge.getPath().getControlPoints();
		points.set(index, p);
		edge.getPath().setControlPoints(points);
	}
	
	
	/**
	 * Move the source point away from the target point.
	 * The source point will be moved in the horizontal or vertical direction...
	 * Note: returns null if the points are diagonally laid! 
	 * @param source 
	 * @param target 
	 * @param distance 
	 * @return new point
	 */
	private Point moveAway(Point source, Point target, int distance) {
		// Only axis-aligned pairs are handled. Source (10,0), target (10,50) and distance 5 give
		// (10,-5).
		if (source.x == target.x) { // "above" or "below"
			return new Point(source.x, (source.y < target.y) ? (source.y - distance) : (source.y + distance));
		} else if (source.y == target.y) { // to the "left" or "right"
			return new Point((source.x < target.x) ? (source.x - distance) : (source.x + distance), source.y);
		} else {
			return null;
		}
	}
	
	/**
	 * Move the source point closer to the target point,
	 * however not closer than the distance ... in horizontal or vertical direction
	 * @param source 
	 * @param target 
	 * @param distance 
	 * @return new point, null if the points are not farther apart than the distance or lie diagonally
	 */
	private Point moveCloser(Point source, Point target, int distance) {
		// Source (0,0), target (0,20) and distance 5 give (0,5). A distance of 20 gives null
		// because the gap must be strictly greater.
		if (distance(source, target) > distance) {
			if (source.x == target.x) { // "above" or "below"
				return new Point(source.x, (source.y < target.y) ? source.y + distance : source.y - distance);
			} else if (source.y == target.y) {
				return new Point((source.x < target.x) ? source.x + distance : source.x - distance, source.y);
			} else { // no movement on diagonal
				return null;
			}
		} else { // no movement
			return null;
		}
	}

	/**
	 * @param source 
	 * @param target 
	 * @return distance
	 */
	private int distance(Point source, Point target) {
		// The distance is truncated to int, so a gap of 4.9 counts as 4.
		return (int) source.distance(target);
	}

	
}
