/*
 * Checks that saveLayer throws AccessDeniedException for a new layer when isWritable denies the
 * change. The entity manager proxy answers find with a model in repository 1 for ChartModelEntity
 * and with the layer type for any other class. Every other call throws
 * UnsupportedOperationException, so if the test passes, nothing was persisted before the access
 * check.
 */
package se.pelrabex.mt.web.beans.store;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Proxy;

import jakarta.persistence.EntityManager;

import org.junit.jupiter.api.Test;

import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.LayerService;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.web.beans.entities.ChartModelEntity;
import se.pelrabex.mt.web.beans.entities.LayerTypeEntity;
import se.pelrabex.mt.web.beans.entities.RepositoryEntity;

/**
 * Layers saved on the server go only into models that the user can change.
 */
class DBLayerServiceTest {

    private final DBLayerService service = new DBLayerService(null) {
        @Override
        public boolean isWritable(Class entityClass, long repositoryID, long entityID) {
            // Denies every class, repository and id.
            return false;
        }
    };

    DBLayerServiceTest() {
        RepositoryEntity repository = new RepositoryEntity();
        repository.setId(1L);
        ChartModelEntity model = new ChartModelEntity();
        model.setRepositoryEntity(repository);
        LayerTypeEntity type = new LayerTypeEntity("process", 1L);
        service.setEntityManager((EntityManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {EntityManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("find")) {
                        // Ignores the id, so any model id or layer type id finds these two
                        // entities.
                        return args[0] == ChartModelEntity.class ? model : type;
                    }
                    throw new UnsupportedOperationException(method.getName());
                }));
    }

    @Test
    void aLayerIsNotMadeInAModelTheUserCannotChange() {
        // Id 0 marks a new layer. The model id 20 and layer type id 30 only fill the keys, since
        // find ignores them.
        ValueMap layer = new ValueMap(ValueMap.Type.FULL, "LayerEntity");
        layer.putLong(LayerService.Key.ID, 0L);
        layer.putLong(LayerService.Key.MODEL_ID, 20L);
        layer.putLong(LayerService.Key.LAYER_TYPE_ID, 30L);
        assertThrows(AccessDeniedException.class, () -> service.saveLayer(layer));
    }
}
