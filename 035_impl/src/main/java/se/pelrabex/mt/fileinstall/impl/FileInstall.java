/*
 * Polls a set of root folders and keeps the framework's installed bundles in step with the bundle
 * files found there. A Scanner reports which paths are new, changed or gone, and each poll handles
 * them in that order: uninstall the gone ones, install and start the new ones, then update the
 * changed ones. New files named in the priority list are installed and started as a group, in list
 * order, before the rest are installed. Progress and scan events go to every registered
 * FileInstallListener service. Errors are logged, and most of them also write a marker file into
 * the bundle cache folder.
 */
package se.pelrabex.mt.fileinstall.impl;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.wiring.BundleCapability;
import org.osgi.framework.wiring.BundleRequirement;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.framework.wiring.BundleWiring;

import se.pelrabex.extensions.ui.FileInstallListener;

/**
 * A poor mans OSGi FileInstall Bundle implementation.
 */
public class FileInstall implements Runnable {
    
    /**
     * Cleared by stop(); the poll loop checks it only between rounds, so a scan and sleep already
     * in progress finish first.
     */
    private final AtomicBoolean running = new AtomicBoolean(true);
    private final BundleContext ctx;
    /**
     * Holds the roots and gives each poll the paths that were added, changed or removed since the
     * previous one.
     */
    private final Scanner scanner;
    private final Duration poll;
    private final List<String> prioritized;

    public FileInstall(BundleContext ctx, Set<Path> roots, List<String> prioritized, Duration poll) {
        this.ctx = ctx;
        this.scanner = new Scanner(ctx, roots);
        this.poll = poll;
        // The caller's list is copied, so later changes to it do not affect the ordering; a name's
        // index in it sets its install and start position.
        this.prioritized = new ArrayList(prioritized);
    }

    @Override
    public void run() {
        // A failed round is only logged and the loop goes on, so one bad scan does not end
        // polling.
        while(running.get()) {
            try {
                checkFileSystem();
                Thread.sleep(poll.toMillis());
            } catch(Exception ex) {
                Logger.getLogger(FileInstall.class.getName()).log(Level.SEVERE, "Scan failed", ex);
            }
        }
    }
    
    public void stop() {
        running.set(false);
        // TODO: interrupt the sleep
    }

    /**
     * 1. Scan bundle folders for changed bundles
     * 2. Classify the list of installed and updated bundles
     * 3. Install and start bundles, prioritized ones first
     */
    private void checkFileSystem() {
        // The stopped event is fired in the finally block, so listeners get a stopped event for
        // every started one, even when the scan throws.
        fireScanStarted();
        try {
            Scanner.Scan scan = scanner.scan();
            // Removals run before installs, so a file replaced by one with a new name is
            // uninstalled before its successor is installed.
            remove(scan.removed);
            install(bundles(scan.installed));
            update(bundles(scan.updated));
        } catch(Exception ex) {
            failed("Scan failed", ex);
        } finally {
            fireScanStopped();
        }
    }
    
    /**
     * A path that cannot be read as a bundle file is logged and dropped, so the result can be
     * shorter than the input.
     */
    private static Collection<BundleFile> bundles(Collection<Path> paths) {
        List<BundleFile> result = new ArrayList<>();
        for (Path path : paths) {
            try {
                result.add(new BundleFile(path));
            } catch(Exception ex) {
                Logger.getLogger(FileInstall.class.getName()).log(Level.SEVERE, "Failed to read bundle " + path, ex);
            }
        }
        return result;
    }
    
