/*
 * Table cell view reporting how many columns and rows it spans.
 */
package se.pelrabex.mt.publish.report.generator.template.view;

public interface ITableCellView extends IView {
    int getColSpan();
    int getRowSpan();
}
