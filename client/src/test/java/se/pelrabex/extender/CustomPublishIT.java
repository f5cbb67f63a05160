/*
 * Integration tests that publish a fresh local repository through the custom publication service
 * and check the files it writes. Each test builds models, and sometimes a stored list or
 * documents, in a repository under the temporary folder. It then calls publish with a profile
 * whose data is a zip of config.xml and, where needed, a style sheet. The service hands its output
 * folder to an upload proxy that copies it into folder/published, and reports exceptions to a
 * progress proxy; publish asserts that there are none. The tests then read the HTML, model XML,
 * PDF, workbook or document files found there.
 */
package se.pelrabex.extender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.publish.PublishListProvider;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTListHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.mt.queries.storage.StoredQuery;

/**
 * Publishes a local repository with the custom publishing of the started framework: a
 * configuration that writes the models and a stored list as XML and transforms the list with a
 * style sheet of its own into a page.
 */
class CustomPublishIT {

    /** The data provider under which the query part keeps its stored queries. */
    private static final UUID QUERIES = UUID.fromString("93e42c60-8419-11e3-baa7-0800200c9a66");

    /** Writes the models and the list, then makes a page of the list. */
    private static final String CONFIG = """
            <export xmlns="http://www.2c8.com/ns/custom_export/config" version="2">
              <settings>
                <languages include-all-languages="true"/>
                <included-models><select>all</select></included-models>
                <included-symbols><select>all</select></included-symbols>
                <included-documents><select>none</select></included-documents>
              </settings>
              <steps>
                <models><target>models</target><extension-document-icons>icons</extension-document-icons></models>
                <lists><target>lists/%s.xml</target><list-id>LIST</list-id></lists>
                <transform>
                  <input>lists/LIST.xml</input><template>list.xsl</template><output>activities.html</output>
                </transform>
              </steps>
            </export>
            """;

    /** Each row of the list with the title of the model it is drawn in. */
    private static final String STYLE_SHEET = """
            <xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
              <xsl:output method="html"/>
              <xsl:template match="/list">
                <html><body><h1><xsl:value-of select="title/language[1]"/></h1><ul>
                  <xsl:for-each select="results/rows/row">
                    <li><xsl:value-of select="value[@column-id='title']/language[1]"/> (<xsl:value-of
                        select="document(concat('../models/', context, '.xml'), /)/model/title/language[1]"/>)</li>
                  </xsl:for-each>
                </ul></body></html>
              </xsl:template>
            </xsl:stylesheet>
            """;

    /**
     * JUnit gives each test its own empty folder; both the repository and the published output
     * live under it.
     */
    @TempDir
    Path folder;

    /**
     * Runs after each test, including one whose assertion failed before its connection.close() was
     * reached.
     */
    @AfterEach
    void stop() {
        ExtensionFramework.close();
    }

    @Test
    void listIsPublishedThroughStyleSheet() throws Exception {
        // The connection stays open for the whole test, because the store is used until the last
        // assertion.
        MTLocalRepositoryConnection connection = ModellingIT.openRepository(folder);
        MTStore store = ModellingIT.service(MTStore.class);
        // Two models with one process symbol each give the list one row per symbol.
        model(store, "Order handling", "Receive order");
        model(store, "Invoicing", "Send invoice");

        // The stored query selects all symbols, so the list's result type is SYMBOL and it holds
        // exactly two rows.
        PublishListProvider.PublishedList list = activities(store, "Activities");
        assertEquals(MTListHeader.ResultType.SYMBOL, list.getResultType());
        assertEquals(2, list.getResult().getRowCount());

        // The configuration and the style sheet, packed as the profile's data.
        Path target = publish(store, Map.of("config.xml", CONFIG.replace("LIST", Long.toString(list.getID())),
                "list.xsl", STYLE_SHEET));

        // CONFIG.replace swaps every LIST for the list's ID: the one in list-id and the one in the
        // transform's input path lists/LIST.xml.
        String page = Files.readString(target.resolve("activities.html"));
        // Each row prints the symbol's title, then the first title of the model file whose name is
        // the row's context, looked up under ../models/.
        assertTrue(page.contains("<li>Receive order (Order handling)</li>"), page);
        assertTrue(page.contains("<li>Send invoice (Invoicing)</li>"), page);
        // Splitting on "<li>" gives one piece more than there are items: two items give three
        // pieces, so 3 - 1 = 2 rules out extra rows.
        assertEquals(2, page.split("<li>").length - 1, page);
        connection.close();
    }

