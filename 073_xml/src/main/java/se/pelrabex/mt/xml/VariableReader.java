/*
 * Fills a variable entity from XML events. read sets history, type and value from simple elements
 * and ignores other tags, while peek pushes a language handler for a language-data element so that
 * its entries set titles.
 */
package se.pelrabex.mt.xml;

import java.util.Map;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.xml.ElementInfo;
import se.pelrabex.extensions.xml.ReferenceResolver;
import se.pelrabex.extensions.xml.TypeResolver;

public class VariableReader extends AbstractEntityReader<MTVariable> {

  /**
   * constructor
   * @param store Current MTStore
   * @param hints Current hints
   * @param languageMap The map of language ids
   * @param referenceResolver Reference Resolver
   * @param typeResolver Type Resolver
   */
  public VariableReader(MTStore store, Map<String, Object> hints, Map<String, MTLanguage> languageMap,
      ReferenceResolver referenceResolver, TypeResolver typeResolver) {
    super(store, hints, languageMap, referenceResolver, typeResolver);
  }

  @Override
  protected ElementInfo.EntityType getElementType() {
    return ElementInfo.EntityType.VARIABLE;
  }

  @Override
  public void peek(String tagName, Map<String, String> attributes) {
    if ("language-data".equals(tagName)) {
      push(createLanguageHandler(new LanguageHandler() {
        @Override
        public void readDefaultLanguage(String entryType, String value) {
          // A default-language title is used only for a variable with ID 0, and it is then copied
          // to every current language of the store; with two current languages one entry sets both
          // titles. When the ID is not 0 it is ignored.
          if (VariableReader.this.getEntity().getID() == 0) {
            for (MTLanguage language : VariableReader.this.getStore().getCurrentLanguages()) {
              if ("title".equals(entryType)) {
                VariableReader.this.getEntity().setTitle(language, value);
              }
            }
          }
        }

        @Override
        public void readEntry(MTLanguage language, String entryType, String value) {
          // A language-specific entry sets only that language's title, and other entry types are
          // ignored.
          if ("title".equals(entryType)) {
            VariableReader.this.getEntity().setTitle(language, value);
          }
        }
      }));
    }
  }

  @Override
  public void read(String tagName, Map<String, String> attributes, String value) {
    switch (tagName) {
    case "history":
      getEntity().getHistory().update(value, false);
      break;
    case "type":
      getEntity().setType(value);
      break;
    case "value":
      getEntity().setValue(value);
      break;
    default:
      // Ignore
      break;
    }
  }

}
