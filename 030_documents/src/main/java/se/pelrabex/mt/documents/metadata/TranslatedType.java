/*
 * Exposes a per-language translated flag as boolean metadata: extract and store both go through
 * the store's current language, so one document can hold a different value for each language.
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

public class TranslatedType extends AbstractMetaDataType<MetaData.BooleanValue>
    implements MetaDataType.BooleanMetaDataType {

  private static final ResourceBundle langBundle =
      ResourceBundle.getBundle("/DocumentStrings");

  public TranslatedType(MTDocumentSource documentSource) {
    super(documentSource, MetaData.BooleanValue.class,
        langBundle.getString("Translated.title"));
  }

  @Override
  public String getID() {
    return "mt.translated";
  }

  public Optional<InputDescriptor.BooleanDescriptor> getInputDescriptor() {
    return Optional.of(InputDescriptor.bool(this).build());
  }

  @Override
  public MetaData.BooleanValue getDefaultValue(Document doc) {
    return new MetaData.BooleanValue(this, false);
  }

  @Override
  public MetaData.BooleanValue extract(MTDocument source) {
    return new MetaData.BooleanValue(this,
        source.isTranslated(getStore().getCurrentLanguage()));
  }

  @Override
  public void store(MTDocument source, MetaData.BooleanValue data) {
    // Writes only the current language's entry, so switching languages before store changes which
    // entry is set.
    source.setTranslated(getStore().getCurrentLanguage(),
        data.getData());
  }

  @Override
  public boolean isEditable(Document doc) {
    // Editing is blocked while the store's current language is the default one, so the flag is
    // only changed for other languages.
    return !getStore().getCurrentLanguage().isDefaultLanguage();
  }
}
