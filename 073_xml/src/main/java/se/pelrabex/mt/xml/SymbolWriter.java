/*
 * Serializes one complete symbol to XML through a StAX XMLStreamWriter, using the element and
 * attribute helpers of AbstractEntityWriter. writeEntity opens the root element and puts identity
 * and timestamp attributes on it. It then writes the simple child elements and calls the private
 * section writers in a fixed order, each of which opens and closes its own wrapper element, and
 * finally closes the root. Values that depend on language are repeated once per language from
 * getLanguages(). Plugin data is written only when the hint check passes, and it is read from
 * pending lists or from the store depending on whether the symbol has an ID.
 */
package se.pelrabex.mt.xml;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTExtensionDocument;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTPluginDataOperations;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.xml.ElementInfo;
import se.pelrabex.mt.tools.text.Base64;

public class SymbolWriter extends AbstractEntityWriter<MTCompleteSymbol> {

  /**
   * Constructor
   * @param store Current MTStore
   * @param hints Current hints
   * @param languages Current Languages
   */
  public SymbolWriter(MTStore store, Map<String, Object> hints, List<MTLanguage> languages) {
    super(store, hints, languages);
  }

  @Override
  protected ElementInfo.EntityType getElementType() {
    return ElementInfo.EntityType.SYMBOL;
  }

  @Override
  public void writeEntity(XMLStreamWriter w, MTCompleteSymbol symbol) throws XMLStreamException {
    writeStartRoot(w);
    // Attributes belong to the open start tag, so all of them must be written before the first
    // child element; StAX refuses attributes once element content has followed.
    writeAttribute(w, "uuid", symbol.getUUID());
    writeAttribute(w, "type", symbol.getType().getID());
    writeAttribute(w, "variant", symbol.getVariant().getID());
    // Times are written as epoch milliseconds from Date.getTime(), so a date one second after the
    // epoch becomes "1000".
    writeAttribute(w, "last-modified", Long.toString(symbol.getLastModified().getTime()));
    writeIgnoreChanges(w, symbol.getLastModified());
    // The short id and its lock flag are written together and only when a prefix exists, so
    // short-id-locked never appears without short-id.
    if (symbol.getPrefix() != null) {
      writeSimpleElement(w, "short-id", symbol.getPrefix());
      // Concatenating with "" turns the boolean into "true" or "false", the same text
      // Boolean.toString gives elsewhere.
      writeSimpleElement(w, "short-id-locked", "" + symbol.isPrefixLocked());
    }
    writeSimpleElement(w, "history", symbol.getHistory().getPath());
    writeSimpleElement(w, "created", Long.toString(symbol.getCreated().getTime()));
    writeSimpleElement(w, "created-by", symbol.getCreatedBy().getUserId());
    writeSimpleElement(w, "last-modified-by", symbol.getLastModifiedBy().getUserId());
    // The reference id is written only when it differs from the UUID, so if the element is missing
    // the two were equal.
    if (!symbol.getUUID().equals(symbol.getReferenceID())) {
      writeSimpleElement(w, "reference-id", symbol.getReferenceID());
    }
    // The sections always follow this order, and each one appears even when it has no children.
    writeLanguageData(w, symbol);
    writeProperties(w, symbol);
    writeDocuments(w, symbol);
    writeDescriptions(w, symbol);
    writeExtensionDocuments(w, symbol);
    if (isHint("hintWritePluginData", "hintWritePluginDataTrue")) {
      writePluginData(w, symbol);
    }
    writeEndElement(w);
  }

  /**
   * All titles come first, then all translated flags, each tagged with the language UUID; with two
   * languages the output is title, title, translated, translated.
   */
  private void writeLanguageData(XMLStreamWriter w, MTCompleteSymbol symbol) throws XMLStreamException {
    writeStartElement(w, "language-data");
    for (MTLanguage language : getLanguages()) {
      writeSimpleElement(w, "title", symbol.getRawTitle(language), "language", language.getUUID());
    }
    for (MTLanguage language : getLanguages()) {
      writeSimpleElement(w, "translated", Boolean.toString(symbol.isTranslated(language)), "language", language.getUUID());
    }
    w.writeEndElement();
  }

  /**
   * Properties are grouped by provider and then by key, and both go into attributes, so the
   * (provider, key) pair identifies each value.
   */
  private void writeProperties(XMLStreamWriter w, MTCompleteSymbol symbol) throws XMLStreamException {
    writeStartElement(w, "properties");
    for (final String provider : symbol.getPropertyProviders()) {
      for (final String key : symbol.getPropertyKeys(provider)) {
        final String value = symbol.getProperty(provider, key);
        writeSimpleElement(w, "property", value,
            "provider", provider,
            "key", key);
      }
    }
    writeEndElement(w);
  }

  /**
   * Each connected document is written as its id text with its source as an attribute.
   */
  private void writeDocuments(XMLStreamWriter w, MTCompleteSymbol symbol) throws XMLStreamException {
    writeStartElement(w, "documents");
    for (Document.DocumentID doc : symbol.getConnectedDocumentIDs()) {
      writeSimpleElement(w, "document", doc.getId(), "source", doc.getSource());
    }
    writeEndElement(w);
  }

