package se.pelrabex.reportgenerator.api;

import se.pelrabex.reportgenerator.api.data.payloads.DefaultPayload;

/**
 * Holds constants only; DEFAULT's template resolves to /templates/default-profile.ftl on the
 * classpath.
 */
public final class ReportProfiles {

    private ReportProfiles() {
    }

    /** The default report profile, rendered from the default template. */
    public static final ReportProfile<DefaultPayload> DEFAULT = () -> "default-profile.ftl";
}
