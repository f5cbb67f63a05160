/*
 * Describes a document's title as text metadata: it reads and writes the title on an MTDocument
 * and supplies an input descriptor that limits entry to 255 characters. The descriptor's validator
 * runs a pattern query over the current workspace in the current language, removes the edited
 * document by UUID, and turns any remaining hits into a warning rather than a failure.
 */
package se.pelrabex.mt.documents.metadata;

import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import se.pelrabex.extensions.documents.InputDescriptor;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.extensions.documents.ValidationResult;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.mt.documents.MTDocumentSource;

public class TitleType extends AbstractMetaDataType<MetaData.TextValue> implements MetaDataType.TextMetaDataType {

  private static final ResourceBundle langBundle =
      ResourceBundle.getBundle("/DocumentStrings");

  public TitleType(MTDocumentSource documentSource) {
    super(documentSource, MetaData.TextValue.class, langBundle.getString("Title.title"));
  }

  @Override
  public String getID() {
    return "mt.title";
  }

  public MetaDataType.ColumnType getColumnType() {
    return MetaDataType.ColumnType.TITLE;
  }

  public Optional<InputDescriptor.TextDescriptor> getInputDescriptor() {
    // The document must carry an mt.uuid value; orElseThrow raises NoSuchElementException when it
    // is missing, so the validation call fails instead of returning a result.
    return Optional.of(InputDescriptor.text(this).maxLength(255).validator((value, document) -> {
      MetaData.TextValue metaData = value;
      String title = metaData.getData();
      // warn when other documents already use a matching title
      List<MTDocumentHeader> others =
          findTitleDuplicates(title, document.getMetaData("mt.uuid")
              .orElseThrow().getData());
      if (others.isEmpty()) {
        return ValidationResult.success();
      }
      return ValidationResult.warning(
          langBundle.getString("Title.duplicateWarning"));
    }).build());
  }

  @Override
  public MetaData.TextValue extract(MTDocument source) {
    return new MetaData.TextValue(this, source.getTitle());
  }

  @Override
  public void store(MTDocument source, MetaData.TextValue data) {
    source.setTitle(data.getData());
  }

  private List<MTDocumentHeader> findTitleDuplicates(String title,
                                                     Object uuid) {
    var store = getStore();
    return store.getCurrentWorkspace().createQuery()
        .documents()
        .selectAll()
        .withPattern(title, store.getCurrentLanguage(),
            true, true)
        .execute()
        .getHeaderIterator(MTDocumentHeader.class)
        .stream()
        .filter(doc -> !doc.getUUID().equals(uuid))
        .collect(Collectors.toList());
  }

}