    private void install(Collection<BundleFile> installed) {
        if(installed.isEmpty()) {
            return;
        }
        
        // With several files of one name in a single scan, only the highest version goes on.
        Collection<BundleFile> latestVersion = onlyLatestVersion(installed);
        
        // [NewlyInstalled] - [AlreadyLaterVersionStarted]
        Collection<BundleFile> bfs = latestVersion.stream().filter(newly -> !isLaterVersionStarted(newly)).collect(Collectors.toSet());
        
        List<Bundle> bundles = new ArrayList<>();
        // Each file counts twice, once when installed and once when started. With 3 files the
        // total is 6, so progress runs 0, 17, 33 while installing and 50, 67, 83 while starting.
        int totalCount = bfs.size() * 2;
        int currentCount = 0; 
        
        // install+start prioritized bundles 
        List<BundleFile> prios = bfs.stream()
                .filter(file -> prioritized.contains(file.getName()))
                .sorted(new Comparator<BundleFile>() {
                    @Override
                    public int compare(BundleFile o1, BundleFile o2) {
                        String s1 = o1.getName();
                        String s2 = o2.getName();
                        // Orders the prioritized files by their position in the priority list, so
                        // a name listed earlier is installed and started earlier.
                        return Integer.compare(prioritized.indexOf(s1), prioritized.indexOf(s2));
                    }
                })
                .collect(Collectors.toList());
        // These come from a set, so their install order is not defined.
        List<BundleFile> others = bfs.stream()
                .filter(file -> !prioritized.contains(file.getName()))
                .collect(Collectors.toList());

        for(BundleFile bf : prios) {
            Path path = Path.of(URI.create(bf.getLocation()));
            fireInstallProgress(currentCount, totalCount, String.format("%s", path.getFileName()));
            try {
                bundles.add(installBundle(bf));
            } catch (Exception ex) {
                failed("Failed to install bundle " + bf.getLocation(), ex);
            }
            // The counter also moves when an install fails, but that bundle is missing from the
            // start loop, so the last percentage reported can stay lower.
            currentCount++;
        }
        
        // TODO: we need to reorder the install
        //       first install the ones that have 'system capabilities' (like JavaFX), then the rest
        //       otherwise unresolved packages won't resolve
        for(Bundle bundle : bundles) {
            fireStartProgress(currentCount, totalCount, String.format("%s", bundle.getLocation()));
            try {
                // START_ACTIVATION_POLICY makes the framework honour a bundle's declared
                // activation policy instead of activating it eagerly.
                bundle.start(Bundle.START_ACTIVATION_POLICY);
            } catch (Exception ex) {
                // A start that fails because imports cannot be resolved only prints the missing
                // packages and does not call failed(), so no cache marker is written for it.
                if(ex instanceof BundleException be && isUnresolvableException(be)) {
                    logAllUnresolvablePackages(bundle);
                } else {
                    failed("Failed to start bundle " + bundle.getLocation(), ex);
                }
            }
            currentCount++;
        }
        // Cleared so the start loop below starts only the non-prioritized bundles installed after
        // it.
        bundles.clear();
        
        // install+start other bundles
        for(BundleFile bf : others) {
            Path path = Path.of(URI.create(bf.getLocation()));
            fireInstallProgress(currentCount, totalCount, String.format("%s", path.getFileName()));
            try {
                bundles.add(installBundle(bf));
            } catch (Exception ex) {
                failed("Failed to install bundle " + bf.getLocation(), ex);
            }
            currentCount++;
        }
        
        // TODO: we need to reorder the start
        //       first start the ones that have 'system capabilities' (like JavaFX), then the rest
        //       otherwise unresolved packages won't resolve
        for(Bundle bundle : bundles) {
            fireStartProgress(currentCount, totalCount, String.format("%s", bundle.getLocation()));
            try {
                bundle.start(Bundle.START_ACTIVATION_POLICY);
            } catch (Exception ex) {
                if(ex instanceof BundleException be && isUnresolvableException(be)) {
                    logAllUnresolvablePackages(bundle);
                } else {
                    failed("Failed to start bundle " + bundle.getLocation(), ex);
                }
            }
            currentCount++;
        }
    }

    /**
     * Prints every package import of the bundle that no wired bundle exports, with the versions of
     * that package that do exist. It is diagnostic output only and changes no bundle state.
     */
    private void logAllUnresolvablePackages(Bundle bundle) {
        BundleRevision revision = bundle.adapt(BundleRevision.class);
        if(revision == null) {
            return;
        }
        
        Set<BundleCapability> exportedPackages = new HashSet<>();
        for(Bundle b : ctx.getBundles()) {
            // Only bundles in these states have a wiring to read capabilities from; a bundle that
            // is merely installed is skipped.
            if(b.getState() == Bundle.RESOLVED || b.getState() == Bundle.STARTING
                    || b.getState() == Bundle.ACTIVE || b.getState() == Bundle.STOPPING) {
                BundleWiring bw = b.adapt(BundleWiring.class);
                List<BundleCapability> caps = bw.getCapabilities(BundleRevision.PACKAGE_NAMESPACE);
                exportedPackages.addAll(caps);
            }
        }
        
        List<BundleRequirement> unresolvedPackages = new ArrayList<>();
        // Uses the declared requirements, so an optional import with no match is also listed.
        for(BundleRequirement req : revision.getDeclaredRequirements(BundleRevision.PACKAGE_NAMESPACE)) {
            boolean packageResolves = false;
            for(BundleCapability exportedPackage : exportedPackages) {
                if(req.matches(exportedPackage)) {
                    packageResolves = true;
                    break;
                }
            }
            if(!packageResolves) {
                unresolvedPackages.add(req);
            }
        }
        
        Map<String, List<String>> existing = new HashMap<>();
        for(BundleCapability cap : exportedPackages) {
            Map<String, Object> attributes = new HashMap<>(cap.getAttributes());
            String pkg = attributes.get(BundleRevision.PACKAGE_NAMESPACE).toString();
            // An export with no version attribute is recorded as an empty string.
            String ver = attributes.getOrDefault("version", "").toString();
            existing.computeIfAbsent(pkg, key -> new ArrayList<>()).add(ver);
        }
        
        System.out.println("UNRESOLVED PACKAGES: ");
        // Printed to standard output rather than the logger.
        unresolvedPackages.forEach(unresolved -> System.out.printf("\t%s (%s)\n", unresolved, getExistingVersionsLogMessage(unresolved, existing)));
    }
    
