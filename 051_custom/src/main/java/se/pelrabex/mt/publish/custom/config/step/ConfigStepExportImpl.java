/*
 * Export step adding nothing to base loading; it declares no fields, so nothing is set.
 */
package se.pelrabex.mt.publish.custom.config.step;

import org.w3c.dom.Element;

import se.pelrabex.extensions.publish.custom.step.ConfigStepExport;

public class ConfigStepExportImpl extends AbstractConfigStep implements ConfigStepExport {

    @Override
    public void load(Element element) {
        super.load(element);

    }
}
