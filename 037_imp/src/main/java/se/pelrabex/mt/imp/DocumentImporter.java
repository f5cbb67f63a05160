/*
 * Imports documents, resolving symbol references that may not exist yet and deferring work that
 * needs the whole import to be finished. While a document is read, unresolved MTCompleteSymbol
 * references become proxy stubs; the responsible symbol is detached and only its UUID kept.
 * saveEntity records each document and whether it was new, savePluginData then writes its plugin
 * data and relations in chunks, and secondPass reattaches the responsible symbols by UUID. The
 * three maps are the state shared between these steps.
 */
package se.pelrabex.mt.imp;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLEventReader;

import se.pelrabex.extensions.store.MTBulkOperations;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTPluginDataOperations;
import se.pelrabex.extensions.store.query.MTQueryResult;
import se.pelrabex.extensions.xml.ElementInfo;

public class DocumentImporter extends EntityImporter<MTDocument> {

  /**
   * Document UUID to responsible-symbol UUID, filled in createNewEntity and read in secondPass.
   */
  private Map<String, String> responsible = new HashMap<String, String>();
  private SymbolGenerator symbolGenerator = new SymbolGenerator();
  /**
   * Document to whether it had ID 0 when saved; drained and cleared by savePluginData.
   */
  private Map<MTDocument, Boolean> savedEntities = new HashMap<MTDocument, Boolean>();

  public DocumentImporter(MTImporter importer, ImportCallback callback) {
    super(importer, callback);
  }

  @Override
  public Class<MTDocument> getEntityType() {
    return MTDocument.class;
  }

  @Override
  public String getEntityKey(MTDocument entity) {
    return entity.getUUID();
  }

  @Override
  public Object getEntityID(MTDocument entity) {
    return entity.getID();
  }

  @Override
  public Date getLastModifiedDate(MTDocument entity) {
    return entity.getLastModified();
  }

  @Override
  public void setLastModifiedDate(MTDocument entity, Date date) {
    entity.setLastModified(date);
  }

  @Override
  public boolean canWrite(MTDocument entity) {
    return true;
  }

  @Override
  public MTIterator<MTDocument> fetchBatch(List<String> uuids) throws Exception {
    MTQueryResult result = getImporter().getStore().getCurrentWorkspace().createQuery().documents()
        .selectByUUID(uuids).execute();
    return result.getIterator(MTDocument.class);
  }

  @Override
  public MTDocument createNewEntity(XMLEventReader reader, ElementInfo info) throws Exception {
    MTDocument entity = getImporter().getStore().getCurrentRepository().createDocument(info.getUUID());
    // The stub generator is installed only around this readEntity call, so symbol stubs are
    // produced for document references and not for other entity types.
    getImporter().getEntityResolver().setStubGenerator(MTCompleteSymbol.class, symbolGenerator);
    getImporter().getXMLReader().readEntity(reader, MTDocument.class, entity);
    getImporter().getEntityResolver().setStubGenerator(MTCompleteSymbol.class, null);
    entity.setLastModified(info.getLastModified());
    // The reference is cleared before the document is saved and only its UUID kept; secondPass
    // restores it once the symbol can be found through the entity resolver.
    if (entity.getResponsible() != null) {
      this.responsible.put(info.getUUID(), entity.getResponsible().getUUID());
      entity.setResponsible(null);
    }
    return entity;
  }

  @Override
  public void saveEntity(MTDocument entity, MTBulkOperations ops) {
    // Recorded before saveDocument, using ID 0 to mean the document is not yet stored.
    savedEntities.put(entity, entity.getID() == 0);
    ops.saveDocument(entity);
  }

  @Override
  public void savePluginData() {
    for (Map.Entry<MTDocument, Boolean> entry : savedEntities.entrySet()) {
      MTDocument entity = entry.getKey();
      boolean newEntity = entry.getValue();
      MTPluginDataOperations op = entity.getPluginDataBulkOperations();
      // Existing documents that already have plugin data lose it first, so the new data replaces
      // rather than adds to it; new documents skip this.
      if (!newEntity && entity.hasPluginData()) {
        op.removeData();
      }
      List<MTPluginDataOperations.Data> allData = entity.getNewPluginData();
      // Collects the IDs returned by every data chunk, so relations, created only after all data,
      // can refer to data from any chunk.
      Map<String, Long> idMap = new HashMap<String, Long>();
      while (!allData.isEmpty()) {
        // Data goes in chunks of at most 10 and relations in chunks of 100; e.g. 25 data entries
        // give chunks of 10, 10 and 5.
        List<MTPluginDataOperations.Data> subset = removeFirstNElements(allData, 10);
        idMap.putAll(op.createData(subset));
      }
      List<MTPluginDataOperations.Relation> allRelations = entity.getNewPluginRelations();
      while (!allRelations.isEmpty()) {
        List<MTPluginDataOperations.Relation> subset = removeFirstNElements(allRelations, 100);
        op.createRelations(subset, idMap);
      }
    }
    this.savedEntities.clear();
  }

  @Override
  public boolean secondPass() throws Exception {
    // Documents whose own lookup or whose symbol lookup returns null are skipped; each match is
    // saved individually.
    for (Map.Entry<String, String> entry : responsible.entrySet()) {
      MTDocument doc = getImporter().getStore().getCurrentRepository().findDocument(entry.getKey());
      MTCompleteSymbol symbol = getImporter().getEntityResolver().getReferencedEntity(MTCompleteSymbol.class,
          entry.getValue());
      if (doc != null && symbol != null) {
        doc.setResponsible(symbol);
        doc.save();
      }
    }
    return true;
  }

  /**
   * Builds a dynamic proxy for a symbol known only by UUID: getUUID returns the key, getType and
   * getVariant return a new UnknownVariant, getTitle returns the localized
   * DocumentImporter.differentValue text formatted with the key, and every other method returns
   * null.
   */
  private class SymbolGenerator implements ImportEntityResolver.StubGenerator<MTCompleteSymbol> {

    @Override
    public MTCompleteSymbol generateStub(final String key) {
      return (MTCompleteSymbol) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { MTCompleteSymbol.class }, new InvocationHandler() {

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
          if ("getUUID".equals(method.getName()))
            return key;
          if ("getType".equals(method.getName()) || "getVariant".equals(method.getName()))
            return new UnknownVariant();
          if ("getTitle".equals(method.getName())) {
            String s = Babel.getInstance().getString("DocumentImporter.differentValue");
            return String.format(s, key);
          }
          return null;
        }
      });

    }

  }

}
