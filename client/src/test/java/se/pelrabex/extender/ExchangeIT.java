/*
 * Drives the extension framework end to end across local repositories kept in the JUnit temp
 * folder. Each test starts the framework through ModellingIT and looks up its services. It then
 * connects to one repository at a time and closes that connection before connecting to the next,
 * so the shared store field serves whichever repository is connected at that moment. The export
 * helper fills an export config from queries on the open workspace. importArchive maps languages
 * and layer types, runs the import and returns the simple names of the types that hit a conflict.
 * The framework is closed after every test.
 */
package se.pelrabex.extender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.extensions.exportservice.BMTConverter;
import se.pelrabex.extensions.exportservice.ExportService;
import se.pelrabex.extensions.exportservice.MTExportConfig;
import se.pelrabex.extensions.exportservice.MTExportService;
import se.pelrabex.extensions.importservice.MTImportCallback;
import se.pelrabex.extensions.importservice.MTImportConfig;
import se.pelrabex.extensions.importservice.MTImportService;
import se.pelrabex.extensions.merge.Difference;
import se.pelrabex.extensions.merge.MTMerger;
import se.pelrabex.extensions.merge.MergeDifferences;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.xml.XMLSerializerFactory;

/**
 * Exchanges content between two local repositories through the export and import services as the
 * framework binds them, with no activation: an export to a .bmt archive, an import into an empty
 * repository, a second import over changed content that the merger decides, and an old-format
 * export that the converter brings to the current format. The export wizard's "Export all content"
 * (with a display) writes the repository's models.
 */
class ExchangeIT {

    /**
     * Passed as the second argument to ModellingIT.service to pick this EdgeRouter implementation
     * by name; both edge-building tests take the edge's default control points from it.
     */
    private static final String ORTHOGONAL = "se.pelrabex.mt.router.def.DefaultEdgeRouterService";

    /**
     * JUnit gives each test its own directory, so framework data, repositories and every .bmt
     * archive of one test never meet those of another.
     */
    @TempDir
    Path folder;

    /**
     * Assigned by each test that needs it and read by export, importArchive and descriptionType,
     * so those helpers work only after it is set and while a repository is connected.
     */
    private MTStore store;

    /**
     * Reassigned at each switch between source and target; the previous connection is closed
     * first, so only one repository is open at a time.
     */
    private MTLocalRepositoryConnection connection;

    @AfterEach
    void stop() {
        // Runs after each test, a failing one included, so the next test's start does not meet a
        // framework left open.
        ExtensionFramework.close();
    }

