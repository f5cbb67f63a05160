/*
 * Imports variables keyed by their "key" attribute. fetchBatch looks up existing variables by key
 * in the current workspace with one query per batch. createNewEntity builds new variables in the
 * current repository, reads the element's content into them and gives them the element's
 * last-modified date. The importer can read and set a variable's last-modified date, and saving
 * goes through the bulk operations' saveVariable.
 */
package se.pelrabex.mt.imp;

import java.util.Date;
import java.util.List;

import javax.xml.stream.XMLEventReader;

import se.pelrabex.extensions.store.MTBulkOperations;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.store.query.MTQueryResult;
import se.pelrabex.extensions.xml.ElementInfo;

public class VariableImporter extends EntityImporter<MTVariable>
{
    public VariableImporter(MTImporter importer, ImportCallback callback)
    {
        super(importer, callback);
    }
    
    @Override
    public Class<MTVariable> getEntityType()
    {
        return MTVariable.class;
    }

    @Override
    public String getEntityKey(ElementInfo elementInfo)
    {
        // Both key methods return the variable key, so an element matches the stored variable
        // fetched for it.
        return elementInfo.getAttribute("key");
    }
    
    @Override
    public String getEntityKey(MTVariable entity)
    {
        return entity.getKey();
    }
    
    @Override
    public Object getEntityID(MTVariable entity)
    {
        return entity.getID();
    }

    @Override
    public java.util.Date getLastModifiedDate(MTVariable entity)
    {
        return entity.getLastModified();
    }

    @Override
    public void setLastModifiedDate(MTVariable entity, Date date)
    {
        entity.setLastModified(date);
    }
    
    @Override
    public boolean canWrite(MTVariable entity)
    {
        return true;
    }
    
    @Override
    public MTIterator<MTVariable> fetchBatch(List<String> keys) throws Exception
    {
        MTQueryResult result = getImporter().getStore().getCurrentWorkspace()
            .createQuery()
            .variables()
            .selectByKeys(keys)
            .execute();
        return result.getIterator(MTVariable.class);
    }

    @Override
    public MTVariable createNewEntity(XMLEventReader reader, ElementInfo info) throws Exception
    {
        // createVariable takes the type string first and the key second.
        MTVariable entity = getImporter().getStore().getCurrentRepository()
            .createVariable("unknown-type", info.getAttribute("key"));
        // Setting the date after readEntity makes the element's last-modified value the one the
        // entity ends up with, whatever readEntity wrote.
        getImporter().getXMLReader().readEntity(reader, MTVariable.class, entity);
        // Take the last modified date from the imported element
        entity.setLastModified(info.getLastModified());
        return entity;
    }
    
    @Override
    public void saveEntity(MTVariable entity, MTBulkOperations ops)
    {
        // Variables are saved through the bulk operations rather than one at a time.
        ops.saveVariable(entity);
    }
}
