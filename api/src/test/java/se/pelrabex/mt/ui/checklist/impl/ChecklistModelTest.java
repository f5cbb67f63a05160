package se.pelrabex.mt.ui.checklist.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;

import se.pelrabex.mt.ui.checklist.UIChecklistDataSource;

class ChecklistModelTest {

    @Test
    void addItemKeepsTheRowsNotShownYet() {
        ChecklistModel<String, String> model = new ChecklistModel<>(new Names(), Executors.newSingleThreadExecutor(), false);
        model.setRows(List.of("Editors", "Readers", "Admins"), Set.of());
        model.getRow(1);
        model.addItem("Guests");
        assertEquals(4, model.getRowCount());
        assertEquals("Guests", model.getID(0));
        assertEquals("Readers", model.getRow(2).getID());
    }

    private static class Names implements UIChecklistDataSource<String, String> {
        @Override
        public List<String> loadAllIDs() {
            return List.of();
        }

        @Override
        public Set<String> loadSelectedIDs() {
            return Set.of();
        }

        @Override
        public Set<String> loadFilteredIDs(String filter) {
            return Set.of();
        }

        @Override
        public boolean filter(String item, String filter) {
            return true;
        }

        @Override
        public List<String> loadItemsFromIDs(List<String> ids) {
            return ids;
        }

        @Override
        public String getIDFromItem(String item) {
            return item;
        }
    }
}
