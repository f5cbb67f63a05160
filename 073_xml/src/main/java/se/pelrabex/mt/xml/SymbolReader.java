/*
 * Rebuilds a complete symbol from its XML form. setupEntity first clears the properties, document
 * links and non-empty attribute values the entity already holds, so imported data replaces them
 * rather than merging. peek sees each start tag. On the root tag it records the type and variant
 * IDs. On a section tag it pushes a nested handler, which takes the following events until it
 * reads that section's end tag and pops itself. Simple fields are handled directly in read.
 * finishEntity resolves the recorded IDs through the type resolver. Several steps depend on hints
 * passed in by the caller.
 */
package se.pelrabex.mt.xml;

import java.awt.Color;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.stream.XMLStreamException;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.DocumentBridge;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTExtensionDocument;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTPluginDataOperations;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.xml.ElementInfo;
import se.pelrabex.extensions.xml.ReferenceResolver;
import se.pelrabex.extensions.xml.TypeResolver;
import se.pelrabex.mt.tools.colors.Colors;
import se.pelrabex.mt.tools.text.Base64;

public class SymbolReader extends AbstractEntityReader<MTCompleteSymbol> {

  /**
   * Taken from the root start tag, possibly remapped, and held until finishEntity resolves them.
   */
  private String typeID;
  private String variantID;

  public SymbolReader(MTStore store, Map<String, Object> hints, Map<String, MTLanguage> languageMap,
          ReferenceResolver referenceResolver, TypeResolver typeResolver) {
    super(store, hints, languageMap, referenceResolver, typeResolver);
  }

  @Override
  protected ElementInfo.EntityType getElementType() {
    return ElementInfo.EntityType.SYMBOL;
  }

  @Override
  void setupEntity() {
    // Clearing first means reading into an existing symbol keeps no stale properties, document
    // links or attribute values.
    for (String provider : getEntity().getPropertyProviders()) {
      for (String key : getEntity().getPropertyKeys(provider)) {
        getEntity().removeProperty(provider, key);
      }
    }
    for (Document.DocumentID doc : getEntity().getConnectedDocumentIDs()) {
      getEntity().disconnectDocument(doc);
    }
    // Only attributes that hold data are cleared; empty ones are left as they are.
    for (MTAttribute desc : getEntity().getAttributes(attr -> !attr.isEmpty())) {
      desc.clear();
    }
  }

  @Override
  void finishEntity() {
    // With no type attribute, the entity keeps its current type and variant. A variant is set only
    // when its ID matches one of the resolved type's variants, so an unknown variant ID leaves the
    // variant unchanged.
    if (typeID != null) {
      SymbolType type = getTypeResolver().getSymbolType(typeID);
      getEntity().setType(type);
      if (variantID != null) {
        for (SymbolVariant variant : type.getVariants()) {
          if (variantID.equals(variant.getID())) {
            getEntity().setVariant(variant);
          }
        }
      }
    }
  }

