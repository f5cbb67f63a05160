/*
 * Represents one JavaScript action file. It reads the file as UTF-8, keeps its text and takes
 * name, author, description and runtime from @key value lines. Files missing any of these, or
 * asking for a newer runtime, are rejected. The file is read on construction and again on each
 * execute, so edits are picked up. execute needs setEnvironment first; it starts a run on a
 * single-thread executor with a fresh JavaScript engine whose output reaches the caller through a
 * pipe-backed Reader. Start, error and completion are reported to a ScriptCallback.
 */
package se.pelrabex.mt.actions.impl.js;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.swing.SwingUtilities;

import se.pelrabex.mt.actions.ScriptCallback;
import se.pelrabex.mt.actions.ScriptFile;

public class JSFileImpl implements ScriptFile {

    /**
     * Highest runtime version a script header may request; scripts can read it through
     * Runtime.getVersion().
     */
    public final static float CURRENT_RUNTIME_VERSION = 1.0f;
    private static final Pattern propertyPattern = Pattern.compile("@(.*?\\s)(.*?$)");
    private String path;
    private String script;
    private String name;
    private String author;
    private String description;
    private String version;
    private URI uri;
    /**
     * A single worker thread, so runs of this file queue one after another instead of overlapping.
     */
    private ExecutorService execService;
    private Future future;
    /**
     * volatile because execute and stopExecution write it on the caller's thread while the script
     * reads it on the worker thread through runtime.isRunning().
     */
    private volatile boolean isRunning = true;
    private int runtimeVersion;
    private Map<String, Object> env;
    /**
     * Handed to every run as the global Runtime, so a script can poll for stop requests and read
     * the engine version.
     */
    private ScriptRuntime runtime = new ScriptRuntime() {
        @Override
        public boolean isRunning() {
            return isRunning;
        }

        @Override
        public float getVersion() {
            return CURRENT_RUNTIME_VERSION;
        }
    };

