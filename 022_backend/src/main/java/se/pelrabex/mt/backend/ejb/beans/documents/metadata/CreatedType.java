/*
 * Exposes a document's creation time as a read-only date-time metadata value with ID "mt.created".
 * extract converts the entity's stored Instant into a LocalDateTime in the JVM's default time
 * zone, and the input descriptor shows it to the minute. Because isEditable returns false, store
 * ignores its input.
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

public class CreatedType extends AbstractMetaDataType<MetaData.DateTimeValue> implements MetaDataType.DateTimeMetaDataType {

    private static final ResourceBundle langBundle = ResourceBundle.getBundle("DocumentStrings");

    public CreatedType(MTDocumentSource documentSource) {
        super(documentSource, MetaData.DateTimeValue.class, langBundle.getString("Created.title"));
    }

    public Icon getIcon() {
        // A new icon object is built on each call from the icon: reference through URLS.createURL.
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

    public Optional<InputDescriptor.DateTimeDescriptor> getInputDescriptor() {
        // The pattern drops seconds, so two creation times within the same minute display the
        // same.
        return Optional.of(
                InputDescriptor.dateTime(this)
                        .formatter(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
                        .build());
    }

    @Override
    public MetaData.DateTimeValue extract(ExternalDocEntity source) {
        // The same Instant yields different local times on servers with different default zones. A
        // null creation time makes LocalDateTime.ofInstant throw NullPointerException.
        return new MetaData.DateTimeValue(this, LocalDateTime.ofInstant(source.getCreated(), ZoneId.systemDefault()));
    }

    @Override
    public void store(ExternalDocEntity source, MetaData.DateTimeValue data) {
        // nop
    }

}
