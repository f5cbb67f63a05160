/*
 * Manages model contexts, which are stored groups of model ids in a repository that
 * DocumentApiDbService uses to narrow its queries. Creating one persists a ModelContextEntity and
 * then links each readable model to it through a named update. Reading one returns its id plus the
 * linked model ids from a named query. Deletion removes the entity, and the listing returns only
 * context ids with a total.
 */
package se.pelrabex.mt.web.beans.rest;

import jakarta.ejb.SessionContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import se.pelrabex.mt.rest.ContextApiService;
import se.pelrabex.mt.rest.JsonData;
import se.pelrabex.mt.web.beans.entities.ChartModelEntity;
import se.pelrabex.mt.web.beans.entities.ModelContextEntity;
import se.pelrabex.mt.web.beans.entities.RepositoryEntity;

public class ContextApiDbService extends AbstractApiDbService implements ContextApiService {

    /*
     *   C O N S T R U C T O R
     */
    public ContextApiDbService(SessionContext ctx) {
        super(ctx);
    }

    /*
     *   M O D E L   C O N T E X T
     */
    @Override
    public JsonData createModelContext(long repositoryId, Set<Long> models) {
        // The repository is looked up only to attach it to the new context. The requested set is
        // copied into a mutable list for filterReadable, and only what remains in that list
        // afterwards is linked and returned.
        RepositoryEntity repo = em.find(RepositoryEntity.class, repositoryId);
        ModelContextEntity ctx = new ModelContextEntity(repo);

        // filter readable models
        List<Long> modelIDs = new ArrayList<>(models);
        filterReadable(ChartModelEntity.class, repositoryId, modelIDs);

        // flush writes the context row now, so its id is set before the link updates below refer
        // to it.
        em.persist(ctx);
        em.flush();

        // add models to context
        modelIDs.forEach((model) -> em.createNamedQuery("api.context.addModelToContext")
                .setParameter(1, ctx.getId())
                .setParameter(2, model)
                .executeUpdate());

        return buildModelContext(ctx, new ArrayList<>(modelIDs));
    }

    @Override
    public boolean deleteModelContext(long contextId) {
        ModelContextEntity context = em.find(ModelContextEntity.class, contextId);
        // false means no context has this id; otherwise the entity is handed to em.remove.
        if (context == null) {
            return false;
        }
        em.remove(context);
        return true;
    }

    @Override
    public JsonData getModelContext(long contextId) {
        ModelContextEntity context = em.find(ModelContextEntity.class, contextId);
        if (context == null) {
            return null;
        }

        List<Long> modelIds = em
                .createNamedQuery("api.context.contextModels")
                .setParameter(1, contextId)
                .getResultList();

        return buildModelContext(context, modelIds);
    }

    @Override
    public JsonData getModelContexts() {
        // Only ids are returned, not their models; total is the size of that list.
        List<Long> contextIds =  em
                                    .createNamedQuery("api.context.contexts")
                                    .getResultList();

        JsonData result = new JsonData();
            result.put("total", contextIds.size());
            result.put("contexts", contextIds);
        return result;
    }

    /*
     *   U T I L I T I E S
     */
    private JsonData buildModelContext(ModelContextEntity ctx, List<Long> models) {
        JsonData result = new JsonData();
            result.put("id", ctx.getId());
            result.put("models", models);
        return result;
    }

}
