/*
 * Embeds a TinyMCE rich-text editor, loaded into a JavaFX WebView, inside a Swing panel through a
 * JFXPanel. The constructor builds the panel and queues the WebView setup on the JavaFX thread.
 * When the page loads, Java helper objects are published as window members. The page calls back
 * through the Initializer, and initHTML then pushes the initial HTML and editing mode into the
 * editor. Edits flow back through ContentChangeHandler, or on demand through flushChanges, to
 * ContentChangeListeners on the Swing event thread, each paired with the content snapshot taken at
 * start-up.
 */
package se.pelrabex.jseditor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GraphicsConfiguration;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.input.DragEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.FileChooser;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import netscape.javascript.JSObject;

import se.pelrabex.extensions.publish.CSSStyleSheets;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.jseditor.impl.JSFileReader;
import se.pelrabex.jseditor.impl.JavaPelrabexFacade;

/**
 * Each instance owns one WebView, the page loaded into it, and the Java objects that page calls
 * into.
 */
public class WebEditor extends JPanel {

    private static final Logger LOG = Logger.getLogger(WebEditor.class.getName());
    private final JFXPanel container;
    /**
     * Both notification paths, ContentChangeHandler and the done step of flushChanges, iterate
     * this plain ArrayList on the Swing event thread.
     */
    private final List<ContentChangeListener> listeners;
    private final Console console = new Console();
    private final FileReaderFactory fileReaderFactory = new FileReaderFactory();
    private final ContentChangeHandler changeHandler = new ContentChangeHandler();
    private final ClipboardBridge clipboardBridge = new ClipboardBridge();
    private final JavaPelrabexFacade facade;
    /**
     * Counted down by page script inside initContent once an editor exists; flushChanges waits on
     * it so it never asks for content before the editor is set up.
     */
    private final CountDownLatch initializerLock = new CountDownLatch(1);
    /**
     * Handed to the page unchanged as the window member __allow_font_changes__.
     */
    private final boolean allowFontChange;
    /**
     * Passed as the source-class argument of logp, so records from several editors open at once
     * can be told apart.
     */
    private final String instanceTrackerForLogging = UUID.randomUUID().toString();
    /**
     * Written from page script in initContent with the editor's first content wrapped in html and
     * body tags, then sent as the old value with every change notification; null until the page
     * has initialised.
     */
    private final AtomicReference<String> unalteredContent = new AtomicReference<>(null);
    /**
     * Case-insensitive match on "mac"; if os.name is missing the empty default gives false, and
     * the key workaround is never installed.
     */
    private final boolean macOS = System.getProperty("os.name", "").toLowerCase().contains("mac");

    /**
     * These four are assigned on the JavaFX thread inside initialize and stay null until that
     * queued task has run.
     */
    private Initializer initer;
    private FileChooserShower fileChooserShower;
    private WebView browser;
    private Scene scene;
    /**
     * Volatile because setReadOnly writes it on the caller's thread while the JavaFX key filter
     * reads it.
     */
    private volatile boolean readOnly;
    /**
     * Last character taken over from a malformed macOS key event, kept so the typed or released
     * event that follows for the same character is swallowed; only the JavaFX event filter reads
     * or writes it.
     */
    private String pendingMacOSCharacter;

