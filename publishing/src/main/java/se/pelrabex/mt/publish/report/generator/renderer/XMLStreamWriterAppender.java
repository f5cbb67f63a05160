/*
 * Wraps an XMLStreamWriter so that output from another producer lands inside an element the outer
 * writer has open. Element, attribute, namespace, text, comment, entity and processing-instruction
 * calls go straight to the delegate. The three document-start forms, writeDTD and writeEndDocument
 * do nothing, and close only flushes. The wrapper keeps no state besides the delegate, so
 * prefixes, namespace context and properties all come from it.
 */
package se.pelrabex.mt.publish.report.generator.renderer;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Lets a transformation write into the middle of a document that another writer is producing:
 * document start and end are dropped and closing does not close the underlying writer. Everything
 * else goes to the delegate.
 */
public class XMLStreamWriterAppender implements XMLStreamWriter {

    /**
     * The writer producing the enclosing document. It stays open after this wrapper is closed, so
     * the outer writer can keep writing.
     */
    private final XMLStreamWriter delegate;

    public XMLStreamWriterAppender(XMLStreamWriter delegate) {
        this.delegate = delegate;
    }

    /**
     * Element starts pass through unchanged, and the delegate resolves their prefixes against its
     * own bindings.
     */
    @Override
    public void writeStartElement(String localName) throws XMLStreamException {
        delegate.writeStartElement(localName);
    }

    @Override
    public void writeStartElement(String namespaceURI, String localName) throws XMLStreamException {
        delegate.writeStartElement(namespaceURI, localName);
    }

    @Override
    public void writeStartElement(String prefix, String localName, String namespaceURI) throws XMLStreamException {
        delegate.writeStartElement(prefix, localName, namespaceURI);
    }

    @Override
    public void writeEmptyElement(String namespaceURI, String localName) throws XMLStreamException {
        delegate.writeEmptyElement(namespaceURI, localName);
    }

    @Override
    public void writeEmptyElement(String prefix, String localName, String namespaceURI) throws XMLStreamException {
        delegate.writeEmptyElement(prefix, localName, namespaceURI);
    }

    @Override
    public void writeEmptyElement(String localName) throws XMLStreamException {
        delegate.writeEmptyElement(localName);
    }

    @Override
    public void writeEndElement() throws XMLStreamException {
        // Unlike writeEndDocument, this is passed on. Each call closes the innermost element open
        // in the delegate's output, so the inner producer must balance its own starts and ends to
        // leave the outer elements open.
        delegate.writeEndElement();
    }

    /**
     * Dropped: ending the document would close the elements the outer writer still has open.
     */
    @Override
    public void writeEndDocument() throws XMLStreamException {
    }

    /**
     * Only flushes; the outer writer owns the underlying stream.
     */
    @Override
    public void close() throws XMLStreamException {
        // Pushes buffered output to the delegate's target without ending any element or the
        // document.
        delegate.flush();
    }

    @Override
    public void flush() throws XMLStreamException {
        // A flush here reaches the same output as one by the outer writer.
        delegate.flush();
    }

    @Override
    public void writeAttribute(String localName, String value) throws XMLStreamException {
        delegate.writeAttribute(localName, value);
    }

    @Override
    public void writeAttribute(String prefix, String namespaceURI, String localName, String value) throws XMLStreamException {
        delegate.writeAttribute(prefix, namespaceURI, localName, value);
    }

    @Override
    public void writeAttribute(String namespaceURI, String localName, String value) throws XMLStreamException {
        delegate.writeAttribute(namespaceURI, localName, value);
    }

    @Override
    public void writeNamespace(String prefix, String namespaceURI) throws XMLStreamException {
        delegate.writeNamespace(prefix, namespaceURI);
    }

    @Override
    public void writeDefaultNamespace(String namespaceURI) throws XMLStreamException {
        delegate.writeDefaultNamespace(namespaceURI);
    }

    @Override
    public void writeComment(String data) throws XMLStreamException {
        delegate.writeComment(data);
    }

    @Override
    public void writeProcessingInstruction(String target) throws XMLStreamException {
        delegate.writeProcessingInstruction(target);
    }

    @Override
    public void writeProcessingInstruction(String target, String data) throws XMLStreamException {
        delegate.writeProcessingInstruction(target, data);
    }

    @Override
    public void writeCData(String data) throws XMLStreamException {
        delegate.writeCData(data);
    }

    /**
     * Dropped: a DTD can only stand at the start of a document.
     */
    @Override
    public void writeDTD(String dtd) throws XMLStreamException {
    }

    @Override
    public void writeEntityRef(String name) throws XMLStreamException {
        delegate.writeEntityRef(name);
    }

    /**
     * Dropped, like the other forms of the document start.
     */
    @Override
    public void writeStartDocument() throws XMLStreamException {
    }

    /**
     * The version is dropped with the rest of the declaration; the enclosing document's
     * declaration stands.
     */
    @Override
    public void writeStartDocument(String version) throws XMLStreamException {
    }

    /**
     * The encoding is dropped too; the outer writer decides the encoding of the shared output.
     */
    @Override
    public void writeStartDocument(String encoding, String version) throws XMLStreamException {
    }

    @Override
    public void writeCharacters(String text) throws XMLStreamException {
        delegate.writeCharacters(text);
    }

    @Override
    public void writeCharacters(char[] text, int start, int len) throws XMLStreamException {
        delegate.writeCharacters(text, start, len);
    }

    @Override
    public String getPrefix(String uri) throws XMLStreamException {
        // Answered by the delegate, so bindings made through this wrapper and by the outer writer
        // resolve in one place.
        return delegate.getPrefix(uri);
    }

    @Override
    public void setPrefix(String prefix, String uri) throws XMLStreamException {
        // A prefix bound here is bound on the delegate itself and stays visible to the outer
        // writer.
        delegate.setPrefix(prefix, uri);
    }

    @Override
    public void setDefaultNamespace(String uri) throws XMLStreamException {
        delegate.setDefaultNamespace(uri);
    }

    @Override
    public void setNamespaceContext(NamespaceContext context) throws XMLStreamException {
        // Changes the delegate itself, which the outer writer shares.
        delegate.setNamespaceContext(context);
    }

    @Override
    public NamespaceContext getNamespaceContext() {
        return delegate.getNamespaceContext();
    }

    @Override
    public Object getProperty(String name) throws IllegalArgumentException {
        // The wrapper adds no properties of its own.
        return delegate.getProperty(name);
    }
}
