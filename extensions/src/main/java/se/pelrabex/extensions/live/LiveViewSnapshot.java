package se.pelrabex.extensions.live;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.sql.DataSource;

/**
 * What an extension may read of a Live publication: its configuration, its repository and model
 * context, the database, and the extension's own stored configurations.
 */
public interface LiveViewSnapshot {

    UUID liveConfigurationUuid();

    /**
     * @return the context root the publication is served under
     */
    String getContextRoot();

    long modelContextId();

    DataSource dataSource();

    /**
     * @return the raw value of an attribute of the given type formatted as text
     */
    String attributeStringValue(UUID typeId, String rawValue, boolean stripHtml);

    /**
     * @return the extension's configurations stored under the data key
     */
    List<String> getConfigurations(String dataKey);

    /**
     * @return the extension's configurations stored under the data key, by their UUIDs
     */
    default Map<UUID, String> getConfigurationEntries(String dataKey) {
        return Map.of();
    }

    /**
     * @return the configuration a user asked the run for, if any
     */
    default Optional<UUID> requestedConfigurationUuid() {
        return Optional.empty();
    }

    /**
     * Stores a configuration of the extension under the data key.
     */
    default void setConfiguration(String dataKey, String value) {
        throw new UnsupportedOperationException("This snapshot cannot store configurations");
    }

    default long repositoryId() {
        throw new UnsupportedOperationException("This snapshot does not give the repository");
    }

    default String repositoryUuid() {
        throw new UnsupportedOperationException("This snapshot does not give the repository");
    }

    default String repositoryTitle() {
        throw new UnsupportedOperationException("This snapshot does not give the repository");
    }

    default long workspaceId() {
        throw new UnsupportedOperationException("This snapshot does not give the workspace");
    }
}
