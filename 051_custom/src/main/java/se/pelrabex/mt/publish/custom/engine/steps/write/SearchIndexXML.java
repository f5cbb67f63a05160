/*
 * Writes the entries of the search-index dict files. Each entry is an e element whose t attribute
 * marks a document (d), a model (m) or a symbol (s). Its children are k (the search key), v (a
 * link, reference ID or UUID), t (the type) and i (an icon file name). Document entries add m
 * (iframe or window), and description entries add d (the owner's title). Overloads for store
 * objects prepend a prefix when the flag allows it; the overloads for summaries never do. A title
 * that comes out empty writes nothing.
 */
package se.pelrabex.mt.publish.custom.engine.steps.write;

import java.util.UUID;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.DocumentBridge;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.mt.publish.custom.engine.Context;
import se.pelrabex.mt.publish.custom.engine.SummaryCache;
import se.pelrabex.mt.tools.text.StringUtil;

public class SearchIndexXML {

  private Context context;

  /**
   * The constructor always overwrites this default.
   */
  private String copiedDocumentsTarget = "documents";

  public SearchIndexXML(Context context, String copiedDocumentsTarget){
    this.context = context;
    this.copiedDocumentsTarget = copiedDocumentsTarget;
  }

  public void emitTitle(XMLStreamWriter writer, MTLanguage lang, Document document, boolean showPrefix) throws XMLStreamException {
    // Documents that DocumentBridge cannot turn into an MT document have no prefix.
    String docPrefix = DocumentBridge.asMTDocument(document).map(MTDocumentHeader::getPrefix).orElse(null);
    String prefix = "";
    if (docPrefix != null && showPrefix) {
      prefix = docPrefix + " ";
    }

    // For example, prefix "P1" and title "Guide" give "P1 Guide". With a prefix and an empty
    // title, the key "P1 " is not empty, so an entry is still written.
    String title = prefix + DocumentBridge.getTitle(document, lang);
    if (title.length() == 0) {
      return;
    }

    writer.writeStartElement("e");
    writer.writeAttribute("t", "d");

    writer.writeStartElement("k");
    writer.writeCharacters(fixTitle(title));
    writer.writeEndElement();

    writer.writeStartElement("m");
    // Documents shown in the panel open in an iframe. All others, including non-MT documents, open
    // in a window.
    writer.writeCharacters(DocumentBridge.asMTDocument(document).map(MTDocumentHeader::isShowInPanel).orElse(false) ? "iframe" : "window");
    writer.writeEndElement();

    writer.writeStartElement("v");
    // The href starts as the language's content and falls back to the document link, or to "",
    // when blank. The content source then decides: MANAGED uses the global ID; FILE with
    // copy-on-publish uses the generated copy href; everything else gets environment variables
    // substituted.
    String href = DocumentBridge.getContent(document, lang);
    if(href.isBlank()) {
      href = DocumentBridge.getLink(document).orElse("");
    }
    if ("MANAGED".equals(DocumentBridge.getContentSource(document))) {
      href = document.getGlobalID().getId();
    } else if ("FILE".equals(DocumentBridge.getContentSource(document))) {
      boolean copyOnPublish = DocumentBridge.asMTDocument(document).map(MTDocumentHeader::isCopyOnPublish).orElse(false);
      if (copyOnPublish) {
        href = CopyDocumentsStep.generateCopyOnPublishHref(context, copiedDocumentsTarget, document, lang);
      } else {
        href = context.substituteEnviromentVariables(href);
      }
    } else {
      href = context.substituteEnviromentVariables(href);
    }
    writer.writeCharacters(href);
    writer.writeEndElement();

    writer.writeStartElement("t");
    writer.writeCharacters(DocumentBridge.getContentSource(document));
    writer.writeEndElement();

    writer.writeStartElement("i");
    // The name-based UUID is built from the icon URL's bytes in the platform's default charset.
    // The same icon URL therefore always maps to the same file name.
    writer.writeCharacters(UUID.nameUUIDFromBytes(document.getIcon().toExternalForm().getBytes()) + ".png");
    writer.writeEndElement();

    writer.writeEndElement();
  }

