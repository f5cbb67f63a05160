package se.pelrabex.mt.xml;

import java.util.Map;

import javax.xml.stream.XMLStreamException;

/**
 * Callbacks for reading one element. peek comes before the element's value and can push a handler
 * for nested content, as VariableReader does for language-data. read comes once the value is
 * available.
 */
public interface XMLEventHandler {

  /**
   * Will be called early in the read operation, before a value has been read. This can be used to handle
   * complex sub elements.
   * @param tagName The name of the element
   * @param attributes Attributes, if any, associated with the element
   * @throws XMLStreamException if there is a problem reading the XML
   */
  public void peek(String tagName, Map<String, String> attributes) throws XMLStreamException;

  /**
   * Will be called when a value has been read.
   * @param tagName The name of the element
   * @param attributes Attributes, if any, associated with the element
   * @param value The value
   * @throws XMLStreamException if there is a problem reading the XML
   */
  public void read(String tagName, Map<String, String> attributes, String value) throws XMLStreamException;
}
