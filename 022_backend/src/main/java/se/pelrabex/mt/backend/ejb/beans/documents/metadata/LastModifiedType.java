/*
 * Exposes a document's last-modified time as a read-only date-time metadata value with ID
 * "mt.lastModified". extract converts the entity's Instant to a LocalDateTime in the JVM default
 * time zone, and the descriptor shows it to the minute. store ignores its input because isEditable
 * returns false.
 */
package se.pelrabex.mt.backend.ejb.beans.documents.metadata;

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
import se.pelrabex.mt.backend.ejb.beans.documents.HiDpiIcon;
import se.pelrabex.mt.backend.ejb.beans.documents.MTDocumentSource;
import se.pelrabex.mt.backend.web.db.entities.ExternalDocEntity;
import se.pelrabex.mt.tools.URLS;

public class LastModifiedType extends AbstractMetaDataType<MetaData.DateTimeValue> implements MetaDataType.DateTimeMetaDataType {

    private static final ResourceBundle langBundle = ResourceBundle.getBundle("DocumentStrings");

    public LastModifiedType(MTDocumentSource documentSource) {
        super(documentSource, MetaData.DateTimeValue.class, langBundle.getString("LastModified.title"));
    }

    public Icon getIcon() {
        // A new icon object is created on each call.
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

    public Optional<InputDescriptor.DateTimeDescriptor> getInputDescriptor() {
        // Seconds are not shown, so changes made within one minute display the same time.
        return Optional.of(
                InputDescriptor.dateTime(this)
                        .formatter(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
                        .build());
    }

    @Override
    public MetaData.DateTimeValue extract(ExternalDocEntity source) {
        // The local time depends on the server's default zone. A null modification time makes
        // ofInstant throw NullPointerException.
        return new MetaData.DateTimeValue(this, LocalDateTime.ofInstant(source.getLastModified(), ZoneId.systemDefault()));
    }

    @Override
    public void store(ExternalDocEntity source, MetaData.DateTimeValue data) {
        // nop
    }

}
