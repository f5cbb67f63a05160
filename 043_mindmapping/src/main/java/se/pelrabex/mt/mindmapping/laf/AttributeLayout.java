/*
 * Measures a vertex's symbol attributes for display. Each attribute with a non-zero ID, a matching
 * data type and a supporting presenter becomes a node holding its icon, its presented text and the
 * pixel size of the two together. The layout reports the summed size of all nodes.
 */
package se.pelrabex.mt.mindmapping.laf;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributePresenter;
import se.pelrabex.extensions.attribute.PreparedAttribute;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class AttributeLayout {
  private final MTCompleteVertex vertex;
  private final Collection<AttributePresenter> presenters;
  private final Collection<AttributeDataType> dataTypes;
  private final List<AttributeNode> nodes = new ArrayList<>();

  public AttributeLayout(MTCompleteVertex vertex, Collection<AttributePresenter> presenters,
      Collection<AttributeDataType> dataTypes) {
    this.vertex = vertex;
    this.presenters = presenters;
    this.dataTypes = dataTypes;

    // Attributes with no data type whose ID matches, or with no presenter supporting the type, are
    // skipped without notice, so there can be fewer nodes than attributes.
    for (MTAttribute attr : vertex.getSymbol().getAttributes(a -> a.getID() != 0)) {
      AttributeDataType dataType = dataTypes.stream()
          .filter(type -> type.getID().equals(attr.getType().getDataType()))
          .findAny().orElse(null);
      AttributePresenter presenter = presenters.stream()
          .filter(p -> p.isSupported(dataType))
          .findAny().orElse(null);
      if (dataType != null && presenter != null)
        nodes.add(new AttributeNode(vertex, attr, dataType, presenter));
    }
  }

  public boolean isEmpty() {
    return nodes.isEmpty();
  }

  public List<AttributeNode> getNodes() {
    return nodes;
  }

  public Dimension getSize() {
    // Widths and heights are both added up. Nodes of 40x16 and 30x20 give 70x36, and no nodes give
    // 0x0. The third argument only merges partial sums.
    return nodes.stream()
        .reduce(new Dimension(0, 0),
            (d, n) -> new Dimension(d.width + n.getSize().width, d.height + n.getSize().height),
            (d1, d2) -> new Dimension(d1.width + d2.width, d1.height + d2.height));
  }

  public static class AttributeNode {
    private final Dimension size;
    private final Image image;
    private final String text;

    AttributeNode(MTCompleteVertex vertex, MTAttribute attribute, AttributeDataType dataType,
        AttributePresenter presenter) {
      image = new HiDpiIcon(attribute.getType().getIconURL()).getImage();
      PreparedAttribute prep = presenter.prepare(attribute.getData(),
          attribute.getType().getRefinement(), dataType, null);
      text = presenter.stringPresentation(prep);

      // A one-pixel image compatible with the default screen supplies a Graphics2D only to get
      // font metrics for the label font at 12 points; it is disposed once the text is measured.
      Graphics2D g2 = GraphicsEnvironment.getLocalGraphicsEnvironment()
          .getDefaultScreenDevice().getDefaultConfiguration()
          .createCompatibleImage(1, 1).createGraphics();
      FontMetrics fm = g2.getFontMetrics(vertex.getLabelFont().deriveFont(12f));
      int width = fm.stringWidth(text);
      int height = fm.getHeight();
      g2.dispose();
      // Text and icon sit side by side, so widths add and height is the taller of the two. For
      // example, text 50x15 and an icon 16x16 give 66x16.
      size = new Dimension(width + image.getWidth(null), Math.max(height, image.getHeight(null)));
    }

    public Dimension getSize() {
      return size;
    }

    public String getText() {
      return text;
    }

    public Image getImage() {
      return image;
    }
  }
}