  @Override
  public void peek(String tagName, Map<String, String> attributes) {
    if (getElementType().getTagName().equals(tagName)) {
      typeID = attributes.get("type");
      variantID = attributes.get("variant");
      // For example, type EXTERNAL_SYSTEM with variant ARCHIVE becomes type and variant ARCHIVE.
      // Any other variant, or none, becomes APPLICATION for both.
      if ("EXTERNAL_SYSTEM".equals(typeID)) {
        typeID = variantID = "ARCHIVE".equals(variantID) ? "ARCHIVE" : "APPLICATION";
      }
      // This check runs after the one above, so a remapped ID never reaches it. Here the variant
      // comparison ignores case, so "process" also yields PROCESS; any other variant yields
      // ACTIVITY.
      if ("PROCEDURE".equals(typeID)) {
        typeID = variantID = "PROCESS".equalsIgnoreCase(variantID) ? "PROCESS" : "ACTIVITY";
      }
    } else if ("extension-documents".equals(tagName)) {
      push(new ExtensionDocumentHandler());
    } else if ("plugin-data".equals(tagName)) {
      // The shared plugin data handler is wired to this reader. Its pop goes to this reader's
      // handler stack, and the parsed entries and relations become the entity's new plugin data.
      // Whether anything is read is governed by the hintReadPluginData hint.
      push(new PluginDataHandler() {
        @Override
        protected String getRootTagName() {
          return "plugin-data";
        }

        @Override
        protected void pop() {
          SymbolReader.this.pop();
        }

        @Override
        protected boolean isReadPluginData() {
          return SymbolReader.this.isHint("hintReadPluginData", "hintReadPluginDataTrue");
        }

        @Override
        protected void setPluginData(List<MTPluginDataOperations.Data> data) {
          SymbolReader.this.getEntity().setNewPluginData(data);
        }

        @Override
        protected void setPluginRelations(List<MTPluginDataOperations.Relation> relations) {
          SymbolReader.this.getEntity().setNewPluginRelations(relations);
        }
      });
    } else if ("descriptions".equals(tagName)) {
      push(new DescriptionHandler());
    } else if ("status".equals(tagName)) {
      push(new StatusHandler());
    } else if ("categories".equals(tagName)) {
      push(new CategoryHandler());
    } else if ("properties".equals(tagName)) {
      push(new PropertiesHandler());
    } else if ("documents".equals(tagName)) {
      push(new DocumentHandler());
    } else if ("language-data".equals(tagName)) {
      push(createLanguageHandler(new LanguageHandler() {
        @Override
        public void readDefaultLanguage(String entryType, String value) {
          // Only when the entity's ID is 0 is the default-language title copied to every current
          // store language, so languages missing from the file still get a title.
          if (SymbolReader.this.getEntity().getID() == 0) {
            for (MTLanguage language : SymbolReader.this.getStore().getCurrentLanguages()) {
              if ("title".equals(entryType)) {
                SymbolReader.this.getEntity().setTitle(language, value);
              }
            }
          }
        }

        @Override
        public void readEntry(MTLanguage language, String entryType, String value) {
          // Entry types other than title and translated are ignored.
          switch (entryType) {
            case "title":
              SymbolReader.this.getEntity().setTitle(language, value);
              break;
            case "translated":
              SymbolReader.this.getEntity().setTranslated(language, Boolean.parseBoolean(value));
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
      case "created":
        // The value is taken as milliseconds since the epoch; a non-numeric value throws
        // NumberFormatException.
        getEntity().setCreated(new Date(Long.parseLong(value)));
        break;
      case "created-by":
        // The user is resolved from the element text through the reference resolver and cast to
        // the header type the setter takes.
        getEntity().setCreatedBy((MTUserHeader) getReferenceResolver().getReferencedEntity(MTUser.class, value));
        break;
      case "last-modified-by":
        getEntity().setLastModifiedBy((MTUserHeader) getReferenceResolver().getReferencedEntity(MTUser.class, value));
        break;
      case "reference-id":
        // Don't set reference ID when copying models/objects.
        if (!isHint("hintCopyModelsAndObjects", "hintCopyModelsAndObjectsTrue")) {
          getEntity().setReferenceID(value);
        }
        break;
      case "short-id":
        // Don't set prefix when copying models/objects.
        if (!isHint("hintCopyModelsAndObjects", "hintCopyModelsAndObjectsTrue")) {
          getEntity().setPrefix(value);
        }
        break;
      case "short-id-locked":
        // Don't set prefix locked state when copying models/objects.
        if (!isHint("hintCopyModelsAndObjects", "hintCopyModelsAndObjectsTrue")) {
          getEntity().setPrefixLocked(Boolean.valueOf(value));
        }
        break;
      case "fill-color": {
        // Colors are not set on the symbol. They go into maps supplied as hints, keyed by the
        // symbol UUID, and are skipped when the map is absent or the value is blank.
        Map<String, Color> fillMap = getHint("hintTextObjectFillColors");
        if (fillMap != null && !value.trim().isEmpty()) {
          fillMap.put(getEntity().getUUID(), Colors.fromHexString(value));
        }
        break;
      }
      case "border-color": {
        Map<String, Color> borderMap = getHint("hintTextObjectBorderColors");
        if (borderMap != null && !value.trim().isEmpty()) {
          borderMap.put(getEntity().getUUID(), Colors.fromHexString(value));
        }
        break;
      }
    }
  }

  /**
   * Handles a "documents" section until its end tag.
   */
  private class DocumentHandler implements XMLEventHandler {

    @Override
    public void peek(String tagName, Map<String, String> attributes) throws XMLStreamException {
    }

    @Override
    public void read(String tagName, Map<String, String> attributes, String value) throws XMLStreamException {
      switch (tagName) {
        case "document": {
          String source = attributes.get("source");
          // A missing source or "mt.documents" means a stored document: it is looked up by
          // reference and connected through a mock wrapper, or skipped if it cannot be resolved.
          // Any other source is connected by a source-and-value ID without a lookup.
          if (source == null || source.equals("mt.documents")) {
            MTDocument doc = getReferenceResolver().getReferencedEntity(MTDocument.class, value);
            if (doc != null) {
              getEntity().connectDocument(DocumentBridge.mockDocument(doc));
            }
          } else {
            getEntity().connectDocument(new Document.DocumentID(source, value));
          }
          break;
        }
        case "documents":
          pop();
          break;
      }
    }
  }

  private class PropertiesHandler implements XMLEventHandler {

    @Override
    public void peek(String tagName, Map<String, String> attributes) throws XMLStreamException {
    }

    @Override
    public void read(String tagName, Map<String, String> attributes, String value) throws XMLStreamException {
      switch (tagName) {
        case "property": {
          String provider = attributes.get("provider");
          String key = attributes.get("key");
          // Each property sets one value under its provider and key attributes.
          getEntity().setProperty(provider, key, value);
          break;
        }
        case "properties":
          pop();
          break;
      }
    }
  }

  /**
   * Handles a "status" element, which holds its value directly, so the handler pops on that same
   * end tag.
   */
  private class StatusHandler implements XMLEventHandler {

    @Override
    public void peek(String tagName, Map<String, String> attributes) throws XMLStreamException {
    }

    @Override
    public void read(String tagName, Map<String, String> attributes, String value) throws XMLStreamException {
      switch (tagName) {
        case "status":
          Map<String, String> keyMap = getHint("hintStatusKeyMap");
          // An unmapped value, or a missing hintStatusKeyMap hint, writes nothing.
          String key = keyMap == null ? null : keyMap.get(value);
          if (key != null) {
            // The mapped key is stored as the text of a fixed attribute type in every language of
            // the file. This is done by feeding a DescriptionHandler the same calls a description
            // element would produce.
            DescriptionHandler attributeHandler = new DescriptionHandler();
            Map<String, String> attr = new HashMap<>();
            attr.put("type", "24f0233a-a965-4fb9-8966-e2606eedb181");
            // peek must come first because it selects the attribute the later reads write to. The
            // closing "description" read then commits the buffered texts.
            attributeHandler.peek("description", attr);
            attr.clear();
            for (String lang : getLanguageMap().keySet()) {
              attr.put("language", lang);
              attributeHandler.read("text", attr, key);
            }
            attr.clear();
            attributeHandler.read("description", attr, "");
          }
          pop();
          break;
      }
    }

  }

  private class CategoryHandler implements XMLEventHandler {

    /**
     * A set, so repeated categories mapping to the same key are stored once.
     */
    private Set<String> keys = new HashSet<>();

    @Override
    public void peek(String tagName, Map<String, String> attributes) throws XMLStreamException {
    }

    @Override
    public void read(String tagName, Map<String, String> attributes, String value) throws XMLStreamException {
      switch (tagName) {
        case "category":
          Map<String, String> keyMap = getHint("hintCategoryKeyMap");
          String key = keyMap == null ? null : keyMap.get(value);
          if (key != null) {
            keys.add(key);
          }
          break;
        case "categories":
          if (!keys.isEmpty()) {
            DescriptionHandler attributeHandler = new DescriptionHandler();
            Map<String, String> attr = new HashMap<>();
            attr.put("type", "bd896b28-e40f-48bb-af24-5228c9fc6a1c");
            attributeHandler.peek("description", attr);
            attr.clear();
            // Keys are joined with "|" between and around them: keys A and B give "|A|B|". Their
            // order follows set iteration, not file order.
            String data = keys.stream().collect(Collectors.joining("|", "|", "|"));
            for (String lang : getLanguageMap().keySet()) {
              attr.put("language", lang);
              attributeHandler.read("text", attr, data);
            }
            attr.clear();
            attributeHandler.read("description", attr, "");
            // Emptied after committing, so keys do not carry over if this handler instance
            // receives another section.
            keys.clear();
          }
          pop();
          break;
      }
    }
  }

  /**
   * Handles a whole "descriptions" section. Text values are buffered per language and written to
   * the selected attribute when its "description" element ends.
   */
  private class DescriptionHandler implements XMLEventHandler {

    /**
     * Chosen by peek on each description start tag from its type reference, and used by the reads
     * that follow it.
     */
    private MTAttribute currentDescription;
    private final Map<MTLanguage, String> values = new HashMap<>();

    @Override
    public void peek(String tagName, Map<String, String> attributes) throws XMLStreamException {
      if ("description".equals(tagName)) {
        MTAttributeType type = getReferenceResolver().getReferencedEntity(MTAttributeType.class, attributes.get("type"));
        currentDescription = getEntity().getAttribute(type);
      }
    }

    @Override
    public void read(String tagName, Map<String, String> attributes, String value) throws XMLStreamException {
      switch (tagName) {
        case "text":
          MTLanguage language = getLanguageMap().get(attributes.get("language"));
          if (language != null) {
            // For an attribute whose ID is 0, default-language text is written to every current
            // store language at once, so languages missing from the file still get a value.
            // Per-language values buffered below then overwrite it when the description ends.
            if (currentDescription.getID() == 0 && language.isDefaultLanguage()) {
              for (MTLanguage l : getStore().getCurrentLanguages()) {
                currentDescription.setData(l, value);
              }
            }
            values.put(language, value);
          }
          break;
        case "translated":
          language = getLanguageMap().get(attributes.get("language"));
          if (language != null) {
            // Translated flags are set immediately rather than buffered.
            currentDescription.setTranslated(language, Boolean.parseBoolean(value));
          }
          break;
        case "description":
          for (Map.Entry<MTLanguage, String> entry : values.entrySet()) {
            currentDescription.setData(entry.getKey(), entry.getValue());
          }
          // Cleared so one description's texts are not written into the next one.
          values.clear();
          break;
        case "descriptions":
          pop();
          break;
      }
    }
  }

  /**
   * Collects the child values of each extension document. On the document's end tag, it creates
   * the document in the current repository and connects it to the symbol.
   */
  private class ExtensionDocumentHandler implements XMLEventHandler {

    private Map<String, Object> currentExtensionDocument = new HashMap<>();

    @Override
    public void peek(String tagName, Map<String, String> attributes) throws XMLStreamException {
      if ("extension-document".equals(tagName)) {
        // A fresh map for each document keeps the previous one's values from carrying over. The
        // uuid comes from the start tag; the other values come from child elements.
        currentExtensionDocument = new HashMap<>();
        currentExtensionDocument.put("uuid", attributes.get("uuid"));
      }
    }

    @Override
    public void read(String tagName, Map<String, String> attributes, String value) throws XMLStreamException {
      if ("extension-document".equals(tagName)) {
        String uuid = (String) currentExtensionDocument.get("uuid");
        String provider = (String) currentExtensionDocument.get("provider");
        String href = (String) currentExtensionDocument.get("href");
        String name = (String) currentExtensionDocument.get("name");
        Date created = (Date) currentExtensionDocument.get("created");
        Boolean isLeaf = (Boolean) currentExtensionDocument.get("is-leaf");
        // Any child missing from the file is passed as null.
        byte[] iconData = (byte[]) currentExtensionDocument.get("icon-data");
        MTExtensionDocument doc = getStore().getCurrentRepository().createExtensionDocument(uuid, href, name, provider,
                created, isLeaf, iconData);
        doc.connectTo((MTSymbolHeader) getEntity());
        currentExtensionDocument.clear();
      } else if ("provider".equals(tagName) && currentExtensionDocument != null) {
        currentExtensionDocument.put("provider", value);
      } else if ("href".equals(tagName) && currentExtensionDocument != null) {
        currentExtensionDocument.put("href", value);
      } else if ("name".equals(tagName) && currentExtensionDocument != null) {
        currentExtensionDocument.put("name", value);
      } else if ("created".equals(tagName) && currentExtensionDocument != null) {
        // Stored as epoch milliseconds, parsed to a Date; icon data further below is Base64 text
        // decoded to bytes.
        currentExtensionDocument.put("created", new Date(Long.parseLong(value)));
      } else if ("is-leaf".equals(tagName) && currentExtensionDocument != null) {
        currentExtensionDocument.put("is-leaf", Boolean.parseBoolean(value));
      } else if ("icon-data".equals(tagName) && currentExtensionDocument != null) {
        currentExtensionDocument.put("icon-data", Base64.decode(value));
      } else if ("extension-documents".equals(tagName)) {
        pop();
      }
    }

  }

}