  /**
   * Unlike the store overload, this one has no prefix and no fallback to a link, and it always
   * uses the icon document.png.
   */
  public void emitTitle(XMLStreamWriter writer, MTLanguage lang, SummaryCache.DocumentSummary document) throws XMLStreamException {
    String title = document.getTitle(lang);
    if (title.length() == 0) {
      return;
    }
    writer.writeStartElement("e");
    writer.writeAttribute("t", "d");

    writer.writeStartElement("k");
    writer.writeCharacters(fixTitle(title));
    writer.writeEndElement();

    writer.writeStartElement("m");
    writer.writeCharacters(document.isShowInPanel() ? "iframe" : "window");
    writer.writeEndElement();

    writer.writeStartElement("v");
    String href = document.getContent(lang);
    if("MANAGED".equals(document.getContentSource())){
      href = document.getID().getId();
    }else if("FILE".equals(document.getContentSource())){
      if(document.isCopyOnPublish()) {
        href = CopyDocumentsStep.generateCopyOnPublishHref(context, copiedDocumentsTarget, document, lang);
      }else{
        href = context.substituteEnviromentVariables(href);
      }
    }else{
      href = context.substituteEnviromentVariables(href);
    }
    writer.writeCharacters(href);
    writer.writeEndElement();

    writer.writeStartElement("t");
    writer.writeCharacters(document.getContentSource());
    writer.writeEndElement();

    writer.writeStartElement("i");
    writer.writeCharacters("document.png");
    writer.writeEndElement();

    writer.writeEndElement();
  }


  /**
   * The value is the model's reference ID. The icon is the lower-cased type ID, so type "Process"
   * gives "process.png".
   */
  public void emitTitle(XMLStreamWriter writer, MTLanguage lang, MTModel model, boolean showPrefix) throws XMLStreamException {
    String prefix = "";
    if(model.getPrefix() != null && showPrefix) {
      prefix = model.getPrefix() + " ";
    }

    String title = prefix + model.getTitle(lang);
    if(title.length() == 0){
      return;
    }

    writer.writeStartElement("e");
    writer.writeAttribute("t", "m");

    writer.writeStartElement("k");
    writer.writeCharacters(fixTitle(title));
    writer.writeEndElement();

    writer.writeStartElement("v");
    writer.writeCharacters(model.getReferenceID());
    writer.writeEndElement();

    writer.writeStartElement("t");
    writer.writeCharacters(model.getTypeID());
    writer.writeEndElement();

    writer.writeStartElement("i");
    writer.writeCharacters(model.getTypeID().toLowerCase() + ".png");
    writer.writeEndElement();

    writer.writeEndElement();
  }

  public void emitTitle(XMLStreamWriter writer, MTLanguage lang, SummaryCache.ModelSummary model) throws XMLStreamException {
    String title = model.getTitle(lang);
    if(title.length() == 0){
      return;
    }

    writer.writeStartElement("e");
    writer.writeAttribute("t", "m");

    writer.writeStartElement("k");
    writer.writeCharacters(fixTitle(title));
    writer.writeEndElement();

    writer.writeStartElement("v");
    writer.writeCharacters(model.getReferenceID());
    writer.writeEndElement();

    writer.writeStartElement("t");
    writer.writeCharacters(model.getType());
    writer.writeEndElement();

    writer.writeStartElement("i");
    writer.writeCharacters(model.getType().toLowerCase() + ".png");
    writer.writeEndElement();

    writer.writeEndElement();
  }



  /**
   * The value is the symbol UUID. For example, a type "Task" with more than one variant and the
   * variant "Manual" gives the icon "task-manual.png"; a type with a single variant gives
   * "task.png".
   */
  public void emitTitle(XMLStreamWriter writer, MTLanguage lang, MTSymbol symbol, boolean showPrefix) throws XMLStreamException {
    String prefix = "";
    if(symbol.getPrefix() != null && showPrefix) {
      prefix = symbol.getPrefix() + " ";
    }

    String title = prefix + symbol.getTitle(lang);
    if(title.length() == 0){
      return;
    }

    writer.writeStartElement("e");
    writer.writeAttribute("t", "s");

    writer.writeStartElement("k");
    writer.writeCharacters(fixTitle(title));
    writer.writeEndElement();

    writer.writeStartElement("v");
    writer.writeCharacters(symbol.getUUID());
    writer.writeEndElement();

    writer.writeStartElement("t");
    writer.writeCharacters(symbol.getTypeID());
    writer.writeEndElement();

    String icon = symbol.getTypeID().toLowerCase();
    if(symbol.getType().getVariants().size() > 1) {
      icon += "-" + symbol.getVariant().getID().toLowerCase();
    }
    icon += ".png";

    writer.writeStartElement("i");
    writer.writeCharacters(icon);
    writer.writeEndElement();

    writer.writeEndElement();
  }

