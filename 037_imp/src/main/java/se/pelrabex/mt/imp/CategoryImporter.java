/*
 * Adapts the generic entity import to categories by supplying the type, the UUID key, the store ID
 * and the last-modified accessors that EntityImporter works with. fetchBatch looks up existing
 * categories by a list of UUIDs, createNewEntity builds a new category from an XML element, and
 * saveEntity passes a category to a bulk operation.
 */
package se.pelrabex.mt.imp;

import java.util.Date;
import java.util.List;

import javax.xml.stream.XMLEventReader;

import se.pelrabex.extensions.store.MTBulkOperations;
import se.pelrabex.extensions.store.MTCategory;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.query.MTQueryResult;
import se.pelrabex.extensions.xml.ElementInfo;

/**
 * Support for importing categories.
 */
public class CategoryImporter extends EntityImporter<MTCategory> 
{
	/**
	 * Constructor.
	 * @param importer  importer
	 * @param callback  callback
	 */
	public CategoryImporter(final MTImporter importer, final ImportCallback callback)
	{
		super(importer, callback);
	}

	@Override
	public Class<MTCategory> getEntityType()
	{
		return MTCategory.class;
	}
	
	@Override
	public String getEntityKey(final MTCategory entity)
	{
		// The UUID is used as the key rather than the store ID, and fetchBatch selects by UUID as
		// well, so keys and lookup identifiers agree.
		return entity.getUUID();
	}

	@Override
	public Object getEntityID(final MTCategory entity) 
	{
		return entity.getID();
	}
	
	@Override
	public Date getLastModifiedDate(final MTCategory entity) 
	{
		return entity.getLastModified();
	}
	
	@Override
	public void setLastModifiedDate(final MTCategory entity, final Date date)
	{
		entity.setLastModified(date);
	}

	@Override
	public boolean canWrite(final MTCategory entity)
	{
		// Returns true for every category, so no category is held back by this check.
		return true;
	}
	
	@Override
	public MTIterator<MTCategory> fetchBatch(final List<String> identifiers) throws Exception
	{
		MTQueryResult qr;
		// Existing categories are looked up in the current workspace, while createNewEntity
		// creates them in the current repository.
		qr = getImporter().getStore().getCurrentWorkspace().createQuery().categories().selectByUUID(identifiers).execute();
		return qr.getIterator(MTCategory.class);
	}

	@Override
	public MTCategory createNewEntity(final XMLEventReader xer, final ElementInfo elementInfo) throws Exception
	{
		MTCategory entity;
		entity = getImporter().getStore().getCurrentRepository().createCategory(elementInfo.getUUID());
		getImporter().getXMLReader().readEntity(xer, MTCategory.class, entity);
		// This runs after readEntity, so the element's date replaces any date the XML body may
		// have set.
		entity.setLastModified(elementInfo.getLastModified());
		return entity;
	}
	
	@Override
	public void saveEntity(final MTCategory entity, final MTBulkOperations bulk)
	{
		bulk.saveCategory(entity);
	}
}
