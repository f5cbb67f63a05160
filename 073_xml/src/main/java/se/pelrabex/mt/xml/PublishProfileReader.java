/*
 * Reads a publish profile from XML by filling in its description and its profile bytes, which are
 * Base64-decoded. peek does nothing because no element needs setup when it starts. read ignores
 * any tag other than the two it handles.
 */
package se.pelrabex.mt.xml;

import java.io.IOException;
import java.util.Map;

import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.xml.ElementInfo;
import se.pelrabex.extensions.xml.ReferenceResolver;
import se.pelrabex.extensions.xml.TypeResolver;
import se.pelrabex.mt.tools.text.Base64;

public class PublishProfileReader extends AbstractEntityReader<MutablePublishProfile> {

  public PublishProfileReader(MTStore store, Map<String, Object> hints, 
          Map<String, MTLanguage> languageMap, ReferenceResolver referenceResolver, TypeResolver typeResolver) {
    super(store, hints, languageMap, referenceResolver, typeResolver);
  }

  @Override
  protected ElementInfo.EntityType getElementType() {
    return ElementInfo.EntityType.PUBLISH_PROFILE;
  }

  @Override
  public void peek(String tagName, Map<String, String> attributes) {
  }

  @Override
  public void read(String tagName, Map<String, String> attributes, String value) {
    switch (tagName) {
      case "description":
        getEntity().setDescription(value);
        break;
      case "data":
        // Decoding can throw IOException, which read cannot declare. The exception is rethrown
        // unchecked, so the failure reaches the caller instead of leaving the profile without its
        // data.
        try {
          getEntity().setProfileData(Base64.decode(value));
        } catch (IOException ex) {
          throw new RuntimeException(ex);
        }
        break;
    }
  }

}
