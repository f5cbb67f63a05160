/*
 * Draws a mind-map topic as an indexed list of shapes that a Drawable renderer asks about one
 * index at a time. Index 0 is the rounded border, index 1 the title and index 2 a separator line.
 * Each attribute from the AttributeLayout then takes two more indexes: an icon at the even offset
 * and its text at the odd one. Every paint, stroke, text and image callback branches on this same
 * index scheme, so getShapeCount, getShape and isAttributeIndex must stay in step. Colours come
 * from the vertex level, which is -1 without a vertex, and every colour and icon carries the
 * opacity read from the vertex's "radial-map" property.
 */
package se.pelrabex.mt.mindmapping.laf;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.Optional;
import java.util.function.BiFunction;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.ui.laf.UIColorScheme;

public class TopicDrawable implements Drawable {

  private final MindMapLAF        laf;
  /**
   * Empty for the no-vertex constructor, and also when null is passed to the second constructor,
   * because ofNullable is used.
   */
  private final Optional<MTCompleteVertex> vertex;
  /**
   * Null when built without a vertex; getShapeCount and getTextVerticalAlign check for null and
   * then treat the topic as having no attributes.
   */
  private final AttributeLayout   attributeLayout;
  
  /**
   * Builds a drawable with no vertex: one border shape, level -1 and no title text.
   */
  public TopicDrawable(MindMapLAF laf) {
    this.laf   = laf;
    this.vertex = Optional.empty();
    this.attributeLayout = null;
  }
  
  public TopicDrawable(MindMapLAF laf, MTCompleteVertex vertex) {
    this.laf   = laf;
    this.vertex = Optional.ofNullable(vertex);
    this.attributeLayout = new AttributeLayout(vertex, laf.getPresenters(), laf.getDataTypes());
  }
  
  @Override
  public String getId() {
    return "topic-drawable";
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
    int count = vertex.isPresent() ? 2 : 1; // Border, plus the title when a vertex is present
    if (attributeLayout != null && !attributeLayout.isEmpty()) {
      count += (2 * attributeLayout.getNodes().size()) + 1; // Two shapes per attribute plus the separator line
    }
    // With a vertex and three attributes the count is 2 + 6 + 1 = 9, indexes 0 to 8, so index 2 is
    // the separator and indexes 3 to 8 are the attributes.
    return count;
  }

  @Override
  public Shape getOutline(Rectangle bounds) {
    RoundRectangle2D.Double shape = new RoundRectangle2D.Double(
      bounds.x, bounds.y, bounds.width, bounds.height, 10, 10);
    // Without a vertex the outline is 3 px narrower and shifted 1 px right, which pulls it in on
    // both sides.
    if (!vertex.isPresent()) {
      shape.width -= 3;
      shape.x += 1;
    }
    return shape;
  }
  
  @Override
  public Shape getShape(int index, Rectangle bounds) {
    if (index == 0) {
      return getOutline(bounds);
    } else if (index == 1 && attributeLayout.isEmpty()) {
      return bounds;
    } else if (index == 1) {
      // With attributes the title is a strip at the top, as tall as the label font plus 5 px.
      int height = getTitleHeight();
      return new Rectangle(bounds.x, bounds.y, bounds.width, height);
    } else if (isAttributeIndex(index)) {
      // The even offset is a 16 px icon cell 3 px in from the left edge. The odd offset is the
      // text cell from x+22 to the right edge. Both sit at the attribute's stacked offset and take
      // the node's own height.
      return getAttributeValue(index, (node, shape) -> {
        int y1 = bounds.y + getAttributeOffset(node);
        if (shape.intValue() == 0) {
          return new Rectangle(bounds.x + 3, y1, 16, node.getSize().height);
        } else {
          return new Rectangle(bounds.x + 22, y1, bounds.width - 22, node.getSize().height);
        }
      });
    } else {
      int y = bounds.y + getTitleHeight() + 5;
      return new Line2D.Double(bounds.x + 15, y, bounds.x + bounds.width - 15, y);
    }
  }

  @Override
  public boolean isBorder(int index) {
    return index == 0;
  }

