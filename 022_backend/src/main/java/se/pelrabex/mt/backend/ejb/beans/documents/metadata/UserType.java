/*
 * Shows a document's creator or last modifier as read-only text. A single flag decides which user
 * field of the entity is read, which label is shown and which id is returned. The public
 * constructor always builds the creator variant. The last-modifier variant can only be made
 * through the package-private constructor.
 */
package se.pelrabex.mt.backend.ejb.beans.documents.metadata;

import java.util.ResourceBundle;

import javax.swing.Icon;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.mt.backend.ejb.beans.documents.HiDpiIcon;
import se.pelrabex.mt.backend.ejb.beans.documents.MTDocumentSource;
import se.pelrabex.mt.backend.web.db.entities.ExternalDocEntity;
import se.pelrabex.mt.backend.web.db.entities.UserEntity;
import se.pelrabex.mt.tools.URLS;

public class UserType extends AbstractMetaDataType<MetaData.TextValue>
        implements MetaDataType.TextMetaDataType {

    private static final ResourceBundle langBundle = ResourceBundle.getBundle("DocumentStrings");

    /**
     * True selects the creator and false selects the last modifier. The flag is fixed at
     * construction, so the label, getID and extract always agree.
     */
    private final boolean createdBy;

    /**
     * Package-private, so only code in this package can create the last-modifier variant.
     */
    UserType(MTDocumentSource documentSource, boolean createdBy) {
        super(documentSource, MetaData.TextValue.class, createdBy ?
              langBundle.getString("CreatedBy.title") :
              langBundle.getString("LastModifiedBy.title"));
        this.createdBy = createdBy;
    }

    public UserType(MTDocumentSource documentSource) {
        this(documentSource, true);
    }

    @Override
    public MetaData.TextValue extract(ExternalDocEntity source) {
        if (createdBy) {
            UserEntity entity = source.getCreatedBy();
            // The text is the first name, a space, then the last name. Null name parts appear as
            // "null" through string concatenation, and a null user entity throws
            // NullPointerException.
            return new MetaData.TextValue(this, entity.getFirstName() + " " + entity.getLastName());
        }
        else {
            UserEntity entity = source.getLastModifiedBy();
            return new MetaData.TextValue(this, entity.getFirstName() + " " + entity.getLastName());
        }
    }

    @Override
    public boolean isEditable(Document doc) {
        // Never editable for any document, which matches the no-op store below.
        return false;
    }

    /**
     * Storing does nothing, so user names shown here never change the entity.
     */
    @Override
    public void store(ExternalDocEntity source, MetaData.TextValue data) {
        // no changes
    }

    @Override
    public String getID() {
        if (createdBy) {
            return "mt.createdBy";
        }
        return "mt.lastModifiedBy";
    }

    public Icon getIcon() {
        // Each call builds a new icon object from the icon:t16 URL.
        return new HiDpiIcon(URLS.createURL("icon:t16/user.png"));
    }

}
