/*
 * Defines the five metadata types the example source exposes. The abstract base stores the owning
 * source and a display title. Each nested subclass fixes the framework interface, value class,
 * stable id string and column type it reports. The type, created and modified classes also
 * describe how values are entered. The constructor is private, so only these nested classes can
 * extend the base.
 */
package se.pelrabex.mt.backend.ejb.beans.documents.exampledocumentsource;

import java.time.format.DateTimeFormatter;
import java.util.Optional;

import javax.swing.ImageIcon;

import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.documents.InputDescriptor;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.mt.tools.URLS;

public abstract class ExampleMetaData<T extends MetaData<?>> implements MetaDataType<T> {

  private final ExampleDocumentSource source;
  private final String title;

  /**
   * Source and title are fixed at construction; each subclass passes its own literal title.
   */
  private ExampleMetaData(ExampleDocumentSource source, String title) {
    this.source = source;
    this.title = title;
  }

  @Override
  public DocumentSource getDocumentSource() {
    return source;
  }

  @Override
  public String getTitle() {
    return title;
  }

  /**
   * Plain text title shown in the title column, read from the document's title field.
   */
  public static class TitleData extends ExampleMetaData<MetaData.TextValue> implements MetaDataType.TextMetaDataType {

    public TitleData(ExampleDocumentSource source) {
      super(source, "Title");
    }

    @Override
    public String getID() {
      return "test-source.title";
    }

    @Override
    public Class<MetaData.TextValue> getDataType() {
      return MetaData.TextValue.class;
    }

    @Override
    public ColumnType getColumnType() {
      return ColumnType.TITLE;
    }
  }

  /**
   * Value is an option list, which meta() fills with the document's single type string.
   */
  public static class TypeData extends ExampleMetaData<MetaData.OptionsValue> implements MetaDataType.OptionsMetaDataType {

    public TypeData(ExampleDocumentSource source) {
      super(source, "Type");
    }

    @Override
    public String getID() {
      return "test-source.type";
    }

    @Override
    public Class<MetaData.OptionsValue> getDataType() {
      return MetaData.OptionsValue.class;
    }

    @Override
    public ColumnType getColumnType() {
      return ColumnType.DOCUMENT_TYPES;
    }

    /**
     * The editor allows one choice between two keys, "text" and "html", each with a label and a
     * 24-pixel icon.
     */
    public Optional<InputDescriptor.OptionsDescriptor> getInputDescriptor() {
      return Optional.of(InputDescriptor.options(this)
              .singleSelection()
              .option("text", "Text", new ImageIcon(URLS.createURL("icon:t24/document_empty.png")))
              .option("html", "HTML", new ImageIcon(URLS.createURL("icon:t24/folder.png")))
              .build());
    }
  }

  /**
   * Image value built from the document's icon text through URLS.createURL. It reports the same
   * column type as TitleData.
   */
  public static class IconData extends ExampleMetaData<MetaData.ImageValue> implements MetaDataType.ImageMetaDataType {

    public IconData(ExampleDocumentSource source) {
      super(source, "Icon");
    }

    @Override
    public String getID() {
      return "test-source.icon";
    }

    @Override
    public Class<MetaData.ImageValue> getDataType() {
      return MetaData.ImageValue.class;
    }

    @Override
    public ColumnType getColumnType() {
      return ColumnType.TITLE;
    }
  }

  /**
   * Creation time, filled from the document's created field after it is converted to a local
   * date-time.
   */
  public static class CreatedData extends ExampleMetaData<MetaData.DateTimeValue> implements MetaDataType.DateTimeMetaDataType {

    public CreatedData(ExampleDocumentSource source) {
      super(source, "Created");
    }

    @Override
    public String getID() {
      return "test-source.created";
    }

    @Override
    public Class<MetaData.DateTimeValue> getDataType() {
      return MetaData.DateTimeValue.class;
    }

    /**
     * Dates are edited and shown as year-month-day with 24-hour hours and minutes, without seconds
     * or zone.
     */
    public Optional<InputDescriptor.DateTimeDescriptor> getInputDescriptor() {
      return Optional.of(InputDescriptor.dateTime(this)
              .formatter(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
              .build());
    }

    @Override
    public ColumnType getColumnType() {
      return ColumnType.CREATED;
    }
  }

  /**
   * Same shape as CreatedData, but reports the last-modified column and the title "Last modified".
   */
  public static class ModifiedData extends ExampleMetaData<MetaData.DateTimeValue> implements MetaDataType.DateTimeMetaDataType {

    public ModifiedData(ExampleDocumentSource source) {
      super(source, "Last modified");
    }

    @Override
    public String getID() {
      return "test-source.modified";
    }

    @Override
    public Class<MetaData.DateTimeValue> getDataType() {
      return MetaData.DateTimeValue.class;
    }

    public Optional<InputDescriptor.DateTimeDescriptor> getInputDescriptor() {
      return Optional.of(InputDescriptor.dateTime(this)
              .formatter(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
              .build());
    }

    @Override
    public ColumnType getColumnType() {
      return ColumnType.LAST_MODIFIED;
    }
  }
}