  @Override
  public boolean isFillImage(int index) {
    // Only attribute icon cells are filled with an image; the image comes from getFillImage.
    if (isAttributeIndex(index)) {
      return getAttributeValue(index, (node, shape) -> {
        return shape.intValue() == 0;
      });
    } else {
      return false;
    }
  }

  @Override
  public Paint getPaint(PaintMode paintMode, int index, Rectangle bounds) {
    // An opacity outside 0–255 makes every index return null, so nothing is painted.
    int opacity = getOpacity();
    if (opacity < 0 || opacity > 255) {
      return null;
    }
    
    if (index == 0) {
      switch (paintMode) {
        case FILL:
          return getFillPaint(getLevel(), opacity);
        case STROKE:
          return getStrokePaint(getLevel(), opacity);
        default:
          return null;
      }
    } else if (index == 1) {
      return (paintMode == PaintMode.TEXT) ? getTextPaint(getLevel(), opacity) : null;
    } else if (isAttributeIndex(index)) {
      return (paintMode == PaintMode.TEXT) ? getTextPaint(getLevel(), opacity) : null;
    } else {
      // The separator gets a light gray stroke with the topic's opacity.
      return (paintMode == PaintMode.STROKE) ? new Color(192, 192, 192, opacity) : null;
    }
  }

  @Override
  public Stroke getStroke(int index) {
    switch (index) {
      case 0:
        // Root-level (level 0) borders are drawn heavier than the rest.
        return new BasicStroke(getLevel() == 0 ? 2.0f : 1.5f);
      case 2: 
        return new BasicStroke(1.0f);
      default:
        return null;
    }
  }

  @Override
  public Image getFillImage(int index, MTLanguage lang) {
    if (isAttributeIndex(index)) {
      return getAttributeValue(index, (node, shape) -> {
        // Icons are faded to the topic's opacity; text cells get no image.
        return shape.intValue() == 0 ? createImage(node.getImage(), getOpacity()) : null;
      });
    } else {
      return null;
    }
  }

  @Override
  public boolean hasText(int index) {
    if (isAttributeIndex(index)) {
      return getAttributeValue(index, (node, shape) -> {
        return shape.intValue() == 1;
      });
    } else {
      // Apart from attributes, only the title shape carries text.
      return index == 1;
    }
  }

  @Override
  public String getText(int index, MTLanguage lang) {
    if (isAttributeIndex(index)) {
      return getAttributeValue(index, (node, shape) -> {
        return node.getText();
      });
    } else {
      // Returns the title in the requested language, or an empty string when there is no vertex.
      return vertex.map(v -> v.getSymbol().getTitle(lang)).orElse("");
    }
  }

  @Override
  public Font getTextFont(int index) {
    if (isAttributeIndex(index)) {
      // Attribute text uses the label font resized to 12 pt; both branches give null when there is
      // no vertex.
      return vertex.map(v -> v.getLabelFont().deriveFont(12.0f)).orElse(null);
    } else {
      return vertex.map(v -> v.getLabelFont()).orElse(null);
    }
  }

  @Override
  public TextDirection getTextDirection(int index) {
    return TextDirection.HORIZONTAL;
  }

  @Override
  public TextHorizontalAlign getTextHorizontalAlign(int index) {
    return isAttributeIndex(index) ? TextHorizontalAlign.LEFT 
                                   : TextHorizontalAlign.CENTER;
  }

  @Override
  public TextVerticalAlign getTextVerticalAlign(int index) {
    if (isAttributeIndex(index)) {
      return TextVerticalAlign.MIDDLE;
    } else {
      // When attributes follow, the title sits at the bottom of its strip, next to the separator;
      // otherwise it is centred.
      return attributeLayout != null && !attributeLayout.isEmpty()
                               ? TextVerticalAlign.BOTTOM
                               : TextVerticalAlign.MIDDLE;
    }
  }

  /**
   * A missing vertex or a null property gives 255, fully opaque. A non-numeric value makes
   * Integer.parseInt throw NumberFormatException.
   */
  private int getOpacity() {
    return vertex.map(v -> v.getProperty("radial-map", "opacity"))
                 .map(prop -> Integer.parseInt(prop))
                 .orElse(255);
  }
  
  /**
   * Indexes 0–2 are the border, title and separator; every higher index belongs to an attribute.
   */
  private boolean isAttributeIndex(int index) {
    return index > 2;
  }
  
