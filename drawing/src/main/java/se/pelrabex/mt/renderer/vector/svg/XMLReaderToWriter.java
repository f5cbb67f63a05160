/*
 * Copies XML content into a StAX writer, either from a DOM subtree by recursing through its
 * children or from a stream reader by counting nesting depth. Both paths share one start-element
 * helper, which picks the prefix and reports whether the element's namespace must still be
 * declared. The caller then writes the source's own namespace declarations, then the pending one,
 * then the attributes, because StAX accepts these only while the start tag is open. A prefix bound
 * with setPrefix is then found by getPrefix for later names in the same namespace.
 */
package se.pelrabex.mt.renderer.vector.svg;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Copies XML into an XMLStreamWriter, from a DOM element or from a stream reader. A namespace the
 * writer already has a prefix for is written with that prefix; any other namespace keeps the
 * source prefix and is declared where it is used.
 */
public class XMLReaderToWriter {

    private XMLReaderToWriter() {
    }

    /**
     * Writes the element with its attributes and content.
     */
    public static void write(Element element, XMLStreamWriter writer) throws XMLStreamException {
        // DOM nodes built without namespace awareness have no local name, so the full node name is
        // used instead.
        String localName = element.getLocalName() != null ? element.getLocalName() : element.getNodeName();
        String uri = element.getNamespaceURI();
        boolean declare = writeStartElement(writer, element.getPrefix(), localName, uri);

        NamedNodeMap attributes = element.getAttributes();
        // Namespace declarations first, as the writer requires
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr attr = (Attr) attributes.item(i);
            // The three tests cover namespace-aware DOMs, where declarations carry the xmlns
            // namespace URI, and other DOMs, where only the name shows them.
            if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attr.getNamespaceURI())
                    || attr.getName().equals(XMLConstants.XMLNS_ATTRIBUTE)
                    || attr.getName().startsWith(XMLConstants.XMLNS_ATTRIBUTE + ":")) {
                String name = attr.getName();
                if (name.equals(XMLConstants.XMLNS_ATTRIBUTE)) {
                    // When the element's namespace is still pending, a declaration matching it is
                    // skipped here because declareNamespace writes it below. This avoids a
                    // duplicate xmlns attribute.
                    if (!declare || !attr.getValue().equals(uri)) {
                        writer.writeDefaultNamespace(attr.getValue());
                    }
                } else {
                    String prefix = name.substring(XMLConstants.XMLNS_ATTRIBUTE.length() + 1);
                    // Only the prefix is compared, not the value, because the pending declaration
                    // for that prefix follows below.
                    if (!declare || !prefix.equals(nullToEmpty(element.getPrefix()))) {
                        writer.writeNamespace(prefix, attr.getValue());
                    }
                }
            }
        }
        if (declare) {
            declareNamespace(writer, element.getPrefix(), uri);
        }
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr attr = (Attr) attributes.item(i);
            String name = attr.getName();
            if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attr.getNamespaceURI())
                    || name.equals(XMLConstants.XMLNS_ATTRIBUTE)
                    || name.startsWith(XMLConstants.XMLNS_ATTRIBUTE + ":")) {
                continue;
            }
            String attrUri = attr.getNamespaceURI();
            String attrLocal = attr.getLocalName() != null ? attr.getLocalName() : name;
            writeAttribute(writer, attr.getPrefix(), attrUri, attrLocal, attr.getValue());
        }

        // Entity references, document types and other node kinds are dropped. Text and CDATA keep
        // their exact content.
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            switch (n.getNodeType()) {
                case Node.ELEMENT_NODE:
                    write((Element) n, writer);
                    break;
                case Node.TEXT_NODE:
                    writer.writeCharacters(n.getNodeValue());
                    break;
                case Node.CDATA_SECTION_NODE:
                    writer.writeCData(n.getNodeValue());
                    break;
                case Node.COMMENT_NODE:
                    writer.writeComment(n.getNodeValue());
                    break;
                case Node.PROCESSING_INSTRUCTION_NODE:
                    writer.writeProcessingInstruction(n.getNodeName(), n.getNodeValue());
                    break;
                default:
                    break;
            }
        }
        writer.writeEndElement();
    }

    /**
     * Writes what the reader holds inside its document's root element. The root itself only wraps
     * a rendered fragment and is not written; neither are the document start and end.
     */
    public static void write(XMLStreamReader reader, XMLStreamWriter writer) throws XMLStreamException {
        // The reader must be positioned before the root element, e.g. fresh at the document start,
        // because only events after next() are handled. A reader already on the root would make
        // its first child count as the root. Example: "<svg><g/>x</svg>" writes "<g/>x".
        int depth = 0;
        while (reader.hasNext()) {
            int event = reader.next();
            switch (event) {
                case XMLStreamConstants.START_ELEMENT:
                    depth++;
                    // Depth 1 is the wrapping root; only its descendants get start and end tags.
                    if (depth > 1) {
                        writeStartElement(reader, writer);
                    }
                    break;
                case XMLStreamConstants.END_ELEMENT:
                    if (depth > 1) {
                        writer.writeEndElement();
                    }
                    // Decremented after the check, so the root's own end tag is seen at depth 1
                    // and skipped.
                    depth--;
                    break;
                case XMLStreamConstants.CHARACTERS:
                case XMLStreamConstants.SPACE:
                    // Text, comments and instructions outside the root (depth 0) are left out.
                    // Those directly inside the root (depth 1) are kept.
                    if (depth > 0) {
                        // The reader's character buffer is valid only until the next call to
                        // next(), so it is written at once without building a String.
                        writer.writeCharacters(reader.getTextCharacters(), reader.getTextStart(), reader.getTextLength());
                    }
                    break;
                case XMLStreamConstants.CDATA:
                    if (depth > 0) {
                        writer.writeCData(reader.getText());
                    }
                    break;
                case XMLStreamConstants.COMMENT:
                    if (depth > 0) {
                        writer.writeComment(reader.getText());
                    }
                    break;
                case XMLStreamConstants.PROCESSING_INSTRUCTION:
                    if (depth > 0) {
                        writer.writeProcessingInstruction(reader.getPITarget(), reader.getPIData());
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private static void writeStartElement(XMLStreamReader reader, XMLStreamWriter writer) throws XMLStreamException {
        String prefix = reader.getPrefix();
        String uri = reader.getNamespaceURI();
        boolean declare = writeStartElement(writer, prefix, reader.getLocalName(), uri);

        for (int i = 0; i < reader.getNamespaceCount(); i++) {
            String nsPrefix = reader.getNamespacePrefix(i);
            String nsUri = reader.getNamespaceURI(i);
            // Skips the declaration for the element's own prefix, default or named, because
            // declareNamespace writes it below and it must appear only once.
            if (declare && nullToEmpty(nsPrefix).equals(nullToEmpty(prefix))) {
                continue;
            }
            if (nsPrefix == null || nsPrefix.isEmpty()) {
                writer.writeDefaultNamespace(nsUri);
            } else {
                writer.writeNamespace(nsPrefix, nsUri);
            }
        }
        if (declare) {
            declareNamespace(writer, prefix, uri);
        }
        for (int i = 0; i < reader.getAttributeCount(); i++) {
            writeAttribute(writer, reader.getAttributePrefix(i), reader.getAttributeNamespace(i),
                    reader.getAttributeLocalName(i), reader.getAttributeValue(i));
        }
    }

    /**
     * @return true when the element's namespace is not yet known to the writer and has to be
     * declared on it
     */
    private static boolean writeStartElement(XMLStreamWriter writer, String prefix, String localName, String uri)
            throws XMLStreamException {
        // No namespace: the element is written unqualified and nothing needs declaring.
        if (uri == null || uri.isEmpty()) {
            writer.writeStartElement(localName);
            return false;
        }
        // If the writer already binds this URI, e.g. from an ancestor, that prefix is reused even
        // when the source used another. For instance, svg:rect under an svg root with a default
        // namespace becomes rect.
        String bound = writer.getPrefix(uri);
        if (bound != null) {
            writer.writeStartElement(bound, localName, uri);
            return false;
        }
        writer.writeStartElement(nullToEmpty(prefix), localName, uri);
        // Binding the prefix in the writer's context lets descendants with the same URI take the
        // branch above instead of declaring the namespace again.
        writer.setPrefix(nullToEmpty(prefix), uri);
        return true;
    }

    private static void declareNamespace(XMLStreamWriter writer, String prefix, String uri) throws XMLStreamException {
        if (prefix == null || prefix.isEmpty()) {
            writer.writeDefaultNamespace(uri);
        } else {
            writer.writeNamespace(prefix, uri);
        }
    }

    private static void writeAttribute(XMLStreamWriter writer, String prefix, String uri, String localName, String value)
            throws XMLStreamException {
        if (uri == null || uri.isEmpty()) {
            writer.writeAttribute(localName, value);
            return;
        }
        if (XMLConstants.XML_NS_URI.equals(uri)) {
            // The xml prefix is built in and must not be declared, so it is written directly.
            writer.writeAttribute(XMLConstants.XML_NS_PREFIX, uri, localName, value);
            return;
        }
        String bound = writer.getPrefix(uri);
        // An empty bound prefix means the URI is only the default namespace, which does not apply
        // to attributes, so a prefixed declaration is made instead.
        if (bound != null && !bound.isEmpty()) {
            writer.writeAttribute(bound, uri, localName, value);
        } else {
            // An attribute needs a prefix of its own to be in a namespace
            String p = (prefix == null || prefix.isEmpty()) ? "ns" : prefix;
            writer.writeNamespace(p, uri);
            // Bound after declaring, so further attributes and descendants with this URI reuse the
            // same prefix.
            writer.setPrefix(p, uri);
            writer.writeAttribute(p, uri, localName, value);
        }
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }
}
