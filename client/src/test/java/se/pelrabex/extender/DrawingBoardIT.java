package se.pelrabex.extender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static se.pelrabex.extender.RichTextIT.onEdt;
import static se.pelrabex.extender.RichTextIT.waitFor;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import galvovan.Application;
import se.pelrabex.extensions.auth.ProductTicket;
import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.features.Features;

/**
 * The local drawing board of the Lite shell, as the client starts behind its purchase gate: with a
 * product ticket whose claims allow local repositories (granted here, as only a test may), the
 * board opens on a new model and its own commands work in the running client; without a paid
 * ticket, the sign-in allows no local repository and no feature. The drawables of information
 * entities and mind-map topics carry their titles.
 */
class DrawingBoardIT {

    @TempDir
    Path folder;

    @AfterEach
    void stop() throws Exception {
        RichTextIT.disposeWindows();
        ModellingIT.closeRepository();
        ServerIT.stopSignedIn();
    }

    @Test
    void withoutTicketNothingIsAllowed() throws Exception {
        ServerIT.signInStandIn(folder, null, "alice@example.com");
        ExtensionFramework.start();
        // The client's own sign-in, which registers the ticket and the features it claims
        Method signIn = Application.class.getDeclaredMethod("startSignIn");
        signIn.setAccessible(true);
        signIn.invoke(null);
        assertFalse(ModellingIT.service(ProductTicket.class).isLocalRepositoriesEnabled(), "local repositories");
        Features features = ModellingIT.service(Features.class);
        assertFalse(features.isBrowserEnabled() || features.isEditListsEnabled() || features.isModelTreeEnabled()
                || features.isMultipleLocalReposEnabled() || features.isIgnoreMaintainerRoleEnabled(), "features");
    }