    /**
     * Gives "n/a" when no package name can be read from the requirement, the known versions when
     * the package is exported, and a not-found note otherwise.
     */
    private static String getExistingVersionsLogMessage(BundleRequirement req, Map<String, List<String>> existing) {
        String pkg = getBundleRequirementPackage(req);
        if(pkg == null) {
            return "n/a";
        }
        List<String> existingVersion = existing.get(pkg);
        if(existingVersion != null) {
            return "you have version " + existingVersion;
        }
        return "you don't have package";
    }
    
    /**
     * Reads the package name out of the requirement's text form, from just after the namespace key
     * up to the next closing parenthesis. For example, text holding
     * "(osgi.wiring.package=a.b)(version>=1.0)" gives "a.b". It returns null when the key is
     * absent or no ')' follows it, so the result depends on the framework's toString format.
     */
    private static String getBundleRequirementPackage(BundleRequirement req) {
        String text = req.toString();
        String MAGIC = "osgi.wiring.package=";
        int idx = text.indexOf(MAGIC);
        if(idx == -1) {
            return null;
        }
        int start = idx + MAGIC.length();
        int end = start;
        while(end < text.length() && text.charAt(end) != ')') {
            end++;
        }
        if(end == text.length()) {
            return null;
        }
        return text.substring(start, end);
    }
    
    private boolean isUnresolvableException(BundleException ex) {
        // Recognises a resolve failure only by the start of the exception message.
        return ex.getMessage() != null && ex.getMessage().startsWith("Unable to resolve");
    }
    
    /**
     * Are there any installed bundles that have the same name as {@code newly},
     * and a higher version as {@code newly}.
     */
    private boolean isLaterVersionStarted(BundleFile newly) {
        // Compares against every bundle the framework knows, in any state, not only started ones.
        // A bundle of equal version does not block the install.
        return installedBundles().filter(started -> started.getName().equals(newly.getName()))
                .filter(started -> started.getVersion().compareTo(newly.getVersion()) > 0)
                .findAny().isPresent();
    }
    
    private Set<BundleFile> onlyLatestVersion(Collection<BundleFile> bfs) {
        // Each file maps to the highest-version file of its name, and every file of that name maps
        // to the same instance, so the set keeps one per name. For example, foo 1.0 and foo 1.2
        // both map to foo 1.2.
        return bfs.stream().map(bf -> onlyLatestVersion(bfs, bf.getName())).collect(Collectors.toSet());
    }
    
    private BundleFile onlyLatestVersion(Collection<BundleFile> bfs, String name) {
        return bfs.stream().filter(bf -> name.equals(bf.getName()))
                .sorted((left, right) -> right.getVersion().compareTo(left.getVersion())).findFirst().get();
    }
    
    private Stream<BundleFile> installedBundles() {
        return Stream.of(ctx.getBundles()).map(BundleFile::new);
    } 
    
    private void remove(Collection<Path> missing) {
        for (Path path : missing) {
            System.out.println("removing " + path);
            try {
                // The bundle is found by the normalized file URI string, so it is removed only if
                // it was installed under exactly that location string; otherwise the miss is just
                // logged.
                String location = path.toUri().normalize().toString();
                Bundle bundle = ctx.getBundle(location);
                if(bundle != null) {
                    bundle.uninstall();
                    Logger.getLogger(FileInstall.class.getName()).log(Level.INFO, "uninstalled " + path);
                } else {
                    Logger.getLogger(FileInstall.class.getName()).log(Level.INFO, "Trying to remove " + path + " but did not find an installed bundle!");
                }
            } catch (Exception ex) {
                failed("Failed to uninstall bundle " + path, ex);
            }
        }
    }
    