    @Test
    void contentIsExportedImportedAndMerged() throws Exception {
        ModellingIT.start(folder);
        store = ModellingIT.service(MTStore.class);
        MTExportService exports = ModellingIT.service(MTExportService.class.getName(), null);
        MTImportService imports = ModellingIT.service(MTImportService.class.getName(), null);
        // The merger and the XML serializer factory are only asserted present; the test never
        // calls them directly.
        assertNotNull(ModellingIT.service(MTMerger.class.getName(), null));
        assertNotNull(ModellingIT.service(XMLSerializerFactory.class.getName(), null));
        ModellingIT.signIn();
        File source = repository("source");
        File target = repository("target");

        // (1) A model with two symbols and an edge, a description value and a document.
        connection = ModellingIT.connect(source);
        // Created in the source only; descriptionType reads index 0 of the repository's attribute
        // types, so one must exist before the description is set, and the target gets it through
        // the exported attribute types.
        store.getCurrentRepository().createDefaultDescriptionType();
        ModelExtension core = ModellingIT.extension(ModellingIT.CORE);
        EdgeRouter router = ModellingIT.service(EdgeRouter.class.getName(), ORTHOGONAL);
        MTCompleteModel model = ModellingIT.processModel(store, "Order handling");
        SymbolType process = ModellingIT.type(core.getSymbolTypes(), "PROCESS");
        MTCompleteVertex receive = ModellingIT.addSymbol(store, model, process, "Receive order", new Point(40, 40));
        MTCompleteVertex deliver = ModellingIT.addSymbol(store, model, process, "Deliver order", new Point(400, 240));
        // The router computes control points from the two vertex bounds; the edge is saved on its
        // own and then the model.
        model.createEdge(ModellingIT.type(core.getEdgeTypes(), "IS_FOLLOWED_BY"), router, receive, deliver,
                router.getDefaultControlPoints(receive.getBounds(), deliver.getBounds())).save();
        model.save();
        // A random UUID names the document; its generated UUID is what the target lookup uses
        // later.
        MTDocument document = store.getCurrentRepository().createDocument(UUID.randomUUID().toString());
        document.setTitle("Order form");
        document.setContent("Fill in the order");
        document.save();
        MTCompleteSymbol symbol = receive.getSymbol();
        MTAttribute description = symbol.getAttribute(descriptionType());
        description.setData(store.getCurrentLanguage(), "Checks the order");
        symbol.save();
        // Kept because the target and the second round find the symbol by this UUID, which the
        // import carries over unchanged.
        String symbolUUID = symbol.getUUID();
        File archive = folder.resolve("first.bmt").toFile();
        export(exports, archive);
        // Closed before the archive is checked and before the target is connected, since
        // connections are taken one at a time.
        connection.close();
        assertTrue(archive.length() > 0, "archive " + archive);

        // (2) The same content in the empty repository.
        connection = ModellingIT.connect(target);
        // A null resolver would skip any conflict, but the target is empty, so nothing conflicts
        // and the list stays empty.
        List<String> conflicts = importArchive(imports, archive, null);
        assertEquals(List.of(), conflicts);
        // Found by the source model's UUID, which shows that the import keeps identifiers.
        MTCompleteModel found = store.getCurrentWorkspace().findModel(model.getUUID()).load();
        assertEquals("Order handling", found.getTitle());
        assertEquals(2, found.getVertices().size());
        assertEquals(1, found.getEdges().size());
        MTCompleteEdge edge = found.getEdges().iterator().next();
        assertEquals("Receive order", edge.getFrom().getSymbol().getTitle());
        assertEquals("Deliver order", edge.getTo().getSymbol().getTitle());
        MTSymbol imported = store.getCurrentWorkspace().findSymbol(symbolUUID);
        assertEquals("Checks the order", imported.getAttribute(descriptionType()).getData(store.getCurrentLanguage()));
        MTDocument foundDocument = store.getCurrentRepository().findDocument(document.getUUID());
        assertEquals("Order form", foundDocument.getTitle());
        assertEquals("Fill in the order", foundDocument.getContent(store.getCurrentLanguage()));
        connection.close();

        // (3) The title changes in the source and the description in the target. The merger finds
        // both sides edited and hands each differing field over; the imported title is taken, the
        // target's description kept.
        connection = ModellingIT.connect(source);
        // Loaded in the source so the title can be set and saved before the second export picks it
        // up.
        MTCompleteSymbol changed = store.getCurrentWorkspace().findSymbol(symbolUUID).load();
        changed.setTitle(store.getCurrentLanguage(), "Receive web order");
        changed.save();
        File second = folder.resolve("second.bmt").toFile();
        export(exports, second);
        connection.close();

        connection = ModellingIT.connect(target);
        // Editing the description in the target makes that field differ from the second archive as
        // well, giving the merger two fields to hand over.
        MTCompleteSymbol kept = store.getCurrentWorkspace().findSymbol(symbolUUID).load();
        kept.getAttribute(descriptionType()).setData(store.getCurrentLanguage(), "Checks and confirms the order");
        kept.save();
        List<String> differences = new ArrayList<>();
        conflicts = importArchive(imports, second, difference -> {
            // The value the import brings, as the difference shows it.
            Method newValue = difference.getClass().getMethod("getNewValue");
            newValue.setAccessible(true);
            Object value = newValue.invoke(difference);
            // Description values come as their presenter shows them, with spacing around the text.
            differences.add(String.valueOf(value).trim());
            // The comparison uses the untrimmed value: for "Receive web order" keepExisting
            // becomes false, so the imported title wins, while the incoming description "Checks
            // the order" is refused, leaving "Checks and confirms the order" in place.
            difference.setKeepExisting(!"Receive web order".equals(value));
            // Every difference is marked resolved so the callback can report the entity as merged.
            difference.setResolved(true);
        });
        // A single conflict, on the symbol, recorded by the simple name of the class that the
        // import passed in.
        assertEquals(List.of("MTCompleteSymbol"), conflicts);
        // Exactly the two edited fields reached the resolver, each shown by its incoming value.
        assertEquals(2, differences.size(), "differences " + differences);
        assertTrue(differences.containsAll(List.of("Receive web order", "Checks the order")), "differences " + differences);
        MTSymbol merged = store.getCurrentWorkspace().findSymbol(symbolUUID);
        assertEquals("Receive web order", merged.getTitle());
        assertEquals("Checks and confirms the order",
                merged.getAttribute(descriptionType()).getData(store.getCurrentLanguage()));
        connection.close();
    }

