package se.pelrabex.extender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.extensions.uploadservice.UploadService;

/**
 * Publishes a local repository with two models as an HTML site, through the HTML publish service
 * as the framework binds it, with a new profile as the service makes it, to a folder through the
 * file copy upload service.
 */
class PublishHtmlIT {

    private static final String CORE = "se.pelrabex.core.diagrams.ModelingExtensions";

    @TempDir
    Path folder;

    private final ModellingIT modelling = new ModellingIT();

    @AfterEach
    void stop() {
        ExtensionFramework.close();
    }

    @Test
    void siteHasAPageForEachModel() throws Exception {
        modelling.folder = folder;
        MTStore store = modelling.openRepository();
        ModelExtension core = ModellingIT.service(ModelExtension.class.getName(), CORE);
        ModelType process = core.getModelTypes().stream().filter(t -> t.getID().equals("PROCESS_MODEL")).findFirst().get();
        List<MTCompleteModel> models = new ArrayList<>();
        for (String title : List.of("Order handling", "Invoicing")) {
            MTCompleteModel model = store.getCurrentWorkspace().createModel(process, UUID.randomUUID().toString());
            model.setTitle(title);
            model.save();
            models.add(model);
        }
        // A symbol in the start model, for its picture and its list of symbols.
        SymbolType processType = core.getSymbolTypes().stream().filter(t -> t.getID().equals("PROCESS")).findFirst().get();
        MTCompleteSymbol symbol = store.getCurrentWorkspace().createSymbol(processType.getVariants().get(0),
                UUID.randomUUID().toString());
        store.getCurrentLanguages().forEach(language -> symbol.setTitle(language, "Receive order"));
        symbol.save();
        models.get(0).addSymbol(symbol, new Point(40, 40)).save();
        models.get(0).save();

        PublishService html = ModellingIT.service(PublishService.class.getName(),
                "se.pelrabex.mt.publish.html.PublishHTMLService");
        MutablePublishProfile profile = html.createProfile("Site");
        // The start model, as the profile editor saves it.
        profile.setProfileData(withStartModel(profile.getProfileData(), models.get(0)));
        profile.save();
        PublishService.InvalidMessage message = new PublishService.InvalidMessage() {
            @Override
            public void setTitle(String title) {
            }

            @Override
            public void setDescription(String description) {
                throw new AssertionError(description);
            }

            @Override
            public void setErrorInProfile(String title, String text, PublishService.ProfileEditorKey key) {
            }
        };
        assertTrue(html.validateBeforePublish(profile, message));

        UploadService files = ModellingIT.service(UploadService.class.getName(),
                "se.pelrabex.mt.upload.filecopy.FileCopyUploadService");
        UploadProfile target = files.createProfile("Site", "");
        // Kept under target to be looked at; a new publish replaces the earlier one.
        File site = Path.of("target", "publish-html").toAbsolutePath().toFile();
        target.getClass().getMethod("setPath", File.class).invoke(target, site);
        List<Exception> failures = new ArrayList<>();
        html.publish(profile, target, new ProgressCallback() {
            @Override
            public void stepProgress(int percent) {
            }

            @Override
            public void exception(Exception ex) {
                failures.add(ex);
            }
        }, new HashMap<>());
        failures.forEach(Throwable::printStackTrace);
        assertEquals(List.of(), failures);

        String index = Files.readString(site.toPath().resolve("index.html"));
        File[] pages = site.listFiles((dir, name) -> name.matches("pages-\\d{6}\\.\\d{4}"));
        assertEquals(1, pages.length, "pages folder in " + site);
        String start = pages[0].getName() + "/models/" + models.get(0).getReferenceID() + ".html";
        assertTrue(index.contains("src=\"" + start + "\""), "start model page in index.html: " + index);
        assertTrue(Files.readString(pages[0].toPath().resolve("models/" + models.get(0).getReferenceID() + ".html"))
                .contains("<li>Receive order</li>"), "symbol on the start model's page");
        String menu = Files.readString(pages[0].toPath().resolve("menu.html"));
        for (MTCompleteModel model : models) {
            String page = Files.readString(pages[0].toPath().resolve("models/" + model.getReferenceID() + ".html"));
            assertTrue(page.contains("<h1>" + model.getTitle() + "</h1>"), model.getTitle() + " page: " + page);
            assertTrue(menu.contains(">" + model.getTitle() + "</a>"), model.getTitle() + " in " + menu);
        }
    }

    /** The profile data with the start-model element naming the model. */
    private static byte[] withStartModel(byte[] data, MTCompleteModel model) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(data));
                ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                byte[] content = in.readAllBytes();
                if (entry.getName().equals("html-profile/html-profile.xml")) {
                    content = new String(content, StandardCharsets.UTF_8).replace("<start-model/>",
                            "<start-model uuid=\"" + model.getUUID() + "\" ref=\"" + model.getReferenceID() + "\"/>")
                            .getBytes(StandardCharsets.UTF_8);
                }
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(content);
            }
        }
        return bytes.toByteArray();
    }
}
