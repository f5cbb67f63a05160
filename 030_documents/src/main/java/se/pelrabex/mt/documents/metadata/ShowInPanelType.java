/*
 * Shows a document's show-in-panel flag as a boolean field with a false default. The field is not
 * a list column. It is copied to and from the MTDocument.
 */
package se.pelrabex.mt.documents.metadata;

import java.util.ResourceBundle;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.mt.documents.MTDocumentSource;

public class ShowInPanelType extends AbstractMetaDataType<MetaData.BooleanValue> implements MetaDataType.BooleanMetaDataType {

    private static final ResourceBundle langBundle = ResourceBundle.getBundle("/DocumentStrings");

    public ShowInPanelType(MTDocumentSource documentSource) {
        super(documentSource, MetaData.BooleanValue.class, langBundle.getString("ShowInPanel.title"));
    }

    @Override
    public MetaData.BooleanValue extract(MTDocument source) {
        return new MetaData.BooleanValue(this, source.isShowInPanel());
    }

    @Override
    public void store(MTDocument source, MetaData.BooleanValue data) {
        Boolean d = data.getData();
        // A null value is stored as false, so a cleared value means the document is not shown in
        // the panel.
        source.setShowInPanel(d == null ? false : d);
    }

    @Override
    public String getID() {
        return "mt.showInPanel";
    }

    @Override
    public MetaData.BooleanValue getDefaultValue(Document doc) {
        return new MetaData.BooleanValue(this, false);
    }

    public boolean isListColumn() {
        return false;
    }
}
