/*
 * Holds one certificate's hostname, subject, SHA-256 thumbprint and expiry time, and renders them
 * as a debug string or as a JSON object with the same four keys.
 */
package se.pelrabex.mt.server;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

import javax.json.Json;
import javax.json.JsonObject;

class CertificateEntry {
    private final String hostname;
    private final String subject;
    private final String thumbprintSHA256;
    private final OffsetDateTime expires;

    public CertificateEntry(final String hostname, final String subject, final String thumbprintSHA256, final OffsetDateTime expires) {
        this.hostname = hostname;
        this.subject = subject;
        this.thumbprintSHA256 = thumbprintSHA256;
        this.expires = expires;
    }

    @Override
    public String toString() {
        // Fields are concatenated as they are, so a null field prints as "null" instead of
        // failing.
        return "CertificateEntry{" +
                "hostname='" + hostname + '\'' +
                ", subject='" + subject + '\'' +
                ", thumbprintSHA256='" + thumbprintSHA256 + '\'' +
                ", expires=" + expires +
                '}';
    }

    /**
     * All four fields must be non-null here, because the JSON builder rejects null strings and
     * formatting a null expiry throws; the expiry is written as ISO date-time text that keeps its
     * UTC offset.
     */
    public JsonObject toJSON() {
        return Json.createObjectBuilder()
                .add("hostname", hostname)
                .add("subject", subject)
                .add("thumbprintSHA256", thumbprintSHA256)
                .add("expires", expires.format(DateTimeFormatter.ISO_DATE_TIME))
                .build();
    }
}
