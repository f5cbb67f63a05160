/*
 * Performs one config upgrade step by running a classpath XSLT stylesheet over the input document
 * and collecting the output in a new DOM document. Subclasses supply only the version numbers and
 * the stylesheet path. The stylesheet is loaded and compiled through the XMLService on every call
 * to updateConfig.
 */
package se.pelrabex.mt.publish.custom.config.update;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

import se.pelrabex.extensions.xml.XMLService;

public abstract class XSLTUpdate implements Update {

    private XMLService service;
    private String schema;
    private boolean debug = true;

    public XSLTUpdate(XMLService xmlService, String schema) {
        this.service = xmlService;
        // Resolved with Class.getResourceAsStream, so a leading slash makes the path absolute from
        // the classpath root; a relative path would resolve against the subclass's package.
        this.schema = schema;
    }

    @Override
    public Document updateConfig(Document doc) {
        Document result = null;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            // The transformation writes into this new empty document through DOMResult, and it is
            // what gets returned.
            result = builder.newDocument();
        } catch (ParserConfigurationException ex) {
            // Thrown as an Error, so it is not caught by handlers that only catch Exception.
            throw new Error("Failed to create empty XML document", ex);
        }

        // try-with-resources closes the stylesheet stream whether the transform succeeds or fails.
        try (InputStream input = getClass().getResourceAsStream(schema)) {
            // getResourceAsStream returns null for a missing resource rather than throwing.
            if (input == null) {
                throw new RuntimeException("Could not find " + schema);
            }
            Transformer transf = service.newTransformer(new StreamSource(input));
            transf.transform(new DOMSource(doc), new DOMResult(result));
            return result;
        } catch (TransformerException ex) {
            throw new RuntimeException("Failed to update config.xml", ex);
        } catch (IOException ex) {
            throw new RuntimeException("Failed to update config.xml", ex);
        }
    }
}
