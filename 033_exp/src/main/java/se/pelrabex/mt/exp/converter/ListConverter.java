/*
 * Builds list entities from a TppLists section using the same callback pattern. peek on TppList
 * creates a fresh holder in the list field, and peek on TppListLanguages pushes a LanguageHandler
 * that writes titles into it. read fills the holder from child elements and hands it to
 * addToResult when the TppList element itself is read.
 */
package se.pelrabex.mt.exp.converter;

import java.util.Map;
import java.util.zip.ZipFile;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTStore;

public class ListConverter extends AbstractConverter<MTList> {
  private ConverterDataTypes.TppList list;

  public ListConverter(MTStore store, ZipFile bmtFile, Map<String, MTLanguage> languages, ConverterLookup lookup) {
    super(store, bmtFile, "TppLists", languages, lookup);
  }

  @Override
  String getKey(MTList entity) {
    return entity.getUUID();
  }

  @Override
  public void peek(String name, Map<String, String> attributes) {
    if ("TppListLanguages".equals(name)) {
      push(new LanguageHandler());
    }
    else if ("TppList".equals(name)) {
      list = new ConverterDataTypes.TppList(getLanguages());
    }
  }

  @Override
  public void read(String name, Map<String, String> attributes, String value) {
    if ("UUID".equals(name)) {
      list.setUUID(value);
    }
    else if ("ActionObject".equals(name)) {
      list.setActionObject(value);
    }
    else if ("UIGenerated".equals(name)) {
      // Boolean.valueOf gives true only for "true" in any letter case; any other text, or null,
      // gives false.
      list.setUIGenerated(Boolean.valueOf(value));
    }
    else if ("Script".equals(name)) {
      list.setScript(value);
    }
    else if ("Columns".equals(name)) {
      list.setColumns(value);
    }
    else if ("TppList".equals(name)) {
      addToResult(list);
    }
  }

  private class LanguageHandler implements Handler {

    @Override
    public String getRootElementName() {
      return "TppListLanguages";
    }

    @Override
    public void peek(String name, Map<String, String> attributes) {
    }

    @Override
    public void read(String name, Map<String, String> attributes, String value) {
      if ("TppListLanguage".equals(name)) {
        MTLanguage lang = getLanguage(attributes.get("language"));
        // A title is set only when the language resolves and the attribute exists; other entries
        // are skipped.
        if (lang != null && attributes.containsKey("title")) {
          list.setTitle(lang, attributes.get("title"));
        }
      }
    }
  }
}
