/*
 * Fills an MTDocument from a document XML element through the peek and read callbacks. setupEntity
 * first clears the entity's document types and properties, so only what the XML lists remains.
 * Simple child elements are handled in read. peek pushes a nested handler for the plugin-data,
 * properties, document-types and language-data blocks. PropertiesHandler and DocumentTypeHandler
 * each pop themselves when read reaches their own tag name. User, symbol and document-type
 * references go through the reference resolver, and the store supplies the current languages for
 * default texts.
 */
package se.pelrabex.mt.xml;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;

import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTPluginDataOperations;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.xml.ElementInfo;
import se.pelrabex.extensions.xml.ReferenceResolver;
import se.pelrabex.extensions.xml.TypeResolver;

public class DocumentReader extends AbstractEntityReader<MTDocument> {

    public DocumentReader(MTStore store, Map<String, Object> hints, Map<String, MTLanguage> languageMap, ReferenceResolver referenceResolver, TypeResolver typeResolver) {
        super(store, hints, languageMap, referenceResolver, typeResolver);
    }

    @Override
    protected ElementInfo.EntityType getElementType() {
        return ElementInfo.EntityType.DOCUMENT;
    }

    @Override
    void setupEntity() {
        // Clears the document types before reading, so the document-types block replaces the
        // existing set instead of adding to it, because DocumentTypeHandler can only add.
        for (MTDocumentTypeHeader type : getEntity().getDocumentTypes()) {
            getEntity().removeDocumentType(type);
        }
        // Properties are cleared per provider and key for the same reason: PropertiesHandler only
        // sets values, so without this a property missing from the XML would survive the import.
        for (String provider : getEntity().getPropertyProviders()) {
            for (String key : getEntity().getPropertyKeys(provider)) {
                getEntity().removeProperty(provider, key);
            }
        }
    }

