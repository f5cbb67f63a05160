/*
 * Imports publish profiles, which are matched by title rather than by UUID and saved one at a time
 * rather than in bulk. New profiles are created in the current repository from the element's type
 * and title attributes and then filled by the XML reader; stored ones are looked up among the
 * workspace's publish profiles by title. Profiles carry no last-modified date here, so the current
 * time is reported and set requests are ignored.
 */
package se.pelrabex.mt.imp;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import javax.xml.stream.XMLEventReader;

import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.store.MTBulkOperations;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.query.MTQueryResult;
import se.pelrabex.extensions.xml.ElementInfo;

public class PublishProfileImporter extends EntityImporter<MutablePublishProfile> {

    public PublishProfileImporter(MTImporter importer, ImportCallback callback) {
        super(importer, callback);
    }

    @Override
    public String getEntityKey(ElementInfo elementInfo) {
        // The key of an XML element is its title attribute and the key of a stored profile is its
        // title, so the two are matched by title.
        return elementInfo.getAttribute("title");
    }

    @Override
    public boolean isUpdateExistingPossible() {
        return getImporter().getImportType() == MTImporter.ImportType.OVERWRITE_ALWAYS;
    }

    @Override
    public boolean isBulkSaveable() {
        // Returns false; saveEntity throws, so profiles are written through saveSingleEntity and
        // updateSingleEntity.
        return false;
    }

    @Override
    public Class<MutablePublishProfile> getEntityType() {
        return MutablePublishProfile.class;
    }

    @Override
    public String getEntityKey(MutablePublishProfile entity) {
        return entity.getTitle();
    }

    @Override
    public Object getEntityID(MutablePublishProfile entity) {
        return entity.getID();
    }

    @Override
    public Date getLastModifiedDate(MutablePublishProfile entity) {
        return new Date();
    }

    @Override
    public void setLastModifiedDate(MutablePublishProfile entity,
                                    Date date) {
    }

    @Override
    public boolean canWrite(MutablePublishProfile entity) {
        return true;
    }

    @Override
    public MTIterator<MutablePublishProfile> fetchBatch(List<String> titles) throws Exception {
        MTQueryResult result = getImporter().getStore().getCurrentWorkspace().createQuery().publishProfiles().selectByTitles(titles).execute();

        return result.getIterator(MutablePublishProfile.class);
    }

    @Override
    public MutablePublishProfile createNewEntity(XMLEventReader reader,
                                        ElementInfo info) throws Exception {
        String type = info.getAttribute("type");
        String title = info.getAttribute("title");
        MutablePublishProfile entity = getImporter().getStore().getCurrentRepository().createPublishProfile(type);
        // The title is set before the XML body is read, so a title written by the reader would
        // replace it.
        entity.setTitle(title);
        getImporter().getXMLReader().readEntity(reader,
                                                MutablePublishProfile.class,
                                                entity);
        return entity;
    }

    @Override
    public void saveEntity(MutablePublishProfile entity, MTBulkOperations ops) {
        throw new UnsupportedOperationException("Bulk save of publish profiles not supported.");
    }

    @Override
    public void saveSingleEntity(MutablePublishProfile entity) {
        try {
            entity.save();
        }
        catch (IOException ex) {
            // The IOException is rethrown unchecked with the original as its cause.
            throw new RuntimeException(ex);
        }
    }

    @Override
    void updateSingleEntity(MutablePublishProfile existingEntity,
                            MutablePublishProfile newEntity) {
        try {
            // The new profile is saved before the existing one is removed, so if saving fails the
            // existing profile stays in place.
            newEntity.save();
            existingEntity.remove();
        }
        catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }
}