    public WebEditor(Window parent, MTStore store, ContentSelectorFactory contentSelectorFactory, String html, boolean editable, Set<CSSStyleSheets> styleProviders, Supplier<Boolean> translationEnabledGetter, Consumer<Boolean> translatedSetter, Supplier<Boolean> translatedGetter, boolean allowFontChange) {
        listeners = new ArrayList<>();
        // JFXPanel subclass whose only change is trimming its size so the device-pixel size never
        // ends in a quarter pixel.
        container = new JFXPanel() {
            // Lowers number one step at a time, at most four times, while number*scale ends in .25
            // or .75. Example: 101 at scale 1.25 gives 126.25, so it drops to 100, which gives
            // 125.0 and stops; 103 at 1.25 gives 128.75, drops to 102, giving 127.5, and stops.
            private int capScaleToInt(int number, double scale) {
                int i = 0;
                for (double ws = number * scale;
                     i < 4 && (Double.toString(ws).endsWith(".25") || Double.toString(ws).endsWith(".75"));
                     ws = number * scale) {
                    number--;
                    i++;
                }
                return number;
            }
            @Override
            public void setBounds(int x, int y, int width, int height) {
                // Before the panel is shown there is no GraphicsConfiguration, and the requested
                // size passes through unchanged.
                GraphicsConfiguration gc = getGraphicsConfiguration();
                if(gc != null) {
                    double scaleX = gc.getDefaultTransform().getScaleX();
                    double scaleY = gc.getDefaultTransform().getScaleY();
                    width = capScaleToInt(width, scaleX);
                    height = capScaleToInt(height, scaleY);
                }
                super.setBounds(x, y, width, height);
            }
        };
        // The facade gets handleCutCopyPaste as a callback, so cut, copy and paste requests come
        // back here as synthetic key presses.
        facade = new JavaPelrabexFacade(parent, store, contentSelectorFactory, styleProviders, translationEnabledGetter, translatedSetter, translatedGetter, this::handleCutCopyPaste, container);
        this.allowFontChange = allowFontChange;
        this.readOnly = !editable;
        // Bound at the WHEN_ANCESTOR_OF_FOCUSED_COMPONENT level, so Enter pressed inside the
        // embedded editor is taken by this no-op action before any ancestor binding.
        getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                .put(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ENTER, 0),
                        "enterConsumer");
        getActionMap().put("enterConsumer",
                new AbstractAction() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // don't let enter trigger default button
                    }

                });
        setLayout(new BorderLayout());
        // Stays hidden until initHTML has handed the content to the editor, then is shown on the
        // event thread.
        container.setVisible(false);
        add(container, BorderLayout.CENTER);
        // Only queues the WebView setup; the constructor returns before the page has loaded, so
        // the editor is not ready yet.
        initialize(html, editable, translationEnabledGetter, translatedSetter, translatedGetter);
    }
    
    /**
     * Only line feeds are replaced: "a\nb" becomes "a b", and "a\r\nb" becomes "a\r b". A null
     * argument throws NullPointerException.
     */
    public static String sanitize(String html) {
        return html.replaceAll("\n", " ");
    }

    /**
     * Runs on the JavaFX thread and only logs failures. A successful reload fires the load
     * listener again, so initGlobals publishes the window members again.
     */
    public void reload() {
        LOG.info("Reloading WebView");
        Platform.runLater(() -> {
            try {
                browser.getEngine().reload();
            } catch (Throwable ex) {
                LOG.log(Level.SEVERE, "Failed to reload WebView", ex);
            }
        });
    }

    public void dispose() {
    }

    /**
     * Registers this editor with the Shift+F5 reload action on the enclosing dialog's root pane
     * once the panel is added to a hierarchy.
     */
    @Override
    public void addNotify() {
        super.addNotify();
        ReloadAction.install(this);
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        ReloadAction.uninstall(this);
    }

    public void addContentChangeListener(ContentChangeListener listener) {
        listeners.add(listener);
    }

    public void removeContentChangeListener(ContentChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * The content travels as a window member rather than being spliced into the script, so quotes
     * in the HTML cannot break the script text. If TinyMCE has no active editor yet, one-shot
     * listeners wait for the next AddEditor and then that editor's init event, and each removes
     * itself after firing.
     */
    public void setContent(String content) {
        Platform.runLater(() -> {
            try {
                JSObject global = (JSObject) browser.getEngine().executeScript("window");
                global.setMember("__sanitized_content__", sanitize(content));
                browser.getEngine().executeScript(
                        "var setContent = function(editor) {\n" +
                        "    editor.setContent(__sanitized_content__);\n" +
                        "};\n" +
                        "if(tinymce.activeEditor) {\n" +
                        "    setContent(tinymce.activeEditor);\n" +
                        "} else {\n" +
                        "    var editorInitedListener = function(evt) {\n" +
                        "        setContent(evt.editor);\n" +
                        "        evt.editor.off('init', editorInitedListener);\n" +
                        "    };\n" +
                        "    var editorAddedListener = function(evt) {\n" +
                        "        evt.editor.on('init', editorInitedListener);\n" +
                        "        tinymce.EditorManager.off('AddEditor', editorAddedListener);\n" +
                        "    };\n" +
                        "    tinymce.EditorManager.on('AddEditor', editorAddedListener);\n" +
                        "}"
                );
            } catch (Exception ex) {
                log("Unable to set content of editor.", ex);
            }
        });
    }

    /**
     * Must be called on the Swing event thread; the returned future completes after listeners have
     * seen the current editor HTML. From any other thread it schedules an IllegalStateException on
     * the event thread and returns an already-completed future.
     */
    public CompletableFuture<Void> flushChanges() {
        if(SwingUtilities.isEventDispatchThread()) {
            var result = new CompletableFuture<Void>();
            new SwingWorker<String, Void>() {
                @Override
                protected String doInBackground() throws Exception {
                    boolean isInitialized = false;
                    try {
                        // Waits at most 5 seconds for initContent to run; on timeout or interrupt
                        // the worker returns null, listeners are not told, and the future still
                        // completes normally.
                        isInitialized = initializerLock.await(5, TimeUnit.SECONDS);
                    }
                    catch(InterruptedException e) {
                        // do nothing
                    }
                    if(!isInitialized) {
                        return null;
                    }
                    // One-element array so the JavaFX lambda can hand the string back; the latch
                    // blocks this background thread until getContent has run on the JavaFX thread.
                    var result = new String[1];
                    var waitForJFX = new CountDownLatch(1);
                    Platform.runLater(() -> {
                        try {
                            result[0] = (String) browser.getEngine().executeScript("tinymce.activeEditor.getContent();");
                        } finally {
                            // Counted down in finally, so a failing script leaves result[0] null
                            // instead of blocking this worker forever.
                            waitForJFX.countDown();
                        }
                    });
                    waitForJFX.await();
                    return result[0];
                }
                @Override
                protected void done() {
                    try {
                        // Runs on the event thread. A null result, from a timeout or a failed
                        // read, skips notification; an exception thrown inside doInBackground ends
                        // up here and completes the future exceptionally.
                        String html = get();
                        if(html != null) {
                            listeners.forEach(listener -> listener.contentChanged(unalteredContent.get(), "<html><body>" + html + "</body></html>"));
                        }
                        result.complete(null);
                    } catch (InterruptedException | ExecutionException ex) {
                        log("FAILED TO FLUSH!", ex);
                        result.completeExceptionally(ex);
                    }
                }
            }.execute();
            return result;
        }
        else {
            SwingUtilities.invokeLater(() -> {
                // Thrown inside invokeLater, so the caller does not get the exception; it surfaces
                // on the event thread.
                throw new IllegalStateException("must be called on edt");
            });
            return CompletableFuture.completedFuture(null);
        }
    }

    /**
     * The field is updated at once, so the macOS key filter respects it right away; the editor
     * mode switches later on the JavaFX thread, using the same deferral to the next AddEditor and
     * init as setContent.
     */
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        Platform.runLater(() -> {
            try {
                browser.getEngine().executeScript(
                        "var setContent = function(editor) {\n" +
                        "    editor.setMode('" + (readOnly?"readonly":"design") + "');" +
                        "};\n" +
                        "if(tinymce.activeEditor) {\n" +
                        "    setContent(tinymce.activeEditor);\n" +
                        "} else {\n" +
                        "    var editorInitedListener = function(evt) {\n" +
                        "        setContent(evt.editor);\n" +
                        "        evt.editor.off('init', editorInitedListener);\n" +
                        "    };\n" +
                        "    var editorAddedListener = function(evt) {\n" +
                        "        evt.editor.on('init', editorInitedListener);\n" +
                        "        tinymce.EditorManager.off('AddEditor', editorAddedListener);\n" +
                        "    };\n" +
                        "    tinymce.EditorManager.on('AddEditor', editorAddedListener);\n" +
                        "}"
                );
            } catch (Exception ex) {
                log("Unable to set content of editor.", ex);
            }
        });
    }

    /**
     * Builds a Ctrl+X, Ctrl+C or Ctrl+V KEY_PRESSED event and fires it at the WebView, returning
     * true. An unknown command, or a WebView not yet created, returns false and fires nothing.
     */
    private boolean handleCutCopyPaste(String command) {
        if (browser == null) {
            return false;
        }
        KeyEvent evt;
        switch (command) {
            case "cut":
                evt = new KeyEvent(browser, browser, KeyEvent.KEY_PRESSED, "ctrl-x", command, KeyCode.X, false, true, false, false);
                break;
            case "copy":
                evt = new KeyEvent(browser, browser, KeyEvent.KEY_PRESSED, "ctrl-c", command, KeyCode.C, false, true, false, false);
                break;
            case "paste":
                evt = new KeyEvent(browser, browser, KeyEvent.KEY_PRESSED, "ctrl-v", command, KeyCode.V, false, true, false, false);
                break;
            default:
                evt = null;
                break;
        }
        if (evt != null) {
            Event.fireEvent(browser, evt);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Installed as a scene-wide filter, so it sees every key event before the WebView does; it
     * does nothing off macOS or before the scene exists.
     */
    private void installMacOSKeyWorkaround() {
        if (!macOS || scene == null) {
            return;
        }
        scene.addEventFilter(KeyEvent.ANY, this::handleMacOSKeyEvent);
    }

    /**
     * For a malformed press of "a" while editable: the press is consumed, "a" is inserted and
     * remembered; the following typed "a" is consumed and clears the memory; the released "a" is
     * consumed and changes nothing. While read-only the press is consumed and only remembered, so
     * nothing is inserted.
     */
    private void handleMacOSKeyEvent(KeyEvent event) {
        String printableCharacter = getPrintableCharacter(event);
        if (isMalformedMacOSCharacterEvent(event, printableCharacter)) {
            LOG.log(Level.FINE, () -> "Intercepted malformed macOS key event " + event.getEventType() + " character=" + printableCharacter);
            event.consume();
            if (shouldInsertMalformedMacOSCharacter(event, printableCharacter)) {
                insertTextAtCursor(printableCharacter);
                pendingMacOSCharacter = printableCharacter;
            } else if (shouldConsumePendingMacOSCharacter(event, printableCharacter)) {
                pendingMacOSCharacter = null;
            } else if (event.getEventType() != KeyEvent.KEY_RELEASED) {
                pendingMacOSCharacter = printableCharacter;
            }
            return;
        }
        // A well-formed typed or released event for the character just inserted by hand would
        // insert it a second time, so it is swallowed.
        if (shouldConsumePendingMacOSCharacter(event, printableCharacter)) {
            LOG.log(Level.FINE, () -> "Consumed duplicate macOS key event " + event.getEventType() + " character=" + printableCharacter);
            event.consume();
            pendingMacOSCharacter = null;
            return;
        }
        // A shortcut combination, or a press with no printable character, ends the sequence, so
        // the remembered character cannot swallow an unrelated later event.
        if (shouldClearPendingMacOSCharacter(event, printableCharacter)) {
            pendingMacOSCharacter = null;
        }
    }

    /**
     * Malformed means a printable character with no Ctrl, Meta or shortcut modifier and a null key
     * code, on a pressed, typed or released event.
     */
    private boolean isMalformedMacOSCharacterEvent(KeyEvent event, String printableCharacter) {
        return printableCharacter != null
                && !isShortcutModifiedMacOSKeyEvent(event)
                && event.getCode() == null
                && (event.getEventType() == KeyEvent.KEY_PRESSED
                        || event.getEventType() == KeyEvent.KEY_TYPED
                        || event.getEventType() == KeyEvent.KEY_RELEASED);
    }

    /**
     * Released events never insert, and a character equal to the remembered one is not inserted
     * again.
     */
    private boolean shouldInsertMalformedMacOSCharacter(KeyEvent event, String printableCharacter) {
        return printableCharacter != null
                && !readOnly
                && event.getEventType() != KeyEvent.KEY_RELEASED
                && !printableCharacter.equals(pendingMacOSCharacter);
    }

    /**
     * Only typed and released events are treated as duplicates; a new press of the same character
     * is not.
     */
    private boolean shouldConsumePendingMacOSCharacter(KeyEvent event, String printableCharacter) {
        return pendingMacOSCharacter != null
                && pendingMacOSCharacter.equals(printableCharacter)
                && (event.getEventType() == KeyEvent.KEY_TYPED || event.getEventType() == KeyEvent.KEY_RELEASED);
    }

    private boolean shouldClearPendingMacOSCharacter(KeyEvent event, String printableCharacter) {
        if (pendingMacOSCharacter == null) {
            return false;
        }
        if (isShortcutModifiedMacOSKeyEvent(event)) {
            return true;
        }
        return event.getEventType() == KeyEvent.KEY_PRESSED && printableCharacter == null;
    }

    private boolean isShortcutModifiedMacOSKeyEvent(KeyEvent event) {
        return event.isControlDown() || event.isMetaDown() || event.isShortcutDown();
    }

    /**
     * Typed events carry their text in getCharacter, pressed and released ones in getText. Empty
     * text, a control character, or a first char that is a high surrogate yields null, so keys
     * such as arrows or Backspace and supplementary characters are left to normal handling.
     */
    private String getPrintableCharacter(KeyEvent event) {
        String character = event.getEventType() == KeyEvent.KEY_TYPED ? event.getCharacter() : event.getText();
        if (character == null || character.isEmpty()) {
            return null;
        }
        char firstCharacter = character.charAt(0);
        if (Character.isISOControl(firstCharacter) || Character.isHighSurrogate(firstCharacter)) {
            return null;
        }
        return character;
    }

    /**
     * The text is passed through a window member and HTML-encoded with dom.encode before
     * insertContent, so typed "<" appears as a literal character rather than markup. Nothing
     * happens if there is no active editor.
     */
    private void insertTextAtCursor(String text) {
        if (browser == null) {
            return;
        }
        try {
            JSObject global = (JSObject) browser.getEngine().executeScript("window");
            global.setMember("__mt_macos_key_input__", text);
            browser.getEngine().executeScript(
                    "if(tinymce.activeEditor) {" +
                    "   tinymce.activeEditor.insertContent(tinymce.activeEditor.dom.encode(__mt_macos_key_input__));" +
                    "}");
        } catch (Exception ex) {
            log("Unable to insert macOS key input.", ex);
        }
    }

    /**
     * Without a throwable the message is logged at INFO, with one at SEVERE including its stack
     * trace.
     */
    private void log(String msg, Throwable t) {
        if(t == null) {
            LOG.logp(Level.INFO, instanceTrackerForLogging, null, msg);
        }
        else {
            LOG.logp(Level.SEVERE, instanceTrackerForLogging, null, msg, t);
        }
    }

    /**
     * Needs the system property named below and throws RuntimeException if it is absent or the
     * "webkit" subfolder under it cannot be created; an existing folder is reused.
     */
    private File getUserDataDirectory() {
        String roamingPath = System.getProperty("2c8.appdata.roaming");
        if(roamingPath == null) {
            throw new RuntimeException("system property 2c8.appdata.roaming not found");
        }
        Path userDataDir = Paths.get(roamingPath, "webkit");
        if(!Files.exists(userDataDir)) {
            try {
                Files.createDirectories(userDataDir);
            } catch (IOException ex) {
                throw new RuntimeException("Failed to create directory " + userDataDir, ex);
            }
        }
        return userDataDir.toFile();
    }

    private void initialize(String html, boolean editable, Supplier<Boolean> translationEnabledGetter, Consumer<Boolean> translatedSetter, Supplier<Boolean> translatedGetter) {
        // Keeps the JavaFX runtime alive when its last window closes, since this panel lives
        // inside Swing windows that come and go.
        Platform.setImplicitExit(false);
        Platform.runLater(() -> {
            try {
                AnchorPane ap = new AnchorPane();
                browser = new WebView();
				// The WebView's own context menu is turned off.
				browser.setContextMenuEnabled(false);
                AnchorPane.setTopAnchor(browser, 0.0);
                AnchorPane.setBottomAnchor(browser, 0.0);
                AnchorPane.setLeftAnchor(browser, 0.0);
                AnchorPane.setRightAnchor(browser, 0.0);
                ap.getChildren().add(browser);
                scene = new Scene(ap);
                // Must run after scene is assigned, because the workaround attaches its filter to
                // the scene.
                installMacOSKeyWorkaround();
                WebEngine webkit = browser.getEngine();

                initer = new Initializer(webkit, html, editable);
                fileChooserShower = new FileChooserShower(scene);
                // WebKit errors are logged here, then rethrown on the event thread wrapped in a
                // RuntimeException.
                webkit.setOnError(event -> {
                    Throwable ex = event.getException();
                    log("WebKit got an error, will be logged later on EDT", ex);
                    SwingUtilities.invokeLater(() -> {throw new RuntimeException("", ex);});
                });
                // Set before load is called, since the WebEngine does not accept a new user data
                // directory once a page has been loaded.
                webkit.setUserDataDirectory(getUserDataDirectory());
                webkit.setOnAlert(evt -> {
                    System.out.println("console.log -> " + evt.getData() + " (this will not be logged)");
                });

                // The previous handler is kept and called after the bridge is updated, so the
                // WebView's normal drag and drop still happens.
                EventHandler<? super DragEvent> defaultDragOp = browser.getOnDragOver();
                browser.setOnDragOver(dragEvt -> {
                    if(dragEvt.getDragboard().hasFiles()) {
                        clipboardBridge.setHasFiles(true);
                    }
                    else {
                        clipboardBridge.setHasFiles(false);
                    }
                    defaultDragOp.handle(dragEvt);
                });
                browser.setOnDragDropped(dragEvt -> {
                    try {
                        List<File> files = dragEvt.getDragboard().getFiles();
                        // Only the first dropped file is checked. A probed MIME type starting with
                        // "image/" is stored; a null probe turns into "" and clears the image, as
                        // do an empty list and an IOException.
                        if(!files.isEmpty() && Objects.toString(Files.probeContentType(files.get(0).toPath()), "").startsWith("image/")) {
                            clipboardBridge.setImageFile(files.get(0));
                        }
                        else {
                            clipboardBridge.setImageFile(null);
                        }
                    } catch (IOException ex) {
                        clipboardBridge.setImageFile(null);
                    }
                    defaultDragOp.handle(dragEvt);
                });

                // FAILED is logged and rethrown on the event thread; SUCCEEDED publishes the Java
                // objects the page needs.
                webkit.getLoadWorker().stateProperty()
                        .addListener((observable, oldValue, newValue) -> {
                            if (newValue == Worker.State.FAILED) {
                                Throwable ex = webkit.getLoadWorker().getException();
                                log("The page failed to load.", ex);
                                SwingUtilities.invokeLater(() -> {throw new RuntimeException("Failed to load the page", ex);});
                            } else if (newValue == Worker.State.SUCCEEDED) {// the page got loaded, get some work done
                                initGlobals();
                            }
                        });

                webkit.load("tinymce://localhost/index.html");
            } catch (Exception ex) {
                log("", ex);
            }
        });
    }

    /**
     * Runs on the JavaFX thread after each successful load. requireNonNull makes a missing helper
     * fail here rather than later inside page script.
     */
    private void initGlobals() {
        WebEngine webkit = browser.getEngine();
        JSObject global = (JSObject) (webkit.executeScript("window"));
        global.setMember("javaPelrabexFacade__", Objects.requireNonNull(facade));
        global.setMember("java_initialized", Objects.requireNonNull(initer));
        global.setMember("console", Objects.requireNonNull(console));
        global.setMember("clipboard__", Objects.requireNonNull(clipboardBridge));
        global.setMember("fileReaderFactory__", Objects.requireNonNull(fileReaderFactory));
        global.setMember("changeHandler__", Objects.requireNonNull(changeHandler));
        global.setMember("filechooser__", Objects.requireNonNull(fileChooserShower));
        global.setMember("handlesMTImages__", true);
        global.setMember("__allow_font_changes__", allowFontChange);
        // Replaces the page's FileReader constructor; because a JavaScript constructor that
        // returns an object yields that object, "new FileReader()" gives a Java JSFileReader.
        webkit.executeScript("FileReader = function FileReader() { return fileReaderFactory__.create() };");
        // Dispatches a "platform" event on the document so page script knows the Java members
        // above are in place.
        webkit.executeScript("var event = new Event(\"platform\");" +
                "document.dispatchEvent(event);");
    }

    /**
     * Reached when page script calls run() on java_initialized. The scene is attached to the
     * JFXPanel here, not earlier, and the panel is shown only after the script below has been
     * queued in the editor.
     */
    private void initHTML(WebEngine webkit, String encHtml, boolean editable) {
        try {
            container.setScene(scene);
            JSObject global = (JSObject) webkit.executeScript("window");
            global.setMember("__sanitized_content__", sanitize(encHtml));
            // Both the AtomicReference and the latch are handed to the page as live Java objects,
            // so the script's set and countDown calls reach these fields directly.
            global.setMember("__unaltered_content__", unalteredContent);
            global.setMember("__initializerLock__", initializerLock);
            // initContent releases the latch, loads the content, snapshots what the editor
            // actually holds, applies design or readonly mode, and forwards each 'check-changes'
            // event's html to changeHandler__. With no active editor it waits for the next
            // AddEditor and then that editor's init event.
            webkit.executeScript("var initContent = function(editor) {" +
                    "   __initializerLock__.countDown();" +
                    "   editor.setContent(__sanitized_content__);" +
                    "   __unaltered_content__.set('<html><body>' + editor.getContent() + '</body></html>');" +
                    "   editor.setMode('" + (editable ? "design" : "readonly") + "');" +
                    "   editor.on('check-changes', function(e) {" +
                    "      changeHandler__.changed(e.html);" +
                    "   });" +
                    "};" +
                    "if(tinymce.activeEditor) {" +
                    "   initContent(tinymce.activeEditor);" +
                    "} else {" +
                    "   tinymce.EditorManager.on('AddEditor', function(evt) {" +
                    "      evt.editor.on('init', function(e) {" +
                    "         initContent(evt.editor);" +
                    "      });" +
                    "   });" +
                    "}");
            SwingUtilities.invokeLater(() -> {
                container.setVisible(true);
            });
        } catch (Exception ex) {
            log("Unable to set content of editor.", ex);
        }
    }

    /**
     * Gets the start-up snapshot as oldContent and the editor's body HTML wrapped in html and body
     * tags as newContent.
     */
    public static interface ContentChangeListener {
        void contentChanged(String oldContent, String newContent);
    }

    /**
     * Lets page script open a JavaFX file chooser owned by the editor's window and receive the
     * chosen file.
     */
    public static class FileChooserShower {

        private final Scene scene;

        public FileChooserShower(Scene scene) {
            this.scene = scene;
        }

        public void show(JSObject callback) {
            // eval runs with the JSObject as this, so non-function callbacks are ignored without
            // opening a dialog.
            if (callback.eval("typeof this === 'function'") == Boolean.TRUE) {
                FileChooser fileChooser = new FileChooser();
                fileChooser.setTitle("Open Resource File");
                fileChooser.getExtensionFilters().addAll(
                        new FileChooser.ExtensionFilter("Image Files", "*.png", "*.jpg", "*.gif", "*.jpeg")
                );
                // Filtered to png, jpg, gif and jpeg; cancelling returns null and the callback is
                // never called.
                File selectedFile = fileChooser.showOpenDialog(scene.getWindow());
                if (selectedFile != null) {
                    // Calls the JavaScript function's call method with the callback itself as this
                    // and the chosen File as the single argument.
                    callback.call("call", callback, selectedFile);
                }
            }
        }
    }

    /**
     * Published to the page as its console object. debug goes to standard output, log goes through
     * the editor's instance-tagged log at INFO, and the others log through a logger named by
     * getClass().toString(), for example "class se.pelrabex.jseditor.WebEditor$Console".
     */
    public class Console {

        public void debug(Object msg) {
            System.out.println(msg);
        }

        public void log(Object msg) {
            WebEditor.this.log(msg.toString(), null);
        }

        public void info(Object err) {
            // A Throwable is logged with its stack trace and an empty message; anything else is
            // logged by its toString, so a null argument throws NullPointerException.
            if (err instanceof Throwable) {
                Logger.getLogger(getClass().toString()).log(Level.INFO, "", (Throwable) err);
            } else {
                Logger.getLogger(getClass().toString()).log(Level.INFO, err.toString());
            }
        }

        public void warn(Object err) {
            if (err instanceof Throwable) {
                Logger.getLogger(getClass().toString()).log(Level.WARNING, "", (Throwable) err);
            } else {
                Logger.getLogger(getClass().toString()).log(Level.WARNING, err.toString());
            }
        }

        public void error(Object err) {
            if (err instanceof Throwable) {
                Logger.getLogger(getClass().toString()).log(Level.SEVERE, "", (Throwable) err);
            } else {
                Logger.getLogger(getClass().toString()).log(Level.SEVERE, err.toString());
            }
        }
    }

    /**
     * State of the current drag, filled in by the WebView drag handlers and read by page script
     * through public getters; the setters are private so only this class writes it.
     */
    public class ClipboardBridge {
        private boolean hasFiles = false;
        private File imageFile;

        /**
         * Reporting no files also forgets any earlier image, so a later text drag cannot carry a
         * stale file.
         */
        private void setHasFiles(boolean hasFiles) {
            this.hasFiles = hasFiles;
            if(!hasFiles) {
                imageFile = null;
            }
        }

        public boolean hasFiles() {
            return hasFiles;
        }

        public boolean hasImageFiles() {
            return imageFile != null;
        }

        private void setImageFile(File img) {
            imageFile = img;
        }

        public File getImageFile() {
            return imageFile;
        }
    }

    public class ContentChangeHandler {

        /**
         * Called from page script on the JavaFX thread; listeners are run directly on the event
         * thread, otherwise queued to it.
         */
        public void changed(String html) {
            Runnable r = () -> {
                listeners.forEach(listener -> listener.contentChanged(unalteredContent.get(), "<html><body>" + html + "</body></html>"));
            };
            if(SwingUtilities.isEventDispatchThread()) {
                r.run();
            }
            else {
                SwingUtilities.invokeLater(r);
            }
        }
    }

    /**
     * Published as fileReaderFactory__ and used by the FileReader replacement set up in
     * initGlobals.
     */
    public class FileReaderFactory {
        public JSFileReader create() {
            return new JSFileReader();
        }
    }

    /**
     * Carries the page's WebEngine, the initial HTML and the editable flag until page script calls
     * run() through the java_initialized member.
     */
    public class Initializer {

        private final WebEngine webkit;
        private final String html;
        private final boolean editable;

        public Initializer(WebEngine webkit, String html, boolean editable) {
            this.webkit = webkit;
            this.html = html;
            this.editable = editable;
        }

        public void run() {
            WebEditor.this.initHTML(webkit, html, editable);
        }
    }

    /**
     * One shared action per dialog root pane, bound to Shift+F5, that reloads every registered
     * editor in that dialog.
     */
    private static class ReloadAction extends AbstractAction {

        private static final Logger LOG = Logger.getLogger(ReloadAction.class.getName());
        private static final String ACTION_MAP_KEY = "reload";

        /**
         * Only dialogs get the action, because getRootPane finds nothing for other window types;
         * this case and a key already used by another action are logged and skipped.
         */
        public static void install(WebEditor editor) {
            ReloadAction action = getOrCreateAction(editor);
            if (action == null) {
                LOG.log(Level.WARNING, "Could not create ReloadAction");
                return;
            }
            action.addListener(editor);
        }

        /**
         * Goes through getOrCreateAction as well, so uninstalling when nothing was installed
         * briefly creates the action and at once removes it again.
         */
        public static void uninstall(WebEditor editor) {
            ReloadAction action = getOrCreateAction(editor);
            if (action == null) {
                LOG.log(Level.WARNING, "Could not get ReloadAction");
                return;
            }
            action.removeListener(editor);
        }

        private final List<WebEditor> listeners;

        public ReloadAction() {
            listeners = new ArrayList<>();
        }

        public void addListener(WebEditor listener) {
            listeners.add(listener);
        }

        /**
         * Removing the last editor drops the action from the action map; the input-map binding
         * stays and points to it again when a new action is put under the same key.
         */
        public void removeListener(WebEditor listener) {
            listeners.remove(listener);
            if (listeners.isEmpty()) {
                removeActionCompletely(listener);
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            LOG.info("F5 pressed, reloading...");
            for (WebEditor we : listeners) {
                we.reload();
            }
        }

        /**
         * Returns the ReloadAction already under "reload" if there is one, returns null if that
         * key belongs to another action, and otherwise binds Shift+F5 at the
         * WHEN_IN_FOCUSED_WINDOW level and stores a new action.
         */
        private static ReloadAction getOrCreateAction(Component c) {
            JRootPane rootPane = getRootPane(c);
            if (rootPane == null) {
                LOG.log(Level.WARNING, "Could not find JRootPane to install ReloadAction on");
                return null;
            }
            Action existingAction = rootPane.getActionMap().get(ACTION_MAP_KEY);
            if (existingAction != null) {
                if (existingAction instanceof ReloadAction) {
                    return (ReloadAction) existingAction;
                } else {
                    LOG.log(Level.WARNING, "Could not create ReloadAction because the action map key is already " + "in use: " + ACTION_MAP_KEY);
                    return null;
                }
            }
            ReloadAction action = new ReloadAction();
            KeyStroke ks = KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_F5, InputEvent.SHIFT_DOWN_MASK);
            rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks, ACTION_MAP_KEY);
            rootPane.getActionMap().put(ACTION_MAP_KEY, action);
            return action;
        }

        /**
         * Returns the root pane only when the nearest window ancestor is a JDialog; a JFrame or no
         * window gives null.
         */
        private static JRootPane getRootPane(Component c) {
            Window win = SwingUtilities.getWindowAncestor(c);
            if (win instanceof JDialog) {
                JDialog parent = (JDialog) win;
                return parent.getRootPane();
            }
            return null;
        }

        private static void removeActionCompletely(Component c) {
            JRootPane rootPane = getRootPane(c);
            if (rootPane == null) {
                return;
            }
            Action action = rootPane.getActionMap().get(ACTION_MAP_KEY);
            if (action != null) {
                rootPane.getActionMap().remove(ACTION_MAP_KEY);
            }
        }
    }
}
