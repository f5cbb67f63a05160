package se.pelrabex.extender;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.TreeMap;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.util.tracker.ServiceTracker;

import se.pelrabex.extensions.store.MTStore;

/**
 * The embedded OSGi framework of the client. The client's classes stay on the application class
 * path: the framework's bundles load them from there (boot delegation), the OSGi service packages
 * that the components share are exported by the system bundle, and the Declarative Services
 * runtime reads the components from the {@code OSGI-INF/*.xml} descriptors of each class path
 * entry, one bundle per entry.
 */
public final class ExtensionFramework {

    private static final Logger LOG = Logger.getLogger(ExtensionFramework.class.getName());

    /**
     * Packages that every bundle loads from the application class path.
     */
    private static final String BOOT_DELEGATION = "se.pelrabex.*,galvovan.*,"
            + "org.osgi.service.component,org.osgi.service.component.*,"
            + "org.osgi.util.promise,org.osgi.util.function";

    /**
     * Packages of the application class path that the system bundle exports besides its own; the
     * Declarative Services runtime imports them.
     */
    private static final String SYSTEM_PACKAGES_EXTRA = "org.osgi.service.component;version=\"1.5.0\","
            + "org.osgi.service.component.runtime;version=\"1.5.0\","
            + "org.osgi.service.component.runtime.dto;version=\"1.5.0\","
            + "org.osgi.util.promise;version=\"1.0.0\","
            + "org.osgi.util.function;version=\"1.0.0\"";

    /**
     * The class whose jar is the Declarative Services runtime bundle.
     */
    private static final String SCR_ACTIVATOR = "org/apache/felix/scr/impl/Activator.class";

    /**
     * Bundle activators of the client, each started in a bundle of its own when it is on the class
     * path.
     */
    private static final String[] ACTIVATORS = {
        "se.pelrabex.mt.activation.ActivationBundleActivator",
        "se.pelrabex.mt.fileinstall.impl.Activator",
        "se.pelrabex.mt.measurement.MeasurementActivator"
    };

    private static final String DESCRIPTOR_FOLDER = "OSGI-INF/";

    private static Framework framework;

    private ExtensionFramework() {
    }

    /**
     * Starts the framework, the Declarative Services runtime, the component bundles and the
     * activator bundles. Returns when they are all started; the components whose references are
     * satisfied are active by then.
     */
    public static synchronized void start() throws BundleException, IOException {
        if (framework != null) {
            throw new IllegalStateException("The extension framework is already started");
        }
        Map<String, String> properties = new HashMap<>();
        Path storage = Files.createTempDirectory("extension-framework");
        storage.toFile().deleteOnExit();
        properties.put(Constants.FRAMEWORK_STORAGE, storage.toString());
        properties.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        properties.put(Constants.FRAMEWORK_BUNDLE_PARENT, Constants.FRAMEWORK_BUNDLE_PARENT_FRAMEWORK);
        properties.put(Constants.FRAMEWORK_BOOTDELEGATION, BOOT_DELEGATION);
        properties.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, SYSTEM_PACKAGES_EXTRA);
        properties.put("felix.fileinstall.dir", getPluginFolders());
        copySystemProperty(properties, "felix.fileinstall.prioritized");
        copySystemProperty(properties, "felix.fileinstall.poll");

        Iterator<FrameworkFactory> factories = ServiceLoader.load(FrameworkFactory.class,
                ExtensionFramework.class.getClassLoader()).iterator();
        if (!factories.hasNext()) {
            throw new BundleException("No OSGi framework on the class path");
        }
        Framework created = factories.next().newFramework(properties);
        created.init();
        BundleContext context = created.getBundleContext();

        List<Bundle> bundles = new ArrayList<>();
        bundles.add(installRuntime(context));
        bundles.addAll(installComponentBundles(context));
        bundles.addAll(installActivatorBundles(context));
        created.start();
        framework = created;
        for (Bundle bundle : bundles) {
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
        synchronized (ExtensionFramework.class) {
            current = framework;
            framework = null;
        }
        if (current == null) {
            return;
        }
        try {
            current.stop();
            current.waitForStop(0);
        } catch (BundleException ex) {
            LOG.log(Level.SEVERE, "Failed to stop the extension framework", ex);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            LOG.log(Level.WARNING, "Interrupted while the extension framework stopped", ex);
        }
    }

