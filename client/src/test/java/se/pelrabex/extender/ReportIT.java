package se.pelrabex.extender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.pelrabex.extender.ServerIT.call;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

import se.pelrabex.extensions.content.ContentService;
import se.pelrabex.extensions.content.RestContext;
import se.pelrabex.extensions.content.RestModel;
import se.pelrabex.extensions.print.PrintService;
import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.publish.ReportImageProvider;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryProvider;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.selectors.ContentSelector;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.extensions.uploadservice.UploadService;
import se.pelrabex.mt.measurement.PaperSizeService;
import se.pelrabex.mt.queries.storage.QueryDataProvider;
import se.pelrabex.mt.queries.storage.StoredQuery;

/**
 * Publishes a local repository of two process models as Word and PDF reports through the report
 * publish service with its default profile, prints a model to PDF through the print service and
 * exports a relationship matrix of the repository to SVG, PDF and PNG as the matrix image provider
 * does; the model selector that the report filter opens ticks the models of the profile's filter.
 */
class ReportIT {

    private static final String REPORT = "se.pelrabex.mt.publish.report.PublishReportServiceImpl";
    private static final String FILE_COPY = "se.pelrabex.mt.upload.filecopy.FileCopyUploadService";
    private static final String PDF_EXPORT = "se.pelrabex.mt.pdfexport.PDFExport";
    private static final String MATRIX_DATA = "se.pelrabex.mt.matrix.storage.MatrixDataProvider";
    private static final String MATRIX_IMAGES = "se.pelrabex.mt.matrix.publish.MatrixReportImageProvider";

    @TempDir
    Path folder;

    private MTStore store;
    private MTLocalRepositoryConnection connection;
    private final List<MTCompleteModel> models = new ArrayList<>();

    @AfterEach
    void stop() throws Exception {
        if (connection != null) {
            connection.close();
        }
        ExtensionFramework.close();
    }

    @Test
    void reportsArePublished() throws Exception {
        open();
        PublishService reports = ModellingIT.service(PublishService.class.getName(), REPORT);
        MutablePublishProfile profile = reports.createProfile("Process report");
        assertNotNull(profile, "report profile");

        // The default profile walks the repository from the start model that the editor sets.
        PublishService.InvalidMessage invalid = invalidMessage();
        assertFalse(reports.validateBeforePublish(profile, invalid), "profile without a start model");
        profile.setProfileData(withStartModel(profile.getProfileData(), models.get(0).getUUID()));
        assertTrue(reports.validateBeforePublish(profile, invalid));
        Path docx = publish(reports, profile, Map.of("content-type", "application/docx"));
        assertTrue(docx.toString().endsWith(".docx"), docx.toString());
        try (ZipFile zip = new ZipFile(docx.toFile())) {
            assertNotNull(zip.getEntry("[Content_Types].xml"), "package of " + docx);
            String body = new String(zip.getInputStream(zip.getEntry("word/document.xml")).readAllBytes(),
                    StandardCharsets.UTF_8);
            assertNamesModels(body, docx);
            // The model pictures are parts of the body (the page headers hold the logo).
            assertTrue(zip.stream().anyMatch(entry -> entry.getName().startsWith("word/media/document_")),
                    "model picture in " + docx);
            // The default profile lists the steps of each process.
            assertNames(body, docx, "Receive order", "Book payment");
        }

        // Content chosen at publishing replaces the profile's selection.
        List<Long> content = List.of(models.get(0).getID(), models.get(1).getID());
        Path pdf = publish(reports, profile, Map.of("content", content, "content-type", "application/pdf"));
        assertTrue(pdf.toString().endsWith(".pdf"), pdf.toString());
        assertNamesModels(pdfText(pdf), pdf);
    }

