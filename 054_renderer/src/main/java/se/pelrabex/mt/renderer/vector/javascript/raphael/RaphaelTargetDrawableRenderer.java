/*
 * Turns drawable output into RaphaelOp objects and adds them to whichever RaphaelTarget scope the
 * caller passes in. Images become image ops with a relative URL, and shapes become path ops that
 * carry fill, border paint and stroke. A settable global annotation is attached to ops that have
 * none of their own, so a caller can tag everything drawn between setting and clearing it.
 */
package se.pelrabex.mt.renderer.vector.javascript.raphael;

import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.renderer.vector.AbstractVectorDrawableRenderer;

public class RaphaelTargetDrawableRenderer extends AbstractVectorDrawableRenderer<RaphaelTarget> {
    
    /**
     * Fallback annotation; while it is null, only images given an explicit annotation get one.
     */
    private String globalAnnotation;
    
    public void setGlobalAnnotation(final String globalAnnotation) {
        this.globalAnnotation = globalAnnotation;
    }
    
    @Override
    public void render(final RaphaelTarget target, final AffineTransform at, 
            final Drawable drawable, final Rectangle bounds, 
            final MTLanguage currentLanguage, final MTColorTransformer transf, final Paint overrideBorderPaint,
            final Stroke overrideBorderStroke, final Paint overrideTextPaint) {
        super.render(target, at, drawable, bounds, currentLanguage, transf, overrideBorderPaint, overrideBorderStroke,
                overrideTextPaint);
    }

    @Override
    protected void writeLine(final RaphaelTarget target, final String line, final Font font, 
            final Paint paint, final int x, final int baseline, 
            final Rectangle lineBounds, final LineMetrics lm, final Rectangle2D paragraphBounds) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected void writeImage(final RaphaelTarget target, final Rectangle bounds, 
            final String path, final String annotation) {
        // The attribute is a URL prefix joined with a slash, e.g. prefix "img" and path "a.png"
        // give "img/a.png".
        final String relPath = getAttribute("target-rel-url") + "/" + path;
        RaphaelOp op = RaphaelOp.image(relPath, bounds.x, bounds.y, bounds.width, bounds.height);
        
        // A per-image annotation takes precedence, and the global one is used only when it is
        // null; when both are null the op stays unannotated.
        String poi = annotation;
        if (poi == null) poi = globalAnnotation;
        
        if (poi != null) {
            op.setAnnotation(poi);
        }
        
        target.addOp(op);
    }

    @Override
    protected void drawShape(final RaphaelTarget target, final String id, final MTLanguage language, 
            final Shape shape, final Paint fillPaint, final Paint strokePaint, 
            final Stroke stroke) {
        // The path iterator is taken with no transform, so the shape's coordinates are used as
        // given.
        RaphaelOp op = RaphaelOp.path(shape.getPathIterator(null));
        op.setBorderPaint(strokePaint);
        op.setFillPaint(fillPaint);
        // The cast means any Stroke that is not a BasicStroke throws ClassCastException here.
        op.setStroke((BasicStroke) stroke);
        if (globalAnnotation != null) op.setAnnotation(globalAnnotation);
        target.addOp(op);
    }

}
