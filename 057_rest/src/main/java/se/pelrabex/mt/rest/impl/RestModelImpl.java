/*
 * Presents a model as a view over its JSON data. The constructor eagerly builds vertex and edge
 * wrappers keyed by numeric id. Edges then look vertices up through the package-private vertex
 * method. Other references, such as objects, documents, attributes and breakdowns, are resolved
 * lazily through the shared context. getBounds combines vertex, label and edge-point geometry into
 * one rectangle, computed on the first call and cached in a field.
 */
package se.pelrabex.mt.rest.impl;

import java.awt.Point;
import java.awt.Rectangle;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import se.pelrabex.mt.rest.RestAttribute;
import se.pelrabex.mt.rest.RestBasicDocument;
import se.pelrabex.mt.rest.RestEdge;
import se.pelrabex.mt.rest.RestGroup;
import se.pelrabex.mt.rest.RestLanguage;
import se.pelrabex.mt.rest.RestLocale;
import se.pelrabex.mt.rest.RestModel;
import se.pelrabex.mt.rest.RestObject;
import se.pelrabex.mt.rest.RestRevisionEntry;
import se.pelrabex.mt.rest.RestSubscriber;
import se.pelrabex.mt.rest.RestUser;
import se.pelrabex.mt.rest.RestVertex;
import se.pelrabex.mt.rest.impl.endpoint.JsonData;

public class RestModelImpl extends AbstractRestData implements RestModel {

   private static final Logger LOG = Logger.getLogger(RestModelImpl.class.getName());

   /**
    * Built once in the constructor from the "vertices" and "edges" objects and only read
    * afterwards; keys are the numeric ids parsed from the JSON keys.
    */
   private final Map<Long, RestVertex> vertices = new HashMap<Long, RestVertex>();
   private final Map<Long, RestEdge> edges = new HashMap<Long, RestEdge>();
   /**
    * Cached result of getBounds. Once it is set, later calls return it unchanged, even if the
    * vertices change.
    */
   private Rectangle bounds;

   RestModelImpl(RestContextImpl context, JsonData data) {
      super(context, data);

      // Setup VERTICES
      JsonData vertexData = data.object("vertices");
      // A model with no "vertices" object simply has an empty map; the same holds for "edges".
      if (vertexData != null) {
         for (Object key : vertexData.keySet()) {
            String keyString = key.toString();
            // Keys must be decimal numbers, for example "17", or Long.parseLong throws
            // NumberFormatException and construction fails.
            vertices.put(Long.parseLong(keyString), new RestVertexImpl(this, vertexData.object(keyString)));
         }
      }
      JsonData edgeData = data.object("edges");
      if (edgeData != null) {
         for (Object key : edgeData.keySet()) {
            String keyString = key.toString();
            edges.put(Long.parseLong(keyString), new RestEdgeImpl(this, edgeData.object(keyString)));
         }
      }

   }

