/*
 * Exposes one diagram edge of a model as a view over its JSON data. Plain getters read named
 * fields through the AbstractRestData helpers. The from and to vertex ids are looked up in the
 * owning RestModelImpl's vertex map, and breakdown model ids are resolved through the shared
 * context.
 */
package se.pelrabex.mt.rest.impl;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import se.pelrabex.mt.rest.RestEdge;
import se.pelrabex.mt.rest.RestLocale;
import se.pelrabex.mt.rest.RestModel;
import se.pelrabex.mt.rest.RestVertex;
import se.pelrabex.mt.rest.impl.endpoint.JsonData;

public class RestEdgeImpl extends AbstractRestData implements RestEdge {

   /**
    * Owning model: it supplies the context in the constructor, resolves the from/to vertex ids and
    * receives attach/detach calls.
    */
   private final RestModelImpl model;

   RestEdgeImpl(RestModelImpl model, JsonData data) {
      super(model.context(), data);
      this.model = model;
   }

   /**
    * Attach and detach act on the whole owning model, not on this edge alone; the lock taken is
    * this edge's, not the model's.
    */
   @Override
   public synchronized void attach() {
      this.model.attach();
   }

   @Override
   public synchronized void detach() {
      this.model.detach();
   }

   @Override
   public long getId() {
      return longValue("id");
   }

   @Override
   public String getUUID() {
      return stringValue("uuid");
   }

   @Override
   public String getEdgeType() {
      return stringValue("edgeType");
   }

   @Override
   public RestModel getModel() {
      return model;
   }

   /**
    * The "label" object holds one box per locale, keyed by the locale's name(), each with integer
    * x, y, width and height fields.
    */
   @Override
   public Rectangle getLabelBounds(RestLocale langCode) {
      JsonData label = objectValue("label").object(langCode.name());
      return new Rectangle(
         label.getInteger("x"),
         label.getInteger("y"),
         label.getInteger("width"),
         label.getInteger("height")
      );
   }

   @Override
   public Font getFont() {
      return new Font(
         stringValue("fontName"),
         intValue("fontStyle"),
         intValue("fontSize"));
   }

   /**
    * Color(int) reads the low 24 bits as RGB and makes the colour opaque, so 0xFF0000 yields red.
    */
   @Override
   public Color getFontColor() {
      return new Color(intValue("fontColor"));
   }

   /**
    * Returns null when the id is not in the owning model's vertex map; getTo resolves the same
    * way.
    */
   @Override
   public RestVertex getFrom() {
      return model.vertex(longValue("from"));
   }

   @Override
   public RestVertex getTo() {
      return model.vertex(longValue("to"));
   }

   @Override
   public boolean isHideArrows() {
      return booleanValue("hideArrows");
   }

   @Override
   public Optional<String> getStroke() {
      return Optional.ofNullable(stringValue("stroke"));
   }

   /**
    * Null or empty "points" gives an empty list. "10,20,30,40" gives (10,20) and (30,40); with
    * "10,20,30" the loop bound size()-1 stops after (10,20), so a trailing odd value is ignored. A
    * non-numeric part throws NumberFormatException.
    */
   @Override
   public List<Point> getPoints() {
      return Optional.ofNullable(stringValue("points")).map(s -> {
         List<Point> points = new ArrayList<Point>();
         if (!s.isEmpty()) {
            // comma separated x,y pairs
            List<Integer> parts = Arrays.asList(s.split(",")).
               stream().
               map(Integer::parseInt).
               collect(Collectors.toList());

            for (int i = 0; i < parts.size() - 1; i = i + 2) {
               points.add(new Point(parts.get(i), parts.get(i + 1)));
            }
         }
         return points;
      }).orElse(new ArrayList<Point>());
   }

   @Override
   public String getRouter() {
      return stringValue("router");
   }

   @Override
   public String getTitle(RestLocale locale) {
      return objectValue("title").getString(locale);
   }

   /**
    * Falls back to the display title when no raw title exists for the locale.
    */
   @Override
   public String getRawTitle(RestLocale locale) {
      String s = objectValue("rawTitle").getString(locale);
      return s == null ? getTitle(locale) : s;
   }

   @Override
   public boolean isRotateLabel() {
      return booleanValue("rotateLabel");
   }

   /**
    * Breakdown ids that the context cannot resolve to a model are dropped rather than returned as
    * nulls.
    */
   @Override
   public List<RestModel> getBreakdowns() {
      return ((List<Long>) listValue("breakdowns")).stream()
         .map(context()::model)
         .filter(m -> m != null)
         .collect(Collectors.toList());
   }

   @Override
   public String toString() {
      return "RestEdge[id:" + getId() + ", uuid:" + getUUID() + "]";
   }

}
