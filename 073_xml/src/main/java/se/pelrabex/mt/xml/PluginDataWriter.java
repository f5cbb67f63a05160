/*
 * Serializes a plugin data structure as one XML entity. The root element carries the UUID and
 * provider UUID of the structure's root. One "plugin-data" element follows, holding an element for
 * each data entry and then an element for each relation. Every start written through the inherited
 * helpers is matched by a writeEndElement, closed in reverse order.
 */
package se.pelrabex.mt.xml;

import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTPluginDataOperations;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.xml.ElementInfo;
import se.pelrabex.extensions.xml.PluginDataStructure;
import se.pelrabex.mt.tools.text.Base64;

public class PluginDataWriter extends AbstractEntityWriter<PluginDataStructure> {

  public PluginDataWriter(MTStore store, Map<String, Object> hints, List<MTLanguage> languages) {
    super(store, hints, languages);
  }

  @Override
  protected ElementInfo.EntityType getElementType() {
    return ElementInfo.EntityType.PLUGIN_DATA;
  }

  @Override
  public void writeEntity(XMLStreamWriter w, PluginDataStructure dataStructure) throws XMLStreamException {
    writeStartRoot(w);
    writeAttribute(w, "uuid", dataStructure.getRoot().getUUID());
    writeAttribute(w, "provider-uuid", dataStructure.getRoot().getProviderUUID());
    /*
     * Data.
     */
    writeStartElement(w, "plugin-data");
    // Each entry puts its identity in attributes and its key and root flag in child elements.
    // Content elements are written only when non-null, so a reader sees a missing element rather
    // than an empty one.
    for (MTPluginDataOperations.Data data : dataStructure.getData()) {
      writeStartElement(w, "plugin-data-entry", "provider-uuid", data.getProviderUUID(), 
              "uuid", data.getUUID());
      writeSimpleElement(w, "key", data.getKey());
      writeSimpleElement(w, "root", Boolean.toString(data.isRoot()));
      if (data.getTextContent() != null) {
        writeSimpleElement(w, "text-content", data.getTextContent());
      }
      if (data.getBinaryContent() != null) {
        // Binary content is stored as Base64 text so that arbitrary bytes fit in XML character
        // data.
        String encoded = Base64.encodeBytes(data.getBinaryContent());
        writeSimpleElement(w, "binary-content", encoded);
      }
      // Close data entry.
      writeEndElement(w);
    }
    /*
     * Relations.
     */
    for (MTPluginDataOperations.Relation relation : dataStructure.getRelations()) {
      // Relations come after all data entries, inside the same "plugin-data" element. Position is
      // written as a decimal string, so 3 becomes "3".
      writeStartElement(w, "plugin-data-relation", "parent", relation.getParentUUID(),
              "child", relation.getChildUUID());
      writeSimpleElement(w, "type", relation.getRelationType());
      writeSimpleElement(w, "position", Integer.toString(relation.getPosition()));
      writeSimpleElement(w, "strong", Boolean.toString(relation.isStrong()));
      // Close relation entry.
      writeEndElement(w);
    }
    // Close plugin data.
    writeEndElement(w);
    // Close root.
    writeEndElement(w);
  }

}
