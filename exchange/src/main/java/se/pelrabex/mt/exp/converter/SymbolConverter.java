/*
 * Turns the object entries of an old export file into symbols through two callbacks: peek sees an
 * element as it opens, and read sees it with its text. An Object start creates a fresh symbol and
 * clears the type and variant IDs. Each nested section pushes a handler that writes into that
 * current symbol, and the finished symbol is added to the result at the Object end. The outer
 * class and its handlers share the symbol field, so every handler relies on an Object start having
 * come before it.
 */
package se.pelrabex.mt.exp.converter;

import java.util.Date;
import java.util.Map;
import java.util.zip.ZipFile;

import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.mt.tools.text.Base64;

/**
 * Converts the "Objects" section of an old export file into symbols, keyed by UUID. Nested
 * sections are read the way ModelConverter reads them for models; the type and variant are
 * resolved when the object ends, once both IDs are known.
 */
public class SymbolConverter extends AbstractConverter<MTCompleteSymbol> {

    /**
     * The symbol being built; replaced at each Object start and added at its end.
     */
    private ConverterDataTypes.Symbol symbol;
    /**
     * Held apart from the symbol because the type and the variant can only be resolved once both
     * IDs are read. They are reset at each Object start so that values do not carry over from the
     * previous object.
     */
    private String typeID;
    private String variantID;

    public SymbolConverter(MTStore store, ZipFile bmtFile, Map<String, MTLanguage> languages, ConverterLookup lookup) {
        super(store, bmtFile, "Objects", languages, lookup);
    }

    /**
     * Symbols are keyed by the value read from the UUID element.
     */
    @Override
    String getKey(MTCompleteSymbol entity) {
        return entity.getUUID();
    }

    @Override
    public void peek(String name, Map<String, String> attributes) {
        // Each nested section gets a handler of its own. Object is the only element that needs
        // work here at its start; any other name is handled in read or ignored.
        if ("ObjectLanguages".equals(name)) {
            push(new LanguageHandler());
        } else if ("properties".equals(name)) {
            push(new PropertiesHandler());
        } else if ("Descriptions".equals(name)) {
            push(new DescriptionsHandler());
        } else if ("Links".equals(name)) {
            push(new LinksHandler());
        } else if ("ExtensionDocs".equals(name)) {
            push(new ExtensionDocsHandler());
        } else if ("Object".equals(name)) {
            symbol = new ConverterDataTypes.Symbol(getLanguages());
            typeID = null;
            variantID = null;
        }
    }

    @Override
    public void read(String name, Map<String, String> attributes, String value) {
        // Values are dispatched by element name, and each setter writes into the symbol created at
        // the last Object start. These elements are therefore expected only inside an Object.
        if ("UUID".equals(name)) {
            symbol.setUuid(value);
        } else if ("ObjectType".equals(name)) {
            typeID = value;
        } else if ("Variant".equals(name)) {
            variantID = value;
        } else if ("LastModified".equals(name)) {
            // Timestamps are decimal counts of milliseconds since the epoch; for example, "0"
            // gives the epoch itself. Non-numeric text throws NumberFormatException.
            symbol.setLastModified(new Date(Long.valueOf(value)));
        } else if ("Created".equals(name)) {
            symbol.setCreated(new Date(Long.valueOf(value)));
        } else if ("CreatedBy".equals(name)) {
            // Users are resolved as references by their ID and cast to a user header.
            symbol.setCreatedBy((MTUserHeader) getLookup().getReference(MTUser.class, value));
        } else if ("LastModifiedBy".equals(name)) {
            symbol.setLastModifiedBy((MTUserHeader) getLookup().getReference(MTUser.class, value));
        } else if ("AlternativeID".equals(name)) {
            symbol.setReferenceID(value);
        } else if ("Object".equals(name)) {
            // An unknown type still gives a placeholder type and variant from the lookup.
            symbol.setType(getLookup().getSymbolType(typeID));
            // Both IDs are passed, so the variant is resolved from the type ID and the variant ID
            // together. Either ID is still null when its element was absent from the object.
            symbol.setVariant(getLookup().getSymbolVariant(typeID, variantID));
            addToResult(symbol);
        }
    }

    private class LanguageHandler implements Handler {

        @Override
        public String getRootElementName() {
            return "ObjectLanguages";
        }

        @Override
        public void peek(String name, Map<String, String> attributes) {
        }

        @Override
        public void read(String name, Map<String, String> attributes, String value) {
            // Entries of unknown languages are skipped, and so are absent attributes.
            if ("ObjectLanguage".equals(name)) {
                MTLanguage lang = getLanguage(attributes.get("language"));
                if (lang != null) {
                    if (attributes.containsKey("title")) {
                        symbol.setTitle(lang, attributes.get("title"));
                    }
                    if (attributes.containsKey("translated")) {
                        // Parsed with Boolean.parseBoolean, so any text other than true, ignoring
                        // case, gives false.
                        symbol.setTranslated(lang, Boolean.parseBoolean(attributes.get("translated")));
                    }
                }
            }
        }
    }

