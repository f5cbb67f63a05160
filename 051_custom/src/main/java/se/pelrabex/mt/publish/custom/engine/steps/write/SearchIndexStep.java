/*
 * Builds search-index dictionary files under the output directory's configured target: one title
 * index and one description index per language, plus a single document_types.xml. The first write
 * callback opens all the files, and SearchIndexXML and DocumentTypesXML then append entries to
 * them. The exported set is shared by the write callbacks and execute, so each ID gets entries
 * only once. execute runs afterwards as a post step. It adds title entries for cached items that
 * were not yet written, and then closes every XML writer and file writer. Because of this, no
 * write may come after execute.
 */
package se.pelrabex.mt.publish.custom.engine.steps.write;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.publish.custom.ConfigStep;
import se.pelrabex.extensions.publish.custom.ConfigStepElement;
import se.pelrabex.extensions.publish.custom.CustomPublishException;
import se.pelrabex.extensions.publish.custom.step.ConfigStepSearchIndex;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.publish.custom.config.ExportStep;
import se.pelrabex.mt.publish.custom.engine.Context;
import se.pelrabex.mt.publish.custom.engine.SummaryCache;
import se.pelrabex.mt.publish.custom.engine.steps.PostStep;
import se.pelrabex.mt.publish.custom.engine.steps.WriteStep;

@ConfigStepElement(tagName="search-index")
public class SearchIndexStep implements ExportStep, WriteStep, PostStep {

  private Context context;

  private ConfigStepSearchIndex config;

  /**
   * Keyed by each language from the context. openWriters fills this map in the same loop as the
   * description map, so both maps have the same keys.
   */
  private Map<MTLanguage, XMLStreamWriter> xmlTitleWriters;

  private Map<MTLanguage, XMLStreamWriter> xmlDescriptionWriters;

  private XMLStreamWriter xmlDocumentTypeWriter;

  /**
   * Holds the raw file writers behind the XML writers. execute closes them only after the XML
   * writers have been finished and flushed.
   */
  private Collection<Writer> ioWriters = new HashSet<Writer>();

  /**
   * A raw set that mixes model and symbol UUID strings with document global IDs. An ID present
   * here gets no further title or description entries.
   */
  private Set exported = new HashSet();

  private SearchIndexXML six;
  private DocumentTypesXML dtx;

  public SearchIndexStep() {
  }

  @Override
  public void init(MTStore store, Context context, ConfigStep config,
      WidgetFactory widgets) throws CustomPublishException {
    this.config = (ConfigStepSearchIndex) config;
    this.context = context;
    // Passing the copied-documents target lets FILE documents marked copy-on-publish get hrefs
    // that point into the copied location.
    this.six = new SearchIndexXML(context, this.config.getCopiedDocsTarget());
    this.dtx = new DocumentTypesXML(context);
  }

  @Override
  public void write(MTCompleteModel model) throws Exception {
    // Opening is lazy, so whichever write callback comes first creates every file.
    if(xmlTitleWriters == null)
      openWriters();

    // A model that is seen again is skipped entirely, so its descriptions are written only on the
    // first call.
    if(exported.contains(model.getUUID()))
      return;
    exported.add(model.getUUID());
    for (MTLanguage lang : context.getLanguages()) {
      this.six.emitTitle(xmlTitleWriters.get(lang), lang, model, config.isShowModelPrefix());
      this.six.emitDescription(xmlDescriptionWriters.get(lang), lang, model);
    }
  }

  @Override
  public void write(MTCompleteVertex vertex) throws Exception {
    // Several vertices of the same symbol collapse to one entry through the symbol's UUID check.
    write(vertex.getSymbol());
  }

  @Override
  public void write(MTSymbol symbol) throws Exception {
    if(xmlTitleWriters == null)
      openWriters();

    if(exported.contains(symbol.getUUID()))
      return;
    exported.add(symbol.getUUID());
    for (MTLanguage lang : context.getLanguages()) {
      this.six.emitTitle(xmlTitleWriters.get(lang), lang, symbol, config.isShowObjectPrefix());
      this.six.emitDescription(xmlDescriptionWriters.get(lang), lang, symbol);
    }
  }

  @Override
  public void write(Document document) throws Exception {
    if(xmlTitleWriters == null)
      openWriters();

    // Title entries are written once per global ID. Document types are still emitted on every
    // call, even for a repeated document.
    if(! exported.contains(document.getGlobalID())) {
      exported.add(document.getGlobalID());
      for (MTLanguage lang : context.getLanguages()) {
        this.six.emitTitle(xmlTitleWriters.get(lang), lang, document, config.isShowDocumentPrefix());
      }
    }
    this.dtx.emitTypes(xmlDocumentTypeWriter, document);
  }

