/*
 * Translates language flag icons between a stored internal name such as FLAG_XX and a public URL
 * such as /api/v1/icons/flag_xx.png?size=16. Both lookup maps are built once from the mapping
 * string of LanguageEntity. A value is accepted only if it is a known internal name or a public
 * URL that parses back to one; anything else raises IllegalArgumentException, which
 * isPublicFlagIconUrl turns into false.
 */
package se.pelrabex.mt.backend.web.utils;

import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;

public final class LanguageFlagIconHelper
{
   private static final String PUBLIC_ICON_PREFIX = "/api/v1/icons/";
   private static final int DEFAULT_SIZE = 16;

   /**
    * Each semicolon-separated entry is split on '=' and only its left part is used, so an entry
    * XX=... gives the key FLAG_XX and the file flag_xx.png. If a left part repeats, the collector
    * throws and class initialisation fails.
    */
   private static final Map<String, String> INTERNAL_TO_FILE_NAME =
      Arrays.stream(LanguageEntity.getMtLocaleMapping().split(";"))
         .map(entry -> entry.split("="))
         .collect(Collectors.toUnmodifiableMap(
            entry -> "FLAG_" + entry[0],
            entry -> "flag_" + entry[0].toLowerCase(Locale.ROOT) + ".png"
         ));

   /**
    * Reverse lookup used when parsing URLs. Two keys that differ only in case would produce the
    * same file name and make this collector throw as well.
    */
   private static final Map<String, String> FILE_NAME_TO_INTERNAL = INTERNAL_TO_FILE_NAME.entrySet()
      .stream()
      .collect(Collectors.toUnmodifiableMap(
         Map.Entry::getValue,
         Map.Entry::getKey
      ));

   private LanguageFlagIconHelper()
   {
   }

   /**
    * Normalises input for storage: known internal names pass through unchanged, public URLs are
    * reduced to their internal name, and anything else throws.
    */
   public static String toStoredIconName(String iconValue)
   {
      if (iconValue == null)
      {
         return null;
      }
      if (isAllowedInternalIconName(iconValue))
      {
         return iconValue;
      }
      ParsedPublicFlagIcon parsed = parsePublicFlagIconUrl(iconValue);
      return parsed.internalIconName;
   }

   /**
    * Works in the opposite direction: an internal name gets the default size 16, while a public
    * URL is rebuilt from its parsed name and size, so a URL with ?size=32 comes back with size 32.
    */
   public static String toPublicIconUrl(String iconValue)
   {
      if (iconValue == null)
      {
         return null;
      }
      if (isAllowedInternalIconName(iconValue))
      {
         return publicIconUrl(iconValue, DEFAULT_SIZE);
      }
      ParsedPublicFlagIcon parsed = parsePublicFlagIconUrl(iconValue);
      return publicIconUrl(parsed.internalIconName, parsed.size);
   }

   public static boolean isPublicFlagIconUrl(String iconValue)
   {
      try
      {
         parsePublicFlagIconUrl(iconValue);
         return true;
      }
      catch (IllegalArgumentException ex)
      {
         return false;
      }
   }

   public static Set<String> allowedInternalIconNames()
   {
      return INTERNAL_TO_FILE_NAME.keySet();
   }

   private static boolean isAllowedInternalIconName(String iconValue)
   {
      return INTERNAL_TO_FILE_NAME.containsKey(iconValue);
   }

   private static String publicIconUrl(String internalIconName, int size)
   {
      String fileName = INTERNAL_TO_FILE_NAME.get(internalIconName);
      if (fileName == null)
      {
         throw new IllegalArgumentException("No public icon file found for icon '" + internalIconName + "'");
      }
      return PUBLIC_ICON_PREFIX + fileName + "?size=" + size;
   }

   private static ParsedPublicFlagIcon parsePublicFlagIconUrl(String iconValue)
   {
      if (iconValue == null || iconValue.isBlank())
      {
         throw new IllegalArgumentException("Invalid flag icon URL: " + iconValue);
      }

      // URI.create throws IllegalArgumentException on malformed syntax, which matches this
      // method's error contract. Only the path is checked, so any scheme or host is ignored.
      URI uri = URI.create(iconValue);
      String path = uri.getPath();
      if (path == null || !path.startsWith(PUBLIC_ICON_PREFIX))
      {
         throw new IllegalArgumentException("Invalid flag icon URL: " + iconValue);
      }

      String fileName = path.substring(PUBLIC_ICON_PREFIX.length());
      // What follows the prefix must be a single file name, not a nested path.
      if (fileName.isBlank() || fileName.contains("/"))
      {
         throw new IllegalArgumentException("Invalid flag icon URL: " + iconValue);
      }

      String internalIconName = FILE_NAME_TO_INTERNAL.get(fileName);
      if (internalIconName == null)
      {
         throw new IllegalArgumentException("Invalid flag icon URL: " + iconValue);
      }

      Map<String, String> queryParameters = new HashMap<>();
      // The query is read raw, without percent-decoding, and split into key=value pairs. Empty
      // pieces, such as those left by a trailing &, are skipped, and keys and values are trimmed.
      String query = uri.getRawQuery();
      if (query != null && !query.isBlank())
      {
         for (String queryParameter : query.split("&"))
         {
            if (queryParameter == null || queryParameter.isBlank())
            {
               continue;
            }
            String[] keyValue = queryParameter.split("=", 2);
            if (keyValue.length != 2 || keyValue[0].isBlank())
            {
               throw new IllegalArgumentException("Invalid flag icon URL: " + iconValue);
            }
            if (queryParameters.put(keyValue[0].trim(), keyValue[1].trim()) != null)
            {
               throw new IllegalArgumentException("Duplicate flag icon query parameter: " + keyValue[0]);
            }
         }
      }

      // size is the only parameter allowed; it is removed first, so any key left over rejects the
      // URL.
      String sizeString = queryParameters.remove("size");
      int size = parseSize(sizeString, iconValue);

      if (!queryParameters.isEmpty())
      {
         throw new IllegalArgumentException("Invalid flag icon URL: " + iconValue);
      }

      return new ParsedPublicFlagIcon(internalIconName, size);
   }

   private static int parseSize(String sizeString, String iconValue)
   {
      // A missing or blank size, as in ?size=, falls back to 16. Otherwise it must parse as a
      // positive int, so 0, -5 or abc are rejected.
      if (sizeString == null || sizeString.isBlank())
      {
         return DEFAULT_SIZE;
      }
      try
      {
         int size = Integer.parseInt(sizeString);
         if (size <= 0)
         {
            throw new IllegalArgumentException("Invalid flag icon URL: " + iconValue);
         }
         return size;
      }
      catch (NumberFormatException ex)
      {
         throw new IllegalArgumentException("Invalid flag icon URL: " + iconValue, ex);
      }
   }

   private record ParsedPublicFlagIcon(String internalIconName, int size)
   {
   }
}
