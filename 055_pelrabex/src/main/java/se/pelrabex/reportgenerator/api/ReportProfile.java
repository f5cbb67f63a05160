/*
 * Supplies a template file name; P ties a profile to its payload type.
 */
package se.pelrabex.reportgenerator.api;

public interface ReportProfile<P> {
    String getTemplateName();
}
