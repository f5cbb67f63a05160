/*
 * Saves a new Matrix through MatrixEditorModel while the MatrixService throws
 * MTAccessException("denied") from saveMatrix. The test checks that the exception reaches the
 * caller with its message, and that the model still reports changes afterwards.
 */
package se.pelrabex.mt.matrix.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static se.pelrabex.mt.PartTests.runWithPartResources;
import static se.pelrabex.mt.PartTests.stub;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.matrix.service.MatrixService;
import se.pelrabex.mt.matrix.storage.Matrix;

class MatrixEditorModelTest {

    @Test
    void aFailedSaveReachesTheCaller() throws Exception {
        // The message must reach the caller, and the model must still hold unsaved changes.
        assertEquals("denied, unsaved", runWithPartResources("039_matrix", FailedSave.class));
    }

    /** Saves a new matrix through a service that may not store it. */
    public static class FailedSave implements Callable<String> {

        @Override
        public String call() {
            MTStore store = stub(MTStore.class, Map.of("getCurrentLanguages", List.of()));
            Matrix matrix = new Matrix(store, stub(MTPluginData.class, Map.of()), null, List.of());
            MatrixService service = new MatrixService() {
                @Override
                public void saveMatrix(Matrix toSave) {
                    throw new MTAccessException("denied");
                }
            };
            MatrixEditorModel model = new MatrixEditorModel(matrix, service, store, new HashSet<>(), List.of(), true);
            String result = "no failure";
            // Only MTAccessException is caught. Any other exception fails the test, and a save
            // that throws nothing leaves "no failure".
            try {
                model.save();
            } catch (MTAccessException ex) {
                result = ex.getMessage();
            }
            // hasChanges is read after the failed save, so "unsaved" means the model did not mark
            // itself saved.
            return result + (model.hasChanges() ? ", unsaved" : ", saved");
        }
    }
}