    private void update(Collection<BundleFile> updated) {
        for (BundleFile bf : updated) {
            System.out.println("updating " + bf.getLocation());
            // Only bundles already installed under the file's location are updated; a changed file
            // with no installed bundle is skipped without a log entry.
            Bundle installed = ctx.getBundle(bf.getLocation());
            if(installed != null) {
                try (InputStream is = new BufferedInputStream(bf.getInputStream())) {
                    installed.update(is);
                    // Bundles already active or starting are not started again. Unlike install,
                    // this uses a plain start, without the activation-policy option.
                    if(installed.getState() != Bundle.ACTIVE && installed.getState() != Bundle.STARTING) {
                        installed.start();
                    }
                } catch(Exception ex) {
                    if(ex instanceof BundleException be && isUnresolvableException(be)) {
                        logAllUnresolvablePackages(installed);
                    } else {
                        failed("Failed to update bundle " + bf.getLocation(), ex);
                    }
                }
            }
        }
    }

    /**
     * Installs the bundle file's contents under its location.
     */
    private Bundle installBundle(BundleFile bf) throws Exception {
        try (
                BufferedInputStream input = new BufferedInputStream(bf.getInputStream());
            ) {
            // The file's location string becomes the bundle location, which remove() and update()
            // later use for lookup; the stream is closed once the install returns.
            return ctx.installBundle(bf.getLocation(), input);
        }
    }
    
    private void fireScanStarted() {
        listeners(FileInstallListener::scanStarted);
    }
    
    private void fireScanStopped() {
        listeners(FileInstallListener::scanStopped);
    }

    private void fireInstallProgress(int currentCount, int totalCount, String message) {
        // Integer percent, rounded. For example, 1 of 6 gives 16.67, which rounds to 17.
        int percent = Math.round((float)currentCount / (float) totalCount * 100f);
        listeners(l -> l.installProgress(percent, message));
    }
    
    private void fireStartProgress(int currentCount, int totalCount, String message) {
        int percent = Math.round((float)currentCount / (float) totalCount * 100f);
        listeners(l -> l.startProgress(percent, message));
    }
    
    /**
     * Calls the consumer once on every registered listener service, getting and releasing the
     * service around each call. A failing listener is logged and does not stop the others.
     */
    private void listeners(Consumer<FileInstallListener> consumer) {
        try {
            String name = FileInstallListener.class.getName();
            ServiceReference[] refs = ctx.getAllServiceReferences(name, null);
            if (refs != null) {
                for (ServiceReference ref : refs) {
                    Object obj = ctx.getService(ref);
                    FileInstallListener listener = (FileInstallListener) obj;
                    try {
                        consumer.accept(listener);
                    } catch (Exception ex) {
                        Logger.getLogger(FileInstall.class.getName()).log(Level.SEVERE, "FileInstallListener failed", ex);
                    } finally {
                        // Releasing in finally keeps the service use count balanced even when the
                        // listener throws.
                        ctx.ungetService(ref);
                    }
                }
            }
        } catch (InvalidSyntaxException ex) {
            // With a null filter no syntax error is expected, so it is rethrown unchecked.
            throw new RuntimeException(ex);
        }
    }
    
    /**
     * Besides logging, it writes the error message and stack trace to cache.invalid in a
     * bundlecache folder under the directory named by a system property. Each call overwrites the
     * file, so only the latest failure is kept.
     */
    private void failed(String message, Throwable t) {
        Logger.getLogger(FileInstall.class.getName()).log(Level.SEVERE, message, t);
        try {
            // If the property is unset, the File constructor throws, and the catch below only logs
            // that the marker could not be written.
            File localDir = new File(System.getProperty("2c8.appdata.local"));
            File bundleCacheDir = new File(localDir, "bundlecache");
            if(!bundleCacheDir.exists()) {
                bundleCacheDir.mkdirs();
            }
            Path invalid = bundleCacheDir.toPath().resolve("cache.invalid");
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            String output = t.getMessage() + "\n" + sw.toString();
            Files.writeString(invalid, output);
        } catch(Exception ex) {
            Logger.getLogger(FileInstall.class.getName()).log(Level.SEVERE, "Failed to mark bundlecache invalid", ex);
        }
    }

}
