/*
 * Carries the MTDocument itself as a hidden value under mt.source, which is how
 * MTMetaData.getSource finds a document's store object.
 */
package se.pelrabex.mt.documents.metadata;

import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.mt.documents.MTDocumentSource;

public class SourceType extends AbstractMetaDataType<MetaData.HiddenValue> implements MetaDataType.HiddenMetaDataType {

    public static final String ID = "mt.source";

    public SourceType(MTDocumentSource documentSource) {
        super(documentSource, MetaData.HiddenValue.class, "mt-doc");
    }

    @Override
    public String getID() {
        return ID;
    }

    @Override
    public MetaData.HiddenValue extract(MTDocument source) {
        return new MetaData.HiddenValue(this, source);
    }

    /**
     * The value is the same MTDocument that updateSource writes into, so there is nothing to copy
     * back.
     */
    @Override
    public void store(MTDocument source, MetaData.HiddenValue data) {
        //ignored
    }
}