    private static void copySystemProperty(Map<String, String> properties, String name) {
        String value = System.getProperty(name);
        if (value != null) {
            properties.put(name, value);
        }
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
     * Installs the Declarative Services runtime from the jar on the class path that holds it.
     */
    private static Bundle installRuntime(BundleContext context) throws BundleException {
        URL activator = ExtensionFramework.class.getClassLoader().getResource(SCR_ACTIVATOR);
        if (activator == null || !"jar".equals(activator.getProtocol())) {
            throw new BundleException("The Declarative Services runtime is not on the class path");
        }
        String spec = activator.toString();
        String location = spec.substring("jar:".length(), spec.indexOf("!/"));
        return context.installBundle(location);
    }

    /**
     * Installs one bundle for every class path entry that holds component descriptors.
     */
    private static List<Bundle> installComponentBundles(BundleContext context) throws IOException, BundleException {
        List<Bundle> bundles = new ArrayList<>();
        int index = 0;
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            File root = new File(entry);
            Map<String, byte[]> descriptors = readDescriptors(root);
            if (descriptors.isEmpty()) {
                continue;
            }
            String name = "extension.components." + (index++) + "." + symbolicName(root);
            Manifest manifest = createManifest(name);
            manifest.getMainAttributes().putValue("Service-Component", String.join(",", descriptors.keySet()));
            bundles.add(context.installBundle("components:" + root.toURI(),
                    new ByteArrayInputStream(createJar(manifest, descriptors))));
            LOG.log(Level.INFO, "Components of {0}: {1}", new Object[]{root, descriptors.keySet()});
        }
        return bundles;
    }

    /**
     * Installs one bundle for every activator that is on the class path.
     */
    private static List<Bundle> installActivatorBundles(BundleContext context) throws IOException, BundleException {
        List<Bundle> bundles = new ArrayList<>();
        for (String activator : ACTIVATORS) {
            String resource = activator.replace('.', '/') + ".class";
            if (ExtensionFramework.class.getClassLoader().getResource(resource) == null) {
                LOG.log(Level.INFO, "{0} is not on the class path", activator);
                continue;
            }
            Manifest manifest = createManifest(activator);
            manifest.getMainAttributes().putValue(Constants.BUNDLE_ACTIVATOR, activator);
            bundles.add(context.installBundle("activator:" + activator,
                    new ByteArrayInputStream(createJar(manifest, new TreeMap<>()))));
        }
        return bundles;
    }

    private static Manifest createManifest(String symbolicName) {
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attributes.putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
        attributes.putValue(Constants.BUNDLE_SYMBOLICNAME, symbolicName);
        attributes.putValue(Constants.BUNDLE_VERSION, "1.0.0");
        attributes.putValue(Constants.DYNAMICIMPORT_PACKAGE, "*");
        return manifest;
    }

    private static byte[] createJar(Manifest manifest, Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(bytes, manifest)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                jar.putNextEntry(new JarEntry(entry.getKey()));
                jar.write(entry.getValue());
                jar.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /**
     * @return the descriptors in the OSGI-INF folder of a class path entry, by their path in it
     */
    private static Map<String, byte[]> readDescriptors(File root) throws IOException {
        Map<String, byte[]> descriptors = new TreeMap<>();
        if (root.isDirectory()) {
            File[] files = new File(root, DESCRIPTOR_FOLDER).listFiles(
                    file -> file.isFile() && file.getName().endsWith(".xml"));
            if (files != null) {
                for (File file : files) {
                    descriptors.put(DESCRIPTOR_FOLDER + file.getName(), Files.readAllBytes(file.toPath()));
                }
            }
        } else if (root.isFile()) {
            try (JarFile jar = new JarFile(root)) {
                Enumeration<JarEntry> entries = jar.entries();
                while (entries.hasMoreElements()) {
                    JarEntry entry = entries.nextElement();
                    String name = entry.getName();
                    if (!entry.isDirectory() && name.startsWith(DESCRIPTOR_FOLDER) && name.endsWith(".xml")
                            && name.indexOf('/', DESCRIPTOR_FOLDER.length()) < 0) {
                        try (InputStream in = jar.getInputStream(entry)) {
                            descriptors.put(name, in.readAllBytes());
                        }
                    }
                }
            }
        }
        return descriptors;
    }

    private static String symbolicName(File root) {
        String name = root.getName().replaceAll("\\.jar$", "");
        if (root.isDirectory() && root.getParentFile() != null) {
            name = root.getParentFile().getName() + "." + name;
        }
        return name.replaceAll("[^A-Za-z0-9_.-]", "_");
    }
}
