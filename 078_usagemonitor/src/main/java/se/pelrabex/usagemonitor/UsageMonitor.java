/*
 * Collects component usage intervals in a process-wide singleton and hands them to a backend once
 * the user's consent is known. Construction starts an asynchronous chain that resolves hasConsent:
 * it reads the stored consent, waits for initializeMonitoring to supply product info, may ask the
 * user in a dialog, then writes the answer. startMonitoring and stopMonitoring queue tasks on one
 * scheduled thread that first wait for hasConsent, so they run in call order. The same thread runs
 * sendInfo every ten minutes. A shutdown hook stores every still-open usage.
 */
package se.pelrabex.usagemonitor;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import se.pelrabex.usagemonitor.backend.ConsentInfo;
import se.pelrabex.usagemonitor.backend.UsageMonitorBackend;

public class UsageMonitor {
    /**
     * Completed by the first initializeMonitoring call; later calls leave the first value in place
     * because complete has no effect on a finished future.
     */
    private static final CompletableFuture<ProductInfo> productInfo = new CompletableFuture<>();
    private static UsageMonitor instance;
    
    /**
     * Builds the instance lazily with the default backend, unless initialize has already installed
     * one.
     */
    public static synchronized UsageMonitor getMonitor() {
        if (instance == null) {
            instance = new UsageMonitor(new UsageMonitorBackend());
        }
        return instance;
    }
    
    /**
     * Daemon threads, so neither executor keeps the JVM alive at exit.
     */
    private final ExecutorService consentThread = Executors.newSingleThreadExecutor(UsageMonitor::newDaemonThread);
    private final ScheduledExecutorService exec = Executors.newSingleThreadScheduledExecutor(UsageMonitor::newDaemonThread);
    
    private final UsageMonitorBackend backend;
    /**
     * Guarded by synchronizing on the set itself. Because of Usage equality it holds at most one
     * entry per component and detail, so a second start for the same pair keeps the first start
     * time.
     */
    private final Set<Usage> usages;
    private final CompletableFuture<Boolean> hasConsent;
    
