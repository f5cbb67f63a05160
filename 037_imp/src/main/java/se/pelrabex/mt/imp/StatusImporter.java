/*
 * Does for statuses what CategoryImporter does for categories. It matches records by UUID, reads
 * new statuses from XML elements, and hands them to bulk saves. EntityImporter calls fetchBatch to
 * find statuses that already exist, calls createNewEntity for those it does not find, and calls
 * saveEntity to store them.
 */
package se.pelrabex.mt.imp;

import java.util.Date;
import java.util.List;

import javax.xml.stream.XMLEventReader;

import se.pelrabex.extensions.store.MTBulkOperations;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTStatus;
import se.pelrabex.extensions.store.query.MTQueryResult;
import se.pelrabex.extensions.xml.ElementInfo;

/**
 * Imports persisted instances of {@link MTStatus} entities.
 *
 */
public class StatusImporter extends EntityImporter<MTStatus> 
{
	/**
	 * Constructor.
	 * @param importer  importer
	 * @param callback  callback
	 */
	public StatusImporter(final MTImporter importer, final ImportCallback callback)
	{
		super(importer, callback);
	}

	@Override
	public Class<MTStatus> getEntityType()
	{
		return MTStatus.class;
	}
	
	@Override
	public String getEntityKey(final MTStatus entity)
	{
		// The key is the UUID, which is the same identifier that fetchBatch passes to
		// selectByUUID.
		return entity.getUUID();
	}

	@Override
	public Object getEntityID(final MTStatus entity) 
	{
		return entity.getID();
	}
	
	@Override
	public Date getLastModifiedDate(final MTStatus entity) 
	{
		return entity.getLastModified();
	}
	
	@Override
	public void setLastModifiedDate(final MTStatus entity, final Date date)
	{
		entity.setLastModified(date);
	}

	@Override
	public boolean canWrite(final MTStatus entity)
	{
		// Any status counts as writable, so this check never skips an incoming status.
		return true;
	}
	
	@Override
	public MTIterator<MTStatus> fetchBatch(final List<String> identifiers) throws Exception
	{
		MTQueryResult qr;
		qr = getImporter().getStore().getCurrentWorkspace().createQuery().statuses().selectByUUID(identifiers).execute();
		return qr.getIterator(MTStatus.class);
	}

	@Override
	public MTStatus createNewEntity(final XMLEventReader xer, final ElementInfo elementInfo) throws Exception
	{
		MTStatus entity;
		// The status is created with the UUID from the XML element, so a later fetchBatch for that
		// UUID can match it.
		entity = getImporter().getStore().getCurrentRepository().createStatus(elementInfo.getUUID());
		getImporter().getXMLReader().readEntity(xer, MTStatus.class, entity);
		// Set last, overriding any last-modified value that readEntity may have filled in from the
		// XML body.
		entity.setLastModified(elementInfo.getLastModified());
		return entity;
	}
	
	@Override
	public void saveEntity(final MTStatus entity, final MTBulkOperations bulk)
	{
		bulk.saveStatus(entity);
	}
}
