package se.pelrabex.extensions.xml;

import java.io.InputStream;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes repository entities as XML.
 */
public interface RepositoryXMLWriter {

    /**
     * @return the XML schema of the entity type, or null if there is none
     */
    <T> InputStream getSchema(Class<T> type);

    <T> void writeEntity(XMLStreamWriter writer, Class<T> type, T entity) throws XMLStreamException;

    /**
     * Sets a value that changes how entities are written.
     */
    void setHint(String hint, Object value);
}
