/*
 * Turns a config XML stream into a built CustomExportConfigImpl. It reads all bytes and parses
 * them namespace-aware; when the root element has no version attribute, it rewrites the namespace
 * declarations in the raw text and parses again. The document then goes through ConfigUpdater, is
 * validated against the bundled /schema/config.xsd, and is handed to a fresh config object to
 * build itself. setXMLService and setFactory must both be called before createConfig, which uses
 * both values directly.
 */
package se.pelrabex.mt.publish.custom.config;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import se.pelrabex.extensions.publish.custom.CustomPublishConfigException;
import se.pelrabex.extensions.xml.XMLService;
import se.pelrabex.mt.publish.custom.config.update.ConfigUpdater;
import se.pelrabex.mt.tools.file.FileUtil;

public class ConfigParser {

    private CustomExportConfigFactoryImpl factory;
    private XMLService service;

    public void setXMLService(XMLService service) {
        this.service = service;
    }

    public void setFactory(CustomExportConfigFactoryImpl factory) {
        this.factory = factory;
    }

    public CustomExportConfigImpl createConfig(InputStream configXML) throws CustomPublishConfigException {
        try {
            // The bytes are read once so the same content can be parsed a second time after the
            // namespace rewrite, which a consumed InputStream could not offer.
            byte[] content = FileUtil.readBytes(configXML);
            Document document = parseXML(new ByteArrayInputStream(content));
            // DOM getAttribute returns an empty string for a missing attribute, so isEmpty catches
            // both an absent and an empty version.
            if (document.getDocumentElement().getAttribute("version").isEmpty()) {
                content = removeNamespaces(content);
                document = parseXML(new ByteArrayInputStream(content));
            }
            ConfigUpdater updater = new ConfigUpdater(service);
            // Updating runs before validation, so the schema only has to accept the updated form
            // of the document.
            document = updater.getUpdatedConfig(document);
            // Validation checks the in-memory tree after updates, not the original bytes.
            validate(new DOMSource(document));
            CustomExportConfigImpl config = factory.createConfig();
            config.build(factory, document.getDocumentElement());
            return config;
        } catch (SAXException ex) {
            throw new CustomPublishConfigException("Failed to parse config.xml", ex);
        } catch (IOException ex) {
            throw new CustomPublishConfigException("Failed to read config.xml, is it corrupt?", ex);
        }
    }


    /**
     * The schema is compiled again from the classpath on every call. Only SAXParseException is
     * turned into CustomPublishConfigException, and only its message is carried over. Other
     * SAXExceptions and IOExceptions from loading the schema or validating reach the caller
     * unchanged.
     */
    public void validate(Source source) throws SAXException, IOException, CustomPublishConfigException {
        SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
        Schema schema;
        try (InputStream input = getClass().getResourceAsStream("/schema/config.xsd")) {
            schema = schemaFactory.newSchema(new StreamSource(input));
        }
        Validator validator = schema.newValidator();
        try {
            validator.validate(source);
        } catch (SAXParseException ex) {
            throw new CustomPublishConfigException("config.xml does not validate: " + ex.getMessage());
        }
    }


    /**
     * Namespace awareness gives elements namespace URIs, which schema validation matches against.
     * XInclude processing is enabled. A failure while configuring the builder becomes an Error,
     * because it comes from parser setup and not from the input.
     */
    public Document parseXML(InputStream input) throws SAXException, IOException {
        DocumentBuilder builder;
        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            docFactory.setNamespaceAware(true); // never forget this!
            docFactory.setXIncludeAware(true);
            // keep external entities and DTDs from being loaded
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            builder = docFactory.newDocumentBuilder();
        } catch (Exception ex) {
            throw new Error("Failed to set up XML parser", ex);
        }
        Document doc = builder.parse(input);
        doc.getDocumentElement().getNamespaceURI();
        return doc;
    }

    /**
     * A plain text replacement on the UTF-8 decoding. It drops empty default-namespace
     * declarations and maps the PROFILE_NAMESPACE default declaration to the same URI with /config
     * appended. Only the exact double-quoted forms are matched, so single-quoted or prefixed
     * declarations are left as they are.
     */
    private byte[] removeNamespaces(byte[] content) {
        try {
            String str = new String(content, "UTF-8");
            str = str
                    .replace("xmlns=\"\"", "")
                    .replace("xmlns=\"http://www.2c8.com/ns/custom_export\"", "xmlns=\"http://www.2c8.com/ns/custom_export/config\"");
            return str.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new Error(ex); // can't happen
        }
    }

}
