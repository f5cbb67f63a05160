/*
 * Serializes a DOM document to the given stream as UTF-8 XML, indented two spaces, closing the
 * stream and reporting transformer failures as IOException.
 */
package se.pelrabex.mt.tools.xml;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * XML helpers.
 */
public final class XMLUtils {

    private XMLUtils() {
    }

    /**
     * Writes the document as indented UTF-8 XML and closes the stream.
     */
    public static void writeDOM(Document doc, OutputStream out) throws IOException {
        // Try-with-resources closes the caller's stream even when the transformation fails.
        try (OutputStream stream = out) {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // Sets the indent width for transformers that recognise this key; others may ignore
            // it.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            transformer.transform(new DOMSource(doc), new StreamResult(stream));
        } catch (TransformerException ex) {
            // Wrapping keeps IOException as the only checked exception callers handle.
            throw new IOException("Failed to write XML", ex);
        }
    }
}
