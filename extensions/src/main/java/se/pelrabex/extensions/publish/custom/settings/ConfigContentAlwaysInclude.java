package se.pelrabex.extensions.publish.custom.settings;

import java.util.Set;

/**
 * Models included in a custom publication whatever the selection and filters say.
 */
public interface ConfigContentAlwaysInclude {

    void addModel(String uuid);

    Set<String> getModels();
}
