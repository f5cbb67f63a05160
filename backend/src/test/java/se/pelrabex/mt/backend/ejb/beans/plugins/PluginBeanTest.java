/*
 * Tests PluginBean without a container, reaching its private parts through reflection. One test
 * builds the bean's private nested class loader directly. The other two use a bean whose private
 * em and extensionsDirectory fields hold a proxy entity manager, backed by an in-memory list, and
 * a temporary folder. That shared fixture holds two rows of the same plugin and version, so both
 * tests exercise the case where one version has two entries.
 */
package se.pelrabex.mt.backend.ejb.beans.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.persistence.EntityManager;
import jakarta.persistence.TypedQuery;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.mt.backend.web.db.entities.InstalledPluginEntity;
import se.pelrabex.mt.backend.web.injection.ExtensionsDirectory;
import se.pelrabex.mt.backend.web.utils.EmptyString;

/**
 * The loader of the extension jars.
 */
class PluginBeanTest {

    @Test
    void aClassAskedForTwiceIsTheSameClass() throws Exception {
        // The nested loader is not reachable by name in source, so it is found by its binary name
        // with '$'.
        Class<?> loaderClass = Class.forName(PluginBean.class.getName() + "$ExtensionClassLoader");
        // The constructor is looked up by its exact parameter types; the test passes an empty path
        // list and null for the last two.
        Constructor<?> constructor = loaderClass.getDeclaredConstructor(URL[].class, ClassLoader.class, List.class, String.class);
        constructor.setAccessible(true);
        // The code source of EmptyString, a classes folder or jar, becomes the loader's only URL,
        // so the loader can find that class itself.
        URL classes = EmptyString.class.getProtectionDomain().getCodeSource().getLocation();

        try (URLClassLoader loader = (URLClassLoader) constructor.newInstance(
                new URL[] {classes}, getClass().getClassLoader(), List.<Path>of(), null)) {
            Class<?> first = loader.loadClass(EmptyString.class.getName());

            // assertSame demands the identical Class object on the second request, not merely one
            // with the same name.
            assertSame(first, loader.loadClass(EmptyString.class.getName()));
        }
    }

    @Test
    void deletingOneOfTwoEntriesOfAPluginKeepsTheirJar(@TempDir Path dir) throws Exception {
        PluginBean bean = beanWithTwoEntriesOfOneVersion(dir);
        // A file named p.jar in the extensions folder lets the test check afterwards whether
        // deleting entry 1 took it away.
        Files.write(dir.resolve("p.jar"), new byte[] {1});

        // find returns row 1 and remove takes it out of rows, so a later query sees only row 2,
        // still plugin p at 1.0.0.0.
        bean.deleteInstalledPlugin(1);

        assertTrue(Files.exists(dir.resolve("p.jar")));
    }

    @Test
    void aVersionInstalledTwiceIsMarkedInstalled(@TempDir Path dir) throws Exception {
        Method patch = PluginBean.class.getDeclaredMethod("patchVersionsWithInstalledIds", JsonObject.class);
        patch.setAccessible(true);
        JsonObject versions = Json.createObjectBuilder().add("pluginId", "p")
                .add("pluginVersions", Json.createArrayBuilder().add(Json.createObjectBuilder().add("version", "1.0.0.0"))).build();

        JsonObject patched = (JsonObject) patch.invoke(beanWithTwoEntriesOfOneVersion(dir), versions);

        assertEquals(1, patched.getJsonArray("pluginVersions").getJsonObject(0).getInt("installed-id"));
    }

    /** A bean whose database holds two server entries 1 and 2 of plugin p at version 1.0.0.0. */
    private PluginBean beanWithTwoEntriesOfOneVersion(Path dir) throws Exception {
        List<InstalledPluginEntity> rows = new ArrayList<>();
        for (long id = 1; id <= 2; id++) {
            InstalledPluginEntity entry = new InstalledPluginEntity();
            entry.setId(id);
            entry.setPluginId("p");
            entry.setVersion("1.0.0.0");
            entry.setServerCompatible(true);
            rows.add(entry);
        }
        // getResultList returns a copy of rows taken at call time, so removals show up in later
        // queries; every other method returns the proxy itself, so chained calls keep working.
        Object query = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {TypedQuery.class},
                (proxy, method, args) -> method.getName().equals("getResultList") ? List.copyOf(rows) : proxy);
        // find ignores its arguments and always gives the first remaining row; every method
        // besides find and remove, such as creating a query, returns the query proxy.
        Object em = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {EntityManager.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "find" -> rows.get(0);
                    case "remove" -> rows.remove(args[0]);
                    default -> query;
                });
        PluginBean bean = new PluginBean();
        // Fields are set by name on a bean built with new, standing in for injection.
        for (Object[] field : new Object[][] {{"em", em}, {"extensionsDirectory", new ExtensionsDirectory(dir)}}) {
            Field f = PluginBean.class.getDeclaredField((String) field[0]);
            f.setAccessible(true);
            f.set(bean, field[1]);
        }
        return bean;
    }
}
