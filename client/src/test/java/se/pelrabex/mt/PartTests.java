package se.pelrabex.mt;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import se.pelrabex.common.resources.IconURLConnectionFactory;

/**
 * What the unit tests of a part's screens share: stand-ins of interfaces, a run with the part's
 * own resource bundles, and the icons of its screens.
 */
public final class PartTests {

    private PartTests() {
    }

    /** A stand-in of the interface whose named methods answer as given, the others null. */
    @SuppressWarnings("unchecked")
    public static <T> T stub(Class<T> type, Map<String, Object> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> switch (method.getName()) {
                    case "equals" -> proxy == args[0];
                    case "hashCode" -> System.identityHashCode(proxy);
                    default -> answers.get(method.getName());
                });
    }

    /**
     * Runs the task in a class loader of the test's class path and the part's resources (for
     * example "039_matrix"), whose bundles are the part's own, as in the part's bundle of the
     * client. As there, a resource is also found by its name with a leading slash.
     */
    @SuppressWarnings("unchecked")
    public static String runWithPartResources(String part, Class<? extends Callable<String>> task) throws Exception {
        List<URL> urls = new ArrayList<>();
        urls.add(Path.of("../" + part + "/src/main/resources").toUri().toURL());
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(Path.of(entry).toUri().toURL());
        }
        try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]),
                ClassLoader.getPlatformClassLoader()) {
            @Override
            public URL findResource(String name) {
                return super.findResource(name.startsWith("/") ? name.substring(1) : name);
            }
        }) {
            return ((Callable<String>) loader.loadClass(task.getName()).getDeclaredConstructor().newInstance())
                    .call();
        }
    }

    /**
     * Opens the screens' "icon:" addresses with the project's icon factory, as the framework's URL
     * handlers service does in the client. A test run earlier in this JVM may have set it already.
     */
    public static void openIcons() {
        try {
            URL.setURLStreamHandlerFactory(protocol -> "icon".equals(protocol) ? new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return new IconURLConnectionFactory().createConnection(url, this);
                }
            } : null);
        } catch (Error alreadySet) {
            // the JVM's factory stays
        }
    }
}
