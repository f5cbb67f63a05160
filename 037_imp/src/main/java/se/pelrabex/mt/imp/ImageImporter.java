/*
 * Imports images from XML into the store's current repository, one image per batch. Existing
 * images are looked up by UUID in the current workspace but cannot be updated, and their
 * modification dates are a constant epoch value that is never stored. createNewEntity remembers
 * the image it created, so that if persisting fails with an SQLException anywhere in the
 * exception's cause chain, the callback receives an IMAGE_TOO_LARGE warning for that image instead
 * of the exception propagating.
 */
package se.pelrabex.mt.imp;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import javax.xml.stream.XMLEventReader;

import se.pelrabex.extensions.store.MTBulkOperations;
import se.pelrabex.extensions.store.MTImage;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.query.MTQueryResult;
import se.pelrabex.extensions.xml.ElementInfo;

public class ImageImporter extends EntityImporter<MTImage> {

    /**
     * Set by createNewEntity; with a batch size of one it is the image being persisted when a
     * failure occurs.
     */
    private MTImage lastEntity;
    
    public ImageImporter(MTImporter importer, ImportCallback callback) {
        super(importer, callback);
    }

    @Override
    int getBatchSize() {
        // One image per batch lets lastEntity identify exactly which image failed to persist.
        return 1;
    }

    @Override
    public Class<MTImage> getEntityType() {
        return MTImage.class;
    }

    @Override
    public String getEntityKey(MTImage entity) {
        return entity.getUUID();
    }

    @Override
    public Object getEntityID(MTImage entity) {
        return entity.getID();
    }
    
    @Override
    public Date getLastModifiedDate(MTImage entity) {
        // Every image reports the same epoch date, so dates cannot distinguish newer from older
        // images.
        return new Date(0);
    }

    @Override
    public void setLastModifiedDate(MTImage entity, Date date) {
        // ignore
    }

    @Override
    public boolean canWrite(MTImage entity) {
        return true;
    }

    @Override
    public MTIterator<MTImage> fetchBatch(List<String> keys) throws Exception {
        MTQueryResult result = getImporter().getStore().getCurrentWorkspace()
                .createQuery().images().selectByUUID(keys).execute();
        return result.getIterator(MTImage.class);
    }

    @Override
    public MTImage createNewEntity(XMLEventReader reader, ElementInfo info) 
            throws Exception {
        // The image is created in the current repository under the UUID from the XML element, then
        // filled from the reader.
        lastEntity = getImporter().getStore().getCurrentRepository().createImage(info.getUUID());
        getImporter().getXMLReader().readEntity(reader, MTImage.class, lastEntity);
        return lastEntity;
    }

    @Override
    public void saveEntity(MTImage entity, MTBulkOperations ops) {
        ops.saveImage(entity);
    }

    @Override
    public boolean isUpdateExistingPossible() {
        return false;
    }

    @Override
    protected void persistNewEntities(WorkspaceIds workspaceIds) {
        try {
            // Only RuntimeExceptions are inspected; any without an SQLException in their cause
            // chain are rethrown unchanged.
            super.persistNewEntities(workspaceIds);
        } catch(RuntimeException ex) {
            if(!handleException(ex)) {
                throw ex;
            }
        }
    }

    // Walks the cause chain; an SQLException anywhere means the image was too large to store
    private boolean handleException(Throwable t) {
        if(t instanceof SQLException) {
            getCallback().warning(ImportCallback.WarningType.IMAGE_TOO_LARGE, lastEntity);
            return true;
        } else if(t.getCause() != null && t.getCause() != t) {
            return handleException(t.getCause());
        } else {
            return false;
        }
    }
}
