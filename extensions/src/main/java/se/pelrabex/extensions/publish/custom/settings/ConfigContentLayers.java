package se.pelrabex.extensions.publish.custom.settings;

import java.util.Set;

/**
 * The layers left out of the models of a custom publication.
 */
public interface ConfigContentLayers {

    Set<Long> getRemovedLayers();
}
