/*
 * Wraps a language entry's JSON data. It reports the language's id, name and locale, and whether
 * it is the default language.
 */
package se.pelrabex.mt.rest.impl;

import java.util.Objects;

import se.pelrabex.mt.rest.RestLanguage;
import se.pelrabex.mt.rest.RestLocale;
import se.pelrabex.mt.rest.impl.endpoint.JsonData;

public class RestLanguageImpl extends AbstractRestData implements RestLanguage {

   public RestLanguageImpl(RestContextImpl context, JsonData data) {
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

   /**
    * The stored string must match a RestLocale constant name exactly; otherwise valueOf throws
    * IllegalArgumentException.
    */
   @Override
   public RestLocale getLocale() {
      return RestLocale.valueOf(stringValue("locale"));
   }

   /**
    * A null from booleanValue is treated as false, so an entry without the flag is never the
    * default.
    */
   @Override
   public boolean isDefault() {
      return Objects.requireNonNullElse(booleanValue("default"), false);
   }

   @Override
   public String toString() {
      return "RestLanguageImpl["
              + "id:" + getId() 
              + ", uuid=" + getUUID()
              + ", name='" + getName() + '\''
              + ", locale=" + getLocale()
              + "]";
   }
}
