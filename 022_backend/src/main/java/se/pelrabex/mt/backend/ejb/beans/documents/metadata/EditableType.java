/*
 * Holds the HTML body of a managed document for one language, as metadata with ID
 * "mt.editableDocument". extract only accepts documents whose source is MANAGED. store marks the
 * entity MANAGED before writing the HTML, so a stored value can be read back later. init reads
 * whether fonts may be edited, which decides how the input descriptor is built.
 */
package se.pelrabex.mt.backend.ejb.beans.documents.metadata;

import java.util.Optional;
import java.util.ResourceBundle;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.InputDescriptor;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.mt.backend.ejb.beans.documents.MTDocumentSource;
import se.pelrabex.mt.backend.web.db.InternalDocumentSource;
import se.pelrabex.mt.backend.web.db.entities.ExternalDocEntity;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;

public class EditableType extends AbstractMetaDataType<MetaData.HtmlValue> implements MetaDataType.HtmlMetaDataType {

    private static final ResourceBundle langBundle = ResourceBundle.getBundle("DocumentStrings");

    /**
     * Stays true until init copies the document source's setting.
     */
    private boolean fontEditable = true;

    private final LanguageEntity language;

    public EditableType(MTDocumentSource documentSource, LanguageEntity language) {
        super(documentSource, MetaData.HtmlValue.class, langBundle.getString("Managed.title"));
        this.language = language;
    }

    @Override
    public void init() {
        this.fontEditable = getDocumentSource().isDocumentFontsEditable();
    }

    @Override
    public MetaData.HtmlValue extract(ExternalDocEntity source) {
        // For any other document source the call fails with IllegalArgumentException rather than
        // returning data.
        if (source.getDocumentSource().equals(InternalDocumentSource.MANAGED)) {
            return new MetaData.HtmlValue(this, source.getXMLData(language));
        } else {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public void store(ExternalDocEntity source, MetaData.HtmlValue data) {
        // Setting the source first turns the document into a managed one, which extract then
        // accepts. The HTML is then stored for this type's language only.
        source.setDocumentSource(InternalDocumentSource.MANAGED);
        source.setXMLData(language, data.getData());
    }

    @Override
    public String getID() {
        return "mt.editableDocument";
    }

    @Override
    public MetaData.HtmlValue getDefaultValue(Document doc) {
        return new MetaData.HtmlValue(this, "<html></html>");
    }

    public Optional<InputDescriptor.HtmlDescriptor> getInputDescriptor() {
        InputDescriptor.HtmlInputBuilder builder = InputDescriptor.html(this);
        if (fontEditable) {
            builder = builder.fontEditable();
        }
        // Full size applies whether or not font editing was enabled.
        builder = builder.setFullSize();
        return Optional.of(builder.build());
    }

    @Override
    public boolean isListColumn() {
        return false;
    }

}
