/*
 * Shows a document's responsible symbol as a field that appears as a list column. A document with
 * no responsible yields no value from extract, while a new document defaults to the type's null
 * symbol value. store writes the symbol back as given.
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

public class ResponsibleType extends AbstractMetaDataType<MetaData.MTSymbolValue> implements MetaDataType.MTSymbolMetaDataType {

    private static final ResourceBundle langBundle = ResourceBundle.getBundle("/DocumentStrings");

    public ResponsibleType(MTDocumentSource documentSource) {
        super(documentSource, MetaData.MTSymbolValue.class, langBundle.getString("Responsible.title"));
    }

    public Optional<InputDescriptor.MTSymbolDescriptor> getInputDescriptor() {
        return Optional.of(InputDescriptor.symbol(this).build());
    }

    @Override
    public synchronized void init() {
    }

    @Override
    public MetaData.MTSymbolValue getDefaultValue(Document doc) {
        return MetaData.MTSymbolValue.nullValue(this);
    }

    @Override
    public MetaData.MTSymbolValue extract(MTDocument source) {
        // Returning null lets createFromSource leave the field out rather than give it an empty
        // symbol.
        return source.getResponsible() == null ? null : new MetaData.MTSymbolValue(this, source.getResponsible());
    }

    @Override
    public void store(MTDocument source, MetaData.MTSymbolValue data) {
        source.setResponsible(data.getData());
    }

    @Override
    public String getID() {
        return "mt.responsible";
    }

    public boolean isListColumn() {
        return true;
    }

}
