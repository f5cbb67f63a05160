/*
 * Supplies a hideable renderer decoration that marks each vertex with its 1-based position in the
 * model's computed read order, and marks no edges. getDrawable computes the order through
 * ReadOrderGenerator once per model revision and caches it, keyed by model UUID and last-modified
 * date. The nested ReadOrderDrawable then paints a white circle outlined in black with the number
 * centred inside it.
 */
package se.pelrabex.mt.graph.internal;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.util.AbstractMap;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.swing.Icon;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.renderer.ModelDecorator;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class DebugModelDecorator implements ModelDecorator {
	
	/**
	 * Holds at most one read order per model UUID, because a miss first evicts every key with that
	 * UUID; only the synchronized getDrawable touches it.
	 */
	private final Map<Map.Entry<String, Date>, List<MTCompleteVertex>> cache = new HashMap<>();
	
	@Override
	public UUID getUUID() {
		return UUID.fromString("e0e90df5-6761-4404-b4b1-7ffabe849816");
	}

	@Override
	public String getName() {
		return "Read order";
	}

	@Override
	public Icon getIcon() {
		return new HiDpiIcon(URLS.createURL("icon:t24/graph.png"));
	}

	@Override
	public synchronized Drawable getDrawable(MTCompleteVertex vertex) {
		// A new last-modified date makes a new key, so any edit to the model forces the order to
		// be recomputed on the next call.
		Map.Entry<String, Date> key = new AbstractMap.SimpleEntry<>(vertex.getModel().getUUID(), vertex.getModel().getLastModified());
		List<MTCompleteVertex> readOrder = cache.get(key);
		if (readOrder == null) {
			// drop stale entries for older revisions of the same model
			new HashSet<>(cache.keySet()).stream().filter(e -> e.getKey().equals(key.getKey())).forEach(e -> cache.remove(e));
			// The filter accepts every vertex, so the badges number the whole model rather than a
			// filtered subset.
			readOrder = ReadOrderGenerator.generate(vertex.getModel(), v -> true);
			cache.put(key, readOrder);
		}
		
		// A vertex not found in the cached list gives -1 and no badge; position 0 is shown as 1.
		int index = readOrder.indexOf(vertex);
		return index >= 0 ? new ReadOrderDrawable(index) : null;
	}

	@Override
	public Drawable getDrawable(MTCompleteEdge edge) {
		return null;
	}

	@Override
	public boolean isHideable() {
		return true;
	}
	
	private static class ReadOrderDrawable implements Drawable {
		
		private final String text;
		private final Font font;
		private final Color foreground;
		private final Color background;
		private final int circleSize;
		
		/**
		 * Builds a fixed badge whose text is the 1-based position, for example index 4 gives "5",
		 * in bold 18-point Arial, black on white.
		 */
		public ReadOrderDrawable(int index) {
			this.text = ""+(index+1);
			this.font = new Font("Arial", Font.BOLD, 18);
			this.foreground = Color.BLACK;
			this.background = Color.WHITE;
			// A scratch 10x10 image only provides a Graphics to measure the font, so measuring
			// needs no on-screen component.
			FontMetrics fm = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB).getGraphics().getFontMetrics(font);
			// The diameter is the larger of the text width and height plus ascent plus descent,
			// roughly twice the line height, and it widens only when the digits are wider than
			// that.
			this.circleSize = Math.max(fm.stringWidth(text), fm.getHeight() + fm.getAscent() + fm.getDescent());
		}

		@Override
		public String getId() {
			return "read-order-drawable";
		}

		@Override
		public boolean isPaintTransformable(PaintMode paintMode, int index) {
			return false;
		}

		@Override
		public boolean hasShadow() {
			return false;
		}

		@Override
		public int getShapeCount(Rectangle bounds) {
			// Shape 0 is the circle and shape 1 is the full bounds that carries the number; the
			// other index-based methods follow this split.
			return 2;
		}

		@Override
		public Shape getOutline(Rectangle bounds) {
			return bounds;
		}

		@Override
		public Shape getShape(int index, Rectangle bounds) {
			if (index == 0)
				return new Ellipse2D.Double(bounds.x + (bounds.width - circleSize) / 2, bounds.y + (bounds.height - circleSize) / 2, circleSize, circleSize);
			return bounds;
		}

		@Override
		public boolean isBorder(int index) {
			return false;
		}

		@Override
		public boolean isFillImage(int index) {
			return false;
		}

		@Override
		public Paint getPaint(PaintMode paintMode, int index, Rectangle bounds) {
			// The circle is filled white and drawn black in any other mode; shape 1 only paints in
			// TEXT mode and returns null for every other mode.
			if (index == 0)
				return paintMode == PaintMode.FILL ? background : foreground;
			return paintMode == PaintMode.TEXT ? foreground : null;
		}

		@Override
		public Stroke getStroke(int index) {
			// Only the circle gets a 1-pixel stroke; shape 1 has none.
			return index == 0 ? new BasicStroke(1F) : null;
		}

		@Override
		public Image getFillImage(int index, MTLanguage lang) {
			return null;
		}

		@Override
		public boolean hasText(int index) {
			// Text is reported only for shape 1, although getText returns the number for any
			// index.
			return index == 1;
		}

		@Override
		public String getText(int index, MTLanguage lang) {
			return text;
		}

		@Override
		public Font getTextFont(int index) {
			return font;
		}

		@Override
		public TextDirection getTextDirection(int index) {
			return TextDirection.HORIZONTAL;
		}

		@Override
		public TextHorizontalAlign getTextHorizontalAlign(int index) {
			return TextHorizontalAlign.CENTER;
		}

		@Override
		public TextVerticalAlign getTextVerticalAlign(int index) {
			return TextVerticalAlign.MIDDLE;
		}
		
	}

}
