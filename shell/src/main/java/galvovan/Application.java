package galvovan;

import galvovan.gui.Splash;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.auth.AuthService;
import se.pelrabex.extensions.auth.ProductTicket;
import se.pelrabex.extensions.auth.UserIdentity;
import se.pelrabex.extensions.repoconfig.ConfigurationHandler;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.features.Features;
import se.pelrabex.mt.tools.Version;
import se.pelrabex.mt.ui.UISwingUtils;

/**
 * The desktop client: shows the splash, starts the extension framework with the plug-ins and opens
 * the drawing board.
 */
public final class Application {

    private static final Logger LOG = Logger.getLogger(Application.class.getName());

    /*
     * The version of the client; the version updater rewrites these values.
     */
    public static final boolean IS_BETA = false;
    public static final int BETA_VERSION = 0;
    public static final boolean IS_RELEASE_CANDIDATE = false;
    public static final int RELEASE_CANDIDATE_VERSION = 0;
    public static final int MAJOR_VERSION = 2026;
    public static final int MINOR_VERSION = 1;
    public static final int TINY_VERSION = 0;
    public static final int CLIENT_BUILD = 2026100;

    /**
     * The repository connection property that lists the UUIDs of the models to open, separated by
     * commas.
     */
    private static final String OPENED_MODELS = "openedModelsUUID";

    /**
     * The product this client signs in for, when the launcher names none.
     */
    private static final String PRODUCT = "lite";

    private Application() {
    }

    public static void main(String[] args) {
        setDefaultFolder("2c8.appdata.roaming", "roaming");
        setDefaultFolder("2c8.appdata.local", "local");
        setDefaultFolder("2c8.appdata.settings", "settings");
        if (System.getProperty("2c8.version") == null) {
            System.setProperty("2c8.version", getVersion().toString());
        }
        if (System.getProperty("2c8.product") == null) {
            System.setProperty("2c8.product", PRODUCT);
        }
        // This is the start with windows; the launcher sets false for programs without them.
        if (System.getProperty("2c8.gui") == null) {
            System.setProperty("2c8.gui", "true");
        }
        UISwingUtils.initLAF(false);

        Splash splash = new Splash(getVersion().toString());
        splash.show();
        try {
            ExtensionFramework.start();
        } catch (BundleException | IOException | RuntimeException ex) {
            LOG.log(Level.SEVERE, "The extension framework did not start", ex);
            splash.hide();
            JOptionPane.showMessageDialog(null, ex.getLocalizedMessage(), "2c8", JOptionPane.ERROR_MESSAGE);
            ExtensionFramework.close();
            System.exit(1);
            return;
        }
        try {
            setUpProxy();
            startSignIn();
        } catch (ReflectiveOperationException | RuntimeException ex) {
            Throwable cause = ex instanceof InvocationTargetException ? ex.getCause() : ex;
            LOG.log(Level.SEVERE, "The sign-in failed", cause);
            splash.hide();
            JOptionPane.showMessageDialog(null, "The sign-in failed: " + cause.getLocalizedMessage(), "2c8",
                    JOptionPane.ERROR_MESSAGE);
            ExtensionFramework.close();
            System.exit(1);
            return;
        }
        startShell(splash);
    }

    /**
     * Signs in with the session of the identity provider and registers the auth service, the
     * product ticket, the user identity of the sign-in and the features that the ticket's claims
     * switch on for the plug-ins. The sign-in library runs in the auth bundle, whose classes only
     * its bundle loads.
     */
    private static void startSignIn() throws ReflectiveOperationException {
        Bundle bundle = findBundle("020_auth");
        if (bundle == null) {
            throw new IllegalStateException("The auth bundle is not installed");
        }
        Class<?> auth = bundle.loadClass("se.pelrabex.mt.auth.MTAuth");
        auth.getMethod("startProduct").invoke(null);
        BundleContext context = ExtensionFramework.getContext();
        context.registerService(AuthService.class,
                (AuthService) auth.getMethod("getAuthService").invoke(null), null);
        ProductTicket ticket = (ProductTicket) auth.getMethod("getProductTicket").invoke(null);
        context.registerService(ProductTicket.class, ticket, null);
        context.registerService(Features.class, new ClaimedFeatures(ticket.getClaims()), null);
        context.registerService(UserIdentity.class,
                (UserIdentity) auth.getMethod("getUserIdentity").invoke(null), null);
    }

    /**
     * The features that the product ticket claims, each by a claim that is true; a ticket that
     * allows nothing has no claims, so no feature is on.
     */
    private record ClaimedFeatures(Map<String, Object> claims) implements Features {

        private boolean claimed(String claim) {
            return Boolean.TRUE.equals(claims.get(claim));
        }

        @Override
        public boolean isBrowserEnabled() {
            return claimed("browser");
        }

