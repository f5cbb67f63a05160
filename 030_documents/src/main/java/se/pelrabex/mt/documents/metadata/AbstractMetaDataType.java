/*
 * Base for metadata kinds that read one value out of a stored MTDocument and write it back, with
 * each subclass supplying extract and store. It keeps the owning document source, the value class
 * and the display title. It reaches the store, the repository configuration, the current user and
 * the backing MTDocument through that document source. By default, a value is editable when the
 * current user may write the backing document.
 */
package se.pelrabex.mt.documents.metadata;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.mt.documents.MTDocumentSource;

public abstract class AbstractMetaDataType<T extends MetaData<?>> implements MetaDataType<T> {

  private final MTDocumentSource documentSource;
  private final Class<T> dataType;
  private final String title;

  public AbstractMetaDataType(MTDocumentSource documentSource, Class<T> dataType, String title) {
    super();
    this.documentSource = documentSource;
    this.dataType = dataType;
    this.title = title;
  }

  /**
   * These lifecycle hooks do nothing here; subclasses that cache repository data or configuration
   * override init to fill that cache.
   */
  public void init() {}

  public void dispose() {}

  public abstract T extract(MTDocument source);

  public abstract void store(MTDocument source, T data);

  @Override
  public Class<T> getDataType() {
    return dataType;
  }

  @Override
  public MTDocumentSource getDocumentSource() {
    return documentSource;
  }

  @Override
  public String getTitle() {
    return title;
  }

  public boolean isEditable(Document doc) {
    return getSource(doc).canUserWrite();
  }

  public MTStore getStore() {
    return getDocumentSource().getStore();
  }

  public RepositoryConfiguration getConfiguration() {
    return getDocumentSource().getConfiguration();
  }

  public MTUser getUser() {
    return getStore().getCurrentUser();
  }

  /**
   * Maps a generic Document to its stored MTDocument through the document source's metadata, and
   * isEditable depends on this lookup.
   */
  public MTDocument getSource(Document doc) {
    return getDocumentSource().getMetaData().getSource(doc);
  }
}
