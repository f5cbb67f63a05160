/*
 * Imports timestamps keyed by their "uuid" attribute, so an XML element and a stored timestamp are
 * compared by UUID. fetchBatch looks up existing timestamps by UUID in the current workspace, and
 * createNewEntity builds new ones in the current repository and reads the element's content into
 * them. isBulkSaveable returns false and saveEntity throws, so saveSingleEntity, which calls the
 * entity's own save, is the only save path here. Timestamps have no last-modified date: reading
 * one throws and setting one does nothing.
 */
package se.pelrabex.mt.imp;

import java.util.Date;
import java.util.List;

import javax.xml.stream.XMLEventReader;

import se.pelrabex.extensions.store.MTBulkOperations;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTTimestamp;
import se.pelrabex.extensions.store.query.MTQueryResult;
import se.pelrabex.extensions.xml.ElementInfo;

public class TimestampImporter extends EntityImporter<MTTimestamp>
{
    public TimestampImporter(MTImporter importer, ImportCallback callback)
    {
        super(importer, callback);
    }

    @Override
    public boolean isUpdateExistingPossible()
    {
        return false;
    }
    
    @Override
    public boolean isBulkSaveable()
    {
        // Must stay false while saveEntity throws UnsupportedOperationException.
        return false;
    }
    
    @Override
    public Class<MTTimestamp> getEntityType()
    {
        return MTTimestamp.class;
    }

    @Override
    public String getEntityKey(ElementInfo elementInfo)
    {
        // Both key methods return the UUID, so an element's key equals the key of the timestamp
        // fetched for it.
        return elementInfo.getAttribute("uuid");
    }
    
    @Override
    public String getEntityKey(MTTimestamp entity)
    {
        return entity.getUUID();
    }
    
    @Override
    public Object getEntityID(MTTimestamp entity)
    {
        return entity.getID();
    }

    @Override
    public java.util.Date getLastModifiedDate(MTTimestamp entity)
    {
        // Throws instead of returning null, so callers must not ask for a timestamp's date.
        throw new IllegalStateException("Timestamps have no last modified date");
    }

    @Override
    public void setLastModifiedDate(MTTimestamp entity, java.util.Date date)
    {
    }
    
    @Override
    public boolean canWrite(MTTimestamp entity)
    {
        return true;
    }
    
    @Override
    public MTIterator<MTTimestamp> fetchBatch(List<String> keys) throws Exception
    {
        // One query covers the whole batch of UUIDs.
        MTQueryResult result = getImporter().getStore().getCurrentWorkspace()
            .createQuery()
            .timestamps()
            .selectByUUID(keys)
            .execute();
        return result.getIterator(MTTimestamp.class);
    }

    @Override
    public MTTimestamp createNewEntity(XMLEventReader reader, ElementInfo info)
        throws Exception
    {
        // Created with the element's UUID and the type string "unknown-type"; readEntity then
        // reads the rest of the element into the same object.
        MTTimestamp entity = getImporter().getStore().getCurrentRepository()
            .createTimestamp(info.getAttribute("uuid"), "unknown-type");
        getImporter().getXMLReader().readEntity(reader, MTTimestamp.class, entity);
        return entity;
    }
    
    @Override
    public void saveEntity(MTTimestamp entity, MTBulkOperations ops)
    {
        throw new UnsupportedOperationException(
            "Bulk save of timestamps not supported.");
    }
    
    @Override
    public void saveSingleEntity(MTTimestamp entity)
    {
        entity.save();
    }
}
