/*
 * Wraps the repository configuration service that the extension framework holds, and answers which
 * model types may be used by matching the types of every registered ModelExtension service against
 * the IDs the configuration lists as available. instance() looks the service up on each call and
 * gives null when none is registered, so callers must check for that before asking anything.
 * getAllowedModels takes each extension service in turn, reads its model types and then releases
 * the service again.
 */
package galvovan;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;

/**
 * Answers questions about the configuration of the open repository.
 */
public final class RepositoryConfigurationDudemeister {

    private final RepositoryConfiguration configuration;

    private RepositoryConfigurationDudemeister(RepositoryConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * @return the configuration of the open repository, or null when no repository configuration
     * is set up
     */
    public static RepositoryConfigurationDudemeister instance() {
        // A new wrapper is made on every call, so it always reflects the service registered at
        // that moment.
        RepositoryConfiguration configuration = ExtensionFramework.getService(RepositoryConfiguration.class);
        return configuration == null ? null : new RepositoryConfigurationDudemeister(configuration);
    }

    /**
     * @return the model types of the installed extensions that the configuration makes available
     */
    public List<ModelType> getAllowedModels() {
        Set<String> available = configuration.getAvailableModelTypes();
        List<ModelType> allowed = new ArrayList<>();
        BundleContext context = ExtensionFramework.getContext();
        Collection<ServiceReference<ModelExtension>> references;
        try {
            // A null filter selects every ModelExtension service, so the syntax exception cannot
            // arise from this call.
            references = context.getServiceReferences(ModelExtension.class, null);
        } catch (InvalidSyntaxException ex) {
            throw new IllegalStateException(ex);
        }
        for (ServiceReference<ModelExtension> reference : references) {
            // A service unregistered since its reference was taken yields null and is skipped.
            ModelExtension extension = context.getService(reference);
            if (extension == null) {
                continue;
            }
            try {
                for (ModelType type : extension.getModelTypes()) {
                    // The contains check keeps each type once, in the order first met: extensions
                    // offering [x, y] and [y, z] with available {y, z} give [y, z].
                    if (available.contains(type.getID()) && !allowed.contains(type)) {
                        allowed.add(type);
                    }
                }
            } finally {
                // Releasing in finally balances the getService call even when getModelTypes
                // throws.
                context.ungetService(reference);
            }
        }
        return allowed;
    }
}