    private UsageMonitor(UsageMonitorBackend backend) {
        this.backend = backend;
        this.usages = new HashSet<>();
        
        this.hasConsent = readConsentInfo();
        // First send one minute after construction, then ten minutes after each run finishes.
        exec.scheduleWithFixedDelay(this::sendInfo, 1, 10, TimeUnit.MINUTES);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            Future f = null;
            // getNow(false) treats consent that is still unresolved at exit as refused, so the
            // hook never waits on it.
            if (hasConsent.getNow(false)) {
                synchronized (usages) {
                    stopNow(null);
                }
            }
        }));
    }
    
    public static final void initializeMonitoring(String sharingHostName, String productName, String productVersion) {
        productInfo.complete(new ProductInfo(productName, productVersion, sharingHostName));
    }
    
    public final void startMonitoring(String componentName, String detail) {
        exec.submit(() -> {
            // join blocks the single executor thread until consent resolves, which delays every
            // queued task, including sendInfo, behind it.
            Boolean consent = hasConsent.join();
            if (consent) {
                ProductInfo productInfo = UsageMonitor.productInfo.join();
                Usage newUsage = Usage.construct(componentName, detail, productInfo.name, productInfo.version);
                synchronized (usages) {
                    usages.add(newUsage);
                }
            }
        });
    }
    
    /**
     * The returned future completes once the queued stop task has run, whether or not consent was
     * given.
     */
    public final CompletableFuture<Void> stopMonitoring(String componentName, String detail) {
        CompletableFuture result = new CompletableFuture();
        exec.submit(() -> {
            Boolean consent = hasConsent.join();
            try {
                if (consent) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put(componentName, detail);
                    synchronized (usages) {
                        stopNow(map);
                    }
                }
            } catch (Throwable ex) {
                result.completeExceptionally(ex);
            }
            result.complete(null);
        });
        return result;
    }
    
    /**
     * A null map stops every open usage. Otherwise each pair is looked up through a probe built by
     * Usage.construct, reusing the stored usage's product fields so the null checks pass and
     * equality depends only on the pair.
     */
    private final void stopNow(Map<String, String> compDetails) {
        if (compDetails == null) {
            // iterate over a copy, stopAndStore removes from the set
            new ArrayList<>(usages).forEach(usage -> stopAndStore(usage));
        } else {
            compDetails.forEach((componentName, detail) -> {
                usages.stream()
                    .filter(usage -> usage.equals(Usage.construct(componentName, detail, usage.productName, usage.productVersion)))
                    .findAny()
                    .ifPresent(usage -> stopAndStore(usage));
            });
        }
    }
    
    /**
     * The entry is removed in finally even when storing fails, so a failed usage is logged and
     * dropped rather than retried.
     */
    private final void stopAndStore(Usage usage) {
        try {
            backend.storeLocally(usage.stopUsage());
        } catch (Exception ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, "", ex);
            return;
        } finally {
            usages.remove(usage);
        }
    }
    
    /**
     * Blocks until product info is set. If that future failed, or the process is headless or in
     * command-line mode, the stored answer is overridden with NO_CONSENT.
     */
    private ConsentInfo waitForUI(ConsentInfo info) {
        try {
            productInfo.join();
        } catch (CompletionException ex) {
            info.consent = ConsentInfo.Consent.NO_CONSENT;
        }
        if (isHeadlessOrCLI()) {
            info.consent = ConsentInfo.Consent.NO_CONSENT;
        }
        return info;
    }
    
    /**
     * Reads stored consent, waits for product info, asks the user on the event thread when the
     * answer is ASK, then writes it unless headless or command-line mode forces a refusal for this
     * run. Resolves to writeConsent's result, or false when forced or on any error.
     * consentThread is shut down after this single run.
     */
    private CompletableFuture<Boolean> readConsentInfo() {
        return CompletableFuture.supplyAsync(() -> backend.getCurrentConsentInfo(), consentThread)
                .thenApplyAsync(info -> waitForUI(info), consentThread)
                .thenApplyAsync(consentInfo -> {
                    // Only an ASK answer opens the dialog. This stage runs on the event thread,
                    // and the modal dialog blocks it until the user submits or closes it.
                    if (consentInfo == null || consentInfo.consent == ConsentInfo.Consent.ASK) {
                        consentInfo.consent = askConsentFromUser();
                    }
                    return consentInfo;
                }, SwingUtilities::invokeLater)
                .thenApplyAsync(consent -> isHeadlessOrCLI() ? false : backend.writeConsent(consent), consentThread)
                .handleAsync((consent, err) -> {
                    consentThread.shutdown();
                    return err == null ? consent : false;
                }, consentThread);
    }
    
    /**
     * The toggle's state decides the result, so closing the dialog while the toggle is on still
     * counts as consent.
     */
    private ConsentInfo.Consent askConsentFromUser() {
        boolean result = ConsentPanel.show(new ConsentPanel());
        if (result) {
            return ConsentInfo.Consent.HAS_CONSENT;
        } else {
            return ConsentInfo.Consent.NO_CONSENT;
        }
    }
    
    /**
     * Skips sending while consent is false or unresolved, and otherwise blocks until product info
     * is available to get the host.
     */
    private void sendInfo() {
        boolean consent = hasConsent.getNow(false);
        if (!consent) return;
        ProductInfo info = productInfo.join();
        backend.sendUsage(info.host);
    }
    
    /**
     * The command-line flag is the system property se.pelrabex.commandline, and it is parsed
     * case-insensitively, so "TRUE" also counts.
     */
    private static boolean isHeadlessOrCLI() {
        return GraphicsEnvironment.getLocalGraphicsEnvironment().isHeadlessInstance()
                || Boolean.parseBoolean(System.getProperty("se.pelrabex.commandline", Boolean.toString(false)));
    }
    
    private static Thread newDaemonThread(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    }
    
    /**
     * Name, version and sharing host name, exactly as passed to initializeMonitoring.
     */
    static class ProductInfo {
        public final String name;
        public final String version;
        public final String host;

        public ProductInfo(String name, String version, String host) {
            this.name = name;
            this.version = version;
            this.host = host;
        }
        
    }
    
    /**
     * Has no effect once an instance exists, so it must run before the first getMonitor call for
     * its backend to be used.
     */
    static synchronized void initialize(UsageMonitorBackend backend) {
        if (instance == null) {
            instance = new UsageMonitor(backend);
        }
    }
    
    /**
     * Stops the periodic sending, while tasks already queued still run under shutdown. Clearing
     * the field makes the next getMonitor build a new monitor.
     */
    static synchronized void uninitialize() {
        if (instance != null) instance.exec.shutdown();
        instance = null;
    }
}