    @Test
    void alwaysIncludedModelIsPublishedInItsLockedRevision() throws Exception {
        MTLocalRepositoryConnection connection = ModellingIT.openRepository(folder);
        MTStore store = ModellingIT.service(MTStore.class);
        // The locked revision keeps the title "Order handling v1". A new revision is then opened
        // and its draft renamed, so the workspace holds "v2" while the locked revision still says
        // "v1".
        MTCompleteModel model = ModellingIT.processModel(store, "Order handling v1");
        model.lockRevision().performOperation("Approved");
        model.createRevision().performOperation("Changed");
        MTCompleteModel draft = store.getCurrentWorkspace().findModel(model.getUUID()).load();
        draft.setTitle("Order handling v2");
        draft.save();

        // Only the model, always included, under the locked-revisions filter.
        List<String> published = publishedModels(store, """
                <select>none</select><always-include>%s</always-include>
                <filter><locked-revisions>true</locked-revisions></filter>""".formatted(model.getUUID()));
        // The locked-revisions filter must publish the locked text, so one file is expected,
        // holding v1 and no trace of v2.
        assertEquals(1, published.size());
        assertTrue(published.get(0).contains("Order handling v1") && !published.get(0).contains("v2"), published.get(0));
        connection.close();
    }

    @Test
    void publicationSkipsAlwaysIncludedModelsWithNothingToPublish() throws Exception {
        MTLocalRepositoryConnection connection = ModellingIT.openRepository(folder);
        MTStore store = ModellingIT.service(MTStore.class);
        // Three always-included UUIDs: one locked model, one model never locked (nothing to
        // publish when include-non-revised is false), and one UUID of no model.
        MTCompleteModel locked = ModellingIT.processModel(store, "Order handling");
        locked.lockRevision().performOperation("Approved");
        String neverLocked = ModellingIT.processModel(store, "Invoicing").getUUID();
        // A UUID of no model, which the publication reads last of the three.
        String missing;
        // Iterating a HashSet of the three UUIDs follows their strings' hash codes. The loop
        // therefore draws again until that order puts the missing UUID at index 2, which may take
        // several draws.
        do {
            missing = UUID.randomUUID().toString();
        } while (!new ArrayList<>(new HashSet<>(List.of(locked.getUUID(), neverLocked, missing))).get(2).equals(missing));

        List<String> published = publishedModels(store, """
                <select>none</select><always-include>%s</always-include><always-include>%s</always-include>
                <always-include>%s</always-include>
                <filter><locked-revisions include-non-revised="false">true</locked-revisions></filter>"""
                .formatted(locked.getUUID(), neverLocked, missing));
        // Only the locked model is written. The other two UUIDs are skipped without an error, or
        // publish would have failed on the errors list.
        assertEquals(1, published.size());
        assertTrue(published.get(0).contains("Order handling"), published.get(0));
        connection.close();
    }

    @Test
    void listPdfIsMadeFromFirstModelWithSomethingToPublish() throws Exception {
        MTLocalRepositoryConnection connection = ModellingIT.openRepository(folder);
        MTStore store = ModellingIT.service(MTStore.class);
        // Only this model is locked and holds a symbol. "Invoicing" is never locked and has no
        // symbol, yet it is always included.
        model(store, "Order handling", "Receive order").lockRevision().performOperation("Approved");
        String neverLocked = ModellingIT.processModel(store, "Invoicing").getUUID();
        PublishListProvider.PublishedList list = activities(store, "Activities");

        // The never-locked model, always included and read first, has nothing to publish.
        Path target = publish(store, Map.of("config.xml", """
                <export xmlns="http://www.2c8.com/ns/custom_export/config" version="2">
                  <settings>
                    <languages include-all-languages="true"/>
                    <included-models><select>all</select><always-include>%s</always-include>
                      <filter><locked-revisions include-non-revised="false">true</locked-revisions></filter>
                    </included-models>
                    <included-symbols><select>all</select></included-symbols>
                    <included-documents><select>none</select></included-documents>
                  </settings>
                  <steps>
                    <models><target>models</target><extension-document-icons>icons</extension-document-icons></models>
                    <lists><target>lists/%%s.xml</target><list-id>%s</list-id><generate-pdf>true</generate-pdf></lists>
                  </steps>
                </export>
                """.formatted(neverLocked, list.getID())));
        // Files.walk also visits subfolders, and distinct folds repeats of one file name. Exactly
        // one PDF, named after the list's UUID, must therefore appear under pages/list-pdfs.
        try (var pdfs = Files.walk(target.resolve("pages/list-pdfs"))) {
            assertEquals(List.of(list.getUUID() + ".pdf"), pdfs.filter(Files::isRegularFile)
                    .map(pdf -> pdf.getFileName().toString()).distinct().toList());
        }
        connection.close();
    }

