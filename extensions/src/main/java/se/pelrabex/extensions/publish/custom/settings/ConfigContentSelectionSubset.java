package se.pelrabex.extensions.publish.custom.settings;

import java.util.Set;

/**
 * Selects the listed models and the models below them.
 */
public interface ConfigContentSelectionSubset extends ConfigContentSelection {

    Set<String> getModels();
}
