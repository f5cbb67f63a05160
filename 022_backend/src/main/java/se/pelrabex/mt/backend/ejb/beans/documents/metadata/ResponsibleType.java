/*
 * Exposes a document's responsible as a symbol value shown as a list column. The title is resolved
 * when the value is read, in the repository's default language. Documents without a responsible, a
 * repository or a default language get no value. Writing the value back is not supported.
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

public class ResponsibleType extends AbstractMetaDataType<MetaData.MTSymbolValue>
        implements MetaDataType.MTSymbolMetaDataType {

    private static final ResourceBundle langBundle = ResourceBundle.getBundle("DocumentStrings");

    /**
     * Creates a new responsible type.
     *
     * @param documentSource the document source for this meta data type.
     */
    public ResponsibleType(final MTDocumentSource documentSource) {
        super(documentSource, MetaData.MTSymbolValue.class,
                langBundle.getString("Responsible.title"));
    }

    public Optional<InputDescriptor.MTSymbolDescriptor> getInputDescriptor() {
        return Optional.of(InputDescriptor.symbol(this).
                build());
    }

    /**
     * No data needs loading for this type, so init does nothing.
     */
    @Override
    public synchronized void init() {
        // Not in use.
    }

    @Override
    public MetaData.MTSymbolValue getDefaultValue(final Document doc) {
        // A new document starts with the symbol's null value rather than a title.
        return MetaData.MTSymbolValue.nullValue(this);
    }

    @Override
    public MetaData.MTSymbolValue extract(final ExternalDocEntity source) {
        // Any missing link in the responsible, repository and default-language chain gives null,
        // which createFromSource drops. The supplier below therefore only runs when all three were
        // present at extraction.
        if (source.getResponsible() == null || source.getRepositoryEntity() == null
                || source.getRepositoryEntity().getDefaultLanguage() == null) {
            return null;
        } else {
            // The supplier reads the responsible and the language again on every call, so the
            // title follows the entity's state when it is shown, not when it was extracted.
            return new MetaData.MTSymbolValue(this,
                    () -> source.getResponsible().
                            getTitle(source.getRepositoryEntity().getDefaultLanguage()));
        }
    }

    @Override
    public void store(final ExternalDocEntity source, final MetaData.MTSymbolValue data) {
        throw new RuntimeException("Not yet implemented"); //TODO
    }

    @Override
    public String getID() {
        return "mt.responsible";
    }

    @Override
    public boolean isListColumn() {
        return true;
    }

}
