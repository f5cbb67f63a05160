package se.pelrabex.extender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.editors.EditSupport;
import se.pelrabex.extensions.ui.editors.Editor;
import se.pelrabex.extensions.ui.editors.EditorFactory;

/**
 * Opens the text of a managed document in the rich-text editor of the document editor, as the
 * framework binds it, and saves it unchanged: the text goes into the editor page and comes back
 * from it. Needs a display.
 */
class RichTextIT {

    private static final Duration WAIT = Duration.ofSeconds(120);

    @TempDir
    Path folder;

    @AfterEach
    void stop() {
        ModellingIT.closeRepository();
        ExtensionFramework.close();
    }

    @Test
    void documentTextIsEditedInRichTextEditor() throws Exception {
        MTStore store = openRepositoryWithShell(folder);

        // A managed document with a text, as the document manager creates it.
        Document document = saveDocument("Order form", "<html><body><p>Fill in the <b>order</b></p></body></html>");
        String uuid = String.valueOf(document.getMetaData("mt.uuid").orElseThrow().getData());

        // The document editor opens its dialog with the text in the rich-text editor.
        Component web = openEditor(document);
        // The editor is a class of its plug-in: it is told to hand its content to a listener.
        Class<?> listenerType = web.getClass().getClassLoader()
                .loadClass("se.pelrabex.jseditor.WebEditor$ContentChangeListener");
        String shown = null;
        for (int i = 0; i < 6 && shown == null; i++) {
            CompletableFuture<String> content = new CompletableFuture<>();
            Object listener = Proxy.newProxyInstance(listenerType.getClassLoader(), new Class<?>[] {listenerType},
                    (proxy, method, args) -> method.getName().equals("contentChanged") && content.complete((String) args[1]));
            SwingUtilities.invokeAndWait(() -> {
                try {
                    web.getClass().getMethod("addContentChangeListener", listenerType).invoke(web, listener);
                    ((CompletableFuture<?>) web.getClass().getMethod("flushChanges").invoke(web))
                            .thenRun(() -> content.complete(null));
                } catch (ReflectiveOperationException ex) {
                    content.completeExceptionally(ex);
                }
            });
            shown = content.get(30, TimeUnit.SECONDS);
        }
        assertEquals("<html><body><p>Fill in the <strong>order</strong></p></body></html>", shown);

        // OK saves the text as the editor gives it back.
        AbstractButton ok = (AbstractButton) find(c -> c instanceof AbstractButton && "OK".equals(c.getName()));
        SwingUtilities.invokeAndWait(ok::doClick);
        waitFor(() -> !SwingUtilities.getWindowAncestor(ok).isDisplayable(), "the editor closed");
        assertEquals(shown, store.getCurrentRepository().findDocument(uuid).getContent());
    }

    /**
     * Starts the framework with a new local repository in the folder, as ModellingIT opens it, and
     * a shell with a real frame; the store.
     */
    static MTStore openRepositoryWithShell(Path folder) throws Exception {
        System.setProperty("2c8.appdata.roaming", folder.resolve("roaming").toString());
        ModellingIT.openRepository(folder);
        registerShell("Documents");
        return ModellingIT.service(MTStore.class);
    }

    /** A shell with a real frame of the title, as the client registers its own. */
    static void registerShell(String title) throws Exception {
        JFrame[] frame = new JFrame[1];
        SwingUtilities.invokeAndWait(() -> frame[0] = new JFrame(title));
        Object shell = ModellingIT.standIn(Map.of("getShellFrame", args -> frame[0]), Shell.class);
        ExtensionFramework.getContext().registerService(Shell.class, (Shell) shell, null);
    }

    /** A saved managed document with the text and the title (none if null), as the document manager creates it. */
    static Document saveDocument(String title, String html) throws Exception {
        DocumentSource source = ModellingIT.service("se.pelrabex.mt.documents.MTDocumentSource", null);
        DocumentSource.Creator creator = source.getCreator().orElseThrow();
        Document document = creator.create("Managed");
        for (MetaDataType<?> type : source.getMetaDataTypes()) {
            if (type.getID().equals("mt.title") && title != null) {
                document = document.setMetaData(new MetaData.TextValue((MetaDataType.TextMetaDataType) type, title));
            } else if (type.getID().equals("mt.editableDocument")) {
                document = document.setMetaData(new MetaData.HtmlValue((MetaDataType.HtmlMetaDataType) type, html));
            }
        }
        assertTrue(creator.save(List.of(document)));
        return document;
    }

    /** Opens the document in the document editor's dialog as the framework binds it; its rich-text editor. */
    static Component openEditor(Document document) throws Exception {
        EditorFactory factory = ModellingIT.service(EditorFactory.class.getName(),
                "se.pelrabex.mt.documenteditor.DocumentEditorFactory");
        EditSupport support = factory.getSupport(document, null);
        Editor editor = factory.getEditor(support);
        SwingUtilities.invokeLater(() -> editor.startEdit(support, 0, 0));
        return find(c -> c.getClass().getName().equals("se.pelrabex.jseditor.WebEditor"));
    }

    /** Waits for a showing component of an open window that passes the test. */
    static Component find(Predicate<Component> test) throws Exception {
        return waitFor(() -> onEdt(() -> {
            for (Window window : Window.getWindows()) {
                Component found = window.isShowing() ? find(window, test) : null;
                if (found != null) {
                    return found;
                }
            }
            return null;
        }), "component");
    }

    static Component find(Component component, Predicate<Component> test) {
        if (test.test(component)) {
            return component;
        }
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                Component found = find(child, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits until the value is neither null nor false; the value. */
    static <T> T waitFor(Callable<T> value, String what) throws Exception {
        long end = System.currentTimeMillis() + WAIT.toMillis();
        T found = value.call();
        while ((found == null || Boolean.FALSE.equals(found)) && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            found = value.call();
        }
        assertTrue(found != null && !Boolean.FALSE.equals(found), what);
        return found;
    }

    /** Disposes the open windows that a test leaves. */
    static void disposeWindows() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
        });
    }

    /** Runs the task on the event thread; its value, or its exception. */
    static <T> T onEdt(Callable<T> task) throws Exception {
        Object[] result = new Object[1];
        Exception[] failure = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = task.call();
            } catch (Exception ex) {
                failure[0] = ex;
            }
        });
        if (failure[0] != null) {
            throw failure[0];
        }
        @SuppressWarnings("unchecked")
        T value = (T) result[0];
        return value;
    }
}
