package se.pelrabex.mt.xml;

import java.util.Date;
import java.util.Map;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTTimestamp;
import se.pelrabex.extensions.xml.ElementInfo;
import se.pelrabex.extensions.xml.ReferenceResolver;
import se.pelrabex.extensions.xml.TypeResolver;

/**
 * Reads a timestamp from its type, time and title children. Any other tag is ignored, and there
 * are no nested sections.
 */
public class TimestampReader extends AbstractEntityReader<MTTimestamp> {

  /**
   * constructor
   * @param store Current MTStore
   * @param hints Current hints
   * @param languageMap The map of language ids
   * @param referenceResolver Reference Resolver
   * @param typeResolver Type Resolver
   */
  public TimestampReader(MTStore store, Map<String, Object> hints, Map<String, MTLanguage> languageMap,
      ReferenceResolver referenceResolver, TypeResolver typeResolver) {
    super(store, hints, languageMap, referenceResolver, typeResolver);
  }

  @Override
  protected ElementInfo.EntityType getElementType() {
    return ElementInfo.EntityType.TIMESTAMP;
  }

  @Override
  public void peek(String tagName, Map<String, String> attributes) {
    // No sub elements
  }

  @Override
  public void read(String tagName, Map<String, String> attributes, String value) {
    switch (tagName) {
    case "type":
      getEntity().setType(value);
      break;
    case "time":
      // time holds epoch milliseconds as written by TimestampWriter. Text that is not a whole
      // number makes Long.parseLong throw NumberFormatException.
      getEntity().setTime(new Date(Long.parseLong(value)));
      break;
    case "title":
      getEntity().setTitle(value);
      break;
    default:
      // Ignore
      break;
    }
  }

}
