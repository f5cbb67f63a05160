/*
 * Upgrades a parsed config document to the newest version it knows by applying XSLT-backed steps
 * in sequence. The constructor registers the steps. getUpdatedConfig reads the version attribute
 * on the root element, then repeatedly picks the step whose from-version equals the current
 * version, applies it and moves to that step's to-version. It stops when no step starts at the
 * current version, so a document already at version 2 comes back unchanged.
 */
package se.pelrabex.mt.publish.custom.config.update;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

import se.pelrabex.extensions.xml.XMLService;

public class ConfigUpdater {

    private XMLService xmlService;
    /**
     * Searched in order by getUpdateForVersion, so if two steps ever shared a from-version, the
     * one registered first would be used.
     */
    private List<Update> updates = new ArrayList<>();

    public ConfigUpdater(XMLService service) {
        this.xmlService = service;
        initUpdates();
    }

    public Document getUpdatedConfig(Document doc) {
        long currentVersion = getVersion(doc);
        
        Update update = null;
        // Trace for a root element with no version attribute: version 0 selects Update_0_to_1,
        // then 1 selects Update_1_to_2, then 2 finds no step and the loop ends.
        while ((update = getUpdateForVersion(currentVersion)) != null) {
            Logger.getLogger(getClass().getSimpleName()).log(Level.INFO, "Updating config.xml from version {0} to version {1}", new Object[]{update.getFromVersion(), update.getToVersion()});
            // The step's result, not the input, is carried forward into the next step and
            // returned.
            doc = update.updateConfig(doc);
            currentVersion = update.getToVersion();
        }

        return doc;
    }

    private void initUpdates() {
        updates.add(new Update_0_to_1(xmlService));
        updates.add(new Update_1_to_2(xmlService));
    }

    private Update getUpdateForVersion(long version) {
        for (Update update : updates) {
            if (update.getFromVersion() == version) {
                return update;
            }
        }
        return null;
    }

    private long getVersion(Document doc) {
        String version = doc.getDocumentElement().getAttribute("version");
        // DOM getAttribute gives an empty string for a missing attribute, so an unversioned config
        // counts as version 0.
        if (version == null || version.isEmpty()) {
            return 0L;
        }
        // A non-numeric value throws NumberFormatException, which propagates out of
        // getUpdatedConfig before any step runs.
        return Long.parseLong(version);
    }

    private static String output(Document doc) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Transformer transformer = TransformerFactory.newInstance().newTransformer();

            Source source = new DOMSource(doc);
            Result output = new StreamResult(out);
            transformer.transform(source, output);

            out.flush();
            out.close();
            return out.toString("UTF-8");
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Each step pairs a fixed from/to version with the classpath path of the stylesheet that
     * performs it.
     */
    private static class Update_0_to_1 extends XSLTUpdate {

        public Update_0_to_1(XMLService service) {
            super(service, "/update/update_config_0_to_1.xslt");
        }

        @Override
        public long getFromVersion() {
            return 0L;
        }

        @Override
        public long getToVersion() {
            return 1L;
        }
    }
    
    private static class Update_1_to_2 extends XSLTUpdate {

        public Update_1_to_2(XMLService service) {
            super(service, "/update/update_config_1_to_2.xslt");
        }

        @Override
        public long getFromVersion() {
            return 1L;
        }

        @Override
        public long getToVersion() {
            return 2L;
        }
    }
}
