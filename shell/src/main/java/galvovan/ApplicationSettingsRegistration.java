package galvovan;

import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;

import se.pelrabex.extensions.configuration.ApplicationSettings;

/**
 * Registers the application profile as the {@link ApplicationSettings} service of the plug-ins
 * while the drawing board's bundle runs.
 */
public class ApplicationSettingsRegistration {

    private ServiceRegistration<ApplicationSettings> registration;

    protected void activate(ComponentContext context) {
        registration = context.getBundleContext().registerService(ApplicationSettings.class,
                ApplicationProfileDudemeister.instance(), null);
    }

    protected void deactivate(ComponentContext context) {
        registration.unregister();
        registration = null;
    }
}