    private class PropertiesHandler implements Handler {
        /**
         * The three parts of one property are collected from separate child elements. They are
         * applied together when the enclosing property element ends.
         */
        private String provider;
        private String propertyName;
        private String propertyValue;

        @Override
        public String getRootElementName() {
            return "properties";
        }

        @Override
        public void peek(String name, Map<String, String> attributes) {
        }

        @Override
        public void read(String name, Map<String, String> attributes, String value) {
            if ("provider".equals(name)) {
                provider = value;
            } else if ("propertyName".equals(name)) {
                propertyName = value;
            } else if ("propertyValue".equals(name)) {
                propertyValue = value;
            } else if ("property".equals(name)) {
                symbol.setProperty(provider, propertyName, propertyValue);
            }
        }
    }

    private class DescriptionsHandler implements Handler {
        /**
         * Holds the description being read, and is null between descriptions. A Description with
         * an emptyType attribute creates none, so the null check at its end skips adding anything.
         */
        private ConverterDataTypes.Description description;

        @Override
        public String getRootElementName() {
            return "Descriptions";
        }

        @Override
        public void peek(String name, Map<String, String> attributes) {
            if ("DescriptionLanguages".equals(name)) {
                push(new DescriptionLanguageHandler());
            } else if ("Description".equals(name) && !attributes.containsKey("emptyType")) {
                description = new ConverterDataTypes.Description(getLanguages());
            }
        }

        @Override
        public void read(String name, Map<String, String> attributes, String value) {
            if ("UUID".equals(name)) {
                description.setUuid(value);
            } else if ("DescriptionType".equals(name)) {
                description.setType(getLookup().getReference(MTAttributeType.class, value));
            } else if ("Description".equals(name) && description != null) {
                symbol.addDescription(description);
                description = null;
            }
        }

        private class DescriptionLanguageHandler implements Handler {

            @Override
            public String getRootElementName() {
                return "DescriptionLanguages";
            }

            @Override
            public void peek(String name, Map<String, String> attributes) {
            }

            @Override
            public void read(String name, Map<String, String> attributes, String value) {
                // Each language's text is the element value itself, stored as that language's data
                // on the enclosing handler's current description. Unknown languages are skipped.
                if ("DescriptionLanguage".equals(name)) {
                    MTLanguage lang = getLanguage(attributes.get("language"));
                    if (lang != null) {
                        if (attributes.containsKey("translated")) {
                            description.setTranslated(lang, Boolean.parseBoolean(attributes.get("translated")));
                        }
                        description.setData(lang, value);
                    }
                }
            }
        }
    }

    private class LinksHandler implements Handler {

        @Override
        public String getRootElementName() {
            return "Links";
        }

        @Override
        public void peek(String name, Map<String, String> attributes) {
        }

        @Override
        public void read(String name, Map<String, String> attributes, String value) {
            // Document UUIDs that the lookup cannot resolve are skipped.
            if ("DocumentUUID".equals(name)) {
                MTDocument doc = getLookup().getReference(MTDocument.class, value);
                if (doc != null) {
                    // Documents are added in the order their links appear.
                    symbol.addDocument(doc);
                }
            }
        }
    }

    private class ExtensionDocsHandler implements Handler {
        /**
         * A fresh document at each ExtensionDoc start. Its fields are filled from the child
         * elements, and it is attached to the symbol when the ExtensionDoc ends.
         */
        private ConverterDataTypes.ExtensionDocument doc;

        @Override
        public String getRootElementName() {
            return "ExtensionDocs";
        }

        @Override
        public void peek(String name, Map<String, String> attributes) {
            if ("ExtensionDoc".equals(name)) {
                doc = new ConverterDataTypes.ExtensionDocument();
            }
        }

        @Override
        public void read(String name, Map<String, String> attributes, String value) {
            if ("IsLeaf".equals(name)) {
                // Boolean.valueOf gives true only for the text true, ignoring case.
                doc.setLeaf(Boolean.valueOf(value));
            } else if ("Name".equals(name)) {
                doc.setName(value);
            } else if ("Provider".equals(name)) {
                doc.setProvider(value);
            } else if ("Href".equals(name)) {
                doc.setHref(value);
            } else if ("UID".equals(name)) {
                doc.setUuid(value);
            } else if ("Created".equals(name)) {
                doc.setCreated(new Date(Long.valueOf(value)));
            } else if ("IconData".equals(name)) {
                // The icon bytes arrive Base64-encoded in the element text and are decoded here.
                doc.setIcon(Base64.decode(value));
            } else if ("ExtensionDoc".equals(name)) {
                symbol.addExtensionDocument(doc);
            }
        }
    }
}
