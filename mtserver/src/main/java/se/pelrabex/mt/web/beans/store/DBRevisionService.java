package se.pelrabex.mt.web.beans.store;

import jakarta.ejb.SessionContext;
import jakarta.persistence.Column;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Transient;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.pelrabex.mt.web.beans.entities.BoundsEntity;
import se.pelrabex.mt.web.beans.entities.ChartModelEntity;
import se.pelrabex.mt.web.beans.entities.EdgeEntity;
import se.pelrabex.mt.web.beans.entities.EdgeLanguageEntity;
import se.pelrabex.mt.web.beans.entities.ModelLanguageEntity;
import se.pelrabex.mt.web.beans.entities.VertexEntity;

/**
 * Database implementation of the revision service: new revisions of models and the consistency
 * of snapshots.
 */
public class DBRevisionService extends AbstractDBService {

    private static final String SQL_VERTEX_SYMBOLS_NOT_IN_SNAPSHOT =
            "SELECT DISTINCT s.id, s.uuid "
            + "FROM snapshot_model sm "
            + "JOIN vertex v ON v.fk_model = sm.fk_model "
            + "JOIN symbol s ON s.id = v.fk_symbol "
            + "WHERE sm.fk_snapshot = ?1 AND NOT EXISTS ("
            + "  SELECT 1 FROM snapshot_symbol ss "
            + "  JOIN symbol s2 ON s2.id = ss.fk_symbol "
            + "  WHERE ss.fk_snapshot = sm.fk_snapshot AND s2.uuid = s.uuid)";

    private static final String SQL_REMOVE_MODEL_FROM_SNAPSHOT =
            "DELETE FROM snapshot_model WHERE fk_snapshot = ?1 AND fk_model = ?2";

    public DBRevisionService(SessionContext ctx) {
        super(ctx);
    }

    /**
     * Adds to a snapshot the symbols that vertices of its models show but that the snapshot does
     * not hold in any revision.
     */
    public void checkMissingSymbolInSnapshot(long snapshotId) {
        em.flush();
        List<?> rows = em.createNativeQuery(SQL_VERTEX_SYMBOLS_NOT_IN_SNAPSHOT)
                .setParameter(1, snapshotId)
                .getResultList();
        for (Object row : rows) {
            Object[] cols = (Object[]) row;
            em.createNamedQuery("HistoryService.addSymbolToSnapshot")
                    .setParameter(1, snapshotId)
                    .setParameter(2, ((Number) cols[0]).longValue())
                    .setParameter(3, (String) cols[1])
                    .executeUpdate();
        }
    }

    /**
     * Creates the next revision of a model for a snapshot: a copy of the model with its titles,
     * vertices, edges and label bounds, with the revision number raised by one and the old
     * revision as parent. The snapshot then holds the new revision instead of the old one.
     *
     * @return The new revision
     */
    public ChartModelEntity createModelRevision(long snapshotId, long modelId) {
        ChartModelEntity model = em.find(ChartModelEntity.class, modelId);
        ChartModelEntity copy = copyOf(model);
        copy.setRevision(model.getRevision() + 1);
        copy.setParentRevision(model.getRevision());
        copy.setRevisionLocked(false);
        copy.setLocked(null);
        copy.setLockedBy(null);
        copy.setLastModified(new Date());
        copy.setLastModifiedBy(getUser());
        copy.setLanguages(new ArrayList<>());
        copy.setVertexEntities(new ArrayList<>());
        copy.setEdgeEntities(new ArrayList<>());

        for (ModelLanguageEntity lang : model.getLanguages()) {
            ModelLanguageEntity langCopy = copyOf(lang);
            langCopy.setModelEntity(copy);
            copy.getLanguages().add(langCopy);
        }
        Map<VertexEntity, VertexEntity> vertexMap = new HashMap<>();
        for (VertexEntity vertex : model.getVertexEntities()) {
            VertexEntity vertexCopy = copyOf(vertex);
            vertexCopy.setModelEntity(copy);
            vertexCopy.setBoundsEntitites(new ArrayList<>());
            for (BoundsEntity bounds : vertex.getBoundsEntitites()) {
                BoundsEntity boundsCopy = copyOf(bounds);
                boundsCopy.setVertexEntity(vertexCopy);
                vertexCopy.getBoundsEntitites().add(boundsCopy);
            }
            vertexMap.put(vertex, vertexCopy);
            copy.getVertexEntities().add(vertexCopy);
        }
        for (EdgeEntity edge : model.getEdgeEntities()) {
            EdgeEntity edgeCopy = copyOf(edge);
            edgeCopy.setModelEntity(copy);
            edgeCopy.setFromVertexEntity(vertexMap.get(edge.getFromVertexEntity()));
            edgeCopy.setToVertexEntity(vertexMap.get(edge.getToVertexEntity()));
            edgeCopy.setLanguages(new ArrayList<>());
            for (EdgeLanguageEntity lang : edge.getLanguages()) {
                EdgeLanguageEntity langCopy = copyOf(lang);
                langCopy.setEdgeEntity(edgeCopy);
                edgeCopy.getLanguages().add(langCopy);
            }
            edgeCopy.setBoundsEntities(new ArrayList<>());
            for (BoundsEntity bounds : edge.getBoundsEntities()) {
                BoundsEntity boundsCopy = copyOf(bounds);
                boundsCopy.setEdgeEntity(edgeCopy);
                edgeCopy.getBoundsEntities().add(boundsCopy);
            }
            copy.getEdgeEntities().add(edgeCopy);
        }
        em.persist(copy);
        em.flush();

        em.createNativeQuery(SQL_REMOVE_MODEL_FROM_SNAPSHOT)
                .setParameter(1, snapshotId)
                .setParameter(2, modelId)
                .executeUpdate();
        em.createNamedQuery("HistoryService.addModelToSnapshot")
                .setParameter(1, snapshotId)
                .setParameter(2, copy.getId())
                .setParameter(3, copy.getUuid())
                .executeUpdate();
        updateRepositoryLastModifiedWithSnapshotId(snapshotId);
        return copy;
    }

    /**
     * A new, unsaved entity with the persistent values of the given one: every mapped field except
     * the id, read-only column mirrors and the one-to-many and many-to-many collections, which
     * the caller fills for the copy.
     */
    @SuppressWarnings("unchecked")
    private static <T> T copyOf(T entity) {
        try {
            Class<T> type = (Class<T>) entity.getClass();
            T copy = type.getDeclaredConstructor().newInstance();
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers())
                            || field.isAnnotationPresent(Id.class) || field.isAnnotationPresent(Transient.class)
                            || field.isAnnotationPresent(OneToMany.class) || field.isAnnotationPresent(ManyToMany.class)
                            || field.isAnnotationPresent(OneToOne.class)) {
                        continue;
                    }
                    Column column = field.getAnnotation(Column.class);
                    if (column != null && !column.insertable()) {
                        continue;
                    }
                    field.setAccessible(true);
                    field.set(copy, field.get(entity));
                }
            }
            return copy;
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Cannot copy " + entity.getClass().getName(), ex);
        }
    }
}
