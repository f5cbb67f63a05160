/*
 * Converts the ExternalLinks section of the archive into document entities, one per ExternalLink
 * element. The converter handles each link's flat fields itself, and for grouped sections
 * (document languages, document types, properties, plugin data) it pushes an inner handler that
 * writes into the same current document. A document is created when peek sees ExternalLink, filled
 * by the peek and read calls that follow, and handed to addToResult when read sees ExternalLink.
 * Document types met along the way are also collected by UUID for callers.
 */
package se.pelrabex.mt.exp.converter;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTPluginDataOperations;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.mt.tools.text.Base64;

public class DocumentConverter extends AbstractConverter<MTDocument> {

  /**
   * Keyed by document type UUID and shared across all documents of one conversion, so a type that
   * appears under several documents ends up as the object put last for that UUID.
   */
  private Map<String, MTDocumentType> documentTypes = new HashMap<>();

  /**
   * The document currently being built; every inner handler writes into this object, so their
   * calls only make sense between ExternalLink's peek and read.
   */
  private ConverterDataTypes.Document document;
  /**
   * Set only when a PluginData element occurs, so it stays null for documents without plugin data;
   * read checks it before copying.
   */
  private PluginDataHandler pluginDataHandler;

  public DocumentConverter(MTStore store, ZipFile bmtFile, Map<String, MTLanguage> languages,
      ConverterLookup lookup) {
    super(store, bmtFile, "ExternalLinks", languages, lookup);
  }

  /**
   * Returns the map itself rather than a copy, so it reflects every type registered so far.
   */
  public Map<String, MTDocumentType> getDocumentTypes() {
    return this.documentTypes;
  }

  @Override
  String getKey(MTDocument entity) {
    return entity.getUUID();
  }

  @Override
  public void peek(String name, Map<String, String> attributes) {
    if ("DocLanguages".equals(name)) {
      push(new LanguageHandler());
    } else if ("DocumentTypes".equals(name)) {
      push(new DocumentTypesHandler());
    } else if ("properties".equals(name)) {
      push(new PropertiesHandler());
    } else if ("PluginData".equals(name)) {
      // A fresh handler for each PluginData element, so its entry and relation lists start empty
      // for every document.
      push(this.pluginDataHandler = new PluginDataHandler());
    } else if ("ExternalLink".equals(name)) {
      // Every later field of this link lands on this new object until read sees ExternalLink.
      this.document = new ConverterDataTypes.Document(getLanguages());
    }

  }

  @Override
  public void read(String name, Map<String, String> attributes, String value) {
    if ("UUID".equals(name)) {
      this.document.setUuid(value);
    } else if ("DocumentSource".equals(name)) {
      this.document.setContentSource(value);
    } else if ("CopyOnPublish".equals(name)) {
      // Boolean.valueOf gives true only for "true" in any letter case; any other text, or null,
      // gives false.
      this.document.setCopyOnPublish(Boolean.valueOf(value));
    } else if ("IsApplication".equals(name)) {
      // Only a true value sets the application icon; false leaves the icon as it was.
      if (Boolean.valueOf(value)) {
        try {
          this.document.setIcon(new URL("icon:16/application.png"));
        } catch (MalformedURLException e) {
        }
      }
    } else if ("LastModified".equals(name)) {
      // The text is milliseconds since the epoch as a decimal number; anything non-numeric makes
      // Long.valueOf throw NumberFormatException.
      this.document.setLastModified(new Date(Long.valueOf(value)));
    } else if ("Created".equals(name)) {
      this.document.setCreated(new Date(Long.valueOf(value)));
    } else if ("CreatedBy".equals(name)) {
      // The user reference comes from the lookup and is cast to MTUserHeader, so the lookup must
      // return that type or a ClassCastException follows.
      this.document.setCreatedBy((MTUserHeader) getLookup().getReference(MTUser.class, value));
    } else if ("LastModifiedBy".equals(name)) {
      this.document.setLastModifiedBy((MTUserHeader) getLookup().getReference(MTUser.class, value));
    } else if ("ExternalLink".equals(name)) {
      if (this.pluginDataHandler != null) {
        this.document.setNewPluginData(this.pluginDataHandler.getData());
        this.document.setNewPluginRelations(this.pluginDataHandler.getRelations());
      }
      addToResult(this.document);
      // plugin data belongs to this document only
      this.pluginDataHandler = null;
    }
  }

  /**
   * Copies per-language title, translated flag and content from each DocLanguage element onto the
   * current document; a language that getLanguage does not resolve is skipped entirely.
   */
  private class LanguageHandler implements Handler {

    @Override
    public String getRootElementName() {
      return "DocLanguages";
    }

    @Override
    public void peek(String name, Map<String, String> attributes) {
    }

    @Override
    public void read(String name, Map<String, String> attributes, String value) {
      if ("DocLanguage".equals(name)) {
        MTLanguage lang = getLanguage(attributes.get("language"));

        if (lang != null) {
          if (attributes.containsKey("title")) {
            DocumentConverter.this.document.setTitle(lang, attributes.get("title"));
          }

          if (attributes.containsKey("translated")) {
            DocumentConverter.this.document.setTranslated(lang,
                Boolean.parseBoolean(attributes.get("translated")));
          }

          // Only the presence of hasContent is checked, not its value, so even hasContent="false"
          // takes the element text; otherwise the href attribute is used, and with neither no
          // content is set.
          if (attributes.containsKey("hasContent")) {
            DocumentConverter.this.document.setContent(lang, value);
          } else if (attributes.containsKey("href")) {
            DocumentConverter.this.document.setContent(lang, attributes.get("href"));
          }
        }
      }
    }
  }

  private class DocumentTypesHandler implements Handler {

