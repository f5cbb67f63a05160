/*
 * Boolean metadata that mirrors a document's copy-on-publish flag: extract wraps the stored flag,
 * store writes it back, new documents default to false, and the value never appears as a list
 * column.
 */
package se.pelrabex.mt.documents.metadata;

import java.util.ResourceBundle;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.mt.documents.MTDocumentSource;

public class CopyOnPublishType extends AbstractMetaDataType<MetaData.BooleanValue>
    implements MetaDataType.BooleanMetaDataType {

  private static final ResourceBundle langBundle = ResourceBundle.getBundle("/DocumentStrings");

  public CopyOnPublishType(MTDocumentSource documentSource) {
    super(documentSource, MetaData.BooleanValue.class, langBundle.getString("CopyOnPublish.title"));
  }

  public MetaData.BooleanValue extract(MTDocument source) {
    return new MetaData.BooleanValue(this, source.isCopyOnPublish());
  }

  public void store(MTDocument source, MetaData.BooleanValue data) {
    // A null value is written as false, so store always passes a definite flag to the document.
    Boolean d = data.getData();
    source.setCopyOnPublish(d == null ? false : d.booleanValue());
  }

  @Override
  public String getID() {
    return "mt.copyOnPublish";
  }

  @Override
  public MetaData.BooleanValue getDefaultValue(Document doc) {
    return new MetaData.BooleanValue(this, Boolean.FALSE);
  }

  @Override
  public boolean isListColumn() {
    return false;
  }
}