   @Override
   public void onContextLoaded() {
      listValue("pluginData");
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
   public String getModelType() {
      return stringValue("modelType");
   }

   @Override
   public String getPrefix() {
      return stringValue("prefix");
   }

   @Override
   public String getWebId() {
      return stringValue("webId");
   }

   @Override
   public int getRevision() {
      return intValue("revision");
   }

   @Override
   public Integer getParentRevision() {
      return intValue("parentRevision");
   }

   @Override
   public boolean isRevisionLocked() {
      return booleanValue("revisionLocked");
   }

   @Override
   public String getWorkflowState() {
      return stringValue("workflowState");
   }

   @Override
   public String getTitle(RestLocale locale) {
      return objectValue("title").getString(locale);
   }

   @Override
   public List<RestBasicDocument> getDocuments() {
      return documentList("documents", context()::document);
   }

   @Override
   public List<RestObject> getObjects() {
      return entityList("objects", RestObject.class, context()::object);
   }

   /**
    * Returns fresh copies, so callers may change the list without touching the map. The order
    * follows HashMap iteration and is not specified.
    */
   @Override
   public List<RestVertex> getVertices() {
      return new ArrayList<RestVertex>(vertices.values());
   }

   @Override
   public List<RestEdge> getEdges() {
      return new ArrayList<RestEdge>(edges.values());
   }

   @Override
   public String toString() {
      return "RestModel[id:" + getId() + ", uuid:" + getUUID() + "]";
   }

   /**
    * The attribute id is used as a decimal string key, so id 42 reads attributes["42"]["raw"] for
    * the locale. If any level is missing, the result is an empty Optional. getAttributeStringValue
    * follows the same path through "str".
    */
   @Override
   public Optional<String> getAttributeValue(RestAttribute attribute, RestLocale locale) {
      return Optional.ofNullable(objectValue("attributes"))
         .map(attributes -> attributes.object("" + attribute.getId()))
         .map(attributesMap -> attributesMap.object("raw"))
         .map(attributeData -> attributeData.getString(locale));
   }

   @Override
   public Optional<String> getAttributeStringValue(RestAttribute attribute, RestLocale locale) {
      return Optional.ofNullable(objectValue("attributes"))
         .map(attributes -> attributes.object("" + attribute.getId()))
         .map(attributesMap -> attributesMap.object("str"))
         .map(attributeData -> attributeData.getString(locale));
   }

   /**
    * Attribute keys that the context cannot resolve, and entries without a "raw" object, are
    * skipped. A non-numeric key throws NumberFormatException.
    */
   @Override
   public Map<RestAttribute, String> getAttributeValues(RestLocale locale) {
      Map<RestAttribute, String> result = new HashMap<>();
      JsonData attributes = objectValue("attributes");
      if (attributes != null) {
         Set<String> keys = attributes.keySet();
         keys.forEach((key) -> {
            RestAttribute attribute = context().attribute(Long.parseLong(key));
            if (attribute != null) {
               JsonData raw = attributes.object(key).object("raw");
               if (raw != null) {
                  result.put(attribute, raw.getString(locale));
               }
            }
         });
      }
      return result;
   }

   @Override
   public Set<RestAttribute> getAttributes() {
      Set<RestAttribute> restAttributes = new HashSet<>();
      JsonData attributes = objectValue("attributes");
      if (attributes != null) {
         Set<String> keys = attributes.keySet();
         keys.forEach(key -> {
            RestAttribute restAttribute = context().attribute(Long.parseLong(key));
            if (restAttribute != null) {
               restAttributes.add(restAttribute);
            }
         });
      }
      return restAttributes;
   }

   /**
    * A missing "revisionLog" gives Collections.EMPTY_LIST, which is immutable, so callers cannot
    * add to it. getSubscribers and the role lists behave the same way.
    */
   @Override
   public List<RestRevisionEntry> getRevisionLog() {
      List<JsonData> items = listValue("revisionLog");
      if (items != null) {
         return items.stream()
            .map(i -> new RestRevisionEntryImpl(context(), i))
            .collect(Collectors.toList());
      }
      return Collections.EMPTY_LIST;
   }

   @Override
   public List<RestUser> getMaintainers() {
      return getWorkflowRoles("MAINTAINER");
   }

   @Override
   public List<RestUser> getReviewers() {
      return getWorkflowRoles("REVIEWER");
   }

   @Override
   public List<RestUser> getApprovers() {
      return getWorkflowRoles("APPROVER");
   }

   @Override
   public List<RestSubscriber> getSubscribers() {
      List<JsonData> subscribers = listValue("subscribers");
      if (subscribers != null) {
         return subscribers.stream().
            map(i -> new RestSubscriberImpl(context(), i)).
            collect(Collectors.toList());
      }
      return Collections.EMPTY_LIST;
   }

   /**
    * Starts from inverted extremes so that the first box always replaces them. For example, a
    * single vertex at (10,20) with size 100x50 gives min (10,20) and max (110,70), so the result
    * is (10,20,100,50) if no label or edge goes further.
    */
   @Override
   public Rectangle getBounds() {
      if (bounds == null) {
         bounds = new Rectangle();

         double minX = Double.MAX_VALUE;
         double minY = Double.MAX_VALUE;
         double maxX = -Double.MAX_VALUE;
         double maxY = -Double.MAX_VALUE;

         for (RestVertex vertex : getVertices()) {
            Rectangle bounds = vertex.getBounds();
            minX = Math.min(minX, bounds.getX());
            minY = Math.min(minY, bounds.getY());
            maxX = Math.max(maxX, bounds.getX() + bounds.getWidth());
            maxY = Math.max(maxY, bounds.getY() + bounds.getHeight());

            // A vertex label counts only in languages where its object's title is non-blank. A
            // null title is logged, and that language's label is skipped.
            for (RestLanguage language : context().languages()) {
               String vt = vertex.getObject().getTitle(language.getLocale());
               if (vt == null) {
                  LOG.warning(String.format("Vertex with object id=%s has null title for lang=%s", vertex.getObject().getId(), language));
                  continue;
               }
               if (vt.trim().length() > 0) {
                  bounds = vertex.getLabelBounds(language.getLocale());
                  minX = Math.min(minX, bounds.getX());
                  minY = Math.min(minY, bounds.getY());
                  maxX = Math.max(maxX, bounds.getX() + bounds.getWidth());
                  maxY = Math.max(maxY, bounds.getY() + bounds.getHeight());
               }
            }
         }
         // Both the points and the label boxes of an edge count, but only when it has points and
         // another router. Edge labels are added for every language without a title check.
         for (RestEdge edge : getEdges()) {
            List<Point> points = edge.getPoints();
            // edges routed by 'swimlane.router' are left out
            if (points != null && !points.isEmpty() && !"swimlane.router".equals(edge.getRouter())) {
               for (Point p : points) {
                  minX = Math.min(minX, p.getX());
                  minY = Math.min(minY, p.getY());
                  maxX = Math.max(maxX, p.getX());
                  maxY = Math.max(maxY, p.getY());
               }

               for (RestLanguage language : context().languages()) {
                  Rectangle bounds = edge.getLabelBounds(language.getLocale());
                  minX = Math.min(minX, bounds.getX());
                  minY = Math.min(minY, bounds.getY());
                  maxX = Math.max(maxX, bounds.getX() + bounds.getWidth());
                  maxY = Math.max(maxY, bounds.getY() + bounds.getHeight());
               }
            }
         }

         // The extremes still hold their start values only when nothing was measured. Resetting
         // them to 0 turns an empty model into the rectangle (0,0,0,0) instead of an overflow.
         minX = minX == Double.MAX_VALUE ? 0 : minX;
         minY = minY == Double.MAX_VALUE ? 0 : minY;
         maxX = maxX == -Double.MAX_VALUE ? 0 : maxX;
         maxY = maxY == -Double.MAX_VALUE ? 0 : maxY;

         // Here bounds means the cached field, since the loop-local variables of that name are out
         // of scope. The int casts truncate fractional coordinates.
         bounds.setBounds((int) minX, (int) minY, (int) (maxX - minX), (int) (maxY - minY));
      }

      return bounds;
   }


   @Override
   public ZonedDateTime getLastModified() {
      return ZonedDateTime.parse(stringValue("lastModified"), DateTimeFormatter.ISO_OFFSET_DATE_TIME);
   }

   /**
    * The owner of the model.
    */
   @Override
   public RestUser getOwner() {
      // Wraps the "owner" object without a null check, unlike getGroup, which returns null when
      // "group" is absent.
      return new RestUserImpl(context(), objectValue("owner"));
   }

   @Override
   public RestGroup getGroup() {
      return objectValue("group") != null ? new RestGroupImpl(context(), objectValue("group")) : null;
   }

   @Override
   public ZonedDateTime getCreated() {
      return ZonedDateTime.parse(stringValue("created"), DateTimeFormatter.ISO_OFFSET_DATE_TIME);
   }

   @Override
   public RestUser getLastModifiedBy() {
      return new RestUserImpl(context(), objectValue("lastModifiedBy"));
   }

   /**
    * Returns the provider names, which are the keys of "properties", as a new set, or an empty set
    * when there are none.
    */
   @Override
   public Set<String> getPropertyProviders() {
      Map<String, Object> allProps = objectValue("properties");
      return allProps == null ? new HashSet<>() : new HashSet<>(allProps.keySet());
   }

   /**
    * Returns a copy of one provider's map, or an empty map when either "properties" or that
    * provider is absent.
    */
   @Override
   public Map<String, String> getProperties(String provider) {
      JsonData allProps = objectValue("properties");
      if (allProps != null) {
         Map<String, String> props = allProps.object(provider);
         if (props != null) {
            return new HashMap<>(props);
         }
      }

      return new HashMap<>();
   }

   /**
    * Return a node by node id.
    * <p>
    * Returns {@code null} if no vertex is found.
    */
   final RestVertex vertex(long id) {
      // RestEdgeImpl uses this to resolve its from and to ids into vertices of this same model.
      return vertices.get(id);
   }

   /**
    * Return an edge by edge id.
    * <p>
    * Returns {@code null} if no edge is found.
    */
   final RestEdge edge(long id) {
      return edges.get(id);
   }

   // HELPER
   private List<RestUser> getWorkflowRoles(String role) {
      // Entries whose "role" differs from the requested name are dropped; role.equals also rejects
      // entries with no role. Each remaining entry's "user" object becomes a RestUserImpl.
      List<JsonData> items = listValue("workflowRoles");
      if (items != null) {
         return items.stream().
            filter(i -> role.equals(i.getString("role"))).
            map(i -> new RestUserImpl(context(), i.object("user"))).
            collect(Collectors.toList());
      }
      return Collections.EMPTY_LIST;
   }

}