    @Test
    void edgeToAVertexOutsideTheModelIsSkipped() throws Exception {
        ModellingIT.start(folder);
        store = ModellingIT.service(MTStore.class);
        MTExportService exports = ModellingIT.service(MTExportService.class.getName(), null);
        MTImportService imports = ModellingIT.service(MTImportService.class.getName(), null);
        ModellingIT.signIn();
        File source = repository("source");
        File target = repository("target");
        connection = ModellingIT.connect(source);
        ModelExtension core = ModellingIT.extension(ModellingIT.CORE);
        EdgeRouter router = ModellingIT.service(EdgeRouter.class.getName(), ORTHOGONAL);
        MTCompleteModel model = ModellingIT.processModel(store, "Order handling");
        SymbolType process = ModellingIT.type(core.getSymbolTypes(), "PROCESS");
        MTCompleteVertex receive = ModellingIT.addSymbol(store, model, process, "Receive order", new Point(40, 40));
        MTCompleteVertex deliver = ModellingIT.addSymbol(store, model, process, "Deliver order", new Point(400, 240));
        model.createEdge(ModellingIT.type(core.getEdgeTypes(), "IS_FOLLOWED_BY"), router, receive, deliver,
                router.getDefaultControlPoints(receive.getBounds(), deliver.getBounds())).save();
        model.save();
        File archive = folder.resolve("first.bmt").toFile();
        export(exports, archive);
        connection.close();

        // The edge's target becomes a vertex that the model does not hold.
        File changed = folder.resolve("changed.bmt").toFile();
        // Copies every entry into a new archive and rewrites only the model XML under models/, so
        // the edge's target-vertex points at a random UUID that no vertex has.
        try (ZipFile zip = new ZipFile(archive); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(changed))) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                byte[] data = zip.getInputStream(entry).readAllBytes();
                if (entry.getName().startsWith("models/")) {
                    // The match includes the attribute name and opening quote; if the export wrote
                    // it another way, nothing would change and the edge count asserted below would
                    // stay at one.
                    data = new String(data, StandardCharsets.UTF_8).replace("target-vertex=\"" + deliver.getUUID(),
                            "target-vertex=\"" + UUID.randomUUID()).getBytes(StandardCharsets.UTF_8);
                }
                // A new entry carrying only the name, so the size and checksum are computed for
                // the rewritten data rather than taken from the original entry.
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(data);
                out.closeEntry();
            }
        }
        connection = ModellingIT.connect(target);
        // The import reports no conflict, keeps both vertices and leaves out the edge whose target
        // is not in the model.
        assertEquals(List.of(), importArchive(imports, changed, null));
        MTCompleteModel found = store.getCurrentWorkspace().findModel(model.getUUID()).load();
        assertEquals(2, found.getVertices().size());
        assertEquals(0, found.getEdges().size());
        connection.close();
    }

    @Test
    void oldFormatIsConverted() throws Exception {
        ModellingIT.start(folder);
        store = ModellingIT.service(MTStore.class);
        BMTConverter converter = ModellingIT.service(BMTConverter.class.getName(), null);
        MTImportService imports = ModellingIT.service(MTImportService.class.getName(), null);
        ModellingIT.signIn();
        File target = repository("target");

        // An old export: one data.xml with a language, a user and a document, no version-info.txt.
        String language = UUID.randomUUID().toString();
        String document = UUID.randomUUID().toString();
        File old = folder.resolve("old.bmt").toFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(old))) {
            zip.putNextEntry(new ZipEntry("data.xml"));
            zip.write(("<Export><Languages><Language uuid=\"" + language + "\" name=\"English\" icon=\"FLAG_GREAT_BRITAIN\"/>"
                    + "</Languages><AllUsers><UserEntry><UserName>old-user</UserName><UUID>" + UUID.randomUUID()
                    + "</UUID></UserEntry></AllUsers><ExternalLinks><ExternalLink><UUID>" + document + "</UUID><DocLanguages>"
                    + "<DocLanguage language=\"" + language + "\" title=\"Old form\" hasContent=\"true\">Old content</DocLanguage>"
                    + "</DocLanguages><Created>1300000000000</Created><CreatedBy>old-user</CreatedBy>"
                    + "<LastModified>1300000000000</LastModified><LastModifiedBy>old-user</LastModifiedBy>"
                    + "</ExternalLink></ExternalLinks></Export>").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }

        connection = ModellingIT.connect(target);
        // Checked on the old file before and on the copy after conversion; the conversion writes a
        // separate file, so the untouched old file can still go to the import below.
        assertTrue(converter.isOldFormat(old));
        File converted = folder.resolve("converted.bmt").toFile();
        converter.convertExportFile(old, converted);
        assertFalse(converter.isOldFormat(converted));
        // The import converts the old file itself, as the shell hands it over.
        assertEquals(List.of(), importArchive(imports, old, null));
        // Looked up by the UUID written into the old XML.
        MTDocument found = store.getCurrentRepository().findDocument(document);
        assertNotNull(found, "document " + document);
        assertEquals("Old form", found.getTitle(store.getCurrentLanguage()));
        assertEquals("Old content", found.getContent(store.getCurrentLanguage()));
        connection.close();
    }

    @Test
    void oldFormatWithColorFolderIsConverted() throws Exception {
        ModellingIT.start(folder);
        // Only the converter is needed, so this test neither signs in nor connects a repository.
        BMTConverter converter = ModellingIT.service(BMTConverter.class.getName(), null);
        // An old export whose zip lists the folder of its color schemes as an entry of its own.
        File old = folder.resolve("old.bmt").toFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(old))) {
            zip.putNextEntry(new ZipEntry("data.xml"));
            zip.write("<Export></Export>".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            // A directory entry, its name ending in a slash, with no data written.
            zip.putNextEntry(new ZipEntry("color/"));
            zip.closeEntry();
        }
        File converted = folder.resolve("converted.bmt").toFile();
        converter.convertExportFile(old, converted);
        // Passing means the conversion threw nothing and its output no longer counts as old
        // format.
        assertFalse(converter.isOldFormat(converted));
    }

    @Test
    void failedStatusConversionIsReported() throws Exception {
        ModellingIT.start(folder);
        BMTConverter converter = ModellingIT.service(BMTConverter.class.getName(), null);
        // An export with statuses, one of them cut short.
        File statuses = folder.resolve("statuses.bmt").toFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(statuses))) {
            // The version-info.txt entry with a compatibility level makes the archive a
            // current-format one; the status entry holds XML whose elements never close, so
            // reading it fails.
            zip.putNextEntry(new ZipEntry("version-info.txt"));
            zip.write("compatibility-level: 4".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("statuses/schema.xsd"));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("statuses/open.xml"));
            zip.write("<status uuid=\"open\"><language-data>".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        // The archive is not yet in the fields form, and converting it is expected to report the
        // broken status file as an IOException.
        assertFalse(converter.isStatusAndCategoryFields(statuses));
        File converted = folder.resolve("converted.bmt").toFile();
        assertThrows(IOException.class, () -> converter.convertStatusAndCategoryToFields(statuses, converted));
    }

    @Test
    void exportAllContentWritesTheModels() throws Exception {
        // Aborted, not failed, when no display exists, since the dialog needs real windows.
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        // Opens one repository directly instead of start and connect; it is closed at the end of
        // the test.
        connection = ModellingIT.openRepository(folder);
        store = ModellingIT.service(MTStore.class);
        // Both models' UUIDs are kept because the export names their entries models/<uuid>.xml.
        String first = ModellingIT.processModel(store, "Order handling").getUUID();
        String second = ModellingIT.processModel(store, "Invoicing").getUUID();
        // The second argument selects the ExportService implementation by name.
        ExportService exports = ModellingIT.service(ExportService.class.getName(), "se.pelrabex.mt.exp.ExportServiceImpl");
        // The registered Shell answers runWithCheckForUnsavedChanges by running its second
        // argument at once and returning null, so the export proceeds without any check.
        Object shell = ModellingIT.standIn(Map.of("runWithCheckForUnsavedChanges", args -> {
            ((Runnable) args[1]).run();
            return null;
        }), Shell.class);
        // Registered in the framework context so the dialog finds this Shell when it asks for one.
        ExtensionFramework.getContext().registerService(Shell.class, (Shell) shell, null);
        // Shown on the event dispatch thread; invokeLater returns at once, so the test goes on to
        // wait for the dialog's components.
        SwingUtilities.invokeLater(() -> exports.showExportDialog(null, exports.createConfig()));

        // The first page starts on "Export all content"; its Export asks for the archive.
        AbstractButton export = (AbstractButton) RichTextIT.find(c -> c instanceof AbstractButton b
                && "Export".equals(b.getText()));
        // Clicked through invokeLater so a modal file chooser opened by the click does not block
        // the test thread.
        SwingUtilities.invokeLater(export::doClick);
        JFileChooser chooser = (JFileChooser) RichTextIT.find(c -> c instanceof JFileChooser);
        File archive = folder.resolve("all.bmt").toFile();
        // Selecting and approving run on the event dispatch thread, as Swing requires for
        // component changes.
        RichTextIT.onEdt(() -> {
            chooser.setSelectedFile(archive);
            chooser.approveSelection();
            return null;
        });
        // Polls until the archive exists before closing the windows and opening the zip.
        RichTextIT.waitFor(archive::isFile, "the archive");
        RichTextIT.disposeWindows();
        try (ZipFile zip = new ZipFile(archive)) {
            // Entry names are collected from the zip so each model's XML can be found by its UUID.
            List<String> entries = zip.stream().map(ZipEntry::getName).toList();
            assertTrue(entries.containsAll(List.of("models/" + first + ".xml", "models/" + second + ".xml")),
                    "entries " + entries);
        }
        connection.close();
    }

    /** Exports models, symbols, documents and description types of the open repository. */
    private void export(MTExportService exports, File file) throws Exception {
        // Needs a connected repository; callers close the connection only after this returns, and
        // they read the file right after.
        MTExportConfig config = exports.createConfig();
        config.setExportFile(file);
        // All current languages go into the archive.
        config.setLanguages(store.getCurrentLanguages());
        MTQuery query = store.getCurrentWorkspace().createQuery();
        // Content is added by entity class: attribute types, documents, symbols and models, each
        // from a fresh workspace query.
        config.addContent(MTAttributeType.class, query.attributeTypes().selectAll());
        config.addContent(MTDocument.class, store.getCurrentWorkspace().createQuery().documents().selectAll());
        config.addContent(MTCompleteSymbol.class, store.getCurrentWorkspace().createQuery().symbols().selectAll());
        config.addContent(MTCompleteModel.class, store.getCurrentWorkspace().createQuery().models().selectAll());
        // Callers check and reuse the file as soon as this returns, so they depend on the export
        // being written by then.
        exports.runExport(config);
    }

    /**
     * Imports the archive into the open repository, its languages mapped to those of the same UUID or
     * locale, as the wizard maps them, and its layer types to new ones. Each difference of a conflict
     * goes to the resolver, and the entity is merged; the entity types that came to a conflict.
     */
    private List<String> importArchive(MTImportService imports, File file, Resolver resolver) throws Exception {
        MTImportConfig config = imports.createConfig(file);
        Map<String, MTLanguage> languages = new HashMap<>();
        // Each file language maps to the last current language with the same UUID or, compared
        // with ==, the same locale; with no match it maps to itself, so if current languages A and
        // B both match, B is used.
        for (MTLanguage language : config.getImportFileLanguages()) {
            MTLanguage mapped = language;
            for (MTLanguage current : store.getCurrentLanguages()) {
                if (current.getUUID().equals(language.getUUID()) || current.getLocale() == language.getLocale()) {
                    mapped = current;
                }
            }
            languages.put(language.getUUID(), mapped);
        }
        config.setLanguageMapping(languages);
        Map<String, MTLayerType> layers = new HashMap<>();
        // Each layer type maps to itself by UUID, which makes the import create it anew.
        for (MTLayerType layer : config.getImportFileLayerTypes()) {
            layers.put(layer.getUUID(), layer);
        }
        config.setLayerTypeMapping(layers);
        List<String> conflicts = new ArrayList<>();
        imports.runImport(config, new MTImportCallback() {
            @Override
            public void update(String message, boolean indeterminate, int percent) {
            }

            @Override
            public <T> MTMerger.MergeResult conflict(MTMerger merger, Class<T> type, MergeDifferences<T> differences) {
                // Recorded before any decision, so skipped conflicts show up in the result too.
                conflicts.add(type.getSimpleName());
                if (resolver == null) {
                    // Without a resolver the conflicting entity is skipped and the target keeps
                    // its own version.
                    return MTMerger.MergeResult.SKIPPED;
                }
                try {
                    for (Difference<T> difference : differences.getDifferences()) {
                        resolver.resolve(difference);
                    }
                } catch (ReflectiveOperationException e) {
                    // conflict cannot throw checked exceptions, so a reflection failure in the
                    // resolver becomes an AssertionError that fails the test.
                    throw new AssertionError(e);
                }
                // Returned once every difference has been decided, so the merger applies those
                // decisions.
                return MTMerger.MergeResult.MERGED;
            }
        });
        // Filled while runImport runs and returned once it has finished.
        return conflicts;
    }

    /** Decides one difference of a conflict. */
    private interface Resolver {

        /**
         * Declares ReflectiveOperationException so a lambda can call Method.invoke without
         * wrapping it.
         */
        void resolve(Difference<?> difference) throws ReflectiveOperationException;
    }

    private MTAttributeType descriptionType() throws Exception {
        // Relies on the description type being first in the repository's list of attribute types.
        return store.getCurrentRepository().findAttributeTypes().get(0);
    }

    private File repository(String name) throws Exception {
        // Each repository is created as a subfolder of the temp folder, named after it, with
        // ModellingIT's configuration.
        return ModellingIT.createRepository(folder.resolve(name).toFile(), name, ModellingIT.configuration());
    }
}
