/*
 * Reads statuses from the ObjectStatuses part of a BMT zip. When an ObjectStatus element is
 * peeked, a fresh Status is created, and a pushed LanguageHandler fills its per-language fields.
 * When read sees a UUID, it sets the UUID, and when it sees ObjectStatus, it passes the finished
 * object to addToResult. The status field is shared by both handlers.
 */
package se.pelrabex.mt.exp.converter;

import java.util.Map;
import java.util.zip.ZipFile;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStatus;
import se.pelrabex.extensions.store.MTStore;

public class StatusConverter extends AbstractConverter<MTStatus> {
  /**
   * Must be set by an ObjectStatus peek before any UUID or StatusLanguage element is read.
   */
  private ConverterDataTypes.Status status;

  public StatusConverter(MTStore store, ZipFile bmtFile, Map<String, MTLanguage> languages, ConverterLookup lookup) {
    super(store, bmtFile, "ObjectStatuses", languages, lookup);
  }

  @Override
  String getKey(MTStatus entity) {
    return entity.getUUID();
  }

  @Override
  public void peek(String name, Map<String,String> attributes) {
    if ("StatusLanguages".equals(name)) {
      push(new LanguageHandler());
    }
    else if ("ObjectStatus".equals(name)) {
      status = new ConverterDataTypes.Status(getLanguages());
    }
  }

  @Override
  public void read(String name, Map<String, String> attributes, String value) {
    if ("UUID".equals(name)) {
      status.setUuid(value);
    }
    else if ("ObjectStatus".equals(name)) {
      addToResult(status);
    }
  }

  private class LanguageHandler implements Handler {
    @Override
    public String getRootElementName() {
      return "StatusLanguages";
    }

    @Override
    public void peek(String name, Map<String, String> attributes) {
    }

    @Override
    public void read(String name, Map<String, String> attributes, String value) {
      if ("StatusLanguage".equals(name)) {
        // Language codes that getLanguage cannot resolve return null, and the entry is skipped.
        // Title and translated are each set only if present. A translated value other than a
        // case-insensitive "true" gives false.
        MTLanguage lang = getLanguage(attributes.get("language"));
        if (lang != null) {
          if (attributes.containsKey("title")) {
            status.setTitle(lang, attributes.get("title"));
          }
          if (attributes.containsKey("translated")) {
            status.setTranslated(lang, Boolean.parseBoolean(attributes.get("translated")));
          }
        }
      }
    }
  }
}
