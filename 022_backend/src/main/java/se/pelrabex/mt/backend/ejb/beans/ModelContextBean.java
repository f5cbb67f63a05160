/*
 * Stateless bean that creates, reads, updates and deletes model-context records, each scoped to
 * one repository. create and update turn the incoming model-version DTOs into a set of model
 * entities through getModelsByUuidAndRev. That method picks either the latest revision or a given
 * numeric revision for each DTO, and skips DTOs with no match after logging a warning. Every
 * public method runs in a REQUIRED container transaction, so changes made to managed entities are
 * written when the transaction commits.
 */
package se.pelrabex.mt.backend.ejb.beans;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityNotFoundException;
import jakarta.persistence.NoResultException;
import jakarta.persistence.PersistenceContext;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.mt.backend.dto.MtbModelVersionDto;
import se.pelrabex.mt.backend.web.db.entities.ChartModelEntity;
import se.pelrabex.mt.backend.web.db.entities.ModelContextEntity;
import se.pelrabex.mt.backend.web.db.entities.RepositoryEntity;

@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
public class ModelContextBean {
    @PersistenceContext
    EntityManager em;

    private static final Logger logger = Logger.getLogger(ModelContextBean.class.getName());

    public ModelContextEntity create(List<MtbModelVersionDto> modelDtos, String repositoryUuid) {
        // getRepositoryByUuid uses getSingleResult, so an unknown repository UUID throws
        // NoResultException here and no context is persisted.
        RepositoryEntity repository = getRepositoryByUuid(repositoryUuid);
        // A null or empty list gives an empty model set; passing null on to getModelsByUuidAndRev
        // would fail when the loop iterates it.
        Set<ChartModelEntity> models = modelDtos == null || modelDtos.isEmpty()
            ? new HashSet<>()
            : getModelsByUuidAndRev(modelDtos, repositoryUuid);
        ModelContextEntity ctx = new ModelContextEntity();
        ctx.setModels(models);
        ctx.setRepositoryEntity(repository);
        em.persist(ctx);
        return ctx;
    }

    public ModelContextEntity getCtxByUuid(String uuid, String repositoryUuid) {
        try {
            return em.createNamedQuery("ModelContextEntity.getModelContextByUuid", ModelContextEntity.class)
                .setParameter("uuid", uuid)
                .setParameter("repositoryUuid", repositoryUuid)
                .getSingleResult();
        } catch (NoResultException e) {
            // Turns a missing row into EntityNotFoundException so callers see one not-found type
            // whether they look up by UUID or by ID.
            throw new EntityNotFoundException("ModelContextEntity with UUID " + uuid + " not found");
        }
    }

    public ModelContextEntity update(Long ctxId, List<MtbModelVersionDto> modelDtos, String repositoryUuid) {
        // Only null is rejected; an empty list is allowed and replaces the context's models with
        // an empty set.
        if (modelDtos == null) throw new IllegalArgumentException("modelDtos can't be null");
        ModelContextEntity ctx = em.find(ModelContextEntity.class, ctxId);
        if (ctx == null) {
            throw new EntityNotFoundException("ModelContextEntity with ID " + ctxId + " not found");
        }
        // em.find is not scoped by repository, so this check stops a context ID from one
        // repository being changed through another repository's UUID.
        if (!ctx.getRepositoryEntity().getUuid().equals(repositoryUuid)) {
            throw new IllegalStateException("Context does not belong to repository " + repositoryUuid);
        }
        // ctx came from em.find and is managed, so the new set is written at commit without an
        // explicit merge.
        ctx.setModels(getModelsByUuidAndRev(modelDtos, repositoryUuid));
        return ctx;
    }

    public void delete(Long ctxId) {
        ModelContextEntity ctx = em.find(ModelContextEntity.class, ctxId);
        if (ctx == null) {
            throw new EntityNotFoundException("ModelContextEntity with ID " + ctxId + " not found");
        }
        // The model association is cleared and flushed before remove, so its link rows are deleted
        // ahead of the context row itself.
        ctx.getModels().clear();
        em.flush();
        em.remove(ctx);
    }

    public Set<ChartModelEntity> getModelsByUuidAndRev(List<MtbModelVersionDto> modelDtos, String repositoryUuid) {
        Set<ChartModelEntity> results = new HashSet<>();
        for (MtbModelVersionDto modelDto : modelDtos) {
            try {
                ChartModelEntity model;
                // A null, "latest" or empty version selects the latest-revision query. Any other
                // value is parsed as an unsigned int, for example "3" becomes rev 3. A value such
                // as "abc" or "-1" throws NumberFormatException, which the catch below does not
                // handle.
                if (modelDto.getVersion() == null || modelDto.getVersion().equals("latest") || modelDto.getVersion().equals("")) {
                    // setMaxResults(1) limits the query to one row, so several matching rows
                    // cannot make getSingleResult throw; the named query's ordering decides which
                    // row is kept.
                    model = em.createNamedQuery("ChartModelEntity.getModelLatestRev", ChartModelEntity.class)
                        .setParameter("uuid", modelDto.getUuid().toString())
                        .setParameter("repoUuid", repositoryUuid.toString())
                        .setMaxResults(1)
                        .getSingleResult();
                } else {
                    model = em.createNamedQuery("ChartModelEntity.getModelByUuidAndRev", ChartModelEntity.class)
                        .setParameter("uuid", modelDto.getUuid().toString())
                        .setParameter("rev", Integer.parseUnsignedInt(modelDto.getVersion()))
                        .setParameter("repoUuid", repositoryUuid.toString())
                        .getSingleResult();
                }
                // Within one persistence context the same row yields the same instance, so two
                // DTOs that resolve to the same model add it to the set only once.
                results.add(model);
            } catch (NoResultException e) {
                // An unmatched DTO is logged and skipped rather than failing the call, so the
                // returned set can be smaller than the input list.
                logger.log(Level.WARNING, "No model found for UUID: " + modelDto.getUuid() +
                    (modelDto.getVersion() != null ? " at revision " + modelDto.getVersion() : " (latest)"));
            }
        }
        return results;
    }

    /**
     * Throws NoResultException when no repository has this UUID; callers do not receive null.
     */
    public RepositoryEntity getRepositoryByUuid(String uuid) {
        return em.createNamedQuery("RepositoryEntity.getRepositoryByUuid", RepositoryEntity.class)
            .setParameter("uuid", uuid)
            .getSingleResult();
    }
}
