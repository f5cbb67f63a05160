/*
 * Shows a document's prefix-locked flag as a boolean field with a false default, and copies it to
 * and from the MTDocument unchanged. PrefixType reads the same flag from the source and refuses
 * edits to the prefix while it is set. MTMetaData registers this type only for users with the
 * LOCK_PREFIX privilege.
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

public class PrefixLockType extends AbstractMetaDataType<MetaData.BooleanValue> implements MetaDataType.BooleanMetaDataType {

    private static final ResourceBundle langBundle = ResourceBundle.getBundle("/DocumentStrings");

    public PrefixLockType(MTDocumentSource documentSource) {
        super(documentSource, MetaData.BooleanValue.class, langBundle.getString("PrefixLock.title"));
    }

    @Override
    public String getID() {
        return "mt.prefixLock";
    }

    public Optional<InputDescriptor.BooleanDescriptor> getInputDescriptor() {
        return Optional.of(InputDescriptor.bool(this).build());
    }

    @Override
    public MetaData.BooleanValue getDefaultValue(Document doc) {
        return new MetaData.BooleanValue(this, false);
    }

    @Override
    public MetaData.BooleanValue extract(MTDocument source) {
        // extract always returns a value, so every document that has this type gets the field,
        // even one whose flag was never stored.
        return new MetaData.BooleanValue(this, source.isPrefixLocked());
    }

    @Override
    public void store(MTDocument source, MetaData.BooleanValue data) {
        source.setPrefixLocked(data.getData());
    }

}
