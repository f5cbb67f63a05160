/*
 * Holds shared dynamic values that a renderer fills in at output time. The page-number value has
 * no content, so rendering it is just an enter and exit the renderer can recognise by its type.
 */
package se.pelrabex.mt.publish.report.generator.template.view.impl;

import se.pelrabex.mt.publish.report.generator.template.view.IDynamicValue;
import se.pelrabex.mt.publish.report.generator.template.view.IViewRenderer;

public class DynamicValue {
    DynamicValue() {
    }

    /**
     * Dynamic page number referring to the current page
     */
    static public final IDynamicValue PAGE_NUMBER = new IDynamicValue() {
        @Override
        public String getType() {
            return "page-number";
        }

        @Override
        public void render(IViewRenderer renderer) throws Exception {
            renderer.enter(this);
            renderer.exit(this);
        }
    };
}
