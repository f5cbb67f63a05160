package se.pelrabex.extender;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.Version;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.util.tracker.ServiceTracker;

import se.pelrabex.extensions.store.MTStore;

/**
 * The embedded OSGi framework of the client. The application class path holds the libraries: the
 * plug-in API, the common code, the external jars and the framework; the system bundle exports
 * their packages. Every plug-in is a bundle of its own, with its own class loader and resources,
 * in the bundles folder (system property {@code 2c8.bundles}, by default the {@code bundles}
 * folder beside the class path folder); the Declarative Services runtime, a bundle of the same
 * folder, starts the components of their {@code OSGI-INF/*.xml} descriptors.
 */
public final class ExtensionFramework {

    private static final Logger LOG = Logger.getLogger(ExtensionFramework.class.getName());

    private static final String BUNDLES_PROPERTY = "2c8.bundles";

    private static final String H2_MV_STORE = "h2.mvStore";

    /**
     * The resource folder of service declarations, as a package name.
     */
    private static final String SERVICE_DECLARATIONS = "META-INF.services";

    /**
     * The resource folders, as package names, of the store beans on the class path that the local
     * repository reads from a bundle: the persistence unit and mapping files and the database
     * scripts.
     */
    private static final String[] STORE_RESOURCES = {"META-INF", "sql", "sql.*"};

    private static Framework framework;

    private static Path storage;

    private ExtensionFramework() {
    }

    /**
     * Starts the framework and installs and starts the bundles of the bundles folder. Returns when
     * they are all started; the components whose references are satisfied are active by then.
     */
    public static synchronized void start() throws BundleException, IOException {
        if (framework != null) {
            throw new IllegalStateException("The extension framework is already started");
        }
        File folder = getBundleFolder();
        File[] jars = folder.listFiles(file -> file.isFile() && file.getName().endsWith(".jar"));
        if (jars == null || jars.length == 0) {
            throw new BundleException("No bundles in " + folder.getAbsolutePath());
        }
        Arrays.sort(jars, Comparator.comparing(File::getName));

        Iterator<FrameworkFactory> factories = ServiceLoader.load(FrameworkFactory.class,
                ExtensionFramework.class.getClassLoader()).iterator();
        if (!factories.hasNext()) {
            throw new BundleException("No OSGi framework on the class path");
        }
        FrameworkFactory factory = factories.next();

        // A package of the class path that a bundle holds too is split: its classes are looked up
        // on the class path first and then in the bundle.
        Set<String> bundlePackages = new HashSet<>();
        for (File jar : jars) {
            try (JarFile file = new JarFile(jar)) {
                Manifest manifest = file.getManifest();
                if (manifest != null) {
                    bundlePackages.addAll(parseExports(
                            manifest.getMainAttributes().getValue(Constants.EXPORT_PACKAGE)).keySet());
                }
            }
        }
        Map<String, String> classPath = getClassPathPackages(factory);
        List<String> exported = new ArrayList<>();
        List<String> split = new ArrayList<>();
        for (Map.Entry<String, String> pkg : classPath.entrySet()) {
            if (bundlePackages.contains(pkg.getKey())) {
                split.add(pkg.getKey());
            } else {
                exported.add(pkg.getValue() == null ? pkg.getKey()
                        : pkg.getKey() + ";version=\"" + pkg.getValue() + "\"");
            }
        }
        if (!split.isEmpty()) {
            LOG.log(Level.INFO, "Packages both on the class path and in bundles: {0}", split);
        }

        // The local repositories are H2 page store files (NAME.h2.db), which the data sources of
        // the bundles look for; the H2 release on the class path creates another format unless
        // told otherwise.
        if (System.getProperty(H2_MV_STORE) == null) {
            System.setProperty(H2_MV_STORE, "false");
        }

        Map<String, String> properties = new HashMap<>();
        storage = Files.createTempDirectory("extension-framework");
        properties.put(Constants.FRAMEWORK_STORAGE, storage.toString());
        properties.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        properties.put(Constants.FRAMEWORK_BUNDLE_PARENT, Constants.FRAMEWORK_BUNDLE_PARENT_FRAMEWORK);
        properties.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, String.join(",", exported));
        // Service declarations of the class path stay visible to the service loaders that use a
        // bundle's class loader, as the persistence runtime of the local repository does.
        split.add(SERVICE_DECLARATIONS);
        split.addAll(Arrays.asList(STORE_RESOURCES));
        properties.put(Constants.FRAMEWORK_BOOTDELEGATION, String.join(",", split));
        properties.put("felix.fileinstall.dir", getPluginFolders());
        copySystemProperty(properties, "felix.fileinstall.prioritized");
        copySystemProperty(properties, "felix.fileinstall.poll");

