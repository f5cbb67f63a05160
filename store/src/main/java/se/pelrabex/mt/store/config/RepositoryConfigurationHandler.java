/*
 * Turns the configuration text stored with a workspace into a WorkspaceConfiguration and publishes
 * it as an OSGi service. It keeps at most one registration at a time. The component lifecycle
 * supplies the bundle context in activate and the store in bindStore, and both must be in place
 * before setupConfiguration registers anything. setupConfiguration and removeConfiguration share
 * the registration field and are synchronized on the handler, so a switch of workspace withdraws
 * the old service before the new one appears.
 */
package se.pelrabex.mt.store.config;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.xml.sax.SAXException;

import se.pelrabex.config.repository.IRepositoryConfiguration;
import se.pelrabex.config.repository.RepositoryConfigurationFactory;
import se.pelrabex.extensions.repoconfig.ConfigurationHandler;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.mt.store.MTStoreImpl;

/**
 * Reads the configuration of the workspace that opens and registers it as the
 * {@link RepositoryConfiguration} service; the service goes away when the repository closes.
 */
public class RepositoryConfigurationHandler implements ConfigurationHandler {

    private static final Logger LOG = Logger.getLogger(RepositoryConfigurationHandler.class.getName());

    private BundleContext context;
    private MTStoreImpl store;
    private ServiceRegistration<RepositoryConfiguration> registration;

    protected void activate(ComponentContext ctx) {
        context = ctx.getBundleContext();
    }

    protected void deactivate(ComponentContext ctx) {
        // Withdraws the service while the context it was registered through is still set.
        removeConfiguration();
        context = null;
    }

    protected void bindStore(MTStore store) {
        // The cast ties the handler to the store's implementation class, which the
        // WorkspaceConfiguration constructor takes.
        this.store = (MTStoreImpl) store;
    }

    protected void unbindStore(MTStore store) {
        this.store = null;
    }

    /**
     * A workspace without a configuration of its own gets the standard configuration.
     */
    @Override
    public synchronized void setupConfiguration(MTWorkspace workspace) {
        // Runs before the text is read, so when reading fails the previous workspace's
        // configuration is already gone and no service is registered at all.
        removeConfiguration();
        String text = workspace.getConfiguration();
        IRepositoryConfiguration configuration;
        try {
            if (text == null) {
                configuration = RepositoryConfigurationFactory.loadWritableConfiguration(
                        RepositoryConfigurationFactory.TYPE_STANDARD);
            } else {
                // The stored text is turned into UTF-8 bytes for the parser.
                configuration = RepositoryConfigurationFactory.loadWritableConfiguration(
                        new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
            }
        } catch (SAXException | ParserConfigurationException | IOException | IllegalStateException ex) {
            LOG.log(Level.SEVERE, "Cannot read the configuration of the workspace " + workspace.getID(), ex);
            return;
        }
        // The service keeps the store reference that is current at this moment; a later bindStore
        // changes only this handler's field.
        registration = context.registerService(RepositoryConfiguration.class,
                new WorkspaceConfiguration(configuration, store), null);
    }

    @Override
    public synchronized void removeConfiguration() {
        if (registration != null) {
            registration.unregister();
            registration = null;
        }
    }
}
