package se.pelrabex.extender;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static se.pelrabex.extender.RichTextIT.waitFor;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.web.WebView;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTImage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.ui.images.UIImageChooser;

/**
 * The browse buttons of the rich-text editor's link and image dialogs, in the editor of a managed
 * document's text as the framework binds it: the link chooser links the text to a symbol of the
 * repository, and the image chooser inserts an image of the repository. Needs a display.
 */
class RichTextChoosersIT {

    @AfterEach
    void stop() {
        ModellingIT.closeRepository();
        ExtensionFramework.close();
    }

    @Test
    void textIsLinkedToSymbolAndImageInserted(@TempDir Path folder) throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        MTStore store = RichTextIT.openRepositoryWithShell(folder);
        MTCompleteModel model = ModellingIT.processModel(store, "Order handling");
        MTCompleteVertex symbol = ModellingIT.addSymbol(store, model, ModellingIT.coreSymbolType("PROCESS"),
                "Receive order", new Point(40, 40));
        MTImage image = store.getCurrentRepository().createImage(UUID.randomUUID().toString());
        image.setImageData(new BufferedImage(24, 16, BufferedImage.TYPE_INT_RGB));
        image.setName("Order form");
        image.save();

        // A managed document's text in the document editor's rich-text editor
        Document document = RichTextIT.saveDocument(null, "<html><body><p>Receive order</p></body></html>");
        Component web = RichTextIT.openEditor(document);
        Field browser = web.getClass().getDeclaredField("browser");
        browser.setAccessible(true);
        waitFor(() -> Boolean.TRUE.equals(
                script(web, browser, "!!(window.tinymce && tinymce.activeEditor && tinymce.activeEditor.initialized)")),
                "the editor initialized");

        // The text is selected and linked through the browse button of the link dialog
        script(web, browser, "var ed = tinymce.activeEditor; ed.selection.select(ed.getBody().firstChild, true);"
                + "ed.execCommand('mceLink');");
        browse(web, browser);
        Window chooser = (Window) RichTextIT.find(c -> c.getClass().getName().equals("se.pelrabex.jseditor.impl.HyperLinkChooser"));
        JTabbedPane tabs = (JTabbedPane) RichTextIT.find(chooser, c -> c instanceof JTabbedPane);
        SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(1));
        JList<?> symbols = (JList<?>) RichTextIT.find(tabs.getComponentAt(1), c -> c instanceof JList);
        waitFor(() -> symbols.getModel().getSize() > 0, "the symbols in the link chooser");
        SwingUtilities.invokeAndWait(() -> symbols.setSelectedIndex(0));
        AbstractButton ok = (AbstractButton) RichTextIT.find(chooser, c -> c instanceof AbstractButton b && "OK".equals(b.getText()));
        waitFor(ok::isEnabled, "a chosen symbol");
        SwingUtilities.invokeAndWait(ok::doClick);
        saveDialog(web, browser);

        // An image of the repository is inserted through the browse button of the image dialog
        script(web, browser, "var ed = tinymce.activeEditor; ed.selection.select(ed.getBody().lastChild, true);"
                + "ed.selection.collapse(false); ed.execCommand('mceImage');");
        browse(web, browser);
        UIImageChooser images = (UIImageChooser) RichTextIT.find(c -> c instanceof UIImageChooser);
        JTable table = (JTable) RichTextIT.find(images, c -> c instanceof JTable);
        waitFor(() -> table.getRowCount() > 1, "the images in the image chooser");
        SwingUtilities.invokeAndWait(() -> {
            table.setRowSelectionInterval(1, 1);
            images.close(true);
        });
        saveDialog(web, browser);

        String html = (String) script(web, browser, "tinymce.activeEditor.getContent()");
        assertTrue(html.contains("<a href=\"PROCESS:" + symbol.getSymbol().getUUID() + "\">Receive order"), html);
        assertTrue(html.contains("src=\"mt:image/" + image.getUUID() + "\""), html);
    }

    /** Clicks the browse button of the dialog once it is open. */
    private static void browse(Component web, Field browser) throws Exception {
        String button = "document.querySelector('.tox-dialog .tox-browse-url')";
        waitFor(() -> Boolean.TRUE.equals(script(web, browser, "!!" + button)), "the dialog's browse button");
        script(web, browser, button + ".click()");
    }

    /** Waits for the dialog's first field to be filled by the chooser, then saves the dialog. */
    private static void saveDialog(Component web, Field browser) throws Exception {
        waitFor(() -> !"".equals(script(web, browser, "document.querySelector('.tox-dialog input').value")),
                "the chosen address in the dialog");
        script(web, browser, "document.querySelector('.tox-dialog__footer .tox-button:not(.tox-button--secondary)').click()");
    }

    /** Runs the script in the editor's page, on the JavaFX thread; its value. */
    private static Object script(Component web, Field browser, String script) throws Exception {
        CompletableFuture<Object> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(((WebView) browser.get(web)).getEngine().executeScript(script));
            } catch (Throwable ex) {
                result.completeExceptionally(ex);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }
}
