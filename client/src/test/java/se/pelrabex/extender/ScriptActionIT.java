/*
 * Two tests run JavaScript action files against a local repository that ModellingIT opens in a
 * fresh folder, and the repository and framework are closed after each test. The first writes a
 * script that renames a model, runs it through the actions service's execute(File) and checks the
 * title the workspace loads afterwards. The second builds the part's script file object directly,
 * runs it, stops it, runs it again and checks what the second run printed, killing execution at
 * the end.
 */
package se.pelrabex.extender;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.Reader;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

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
        ModellingIT.closeRepository();
        ExtensionFramework.close();
    }

    @Test
    void scriptActionRenamesModel() throws Exception {
        ModellingIT.openRepository(folder);
        MTStore store = ModellingIT.service(MTStore.class);
        String uuid = ModellingIT.processModel(store, "Order handling").getUUID();

        // An action file with the header the actions dialog lists it by.
        Path script = folder.resolve("rename.js");
        // The model's UUID goes into the script as a quoted literal, so the script loads the very
        // model the test created.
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
        // The service is held as Object, so execute(File) is looked up on its runtime class; the
        // assertion below reads the title right after this call returns.
        actions.getClass().getMethod("execute", File.class).invoke(actions, script.toFile());

        // The model is loaded again from the workspace, so the title checked is the saved one:
        // "Order handling" plus " (renamed)".
        assertEquals("Order handling (renamed)", store.getCurrentWorkspace().findModel(uuid).load().getTitle());
    }

    @Test
    void stoppedActionRunsAgain() throws Exception {
        ModellingIT.openRepository(folder);
        // The actions dialog keeps one script file per row: Cancel stops a run, and the row's next
        // run may go on.
        Path script = folder.resolve("running.js");
        Files.writeString(script, String.join("\n",
                "// @name Running",
                "// @author Test",
                "// @description Tells whether it may go on",
                "// @runtime 1",
                "println(Runtime.isRunning());"));
        // ScriptCallback and JSFileImpl come from the class loader of the actions service's class,
        // the same loader the part's own code uses.
        ClassLoader part = ModellingIT.service(Actions.class.getName(), null).getClass().getClassLoader();
        Class<?> callbackType = part.loadClass("se.pelrabex.mt.actions.ScriptCallback");
        // Every callback call answers null; only the printed output is checked.
        Object callback = Proxy.newProxyInstance(part, new Class<?>[] {callbackType}, (proxy, method, args) -> null);
        Object file = part.loadClass("se.pelrabex.mt.actions.impl.js.JSFileImpl").getConstructor(URI.class)
                .newInstance(script.toUri());
        file.getClass().getMethod("setEnvironment", Map.class).invoke(file, new HashMap<>());
        try {
            run(file, callbackType, callback);
            file.getClass().getMethod("stopExecution").invoke(file);
            // The second run prints Runtime.isRunning(), which must be "true" after stopExecution
            // ended the first run.
            assertEquals("true", run(file, callbackType, callback));
        } finally {
            // Runs even when an assertion fails, so no run of the file is left going.
            file.getClass().getMethod("killExecution").invoke(file);
        }
    }

    private static String run(Object file, Class<?> callbackType, Object callback) throws Exception {
        StringBuilder out = new StringBuilder();
        // The output lines are joined without separators, so a single println gives its bare text,
        // such as "true".
        try (BufferedReader reader = new BufferedReader(
                (Reader) file.getClass().getMethod("execute", callbackType).invoke(file, callback))) {
            for (String line; (line = reader.readLine()) != null; ) {
                out.append(line);
            }
        }
        return out.toString();
    }
}
