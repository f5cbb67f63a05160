/*
 * Represents a diagram layer in one of two modes. Layers built from JSON data read every field
 * from that data. The one-argument constructor builds the background layer, whose getters all
 * return fixed values. Each getter checks the bg flag first and only then reads the data.
 */
package se.pelrabex.mt.rest.impl;

import java.util.ArrayList;
import java.util.Collection;

import se.pelrabex.mt.rest.RestLayer;
import se.pelrabex.mt.rest.RestLocale;
import se.pelrabex.mt.rest.impl.endpoint.JsonData;

public class RestLayerImpl extends AbstractRestData implements RestLayer {

   /**
    * Set once by the chosen constructor. It decides whether every getter returns the fixed
    * background value or reads the JSON data.
    */
   private final boolean bg;

   /**
    * Background layer
    */
   public RestLayerImpl(RestContextImpl context) {
      // The empty JsonData is never read, because every getter returns its fixed value first when
      // bg is true.
      super(context, new JsonData());
      this.bg = true;
   }

   public RestLayerImpl(RestContextImpl context, JsonData data) {
      super(context, data);
      this.bg = false;
   }

   @Override
   public boolean isBackgroundLayer() {
      return this.bg;
   }

   /**
    * The background layer gets id -1 and z-order -1. It has no model type, no object types, a
    * fixed UUID and icon, and the title "Background" in every locale.
    */
   @Override
   public long getId() {
      if (this.bg) {
         return -1;
      } else {
         return longValue("id");
      }
   }

   @Override
   public String getUUID() {
      if (this.bg) {
         return "031b4d07-931e-4ca1-8dfd-c74a697f01f9";
      } else {
         return stringValue("uuid");
      }
   }

   @Override
   public int getZOrder() {
      if (this.bg) {
         return -1;
      } else {
         return intValue("zOrder");
      }
   }

   @Override
   public String getModelType() {
      if (this.bg) {
         return null;
      } else {
         return stringValue("modelType");
      }
   }

   @Override
   public Collection<String> getObjectTypes() {
      if (this.bg) {
         return new ArrayList<String>();
      } else {
         return listValue("objectTypes");
      }
   }

   @Override
   public String getIcon() {
      if (this.bg) {
         return "icon:t16/layers.png";
      } else {
         return stringValue("icon");
      }
   }

   @Override
   public String getTitle(RestLocale locale) {
      if (this.bg) {
         return "Background";
      } else {
         return objectValue("title").getString(locale);
      }
   }

   @Override
   public String toString() {
      return "RestLayer[id:" + getId() + "]";
   }

}