  /**
   * The value here is the summary's ID rather than a UUID, and the variant check uses the
   * summary's own variant list.
   */
  public void emitTitle(XMLStreamWriter writer, MTLanguage lang, SummaryCache.SymbolSummary symbol) throws XMLStreamException {
    String title = symbol.getTitle(lang);
    if(title.length() == 0){
      return;
    }

    writer.writeStartElement("e");
    writer.writeAttribute("t", "s");

    writer.writeStartElement("k");
    writer.writeCharacters(fixTitle(title));
    writer.writeEndElement();

    writer.writeStartElement("v");
    writer.writeCharacters(symbol.getID());
    writer.writeEndElement();

    writer.writeStartElement("t");
    writer.writeCharacters(symbol.getType());
    writer.writeEndElement();

    String icon = symbol.getType().toLowerCase();
    if(symbol.getVariants().size() > 1) {
      icon +="-" + symbol.getVariant().toLowerCase();
    }
    icon += ".png";

    writer.writeStartElement("i");
    writer.writeCharacters(icon);
    writer.writeEndElement();

    writer.writeEndElement();
  }

  /**
   * Every attribute that passes the non-empty filter may produce its own entry. Its text, with
   * tags stripped, is the key, and the symbol title without prefix goes in d. Text that is empty
   * after cleaning is skipped.
   */
  public void emitDescription(XMLStreamWriter writer, MTLanguage lang, MTSymbol symbol) throws XMLStreamException {
    for(MTAttribute descr : symbol.getAttributes(attr -> !attr.isEmpty())) {

      String text = fixDescription(descr.getData(lang)); //fix html
      if (text.length() == 0) {
        continue;
      }

      writer.writeStartElement("e");
      writer.writeAttribute("t", "s");

      writer.writeStartElement("d");
      writer.writeCharacters(fixTitle(symbol.getTitle(lang)));
      writer.writeEndElement();

      writer.writeStartElement("k");
      writer.writeCharacters(text);
      writer.writeEndElement();

      writer.writeStartElement("v");
      writer.writeCharacters(symbol.getUUID());
      writer.writeEndElement();

      writer.writeStartElement("t");
      writer.writeCharacters(symbol.getTypeID());
      writer.writeEndElement();

      String icon = symbol.getTypeID().toLowerCase();
      if(symbol.getType().getVariants().size() > 1) {
        icon += "-" + symbol.getVariant().getID().toLowerCase();
      }
      icon += ".png";

      writer.writeStartElement("i");
      writer.writeCharacters(icon);
      writer.writeEndElement();

      writer.writeEndElement();
    }
  }

  /**
   * Works like the symbol version, but the value is the reference ID and the icon has no variant
   * suffix.
   */
  public void emitDescription(XMLStreamWriter writer, MTLanguage lang, MTCompleteModel model) throws XMLStreamException {
    for(MTAttribute descr : model.getAttributes(attr -> !attr.isEmpty())) {

      String text = fixDescription(descr.getData(lang)); //fix html
      if (text.length() == 0) {
        continue;
      }

      writer.writeStartElement("e");
      writer.writeAttribute("t", "m");

      writer.writeStartElement("d");
      writer.writeCharacters(fixTitle(model.getTitle(lang)));
      writer.writeEndElement();

      writer.writeStartElement("k");
      writer.writeCharacters(text);
      writer.writeEndElement();

      writer.writeStartElement("v");
      writer.writeCharacters(model.getReferenceID());
      writer.writeEndElement();

      writer.writeStartElement("t");
      writer.writeCharacters(model.getTypeID());
      writer.writeEndElement();

      writer.writeStartElement("i");
      writer.writeCharacters(model.getTypeID().toLowerCase() + ".png");
      writer.writeEndElement();

      writer.writeEndElement();
    }
  }

  private String fixTitle(String title){
    //TODO: remove all html tags?
    return title;
  }

  /**
   * Missing data maps to "", and text that is only whitespace trims to "". Either way the caller's
   * length check skips it.
   */
  private String fixDescription(String description){
    if(description == null){
      return "";
    }

    return StringUtil.removeTags(description).trim();
  }

}
