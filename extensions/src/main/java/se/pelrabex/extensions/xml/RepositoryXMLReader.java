package se.pelrabex.extensions.xml;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;

/**
 * Reads repository entities from XML.
 */
public interface RepositoryXMLReader {

    /**
     * Looks at the root element without consuming it.
     *
     * @return the element's info, or null if the next element is not the root of an entity
     */
    ElementInfo getElementInfo(XMLEventReader reader) throws XMLStreamException;

    /**
     * Reads the entity of the given type into the given object.
     */
    <T> void readEntity(XMLEventReader reader, Class<T> type, T entity) throws XMLStreamException;

    /**
     * Sets a value that changes how entities are read.
     */
    void setHint(String hint, Object value);
}
