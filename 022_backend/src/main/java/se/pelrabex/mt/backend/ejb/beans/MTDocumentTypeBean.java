/*
 * Looks up document types by UUID within one repository, used by MTDocumentBean to validate and
 * attach types.
 */
package se.pelrabex.mt.backend.ejb.beans;

import jakarta.ejb.Stateless;
import jakarta.inject.Inject;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.List;
import java.util.UUID;

import se.pelrabex.mt.backend.web.db.entities.DocumentTypeEntity;

@Stateless
public class MTDocumentTypeBean {

    @Inject
    private LoggingBean loggingBean;

    @PersistenceContext(unitName = "mt-backend")
    private EntityManager entityManager;

    /**
     * Unknown or foreign UUIDs are absent from the result, so callers compare sizes. No matches
     * return an immutable empty list.
     */
    public List<DocumentTypeEntity> getDocumentTypes(UUID repositoryUuid, List<String> documentTypeUuidList) {
        List<DocumentTypeEntity> documentTypes = entityManager.createNamedQuery("QueryService.getDocumentTypesByUuidsAndRepositoryUuid", DocumentTypeEntity.class)
                .setParameter("repositoryUuid", repositoryUuid.toString())
                .setParameter("uuids", documentTypeUuidList)
                .getResultList();

        if (documentTypes.isEmpty()) {
            return List.of();
        }
        return documentTypes;
    }
}
