/*
 * Text view giving its plain text content and a map of style properties.
 */
package se.pelrabex.mt.publish.report.generator.template.view;

import java.util.Map;

public interface ITextView extends IView {
    String getTextContent();
    Map<String, String> getStyle();
}