    @Test
    void listWithColonInTitleIsWrittenAsWorkbook() throws Exception {
        // One model with one symbol gives the list a row, so the workbook has content to write.
        MTLocalRepositoryConnection connection = ModellingIT.openRepository(folder);
        MTStore store = ModellingIT.service(MTStore.class);
        model(store, "Order handling", "Receive order");
        // A colon may not stand in a sheet name.
        PublishListProvider.PublishedList list = activities(store, "Activities: order handling");

        // In the text block, %%s comes out of formatted as %s and is kept as the lists step's
        // target pattern. The single %s takes the list's numeric ID.
        Path target = publish(store, Map.of("config.xml", allModelsWithSteps("""
                <lists><target>lists/%%s.xml</target><list-id>%s</list-id><generate-xls>true</generate-xls></lists>
                """.formatted(list.getID()))));
        // A single workbook named after the list's UUID must be written, even though the title
        // holds a colon.
        try (var workbooks = Files.walk(target.resolve("pages/list-xls"))) {
            assertEquals(List.of(list.getUUID() + ".xlsx"), workbooks.filter(Files::isRegularFile)
                    .map(workbook -> workbook.getFileName().toString()).distinct().toList());
        }
        connection.close();
    }

    @Test
    void documentsLinkedOnOneLineOfADescriptionAreAllPublished() throws Exception {
        MTLocalRepositoryConnection connection = ModellingIT.openRepository(folder);
        MTStore store = ModellingIT.service(MTStore.class);
        // Without this call the repository may have no attribute type for
        // findAttributeTypes().get(0) to return below.
        store.getCurrentRepository().createDefaultDescriptionType();
        // The model holds exactly one vertex, so the first vertex's symbol is the one just added.
        MTCompleteSymbol symbol = model(store, "Order handling", "Receive order").getVertices().iterator().next()
                .getSymbol();
        List<String> documents = new ArrayList<>();
        // Each document gets a random UUID and some content and is saved; its UUID is kept to
        // match against the written file names.
        for (String title : List.of("Order form", "Supplier terms")) {
            MTDocument document = store.getCurrentRepository().createDocument(UUID.randomUUID().toString());
            document.setTitle(title);
            document.setContent("Fill in the order");
            document.save();
            documents.add(document.getUUID());
        }
        // Both links stand in one paragraph on one line of the description, so the publication
        // must find more than the first link on that line.
        symbol.getAttribute(store.getCurrentRepository().findAttributeTypes().get(0)).setData(store.getCurrentLanguage(),
                "<p>See <a href=\"EXTERNAL_DOCUMENT:%s\">the form</a> and <a href=\"EXTERNAL_DOCUMENT:%s\">the terms</a></p>"
                .formatted(documents.get(0), documents.get(1)));
        symbol.save();

        // No document is included but those that the description links to.
        Path target = publish(store, Map.of("config.xml", allModelsWithSteps("""
                <documents><target>docs</target><target-rel-url>pages/docs</target-rel-url></documents>
                """)));
        // File names without ".xml" are compared as sets, so the order of writing does not matter.
        // Because included-documents selects none, any extra file fails the test.
        try (var written = Files.walk(target.resolve("docs"))) {
            assertEquals(new HashSet<>(documents), written.filter(Files::isRegularFile)
                    .map(document -> document.getFileName().toString().replace(".xml", "")).collect(Collectors.toSet()));
        }
        connection.close();
    }

    /** An export of all models and symbols, and no documents, in all languages, that runs the given steps. */
    private static String allModelsWithSteps(String steps) {
        // The steps text is placed just before the closing steps tag. Its own trailing newline
        // ends the line before "</steps>".
        return """
                <export xmlns="http://www.2c8.com/ns/custom_export/config" version="2">
                  <settings>
                    <languages include-all-languages="true"/>
                    <included-models><select>all</select></included-models>
                    <included-symbols><select>all</select></included-symbols>
                    <included-documents><select>none</select></included-documents>
                  </settings>
                  <steps>
                %s  </steps>
                </export>
                """.formatted(steps);
    }

