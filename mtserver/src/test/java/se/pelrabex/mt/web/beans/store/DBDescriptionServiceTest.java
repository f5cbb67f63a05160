/*
 * Checks that saveDescriptionImpl saves a description only when its type and the model or symbol
 * it describes belong to repository 1, the repository the description names. The entity manager is
 * a proxy over the rows map. Its find looks an entity up by simple class name plus id. Its persist
 * gives the entity id 99 and records it. Any other call throws. Repository 1 owns type 10, model
 * 20 and symbol 30, and repository 2 owns type 11, model 21 and symbol 31.
 */
package se.pelrabex.mt.web.beans.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jakarta.persistence.EntityManager;

import org.junit.jupiter.api.Test;

import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.web.beans.Privileges;
import se.pelrabex.mt.web.beans.entities.ChartModelEntity;
import se.pelrabex.mt.web.beans.entities.DescriptionEntity;
import se.pelrabex.mt.web.beans.entities.DescriptionTypeEntity;
import se.pelrabex.mt.web.beans.entities.RepositoryEntity;
import se.pelrabex.mt.web.beans.entities.SymbolEntity;

/**
 * New descriptions (attribute values) saved in a repository.
 */
class DBDescriptionServiceTest {

    /** What the entity manager finds, by class name and id. */
    private final Map<String, Object> rows = new HashMap<>();

    /**
     * Every entity passed to persist, so the test can count saves and check their repository.
     */
    private final List<Object> persisted = new ArrayList<>();

    private final DBDescriptionService service = new DBDescriptionService(null);

    DBDescriptionServiceTest() {
        service.setEntityManager((EntityManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {EntityManager.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "find":
                            // For example, find(DescriptionTypeEntity.class, 10L) looks up the key
                            // "DescriptionTypeEntity10". Ids that are not in the map give null.
                            return rows.get(((Class<?>) args[0]).getSimpleName() + args[1]);
                        case "persist":
                            ((DescriptionEntity) args[0]).setId(99L);
                            persisted.add(args[0]);
                            return null;
                        default:
                            // Any other call fails the test instead of quietly returning null.
                            throw new UnsupportedOperationException(method.getName());
                    }
                }));
        RepositoryEntity ours = repository(1);
        RepositoryEntity other = repository(2);
        rows.put("RepositoryEntity1", ours);
        rows.put("RepositoryEntity2", other);
        rows.put("DescriptionTypeEntity10", type(ours));
        rows.put("DescriptionTypeEntity11", type(other));
        rows.put("ChartModelEntity20", model(ours));
        rows.put("ChartModelEntity21", model(other));
        rows.put("SymbolEntity30", symbol(ours));
        rows.put("SymbolEntity31", symbol(other));
    }

    @Test
    void aDescriptionIsMadeOnlyWithTheTypeAndObjectOfItsRepository() {
        // The same call on a model and on a symbol, each returning the id that persist assigned.
        assertEquals(99L, service.saveDescriptionImpl(description(10, "modelId", 20), new Privileges()));
        assertEquals(99L, service.saveDescriptionImpl(description(10, "symbolId", 30), new Privileges()));
        assertEquals(2, persisted.size());

        // These three fail in turn on type 11, model 21 and symbol 31, each of which belongs to
        // repository 2.
        assertThrows(IllegalArgumentException.class,
                () -> service.saveDescriptionImpl(description(11, "modelId", 20), new Privileges()));
        assertThrows(IllegalArgumentException.class,
                () -> service.saveDescriptionImpl(description(10, "modelId", 21), new Privileges()));
        assertThrows(IllegalArgumentException.class,
                () -> service.saveDescriptionImpl(description(10, "symbolId", 31), new Privileges()));
        // Still 2, so none of the rejected calls reached persist.
        assertEquals(2, persisted.size());
        // Compares by identity with the entity stored under "RepositoryEntity1".
        assertTrue(persisted.stream().allMatch(d -> ((DescriptionEntity) d).getRepositoryEntity() == rows.get("RepositoryEntity1")));
    }

    /** A new description in repository 1 of the type, on the model or symbol (key) of the id. */
    private static ValueMap description(long typeID, String key, long objectID) {
        // The type is given only by its id, in a HEADER value map.
        ValueMap type = new ValueMap(ValueMap.Type.HEADER, "DescriptionTypeEntity");
        type.putLong("id", typeID);
        ValueMap vm = new ValueMap(ValueMap.Type.FULL, "DescriptionEntity");
        vm.putLong("repositoryID", 1L);
        vm.putLong("id", 0L);
        vm.putValueMap("descriptionType", type);
        // The key is "modelId" or "symbolId", so one helper builds both kinds of description.
        vm.putLong(key, objectID);
        // Differs per call, for example "d10modelId20" for type 10 on model 20.
        vm.putString("uuid", "d" + typeID + key + objectID);
        vm.putMap("languageMap", new HashMap<Long, String>());
        return vm;
    }

    private static RepositoryEntity repository(long id) {
        RepositoryEntity repository = new RepositoryEntity();
        repository.setId(id);
        return repository;
    }

    private static DescriptionTypeEntity type(RepositoryEntity repository) {
        DescriptionTypeEntity type = new DescriptionTypeEntity();
        type.setRepositoryEntity(repository);
        return type;
    }

    private static ChartModelEntity model(RepositoryEntity repository) {
        ChartModelEntity model = new ChartModelEntity();
        model.setRepositoryEntity(repository);
        return model;
    }

    private static SymbolEntity symbol(RepositoryEntity repository) {
        SymbolEntity symbol = new SymbolEntity("Task");
        symbol.setRepositoryEntity(repository);
        return symbol;
    }
}
