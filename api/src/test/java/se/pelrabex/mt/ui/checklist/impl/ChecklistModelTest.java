/*
 * Checks that ChecklistModel.addItem keeps rows that were never built.
 */
package se.pelrabex.mt.ui.checklist.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;

import se.pelrabex.mt.ui.UITests.Names;

class ChecklistModelTest {

    @Test
    void addItemKeepsTheRowsNotShownYet() {
        ChecklistModel<String, Object> model = new ChecklistModel<>(new Names(), Executors.newSingleThreadExecutor(), false);
        model.setRows(List.of("Editors", "Readers", "Admins"), Set.of());
        // Only row 1 is asked for, so the other rows may not be built when Guests is added.
        model.getRow(1);
        model.addItem("Guests");
        assertEquals(4, model.getRowCount());
        assertEquals("Guests", model.getID(0));
        // Guests takes row 0, so Readers must now be found at row 2.
        assertEquals("Readers", model.getRow(2).getID());
    }
}
