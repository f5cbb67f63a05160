/*
 * Right-arrow variant of MoveDecorator. A click calls MindMapLAF.setNodeLayout with RIGHT for the
 * topic, after which MoveDecorator animates the resulting delta. setLAF must be called before a
 * click, since getLAF returns null until then.
 */
package se.pelrabex.mt.mindmapping.laf;

import java.awt.Image;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Icon;

import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.type.rule.MethodSupport;
import se.pelrabex.mt.mindmapping.laf.MindMapLAF.LayoutDirection;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class MoveRightDecorator extends MoveDecorator {
	private final AtomicReference<MindMapLAF> laf = new AtomicReference<>();
	private final Image image;
	
	public MoveRightDecorator() {
		// The image is loaded once, while getIcon builds a new icon on every call.
		this.image = new HiDpiIcon(URLS.createURL("icon:ui/3")).getImage();
	}

	public void setLAF(MindMapLAF laf) {
		this.laf.set(laf);
	}
	
	@Override
	MindMapLAF getLAF() {
		return laf.get();
	}
	
	@Override
	public UUID getUUID() {
		return UUID.fromString("57726811-372f-46c4-975f-bf965d30611b");
	}

	@Override
	public Icon getIcon() {
		return new HiDpiIcon(URLS.createURL("icon:o24/arrow_right.png"));
	}
	
	@Override
	Image getImage() {
		return image;
	}

	@Override
	public boolean canMove(MTCompleteVertex vertex) {
		if (!super.canMove(vertex)) {
			return false;
		}
		
		// Offered only when the model is laid out on both sides and the topic is at level 1 and
		// currently on the left. Other levels and one-sided layouts never get this arrow.
		return MindMapLAF.getLayout(vertex.getModel()) == LayoutDirection.BOTH &&
				MindMapLAF.getLevel(vertex) == 1 &&
				MindMapLAF.getDirection(vertex) == LayoutDirection.LEFT;
	}
	
	@Override
	MethodSupport.Direction getDirection() {
		return MethodSupport.Direction.RIGHT;
	}
}
