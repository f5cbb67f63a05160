/*
 * Presents one model object as a view over its JSON data. Fields such as type, revision and
 * timestamps are read directly. Links to documents, models, breakdowns, relations and attributes
 * are turned into entities through the shared context, which owns those instances. Attributes are
 * stored by numeric id, with a "raw" and a "str" form per locale. Properties are grouped by
 * provider name.
 */
package se.pelrabex.mt.rest.impl;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import se.pelrabex.mt.rest.RestAttribute;
import se.pelrabex.mt.rest.RestBasicDocument;
import se.pelrabex.mt.rest.RestEdge;
import se.pelrabex.mt.rest.RestGroup;
import se.pelrabex.mt.rest.RestLocale;
import se.pelrabex.mt.rest.RestModel;
import se.pelrabex.mt.rest.RestObject;
import se.pelrabex.mt.rest.RestUser;
import se.pelrabex.mt.rest.impl.endpoint.JsonData;

public class RestObjectImpl extends AbstractRestData implements RestObject {

   RestObjectImpl(RestContextImpl context, JsonData data) {
      super(context, data);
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
   public String getObjectType() {
      return stringValue("objectType");
   }

   @Override
   public String getVariant() {
      return stringValue("variant");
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
   public String getTitle(RestLocale locale) {
      return objectValue("title").getString(locale);
   }

   /**
    * Falls back to the display title when the raw title has no entry for the locale.
    */
   @Override
   public String getRawTitle(RestLocale locale) {
      String s = objectValue("rawTitle").getString(locale);
      return s == null ? getTitle(locale) : s;
   }

   @Override
   public List<RestBasicDocument> getDocuments() {
      return documentList("documents", context()::document);
   }

   /**
    * Looks up attributes[id]["raw"] for the locale, with the id as a decimal string. For example,
    * id 7 reads key "7". Any missing level gives an empty Optional.
    */
   @Override
   public Optional<String> getAttributeValue(RestAttribute attribute, RestLocale locale) {
      return Optional.ofNullable(objectValue("attributes"))
            .map(attributes -> attributes.object("" + attribute.getId()))
            .map(attr -> attr.object("raw"))
            .map(attributeData -> attributeData.getString(locale));
   }

   /**
    * Same lookup as getAttributeValue, but through the "str" form instead of "raw".
    */
   @Override
   public Optional<String> getAttributeStringValue(RestAttribute attribute, RestLocale locale) {
      return Optional.ofNullable(objectValue("attributes"))
            .map(attributes -> attributes.object("" + attribute.getId()))
            .map(attr -> attr.object("str"))
            .map(attributeData -> attributeData.getString(locale));
   }

   /**
    * Keys that do not resolve to a known attribute, or that lack "raw", are left out. A
    * non-numeric key throws NumberFormatException.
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

   /**
    * Contains only the attributes the context can resolve from the stored id keys.
    */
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
    * Copies the provider names, so changing the returned set does not affect the data; it is empty
    * when "properties" is absent.
    */
   @Override
   public Set<String> getPropertyProviders() {
      Map<String, Object> allProps = objectValue("properties");
      return allProps == null ? new HashSet<>() : new HashSet<>(allProps.keySet());
   }

   /**
    * Returns a copy of that provider's properties, or an empty map when "properties" or the
    * provider entry is missing.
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
    * Each stored id is mapped through context().model, and ids with no loaded model are dropped.
    * getModels filters its "models" ids the same way.
    */
   @Override
   public List<RestModel> getBreakdowns() {
      return ((List<Long>) listValue("breakdowns")).stream()
            .map(context()::model)
            .filter(m -> m != null)
            .collect(Collectors.toList());
   }

   @Override
   public List<RestModel> getModels() {
      return ((List<Long>) listValue("models")).stream()
            .map(context()::model)
            .filter(m -> m != null)
            .collect(Collectors.toList());
   }

   /**
    * Relations are not stored on the object; the context computes them from this instance.
    */
   @Override
   public Collection<RestEdge> getRelations() {
      return context().objectRelations(this);
   }

   /**
    * The stored text must be in ISO offset date-time form, or parse throws DateTimeParseException;
    * getCreated has the same rule.
    */
   @Override
   public ZonedDateTime getLastModified() {
      return ZonedDateTime.parse(stringValue("lastModified"), DateTimeFormatter.ISO_OFFSET_DATE_TIME);
   }

   /**
    * The owner of the object.
    */
   @Override
   public RestUser getOwner() {
      // Wraps "owner" without a null check, while getGroup returns null when "group" is absent.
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

   @Override
   public String getOwningModelRef() {
      return stringValue("owningModelRef");
   }

   @Override
   public List<RestBasicDocument> getResponsibleFor() {
      return documentList("responsibleFor", context()::document);
   }

   @Override
   public String toString() {
      return "RestObject[id:" + getId() + ", uuid:" + getUUID() + "]";
   }

}
