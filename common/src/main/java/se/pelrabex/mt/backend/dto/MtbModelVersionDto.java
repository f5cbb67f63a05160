package se.pelrabex.mt.backend.dto;

import java.util.UUID;

/**
 * A model and a version of it: a number, "latest" or empty for the latest version.
 */
public class MtbModelVersionDto {

    private UUID uuid;
    private String version;

    public MtbModelVersionDto() {
    }

    public MtbModelVersionDto(UUID uuid, String version) {
        this.uuid = uuid;
        this.version = version;
    }

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
