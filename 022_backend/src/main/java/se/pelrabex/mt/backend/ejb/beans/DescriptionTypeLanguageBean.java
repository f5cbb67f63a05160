/*
 * Runs read-only lookups of description-type language rows through two named queries, inside the
 * caller's transaction or a new one. DescriptionTypeBean.update loads all rows of a type with the
 * list query and edits the returned entities in place.
 */
package se.pelrabex.mt.backend.ejb.beans;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.PersistenceContext;

import java.util.List;

import se.pelrabex.mt.backend.web.db.entities.DescriptionTypeLanguageEntity;

@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
public class DescriptionTypeLanguageBean {

    @PersistenceContext(unitName = "mt-backend")
    EntityManager em;

    /**
     * The type id is bound to the query parameter named descriptionId; a missing language/type
     * pair gives null.
     */
    public DescriptionTypeLanguageEntity getDescriptionTypeLanguage(Long languageId, Long descriptionTypeId) {
        try {
            return em.createNamedQuery("language.getDescriptionTypeLanguage", DescriptionTypeLanguageEntity.class)
                    .setParameter("languageId", languageId)
                    .setParameter("descriptionId", descriptionTypeId)
                    .getSingleResult();
        } catch (NoResultException ignored) {
            // no results
        }

        return null;
    }

    /**
     * Returns an empty list when the type has no language rows.
     */
    public List<DescriptionTypeLanguageEntity> getDescriptionTypeLanguagesByDescriptionType(Long typeId) {

        return em.createNamedQuery("language.getDescriptionTypeLanguageByDescriptionType", DescriptionTypeLanguageEntity.class)
                .setParameter("typeId", typeId)
                .getResultList();
    }
}
