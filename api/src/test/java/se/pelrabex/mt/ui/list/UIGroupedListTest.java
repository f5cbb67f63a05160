/*
 * Checks that a one-row interval set on a UIGroupedList in single-interval mode selects exactly
 * that row.
 */
package se.pelrabex.mt.ui.list;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import javax.swing.ListSelectionModel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A grouped list whose selection is set as a click or an arrow key sets it.
 */
class UIGroupedListTest {

    @BeforeAll
    static void headless() {
        System.setProperty("java.awt.headless", "true");
    }

    @Test
    void singleIntervalListSelectsTheClickedRow() {
        UIGroupedListModel model = new UIGroupedListModel();
        // Index 0 is the group made by createGroup, so Flow and Is followed by sit at indexes 1
        // and 2.
        model.addElement(model.createGroup("Recommendations", false));
        model.addElement("Flow");
        model.addElement("Is followed by");
        UIGroupedList list = new UIGroupedList(model);
        list.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);

        // Selects Is followed by.
        list.setSelectionInterval(2, 2);

        assertArrayEquals(new int[] {2}, list.getSelectedIndices());
    }
}
