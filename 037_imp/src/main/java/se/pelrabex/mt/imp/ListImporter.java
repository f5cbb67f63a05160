/*
 * Fills in the MTList-specific steps of EntityImporter. Lists are keyed by UUID and fetched from
 * the current workspace in batches by UUID. New lists are created in the current repository from
 * an XML element, and saving goes through bulk operations.
 */
package se.pelrabex.mt.imp;

import java.util.Date;
import java.util.List;

import javax.xml.stream.XMLEventReader;

import se.pelrabex.extensions.store.MTBulkOperations;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.query.MTQueryResult;
import se.pelrabex.extensions.xml.ElementInfo;

public class ListImporter extends EntityImporter<MTList> {

    public ListImporter(MTImporter importer, ImportCallback callback) {
        super(importer, callback);
    }

    @Override
    public Class<MTList> getEntityType() {
        return MTList.class;
    }

    @Override
    public String getEntityKey(MTList list) {
        return list.getUUID();
    }

    @Override
    public Object getEntityID(MTList list) {
        return list.getID();
    }

    @Override
    public Date getLastModifiedDate(MTList entity) {
        return entity.getLastModified();
    }

    @Override
    public void setLastModifiedDate(MTList list, Date date) {
        list.setLastModified(date);
    }

    @Override
    public boolean canWrite(MTList entity) {
        // Every list is treated as writable.
        return true;
    }

    @Override
    public MTIterator<MTList> fetchBatch(List<String> uuids) throws Exception {
        // A single query selects all given UUIDs at once.
        MTQueryResult result = getImporter().getStore().getCurrentWorkspace().createQuery()
                .lists().selectByUUID(uuids).execute();
        return result.getIterator(MTList.class);
    }

    @Override
    public MTList createNewEntity(XMLEventReader reader, ElementInfo info) throws Exception {
        // A missing "static" attribute parses as false, giving a non-static list.
        boolean isStatic = Boolean.parseBoolean(info.getAttribute("static"));
        MTList list = getImporter().getStore().getCurrentRepository().createList(isStatic, info.getUUID());
        getImporter().getXMLReader().readEntity(reader, MTList.class, list);
        // Set after readEntity so that the date from the element info wins over anything the
        // reader set.
        list.setLastModified(info.getLastModified());
        return list;
    }

    @Override
    public void saveEntity(MTList entity, MTBulkOperations ops) {
        ops.saveList(entity);
    }
}
