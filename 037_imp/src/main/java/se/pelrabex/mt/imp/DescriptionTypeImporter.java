/*
 * Adapts the generic EntityImporter to attribute types, supplying UUID keys, IDs, last-modified
 * access, batch lookup and saving through bulk operations. createNewEntity builds each type from
 * an XML element: input-type and data-type attributes go into creation, the XML reader fills the
 * remaining fields, then the element's last-modified date and optional icon are applied.
 */
package se.pelrabex.mt.imp;

import java.util.Date;
import java.util.List;

import javax.xml.stream.XMLEventReader;

import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTBulkOperations;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.query.MTQueryResult;
import se.pelrabex.extensions.xml.ElementInfo;
import se.pelrabex.mt.tools.URLS;

/**
 * Every entity is reported writable, so canWrite never filters anything out here.
 */
public class DescriptionTypeImporter extends EntityImporter<MTAttributeType> {

  public DescriptionTypeImporter(MTImporter importer, ImportCallback callback) {
    super(importer, callback);
  }

  @Override
  public Class<MTAttributeType> getEntityType() {
    return MTAttributeType.class;
  }

  @Override
  public String getEntityKey(MTAttributeType entity) {
    return entity.getUUID();
  }

  @Override
  public Object getEntityID(MTAttributeType entity) {
    return entity.getID();
  }

  @Override
  public Date getLastModifiedDate(MTAttributeType entity) {
    return entity.getLastModified();
  }

  @Override
  public void setLastModifiedDate(MTAttributeType entity, Date date) {
    entity.setLastModified(date);
  }

  @Override
  public boolean canWrite(MTAttributeType entity) {
    return true;
  }

  @Override
  public MTIterator<MTAttributeType> fetchBatch(List<String> uuids) throws Exception {
    // Existing types are looked up in the current workspace by UUID, while new ones are created in
    // the current repository.
    MTQueryResult result = getImporter().getStore().getCurrentWorkspace().createQuery().attributeTypes()
        .selectByUUID(uuids).execute();
    return result.getIterator(MTAttributeType.class);
  }

  @Override
  public MTAttributeType createNewEntity(XMLEventReader reader, ElementInfo info) throws Exception {
    String uuid = info.getUUID();
    String inputType = info.getAttribute("input-type");
    String dataType = info.getAttribute("data-type");
    String iconURL = info.getAttribute("icon");
    MTAttributeType entity = getImporter().getStore().getCurrentRepository()
        .createAttributeType(uuid, inputType, dataType);
    getImporter().getXMLReader().readEntity(reader, MTAttributeType.class, entity);
    // Set after readEntity so the entity ends with the element's timestamp whatever the reader
    // assigned.
    entity.setLastModified(info.getLastModified());
    if (iconURL != null) {
      // A value with a colon is taken as a complete URL; a bare name is treated as a 16-pixel
      // icon, e.g. "save.png" becomes "icon:16/save.png".
      if (iconURL.indexOf(":") > -1)
        entity.setIconURL(URLS.createURL(iconURL));
      else
        entity.setIconURL(URLS.createURL("icon:16/" + iconURL));
    }
    return entity;
  }

  @Override
  public void saveEntity(MTAttributeType entity, MTBulkOperations ops) {
    ops.saveAttributeType(entity);
  }

}