  private void openWriters() throws CustomPublishException {
    xmlTitleWriters = new HashMap<MTLanguage, XMLStreamWriter>();
    xmlDescriptionWriters = new HashMap<MTLanguage, XMLStreamWriter>();

    // For example, target "search" gives files such as <output>/search/title_index_<language
    // UUID>.xml.
    File dir = new File(context.getOutputDirectory(), config.getTarget());

    xmlDocumentTypeWriter = openWriter(new File(dir, "document_types.xml"));

    for (MTLanguage lang : context.getLanguages()) {
      xmlTitleWriters.put(lang, openWriter(new File(dir, String.format("title_index_%s.xml", lang.getUUID()))));
      xmlDescriptionWriters.put(lang, openWriter( new File(dir, String.format("description_index_%s.xml", lang.getUUID()))));
    }
  }

  /**
   * Opens the file and records its raw writer for closing later. It then writes the XML
   * declaration and opens the dict root, which closeWriter ends. IO and XML errors are rethrown as
   * CustomPublishException naming the file.
   */
  private XMLStreamWriter openWriter(File file) throws CustomPublishException {
    try {
      Writer w = StepHelper.createWriter(file);
      ioWriters.add(w);
      XMLOutputFactory factory = XMLOutputFactory.newInstance();
      XMLStreamWriter writer = factory.createXMLStreamWriter(w);

      writer.writeStartDocument("UTF-8", "1.0");
      writer.writeStartElement("dict");

      return writer;
    } catch (IOException ex) {
      throw new CustomPublishException("Failed to write search index to file: " + file.getName(), ex);
    } catch (XMLStreamException ex) {
      throw new CustomPublishException("XML error when writing search index to file: " + file.getName(), ex);
    }
  }

  /**
   * Closes the dict root and the document, then flushes. Null writers are skipped. A failure is
   * printed and swallowed, so the remaining writers still get closed.
   */
  private void closeWriter(XMLStreamWriter writer){
    if(writer != null){
      try {
        writer.writeEndElement();
        writer.writeEndDocument();
        writer.flush();
        writer.close();
      } catch(Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  /**
   * Does nothing; all closing happens at the end of execute.
   */
  @Override
  public void finished() throws Exception {
  }

  @Override
  public boolean isIndeterminate() {
    // Progress is reported as indeterminate, and execute never calls the progress callback.
    return true;
  }

  @Override
  public String getDescription() {
    return "Search index";
  }

  /**
   * Opens the writers if no write call came before, so the files exist even when nothing was
   * written. Items not yet exported get only title entries from the cache summaries, which have no
   * prefix and no description entries.
   */
  @Override
  public void execute(SummaryCache cache, ProgressCallback progress) throws Exception {
    if(xmlTitleWriters == null)
      openWriters();

    for (Document.DocumentID id : cache.getDocumentIDs()) {
      if (!exported.contains(id)) {
        exported.add(id);
        SummaryCache.DocumentSummary doc = cache.getDocumentSummaryByID(id);
        for (MTLanguage lang : context.getLanguages()) {
          this.six.emitTitle(xmlTitleWriters.get(lang), lang, doc);
        }
      }
    }

    for(String uuid : cache.getModelUUIDs()){
      if(!exported.contains(uuid)) {
        exported.add(uuid);
        SummaryCache.ModelSummary model = cache.getModelSummaryByUUID(uuid);
        for (MTLanguage lang : context.getLanguages()) {
          this.six.emitTitle(xmlTitleWriters.get(lang), lang, model);
        }
      }
    }

    for (String uuid : cache.getSymbolUUIDs()) {
      if (!exported.contains(uuid)) {
        exported.add(uuid);
        // For symbols, the summary used is the latest revision for the UUID.
        SummaryCache.SymbolSummary symbol = cache.getLatestRevisionByUUID(uuid);
        for (MTLanguage lang : context.getLanguages()) {
          this.six.emitTitle(xmlTitleWriters.get(lang), lang, symbol);
        }
      }
    }

    // Every key of the title map is also a key of the description map, so each description writer
    // gets closed here.
    for (MTLanguage lang : xmlTitleWriters.keySet()) {
      closeWriter(xmlTitleWriters.get(lang));
      closeWriter(xmlDescriptionWriters.get(lang));
    }
    closeWriter(xmlDocumentTypeWriter);

    // This must run after the XML writers are closed, so their buffered output reaches the files
    // first. A close failure is printed and the loop goes on.
    for(Writer w : ioWriters) {
      try {
        w.close();
      } catch (IOException ex) {
        ex.printStackTrace();
      }
    }

  }
}
