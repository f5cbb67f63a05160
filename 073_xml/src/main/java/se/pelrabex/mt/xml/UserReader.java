package se.pelrabex.mt.xml;

import java.util.Map;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.xml.ElementInfo;
import se.pelrabex.extensions.xml.ReferenceResolver;
import se.pelrabex.extensions.xml.TypeResolver;

/**
 * Reads a user's first and last name. Any other tag is ignored.
 */
public class UserReader extends AbstractEntityReader<MTUser> {

  /**
   * constructor
   * @param store Current MTStore
   * @param hints Current hints
   * @param languageMap The map of language ids
   * @param referenceResolver Reference Resolver
   * @param typeResolver Type Resolver
   */
  public UserReader(MTStore store, Map<String, Object> hints, Map<String, MTLanguage> languageMap,
      ReferenceResolver referenceResolver, TypeResolver typeResolver) {
    super(store, hints, languageMap, referenceResolver, typeResolver);
  }

  @Override
  protected ElementInfo.EntityType getElementType() {
    return ElementInfo.EntityType.USER;
  }

  @Override
  public void peek(String tagName, Map<String, String> attributes) {
    // Nothing to do
  }

  @Override
  public void read(String tagName, Map<String, String> attributes, String value) {
    // Unmatched tags fall into the empty default case and change nothing.
    switch (tagName) {
    case "first-name":
      getEntity().setFirstName(value);
      break;
    case "last-name":
      getEntity().setLastName(value);
      break;
    default:
    }
  }

}
