/*
 * View whose getType string names its value; PAGE_NUMBER is the one type defined.
 */
package se.pelrabex.mt.publish.report.generator.template.view;

public interface IDynamicValue extends IView {
    String PAGE_NUMBER = "page-number";
    
    String getType();
}
