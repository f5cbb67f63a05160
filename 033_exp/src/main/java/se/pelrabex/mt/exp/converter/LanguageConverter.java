/*
 * Reads the Languages section into language entities, one per Language element, built entirely
 * from its uuid, name and icon attributes, so read has nothing to do.
 */
package se.pelrabex.mt.exp.converter;

import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLocale;
import se.pelrabex.extensions.store.MTStore;

public class LanguageConverter extends AbstractConverter<MTLanguage> {

  public LanguageConverter(MTStore store, ZipFile bmtFile, ConverterLookup lookup) {
    // Passes an empty language map, since languages are what this converter produces rather than
    // consumes.
    super(store, bmtFile, "Languages", new HashMap<String, MTLanguage>(), lookup);
  }

  @Override
  String getKey(MTLanguage entity) {
    return entity.getUUID();
  }

  @Override
  public void peek(String name, Map<String, String> attributes) {
    if ("Language".equals(name)) {
      String uuid = attributes.get("uuid");
      String title = attributes.get("name");
      String icon = attributes.get("icon");

      // A Language element without an icon attribute falls back to FLAG_GREAT_BRITAIN as the
      // locale name handed to MTLocale.valueOf.
      if (icon == null) {
        icon = "FLAG_GREAT_BRITAIN";
      }

      addToResult(new ConverterDataTypes.Language(uuid, title, MTLocale.valueOf(icon)));
    }
  }

  @Override
  public void read(String name, Map<String, String> attributes, String text) {
  }
}
