/*
 * Presents whether a document is translated into its source's language as a boolean metadata
 * value. Extract looks through the entity's per-language records for the record matching the
 * source's current language. A new document defaults to false. The input descriptor is a plain
 * boolean one built from this type.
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
import se.pelrabex.mt.backend.web.db.entities.ExternalDocLanguageEntity;

public class TranslatedType extends AbstractMetaDataType<MetaData.BooleanValue>
        implements MetaDataType.BooleanMetaDataType {

    private static final ResourceBundle langBundle = ResourceBundle.getBundle("DocumentStrings");

    public TranslatedType(MTDocumentSource documentSource) {
        super(documentSource, MetaData.BooleanValue.class, langBundle.getString("Translated.title"));
    }

    @Override
    public String getID() {
        return "mt.translated";
    }

    @SuppressWarnings("unchecked")
    @Override
    public Optional<InputDescriptor.BooleanDescriptor> getInputDescriptor() {
        // Only the type itself is given to the boolean builder, and no further options are set.
        return Optional.of(InputDescriptor.bool(this).build());
    }

    @Override
    public MetaData.BooleanValue getDefaultValue(Document doc) {
        // The document argument is ignored, so every default is false.
        return new MetaData.BooleanValue(this, false);
    }

    @Override
    public MetaData.BooleanValue extract(ExternalDocEntity source) {
        // Scans the entity's language rows for one whose language equals the source's language,
        // using the entity's equals. If no row matches, the result is false. For example, an
        // entity that has rows only for two other languages yields false, whatever their
        // translated flags are.
        return new MetaData.BooleanValue(this, source
                .getLanguages().stream()
                .filter(l -> l.getLanguageEntity().equals(getDocumentSource().getLanguage()))
                .findAny()
                .map(ExternalDocLanguageEntity::isTranslated)
                .orElse(false));
    }

    @Override
    public void store(ExternalDocEntity source, MetaData.BooleanValue data) {
        throw new RuntimeException("Not yet implemented");
    }

    @Override
    public boolean isEditable(Document doc) {
        throw new RuntimeException("Not yet implemented");
    }

}
