package se.pelrabex.extender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.util.tracker.ServiceTracker;

import se.pelrabex.extensions.auth.UserIdentity;
import se.pelrabex.extensions.datasources.DataSourceFactory;
import se.pelrabex.extensions.datasources.LocalDataSource;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;

/**
 * Starts the extension framework from the laid-out application, creates a local repository, saves
 * a model through the store and finds it again after the repository is reopened.
 */
class LocalRepositoryIT {

    @TempDir
    Path folder;

    @AfterEach
    void stop() {
        ExtensionFramework.close();
    }

    @Test
    void modelIsKeptInLocalRepository() throws Exception {
        System.setProperty("2c8.appdata.local", folder.toString());
        System.setProperty("2c8.appdata.settings", folder.resolve("settings").toString());
        ExtensionFramework.start();
        MTStore store = service(MTStore.class);
        DataSourceFactory factory = service(DataSourceFactory.class);
        MTConnectionFactory connections = service(MTConnectionFactory.class);
        ModelType type = service(ModelExtension.class).getModelTypes().iterator().next();

        // The user of the repository, as the sign-in registers it; no product ticket or activation.
        UserIdentity user = new TestUser();
        ExtensionFramework.getContext().registerService(UserIdentity.class, user, null);

        File directory = folder.resolve("repository").toFile();
        LocalDataSource dataSource = factory.createLocalDataSource(directory);
        dataSource.create("local", configuration(), null, user);
        dataSource.close();

        String uuid = UUID.randomUUID().toString();
        MTLocalRepositoryConnection connection = connections.connectToLocalRepository(null, directory);
        connection.open();
        store.getCurrentRepository().createDefaultDescriptionType();
        MTCompleteModel model = store.getCurrentWorkspace().createModel(type, uuid);
        model.setTitle("Kept model");
        model.save();
        connection.close();

        connection = connections.connectToLocalRepository(null, directory);
        connection.open();
        MTModel found = store.getCurrentWorkspace().findModel(uuid);
        assertNotNull(found, "model " + uuid + " after reopening");
        assertEquals("Kept model", found.getTitle());
        connection.close();
    }

    private static <T> T service(Class<T> type) throws InterruptedException {
        ServiceTracker tracker = ExtensionFramework.createServiceTracker(type.getName());
        tracker.open();
        Object service = tracker.waitForService(30_000);
        assertNotNull(service, type.getName());
        return type.cast(service);
    }

    private static String configuration() throws Exception {
        try (InputStream in = LocalRepositoryIT.class.getResourceAsStream("/default_config.mtc")) {
            assertNotNull(in, "default_config.mtc");
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static final class TestUser implements UserIdentity {

        @Override
        public String getUserId() {
            return "local-test-user";
        }

        @Override
        public String getEmail() {
            return "test@example.com";
        }

        @Override
        public String getFirstName() {
            return "Test";
        }

        @Override
        public String getLastName() {
            return "User";
        }
    }
}
