/*
 * Shows a document's prefix as a text field of at most 20 characters. A missing prefix is read as
 * empty, and the given text is stored as it is. The validator rejects a non-blank prefix that
 * another document in the current repository already uses, and isEditable blocks edits while the
 * source document is prefix-locked.
 */
package se.pelrabex.mt.documents.metadata;

import java.util.Optional;
import java.util.ResourceBundle;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.InputDescriptor;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.extensions.documents.ValidationResult;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.mt.documents.MTDocumentSource;

public class PrefixType extends AbstractMetaDataType<MetaData.TextValue> implements MetaDataType.TextMetaDataType {

    private static final ResourceBundle langBundle = ResourceBundle.getBundle("/DocumentStrings");

    public PrefixType(MTDocumentSource documentSource) {
        super(documentSource, MetaData.TextValue.class, langBundle.getString("Prefix.title"));
    }

    @Override
    public String getID() {
        return "mt.prefix";
    }

    public Optional<InputDescriptor.TextDescriptor> getInputDescriptor() {
        return Optional.of(InputDescriptor.text(this)
                .maxLength(20)
                .validator((data, document) -> {
                    String prefix = data.getData();
                    // Blank prefixes, empty or whitespace only, skip the lookup, so any number of
                    // documents may have none. A document that finds its own prefix passes because
                    // UUIDs are compared; for example, re-saving ABC on the document that already
                    // owns ABC succeeds.
                    if (!prefix.isBlank()) {
                        MTDocument otherDoc = getStore().getCurrentRepository().findDocumentByPrefix(prefix);
                        if (otherDoc != null && !otherDoc.getUUID().equals(getSource(document).getUUID())) {
                            return ValidationResult.error(langBundle.getString("Prefix.prefixInUse"));
                        }
                    }
                    return ValidationResult.success();
                })
                .build());
    }

    @Override
    public MetaData.TextValue getDefaultValue(Document doc) {
        return new MetaData.TextValue(this, "");
    }

    @Override
    public MetaData.TextValue extract(MTDocument source) {
        // A null prefix becomes empty, so the validator's isBlank call and the UI never see null.
        if (source.getPrefix() == null) {
            return new MetaData.TextValue(this, "");
        }
        return new MetaData.TextValue(this, source.getPrefix());
    }

    @Override
    public void store(MTDocument source, MetaData.TextValue data) {
        source.setPrefix(data.getData());
    }

    @Override
    public boolean isEditable(Document doc) {
        // The lock is checked only after the base rule allows editing.
        if (!super.isEditable(doc)) return false;
        return !getSource(doc).isPrefixLocked();
    }

}
