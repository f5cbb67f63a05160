/*
 * HTML metadata for a document's managed content. store marks the content source as MANAGED and
 * saves the HTML, and extract reads it back only from managed documents. init copies the
 * repository setting for font editing, which the input descriptor applies to a full-size HTML
 * editor.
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

public class EditableType extends AbstractMetaDataType<MetaData.HtmlValue>
    implements MetaDataType.HtmlMetaDataType {

  private static final ResourceBundle langBundle = ResourceBundle.getBundle("/DocumentStrings");

  /**
   * This stays true until init reads the configuration, so a descriptor built before init allows
   * font editing.
   */
  private boolean fontEditable = true;

  public EditableType(MTDocumentSource documentSource) {
    super(documentSource, MetaData.HtmlValue.class, langBundle.getString("Managed.title"));
  }

  @Override
  public void init() {
    fontEditable = getConfiguration().isDocumentFontsEditable();
  }

  public MetaData.HtmlValue extract(MTDocument source) {
    // Any other content source raises IllegalArgumentException instead of returning a value.
    if (source.getContentSource().equals("MANAGED"))
      return new MetaData.HtmlValue(this, source.getContent());
    else
      throw new IllegalArgumentException();
  }

  public void store(MTDocument source, MetaData.HtmlValue data) {
    // The source is set to MANAGED before the content is written, so a later extract on this
    // document accepts it.
    source.setContentSource("MANAGED");
    source.setContent(data.getData());
  }

  @Override
  public String getID() {
    return "mt.editableDocument";
  }

  @Override
  public MetaData.HtmlValue getDefaultValue(Document doc) {
    return new MetaData.HtmlValue(this, "<html></html>");
  }

  @Override
  public Optional<InputDescriptor.HtmlDescriptor> getInputDescriptor() {
    InputDescriptor.HtmlInputBuilder builder = InputDescriptor.html(this);
    if (fontEditable)
      builder = builder.fontEditable();

    builder = builder.setFullSize();
    return Optional.of(builder.build());
  }

  @Override
  public boolean isListColumn() {
    return false;
  }
}
