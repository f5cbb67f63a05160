package se.pelrabex.mt.backend.ejb.beans.plugins;

import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import se.pelrabex.mt.backend.web.utils.EmptyString;

/**
 * The loader of the extension jars.
 */
class PluginBeanTest {

    @Test
    void aClassAskedForTwiceIsTheSameClass() throws Exception {
        Class<?> loaderClass = Class.forName(PluginBean.class.getName() + "$ExtensionClassLoader");
        Constructor<?> constructor = loaderClass.getDeclaredConstructor(URL[].class, ClassLoader.class, List.class, String.class);
        constructor.setAccessible(true);
        URL classes = EmptyString.class.getProtectionDomain().getCodeSource().getLocation();

        try (URLClassLoader loader = (URLClassLoader) constructor.newInstance(
                new URL[] {classes}, getClass().getClassLoader(), List.<Path>of(), null)) {
            Class<?> first = loader.loadClass(EmptyString.class.getName());

            assertSame(first, loader.loadClass(EmptyString.class.getName()));
        }
    }
}
