/*
 * Turns an SVG stream into a list of drawable parts. The stream is loaded with the kitfox SVG
 * library, and the element tree is walked depth-first from the root. Groups and shapes each
 * combine their own transform with the context's current one and restore it on every exit. For
 * each visible shape, the style attributes become fill and stroke paints, opacities and a
 * BasicStroke, which are set on the DrawContext just before it receives the shape's untransformed
 * geometry. Inkscape labels containing "colorfast", "border" or "outline" set per-shape flags, and
 * a root label with "colorfast" turns off color transforms for the whole document.
 */
package se.pelrabex.mt.drawable.svg;

import com.kitfox.svg.Circle;
import com.kitfox.svg.Defs;
import com.kitfox.svg.Ellipse;
import com.kitfox.svg.FillElement;
import com.kitfox.svg.Group;
import com.kitfox.svg.Line;
import com.kitfox.svg.Metadata;
import com.kitfox.svg.MissingGlyph;
import com.kitfox.svg.Path;
import com.kitfox.svg.Polygon;
import com.kitfox.svg.Polyline;
import com.kitfox.svg.Rect;
import com.kitfox.svg.SVGDiagram;
import com.kitfox.svg.SVGElement;
import com.kitfox.svg.SVGException;
import com.kitfox.svg.SVGRoot;
import com.kitfox.svg.SVGUniverse;
import com.kitfox.svg.ShapeElement;
import com.kitfox.svg.Text;
import com.kitfox.svg.TransformableElement;
import com.kitfox.svg.xml.StyleAttribute;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SVGDrawableLoader {

 /**
  * Kept after loading so that url(...) paint references can be resolved through its universe while
  * shapes are rendered.
  */
 private SVGDiagram diagram;
 /**
  * Replaced on every build, so parts from an earlier input never reach a later result. It carries
  * the current transform, opacities, paints and the collected parts.
  */
 private DrawContext ctx;
 /**
  * Set only by the root label. While true, no shape is color-transformable, whatever its own label
  * says.
  */
 private boolean globalColorFast;
 /**
  * Multiplies every stroke width after it is read, including the default of 1. For example,
  * stroke-width 2 with a scalar of 0.5 gives a stroke 1 unit wide.
  */
 protected float strokeWidthScalar = 1f;

 /**
  * Synchronized because diagram, ctx and the global flag are instance state rebuilt per call. The
  * flag is reset first, since a previous document's root label may have set it.
  */
 public synchronized List<DrawablePart> createParts(InputStream input) throws IOException, SVGException {
  globalColorFast = false;
  build(input);
  return ctx.getParts();
 }

 private void build(InputStream input) throws IOException, SVGException {
  SVGUniverse universe = new SVGUniverse();
  // Each call loads into its own universe under a fresh random hex name, so nothing stays cached
  // after the parts are built.
  URI uri = universe.loadSVG(input, Long.toString((long) (Math.random() * Long.MAX_VALUE), 16));
  diagram = universe.getDiagram(uri);
  ctx = new DrawContext();
  parse(diagram.getRoot());
 }

 /**
  * Defs and Metadata subtrees are skipped whole, so shapes declared there, such as gradient
  * definitions, never become parts. Element types matching no branch are ignored along with their
  * children.
  */
 private void parse(SVGElement node) throws SVGException {
  if (node instanceof SVGRoot) {
   parseRoot((SVGRoot) node);
  } else if ((node instanceof Defs) || (node instanceof Metadata)) {
   // Do nothing
  } else if (node instanceof Group) {
   parseGroup((Group) node);
  } else if (node instanceof ShapeElement) {
   renderShape((ShapeElement) node);
  }
 }

 private void parseRoot(SVGRoot root) throws SVGException {
  // The match is a case-insensitive substring test, so a label such as "Icon ColorFast" qualifies.
  // The root's own transform and visibility are not applied.
  if (root.hasAttribute("inkscape:label", 1)) {
   StyleAttribute attr = root.getPresAbsolute("inkscape:label");
   String label = attr.getStringValue();
   if (label.toLowerCase().contains("colorfast")) {
    globalColorFast = true;
   }
  }
  for (int i = 0; i < root.getNumChildren(); i++) {
   parse(root.getChild(i));
  }
 }

 private void parseGroup(Group group) throws SVGException {

  // Every exit path restores this, so siblings never inherit this group's transform. The group's
  // own transform is combined with the current one.
  AffineTransform cachedTransf = ctx.getTransform();
  AffineTransform transf = getTransform(group);
  if (transf != null) {
   // Copies the cached transform so that concatenate cannot alter the value restored later. The
   // group's transform acts first, then the parent's: with parent translate(10,0) and group
   // scale(2), point (1,0) becomes (2,0) and then (12,0).
   AffineTransform combined = cachedTransf == null ? new AffineTransform() : new AffineTransform(cachedTransf);
   combined.concatenate(transf);
   ctx.setTransform(combined);
  }

  StyleAttribute styleAttrib = new StyleAttribute();
  // Any visibility other than "visible", such as "hidden", drops the whole subtree. The transform
  // was already pushed, so it must be restored before returning.
  if (group.getStyle(styleAttrib.setName("visibility"))) {
   if (!styleAttrib.getStringValue().equals("visible")) {
    ctx.setTransform(cachedTransf);
    return;
   }
  }
  if (group.getStyle(styleAttrib.setName("display"))) {
   if (styleAttrib.getStringValue().equals("none")) {
    ctx.setTransform(cachedTransf);
    return;
   }
  }

  for (int i = 0; i < group.getNumChildren(); i++) {
   parse(group.getChild(i));
  }
  ctx.setTransform(cachedTransf);
 }

 private void renderShape(ShapeElement e) throws SVGException {

  StyleAttribute styleAttrib = new StyleAttribute();

  AffineTransform cachedTransf = ctx.getTransform();
  AffineTransform transf = getTransform(e);
  if (transf != null) {
   AffineTransform combined = cachedTransf == null ? new AffineTransform() : new AffineTransform(cachedTransf);
   combined.concatenate(transf);
   ctx.setTransform(combined);
  }

  // Geometry in the element's own coordinates; the combined transform stays in the context.
  Shape shape = getShape(e);

  boolean isOutline = false;
  boolean isBorder = false;
  // A shape is color-transformable unless the document or its own label says "colorfast". The
  // border and outline flags are substring tests on the lowercased label.
  boolean isColorTransformable = !globalColorFast;
  if (e.hasAttribute("inkscape:label", 1)) {
   StyleAttribute attr = e.getPresAbsolute("inkscape:label");
   String label = attr.getStringValue();
   isBorder = label.toLowerCase().contains("border");
   isOutline = label.toLowerCase().contains("outline");
   isColorTransformable = !globalColorFast && !label.toLowerCase().contains("colorfast");
  }

  if (e.getStyle(styleAttrib.setName("visibility"))) {
   if (!styleAttrib.getStringValue().equals("visible")) {
    ctx.setTransform(cachedTransf);
    return;
   }
  }
  if (e.getStyle(styleAttrib.setName("display"))) {
   if (styleAttrib.getStringValue().equals("none")) {
    ctx.setTransform(cachedTransf);
    return;
   }
  }

  // Fill defaults to black and stroke to none, as in SVG. For a URI value such as url(#g), the
  // referenced element is cast to FillElement, and its paint is built from the untransformed shape
  // bounds and the current combined transform.
  Paint fillPaint = Color.black;
  if (e.getStyle(styleAttrib.setName("fill"))) {
   if (styleAttrib.getStringValue().equals("none")) {
    fillPaint = null;
   } else {
    fillPaint = styleAttrib.getColorValue();
    if (fillPaint == null) {
     URI uri = styleAttrib.getURIValue(e.getXMLBase());
     if (uri != null) {

      Rectangle2D bounds = shape.getBounds2D();
      AffineTransform xform = ctx.getTransform();

      SVGElement ele = diagram.getUniverse().getElement(uri);
      fillPaint = ((FillElement) ele).getPaint(bounds, xform);
     }
    }
   }
  }

  // Overall opacity scales both fill and stroke opacity. For example, opacity 0.5 with
  // fill-opacity 0.4 gives a fill opacity of 0.2.
  float opacity = 1f;
  if (e.getStyle(styleAttrib.setName("opacity"))) {
   opacity = styleAttrib.getRatioValue();
  }

  float fillOpacity = opacity;
  if (e.getStyle(styleAttrib.setName("fill-opacity"))) {
   fillOpacity *= styleAttrib.getRatioValue();
  }

  Paint strokePaint = null;
  if (e.getStyle(styleAttrib.setName("stroke"))) {
   if (styleAttrib.getStringValue().equals("none")) {
    strokePaint = null;
   } else {
    strokePaint = styleAttrib.getColorValue();
    if (strokePaint == null) {
     URI uri = styleAttrib.getURIValue(e.getXMLBase());
     if (uri != null) {

      Rectangle2D bounds = shape.getBounds2D();
      AffineTransform xform = ctx.getTransform();

      SVGElement ele = diagram.getUniverse().getElement(uri);
      strokePaint = ((FillElement) ele).getPaint(bounds, xform);
     }
    }
   }
  }

  float[] strokeDashArray = null;
  if (e.getStyle(styleAttrib.setName("stroke-dasharray"))) {
   strokeDashArray = styleAttrib.getFloatList();
   if (strokeDashArray.length == 0) {
    strokeDashArray = null;
   } // An empty list means no dashes
  }

  float strokeDashOffset = 0f;
  if (e.getStyle(styleAttrib.setName("stroke-dashoffset"))) {
   strokeDashOffset = styleAttrib.getFloatValueWithUnits();
  }

  // Unrecognized cap or join keywords keep the default.
  int strokeLinecap = BasicStroke.CAP_BUTT;
  if (e.getStyle(styleAttrib.setName("stroke-linecap"))) {
   String val = styleAttrib.getStringValue();
   switch (val) {
    case "butt" -> strokeLinecap = BasicStroke.CAP_BUTT;
    case "round" -> strokeLinecap = BasicStroke.CAP_ROUND;
    case "square" -> strokeLinecap = BasicStroke.CAP_SQUARE;
   }
  }

  int strokeLinejoin = BasicStroke.JOIN_MITER;
  if (e.getStyle(styleAttrib.setName("stroke-linejoin"))) {
   String val = styleAttrib.getStringValue();
   switch (val) {
    case "miter" -> strokeLinejoin = BasicStroke.JOIN_MITER;
    case "round" -> strokeLinejoin = BasicStroke.JOIN_ROUND;
    case "bevel" -> strokeLinejoin = BasicStroke.JOIN_BEVEL;
   }
  }

  float strokeMiterLimit = 4f;
  if (e.getStyle(styleAttrib.setName("stroke-miterlimit"))) {
   // Clamped to at least 1, because BasicStroke rejects a miter limit below 1.
   strokeMiterLimit = Math.max(styleAttrib.getFloatValueWithUnits(), 1f);
  }

  float strokeOpacity = opacity;
  if (e.getStyle(styleAttrib.setName("stroke-opacity"))) {
   strokeOpacity *= styleAttrib.getRatioValue();
  }

  float strokeWidth = 1f;
  if (e.getStyle(styleAttrib.setName("stroke-width"))) {
   strokeWidth = styleAttrib.getFloatValueWithUnits();
  }
  strokeWidth *= strokeWidthScalar;

  // Saved so that one shape's partial opacity does not carry over to later siblings. Both values
  // are restored after createShape.
  float cachedFillOpacity = ctx.getFillOpacity();
  float cachedStrokeOpacity = ctx.getStrokeOpacity();

  // A missing paint or a zero opacity clears the fill paint. An opacity of 1 or more sets the
  // paint but leaves the context's opacity at its cached value.
  if (fillPaint == null) {
   ctx.setFillPaint(null);
  } else if (fillOpacity == 0) {
   ctx.setFillPaint(null);
  } else if (fillOpacity <= 0f) {
   //do nothing
  } else if (fillOpacity < 1) {
   ctx.setFillOpacity(fillOpacity);
   ctx.setFillPaint(fillPaint);
  } else {
   ctx.setFillPaint(fillPaint);
  }

  if (strokePaint == null) {
   ctx.setStrokePaint(null);
   ctx.setStroke(null);
  } else if (strokeOpacity == 0) {
   ctx.setStrokePaint(null);
   ctx.setStroke(null);
  } else if (strokeOpacity <= 0f) {
   //do nothing
  } else {
   // The dashed constructor is used only for a non-empty dash array, and the dash offset matters
   // only there.
   BasicStroke stroke = null;
   if (strokeDashArray == null) {
    stroke = new BasicStroke(strokeWidth,
                 strokeLinecap, strokeLinejoin,
                 strokeMiterLimit);
   } else {
    stroke = new BasicStroke(strokeWidth,
                 strokeLinecap, strokeLinejoin,
                 strokeMiterLimit,
                 strokeDashArray,
                 strokeDashOffset);
   }

   if (strokeOpacity < 1) {
    ctx.setStrokeOpacity(strokeOpacity);
    ctx.setStrokePaint(strokePaint);
    ctx.setStroke(stroke);
   } else {
    ctx.setStrokePaint(strokePaint);
    ctx.setStroke(stroke);
   }
  }

  // Receives whatever paints and stroke the context now holds, together with the flags from the
  // label.
  ctx.createShape(shape, isOutline, isBorder, isColorTransformable);

  ctx.setFillOpacity(cachedFillOpacity);
  ctx.setStrokeOpacity(cachedStrokeOpacity);
  ctx.setTransform(cachedTransf);
 }

 // Reads the element's own, un-concatenated transform via reflection
 @SuppressWarnings("java:S3011")
 private AffineTransform getTransform(TransformableElement e) {
  // A null result, whether the lookup failed or the field itself is null, makes callers leave the
  // context transform unchanged.
  try {
   Class<?> clazz = TransformableElement.class;
   Field field = clazz.getDeclaredField("xform");
   field.setAccessible(true);
   return (AffineTransform) field.get(e);
  } catch (Exception ex) {
   ex.printStackTrace();
  }
  return null;
 }

 /**
  * Each case reads a private geometry field by name. Types with no case fall back to getShape(),
  * and that fallback is logged at SEVERE as lacking an untransformed shape.
  */
 private Shape getShape(ShapeElement e) {
  if (e instanceof Path) {
   return getField(e, "path");
  } else if (e instanceof Text) {
   return getField(e, "textShape");
  } else if (e instanceof MissingGlyph) {
   return getField(e, "path");
  } else if (e instanceof Line) {
   return getField(e, "line");
  } else if (e instanceof Rect) {
   return getField(e, "rect");
  } else if (e instanceof Circle) {
   return getField(e, "circle");
  } else if (e instanceof Ellipse) {
   return getField(e, "ellipse");
  } else if (e instanceof Polyline) {
   return getField(e, "path");
  } else if (e instanceof Polygon) {
   return getField(e, "path");
  }
  Logger.getLogger(getClass().getName())
    .log(Level.SEVERE, "Could not find an un-transformed shape for " + e.getClass());
  return e.getShape();
 }

 @SuppressWarnings("java:S3011")
 private <T> T getField(Object obj, String name) {
  // getDeclaredField looks only at fields declared by the object's exact runtime class, not
  // inherited ones, so a subclass of a matched type gets null. Any failure prints the stack trace
  // and returns null, and the cast to T is unchecked.
  try {
   Class<?> clazz = obj.getClass();
   Field field = clazz.getDeclaredField(name);
   field.setAccessible(true);
   return (T) field.get(obj);
  } catch (Exception ex) {
   ex.printStackTrace();
  }
  return null;
 }

}
