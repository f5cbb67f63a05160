/*
 * Text meta data holding a document's prefix, at most 20 characters, which must not be used by any
 * other document. The validator looks up the entered prefix in the document source and reports an
 * error when a different document holds it. A missing prefix reads as empty text. The field
 * becomes read-only once the document's prefix-lock flag is set.
 */
package se.pelrabex.mt.backend.ejb.beans.documents.metadata;

import java.util.Optional;
import java.util.ResourceBundle;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.InputDescriptor;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.extensions.documents.ValidationResult;
import se.pelrabex.mt.backend.ejb.beans.documents.MTDocumentSource;
import se.pelrabex.mt.backend.web.db.entities.ExternalDocEntity;

public class PrefixType extends AbstractMetaDataType<MetaData.TextValue>
        implements MetaDataType.TextMetaDataType {

    private static final ResourceBundle langBundle = ResourceBundle.getBundle("DocumentStrings");

    /**
     * Creates a new prefix type.
     *
     * @param documentSource the document source for this meta data type.
     */
    public PrefixType(final MTDocumentSource documentSource) {
        super(documentSource, MetaData.TextValue.class,
                langBundle.getString("Prefix.title"));
    }

    @Override
    public String getID() {
        return "mt.prefix";
    }

    public Optional<InputDescriptor.TextDescriptor> getInputDescriptor() {
        return Optional.of(InputDescriptor.text(this).
                maxLength(20).
                validator((data, document)
                        -> {
                    final MetaData.TextValue metaData = data;
                    final String prefix = metaData.getData();
                    // Blank prefixes skip the lookup, so any number of documents may have an empty
                    // prefix.
                    if (!prefix.isBlank()) {
                        final ExternalDocEntity otherDoc = getDocumentSource().
                                findDocumentByPrefix(prefix);
                        // A match with the same UUID is the document being edited, so keeping its
                        // own prefix passes. If X holds "AB", editing X with "AB" succeeds, while
                        // Y entering "AB" gets the in-use error.
                        if (otherDoc != null
                                && !otherDoc.getUuid().equals(getSource(document).getUuid())) {
                            return ValidationResult.error(
                                    langBundle.getString("Prefix.prefixInUse"));
                        }
                    }
                    return ValidationResult.success();
                }).
                build());
    }

    @Override
    public MetaData.TextValue getDefaultValue(final Document doc) {
        return new MetaData.TextValue(this, "");
    }

    @Override
    public MetaData.TextValue extract(final ExternalDocEntity source) {
        // A null prefix becomes empty text, so the validator's isBlank check never receives null.
        if (source.getPrefix() == null) {
            return new MetaData.TextValue(this, "");
        }
        return new MetaData.TextValue(this, source.getPrefix());
    }

    @Override
    public void store(final ExternalDocEntity source, final MetaData.TextValue data) {
        source.setPrefix(data.getData());
    }

    @Override
    public boolean isEditable(final Document doc) {
        // The lock is checked only when the base rules already allow editing; a locked prefix is
        // read-only even then.
        if (!super.isEditable(doc)) {
            return false;
        }

        // Check if the data is locked.
        return !getSource(doc).isPrefixLocked();
    }

}
