/*
 * Immutable record of one usage interval of a named component and detail, carrying product name
 * and version. construct stamps the start time and leaves the end empty, and stopUsage returns a
 * copy with the end time set. Equality and hashing use only componentName and detail, so the
 * running and stopped copies compare equal, and a freshly built value can find a stored one in a
 * set. toJson writes the fields with times as epoch seconds.
 */
package se.pelrabex.usagemonitor;

import java.time.Instant;
import java.util.Objects;

public final class Usage {
    
    /**
     * Plain concatenation with no separator, so ("ab", "c") and ("a", "bc") both give "abc".
     */
    public static String uniqueId(String componentName, String detail) {
        return componentName + detail;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Usage usage = (Usage) o;
        // Times and product fields are ignored, so two usages started at different moments for the
        // same component and detail are equal.
        return componentName.equals(usage.componentName) && detail.equals(usage.detail);
    }
    
    @Override
    public int hashCode() {
        return Objects.hash(componentName, detail);
    }
    
    public final String componentName;
    public final String detail;
    public final Instant startTime;
    public final Instant endTime;
    public final String productName;
    public final String productVersion;

    static Usage construct(String componentName, String detail, String productName, String productVersion) {
        Objects.requireNonNull(componentName);
        Objects.requireNonNull(detail);
        Objects.requireNonNull(productName);
        Objects.requireNonNull(productVersion);
        return new Usage(componentName, detail, Instant.now(), null, productName, productVersion);
    }
    
    /**
     * Keeps the original start time and product fields and stamps only the end time.
     */
    Usage stopUsage() {
        return new Usage(componentName, detail, startTime, Instant.now(), productName, productVersion);
    }
    
    private Usage(String usageName, String detail, Instant start, Instant end, String productName, String productVersion) {
        this.componentName = usageName;
        this.detail = detail;
        this.startTime = start;
        this.endTime = end;
        this.productName = productName;
        this.productVersion = productVersion;
    }
    
    /**
     * getEpochSecond truncates to whole seconds, so a usage shorter than a second can show equal
     * start and end times.
     */
    public String toJson() {
        return "{\n"
                + "  \"componentName\" : \"" + escape(componentName) + "\",\n"
                + "  \"detail\" : \"" + escape(detail) + "\",\n"
                + "  \"startTime\" : " + startTime.getEpochSecond() + ",\n"
                + "  \"endTime\" : " + endTime.getEpochSecond() + ",\n"
                + "  \"productName\" : \"" + escape(productName) + "\",\n"
                + "  \"productVersion\" : \"" + escape(productVersion) + "\"\n"
                + "}";
    }
    
    /**
     * Escapes backslashes, double quotes and line breaks so that they stay inside the JSON string.
     */
    private static String escape(String str) {
        return str.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
    }
    
}
