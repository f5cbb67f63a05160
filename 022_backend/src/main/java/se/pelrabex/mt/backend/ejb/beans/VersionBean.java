/*
 * Reads the schema version number stored in the database's version table through a native query.
 */
package se.pelrabex.mt.backend.ejb.beans;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
public class VersionBean {

    @PersistenceContext(unitName = "mt-backend")
    private EntityManager em;

    public int getDbVersion() {
        Query query = em.createNativeQuery("select database_version from version");
        // The cast assumes the column maps to Integer; a missing or repeated row makes
        // getSingleResult throw.
        return (Integer) query.getSingleResult();
    }
}
