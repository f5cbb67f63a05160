/*
 * Maintains which model and symbol rows belong to a snapshot through named queries with positional
 * parameters. Each call runs in the caller's transaction or a new one. The add methods delete any
 * row with the same UUID before inserting the new id, so repeated adds replace instead of
 * duplicating. The remove methods write a history entry only when a row was actually deleted.
 */
package se.pelrabex.mt.backend.ejb.beans;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
public class SnapshotBean {

  @PersistenceContext(unitName = "mt-backend")
  EntityManager entityManager;

  public SnapshotBean() {
  }

  /**
   * Delete comes before insert so the snapshot keeps only the newest id for this UUID. Both
   * statements share one transaction, so a failing insert rolls the delete back with it.
   */
  public void addModelToSnapshot(Long snapshotId, Long modelID, String modelUuid) {
    entityManager.createNamedQuery("SnapshotEntity.removeModelByUuid").setParameter(1, snapshotId).setParameter(2, modelUuid).executeUpdate();
    entityManager.createNamedQuery("SnapshotEntity.addModel").setParameter(1, snapshotId).setParameter(2, modelID).setParameter(3, modelUuid).executeUpdate();
  }

  public void addSymbolToSnapshot(Long snapshotId, Long symbolID, String symbolUuid) {
    entityManager.createNamedQuery("SnapshotEntity.removeSymbolByUuid").setParameter(1, snapshotId).setParameter(2, symbolUuid).executeUpdate();
    entityManager.createNamedQuery("SnapshotEntity.addSymbol").setParameter(1, snapshotId).setParameter(2, symbolID).setParameter(3, symbolUuid).executeUpdate();
  }

  /**
   * The removed > 0 guard means removing a UUID that is not in the snapshot leaves no history
   * entry.
   */
  public void removeModelFromSnapshot(Long snapshotId, String modelUuid, String historyPath) {
    int removed = entityManager.createNamedQuery("SnapshotEntity.removeModel").setParameter(1, snapshotId).setParameter(2, modelUuid).executeUpdate();
    if (removed > 0)
      entityManager.createNamedQuery("SnapshotEntity.addSnapshotRemovalHistory").setParameter(1, snapshotId).setParameter(2, modelUuid).setParameter(3, historyPath).executeUpdate();
  }

  /**
   * Symbols write to the same removal-history query as models, keyed by snapshot id and UUID.
   */
  public void removeSymbolFromSnapshot(Long snapshotId, String symbolUuid, String historyPath) {
    int removed = entityManager.createNamedQuery("SnapshotEntity.removeSymbol").setParameter(1, snapshotId).setParameter(2, symbolUuid).executeUpdate();
    if (removed > 0)
      entityManager.createNamedQuery("SnapshotEntity.addSnapshotRemovalHistory").setParameter(1, snapshotId).setParameter(2, symbolUuid).setParameter(3, historyPath).executeUpdate();
  }
}
