/*
 * Read-only date-time metadata showing when a document was created, with a calendar icon and the
 * CREATED list column. Editing is turned off whatever the user's rights, and store ignores its
 * input, so this type can only read the creation time.
 */
package se.pelrabex.mt.documents.metadata;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Optional;
import java.util.ResourceBundle;

import javax.swing.Icon;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.InputDescriptor;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.mt.documents.MTDocumentSource;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class CreatedType extends AbstractMetaDataType<MetaData.DateTimeValue>
    implements MetaDataType.DateTimeMetaDataType {

  private static final ResourceBundle langBundle = ResourceBundle.getBundle("/DocumentStrings");

  public CreatedType(MTDocumentSource documentSource) {
    super(documentSource, MetaData.DateTimeValue.class, langBundle.getString("Created.title"));
  }

  @Override
  public Icon getIcon() {
    return new HiDpiIcon(URLS.createURL("icon:t16/calendar_clock.png"));
  }

  @Override
  public String getID() {
    return "mt.created";
  }

  @Override
  public ColumnType getColumnType() {
    return ColumnType.CREATED;
  }

  @Override
  public boolean isEditable(Document doc) {
    return false;
  }

  @Override
  public Optional<InputDescriptor.DateTimeDescriptor> getInputDescriptor() {
    // The display pattern gives year-month-day followed by 24-hour hours and minutes, so seconds
    // are not shown.
    return Optional.of(
        InputDescriptor.dateTime(this).formatter(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")).build());
  }

  @Override
  public MetaData.DateTimeValue extract(MTDocument source) {
    // The stored creation time is turned into an Instant and then into a local date-time in the
    // JVM default zone, so the value shown depends on the machine's zone setting.
    return new MetaData.DateTimeValue(this,
        LocalDateTime.ofInstant(source.getCreated().toInstant(), ZoneId.systemDefault()));
  }

  @Override
  public void store(MTDocument source, MetaData.DateTimeValue data) {}
}
