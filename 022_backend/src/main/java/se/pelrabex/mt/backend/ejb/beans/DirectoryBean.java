/*
 * Creates, renames, moves and deletes directory entities through the EntityManager. create stores
 * the parent's numeric id directly, while update resolves a parent uuid to that id through
 * getDirectoryByUuid before storing it as the ancestor. Each change is logged with the fully
 * qualified entity class name.
 */
package se.pelrabex.mt.backend.ejb.beans;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.inject.Inject;
import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.PersistenceContext;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;

import se.pelrabex.mt.backend.dto.MtbDirectoryDto;
import se.pelrabex.mt.backend.web.db.entities.DirectoryEntity;

@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
public class DirectoryBean {


    @PersistenceContext(unitName = "mt-backend")
    EntityManager entityManager;

    @Inject
    LoggingBean loggingBean;


    /**
     * The parent is a numeric id stored as given; the persisted entity, with its uuid, is returned
     * to the caller.
     */
    public DirectoryEntity create(MtbDirectoryDto dto, Long parent) {

        DirectoryEntity entity = new DirectoryEntity(dto.getTitle(), parent);
        entityManager.persist(entity);

        loggingBean.logCreate(DirectoryEntity.class.getName(), entity.getUuid());
        return entity;
    }


    /**
     * An unknown directory uuid gives NotFoundException before anything changes.
     */
    public void update(String uuid, MtbDirectoryDto patch) {
        DirectoryEntity entity = getDirectoryByUuid(uuid);

        if (entity == null) {
            throw new NotFoundException("Directory with id %s could not be found".formatted(uuid));
        }

        // A null or empty title leaves the current name in place.
        if(patch.getTitle() != null && !patch.getTitle().isEmpty())
            entity.setName(patch.getTitle());

        // The parent uuid is turned into the parent's numeric id, so the stored ancestor is an id
        // rather than a uuid; when no directory has that uuid, the ifUnmapped handler throws
        // BadRequestException naming it, and only the final step hands the result to
        // setAncestorID.
        patch.getParent()
                .map(this::getDirectoryByUuid)
                .map(DirectoryEntity::getId)
                .ifUnmapped(parentUuid -> {
                    throw new BadRequestException("Directory with id %s could not be found".formatted(parentUuid));
                })
                .ifExplicitNullOrProvided(entity::setAncestorID);

        loggingBean.logUpdate(DirectoryEntity.class.getName(), entity.getUuid());
    }

    /**
     * The entity is looked up again by id because the EntityManager can only remove a managed
     * instance; if no row exists, nothing is removed or logged.
     */
    public void delete(DirectoryEntity entity) {
        DirectoryEntity managed = entityManager.find(DirectoryEntity.class, entity.getId());
        if (managed != null) {
            entityManager.remove(managed);

            loggingBean.logDelete(DirectoryEntity.class.getName(), entity.getUuid());
        }
    }

    /**
     * Returns null instead of throwing when no directory has the uuid; update turns that into a
     * 404 or a 400 depending on which uuid was looked up.
     */
    public DirectoryEntity getDirectoryByUuid(String uuid) {
        try{
            return entityManager
                    .createNamedQuery("QueryService.getDirectoryByUuid", DirectoryEntity.class)
                    .setParameter("uuid", uuid)
                    .getSingleResult();
        } catch (NoResultException ignored){
            // No results
        }

        return null;
    }
}
