/*
 * Writes one user as an XML element, with the user id as the user-name attribute on the root and
 * the first and last names as child elements.
 */
package se.pelrabex.mt.xml;

import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.xml.ElementInfo;

public class UserWriter extends AbstractEntityWriter<MTUser> {

  /**
   * Constructor
   * @param store Current MTStore
   * @param hints Current hints
   * @param languages Current Languages
   */
  public UserWriter(MTStore store, Map<String, Object> hints, List<MTLanguage> languages) {
    super(store, hints, languages);
  }

  @Override
  protected ElementInfo.EntityType getElementType() {
    return ElementInfo.EntityType.USER;
  }

  @Override
  public void writeEntity(XMLStreamWriter w, MTUser user) throws XMLStreamException {
    writeStartRoot(w);
    // This attribute must come before the child elements, because StAX attaches attributes only to
    // the start tag that is still open.
    writeAttribute(w, "user-name", user.getUserId());
    writeSimpleElement(w, "first-name", user.getFirstName());
    writeSimpleElement(w, "last-name", user.getLastName());
    writeEndElement(w);
  }
}
