/*
 * Collects the export-data element of a configuration. setAttributes keeps the raw name and
 * create-languages attribute values, and endElement decodes the element's text from MIME Base64
 * into bytes. createImpl then copies these onto the parent RepositoryConfigurationImpl.
 */
package se.pelrabex.config.repository.xml;

import java.util.Base64;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import se.pelrabex.config.Preference;
import se.pelrabex.config.repository.RepositoryConfigurationImpl;
import se.pelrabex.config.xml.StackContentHandler;
import se.pelrabex.config.xml.StackContentHandlerHelper;

/**
 * Reads the export data embedded in a profile: Base64 text with its name and whether languages
 * are created from it as attributes.
 */
class ExportDataHandler extends StackContentHandler {

    private String name;
    private String createLanguages;
    private byte[] data;

    ExportDataHandler(StackContentHandlerHelper stackHelper) {
        super(stackHelper, RepositorySetting.EXPORT_DATA);
    }

    @Override
    public void setAttributes(Attributes attributes) {
        name = attributes.getValue(RepositorySetting.EXPORT_DATA_NAME.getCode());
        createLanguages = attributes.getValue(RepositorySetting.EXPORT_DATA_CREATE_LANGUAGES.getCode());
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        if (qName.equals(setting.getCode())) {
            // trim removes surrounding white space, and the MIME decoder skips the line breaks
            // inside the text. If the element never ends, data stays null and createImpl passes
            // null on.
            data = Base64.getMimeDecoder().decode(getValue().trim());
        }
    }

    @Override
    public void createImpl(Preference parent) {
        RepositoryConfigurationImpl config = (RepositoryConfigurationImpl) parent;
        config.setExportData(data);
        // An absent attribute leaves the configuration's current name or flag untouched.
        // parseBoolean reads anything but "true", in any case, as false.
        if (name != null) {
            config.setExportDataName(name);
        }
        if (createLanguages != null) {
            config.setCreateLanguagesFromExportData(Boolean.parseBoolean(createLanguages));
        }
    }

    /**
     * Stays empty because createImpl here is overridden and does not call it.
     */
    @Override
    public void fillImpl(Preference preference) {
    }

    @Override
    public StackContentHandler newInstance() {
        return new ExportDataHandler(stackHelper);
    }
}
