/*
 * Exposes the backing ExternalDocEntity itself as a hidden metadata value of a document, under the
 * id held in ID.
 */
package se.pelrabex.mt.backend.ejb.beans.documents.metadata;

import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.mt.backend.ejb.beans.documents.MTDocumentSource;
import se.pelrabex.mt.backend.web.db.entities.ExternalDocEntity;

public class SourceType extends AbstractMetaDataType<MetaData.HiddenValue> implements MetaDataType.HiddenMetaDataType {

    public static final String ID = "mt.source";

    public SourceType(MTDocumentSource documentSource) {
        // Unlike the other types, the third argument is a fixed string, not a text looked up in a
        // resource bundle.
        super(documentSource, MetaData.HiddenValue.class, "mt-doc");
    }

    @Override
    public String getID() {
        return ID;
    }

    @Override
    public MetaData.HiddenValue extract(ExternalDocEntity source) {
        // The value wraps the entity object itself, not a field read from it.
        return new MetaData.HiddenValue(this, source);
    }

    /**
     * Storing does nothing, so edits to this value never reach the entity.
     */
    @Override
    public void store(ExternalDocEntity source, MetaData.HiddenValue data) {
        // no changes
    }

}
