/*
 * Adapts the generic EntityImporter to document types, providing UUID keys, IDs, last-modified
 * access, lookup by UUID in the current workspace and saving through bulk operations.
 * createNewEntity creates the type in the current repository from the element's UUID, lets the XML
 * reader fill its fields, then applies the element's last-modified date.
 */
package se.pelrabex.mt.imp;

import java.util.Date;
import java.util.List;

import javax.xml.stream.XMLEventReader;

import se.pelrabex.extensions.store.MTBulkOperations;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.query.MTQueryResult;
import se.pelrabex.extensions.xml.ElementInfo;

public class DocumentTypeImporter extends EntityImporter<MTDocumentType> {

  public DocumentTypeImporter(MTImporter importer, ImportCallback callback) {
    super(importer, callback);
  }

  @Override
  public Class<MTDocumentType> getEntityType() {
    return MTDocumentType.class;
  }

  @Override
  public String getEntityKey(MTDocumentType entity) {
    return entity.getUUID();
  }

  @Override
  public Object getEntityID(MTDocumentType entity) {
    return entity.getID();
  }

  @Override
  public Date getLastModifiedDate(MTDocumentType entity) {
    return entity.getLastModified();
  }

  @Override
  public void setLastModifiedDate(MTDocumentType entity, Date date) {
    entity.setLastModified(date);
  }

  /**
   * Every document type is reported writable.
   */
  @Override
  public boolean canWrite(MTDocumentType entity) {
    return true;
  }

  @Override
  public MTIterator<MTDocumentType> fetchBatch(List<String> uuids) throws Exception {
    MTQueryResult result = getImporter().getStore().getCurrentWorkspace().createQuery().documentTypes()
        .selectByUUID(uuids).execute();
    return result.getIterator(MTDocumentType.class);
  }

  @Override
  public MTDocumentType createNewEntity(XMLEventReader reader, ElementInfo info) throws Exception {
    MTDocumentType entity = getImporter().getStore().getCurrentRepository().createDocumentType(info.getUUID());
    getImporter().getXMLReader().readEntity(reader, MTDocumentType.class, entity);
    // Set after readEntity so the element's timestamp is the one the entity keeps.
    entity.setLastModified(info.getLastModified());
    return entity;
  }

  @Override
  public void saveEntity(MTDocumentType entity, MTBulkOperations ops) {
    ops.saveDocumentType(entity);
  }

}
