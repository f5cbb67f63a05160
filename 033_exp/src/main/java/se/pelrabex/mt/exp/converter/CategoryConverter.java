/*
 * Reads categories from the ObjectCategories part of a BMT zip. When an ObjectCategory element is
 * peeked, a fresh Category is created, and a pushed LanguageHandler fills its per-language fields.
 * When read sees a UUID, it sets the UUID, and when it sees ObjectCategory, it passes the finished
 * object to addToResult. The category field is shared by both handlers.
 */
package se.pelrabex.mt.exp.converter;

import java.util.Map;
import java.util.zip.ZipFile;

import se.pelrabex.extensions.store.MTCategory;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;

public class CategoryConverter extends AbstractConverter<MTCategory> {
  /**
   * Must be set by an ObjectCategory peek before any UUID or CategoryLanguage element is read.
   */
  private ConverterDataTypes.Category category;

  public CategoryConverter(MTStore store, ZipFile bmtFile, Map<String, MTLanguage> languages, ConverterLookup lookup) {
    super(store, bmtFile, "ObjectCategories", languages, lookup);
  }

  @Override
  String getKey(MTCategory entity) {
    return entity.getUUID();
  }

  @Override
  public void peek(String name, Map<String,String> attributes) {
    if ("CategoryLanguages".equals(name)) {
      push(new LanguageHandler());
    }
    else if ("ObjectCategory".equals(name)) {
      category = new ConverterDataTypes.Category(getLanguages());
    }
  }

  @Override
  public void read(String name, Map<String, String> attributes, String value) {
    if ("UUID".equals(name)) {
      category.setUuid(value);
    }
    else if ("ObjectCategory".equals(name)) {
      addToResult(category);
    }
  }

  private class LanguageHandler implements Handler {
    @Override
    public String getRootElementName() {
      return "CategoryLanguages";
    }

    @Override
    public void peek(String name, Map<String, String> attributes) {
    }

    @Override
    public void read(String name, Map<String, String> attributes, String value) {
      if ("CategoryLanguage".equals(name)) {
        // Language codes that getLanguage cannot resolve return null, and the entry is skipped.
        // Title and translated are each set only if present. A translated value other than a
        // case-insensitive "true" gives false.
        MTLanguage lang = getLanguage(attributes.get("language"));
        if (lang != null) {
          if (attributes.containsKey("title")) {
            category.setTitle(lang, attributes.get("title"));
          }
          if (attributes.containsKey("translated")) {
            category.setTranslated(lang, Boolean.parseBoolean(attributes.get("translated")));
          }
        }
      }
    }
  }
}
