/*
 * Supplies the drawables for RADIAL_MIND_MAP models: a model icon built from four icon sizes, a
 * TopicDrawable for TOPIC variants and vertices, and one-pixel black lines for TOPIC_CONNECTION
 * edges. Each edge drawable follows the edge's path and fades with the radial-map opacity of its
 * endpoints. The LAF and DrawableSupport come in through setters and are read each time a drawable
 * is created.
 */
package se.pelrabex.mt.mindmapping.laf;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Icon;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.drawable.DrawableSupport;
import se.pelrabex.extensions.renderer.DrawableRenderer;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class MindMapDrawables implements DrawableFactory {
  private static final String IDENTIFIER = "mt-mindmapping";
  private final AtomicReference<MindMapLAF> laf = new AtomicReference<>();
  private final AtomicReference<DrawableSupport> support = new AtomicReference<>();

  public void setLAF(MindMapLAF laf) {
    this.laf.set(laf);
  }

  protected void setDrawableSupport(DrawableSupport support) {
    this.support.set(support);
  }

  @Override
  public String getIdentifier() {
    return IDENTIFIER;
  }

  @Override
  public String getType() {
    return "mind-mapping";
  }

  @Override
  public boolean supportsModelType(ModelType modelType) {
    return "RADIAL_MIND_MAP".equals(modelType.getID());
  }

  @Override
  public boolean supportsVertexTransform(ModelType type) {
    return "RADIAL_MIND_MAP".equals(type.getID());
  }

  @Override
  public Drawable createDrawable(ModelType modelType) {
    Icon i16 = new HiDpiIcon(getClass().getResource("/icons/tiny/radial-map.png"));
    Icon i24 = new HiDpiIcon(getClass().getResource("/icons/small/radial-map.png"));
    Icon i32 = new HiDpiIcon(getClass().getResource("/icons/medium/radial-map.png"));
    Icon i48 = new HiDpiIcon(getClass().getResource("/icons/large/radial-map.png"));
    // The tiny icon is passed on its own, and the small, medium and large icons are passed
    // together in an array.
    return support.get().createIconDrawable(i16, new Icon[] { i24, i32, i48 });
  }

  @Override
  public boolean supportsSymbolVariant(SymbolVariant variant) {
    return "TOPIC".equals(variant.getType().getID());
  }

  @Override
  public Drawable createDrawable(SymbolVariant symbolVariant) {
    return new TopicDrawable(laf.get());
  }

  @Override
  public boolean supportsEdgeType(EdgeType edgeType) {
    return "TOPIC_CONNECTION".equals(edgeType.getID());
  }

  @Override
  public Drawable createDrawable(EdgeType edgeType) {
    Paint paint = Color.BLACK;
    Stroke stroke = new BasicStroke(1f);
    return support.get().createDefaultEdgeDrawable(paint, stroke, false, false);
  }

  @Override
  public Drawable createDrawable(MTCompleteEdge edge) {
    // Alpha is the lower opacity of the two endpoints, so an edge fades with whichever end is
    // animating. An unset end counts as 255, so ends at 255 and "128" give 128.
    Paint paint = new Color(0, 0, 0, getOpacity(edge));
    Stroke stroke = new BasicStroke(1f);
    return support.get().createDefaultEdgeDrawable(edge.getPath(), paint, stroke, false, false);
  }

  @Override
  public TransformPriority getTransformPriority(MTCompleteVertex vertex) {
    return TransformPriority.DEFAULT;
  }

  @Override
  public TransformPriority getTransformPriority(MTCompleteModel model, SymbolVariant variant) {
    return TransformPriority.DEFAULT;
  }

  @Override
  public Drawable transformDrawable(Drawable drawable, MTCompleteVertex vertex,
      DrawableRenderer<Graphics2D> renderer, MTColorScheme colorScheme) {
    // Any drawable offered here is replaced by a TopicDrawable bound to this vertex and the
    // current LAF. Prototypes, icons and decorated drawables below pass through unchanged.
    return new TopicDrawable(laf.get(), vertex);
  }

  @Override
  public Drawable transformPrototypeDrawable(Drawable drawable, SymbolVariant variant,
      MTCompleteModel model, DrawableRenderer<Graphics2D> renderer, MTColorScheme colorScheme) {
    return drawable;
  }

  @Override
  public Icon transformIcon(Icon icon, SymbolVariant variant, MTCompleteModel model,
      MTColorScheme colorScheme) {
    return icon;
  }

  @Override
  public Drawable decorateDrawable(Drawable drawable, MTCompleteVertex vertex) {
    return drawable;
  }

  private int getOpacity(MTCompleteEdge edge) {
    return Math.min(getOpacity(edge.getFrom()), getOpacity(edge.getTo()));
  }

  private int getOpacity(MTCompleteVertex vertex) {
    String prop = vertex.getProperty("radial-map", "opacity");
    // A missing property means fully opaque. Values that are set are parsed as integers; the
    // collapse animation writes them between 0 and 255.
    return prop == null ? 255 : Integer.parseInt(prop);
  }
}
