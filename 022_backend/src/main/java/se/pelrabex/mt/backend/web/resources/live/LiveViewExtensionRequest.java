/*
 * Mutable request body holding two UUIDs, a provider and a configuration UUID, read and written
 * through plain getters and setters; a field stays null until set.
 */
package se.pelrabex.mt.backend.web.resources.live;

import java.util.UUID;

public class LiveViewExtensionRequest
{
    private UUID provider;
    private UUID configurationUuid;

    public UUID getConfigurationUuid()
    {
        return configurationUuid;
    }

    public void setConfigurationUuid(UUID configurationUuid)
    {
        this.configurationUuid = configurationUuid;
    }

    public UUID getProvider()
    {
        return provider;
    }

    public void setProvider(UUID provider)
    {
        this.provider = provider;
    }
}
