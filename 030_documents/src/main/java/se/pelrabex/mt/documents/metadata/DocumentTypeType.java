/*
 * Multi-choice metadata for the document types assigned to a document, with each type identified
 * by its UUID. init fills a local cache from the current repository and registers a store listener
 * that adds and removes cached types as the store reports them; dispose unregisters it. The input
 * descriptor lists the cached types sorted by title and wires in create, rename and remove
 * actions. extract and store translate between a document's types and a collection of selected
 * UUIDs, and they only see or change types that are in the cache.
 */
package se.pelrabex.mt.documents.metadata;

import java.util.Collection;
import java.util.Comparator;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.swing.Icon;

import se.pelrabex.extensions.documents.InputDescriptor;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.event.MTDocumentTypeListener;
import se.pelrabex.mt.documents.MTDocumentSource;
import se.pelrabex.mt.documents.utils.MTDocumentTypeList;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class DocumentTypeType extends AbstractMetaDataType<MetaData.OptionsValue>
    implements MetaDataType.OptionsMetaDataType {

  public static final String ID = "mt.docTypes";

  private static final ResourceBundle langBundle = ResourceBundle.getBundle("/DocumentStrings");

  /**
   * Holds the repository's document types, filled by init and updated by the listener; it stays
   * empty until init runs.
   */
  private final MTDocumentTypeList types = new MTDocumentTypeList();

  private MTDocumentTypeListener typeListener;

  public DocumentTypeType(MTDocumentSource documentSource) {
    super(documentSource, MetaData.OptionsValue.class, langBundle.getString("DocumentType.title"));
  }

  @Override
  public String getID() {
    return ID;
  }

  @Override
  public Icon getIcon() {
    return new HiDpiIcon("icon:t16/tag.png");
  }

  @Override
  public ColumnType getColumnType() {
    return ColumnType.DOCUMENT_TYPES;
  }

  @Override
  public void init() {
    // Clearing first makes each call rebuild the cache from the repository rather than append to
    // it.
    types.clear();
    getDocumentSource().getStore().getCurrentRepository().findDocumentTypes().forEach(types::add);

    // The listener is registered only once until dispose, however often init is called.
    if (typeListener == null) {
      getDocumentSource().getStore().addMTDocumentTypeListener(typeListener = new MTDocumentTypeListener() {
        @Override
        public void documentTypeAdded(MTDocumentType added, MTRepository repository) {
          types.add(added);
        }

        @Override
        public void documentTypeRemoved(MTDocumentType removed, MTRepository repository) {
          types.remove(removed);
        }
      });
    }
  }

  @Override
  public void dispose() {
    // Setting the field to null lets a later init register a fresh listener.
    getDocumentSource().getStore().removeMTDocumentTypeListener(typeListener);
    typeListener = null;
  }

  @Override
  public Optional<InputDescriptor.OptionsDescriptor> getInputDescriptor() {
    InputDescriptor.OptionsInputBuilder options = InputDescriptor.options(this)
        .creator(this::createType)
        .saver(this::saveType)
        .remover(this::removeType);

    // Options are ordered by lower-cased title, so "alpha", "Beta" and "gamma" keep that order
    // whatever their case.
    types.stream()
        .sorted(Comparator.comparing(t -> t.getTitle().toLowerCase()))
        .forEach(type -> options.option(type.getUUID(), type.getTitle(),
            new HiDpiIcon(URLS.createURL("icon:t24/tag.png"))));

    return Optional.of(options.build());
  }

  @Override
  public MetaData.OptionsValue extract(MTDocument source) {
    // The loop runs over the cache, not over the document, so a type the document holds but the
    // cache lacks is left out of the selection.
    Collection<String> selected = types.stream()
        .filter(t -> source.getDocumentTypes().contains(t))
        .map(t -> t.getUUID())
        .collect(Collectors.toList());
    return new MetaData.OptionsValue(this, selected);
  }

  @Override
  public void store(MTDocument source, MetaData.OptionsValue data) {
    Collection<String> selected = data.getData();
    // Each cached type is added when its UUID is selected and removed otherwise. An empty
    // selection therefore strips every cached type from the document, while types outside the
    // cache are left alone.
    types.forEach(type -> {
      if (selected.contains(type.getUUID()))
        source.addDocumentType(type);
      else
        source.removeDocumentType(type);
    });
  }

  /**
   * Creates and saves a new type under a random UUID with the localized default title and returns
   * it as an option; this method does not add the type to the cache itself.
   */
  private InputDescriptor.OptionsDescriptor.Option createType() {
    String uuid = UUID.randomUUID().toString();
    MTDocumentType type = getStore().getCurrentRepository().createDocumentType(uuid);
    getStore().getCurrentLanguages().forEach(lang -> {
      type.setTitle(langBundle.getString("DocumentTypeType.newType"));
    });
    type.save();

    return new InputDescriptor.OptionsDescriptor.Option(uuid, type.getTitle(), new HiDpiIcon(URLS
        .createURL("icon:t24/tag.png")));
  }

  private void saveType(InputDescriptor.OptionsDescriptor.Option option) {
    MTDocumentType typeToSave = types.stream()
        .filter(type -> type.getUUID().equals(option.getKey()))
        .findAny()
        .orElse(null);
    // An option whose UUID matches no cached type is ignored and nothing is saved.
    if (typeToSave == null)
      return;
    typeToSave.setTitle(option.getTitle());
    typeToSave.save();
  }

  private void removeType(Collection<InputDescriptor.OptionsDescriptor.Option> options) {
    // Options with no matching cached type are skipped, and each match is removed through its
    // header's remove.
    options.stream().flatMap(o -> type(o).stream()).forEach(MTDocumentTypeHeader::remove);
  }

  private Optional<MTDocumentType> type(InputDescriptor.OptionsDescriptor.Option option) {
    return types.stream().filter(type -> type.getUUID().equals(option.getKey())).findAny();
  }
}
