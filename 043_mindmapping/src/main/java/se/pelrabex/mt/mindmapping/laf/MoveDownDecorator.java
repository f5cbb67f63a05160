/*
 * Down-arrow variant of MoveDecorator. It is offered only when the topic has a sibling with a
 * higher index, and a click moves it one place down among its siblings. setLAF must be called
 * before a click, because getLAF returns null until then and onClick reads it for the delta.
 */
package se.pelrabex.mt.mindmapping.laf;

import java.awt.Image;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Icon;

import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.type.rule.MethodSupport;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class MoveDownDecorator extends MoveDecorator {
	private final AtomicReference<MindMapLAF> laf = new AtomicReference<>();
	private final Image image;
	
	public MoveDownDecorator() {
		// The image is loaded once, while getIcon builds a new icon on every call.
		this.image = new HiDpiIcon(URLS.createURL("icon:ui/5")).getImage();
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
		return UUID.fromString("7354aca0-d5bc-49b2-8cc0-08d98bd44dab");
	}

	@Override
	public Icon getIcon() {
		return new HiDpiIcon(URLS.createURL("icon:o24/arrow_down.png"));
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
		
		int index = MindMapLAF.getIndex(vertex);
		// A topic already at the highest index among its siblings gets no arrow.
		return MindMapLAF.getSiblings(vertex).stream()
				.filter(v -> MindMapLAF.getIndex(v) > index)
				.findAny().isPresent();
	}
	
	@Override
	MethodSupport.Direction getDirection() {
		return MethodSupport.Direction.BOTTOM;
	}
}
