/*
 * Serves a fixed set of sample documents from a classpath JSON resource to the document framework.
 * getDocumentIDs reads the resource, narrows it with any active filters from this package and
 * returns sorted ids. getDocuments reads the resource again and turns the requested ids into
 * Document objects, whose metadata is built from the same five type instances the source
 * advertises. Creation, removal, saving and editing are not offered: those methods return empty
 * Optionals or null.
 */
package se.pelrabex.mt.backend.ejb.beans.documents.exampledocumentsource;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.JComponent;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.DocumentFilter;
import se.pelrabex.extensions.documents.DocumentFilterType;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataGroup;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.mt.tools.URLS;

public class ExampleDocumentSource implements DocumentSource {

  /**
   * Each source owns one instance of every metadata type, bound to itself. The same objects are
   * handed out by getMetaDataTypes, the metadata group and meta(), so every value points at
   * exactly the type the source lists.
   */
  private final ExampleMetaData.TitleData TITLE = new ExampleMetaData.TitleData(this);
  private final ExampleMetaData.IconData ICON = new ExampleMetaData.IconData(this);
  private final ExampleMetaData.TypeData TYPE = new ExampleMetaData.TypeData(this);
  private final ExampleMetaData.CreatedData CREATED = new ExampleMetaData.CreatedData(this);
  private final ExampleMetaData.ModifiedData MODIFIED = new ExampleMetaData.ModifiedData(this);

  private static final String ID = "se.pelrabex.ExampleDocumentSource";

  public ExampleDocumentSource() {
  }

  @Override
  public String getID() {
    return ID;
  }

  public String getTitle() {
    return "Test Documents";
  }

  public URL getIcon() {
    return null;
  }

  @Override
  public List<DocumentFilterType> getFilterTypes() {
    return List.of(new ExampleTypeFilter(this));
  }

  /**
   * Builds one "General" group holding only type, created and modified; title and icon are not
   * grouped. The doc argument does not affect the result.
   */
  public List<MetaDataGroup> getMetaDataGroups(Document doc) {
    return List.of(MetaDataGroup.createGroup("General", URLS.createURL("icon:t32/document_empty.png"))
            .addMetaDataType(TYPE)
            .addMetaDataType(CREATED)
            .addMetaDataType(MODIFIED)
    );
  }

  @Override
  public List<MetaDataType<? extends MetaData<?>>> getMetaDataTypes() {
    // Wrapped in a new ArrayList, so callers receive a modifiable list, unlike the List.of results
    // elsewhere.
    return new ArrayList<MetaDataType<? extends MetaData<?>>>(Arrays.asList(TITLE, ICON, TYPE, CREATED, MODIFIED));
  }

  @Override
  public List<String> getDocumentIDs(Collection<DocumentFilter> filters, MetaDataType orderBy, boolean ascendingOrder) {
    List<ExampleDocument> documents = new ArrayList<>();

    ObjectMapper objectMapper = new ObjectMapper();

    // The resource is re-read on every call. If reading throws IOException, the error is logged
    // and the empty list stays, so callers get no ids rather than an exception.
    try (InputStream inputStream = this.getClass().getResourceAsStream("/example-document-source-documents.json")) {
      documents = objectMapper.readValue(inputStream, new TypeReference<List<ExampleDocument>>() {
      });
    } catch (IOException e) {
      Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "Failed to load documents.", e);
    }

    if (filters != null && !filters.isEmpty()) {
      for (DocumentFilter filter : filters) {
        // Filters that are inactive, or are not ExampleDocumentFilter, are skipped. Each remaining
        // filter narrows the previous result, so filters combine as AND. For example, a type
        // filter on "File" plus a pattern filter "rep" keep only File documents whose title
        // contains "rep".
        if (filter.isFiltering() && filter instanceof ExampleDocumentFilter f) {
          documents = documents.stream()
                  .filter(f::isMatch)
                  .collect(Collectors.toList());
        }
      }
    }

    // orderBy is not consulted; ids are always sorted as strings, natural or reversed. As a
    // result, "10" sorts before "9".
    return documents.stream()
            .map(ExampleDocument::getId)
            .sorted(ascendingOrder ? Comparator.naturalOrder() : Comparator.reverseOrder())
            .collect(Collectors.toList());
  }


  @Override
  public List<Document> getDocuments(List<String> ids, Collection<? extends MetaDataType<?>> columns) {

    Map<String, ExampleDocument> documents = new HashMap<>();

    ObjectMapper objectMapper = new ObjectMapper();

    try (InputStream inputStream = this.getClass().getResourceAsStream("/example-document-source-documents.json")) {
      List<ExampleDocument> temp = objectMapper.readValue(inputStream, new TypeReference<List<ExampleDocument>>() {
      });
      // Keyed by id, so a later entry with the same id replaces an earlier one.
      temp.forEach(document -> documents.put(document.getId(),document));
    } catch (IOException e) {
      Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "Failed to load documents.", e);
    }

    // Output follows the order of ids. Any id not present in the resource is dropped, so the
    // result can be shorter than ids.
    return ids.stream()
            .filter(documents::containsKey)
            .map(key -> Document.createExisting(this, key, meta(documents.get(key))))
            .collect(Collectors.toList());
  }

  public JComponent getEditorComponent(Consumer<String> callback, String current) {
    return null;
  }

  @Override
  public void initialize(String settingsOrEmpty) {
  }

  public void update(String settings) {
  }

  public Optional<Creator> getCreator() {
    return Optional.empty();
  }

  public Optional<Remover> getRemover(Collection<Document> documents) {
    return Optional.empty();
  }

  public Optional<Saver> getSaver() {
    return Optional.empty();
  }

  /**
   * A filter is returned even for a blank pattern. Such a filter reports isFiltering false, so
   * getDocumentIDs ignores it.
   */
  @Override
  public Optional<DocumentFilter> getPatternFilter(String pattern, String locale, boolean exactMatch, boolean ignoreCase) {
    return Optional.of(new ExamplePatternFilter(pattern, locale, exactMatch, ignoreCase));
  }

  /**
   * The type is wrapped as a single-element option list. The timestamps are reduced to local
   * date-times, keeping the wall-clock time and dropping the zone.
   */
  private Collection<MetaData> meta(ExampleDocument document) {
    Collection<MetaData> data = new ArrayList<>();

    data.add(new MetaData.TextValue(TITLE, document.getTitle()));
    data.add(new MetaData.ImageValue(ICON, URLS.createURL(document.getIcon())));
    data.add(new MetaData.OptionsValue(TYPE, List.of(document.getType())));
    data.add(new MetaData.DateTimeValue(CREATED, document.getCreated().toLocalDateTime()));
    data.add(new MetaData.DateTimeValue(MODIFIED, document.getModified().toLocalDateTime()));

    return data;
  }

}