        @Override
        public boolean isEditListsEnabled() {
            return claimed("edit-lists");
        }

        @Override
        public boolean isMultipleLocalReposEnabled() {
            return claimed("multiple-local-repos");
        }

        @Override
        public boolean isIgnoreMaintainerRoleEnabled() {
            return claimed("ignore-maintainer-role");
        }

        @Override
        public boolean isModelTreeEnabled() {
            return claimed("model-tree");
        }
    }

    /**
     * Lets the connections that follow go through the system's proxy; the proxy part is a bundle.
     */
    private static void setUpProxy() throws ReflectiveOperationException {
        Bundle bundle = findBundle("048_proxy");
        if (bundle != null) {
            bundle.loadClass("se.pelrabex.mt.proxy.ProxySetup").getMethod("initialize").invoke(null);
        }
    }

    private static Bundle findBundle(String symbolicName) {
        for (Bundle bundle : ExtensionFramework.getContext().getBundles()) {
            if (symbolicName.equals(bundle.getSymbolicName())) {
                return bundle;
            }
        }
        return null;
    }

    /**
     * The shell runs in the drawing board's bundle, whose classes only its bundle loads.
     */
    private static void startShell(Splash splash) {
        Bundle bundle = findBundle("001_se");
        if (bundle == null) {
            LOG.log(Level.SEVERE, "The drawing board bundle is not installed");
            splash.hide();
            JOptionPane.showMessageDialog(null, "The drawing board bundle is not installed", "2c8",
                    JOptionPane.ERROR_MESSAGE);
            ExtensionFramework.close();
            System.exit(1);
            return;
        }
        try {
            bundle.loadClass("se.pelrabex.mt.drawingboard.DrawingBoardActivator")
                    .getMethod("startFromClient", Splash.class).invoke(null, splash);
        } catch (ReflectiveOperationException ex) {
            Throwable cause = ex instanceof InvocationTargetException ? ex.getCause() : ex;
            LOG.log(Level.SEVERE, "The shell did not start", cause);
            splash.hide();
            JOptionPane.showMessageDialog(null, "The shell did not start: " + cause.getLocalizedMessage(), "2c8",
                    JOptionPane.ERROR_MESSAGE);
            ExtensionFramework.close();
            System.exit(1);
        }
    }

    /**
     * @return the version of the client, for example "2026.1.0", "2026.1.0 Beta 2" or
     * "2026.1.0 RC1"
     */
    public static Version getVersion() {
        StringBuilder text = new StringBuilder();
        text.append(MAJOR_VERSION).append('.').append(MINOR_VERSION).append('.').append(TINY_VERSION);
        if (IS_BETA) {
            text.append(" Beta ").append(BETA_VERSION);
        } else if (IS_RELEASE_CANDIDATE) {
            text.append(" RC").append(RELEASE_CANDIDATE_VERSION);
        }
        return Version.valueOf(text.toString());
    }

    /**
     * Starts work in the current workspace of the store, whose repository connection is open.
     *
     * @param setupConfiguration whether the repository configuration of the workspace is set up
     * here; false when the caller has set it up
     * @param openModels whether the models that the repository connection lists as opened are
     * opened in the shell
     */
    public static void startupWorkspace(boolean setupConfiguration, boolean openModels) {
        MTStore store = ExtensionFramework.getStore();
        MTWorkspace workspace = store.getCurrentWorkspace();
        if (setupConfiguration) {
            ConfigurationHandler handler = ExtensionFramework.getService(ConfigurationHandler.class);
            if (handler != null) {
                handler.setupConfiguration(workspace);
            }
        }
        if (openModels) {
            Shell shell = ExtensionFramework.getService(Shell.class);
            String opened = store.getRepositoryConnection().getStringProperty(OPENED_MODELS);
            if (shell == null || opened == null) {
                return;
            }
            for (String uuid : opened.split(",")) {
                if (uuid.isBlank()) {
                    continue;
                }
                try {
                    MTModel model = workspace.findModel(uuid.trim());
                    if (model != null) {
                        shell.open(model);
                    }
                } catch (MTAccessException | IllegalStateException ex) {
                    LOG.log(Level.WARNING, "Cannot open the model " + uuid, ex);
                }
            }
        }
    }

    /**
     * Sets a folder property that the launcher normally sets, to a folder under {@code .2c8} in
     * the user's home folder.
     */
    private static void setDefaultFolder(String property, String name) {
        if (System.getProperty(property) == null) {
            File folder = new File(new File(System.getProperty("user.home"), ".2c8"), name);
            if (!folder.isDirectory() && !folder.mkdirs()) {
                LOG.log(Level.WARNING, "Cannot create {0}", folder);
            }
            System.setProperty(property, folder.getAbsolutePath());
        }
    }
}