    @Test
    void boardOpensBehindTheGateAndItsCommandsWork() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        File old = oldExport();
        ServerIT.signInStandIn(folder, Map.of("local-repos", true, "model-tree", true), "alice@example.com");
        long since = System.currentTimeMillis() - 1000;
        // As the client's start scripts ask Java for the font hints, which the title bars draw with
        System.setProperty("awt.useSystemAAFontSettings", "on");
        // The board opens its models without calling the local store on the event thread, which the store warns of
        List<String> blocking = new CopyOnWriteArrayList<>();
        Logger.getLogger("").addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (String.valueOf(record.getMessage()).startsWith("Trying to call blocking method on EDT")) {
                    blocking.add(String.valueOf(record.getThrown()));
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        Application.main(new String[0]);

        // The board opens on a new model, with the buttons of its toolbar in sight
        Component toolbar = waitFor(() -> find(c -> c.getClass().getName().endsWith(".DrawingBoardToolbar")),
                "the drawing board");
        waitForTitle(toolbar, "New model");
        for (String button : List.of("New", "File", "Send", "Help")) {
            assertTrue(opaque(((AbstractButton) find(c -> c instanceof AbstractButton b
                    && button.equals(b.getToolTipText()))).getIcon()), button);
        }

        // The plug-ins that need the features of the ticket's claims get them
        assertTrue(ModellingIT.service(Features.class).isModelTreeEnabled(), "model tree");
        assertFalse(ModellingIT.service(Features.class).isBrowserEnabled(), "browser");
        ModellingIT.service("se.pelrabex.extensions.ui.HelpActionProvider", "se.pelrabex.mt.infomodeling.help.InfoHelpProvider");
        ModellingIT.service("se.pelrabex.extensions.ui.ModelingActionProvider", "se.pelrabex.mt.queries.ui.QueryActionProvider");
        ModellingIT.service("se.pelrabex.extensions.store.query.MTQueryActionProvider",
                "se.pelrabex.mt.queries.actions.DefaultQueryActions");

        // An old export with a model converts and opens
        choose("File", "Open file...", chooser -> chooser.setSelectedFile(old));
        waitForTitle(toolbar, "Old order model");

        // Renamed in the toolbar, the model is sent and saved under its new name, drawn
        rename(toolbar, "Order process");
        MTStore store = ExtensionFramework.getStore();
        waitFor(() -> "Order process".equals(store.getCurrentWorkspace().findModelHeaders().next().getTitle())
                ? true : null, "the new title saved");
        menu("Send", "Export file");
        File export = shared("Order process.bmt", since);
        assertTrue(modelXml(export).contains(">Order process<"), "title in the export file");
        menu("Send", "Word report");
        shared("Order process.docx", since);
        File png = folder.resolve("picture.png").toFile();
        choose("File", "Save as...", chooser -> {
            for (FileFilter filter : chooser.getChoosableFileFilters()) {
                if (filter.getDescription().contains("*.png")) {
                    chooser.setFileFilter(filter);
                }
            }
            chooser.setSelectedFile(new File(folder.toFile(), "picture"));
        });
        BufferedImage image = ImageIO.read(waitFor(() -> png.length() > 0 ? png : null, "picture.png"));
        assertTrue(drawn(image), "the model drawn in the picture");

        // A model opens again in the same session, also when the board holds a document
        DocumentSource documents = ModellingIT.service("se.pelrabex.mt.documents.MTDocumentSource", null);
        Document document = documents.getCreator().orElseThrow().create("Managed");
        assertTrue(documents.getCreator().orElseThrow().save(List.of(document)));
        rename(toolbar, "Draft");
        waitFor(() -> "Draft".equals(store.getCurrentWorkspace().findModelHeaders().next().getTitle())
                ? true : null, "the title saved");
        choose("File", "Open file...", chooser -> chooser.setSelectedFile(export));
        waitForTitle(toolbar, "Order process");

        // The user guide is handed to the desktop
        menu("Help", "User guide");
        File guide = waitFor(() -> newest("user-guide-*.pdf", since), "the user guide handed over");
        assertTrue(new String(Files.readAllBytes(guide.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
        assertTrue(blocking.isEmpty(), blocking.toString());
    }

    @Test
    void entitiesAndTopicsAreDrawnWithTheirTitles() throws Exception {
        ModellingIT.openRepository(folder);
        // The mind maps' look and feel works in the shell, as the client registers it
        Object shell = ModellingIT.standIn(Map.of(), Shell.class, Binder.class);
        ExtensionFramework.getContext().registerService(Shell.class, (Shell) shell, null);
        ExtensionFramework.getContext().registerService(Binder.class, (Binder) shell, null);
        ModellingIT.service("se.pelrabex.extensions.drawable.DrawableFactory", "se.pelrabex.mt.mindmapping.laf.MindMapDrawables");
        MTStore store = ModellingIT.service(MTStore.class);
        for (String[] kind : new String[][] {{"se.pelrabex.mt.infomodeling.types.InfoModelingExtension",
                "INFORMATION_MODEL", "INFO_ENTITY", "Customer"},
                {"se.pelrabex.mt.mindmapping.type.MindMapExtension", "RADIAL_MIND_MAP", "TOPIC", "Plan"}}) {
            ModelExtension extension = ModellingIT.extension(kind[0]);
            MTCompleteModel model = store.getCurrentWorkspace().createModel(
                    ModellingIT.type(extension.getModelTypes(), kind[1]), UUID.randomUUID().toString());
            model.save();
            MTCompleteVertex vertex = ModellingIT.addSymbol(store, model,
                    ModellingIT.type(extension.getSymbolTypes(), kind[2]), kind[3], new Point(40, 40));
            Drawable drawable = vertex.getDrawable();
            List<String> texts = new ArrayList<>();
            for (int i = 0; i < drawable.getShapeCount(vertex.getBounds()); i++) {
                if (drawable.hasText(i)) {
                    texts.add(drawable.getText(i, store.getCurrentLanguage()));
                }
            }
            // An entity shows its title in capitals.
            assertTrue(texts.stream().anyMatch(kind[3]::equalsIgnoreCase), kind[2] + " drawn with " + texts + " by " + drawable.getClass().getName());
        }
    }

    /** An export of the old format, data.xml alone, with a process model of one process. */
    private File oldExport() throws Exception {
        String language = UUID.randomUUID().toString();
        String symbol = UUID.randomUUID().toString();
        String made = "<Created>1300000000000</Created><CreatedBy>old-user</CreatedBy>"
                + "<LastModified>1300000000000</LastModified><LastModifiedBy>old-user</LastModifiedBy>";
        File old = folder.resolve("old.bmt").toFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(old))) {
            zip.putNextEntry(new ZipEntry("data.xml"));
            zip.write(("<Export><Languages><Language uuid=\"" + language + "\" name=\"English\"/></Languages>"
                    + "<AllUsers><UserEntry><UserName>old-user</UserName><UUID>" + UUID.randomUUID()
                    + "</UUID></UserEntry></AllUsers><Objects><Object><UUID>" + symbol + "</UUID><ObjectType>PROCESS"
                    + "</ObjectType><ObjectLanguages><ObjectLanguage language=\"" + language + "\" title=\"Take order\"/>"
                    + "</ObjectLanguages>" + made + "</Object></Objects><Models><Model><UUID>" + UUID.randomUUID()
                    + "</UUID><ModelType>PROCESS_MODEL</ModelType><ModelLanguages><ModelLanguage language=\"" + language
                    + "\" title=\"Old order model\"/></ModelLanguages>" + made + "<Vertices><Vertex><UUID>"
                    + UUID.randomUUID() + "</UUID><BoundsX>60</BoundsX><BoundsY>60</BoundsY><BoundsWidth>80</BoundsWidth>"
                    + "<BoundsHeight>50</BoundsHeight><ObjectUUID>" + symbol + "</ObjectUUID><BoundsEntry language=\""
                    + language + "\" x=\"60\" y=\"60\" width=\"80\" height=\"50\"/></Vertex></Vertices></Model></Models>"
                    + "</Export>").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return old;
    }

    /** Clicks the toolbar's button of the tooltip, then the item of its menu. */
    private static void menu(String button, String item) throws Exception {
        AbstractButton dropDown = (AbstractButton) waitFor(() -> find(c -> c instanceof AbstractButton b
                && button.equals(b.getToolTipText())), button);
        SwingUtilities.invokeLater(dropDown::doClick);
        AbstractButton entry = (AbstractButton) waitFor(() -> find(c -> c instanceof JMenuItem m && m.isShowing()
                && item.equals(m.getText())), item);
        SwingUtilities.invokeLater(() -> {
            MenuSelectionManager.defaultManager().clearSelectedPath();
            entry.doClick();
        });
    }

    /** Runs the menu item, and sets up and approves the file chooser it shows. */
    private static void choose(String button, String item, Consumer<JFileChooser> setUp)
            throws Exception {
        menu(button, item);
        JFileChooser chooser = (JFileChooser) waitFor(() -> find(c -> c instanceof JFileChooser && c.isShowing()),
                "the file chooser of " + item);
        onEdt(() -> {
            setUp.accept(chooser);
            chooser.approveSelection();
            return null;
        });
    }

    /** Edits the title in the toolbar's title field and confirms it with Enter. */
    private static void rename(Component toolbar, String title) throws Exception {
        String current = title(toolbar);
        JLabel label = (JLabel) find(c -> c instanceof JLabel l && l.isShowing()
                && SwingUtilities.isDescendingFrom(l, toolbar) && current.equals(l.getText()));
        onEdt(() -> {
            label.dispatchEvent(new MouseEvent(label, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 5, 5, 1,
                    false, MouseEvent.BUTTON1));
            return null;
        });
        JTextField field = (JTextField) waitFor(() -> find(c -> c instanceof JTextField f && f.isShowing()
                && SwingUtilities.isDescendingFrom(f, toolbar)), "the title field");
        onEdt(() -> {
            field.setText(title);
            field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
                    KeyEvent.VK_ENTER, '\n'));
            return null;
        });
        waitForTitle(toolbar, title);
    }

    private static String title(Component toolbar) throws Exception {
        return onEdt(() -> (String) toolbar.getClass().getMethod("getTitle").invoke(toolbar));
    }

    private static void waitForTitle(Component toolbar, String title) throws Exception {
        waitFor(() -> title.equals(title(toolbar)) ? true : null, "the title " + title);
    }

    /** The file of the name that the board shared since the time, in a folder of its own. */
    private static File shared(String name, long since) throws Exception {
        return waitFor(() -> newest("drawing-board-share*/" + name, since), name);
    }

    /** The newest file of the temporary folder that matches the pattern and is not older than since. */
    private static File newest(String pattern, long since) {
        String[] parts = pattern.split("/");
        File found = null;
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(Path.of(System.getProperty("java.io.tmpdir")),
                parts[0])) {
            for (Path entry : entries) {
                File file = parts.length > 1 ? entry.resolve(parts[1]).toFile() : entry.toFile();
                if (file.isFile() && file.length() > 0 && file.lastModified() >= since
                        && (found == null || file.lastModified() > found.lastModified())) {
                    found = file;
                }
            }
        } catch (Exception ex) {
            return null;
        }
        return found;
    }

