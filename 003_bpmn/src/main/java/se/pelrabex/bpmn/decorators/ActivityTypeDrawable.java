/*
 * Describes the activity-type marker as up to two shapes, addressed by the index the renderer
 * passes as "important". Shape 0 is the 16 by 16 square just inside the vertex's top-left corner,
 * filled with the icon image. Shape 1 exists only when a tooltip is given: a gray box holding that
 * text, placed beside the square.
 */
package se.pelrabex.bpmn.decorators;

import java.awt.BasicStroke;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.image.BufferedImage;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.ui.laf.UIColorScheme;

public class ActivityTypeDrawable implements Drawable {

	private final MTCompleteVertex vertex;
	private final BufferedImage image;
	private final String toolTip;

	public ActivityTypeDrawable(MTCompleteVertex vertex, BufferedImage image) {
		this(vertex, image, null);
	}

	public ActivityTypeDrawable(MTCompleteVertex vertex, BufferedImage image,
			String toolTip) {
		this.vertex = vertex;
		this.image = image;
		this.toolTip = toolTip;
	}

	@Override
	public String getId() {
		return "activity-type-drawable";
	}

	@Override
	public boolean isPaintTransformable(PaintMode paintMode, int important) {
		return false;
	}

	@Override
	public boolean hasShadow() {
		return false;
	}

	@Override
	public int getShapeCount(Rectangle bounds) {
		// A null tooltip, as the NONE type yields, leaves only the icon shape.
		return toolTip == null ? 1 : 2;
	}

	@Override
	public Shape getOutline(Rectangle bounds) {
		return getClickBounds(bounds);
	}

	@Override
	public Shape getShape(int important, Rectangle bounds) {
		Rectangle clickBounds = getClickBounds(bounds);
		if (important == 0) {
			return getClickBounds(bounds);
		}
		return getTextBounds(clickBounds);
	}

	@Override
	public boolean isBorder(int important) {
		return false;
	}

	@Override
	public boolean isFillImage(int important) {
		return important == 0;
	}

	@Override
	public BufferedImage getFillImage(int important, MTLanguage language) {
		return image;
	}

	@Override
	public Paint getPaint(PaintMode paintMode, int important, Rectangle bounds) {
		// Only the text box (index 1) gets colours: a medium gray outline, a light gray fill, and
		// black for any other mode. The icon shape gets null because its image does the filling.
		switch (important) {
		case 1:
			switch (paintMode) {
			case STROKE:
				return UIColorScheme.PELRABEX_GRAY_MEDIUM;
			case FILL:
				return UIColorScheme.PELRABEX_GRAY_LIGHT;
			default:
				return Color.BLACK;
			}
		default:
			return null;
		}
	}

	@Override
	public Stroke getStroke(int important) {
		switch (important) {
		case 1:
			return new BasicStroke(1f);
		default:
			return null;
		}
	}

	@Override
	public boolean hasText(int important) {
		return important == 1;
	}

	@Override
	public String getText(int important, MTLanguage language) {
		return toolTip;
	}

	@Override
	public Font getTextFont(int important) {
		return new Font("Arial", Font.PLAIN, 14);
	}

	@Override
	public TextDirection getTextDirection(int important) {
		return TextDirection.HORIZONTAL;
	}

	@Override
	public TextHorizontalAlign getTextHorizontalAlign(int important) {
		return TextHorizontalAlign.CENTER;
	}

	@Override
	public TextVerticalAlign getTextVerticalAlign(int important) {
		return TextVerticalAlign.MIDDLE;
	}

	public Rectangle getClickBounds(Rectangle bounds) {
		// Sits 2 pixels in from the top-left corner: bounds at (100, 50) give the square (102, 52,
		// 16, 16).
		return new Rectangle(bounds.x + 2, bounds.y + 2, 16, 16);
	}

	/**
	 * Sizes the box to the tooltip in 14-point Arial plus 5 pixels each way, places it 5 pixels
	 * right of the square and centres it vertically on the square. For example, with clickBounds
	 * (102, 52, 16, 16) and a font height of 17, the box is 22 high at (123, 49).
	 */
	public Shape getTextBounds(Rectangle clickBounds) {
		Font font = getTextFont(1);
		FontMetrics fm = (new Canvas()).getFontMetrics(font);
		int width = fm.stringWidth(toolTip) + 5;
		int height = fm.getHeight() + 5;
		int x = clickBounds.x + clickBounds.width + 5;
		int y = clickBounds.y + (clickBounds.height - height) / 2;
		return new Rectangle(x, y, width, height);

	}

}
