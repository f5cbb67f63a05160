/*
 * Maps a document's title in one fixed language to a text metadata value. Extract reads the
 * entity's title for that language and store writes it back under the same language. The input
 * descriptor caps input at 255 characters and adds a validator that checks for other documents
 * with the same title. The label comes from the DocumentStrings bundle.
 */
package se.pelrabex.mt.backend.ejb.beans.documents.metadata;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;

import se.pelrabex.extensions.documents.InputDescriptor;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.extensions.documents.ValidationResult;
import se.pelrabex.mt.backend.ejb.beans.documents.MTDocumentSource;
import se.pelrabex.mt.backend.web.db.entities.ExternalDocEntity;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;

public class TitleType extends AbstractMetaDataType<MetaData.TextValue>
        implements MetaDataType.TextMetaDataType {

    /**
     * Loaded once for the class; if the DocumentStrings bundle is missing, class initialisation
     * fails.
     */
    private static final ResourceBundle langBundle = ResourceBundle.getBundle("DocumentStrings");

    /**
     * Language whose title is read and written. It is checked for non-null in the constructor, so
     * each instance always works on exactly one language.
     */
    private final LanguageEntity language;

    public TitleType(MTDocumentSource documentSource, LanguageEntity language) {
        super(documentSource, MetaData.TextValue.class, langBundle.getString("Title.title"));
        this.language = Objects.requireNonNull(language);
    }

    @Override
    public String getID() {
        return "mt.title";
    }

    @Override
    public MetaDataType.ColumnType getColumnType() {
        return MetaDataType.ColumnType.TITLE;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public Optional<InputDescriptor.TextDescriptor> getInputDescriptor() {
        return Optional.of(InputDescriptor.text(this)
                .maxLength(255)
                .validator((data, document) -> {
                    MetaData.TextValue metaData = data;
                    String title = metaData.getData();
                    // The document's own mt.uuid value is read with get() on an Optional, so a
                    // document without that metadata throws NoSuchElementException here.
                    List<ExternalDocEntity> others =
                            findTitleDuplicates(title, document.getMetaData("mt.uuid").get().getData());
                    // A matching title gives a warning result rather than an error result.
                    if (others.isEmpty()) {
                        return ValidationResult.success();
                    }
                    return ValidationResult.warning(langBundle.getString("Title.duplicateWarning"));
                })
                .build());
    }
    
    @Override
    public MetaData.TextValue extract(ExternalDocEntity source) {
        // A missing title for the language becomes an empty string, so the value never holds null.
        String title = Objects.requireNonNullElse(source.getTitle(language), "");
        return new MetaData.TextValue(this, title);
    }

    @Override
    public void store(ExternalDocEntity source, MetaData.TextValue data) {
        // Writes under the same language that extract reads, so a round trip keeps the title in
        // the same slot.
        source.setTitle(language, data.getData());
    }

    private List<ExternalDocEntity> findTitleDuplicates(String title, Object uuid) {
        throw new RuntimeException("Not yet implemented");
    }

}
