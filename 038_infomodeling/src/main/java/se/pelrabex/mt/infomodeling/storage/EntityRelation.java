/*
 * Plugin data for one relation edge in an info model: which end symbols are marked required, keyed
 * by symbol UUID. setRequired marks the owning InfoModel as edited only when a value actually
 * changes. loadFromXML finds the edge by UUID among the model's edges and reads required flags up
 * to the closing entity-relation element. saveToXML writes the same layout back.
 */
package se.pelrabex.mt.infomodeling.storage;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;

public class EntityRelation
{

  private InfoModel infoModel;
  private MTCompleteEdge edge;
  /**
   * A symbol with no entry counts as not required.
   */
  private Map<String, Boolean> requiredMap = new HashMap<>();

  /**
   * Leaves edge null until loadFromXML finds a match. saveToXML needs a non-null edge because it
   * reads the edge's UUID.
   */
  public EntityRelation(InfoModel infoModel)
  {
    this.infoModel = infoModel;
  }

  public EntityRelation(InfoModel infoModel, MTCompleteEdge edge)
  {
    this(infoModel);
    this.edge = edge;
  }

  public MTCompleteEdge getEdge()
  {
    return edge;
  }

  public boolean isRequired(MTCompleteSymbol symbol)
  {
    Boolean required = requiredMap.get(symbol.getUUID());
    if (required == null) {
      return false;
    }
    return required;
  }

  public void setRequired(MTCompleteSymbol symbol, boolean required)
  {
    // Only real changes are stored and flagged. For example, setting false for a symbol with no
    // entry stores nothing and leaves the model unedited.
    if (required != isRequired(symbol)) {
      requiredMap.put(symbol.getUUID(), required);
      infoModel.setEdited(true);
    }
  }

  protected void loadFromXML(XMLEventReader reader, MTCompleteModel model) throws XMLStreamException
  {
    // Clears the flags before reading, so symbols absent from the XML count as not required.
    requiredMap.clear();
    while (reader.hasNext()) {
      XMLEvent evt = reader.nextEvent();
      if (evt.isStartElement()) {
        StartElement start = evt.asStartElement();
        switch (start.getName().getLocalPart()) {
          case "edge":
            String uuid = start.getAttributeByName(QName.valueOf("uuid")).getValue();
            // Linear search over the model's edges. If no UUID matches, edge keeps its previous
            // value.
            for (MTCompleteEdge e : model.getEdges()) {
              if (e.getUUID().equals(uuid)) {
                edge = e;
                break;
              }
            }
            break;
          case "required":
            String symbol = start.getAttributeByName(QName.valueOf("symbol")).getValue();
            // Boolean.valueOf gives true only for "true", ignoring case; any other text gives
            // false.
            Boolean value = Boolean.valueOf(start.getAttributeByName(QName.valueOf("value")).getValue());
            requiredMap.put(symbol, value);
            break;
          default:
            break;
        }
      }
      else if (evt.isEndElement() && evt.asEndElement().getName().getLocalPart().equals("entity-relation")) {
        // Stops at this relation's own end element, so any content after it stays unread.
        break;
      }
    }
  }

  protected void saveToXML(XMLStreamWriter writer) throws XMLStreamException
  {
    writer.writeStartElement("entity-relation");
    writer.writeStartElement("edge");
    // Requires an edge to be set, from the constructor or from loadFromXML.
    writer.writeAttribute("uuid", getEdge().getUUID());
    writer.writeEndElement();
    for (Map.Entry<String, Boolean> entry : requiredMap.entrySet()) {
      writer.writeStartElement("required");
      writer.writeAttribute("symbol", entry.getKey());
      writer.writeAttribute("value", Boolean.toString(entry.getValue()));
      writer.writeEndElement();
    }

    writer.writeEndElement();
  }

}
