/*
 * Read-only date-time metadata showing when a document was last modified, with a calendar icon and
 * the LAST_MODIFIED list column. isEditable returns false whatever the user's rights, and store
 * does nothing, so this type never changes the stored time.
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

public class LastModifiedType extends AbstractMetaDataType<MetaData.DateTimeValue>
    implements MetaDataType.DateTimeMetaDataType {

  private static final ResourceBundle langBundle = ResourceBundle.getBundle("/DocumentStrings");

  public LastModifiedType(MTDocumentSource documentSource) {
    super(documentSource, MetaData.DateTimeValue.class, langBundle.getString("LastModified.title"));
  }

  @Override
  public Icon getIcon() {
    return new HiDpiIcon(URLS.createURL("icon:t16/calendar_clock.png"));
  }

  @Override
  public String getID() {
    return "mt.lastModified";
  }

  @Override
  public ColumnType getColumnType() {
    return ColumnType.LAST_MODIFIED;
  }

  @Override
  public boolean isEditable(Document doc) {
    return false;
  }

  @Override
  public Optional<InputDescriptor.DateTimeDescriptor> getInputDescriptor() {
    // Values are formatted as year-month-day with 24-hour hours and minutes, so seconds are not
    // displayed.
    return Optional.of(
        InputDescriptor.dateTime(this).formatter(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")).build());
  }

  @Override
  public MetaData.DateTimeValue extract(MTDocument source) {
    // The stored time is turned into an Instant and read in the JVM default zone, so machines in
    // different zones show different wall-clock values for the same document.
    return new MetaData.DateTimeValue(this,
        LocalDateTime.ofInstant(source.getLastModified().toInstant(), ZoneId.systemDefault()));
  }

  @Override
  public void store(MTDocument source, MetaData.DateTimeValue data) {}
}