    private static String modelXml(File export) throws Exception {
        StringBuilder xml = new StringBuilder();
        try (ZipFile zip = new ZipFile(export)) {
            for (ZipEntry entry : zip.stream().toList()) {
                if (entry.getName().startsWith("models/") && entry.getName().endsWith(".xml")) {
                    xml.append(new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        }
        return xml.toString();
    }

    /** Whether the icon has a pixel that is not fully transparent. */
    private static boolean opaque(Icon icon) throws Exception {
        return onEdt(() -> {
            BufferedImage image = new BufferedImage(Math.max(1, icon.getIconWidth()), Math.max(1, icon.getIconHeight()),
                    BufferedImage.TYPE_INT_ARGB);
            icon.paintIcon(null, image.getGraphics(), 0, 0);
            return drawn(image, pixel -> (pixel >>> 24) != 0);
        });
    }

    /** Whether the picture has a pixel that is not white. */
    private static boolean drawn(BufferedImage image) {
        return drawn(image, pixel -> (pixel & 0xffffff) != 0xffffff);
    }

    private static boolean drawn(BufferedImage image, Predicate<Integer> pixel) {
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                if (pixel.test(image.getRGB(x, y))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The first component of the open windows that passes the test, or null. */
    private static Component find(Predicate<Component> test) throws Exception {
        return onEdt(() -> {
            for (Window window : Window.getWindows()) {
                Component found = RichTextIT.find(window, test);
                if (found != null) {
                    return found;
                }
            }
            return null;
        });
    }
}
