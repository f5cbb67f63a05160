/*
 * Wraps one revision log entry of a model. It exposes the entry's type, message, time and user,
 * and an SVG rendering of the model per locale when one is stored.
 */
package se.pelrabex.mt.rest.impl;

import java.util.Date;

import se.pelrabex.mt.rest.RestLocale;
import se.pelrabex.mt.rest.RestRevisionEntry;
import se.pelrabex.mt.rest.RestUser;
import se.pelrabex.mt.rest.impl.endpoint.JsonData;

public class RestRevisionEntryImpl extends AbstractRestData implements RestRevisionEntry {

   RestRevisionEntryImpl(RestContextImpl context, JsonData data) {
      super(context, data);
   }
   
   @Override
   public String getType() {
      return stringValue("type");
   }
   
   @Override
   public String getMessage() {
      return stringValue("message");
   }
   
   @Override
   public Date getTime() {
      return dateValue("time");
   }

   @Override
   public RestUser getUser() {
      return new RestUserImpl(context(), objectValue("user"));
   }

   @Override
   public String getModelSvg(RestLocale locale) {
      // Returns null when the entry holds no "modelSvg" object; otherwise it returns the locale's
      // string from that object.
      return objectValue("modelSvg") != null ? objectValue("modelSvg").getString(locale) : null;           
   }

}
