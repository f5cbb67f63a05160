/*
 * Wraps a group's JSON data and exposes its id, UUID and name through the shared field helpers.
 */
package se.pelrabex.mt.rest.impl;

import se.pelrabex.mt.rest.RestGroup;
import se.pelrabex.mt.rest.impl.endpoint.JsonData;

public class RestGroupImpl extends AbstractRestData implements RestGroup {
   
   public RestGroupImpl(RestContextImpl context, JsonData data) {
      super(context, data);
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
   public String getName() {
      return stringValue("name");
   }
   
}
