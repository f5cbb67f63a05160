/*
 * Boolean meta data mirroring the external document's prefix-lock flag, defaulting to unlocked.
 * PrefixType reads the same flag to make the prefix read-only. MTMetaData registers this type only
 * when the source has prefix locking enabled.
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

public class PrefixLockType extends AbstractMetaDataType<MetaData.BooleanValue>
        implements MetaDataType.BooleanMetaDataType {

    private static final ResourceBundle langBundle = ResourceBundle.getBundle("DocumentStrings");

    /**
     * Creates a new prefix lock type.
     *
     * @param documentSource the document source for this meta data type.
     */
    public PrefixLockType(final MTDocumentSource documentSource) {
        super(documentSource, MetaData.BooleanValue.class,
                langBundle.getString("PrefixLock.title"));
    }

    @Override
    public String getID() {
        return "mt.prefixLock";
    }

    /**
     * A plain boolean input with no validator and no connected types.
     */
    public Optional<InputDescriptor.BooleanDescriptor> getInputDescriptor() {
        return Optional.of(
                InputDescriptor.bool(this).
                build());
    }

    @Override
    public MetaData.BooleanValue getDefaultValue(final Document doc) {
        return new MetaData.BooleanValue(this, false);
    }

    @Override
    public MetaData.BooleanValue extract(final ExternalDocEntity source) {
        // Always yields a value, so every document gets a lock entry, unlike types whose extract
        // can return null.
        return new MetaData.BooleanValue(this, source.isPrefixLocked());
    }

    @Override
    public void store(final ExternalDocEntity source, final MetaData.BooleanValue data) {
        // Writes the value straight to the entity flag that PrefixType.isEditable checks.
        source.setPrefixLocked(data.getData());
    }

}
