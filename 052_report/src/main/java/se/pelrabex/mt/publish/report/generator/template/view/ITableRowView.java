/*
 * Table row view that reports whether it takes striped styling.
 */
package se.pelrabex.mt.publish.report.generator.template.view;

public interface ITableRowView extends IView {
    boolean isStriped();
}