    /**
     * Reads and validates the file immediately. An unreadable file fails construction with
     * IOException, and a bad header fails it with RuntimeException.
     */
    public JSFileImpl(URI uri) throws IOException {
        this.execService = Executors.newSingleThreadExecutor();
        this.uri = uri;
        load();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAuthor() {
        return author;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public void setEnvironment(Map<String, Object> env) {
        // Stored by reference; its entries are copied into each new engine when a run starts.
        this.env = env;
    }

    @Override
    public Reader execute(ScriptCallback callback) throws IOException {
        // loadBindings iterates this map, so it must be set before any run.
        if (this.env == null) {
            throw new IllegalStateException("environment has not been set");
        }

        // Rereads the file so the run uses its current text and header. A header that has become
        // invalid aborts here with a RuntimeException, before the callback is told anything.
        load();

        // The script writes to outPipe on the worker thread while the caller reads inputPipe. The
        // pipe buffer is bounded, so a caller that stops reading makes the script block on output.
        // The worker closes its end when finished, which the reader sees as end of stream.
        PipedInputStream inputPipe = new PipedInputStream();
        PipedOutputStream outPipe = new PipedOutputStream();
        inputPipe.connect(outPipe);
        InputStreamReader reader = new InputStreamReader(inputPipe);
        OutputStreamWriter writer = new OutputStreamWriter(outPipe);
        // started is called on the caller's thread, before the run is queued.
        callback.started(getName(), getAuthor(), getVersion(), getDescription());
        // Clears any stop request left over from an earlier run.
        isRunning = true;
        // The ScriptFileRunnable constructor runs here on the caller's thread and prepares the
        // engine; only run() executes on the worker.
        this.future = execService.submit(new ScriptFileRunnable(callback, writer, this.env));
        return reader;
    }

    @Override
    public void stopExecution() {
        // Only a request: the script keeps running unless it checks Runtime.isRunning() and ends
        // itself.
        isRunning = false;
    }

    @Override
    public void killExecution() {
        if (future != null) {
            // Interrupts the worker if the run is in progress, or keeps it from starting if it is
            // still queued.
            future.cancel(true);
        }
        // After shutdown the executor accepts no new tasks, so a later execute on this object gets
        // RejectedExecutionException from submit.
        execService.shutdown();
    }

    private void load() throws IOException {
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(
                uri.toURL().openStream(), "UTF-8"));
        Map<String, String> properties = new HashMap<>();
        String line;
        String lineBreak = System.getProperty("line.separator");
        StringBuilder builder = new StringBuilder();

        try {
            while ((line = reader.readLine()) != null) {
                builder.append(line).append(lineBreak);
                inspectForProperty(line, properties);
            }
        } finally {
            reader.close();
        }

        updateProperties(properties);
        this.script = builder.toString();
    }

    private void updateProperties(Map<String, String> properties) {
        this.name = properties.get("name");
        this.author = properties.get("author");
        this.description = properties.get("description");

        try {
            // parseInt throws NumberFormatException both for a missing runtime key (null) and for
            // text such as 1.0, and both cases become this RuntimeException.
            this.runtimeVersion = Integer.parseInt(properties.get("runtime"));
        } catch (NumberFormatException ex) {
            throw new RuntimeException("Failed to parse runtime property in the header");
        }

        if (name == null) {
            throw new RuntimeException("No name property given in the header");
        }
        if (author == null) {
            throw new RuntimeException("No author property given in the header");
        }
        if (description == null) {
            throw new RuntimeException("No description property given in the header");
        }

        // The int is compared as a float: runtime 1 passes against 1.0, while runtime 2 is
        // rejected.
        if (runtimeVersion > CURRENT_RUNTIME_VERSION) {
            throw new RuntimeException(String.format("Runtime version of script (%d) is higher that script engine (%s)",
                    runtimeVersion, CURRENT_RUNTIME_VERSION));
        }
    }

    private void inspectForProperty(String line, Map<String, String> properties) {
        Matcher matcher = propertyPattern.matcher(line);
        // find, not matches, so the @key may follow a comment marker or other text. A bare @name
        // with nothing after it has no whitespace to end group 1, so it does not match.
        if (matcher.find()) {
            properties.put(matcher.group(1).trim(), matcher.group(2).trim());
        }
    }

    /**
     * One run of the script. A new engine is built for each execute, so globals from one run do
     * not carry into the next.
     */
    private class ScriptFileRunnable implements Runnable {

        private ScriptEngine engine;
        private ScriptException exception;
        private ScriptCallback callback;

        public ScriptFileRunnable(ScriptCallback callback, Writer writer, Map<String, Object> env) {
            this.callback = callback;
            final ScriptEngineManager mgr = new ScriptEngineManager();
            engine = mgr.getEngineByName("JavaScript");
            // Everything the script prints goes to the pipe writer and on to the Reader returned
            // by execute.
            engine.getContext().setWriter(new PrintWriter(writer));
            loadBindings(env);
            try {
                evalRuntime();
            } catch (ScriptException ex) {
                throw new RuntimeException("Failed to evaluate the runtime", ex);
            }

            engine.getBindings(ScriptContext.ENGINE_SCOPE).put(
                    ScriptEngine.FILENAME, JSFileImpl.this.path);
        }

        private void evalRuntime() throws ScriptException {
        }

        /**
         * Copies each environment entry into the engine as a global of the same name. Runtime is
         * added last, so an env key named Runtime is replaced.
         */
        private void loadBindings(Map<String, Object> env) {
            for (String key : env.keySet()) {
                engine.put(key, env.get(key));
            }
            engine.put("Runtime", JSFileImpl.this.runtime);
        }

        public Exception getException() {
            return exception;
        }

        public void shutdown() {
            try {
                /* ask nicely for the script to stop */
                engine.put("__mt_stopExec", new Boolean(true));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void run() {
            try {
                // make println an alias of print
                engine.eval("var println = print;");
                engine.eval(script);
            } catch (ScriptException ex) {
                exception = ex;
                Logger.getLogger(JSFileImpl.class.getName()).log(Level.SEVERE, "Exception in script", ex);
                // Returning from catch still runs finally, which reports the stored exception.
                return;
            } finally {
                try {
                    // Flushing before closing makes buffered output reach the pipe. An IOException
                    // here is ignored so the callbacks below are still scheduled.
                    engine.getContext().getWriter().flush();
                    engine.getContext().getWriter().close();
                } catch (IOException ex) {
                }
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        if (exception != null) {
                            // filter message
                            final String message = getMessage(exception);

                            callback.error(
                                    exception.getFileName(),
                                    exception.getLineNumber(),
                                    exception.getColumnNumber(),
                                    message,
                                    exception);
                        }
                        callback.completed();
                    }
                });
            }
        }
        /**
         * Matches a sun.org.mozilla.javascript.internal class-name prefix, up to the first colon
         * and space.
         */
        private Pattern filterPattern = Pattern.compile(
                "sun\\.org\\.mozilla\\.javascript\\.internal\\..*?: ");

        /**
         * Strips that prefix once: sun.org.mozilla.javascript.internal.EcmaError: ReferenceError:
         * x is not defined becomes ReferenceError: x is not defined. Messages without the prefix
         * are returned unchanged.
         */
        private String getMessage(ScriptException ex) {
            String message = ex.getMessage();
            Matcher matcher = filterPattern.matcher(message);
            if (matcher.find(0)) {
                message = matcher.replaceFirst("");
            }
            return message;
        }
    }

    /**
     * The contract of the object that scripts see as the Runtime global.
     */
    public interface ScriptRuntime {

        /**
         * Returns true when the script is running, false if the script has
         * been asked to terminate.
         * @return Whether the script may keep running.
         */
        public boolean isRunning();

        /**
         * Returns the version of the scripting engine.
         * @return The engine version.
         */
        public float getVersion();
    }
}
