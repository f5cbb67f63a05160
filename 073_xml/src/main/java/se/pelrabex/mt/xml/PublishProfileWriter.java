/*
 * Writes a publish profile as one root element with title and type attributes. It has two
 * children: the description and the profile bytes as Base64 text, which are the two elements
 * PublishProfileReader reads back.
 */
package se.pelrabex.mt.xml;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.xml.ElementInfo;
import se.pelrabex.mt.tools.text.Base64;

public class PublishProfileWriter extends AbstractEntityWriter<MutablePublishProfile> {

  public PublishProfileWriter(MTStore store, Map<String, Object> hints, List<MTLanguage> languages) {
    super(store, hints, languages);
  }

  @Override
  protected ElementInfo.EntityType getElementType() {
    return ElementInfo.EntityType.PUBLISH_PROFILE;
  }
  
  @Override
  public void writeEntity(XMLStreamWriter w, MutablePublishProfile profile) throws XMLStreamException {
    writeStartRoot(w);
    writeAttribute(w, "title", profile.getTitle());
    writeAttribute(w, "type", profile.getType());
    writeSimpleElement(w, "description", profile.getDescription());
    try {
      // The encoding call declares IOException, which writeEntity cannot pass on, so the exception
      // is wrapped unchecked.
      writeSimpleElement(w, "data", Base64.encodeBytes(profile.getProfileData()));
    } catch (IOException ex) {
      throw new RuntimeException(ex);
    }
    // Only the root needs closing here, because each simple element is written complete.
    writeEndElement(w);
  }
}
