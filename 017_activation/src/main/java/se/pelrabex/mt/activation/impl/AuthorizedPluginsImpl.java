/*
 * Builds the set of plugin names a license authorizes, and its license key, either from values
 * passed in directly or from an XML file. The file constructor parses the file, has the signature
 * checked by DocumentSigner.newInstance against the bundled certificate, and only then reads the
 * data. Reading tries a DOM traversal first and falls back to XPath over the same document. Once
 * built, the key and set are not changed, and readers get a copy of the set.
 */
package se.pelrabex.mt.activation.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import se.pelrabex.extensions.activation.AuthorizedPlugins;
import se.pelrabex.mt.activation.ValidationException;

public class AuthorizedPluginsImpl implements AuthorizedPlugins {

    private String licenseKey = "";
    private Set<String> plugins = new HashSet<String>();

    /**
     * Takes the values as given, with no signature check; duplicate names in authorized collapse
     * into one set entry.
     */
    public AuthorizedPluginsImpl(String licenseKey, Collection<String> authorized) {
        this.licenseKey = licenseKey;
        plugins.addAll(authorized);
    }

    public AuthorizedPluginsImpl(File pluginsFile) throws ValidationException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness is required so DocumentSigner can find the Signature element by its
        // XML Signature namespace.
        dbf.setNamespaceAware(true);

        DocumentBuilder db = null;
        try {
            // no DOCTYPE, so no external entities can be resolved
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            db = dbf.newDocumentBuilder();
        } catch (ParserConfigurationException ex) {
            throw new RuntimeException(ex);
        }

        Document doc;
        try {
            InputStream input = new FileInputStream(pluginsFile);
            try {
                doc = db.parse(input);
            } finally {
                input.close();
            }
        } catch (Exception ex) {
            // Any read or parse failure, including a rejected DOCTYPE, is reported as
            // PARSE_PLUGINS_FAILED with the cause attached.
            throw new ValidationException(ValidationException.Type.PARSE_PLUGINS_FAILED, ex);
        }

        DocumentSigner signer = DocumentSigner.newInstance();
        // The signature is checked before any values are read, so an unsigned or altered file
        // never fills the key or the plugin set.
        if (!signer.validate(doc)) {
            throw new ValidationException(ValidationException.Type.INVALID_PLUGINS_SIGNATURE);
        }

        try {
            // plain DOM traversal first; XPath is the fallback
            NodeList nl = doc.getElementsByTagName("authorized-plugins");
            // getElementsByTagName searches the whole tree, so the first authorized-plugins
            // element is used wherever it sits; if there is none, item(0) is null and the XPath
            // branch runs.
            final Element pluginList = (Element) nl.item(0);
            if (pluginList != null) {
                licenseKey = pluginList.getAttribute("license-key");
                // Matches plugin elements at any depth below the list, and each one's full text
                // content becomes an entry.
                NodeList pluginElems = pluginList.getElementsByTagName("plugin");

                for (int i=0;i<pluginElems.getLength();i++){
                    String plugin = pluginElems.item(i).getTextContent();
                    plugins.add(plugin);
                }
                // Returning here skips the XPath pass, which would otherwise add the same names a
                // second time.
                return;
            }
        } catch (Exception ex) {
            Logger.getLogger(getClass().getName()).warning("Fast path parsing failed, trying XPath.");
        }

        XPath xpath = XPathFactory.newInstance().newXPath();
        try {
            // The absolute path only matches when authorized-plugins is the root element.
            licenseKey = (String) xpath.evaluate("/authorized-plugins/@license-key", doc, XPathConstants.STRING);

            // Selecting text() nodes means a plugin element with mixed content gives one entry per
            // text node.
            NodeList list = (NodeList) xpath.evaluate("/authorized-plugins/plugin/text()", doc, XPathConstants.NODESET);
            for (int i = 0; i < list.getLength(); i++) {
                String plugin = list.item(i).getTextContent();
                plugins.add(plugin);
            }
            return;
        } catch (XPathExpressionException ex) {
            throw new RuntimeException(ex);
        }

    }

    @Override
    public String getLicenseKey() {
        return licenseKey;
    }

    @Override
    public Set<String> getAuthorizedPlugins() {
        // Copies the set before wrapping it, so callers can neither change this object nor see
        // later changes.
        return Collections.unmodifiableSet(new HashSet<String>(plugins));
    }
}
