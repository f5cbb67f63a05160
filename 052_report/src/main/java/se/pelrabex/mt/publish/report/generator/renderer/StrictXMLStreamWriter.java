/*
 * Wraps an XMLStreamWriter and checks that every end element names the innermost open start
 * element. It raises XMLStreamException on a mismatch or when no element is open. Start elements
 * push their name onto a stack and end elements pop it, while all other calls are forwarded
 * unchanged.
 */
package se.pelrabex.mt.publish.report.generator.renderer;

import java.util.Stack;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class StrictXMLStreamWriter {
    private final XMLStreamWriter delegate;

    /**
     * Names of start elements not yet closed, with the innermost on top.
     */
    private final Stack<String> tagStack = new Stack<>();
    
    public StrictXMLStreamWriter(XMLStreamWriter delegate) {
        this.delegate = delegate;
    }

    /**
     * Writes made directly on the delegate bypass the tag stack, so start or end elements written
     * there are not checked here.
     */
    public XMLStreamWriter getDelegate() {
        return delegate;
    }
    
    public void writeStartElement(String localName) throws XMLStreamException {
        tagStack.push(localName);
        delegate.writeStartElement(localName);
    }

    /**
     * Nothing is pushed, because an empty element needs no end tag.
     */
    public void writeEmptyElement(String localName) throws XMLStreamException {
        delegate.writeEmptyElement(localName);
    }
    
    public void writeEndElement(String localName) throws XMLStreamException {
        if (tagStack.isEmpty()) {
            throw new XMLStreamException(String.format(
                    "Trying to close tag <%s>, but there are no open tags",
                        localName));
        }
        // The tag is popped before the comparison, so after a mismatch it is no longer on the
        // stack.
        String expectedTag = tagStack.pop();
        if (!expectedTag.equals(localName)) {
            throw new XMLStreamException(String.format(
                    "Trying to close tag <%s>, but <%s> was the current tag",
                        localName, expectedTag));
        }
        // The delegate's no-argument end is used, since the name has already been checked.
        delegate.writeEndElement();
    }
    
    public void writeEndDocument() throws XMLStreamException {
        delegate.writeEndDocument();
    }
    
    public void close() throws XMLStreamException {
        delegate.close();
    }
    
    public void flush() throws XMLStreamException {
        delegate.flush();
    }
    
    public void writeAttribute(String localName, String value) throws XMLStreamException {
        delegate.writeAttribute(localName, value);
    }
    
    public void writeCharacters(String textContent) throws XMLStreamException {
        delegate.writeCharacters(textContent);
    }
    
    public void writeDefaultNamespace(String namespaceURI) throws XMLStreamException {
        delegate.writeDefaultNamespace(namespaceURI);
    }
    
    public void writeStartDocument(String encoding, String version) throws XMLStreamException {
        delegate.writeStartDocument(encoding, version);
    }
}
