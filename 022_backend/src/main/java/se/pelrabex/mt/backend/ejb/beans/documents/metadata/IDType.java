/*
 * Exposes a document's UUID as a read-only text metadata value with ID "mt.uuid". isEditable
 * returns false and store discards its input, so the value can only come from the entity. It is
 * shown as a labeled text input and kept out of list columns.
 */
package se.pelrabex.mt.backend.ejb.beans.documents.metadata;

import java.util.Optional;
import java.util.ResourceBundle;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.InputDescriptor;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.mt.backend.ejb.beans.documents.MTDocumentSource;
import se.pelrabex.mt.backend.web.db.entities.ExternalDocEntity;

public class IDType extends AbstractMetaDataType<MetaData.TextValue> implements MetaDataType.TextMetaDataType {

    private static final ResourceBundle langBundle = ResourceBundle.getBundle("DocumentStrings");

    public IDType(MTDocumentSource documentSource) {
        super(documentSource, MetaData.TextValue.class, langBundle.getString("UUID.title"));
    }

    @Override
    public MetaData.TextValue extract(ExternalDocEntity source) {
        // The entity's UUID is passed through unchanged, with no formatting.
        return new MetaData.TextValue(this, source.getUuid());
    }

    @Override
    public void store(ExternalDocEntity source, MetaData.TextValue data) {
        // this is read only, no value can be set
    }

    @Override
    public String getID() {
        return "mt.uuid";
    }

    @Override
    public boolean isEditable(Document doc) {
        return false;
    }

    @Override
    public boolean isListColumn() {
        return false;
    }

    public Optional<InputDescriptor.TextDescriptor> getInputDescriptor() {
        return Optional.of(InputDescriptor.text(this).labeled(true).build());
    }

}
