/*
 * Boolean meta data mirroring the external document's show-in-panel flag. It defaults to false,
 * treats a null value as false when stored, and is not a list column.
 */
package se.pelrabex.mt.backend.ejb.beans.documents.metadata;

import java.util.ResourceBundle;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.mt.backend.ejb.beans.documents.MTDocumentSource;
import se.pelrabex.mt.backend.web.db.entities.ExternalDocEntity;

/**
 * The "show in panel" meta data type.
 */
public class ShowInPanelType extends AbstractMetaDataType<MetaData.BooleanValue>
        implements MetaDataType.BooleanMetaDataType {

    private static final ResourceBundle langBundle = ResourceBundle.getBundle("DocumentStrings");

    /**
     * Creates a new "show in panel" type.
     *
     * @param documentSource the document source for this meta data type.
     */
    public ShowInPanelType(final MTDocumentSource documentSource) {
        super(documentSource, MetaData.BooleanValue.class,
                langBundle.getString("ShowInPanel.title"));
    }

    @Override
    public MetaData.BooleanValue extract(final ExternalDocEntity source) {
        return new MetaData.BooleanValue(this, source.isShowInPanel());
    }

    @Override
    public void store(final ExternalDocEntity source, final MetaData.BooleanValue data) {
        final Boolean d = data.getData();
        // A null value is stored as false, so the entity flag always gets a definite value.
        source.setShowInPanel(d == null ? false : d);
    }

    @Override
    public String getID() {
        return "mt.showInPanel";
    }

    @Override
    public MetaData.BooleanValue getDefaultValue(final Document doc) {
        return new MetaData.BooleanValue(this, Boolean.FALSE);
    }

    @Override
    public boolean isListColumn() {
        // Reports that this type is not a list column, unlike ResponsibleType.
        return false;
    }

}
