/*
 * A table of rows that can stripe every second row and reports its size as a row count and the
 * widest row's cell count.
 */
package se.pelrabex.mt.publish.report.generator.template.view.impl;

import java.util.ArrayList;
import java.util.List;

import se.pelrabex.mt.publish.report.generator.template.view.ITableView;
import se.pelrabex.mt.publish.report.generator.template.view.IView;
import se.pelrabex.mt.publish.report.generator.template.view.IViewRenderer;

public class TableView implements ITableView {

    private final List<TableRowView> content = new ArrayList<>();

    private final boolean striped;

    public TableView( final boolean striped ) {
	this.striped = striped;
    }

    @Override
    public void render( final IViewRenderer renderer ) throws Exception {
	// A table with no rows renders nothing, not even enter and exit.
	if ( !content.isEmpty() ) {
	    renderer.enter( this );

	    for ( final IView view : content ) {
		view.render( renderer );
	    }

	    renderer.exit( this );
	}
    }

    public void addRow( final TableRowView row ) {
	// Row 0 is never striped; with striping on, rows added at index 1, 3, 5 and so on are.
	row.setStriped( content.size() % 2 == 1 && striped );
	content.add( row );
    }

    @Override
    public int getRows() {
	return content.size();
    }

    @Override
    public int getColumns() {
	// Takes the maximum cell count over all rows, ignoring spans, so an empty table reports 0
	// columns.
	int cols = 0;

	for ( final TableRowView row : content ) {
	    cols = Math.max( cols, row.getSize() );
	}

	return cols;
    }
}
