/*
 * Draws one Drawable onto a target of generic type G by splitting the work into steps that
 * concrete subclasses carry out. render asks the drawable for an optional shadow outline. It then
 * goes through each numbered shape, resolves its fill paint, stroke paint and stroke, and passes
 * them to drawShape, then drawImage, then drawText in that order. Color transformation, border
 * overrides and text paint overrides from the caller are applied here before any subclass sees a
 * paint, so drawShape never receives a null paint or stroke.
 */
package se.pelrabex.mt.renderer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.drawable.Drawable.PaintMode;
import se.pelrabex.extensions.drawable.Drawable.TextDirection;
import se.pelrabex.extensions.drawable.Drawable.TextHorizontalAlign;
import se.pelrabex.extensions.drawable.Drawable.TextVerticalAlign;
import se.pelrabex.extensions.renderer.DrawableRenderer;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.renderer.auxiliary.shadow.OffsetShadowRenderer;
import se.pelrabex.mt.renderer.auxiliary.shadow.ShadowRenderer;
import se.pelrabex.mt.tools.geom.ShapeTools;
import se.pelrabex.mt.tools.hyphenation.HyphenationTree;
import se.pelrabex.mt.tools.text.HyphenationManager;

public abstract class AbstractDrawableRenderer<G>
	implements DrawableRenderer<G>
{
	public static final String KEY_PERFORMANCE = "performance.indicator";

	private final ShadowRenderer shadowRenderer = new
		OffsetShadowRenderer();

	/**
	 * Fully clear color used in place of null fill and stroke paints; isTransparent recognises it
	 * by identity.
	 */
	private final Paint transparent = new Color( 0, 0, 0, 0 );

	/**
	 * Fallback stroke, one unit wide, for shapes whose drawable gives no stroke.
	 */
	private final Stroke defaultStroke = new BasicStroke( 1 );

	protected abstract void drawShadow( G target, String id,
		MTLanguage language, Shape shape );

	protected abstract void drawShape( G g2d, String id,
		MTLanguage language, Shape shape, Paint fillPaint, Paint strokePaint,
		Stroke stroke );

	protected abstract void drawImage( G g2d, String id,
		MTLanguage language, Image img, Rectangle bounds );

	protected abstract void drawText( G g2d, AffineTransform t,
		String id, MTLanguage language, Rectangle bounds, String text,
		Font font, Paint color, HyphenationTree hyph, TextDirection dir,
		TextHorizontalAlign hor, TextVerticalAlign ver, boolean hyphenate );

	protected ShadowRenderer getShadowRenderer()
	{
		return shadowRenderer;
	}

	@Override
	public void render( G target, AffineTransform transform,
		Drawable drawable, Rectangle bounds, MTLanguage language,
		MTColorTransformer colorTransformer, Paint borderPaint,
		Stroke borderStroke, Paint textPaint )
	{
		// Only drawText receives the transform, so a null transform becomes the identity rather
		// than reaching subclasses.
		if ( transform == null )
			transform = new AffineTransform();

		if ( drawable == null )
			return;

		String drawableID = drawable.getId();

		boolean allowShadow = true;
		// A useShadow attribute, when present, must hold a Boolean; false suppresses shadows even
		// for drawables that have one.
		if ( hasAttribute( "useShadow" ) ) {
			allowShadow = ((Boolean) getAttribute( "useShadow" )).booleanValue();
		}
		if ( allowShadow && drawable.hasShadow() ) {
			drawShadow( target, drawableID + "-shadow", language,
				drawable.getOutline( bounds ) );
		}

		int shapeCount = drawable.getShapeCount( bounds );
		for ( int i = 0; i < shapeCount; i++ ) {
			// Element IDs derive from the drawable ID: a drawable with ID box yields box-shadow,
			// box-0, box-1 and so on.
			String shapeID = drawableID + "-" + i;
			Shape shape = drawable.getShape( i, bounds );
			Paint fillPaint = drawable.getPaint(
				PaintMode.FILL, i, bounds );
			if ( colorTransformer != null
				&& drawable.isPaintTransformable( PaintMode.FILL, i ) ) {
				fillPaint = VectorHelper.getRealPaint(
					colorTransformer, fillPaint );
			}
			if ( fillPaint == null ) {
				fillPaint = transparent;
			}
			Paint strokePaint = drawable.getPaint(
				PaintMode.STROKE, i, bounds );
			// A transformable stroke paint is replaced by borderPaint on border shapes when one is
			// given, or run through the color transformer on other shapes; non-transformable
			// stroke paints stay as the drawable gave them.
			if ( drawable.isPaintTransformable( PaintMode.STROKE, i ) ) {
				if ( drawable.isBorder( i ) ) {
					if ( borderPaint != null ) {
						strokePaint = borderPaint;
					}
				} else if ( colorTransformer != null ) {
					strokePaint = VectorHelper.getRealPaint(
						colorTransformer, strokePaint );
				}
			}
			if ( strokePaint == null ) {
				strokePaint = transparent;
			}
			Stroke stroke = drawable.getStroke( i );
			// Unlike the border paint, borderStroke replaces the stroke of every border shape
			// whether or not its paint is transformable.
			if ( borderStroke != null && drawable.isBorder( i ) ) {
				stroke = borderStroke;
			}
			if ( stroke == null ) {
				stroke = defaultStroke;
			}
			// A shape whose fill and stroke are both transparent is skipped, unless it is the
			// drawable's only shape; with shapeCount 1, drawShape runs even for a fully clear
			// shape.
			if ( !( isTransparent( fillPaint ) && isTransparent( strokePaint ) )
				|| shapeCount == 1 ) {
				// Only the stroke paint is re-anchored to the bounds; the fill paint is passed
				// unchanged.
				strokePaint = convertGradient( strokePaint, bounds );
				drawShape(
					target, shapeID, language, shape,
					fillPaint, strokePaint, stroke );
			}
			if ( drawable.isFillImage( i ) ) {
				Rectangle b = se.pelrabex.mt.tools.geom.ShapeTools.getBounds(
					drawable.getShape( i, bounds ), null, null ).getBounds();
				// Images are drawn only into shapes whose integer bounds have positive width and
				// height.
				if ( b.width > 0 && b.height > 0 ) {
					Image img = drawable.getFillImage( i, language );
					if ( img != null ) {
						drawImage( target, shapeID,
							language, img, b );
					}
				}
			}
			if ( drawable.hasText( i ) ) {
				String text = drawable.getText( i, language );
				Rectangle shapeBounds = se.pelrabex.mt.tools.geom.ShapeTools.getBounds(
					shape, null, null ).getBounds();
				// Null or whitespace-only text draws nothing.
				if ( text != null && text.trim().length() > 0 ) {
					Font font = drawable.getTextFont( i );
					Paint paint = drawable.getPaint(
						PaintMode.TEXT, i, bounds );
					if ( textPaint != null &&
						drawable.isPaintTransformable( PaintMode.TEXT, i ) ) {
						paint = textPaint;
					}
					HyphenationTree hyph = null;
					// Without a language or a dictionary the hyphenation tree stays null, and
					// drawText gets no tree.
					if ( language != null && language.getHyphenationDictionary() != null ) {
						hyph = HyphenationManager.instance().getHyphenationTree(
							language.getHyphenationDictionary() );
					}
					TextDirection dir = drawable.getTextDirection( i );
					TextHorizontalAlign hor = drawable.getTextHorizontalAlign(
						i );
					TextVerticalAlign vert = drawable.getTextVerticalAlign( i );
					boolean hyphenate = drawable.useHyphenation( i );
					drawText( target, transform,
						shapeID, language, shapeBounds,
						text, font, paint, hyph,
						dir, hor, vert,
						hyphenate );
				}
			}
		}
	}

	@Override
	public DrawableRenderer<G> clone()
		throws CloneNotSupportedException
	{
		// Object.clone copies field references, so clones share the shadow renderer, clear paint
		// and default stroke.
		return (DrawableRenderer<G>) super.clone();
	}

	protected boolean isTransparent( Paint paint )
	{
		if ( paint == transparent )
			return true;
		// Any non-Color paint, such as a gradient, counts as visible even if its colors are clear.
		if ( paint instanceof Color ) {
			return ((Color) paint).getAlpha() == 0;
		}
		return false;
	}

	protected Paint convertGradient( Paint paint, Rectangle bounds )
	{
		if ( paint instanceof LinearGradientPaint ) {
			LinearGradientPaint original = (LinearGradientPaint) paint;
			// Keeps the original gradient's direction, fractions and colors, but takes new start
			// and end points from where a line at that angle meets the bounds.
			double angle = ShapeTools.iangle(
				original.getStartPoint(), original.getEndPoint() );
			Point2D[] newPoints = ShapeTools.boundsIntersection(
				bounds, angle );
			return new LinearGradientPaint(
				newPoints[0], newPoints[1],
				original.getFractions(), original.getColors() );
		} else {
			return paint;
		}
	}

}
