package se.pelrabex.extensions.publish.custom.settings;

import java.util.UUID;

/**
 * Selects the content that a named query finds.
 */
public interface ConfigContentSelectionNamedQuery extends ConfigContentSelection {

    UUID getQuery();
}
