/*
 * Block view exposing a keep-together flag, a style map and a class name.
 */
package se.pelrabex.mt.publish.report.generator.template.view;

import java.util.Map;

public interface IBlockView extends IView {
    boolean keepTogether();
    Map<String, String> getStyle();
    String getCls();
}
