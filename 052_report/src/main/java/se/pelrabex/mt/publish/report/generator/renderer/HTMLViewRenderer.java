/*
 * Declares an empty public class with no fields or methods.
 */
package se.pelrabex.mt.publish.report.generator.renderer;

public class HTMLViewRenderer {
}
