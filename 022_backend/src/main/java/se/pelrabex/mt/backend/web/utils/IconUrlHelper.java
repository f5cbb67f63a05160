/*
 * Wraps the icon-name conversions of IconBean for the web layer, turning their
 * IllegalArgumentException into a JAX-RS BadRequestException so bad input becomes a 400 response.
 */
package se.pelrabex.mt.backend.web.utils;

import jakarta.ws.rs.BadRequestException;

import se.pelrabex.mt.backend.ejb.beans.IconBean;

public final class IconUrlHelper
{
   private IconUrlHelper()
   {
   }

   public static String toStoredIconName(String iconUrl)
   {
      try
      {
         return IconBean.toStoredIconName(iconUrl);
      }
      catch (IllegalArgumentException e)
      {
         throw new BadRequestException(e.getMessage(), e);
      }
   }

   public static String toPublicIconUrl(String iconName)
   {
      // Null, blank and already public values, and any value without the icon: prefix, are
      // returned unchanged; only icon: names are converted.
      if (iconName == null || iconName.isBlank())
      {
         return iconName;
      }
      if (iconName.startsWith("/api/v1/icons/"))
      {
         return iconName;
      }
      if (!iconName.startsWith("icon:"))
      {
         return iconName;
      }
      try
      {
         return IconBean.toCanvasIconUrl(iconName);
      }
      catch (IllegalArgumentException e)
      {
         throw new BadRequestException(e.getMessage(), e);
      }
   }
}
