/*
 * Read-only text metadata showing a document's UUID. extract reads the UUID, store ignores its
 * input, and isEditable returns false, so the base class's write-rights check is skipped. The
 * value appears as a labeled text field and never as a list column.
 */
package se.pelrabex.mt.documents.metadata;

import java.util.Optional;
import java.util.ResourceBundle;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.InputDescriptor;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.mt.documents.MTDocumentSource;

public class IDType extends AbstractMetaDataType<MetaData.TextValue>
    implements MetaDataType.TextMetaDataType {

  private static final ResourceBundle langBundle = ResourceBundle.getBundle("/DocumentStrings");

  public IDType(MTDocumentSource documentSource) {
    super(documentSource, MetaData.TextValue.class, langBundle.getString("UUID.title"));
  }

  @Override
  public MetaData.TextValue extract(MTDocument source) {
    return new MetaData.TextValue(this, source.getUUID());
  }

  /**
   * The empty body means writing this metadata back never changes a document's identifier.
   */
  @Override
  public void store(MTDocument source, MetaData.TextValue data) {}

  @Override
  public String getID() {
    return "mt.uuid";
  }

  @Override
  public boolean isEditable(Document doc) {
    return false;
  }

  @Override
  public boolean isListColumn() {
    return false;
  }

  @Override
  public Optional<InputDescriptor.TextDescriptor> getInputDescriptor() {
    return Optional.of(InputDescriptor.text(this).labeled(true).build());
  }
}
