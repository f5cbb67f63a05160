/*
 * Checks that the local repository keeps what the store writes to it. Each test reaches the
 * repository only through the ModellingIT helpers: it starts the framework, opens or creates a
 * repository under the temporary folder and obtains the services it needs. One test saves a model,
 * closes the connection, reconnects and finds the model again. The other two save attribute and
 * link changes in a set order and reload the model to see what survived. The framework is reached
 * through static calls, so it is closed after each test.
 */
package se.pelrabex.extender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.nio.file.Path;
import java.util.Date;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.extensions.auth.UserIdentity;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTExtensionDocument;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;

/**
 * Starts the extension framework from the laid-out application, creates a local repository, saves
 * a model through the store and finds it again after the repository is reopened.
 */
class LocalRepositoryIT {

    /**
     * A fresh folder for each test; the repository directories are created inside it, so no test
     * sees another's data.
     */
    @TempDir
    Path folder;

    @AfterEach
    void stop() {
        // The framework is static, so it is closed here to make the next test start it anew
        // instead of reusing this test's services.
        ExtensionFramework.close();
    }

    @Test
    void modelIsKeptInLocalRepository() throws Exception {
        // The framework has to be started before any of the service lookups below can succeed.
        ModellingIT.start(folder);
        MTStore store = ModellingIT.service(MTStore.class);
        // Any model type serves here, so the first one the extension lists is taken.
        ModelType type = ModellingIT.service(ModelExtension.class).getModelTypes().iterator().next();

        // The user of the repository, as the sign-in registers it; no product ticket or activation.
        ExtensionFramework.getContext().registerService(UserIdentity.class, new ModellingIT.TestUser(), null);

        File directory = ModellingIT.createRepository(folder.resolve("repository").toFile(), "local",
                ModellingIT.configuration());
        String uuid = UUID.randomUUID().toString();
        MTLocalRepositoryConnection connection = ModellingIT.connect(directory);
        // The default description type is created on the now connected repository before the first
        // model is made in it.
        store.getCurrentRepository().createDefaultDescriptionType();
        MTCompleteModel model = store.getCurrentWorkspace().createModel(type, uuid);
        model.setTitle("Kept model");
        model.save();
        // The first connection is closed and a second one opened on the same directory, so the
        // lookup below goes through a fresh connection.
        connection.close();

        connection = ModellingIT.connect(directory);
        MTModel found = store.getCurrentWorkspace().findModel(uuid);
        assertNotNull(found, "model " + uuid + " after reopening");
        assertEquals("Kept model", found.getTitle());
        connection.close();
    }

    @Test
    void attributeWrittenAfterDataTypeChangeIsKept() throws Exception {
        MTLocalRepositoryConnection connection = ModellingIT.openRepository(folder);
        MTStore store = ModellingIT.service(MTStore.class);
        String typeUUID = UUID.randomUUID().toString();
        // The type starts with the rich-text data type, so the change below is a real change of
        // data type.
        MTAttributeType created = store.getCurrentRepository().createAttributeType(typeUUID, null, "se.pelrabex.rich.text");
        created.connectToModels();
        created.save();
        MTCompleteModel model = ModellingIT.processModel(store, "Described model");

        // The new data type clears the old values once; a value written after that stays.
        MTAttributeType type = store.getCurrentRepository().findAttributeType(typeUUID);
        type.setDataType("se.pelrabex.simple.text");
        type.save();
        model.getAttribute(type).setData("Written after the change");
        model.save();
        // A later rename is saved while the value already exists; the assertion shows that this
        // second save of the type does not clear the value again.
        type.setTitle("Renamed");
        type.save();

        // The model is loaded again from the workspace instead of reading the instance the test
        // wrote to.
        MTCompleteModel found = store.getCurrentWorkspace().findModel(model.getUUID()).load();
        assertEquals("Written after the change", found.getAttribute(type).getData());
        connection.close();
    }

    @Test
    void linkQueuedTwiceIsStoredOnce() throws Exception {
        MTLocalRepositoryConnection connection = ModellingIT.openRepository(folder);
        MTStore store = ModellingIT.service(MTStore.class);
        MTCompleteModel model = ModellingIT.processModel(store, "Linked model");
        MTExtensionDocument link = store.getCurrentRepository().createExtensionDocument(UUID.randomUUID().toString(),
                "https://example.com/order", "Order", "test-links", new Date(), true, null);
        link.connectTo(model);
        // The same link is queued for saving once before the load and once after it.
        link.queueSave();
        // Loading waits until the queued saves are written.
        model.load();
        link.queueSave();

        MTCompleteModel found = store.getCurrentWorkspace().findModel(model.getUUID()).load();
        // Both queued saves of the same document give exactly one document under the "test-links"
        // key.
        assertEquals(1, found.getExtensionDocuments("test-links").size());
        connection.close();
    }
}
