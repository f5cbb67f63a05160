/*
 * Callbacks through which MatrixEditorModel reports edits to the matrix, saves, and queries that
 * were added, changed or removed.
 */
package se.pelrabex.mt.matrix.ui;

import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.mt.matrix.storage.relation.Relation;

public interface MatrixModelListener {

    
    void titleChanged(String title);
    void xAxisChanged(MTNamedQuery x);
    void yAxisChanged(MTNamedQuery y);
    void xAxisRemoved();
    void yAxisRemoved();
    void relationAdded(Relation relation);
    void relationRemoved(Relation relation);
    void relationChanged(Relation oldRelation, Relation newRelation);
    void xValueAdded(MTNamedQuery query);
    void xValueRemoved(String uuid);
    /**
     * Returns whether the listener treated the query as a change; on false the model calls
     * xValueAdded instead.
     */
    boolean xValueChanged(MTNamedQuery query);
    void yValueAdded(MTNamedQuery query);
    void yValueRemoved(String uuid);
    boolean yValueChanged(MTNamedQuery query);
    /**
     * The model passes !hide as shown and hide as hidden.
     */
    void hideEmptyChanged(boolean shown, boolean hidden);
    void xGroupingChanged(String grouping);
    void yGroupingChanged(String grouping);
    void saved();
    
}
