/*
 * Base for hover decorators on RADIAL_MIND_MAP models that show a 16-pixel arrow on one edge of a
 * vertex. Clicking the arrow reorders the topic or switches its side. Subclasses supply the
 * direction, image and MindMapLAF. onClick changes index or layout properties, asks the LAF for a
 * layout delta, animates it with MoveAnimator and applies it when the animation ends. setShell
 * must be called before a click, since the animator and side changes use the stored shell.
 */
package se.pelrabex.mt.mindmapping.laf;

import java.awt.Component;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.concurrent.atomic.AtomicReference;

import se.pelrabex.extensions.drawable.AbstractDrawable;
import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.renderer.ModelDecorator;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.rule.MethodSupport.Direction;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.mindmapping.laf.MindMapLAF.LayoutDirection;

/**
 * Displays a clickable move-something option.
 *
 */
public abstract class MoveDecorator implements ModelDecorator {
	/**
	 * Stays null until setShell is called.
	 */
	private final AtomicReference<Shell> shell = new AtomicReference<>();

	abstract MindMapLAF getLAF();
	abstract Direction getDirection();
	abstract Image getImage();
	
	/**
	 * Revision-locked models offer no move; subclasses add their own conditions on top of this.
	 */
	public boolean canMove(MTCompleteVertex v) {
		return !v.getModel().isRevisionLocked();
	}
	
	@Override
	public void setShell(Shell shell) {
		this.shell.set(shell);
	}

	@Override
	public boolean isEnabled(ModelType modelType) {
		return modelType.getID().equals("RADIAL_MIND_MAP");
	}

	@Override
	public String getName() {
		return "Radial map move up decorator";
	}

	@Override
	public Drawable getDrawable(MTCompleteVertex vertex) {
		return null;
	}

	@Override
	public Drawable getHoverDrawable(MTCompleteVertex vertex, Point p) {
		// The arrow is shown only on hover and only when canMove allows it; getClickBounds returns
		// null in the same cases.
		if (canMove(vertex)) {
			return new MoveDrawable(vertex, getDirection(), getImage());
		}
		return null;
	}

	@Override
	public Drawable getDrawable(MTCompleteEdge edge) {
		return null;
	}

	@Override
	public boolean isHideable() {
		return false;
	}

	@Override
	public Rectangle getClickBounds(MTCompleteVertex vertex) {
		return canMove(vertex) ? new MoveDrawable(vertex, getDirection(), getImage()).getClickBounds(vertex.getBounds()) : null;
	}

	@Override
	public void onClick(MTCompleteVertex vertex, Component invoker, Point p) {
		switch (getDirection()) {
		case TOP:
			moveUp(vertex);
			break;
		case BOTTOM:
			moveDown(vertex);
			break;
		case LEFT:
			moveLeft(vertex);
			break;
		case RIGHT:
			moveRight(vertex);
			break;
		}
		
		// Runs even when the move changed nothing. The delta is applied only after the animation,
		// so vertices start from their current positions.
		getLAF().getDelta(vertex.getModel()).ifPresent(delta -> new MoveAnimator(shell.get(), delta).animate(() -> delta.apply()));
	}
	
	private void moveUp(MTCompleteVertex source) {
		// Integer.parseInt throws NumberFormatException if the index property is missing or not a
		// number.
		int index = Integer.parseInt(source.getProperty("radial-map", "index"));
		
		// Takes the sibling with the largest index below the source's and swaps the two indices.
		// Example: source 3 with siblings 1, 2 and 5 picks 2, so the source gets 2 and the target
		// gets 3. With no lower sibling, nothing changes.
		MindMapLAF.getSiblings(source).stream()
			.filter(v -> MindMapLAF.getIndex(v) < index)
			.sorted((a, b) -> Integer.compare(MindMapLAF.getIndex(b), MindMapLAF.getIndex(a)))
			.findFirst()
			.ifPresent(target -> {
				source.setProperty("radial-map", "index", "" + MindMapLAF.getIndex(target));
				target.setProperty("radial-map", "index", "" + index);
			});
	}
	
	private void moveDown(MTCompleteVertex source) {
		int index = Integer.parseInt(source.getProperty("radial-map", "index"));
		
		// Mirror of moveUp: the nearest higher index is found by sorting ascending.
		MindMapLAF.getSiblings(source).stream()
			.filter(v -> MindMapLAF.getIndex(v) > index)
			.sorted((a, b) -> Integer.compare(MindMapLAF.getIndex(a), MindMapLAF.getIndex(b)))
			.findFirst()
			.ifPresent(target -> {
				source.setProperty("radial-map", "index", "" + MindMapLAF.getIndex(target));
				target.setProperty("radial-map", "index", "" + index);
			});
	}
	
	private void moveLeft(MTCompleteVertex node) {
		getLAF().setNodeLayout(node, LayoutDirection.LEFT, shell.get());
	}
	
	private void moveRight(MTCompleteVertex node) {
		getLAF().setNodeLayout(node, LayoutDirection.RIGHT, shell.get());
	}
	
	class MoveDrawable extends AbstractDrawable {
		private final MTCompleteVertex vertex;
		private final Direction direction;
		private final Image img;
		
		public MoveDrawable(MTCompleteVertex vertex, Direction direction, Image img) {
			this.vertex = vertex;
			this.direction = direction;
			this.img = img;
		}
		
		@Override
		public String getId() {
			return "radial-map-move-drawable";
		}

		@Override
		public int getShapeCount(Rectangle bounds) {
			return 1;
		}

		@Override
		public Shape getShape(int index, Rectangle bounds) {
			// The drawn arrow is the click rectangle nudged 3 pixels outward, while getOutline
			// keeps the unshifted rectangle.
			Rectangle b = getClickBounds(bounds);
			
			switch (direction) {
			case TOP:
				b.y -= 3;
				break;
			case BOTTOM:
				b.y += 3;
				break;
			case LEFT:
				b.x -= 3;
				break;
			case RIGHT:
				b.x += 3;
				break;
			}

			return b;
		}

		@Override
		public Shape getOutline(Rectangle bounds) {
			return getClickBounds(bounds);
		}

		@Override
		public boolean isFillImage(int index) {
			return true;
		}

		@Override
		public Image getFillImage(int index, MTLanguage lang) {
			return img;
		}
		
		private Rectangle getClickBounds(Rectangle bounds) {
			// A 16-pixel square centred on the matching edge. Example: bounds (100, 50, 80, 40)
			// with TOP give (132, 50, 16, 16), drawn at y 47. Any other direction yields null.
			int size = 16;

			switch (direction) {
			case TOP: return new Rectangle(bounds.x + (bounds.width - size) / 2, bounds.y, size, size);
			case BOTTOM: return new Rectangle(bounds.x +  (bounds.width - size) / 2, bounds.y + bounds.height - size, size, size);
			case LEFT: return new Rectangle(bounds.x, bounds.y + (bounds.height - size) / 2, size, size);
			case RIGHT: return new Rectangle(bounds.x + bounds.width - size, bounds.y + (bounds.height - size) / 2, size, size);
			}
			return null;
		}
	}
}