    @Test
    void layoutOfAModelTypeStartsAsTheDefault() throws Exception {
        open();
        PublishService reports = ModellingIT.service(PublishService.class.getName(), REPORT);
        MutablePublishProfile profile = reports.createProfile("Process report");
        // The settings as the profile editor holds them.
        Method load = reports.getClass().getDeclaredMethod("loadSettings", PublishProfile.class);
        load.setAccessible(true);
        Object settings = load.invoke(reports, profile);
        Class<?> part = reports.getClass().getClassLoader()
                .loadClass("se.pelrabex.mt.publish.report.settings.layout.LayoutsPart");
        Object layouts = call(call(settings, "getPart", part), "getModelsLayouts");
        // Unticking "use default" for process models gives them a copy of the default layout.
        call(layouts, "addLayout", "PROCESS_MODEL", ((List<?>) call(layouts, "getLayouts")).get(0));
        String xml;
        byte[] data = (byte[]) call(settings, "toProfileData");
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(data))) {
            in.getNextEntry();
            xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The copy keeps the fields with their settings, such as the step types that the contents list.
        assertEquals(modelLayout(xml, "ANY").replace("\"ANY\"", "\"PROCESS_MODEL\""),
                modelLayout(xml, "PROCESS_MODEL"));
    }

    @Test
    void documentPerModelPublishesTheDocumentsAlone() throws Exception {
        open();
        PublishService reports = ModellingIT.service(PublishService.class.getName(), REPORT);
        MutablePublishProfile profile = reports.createProfile("Process report");
        profile.setProfileData(withStartModel(profile.getProfileData(), models.get(0).getUUID()));
        Path published = publish(reports, profile,
                Map.of("content-type", "application/docx", "document-per-model", true));
        // One document for each model, and no folder of the renderer's pictures beside them.
        try (Stream<Path> files = Files.list(published.getParent())) {
            List<String> names = files.map(file -> file.getFileName().toString()).toList();
            assertEquals(2, names.size(), names.toString());
            assertTrue(names.stream().allMatch(name -> name.endsWith(".docx")), names.toString());
        }
    }

    @Test
    void headerLedByTheRevisionHoldsTheLogo() throws Exception {
        open();
        PublishService reports = ModellingIT.service(PublishService.class.getName(), REPORT);
        MutablePublishProfile profile = reports.createProfile("Process report");
        byte[] data = withStartModel(profile.getProfileData(), models.get(0).getUUID());
        // The revision moved to the top of the page header.
        String revision = "<content type=\"revision\"><settings/></content>";
        data = replaced(data, revision, "");
        data = replaced(data, "<header-layout type=\"ANY\">", "<header-layout type=\"ANY\">" + revision);
        profile.setProfileData(data);
        Path docx = publish(reports, profile, Map.of("content-type", "application/docx"));
        try (ZipFile zip = new ZipFile(docx.toFile())) {
            assertTrue(zip.stream().anyMatch(entry -> entry.getName().startsWith("word/media/header")),
                    "logo in the page header of " + docx);
        }
    }

    @Test
    void contentOfModelLeftOfOriginEndsThere() throws Exception {
        connection = ModellingIT.openRepository(folder);
        store = ModellingIT.service(MTStore.class);
        MTCompleteModel model = ModellingIT.processModel(store, "Order handling");
        // A step not yet named, drawn above and left of the origin.
        ModellingIT.addSymbol(store, model, ModellingIT.coreSymbolType("PROCESS"), "", new Point(-400, -300));
        model.save();
        // The content that reports read: the model's bounds end where its step does.
        RestContext context = ModellingIT.service(ContentService.class).createContext(List.of(model.getID()),
                List.of(RestContext.DataType.ALL), List.of(RestModel.ModelExpansions.VERTICES), List.of(), List.of());
        context.load((status, percent) -> { });
        Rectangle bounds = context.model(model.getID()).getBounds();
        assertTrue(bounds.getMaxX() < 0 && bounds.getMaxY() < 0, bounds.toString());
        context.dispose();
    }

    @Test
    void modelSelectorTicksTheChosenModels() throws Exception {
        open();
        // The query builder that the selectors use needs the shell, as the client registers it.
        ExtensionFramework.getContext().registerService(Shell.class, (Shell) ModellingIT.standIn(Map.of(), Shell.class), null);
        // The report filter hands its stored selection of models by UUID to the selector.
        MTQuery chosen = store.getCurrentWorkspace().createQuery().models().selectByUUID(List.of(models.get(1).getUUID()));
        ContentSelector<MTQuery> selector = ModellingIT.service(ContentSelectorFactory.class).createModelSelector(true, chosen);
        assertEquals(List.of(models.get(1).getID()), selector.getSelectedContent().execute().getIDs(MTModelHeader.class));
    }

    @Test
    void modelSelectorListsTheModelsOfTheChosenList() throws Exception {
        open();
        ExtensionFramework.getContext().registerService(Shell.class, (Shell) ModellingIT.standIn(Map.of(), Shell.class), null);
        // A stored list of all models, whose name sorts first among the lists of models.
        QueryDataProvider lists = ModellingIT.service(QueryDataProvider.class.getName(), null);
        StoredQuery processes = lists.createQuery(store.getCurrentWorkspace().createQuery().models().selectAll(), "All processes");
        lists.saveQuery(processes);
        MTNamedQuery list = null;
        BundleContext context = ExtensionFramework.getContext();
        for (ServiceReference<MTQueryProvider> provider : context.getServiceReferences(MTQueryProvider.class, null)) {
            for (MTNamedQuery query : context.getService(provider).getModelQueries()) {
                if (query.getUUID().toString().equals(processes.getUUID())) {
                    list = query;
                }
            }
        }
        assertNotNull(list, "the stored list as a named query");

        // The report filter hands its stored list to the selector, which lists the list's models
        // under it.
        MTQuery chosen = store.getCurrentWorkspace().createQuery().models().selectByNamedQuery(list);
        ContentSelector<MTQuery> selector = ModellingIT.service(ContentSelectorFactory.class).createModelSelector(true, chosen);
        RichTextIT.waitFor(() -> RichTextIT.onEdt(() -> RichTextIT.find(selector.getSelectorUI(),
                c -> c instanceof JTable table && table.getRowCount() == 2 && isVisible(table, selector.getSelectorUI())) != null),
                "the list's models");
    }

    @Test
    void modelIsPrintedToPdf() throws Exception {
        open();
        PrintService print = ModellingIT.service(PrintService.class.getName(), PDF_EXPORT);
        PaperSizeService paper = ModellingIT.service(PaperSizeService.class.getName(), null);
        Path pdf = output("print.pdf");
        Progress progress = new Progress();
        List<MTModelHeader> printed = List.of(models.get(0));
        print.print(printed, paper.getCurrentLayout(), pdf.toFile(), progress, new HashMap<>());
        progress.await();
        assertNames(pdfText(pdf), pdf, "Receive order", "Deliver order");
        try (PDDocument document = PDDocument.load(pdf.toFile())) {
            assertEquals("Order handling", document.getDocumentInformation().getTitle());
        }
    }

    @Test
    void matrixIsExported() throws Exception {
        open();
        // Two stored lists, saved as the query part saves them; the query part offers them as named queries.
        QueryDataProvider lists = ModellingIT.service(QueryDataProvider.class.getName(), null);
        StoredQuery processes = lists.createQuery(store.getCurrentWorkspace().createQuery().models().selectAll(), "Processes");
        lists.saveQuery(processes);
        StoredQuery steps = lists.createQuery(store.getCurrentWorkspace().createQuery().symbols().selectAll(), "Steps");
        lists.saveQuery(steps);

        // A matrix of the steps in each process, as the matrix editor saves it.
        MTDataProvider matrices = ModellingIT.service(MTDataProvider.class.getName(), MATRIX_DATA);
        MTPluginData matrix = store.getCurrentRepository().createPluginData(matrices, "matrix");
        MTLanguage language = store.getCurrentLanguage();
        matrix.setTextContent("<?xml version=\"1.0\" ?><matrix uuid=\"" + matrix.getUUID() + "\" hide-empty=\"false\">"
                + "<title lang=\"" + language.getUUID() + "\">Steps of processes</title>"
                + "<x-axis query=\"" + processes.getUUID() + "\"></x-axis>"
                + "<y-axis query=\"" + steps.getUUID() + "\"></y-axis>"
                + "<relations><relation type=\"PARTICIPATES_IN\" icon=\"\" default-icon=\"true\"></relation></relations>"
                + "</matrix>");
        matrix.save();

        ReportImageProvider images = ModellingIT.service(ReportImageProvider.class.getName(), MATRIX_IMAGES);
        Map<String, String> settings = Map.of("chosen-matrix", matrix.getUUID(), "filter-context", "false");
        assertEquals("Steps of processes", images.getHeading(settings));

        // Settings stored while there was no matrix: the editor marks the first matrix, and
        // accepting it unchanged stores that matrix.
        Map<String, String> chosen = new HashMap<>(Map.of("chosen-matrix", "", "filter-context", "false"));
        JComponent editor = images.getEditor(chosen);
        boolean[] shown = new boolean[1];
        for (int i = 0; i < 100 && !shown[0]; i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> shown[0] = hasChoice(editor));
        }
        assertTrue(shown[0], "matrices in the editor");
        SwingUtilities.invokeAndWait(() -> images.update(chosen, editor));
        assertEquals(matrix.getUUID(), chosen.get("chosen-matrix"));

        Path svg = output("matrix.svg");
        images.writeImage("image/svg+xml", svg, null, language, settings);
        assertTrue(Files.exists(svg), svg.toString());
        String text = Files.readString(svg);
        assertTrue(text.contains("<svg"), "svg root in " + svg.toAbsolutePath());
        assertNamesModels(text, svg);
        // Each step is marked in the one process it takes part in.
        assertEquals(4, text.split("transform=\"translate\\(").length - 1, "marks in " + svg.toAbsolutePath());

        Path pdf = output("matrix.pdf");
        images.writeImage("application/pdf", pdf, null, language, settings);
        assertTrue(Files.exists(pdf), pdf.toString());
        assertNamesModels(pdfText(pdf), pdf);

        // The picture has the size of the SVG.
        Path png = output("matrix.png");
        images.writeImage("image/png", png, null, language, settings);
        BufferedImage picture = ImageIO.read(png.toFile());
        assertNotNull(picture, png.toString());
        assertTrue(text.contains("width=\"" + picture.getWidth() + "px\" height=\"" + picture.getHeight() + "px\""),
                picture.getWidth() + "x" + picture.getHeight() + " of " + png.toAbsolutePath());
    }

    /** The saved model layout of the type. */
    private static String modelLayout(String xml, String type) {
        int start = xml.indexOf("<model-layout type=\"" + type + "\"");
        assertTrue(start >= 0, type + " in " + xml);
        return xml.substring(start, xml.indexOf("</model-layout>", start));
    }

    /** Whether the container holds a radio button. */
    private static boolean hasChoice(Container container) {
        for (Component child : container.getComponents()) {
            if (child instanceof JRadioButton || child instanceof Container && hasChoice((Container) child)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the component and its parents up to the top one are visible. */
    private static boolean isVisible(Component component, Component top) {
        for (Component c = component; c != top; c = c.getParent()) {
            if (!c.isVisible()) {
                return false;
            }
        }
        return true;
    }

    /** The profile data with the start model set in its profile document. */
    private static byte[] withStartModel(byte[] data, String uuid) throws Exception {
        return replaced(data, "<start-model/>", "<start-model uuid=\"" + uuid + "\"/>");
    }

    /** The profile data with the text replaced in its profile document. */
    private static byte[] replaced(byte[] data, String old, String replacement) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(data));
                ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(text.replace(old, replacement).getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    private static PublishService.InvalidMessage invalidMessage() {
        return (PublishService.InvalidMessage) Proxy.newProxyInstance(ReportIT.class.getClassLoader(),
                new Class<?>[] {PublishService.InvalidMessage.class}, (proxy, method, args) -> null);
    }

    /** Publishes the profile to a new folder of the file copy service; the published file. */
    private Path publish(PublishService reports, MutablePublishProfile profile, Map<String, Object> props)
            throws Exception {
        UploadService folders = ModellingIT.service(UploadService.class.getName(), FILE_COPY);
        // New folder profiles point into the user's home folder.
        String home = System.getProperty("user.home");
        UploadProfile target;
        try {
            System.setProperty("user.home", output(UUID.randomUUID().toString()).toString());
            target = folders.createProfile("Reports", "");
        } finally {
            System.setProperty("user.home", home);
        }
        Progress progress = new Progress();
        reports.publish(profile, target, progress, new HashMap<>(props), false, new HashMap<>());
        progress.await();
        assertNotNull(target.getURL(), "published file");
        Path published = Path.of(target.getURL().toURI());
        assertTrue(Files.size(published) > 0, published.toString());
        return published;
    }

    private static void assertNamesModels(String text, Path file) {
        assertNames(text, file, "Order handling", "Invoicing");
    }

    /** The titles are in the text, which may break them over lines. */
    private static void assertNames(String text, Path file, String... titles) {
        String words = text.replaceAll("\\s", "");
        for (String title : titles) {
            assertTrue(words.contains(title.replaceAll("\\s", "")), title + " in " + file.toAbsolutePath());
        }
    }

    private static String pdfText(Path pdf) throws Exception {
        try (PDDocument document = PDDocument.load(pdf.toFile())) {
            assertTrue(document.getNumberOfPages() > 0, "pages of " + pdf);
            return new PDFTextStripper().getText(document);
        }
    }

    /** A new file under target/report, kept to look at. */
    private static Path output(String name) throws Exception {
        Path dir = Path.of("target", "report").toAbsolutePath();
        Files.createDirectories(dir);
        Files.deleteIfExists(dir.resolve(name));
        return dir.resolve(name);
    }

    /** Starts the framework, opens a new local repository and draws two process models in it. */
    private void open() throws Exception {
        connection = ModellingIT.openRepository(folder);
        store = ModellingIT.service(MTStore.class);
        SymbolType process = ModellingIT.coreSymbolType("PROCESS");
        models.add(model(process, "Order handling", "Receive order", "Deliver order"));
        models.add(model(process, "Invoicing", "Send invoice", "Book payment"));
    }

    private MTCompleteModel model(SymbolType process, String title, String... steps) throws Exception {
        MTCompleteModel model = ModellingIT.processModel(store, title);
        int x = 40;
        for (String step : steps) {
            ModellingIT.addSymbol(store, model, process, step, new Point(x, 40));
            x += 300;
        }
        model.save();
        return model;
    }

    /** Takes the outcome that a publication or print reports. */
    private static final class Progress implements ProgressCallback {

        private final CompletableFuture<Void> done = new CompletableFuture<>();

        @Override
        public void stepProgress(int percent) {
        }

        @Override
        public void exception(Exception ex) {
            done.completeExceptionally(ex);
        }

        @Override
        public void finished() {
            done.complete(null);
        }

        @Override
        public void aborted() {
            done.completeExceptionally(new AssertionError("aborted"));
        }

        void await() throws Exception {
            done.get(120, TimeUnit.SECONDS);
        }
    }
}