  private <T> T getAttributeValue(int index, BiFunction<AttributeLayout.AttributeNode, Integer, T> f) {
    // For index 6, nodeIndex is (6-3)/2 = 1 and shapeIndex is (6-3)%2 = 1, which is the text cell
    // of the second attribute.
    int nodeIndex  = (index - 3) / 2;
    int shapeIndex = (index - 3) % 2;
    AttributeLayout.AttributeNode node = attributeLayout.getNodes().get(nodeIndex);
    return f.apply(node, shapeIndex);
  }
  
  private int getAttributeOffset(AttributeLayout.AttributeNode node) {
    // Stacks attributes below the title: the offset is the title height, plus the heights of all
    // earlier nodes, plus 12 px of gap. For example, a title height of 20 and a first node 18 px
    // high put the second node at 20 + 18 + 12 = 50. indexOf finds the first equal node, so
    // placement depends on how nodes compare as equal.
    int offset = getTitleHeight();
    int index  = attributeLayout.getNodes().indexOf(node);
    
    for (int i=0; i<index; i++) {
      offset += attributeLayout.getNodes().get(i).getSize().height;
    }
    
    return offset + 12;
  }
  
  private Paint getFillPaint(int level, int opacity) {
    // Only levels 0–2 get a fill; deeper levels and the no-vertex level -1 return null.
    switch (level) {
      case 0:
        return paint(UIColorScheme.BRAND_SAND_GRAY_80, opacity);
      case 1:
        return paint(UIColorScheme.BRAND_TURQUOISE_DARK_80, opacity);
      case 2:
        return paint(UIColorScheme.BRAND_ORANGE_80, opacity);
      default:
        return null;
    }
  }
  
  private Paint getTextPaint(int level, int opacity) {
    // Text is white on levels 1 and 2 and black on every other level, including -1.
    switch (level) {
      case 1:
      case 2:
        return paint(Color.WHITE, opacity);
      default:
        return paint(Color.BLACK, opacity);
    }
  }
  
  private Paint getStrokePaint(int level, int opacity) {
    // All levels above 2 share the sand-gray stroke.
    switch (level) {
      case -1:  // No vertex
      case 0: 
        return paint(UIColorScheme.BRAND_GRAY_60, opacity);
      case 1: 
        return paint(UIColorScheme.BRAND_TURQUOISE_DARK, opacity);
      case 2: 
        return paint(UIColorScheme.BRAND_ORANGE, opacity);
      default: 
        return paint(UIColorScheme.BRAND_SAND_GRAY, opacity);
    }
  }
  
  private Paint paint(Color color, int opacity) {
    // Keeps the colour's RGB and replaces its alpha with the opacity: 0 is invisible and 255 is
    // opaque.
    return new Color(color.getRed(), color.getGreen(), color.getBlue(), opacity);
  }
  
  private int getLevel() {
    // -1 stands for "no vertex" in the colour switches.
    return vertex.map(MindMapLAF::getLevel).orElse(-1);
  }
  
  private int getTitleHeight() {
    return vertex.map(v -> {
      // Font metrics need a Graphics2D, so one is borrowed from a 1×1 screen-compatible image and
      // released in the finally block.
      Graphics2D g2 = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().
                                          getDefaultConfiguration().createCompatibleImage(1, 1).
                                          createGraphics();
      try {
        FontMetrics fm = g2.getFontMetrics(v.getLabelFont());
        // The font height plus 5 px of padding; without a vertex the title height is 0.
        return fm.getHeight() + 5;
      } finally {
        g2.dispose();
      }
    }).orElse(0);
  }
  
  private Image createImage(Image source, int opacity) {
    // At full opacity the source image itself is returned, not a copy.
    if (opacity == 255) {
      return source;
    }
    
    BufferedImage img = new BufferedImage(source.getWidth(null), source.getHeight(null), BufferedImage.TYPE_INT_ARGB); 
    Graphics2D g2 = img.createGraphics();
    // The alpha factor is opacity/255; for example, 128 gives about 0.5. It applies while the
    // source is drawn into a transparent ARGB buffer of the same size.
    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity / 255.0f));
    g2.drawImage(source, null, null);
    g2.dispose();
    
    return img;
  }
}
