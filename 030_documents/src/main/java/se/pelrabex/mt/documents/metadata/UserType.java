/*
 * Provides read-only text metadata naming a user. The createdBy flag, fixed at construction, picks
 * either the creator or the last modifier for the title, the ID and the extracted value, which is
 * that user's full name.
 */
package se.pelrabex.mt.documents.metadata;

import java.util.ResourceBundle;

import javax.swing.Icon;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.mt.documents.MTDocumentSource;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class UserType extends AbstractMetaDataType<MetaData.TextValue>
    implements MetaDataType.TextMetaDataType {

  private static final ResourceBundle langBundle =
      ResourceBundle.getBundle("/DocumentStrings");

  private final boolean createdBy;

  /**
   * Package-private, so only same-package code can build the last-modified variant; the public
   * constructor always yields the created-by one.
   */
  UserType(MTDocumentSource documentSource, boolean createdBy) {
    super(documentSource, MetaData.TextValue.class,
        createdBy ? langBundle.getString("CreatedBy.title") :
            langBundle.getString("LastModifiedBy.title"));
    this.createdBy = createdBy;
  }

  public UserType(MTDocumentSource documentSource) {
    this(documentSource, true);
  }

  @Override
  public MetaData.TextValue extract(MTDocument source) {
    if (createdBy)
      return new MetaData.TextValue(this, source.getCreatedBy().getFullName());
    else
      return new MetaData.TextValue(this, source.getLastModifiedBy().getFullName());
  }

  @Override
  public boolean isEditable(Document doc) {
    return false;
  }

  @Override
  public void store(MTDocument source, MetaData.TextValue data) {
    // read only
  }

  @Override
  public String getID() {
    return createdBy ? "mt.createdBy" : "mt.lastModifiedBy";
  }

  public Icon getIcon() {
    // Builds a new icon object on each call.
    return new HiDpiIcon(URLS.createURL("icon:t16/user.png"));
  }

}
