/*
 * Carries one report's payload together with metadata, including the generatedBy id and the
 * Language record.
 */
package se.pelrabex.reportgenerator.api.data;

import java.time.Instant;
import java.util.UUID;

public class ReportData<T> {
    private final UUID reportUuid;
    private final UUID generatedBy;
    private final Language language;
    private final Instant generatedAt;
    private final T payload;

    /**
     * reportUuid and generatedAt are set here rather than passed in, so every instance gets a new
     * random id and its construction instant, even for identical arguments.
     */
    public ReportData(UUID generatedBy, Language language, T payload) {
        this.reportUuid = UUID.randomUUID();
        this.generatedBy = generatedBy;
        this.language = language;
        this.generatedAt = Instant.now();
        this.payload = payload;
    }

    public UUID getReportUuid() {
        return reportUuid;
    }

    public UUID getGeneratedBy() {
        return generatedBy;
    }

    public Language getLanguage() {
        return language;
    }

    public Instant getGeneratedAt() {
        return generatedAt;
    }

    public T getPayload() {
        return payload;
    }

    public record Language(UUID languageUuid, String locale) {
    }
}
