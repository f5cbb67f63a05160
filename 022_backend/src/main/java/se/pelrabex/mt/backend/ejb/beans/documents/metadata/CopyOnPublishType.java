/*
 * Maps a document's copy-on-publish flag between the entity and a boolean metadata value under the
 * ID "mt.copyOnPublish". extract reads the entity flag and store writes it back, so a value that
 * is read and stored unchanged leaves the entity as it was. New documents start at false.
 */
package se.pelrabex.mt.backend.ejb.beans.documents.metadata;

import java.util.ResourceBundle;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.mt.backend.ejb.beans.documents.MTDocumentSource;
import se.pelrabex.mt.backend.web.db.entities.ExternalDocEntity;

public class CopyOnPublishType extends AbstractMetaDataType<MetaData.BooleanValue> implements MetaDataType.BooleanMetaDataType {

    /**
     * Titles come from the DocumentStrings bundle, which is loaded once per class; if the bundle
     * is missing, class initialization fails.
     */
    private static final ResourceBundle langBundle = ResourceBundle.getBundle("DocumentStrings");

    public CopyOnPublishType(MTDocumentSource documentSource) {
        super(documentSource, MetaData.BooleanValue.class, langBundle.getString("CopyOnPublish.title"));
    }

    @Override
    public MetaData.BooleanValue extract(ExternalDocEntity source) {
        return new MetaData.BooleanValue(this, source.isCopyOnPublish());
    }

    @Override
    public void store(ExternalDocEntity source, MetaData.BooleanValue data) {
        // A null value in the metadata is stored as false, so an empty input never leaves the
        // entity flag undecided.
        Boolean d = data.getData();
        source.setCopyOnPublish(d == null ? false : d.booleanValue());
    }

    /**
     * @return "mt.copyOnPublish"
     */
    @Override
    public String getID() {
        return "mt.copyOnPublish";
    }

    /**
     * This implementation ignores the Document and returns a BooleanValue object
     * and value set to FALSE.
     *
     * @param ignored ignored, may be null
     *
     * @return a new BooleanValue instance
     */
    @Override
    public MetaData.BooleanValue getDefaultValue(Document ignored) {
        return new MetaData.BooleanValue(this, Boolean.FALSE);
    }

    @Override
    public boolean isListColumn() {
        return false;
    }

}