  private void writeDescriptions(XMLStreamWriter w, MTCompleteSymbol symbol) throws XMLStreamException {
    writeStartElement(w, "descriptions");
    // Only attributes whose isEmpty() is false are written; each gets one text per language and
    // then one translated flag per language.
    for (MTAttribute description : symbol.getAttributes(a -> !a.isEmpty())) {
      writeStartElement(w, "description", "type", description.getType().getUUID());
      for (MTLanguage language : getLanguages()) {
        writeSimpleElement(w, "text", description.getData(language), "language", language.getUUID());
      }
      for (MTLanguage language : getLanguages()) {
        writeSimpleElement(w, "translated", Boolean.toString(description.isTranslated(language)), "language", language.getUUID());
      }
      writeEndElement(w);
    }
    writeEndElement(w);
  }

  /**
   * Each extension document becomes one element carrying its UUID, and its provider is written as
   * a child element. href, name, created and icon are left out when null, while is-leaf is always
   * written and the icon bytes are Base64-encoded.
   */
  private void writeExtensionDocuments(XMLStreamWriter w, MTCompleteSymbol symbol) throws XMLStreamException {
    writeStartElement(w, "extension-documents");
    for (String provider : symbol.getExtensionDocumentProviders()) {
      for (MTExtensionDocument doc : symbol.getExtensionDocuments(provider)) {
        writeStartElement(w, "extension-document", "uuid", doc.getUUID());
        writeSimpleElement(w, "provider", provider);
        if (doc.getHref() != null) {
          writeSimpleElement(w, "href", doc.getHref());
        }
        if (doc.getName() != null) {
          writeSimpleElement(w, "name", doc.getName());
        }
        if (doc.getCreated() != null) {
          writeSimpleElement(w, "created", Long.toString(doc.getCreated().getTime()));
        }
        writeSimpleElement(w, "is-leaf", Boolean.toString(doc.isLeaf()));
        if (doc.getIcon() != null) {
          writeSimpleElement(w, "icon-data", Base64.encodeBytes(doc.getIcon()));
        }
        writeEndElement(w);
      }
    }
    writeEndElement(w);
  }

  /**
   * Entries are written before relations in both branches, so every relation follows the entries
   * it may name.
   */
  private void writePluginData(XMLStreamWriter w, MTCompleteSymbol symbol) throws XMLStreamException {
    writeStartElement(w, "plugin-data");
    if (symbol.getID() == 0) { // the symbol has been created but not saved yet.
      // An unsaved symbol takes its plugin data from pending lists, and either list may be null,
      // in which case that part is skipped.
      List<MTPluginDataOperations.Data> newData = symbol.getNewPluginData();
      if (newData != null) {
        for (MTPluginDataOperations.Data data : newData) {
          writeStartElement(w, "plugin-data-entry",
              "provider-uuid", data.getProviderUUID(),
              "uuid", data.getUUID());
          writeSimpleElement(w, "key", data.getKey());
          writeSimpleElement(w, "root", Boolean.toString(data.isRoot()));
          if (data.getTextContent() != null) {
            writeSimpleElement(w, "text-content", data.getTextContent());
          }
          if (data.getBinaryContent() != null) {
            String encoded = Base64.encodeBytes(data.getBinaryContent());
            writeSimpleElement(w, "binary-content", encoded);
          }
          writeEndElement(w);
        }
      }
      List<MTPluginDataOperations.Relation> newRelations = symbol.getNewPluginRelations();
      if (newRelations != null) {
        for (MTPluginDataOperations.Relation relation : newRelations) {
          writeStartElement(w, "plugin-data-relation",
              "parent", relation.getParentUUID(),
              "child", relation.getChildUUID());
          writeSimpleElement(w, "type", relation.getRelationType());
          writeSimpleElement(w, "position", Integer.toString(relation.getPosition()));
          writeSimpleElement(w, "strong", Boolean.toString(relation.isStrong()));
          writeEndElement(w);
        }
      }
    } else {
      if (symbol.hasPluginData()) {
        // Maps the store ID of each entry written to its UUID; it is filled in the same pass that
        // writes entries and then passed to findRelations.
        Map<Long, String> dataUUIDs = new HashMap<Long, String>();
        MTIterator<MTPluginData> it = symbol.getPluginDataBulkOperations().findPluginData();
        while (it.hasNext()) {
          MTPluginData data = it.next();
          dataUUIDs.put(data.getID(), data.getUUID());
          writeStartElement(w, "plugin-data-entry",
              "provider-uuid", data.getProviderUUID(),
              "uuid", data.getUUID());
          writeSimpleElement(w, "key", data.getKey());
          writeSimpleElement(w, "root", Boolean.toString(data.isRoot()));
          if (data.getTextContent() != null) {
            writeSimpleElement(w, "text-content", data.getTextContent());
          }
          if (data.getBinaryContent() != null) {
            String encoded = Base64.encodeBytes(data.getBinaryContent());
            writeSimpleElement(w, "binary-content", encoded);
          }
          writeEndElement(w);
        }
        // findRelations runs only after the iterator has been drained, so the map holds every
        // entry written above.
        for (MTPluginDataOperations.Relation relation : symbol.getPluginDataBulkOperations().findRelations(dataUUIDs)) {
          // Relations that lack a parent or child UUID are not written.
          if (relation.getParentUUID() != null && relation.getChildUUID() != null) {
            writeStartElement(w, "plugin-data-relation",
              "parent", relation.getParentUUID(),
              "child", relation.getChildUUID());
            writeSimpleElement(w, "type", relation.getRelationType());
            writeSimpleElement(w, "position", Integer.toString(relation.getPosition()));
            writeSimpleElement(w, "strong", Boolean.toString(relation.isStrong()));
            writeEndElement(w);
          }
        }
      }
    }
    // Closes plugin-data, which stays empty when the symbol has no plugin data.
    writeEndElement(w);
  }
}