        Framework created = factory.newFramework(properties);
        created.init();
        BundleContext context = created.getBundleContext();
        context.addServiceListener(ExtensionFramework::logRegistration);
        List<Bundle> bundles = new ArrayList<>();
        for (File jar : jars) {
            try {
                bundles.add(context.installBundle(jar.toURI().toString()));
            } catch (BundleException ex) {
                LOG.log(Level.SEVERE, "Failed to install " + jar, ex);
            }
        }
        created.start();
        framework = created;
        for (Bundle bundle : bundles) {
            if (bundle.getHeaders().get(Constants.FRAGMENT_HOST) != null) {
                continue;
            }
            try {
                bundle.start();
            } catch (BundleException ex) {
                LOG.log(Level.SEVERE, "Failed to start " + bundle.getSymbolicName(), ex);
            }
        }
    }

    /**
     * @return the context of the framework's system bundle
     */
    public static BundleContext getContext() {
        Framework current = framework;
        if (current == null) {
            throw new IllegalStateException("The extension framework is not started");
        }
        return current.getBundleContext();
    }

    /**
     * @return the best ranked service of the type, or null when none is registered
     */
    public static <T> T getService(Class<T> type) {
        BundleContext context = getContext();
        ServiceReference<T> reference = context.getServiceReference(type);
        return reference == null ? null : context.getService(reference);
    }

    /**
     * @return the store service, or null when it is not registered
     */
    public static MTStore getStore() {
        return getService(MTStore.class);
    }

    /**
     * @return a tracker, not yet opened, of the services registered under the class name
     */
    public static ServiceTracker createServiceTracker(String className) {
        return new ServiceTracker<>(getContext(), className, null);
    }

    /**
     * Stops the framework with all its bundles and waits until it has stopped. Does nothing when
     * the framework is not running.
     */
    public static void close() {
        Framework current;
        Path cache;
        synchronized (ExtensionFramework.class) {
            current = framework;
            cache = storage;
            framework = null;
            storage = null;
        }
        if (current == null) {
            return;
        }
        try {
            current.stop();
            current.waitForStop(0);
            deleteTree(cache);
        } catch (BundleException ex) {
            LOG.log(Level.SEVERE, "Failed to stop the extension framework", ex);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            LOG.log(Level.WARNING, "Interrupted while the extension framework stopped", ex);
        }
    }

    /**
     * Logs each service that is registered, with its bundle and, for the service of a component,
     * the component's name.
     */
    private static void logRegistration(ServiceEvent event) {
        if (event.getType() != ServiceEvent.REGISTERED) {
            return;
        }
        ServiceReference<?> reference = event.getServiceReference();
        Object component = reference.getProperty("component.name");
        LOG.log(Level.INFO, "Registered {0} of {1}{2}", new Object[] {
            Arrays.toString((String[]) reference.getProperty(Constants.OBJECTCLASS)),
            reference.getBundle() == null ? "?" : reference.getBundle().getSymbolicName(),
            component == null ? "" : " (component " + component + ")"});
    }

    private static void copySystemProperty(Map<String, String> properties, String name) {
        String value = System.getProperty(name);
        if (value != null) {
            properties.put(name, value);
        }
    }

    /**
     * The bundles folder: the {@code 2c8.bundles} system property when it is set, otherwise the
     * {@code bundles} folder beside the folder of the jar that holds this class.
     */
    private static File getBundleFolder() {
        String folder = System.getProperty(BUNDLES_PROPERTY);
        if (folder != null) {
            return new File(folder);
        }
        File jar = codeSource(ExtensionFramework.class.getProtectionDomain().getCodeSource());
        File lib = jar == null ? null : jar.getAbsoluteFile().getParentFile();
        return lib == null || lib.getParentFile() == null
                ? new File("bundles") : new File(lib.getParentFile(), "bundles");
    }

    /**
     * The folders that the file install bundle watches for plug-in bundles: the
     * {@code felix.fileinstall.dir} system property when it is set, otherwise the plugins folder
     * of the local application data.
     */
    private static String getPluginFolders() {
        String folders = System.getProperty("felix.fileinstall.dir");
        if (folders != null) {
            return folders;
        }
        String local = System.getProperty("2c8.appdata.local", System.getProperty("java.io.tmpdir"));
        File plugins = new File(local, "plugins");
        if (!plugins.isDirectory() && !plugins.mkdirs()) {
            LOG.log(Level.WARNING, "Cannot create the plug-in folder {0}", plugins);
        }
        return plugins.getAbsolutePath();
    }

    /**
     * @return the packages of the application class path, each with its version when the jar
     * exports it in its manifest, without the runtime's own packages and the framework's
     */
    private static Map<String, String> getClassPathPackages(FrameworkFactory factory) throws IOException {
        Set<String> runtime = new HashSet<>();
        for (Module module : ModuleLayer.boot().modules()) {
            runtime.addAll(module.getPackages());
        }
        File frameworkJar = codeSource(factory.getClass().getProtectionDomain().getCodeSource());
        frameworkJar = frameworkJar == null ? null : frameworkJar.getAbsoluteFile();
        Map<String, String> packages = new TreeMap<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            File root = new File(entry).getAbsoluteFile();
            if (entry.isEmpty() || root.equals(frameworkJar)) {
                continue;
            }
            Set<String> found = new TreeSet<>();
            Map<String, String> versions = new HashMap<>();
            if (root.isDirectory()) {
                try (Stream<Path> files = Files.walk(root.toPath())) {
                    files.filter(file -> file.toString().endsWith(".class")).forEach(file -> {
                        Path folder = root.toPath().relativize(file).getParent();
                        if (folder != null) {
                            found.add(folder.toString().replace(File.separatorChar, '.'));
                        }
                    });
                }
            } else if (root.isFile()) {
                try (JarFile jar = new JarFile(root)) {
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        String name = entries.nextElement().getName();
                        int slash = name.lastIndexOf('/');
                        if (name.endsWith(".class") && slash > 0 && !name.startsWith("META-INF/")) {
                            found.add(name.substring(0, slash).replace('/', '.'));
                        }
                    }
                    Manifest manifest = jar.getManifest();
                    if (manifest != null) {
                        versions = parseExports(manifest.getMainAttributes().getValue(Constants.EXPORT_PACKAGE));
                    }
                }
            }
            for (String pkg : found) {
                if (!runtime.contains(pkg) && !pkg.startsWith("java.") && !packages.containsKey(pkg)) {
                    packages.put(pkg, versions.get(pkg));
                }
            }
        }
        return packages;
    }

    /**
     * @return the packages of an Export-Package header, each with its version or null
     */
    private static Map<String, String> parseExports(String header) {
        Map<String, String> exports = new HashMap<>();
        if (header == null) {
            return exports;
        }
        for (String clause : splitOutsideQuotes(header, ',')) {
            List<String> parts = splitOutsideQuotes(clause, ';');
            String version = null;
            List<String> names = new ArrayList<>();
            for (String part : parts) {
                String text = part.trim();
                int eq = text.indexOf('=');
                if (eq < 0) {
                    names.add(text);
                } else if (eq > 0 && text.charAt(eq - 1) != ':'
                        && ("version".equals(text.substring(0, eq).trim())
                            || "specification-version".equals(text.substring(0, eq).trim()))) {
                    version = text.substring(eq + 1).trim().replace("\"", "");
                }
            }
            if (version != null) {
                try {
                    Version.parseVersion(version);
                } catch (IllegalArgumentException ex) {
                    version = null;
                }
            }
            for (String name : names) {
                exports.put(name, version);
            }
        }
        return exports;
    }

    private static List<String> splitOutsideQuotes(String text, char separator) {
        List<String> parts = new ArrayList<>();
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (c == separator && !quoted) {
                parts.add(text.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(text.substring(start));
        return parts;
    }

    private static File codeSource(CodeSource source) {
        URL location = source == null ? null : source.getLocation();
        if (location == null) {
            return null;
        }
        try {
            return new File(location.toURI());
        } catch (URISyntaxException | IllegalArgumentException ex) {
            return null;
        }
    }

    private static void deleteTree(Path root) {
        if (root == null) {
            return;
        }
        try (Stream<Path> files = Files.walk(root)) {
            files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
        } catch (IOException ex) {
            LOG.log(Level.FINE, "Cannot delete " + root, ex);
        }
    }
}
