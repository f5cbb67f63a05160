package se.pelrabex.extender;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.extensions.actions.Actions;
import se.pelrabex.extensions.store.MTStore;

/**
 * Runs a user's JavaScript action through the actions service as the framework binds it: the
 * script gets the store and renames a model of a local repository.
 */
class ScriptActionIT {

    @TempDir
    Path folder;

    @AfterEach
    void stop() {
        ExtensionFramework.close();
    }

    @Test
    void scriptActionRenamesModel() throws Exception {
        ModellingIT.openRepository(folder);
        MTStore store = ModellingIT.service(MTStore.class);
        String uuid = ModellingIT.processModel(store, "Order handling").getUUID();

        // An action file with the header the actions dialog lists it by.
        Path script = folder.resolve("rename.js");
        Files.writeString(script, String.join("\n",
                "// @name Rename model",
                "// @author Test",
                "// @description Marks a model as renamed",
                "// @runtime 1",
                "var model = MTStore.getCurrentWorkspace().findModel('" + uuid + "').load();",
                "model.setTitle(model.getTitle() + ' (renamed)');",
                "model.save();",
                "println(model.getTitle());"));
        Object actions = ModellingIT.service(Actions.class.getName(), null);
        actions.getClass().getMethod("execute", File.class).invoke(actions, script.toFile());

        assertEquals("Order handling (renamed)", store.getCurrentWorkspace().findModel(uuid).load().getTitle());
    }
}