    /** A stored list of all symbols, as the query part keeps it, as the publication finds it. */
    private PublishListProvider.PublishedList activities(MTStore store, String title) throws Exception {
        // The proxy answers getProviderUUID with QUERIES and returns null for every other method.
        // The plug-in data is thus filed under the query part's provider.
        MTDataProvider queries = (MTDataProvider) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MTDataProvider.class},
                (proxy, method, args) -> method.getName().equals("getProviderUUID") ? QUERIES : null);
        // The query selects every symbol of the workspace, and the title becomes the list's title.
        StoredQuery stored = new StoredQuery(store, store.getCurrentWorkspace().createPluginData(queries,
                StoredQuery.ENTITY_KEY), store.getCurrentWorkspace().createQuery().symbols().selectAll(), title);
        stored.setFixed(false);
        // Only after saving does the stored query exist for the list provider to find.
        stored.save();
        PublishListProvider lists = ModellingIT.service(PublishListProvider.class.getName(), null);
        // Each test stores at most one list in its fresh repository, so index 0 is the one just
        // saved.
        return lists.findLists().get(0);
    }

    /**
     * The models, as text, that a custom publication of the included-models settings writes into
     * the folder published, once it has reported no error.
     */
    private List<String> publishedModels(MTStore store, String includedModels) throws Exception {
        // The given XML is put inside included-models unchanged; the only step writes the models
        // into "models".
        Path target = publish(store, Map.of("config.xml", """
                <export xmlns="http://www.2c8.com/ns/custom_export/config" version="2">
                  <settings>
                    <languages include-all-languages="true"/>
                    <included-models>%s</included-models>
                    <included-symbols><select>all</select></included-symbols>
                    <included-documents><select>none</select></included-documents>
                  </settings>
                  <steps>
                    <models><target>models</target><extension-document-icons>icons</extension-document-icons></models>
                  </steps>
                </export>
                """.formatted(includedModels)));
        List<String> published = new ArrayList<>();
        // Files.list does not descend, and the filter skips folders, so only files directly in
        // "models" are read. Their order is unspecified, and the callers rely on the count and the
        // content only.
        try (var models = Files.list(target.resolve("models"))) {
            for (Path model : models.filter(Files::isRegularFile).toList()) {
                published.add(Files.readString(model));
            }
        }
        return published;
    }

    /**
     * The folder that a custom publication of a profile with these files writes, once it has
     * reported no error.
     */
    private Path publish(MTStore store, Map<String, String> profileData) throws Exception {
        // The string names the kind of profile that the custom publication service reads.
        MutablePublishProfile profile = store.getCurrentRepository().createPublishProfile("2conciliate_custom_profile");
        // The zip bytes become the profile's data, from which the service takes config.xml and any
        // style sheet.
        profile.setProfileData(zip(profileData));
        // The target does not exist yet; the upload proxy creates its folders as it copies.
        Path target = folder.resolve("published");
        List<Exception> errors = new ArrayList<>();
        // The service is looked up by its interface and implementation class name. Its output goes
        // through the upload proxy, and its errors go to the progress proxy.
        ModellingIT.<PublishService>service(PublishService.class.getName(),
                "se.pelrabex.mt.publish.custom.CustomPublishService")
                .publish(profile, upload(target), progress(errors), new HashMap<>(), false, new HashMap<>());
        // Comparing with an empty list, rather than checking isEmpty, puts the collected
        // exceptions in the failure message.
        assertEquals(List.of(), errors);
        return target;
    }

    /** A process model holding one process symbol. */
    private static MTCompleteModel model(MTStore store, String title, String symbolTitle) throws Exception {
        // The symbol is added at (40, 40), and save stores the model together with it.
        MTCompleteModel model = ModellingIT.processModel(store, title);
        ModellingIT.addSymbol(store, model, ModellingIT.coreSymbolType("PROCESS"), symbolTitle, new Point(40, 40));
        model.save();
        return model;
    }

    /** A folder that the publication is copied into. */
    private static UploadProfile upload(Path target) {
        // On upload, args[0] is the folder the publication was written to. Every regular file
        // under it is copied to the same relative path under target.
        return (UploadProfile) Proxy.newProxyInstance(CustomPublishIT.class.getClassLoader(),
                new Class<?>[] {UploadProfile.class}, (proxy, method, args) -> {
                    if (method.getName().equals("upload")) {
                        Path source = ((File) args[0]).toPath();
                        try (var files = Files.walk(source)) {
                            for (Path file : files.filter(Files::isRegularFile).toList()) {
                                Path copy = target.resolve(source.relativize(file).toString());
                                // Relative paths can hold subfolders such as models or
                                // pages/list-pdfs, which must exist before Files.copy writes into
                                // them.
                                Files.createDirectories(copy.getParent());
                                Files.copy(file, copy);
                            }
                        }
                    }
                    // Methods returning a primitive boolean get false, since a null could not be
                    // unboxed; every other method gets null.
                    return method.getReturnType() == boolean.class ? false : null;
                });
    }

    /**
     * Records each exception passed to the callback's exception method and otherwise does nothing,
     * so publish can assert that none arrived.
     */
    private static ProgressCallback progress(List<Exception> errors) {
        return (ProgressCallback) Proxy.newProxyInstance(CustomPublishIT.class.getClassLoader(),
                new Class<?>[] {ProgressCallback.class}, (proxy, method, args) -> {
                    if (method.getName().equals("exception")) {
                        errors.add((Exception) args[0]);
                    }
                    return method.getReturnType() == boolean.class ? false : null;
                });
    }

    /**
     * Each map entry becomes one zip entry of the same name holding the text as UTF-8.
     */
    private static byte[] zip(Map<String, String> entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        // The bytes are taken only after the try block, because closing the ZipOutputStream writes
        // the zip's central directory; without it the archive could not be read.
        return bytes.toByteArray();
    }
}