    @Override
    public void peek(final String tagName, Map<String, String> attributes) {
        // This anonymous handler ties the generic plugin-data parsing to this document. Its pop
        // acts on this reader, and what it parses is stored on the entity as new plugin data and
        // relations.
        if ("plugin-data".equals(tagName)) {
            push(new PluginDataHandler() {
                @Override
                protected String getRootTagName() {
                    return "plugin-data";
                }

                @Override
                protected void pop() {
                    DocumentReader.this.pop();
                }

                @Override
                protected boolean isReadPluginData() {
                    return isHint("hintReadPluginData", "hintReadPluginDataTrue");
                }

                @Override
                protected void setPluginData(List<MTPluginDataOperations.Data> data) {
                    getEntity().setNewPluginData(data);
                }

                @Override
                protected void setPluginRelations(List<MTPluginDataOperations.Relation> relations) {
                    getEntity().setNewPluginRelations(relations);
                }
            });
        } else if ("properties".equals(tagName)) {
            push(new PropertiesHandler());
        } else if ("document-types".equals(tagName)) {
            push(new DocumentTypeHandler());
        } else if ("language-data".equals(tagName)) {
            push(createLanguageHandler(new LanguageHandler() {
                @Override
                public void readDefaultLanguage(String entryType, String value) {
                    // Default values are applied only to a document whose ID is 0, which
                    // DocumentWriter treats as unsaved. The same text is then copied into every
                    // current store language, so a default title with three current languages sets
                    // three titles. Translated flags have no default case.
                    if (getEntity().getID() == 0) {
                        for (MTLanguage language : getStore().getCurrentLanguages()) {
                            switch (entryType) {
                                case "title":
                                    getEntity().setTitle(language, value);
                                    break;
                                case "content":
                                    getEntity().setContent(language, value);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }

                @Override
                public void readEntry(MTLanguage language, String entryType, String value) {
                    // Covers the three entry kinds DocumentWriter emits and ignores any other.
                    // parseBoolean is true only for "true" in any case, so a missing or odd value
                    // marks the language untranslated.
                    switch (entryType) {
                        case "title":
                            getEntity().setTitle(language, value);
                            break;
                        case "content":
                            getEntity().setContent(language, value);
                            break;
                        case "translated":
                            getEntity().setTranslated(language, Boolean.parseBoolean(value));
                            break;
                        default:
                            break;
                    }
                }
            }));
        }
    }

    @Override
    public void read(String tagName, Map<String, String> attributes, String value) {
        switch (tagName) {
            case "history":
                getEntity().getHistory().update(value, false);
                break;
            case "copy-on-publish":
                getEntity().setCopyOnPublish(Boolean.parseBoolean(value));
                break;
            case "is-application":
                try {
                    // Both is-application and icon-url set the icon, so the one read later wins.
                    // DocumentWriter writes is-application first, so a written icon-url overrides
                    // it. Any value other than "true" selects the document icon.
                    URL url = Boolean.parseBoolean(value) ? new URL("icon:16/application.png") : new URL("icon:16/document.png");
                    getEntity().setIcon(url);
                } catch (MalformedURLException ex) {
                    // Leave the icon unchanged
                }
                break;
            case "show-in-panel":
                getEntity().setShowInPanel(Boolean.parseBoolean(value));
                break;
            case "document-source":
                getEntity().setContentSource(value);
                break;
            case "created":
                // The value is epoch milliseconds, as DocumentWriter writes it. A non-numeric
                // value throws NumberFormatException out of read.
                getEntity().setCreated(new Date(Long.parseLong(value)));
                break;
            case "created-by":
                // created-by and last-modified-by carry user IDs, and responsible carries a symbol
                // UUID. Each is resolved through the reference resolver and set exactly as the
                // resolver returns it.
                getEntity().setCreatedBy(getReferenceResolver().getReferencedEntity(MTUser.class, value));
                break;
            case "responsible":
                getEntity().setResponsible(getReferenceResolver().getReferencedEntity(MTCompleteSymbol.class, value));
                break;
            case "last-modified-by":
                getEntity().setLastModifiedBy(getReferenceResolver().getReferencedEntity(MTUser.class, value));
                break;
            case "icon-url":
                try {
                    getEntity().setIcon(new URL(value));
                } catch (MalformedURLException ex) {
                    // A malformed icon-url is logged, and the icon keeps its previous value, which
                    // may be the one set by is-application.
                    Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
                }
                break;
            case "short-id":
                getEntity().setPrefix(value);
                break;
            case "short-id-locked":
                // Boolean.valueOf accepts only "true", ignoring case, so any other value leaves
                // the prefix unlocked.
                getEntity().setPrefixLocked(Boolean.valueOf(value));
                break;
            default:
                break;
        }
    }

    /**
     * Each property element becomes one provider/key/value entry, and reaching the properties tag
     * itself pops the handler. A missing provider or key attribute is passed on as null.
     */
    private class PropertiesHandler implements XMLEventHandler {

        @Override
        public void peek(String tagName, Map<String, String> attributes) throws XMLStreamException {
        }

        @Override
        public void read(String tagName, Map<String, String> attributes, String value) throws XMLStreamException {
            switch (tagName) {
                case "property":
                    String provider = attributes.get("provider");
                    String key = attributes.get("key");
                    getEntity().setProperty(provider, key, value);
                    break;
                case "properties":
                    pop();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Resolves each document-type UUID to a stored document type and adds it. References the
     * resolver cannot find (null) are skipped, so they do not fail the import.
     */
    private class DocumentTypeHandler implements XMLEventHandler {

        @Override
        public void peek(String tagName, Map<String, String> attributes) throws XMLStreamException {

        }

        @Override
        public void read(String tagName, Map<String, String> attributes, String value) throws XMLStreamException {
            switch (tagName) {
                case "document-type":
                    MTDocumentType docType = getReferenceResolver().getReferencedEntity(MTDocumentType.class, value);
                    if (docType != null) {
                        getEntity().addDocumentType(docType);
                    }
                    break;
                case "document-types":
                    pop();
                    break;
                default:
                    break;
            }
        }
    }
}