    /**
     * The type being built between DocumentType's peek and its matching read.
     */
    private ConverterDataTypes.DocumentType type;

    @Override
    public String getRootElementName() {
      return "DocumentTypes";
    }

    @Override
    public void peek(String name, Map<String, String> attributes) {
      if ("DocumentType".equals(name)) {
        this.type = new ConverterDataTypes.DocumentType(getLanguages());
      }
    }

    @Override
    public void read(String name, Map<String, String> attributes, String value) {
      if ("UUID".equals(name)) {
        this.type.setUuid(value);
      } else if ("DocTypeLanguage".equals(name)) {
        MTLanguage lang = getLanguage(attributes.get("language"));

        if (lang != null) {
          // The title is set even when the attribute is absent, in which case null is passed.
          this.type.setTitle(lang, attributes.get("title"));

          if (attributes.containsKey("translated")) {
            this.type.setTranslated(lang, Boolean.parseBoolean(attributes.get("translated")));
          }
        }
      } else if ("DocumentType".equals(name)) {
        // Each finished type is both registered in the converter's map and attached to the current
        // document.
        DocumentConverter.this.documentTypes.put(this.type.getUUID(), this.type);
        DocumentConverter.this.document.addDocumentType(this.type);
      }
    }
  }

  /**
   * Collects provider, name and value from child elements and stores them on the document when the
   * enclosing property element is read.
   */
  private class PropertiesHandler implements Handler {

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
        this.provider = value;
      } else if ("propertyName".equals(name)) {
        this.propertyName = value;
      } else if ("propertyValue".equals(name)) {
        this.propertyValue = value;
      } else if ("property".equals(name)) {
        DocumentConverter.this.document.setProperty(this.provider, this.propertyName,
            this.propertyValue);
      }
    }
  }

  /**
   * Has no content of its own; it routes DataEntries and RelationEntries to the two sub-handlers
   * it owns, whose lists DocumentConverter.read copies onto the document.
   */
  private class PluginDataHandler implements Handler {

    private PluginDataEntriesHandler entriesHandler = new PluginDataEntriesHandler();
    private PluginDataRelationsHandler relationsHandler = new PluginDataRelationsHandler();

    public List<MTPluginDataOperations.Data> getData() {
      return this.entriesHandler.getData();
    }

    public List<MTPluginDataOperations.Relation> getRelations() {
      return this.relationsHandler.getRelations();
    }

    @Override
    public String getRootElementName() {
      return "PluginData";
    }

    @Override
    public void peek(String name, Map<String, String> attributes) {
      if ("DataEntries".equals(name)) {
        push(this.entriesHandler);
      } else if ("RelationEntries".equals(name)) {
        push(this.relationsHandler);
      }
    }

    @Override
    public void read(String name, Map<String, String> attributes, String value) {
    }
  }

  private class PluginDataEntriesHandler implements Handler {

    private List<MTPluginDataOperations.Data> data = new ArrayList<>();
    private ConverterDataTypes.PluginData currentData;

    public List<MTPluginDataOperations.Data> getData() {
      return this.data;
    }

    @Override
    public String getRootElementName() {
      return "DataEntries";
    }

    @Override
    public void peek(String name, Map<String, String> attributes) {
      if ("PluginData".equals(name)) {
        this.currentData = new ConverterDataTypes.PluginData();
        // A missing isRoot attribute gives null, which Boolean.valueOf turns into false.
        this.currentData.setRoot(Boolean.valueOf(attributes.get("isRoot")));
      }
    }

    @Override
    public void read(String name, Map<String, String> attributes, String value) {
      if ("UUID".equals(name)) {
        this.currentData.setUuid(value);
      } else if ("PluginUUID".equals(name)) {
        this.currentData.setProviderUUID(value);
      } else if ("Key".equals(name)) {
        this.currentData.setKey(value);
      } else if ("BinaryContent".equals(name)) {
        // The element text is decoded by the project's Base64 helper before being stored as bytes.
        this.currentData.setBinaryContent(Base64.decode(value));
      } else if ("TextContent".equals(name)) {
        this.currentData.setTextContent(value);
      } else if ("PluginData".equals(name)) {
        // The inner PluginData element shares its name with the outer section; its read call marks
        // one finished entry, appended in document order.
        this.data.add(this.currentData);
      }
    }
  }

  private class PluginDataRelationsHandler implements Handler {

    private List<MTPluginDataOperations.Relation> relations = new ArrayList<>();
    private ConverterDataTypes.PluginRelation currentRelation;

    public List<MTPluginDataOperations.Relation> getRelations() {
      return this.relations;
    }

    @Override
    public String getRootElementName() {
      return "RelationEntries";
    }

    @Override
    public void peek(String name, Map<String, String> attributes) {
      if ("PluginRelation".equals(name)) {
        this.currentRelation = new ConverterDataTypes.PluginRelation();
      }
    }

    @Override
    public void read(String name, Map<String, String> attributes, String value) {
      if ("Parent".equals(name)) {
        this.currentRelation.setParentUUID(value);
      } else if ("Child".equals(name)) {
        this.currentRelation.setChildUUID(value);
      } else if ("Type".equals(name)) {
        this.currentRelation.setRelationType(value);
      } else if ("Position".equals(name)) {
        // Position is a decimal integer; non-numeric text makes Integer.valueOf throw
        // NumberFormatException.
        this.currentRelation.setPosition(Integer.valueOf(value));
      } else if ("Strong".equals(name)) {
        this.currentRelation.setStrong(Boolean.valueOf(value));
      } else if ("PluginRelation".equals(name)) {
        // A relation is added only once its closing PluginRelation is read, after all its fields
        // are set.
        this.relations.add(this.currentRelation);
      }
    }
  }
}
