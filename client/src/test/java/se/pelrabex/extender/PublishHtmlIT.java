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
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.Refinement;
import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.extensions.uploadservice.UploadService;

/**
 * Publishes a local repository with two models as an HTML site, through the HTML publish service
 * as the framework binds it, with a new profile as the service makes it, to a folder through the
 * file copy upload service; the field values on the pages are shown by the web widgets' renderers.
 */
class PublishHtmlIT {

    @TempDir
    Path folder;

    @AfterEach
    void stop() {
        ModellingIT.closeRepository();
        ExtensionFramework.close();
    }

    @Test
    void siteHasAPageForEachModel() throws Exception {
        ModellingIT.openRepository(folder);
        MTStore store = ModellingIT.service(MTStore.class);
        List<MTCompleteModel> models = List.of(ModellingIT.processModel(store, "Order handling"),
                ModellingIT.processModel(store, "Invoicing"));
        // A symbol in the start model, for its picture and its list of symbols, with an option and
        // a number field set as the client sets them.
        SymbolType processType = ModellingIT.coreSymbolType("PROCESS");
        MTAttributeType option = field(store, processType, "se.pelrabex.mt.option.attribute.OptionType",
                "se.pelrabex.option.editor", "Priority");
        MTAttributeType number = field(store, processType, "se.pelrabex.mt.simple.attribute.NumberType",
                "se.pelrabex.number.editor", "Cost");
        String high = ModellingIT.<AttributeDataType>service(AttributeDataType.class.getName(),
                "se.pelrabex.mt.option.attribute.OptionType").createRefinement(option.getRefinement())
                .getElements().get(0).getValueAt(0, 0);
        MTCompleteSymbol symbol = store.getCurrentWorkspace().createSymbol(processType.getVariants().get(0),
                UUID.randomUUID().toString());
        store.getCurrentLanguages().forEach(language -> symbol.setTitle(language, "Receive order"));
        symbol.getAttribute(option).setData(store.getCurrentLanguage(), high);
        symbol.getAttribute(number).setData(store.getCurrentLanguage(), "1250");
        symbol.save();
        models.get(0).addSymbol(symbol, new Point(40, 40)).save();
        models.get(0).save();

        // Kept under target to be looked at; a new publish replaces the earlier one.
        Path pages = publish(models.get(0), Path.of("target", "publish-html").toAbsolutePath().toFile());
        String index = Files.readString(pages.resolveSibling("index.html"));
        String start = pages.getFileName() + "/models/" + models.get(0).getReferenceID() + ".html";
        assertTrue(index.contains("src=\"" + start + "\""), "start model page in index.html: " + index);
        String startPage = Files.readString(pages.resolve("models/" + models.get(0).getReferenceID() + ".html"));
        assertTrue(startPage.matches("(?s).*<li>\\s*Receive order\\s*<dl class=\"fields\">.*"), "symbol on the start model's page");
        // The page's field values as the renderers of the web widgets show them when it loads.
        ScriptEngine js = new ScriptEngineManager().getEngineByName("nashorn");
        js.eval(Files.readString(pages.resolve("javascript/attribute.js")));
        js.eval(Files.readString(pages.resolve("javascript/mt.attribute.renderers.js")));
        Matcher body = Pattern.compile("<body ([^>]*)>").matcher(startPage);
        assertTrue(body.find(), "body of " + startPage);
        js.put("language", attribute(body.group(1), "data-language"));
        Set<Object> shown = new HashSet<>();
        Matcher field = Pattern.compile("<dd ([^>]*class=\"field\"[^>]*)>").matcher(startPage);
        while (field.find()) {
            js.put("type", attribute(field.group(1), "data-type"));
            js.put("value", attribute(field.group(1), "data-value"));
            shown.add(js.eval("var cell = {}; mtAttribute.render(type, cell, value, language); cell.textContent"));
        }
        assertEquals(Set.of("High", "1 250 kr"), shown);
        String menu = Files.readString(pages.resolve("menu.html"));
        for (MTCompleteModel model : models) {
            String page = Files.readString(pages.resolve("models/" + model.getReferenceID() + ".html"));
            assertTrue(page.contains("<h1>" + model.getTitle() + "</h1>"), model.getTitle() + " page: " + page);
            assertTrue(menu.contains(">" + model.getTitle() + "</a>"), model.getTitle() + " in " + menu);
        }
    }

    /**
     * A profile made in another repository names a removed layer by that repository's numeric id and,
     * in the comment before it, by the layer type's UUID; exported here, it still removes the layer.
     */
    @Test
    void removedLayerOfAnotherRepositoryIsFoundByItsUuid() throws Exception {
        ModellingIT.openRepository(folder);
        MTStore store = ModellingIT.service(MTStore.class);
        MTLayerType layer = store.getCurrentRepository().createLayerType(UUID.randomUUID().toString());
        layer.setTitle("Notes layer");
        layer.setModelType(ModellingIT.processModel(store, "Order handling").getType());
        layer.save();
        PublishService html = ModellingIT.service(PublishService.class.getName(),
                "se.pelrabex.mt.publish.html.PublishHTMLService");
        MutablePublishProfile profile = html.createProfile("Site");
        profile.setProfileData(withProfileXml(profile.getProfileData(), "<layers/>", "<layers><!--" + layer.getUUID()
                + "--><removed-layer id=\"" + (layer.getID() + 1000) + "\"/></layers>"));

        html.getClass().getMethod("exportProfile", PublishProfile.class, File.class)
                .invoke(html, profile, folder.resolve("Site.zip").toFile());
        String xml = profileXml(profile.getProfileData());
        assertTrue(xml.contains("<removed-layer id=\"" + layer.getID() + "\""), xml);
    }

    /**
     * Publishes the repository as an HTML site to the folder, with a new profile of the HTML publish
     * service starting at the model, through the file copy upload service; the site's pages folder.
     */
    static Path publish(MTCompleteModel start, File site) throws Exception {
        PublishService html = ModellingIT.service(PublishService.class.getName(),
                "se.pelrabex.mt.publish.html.PublishHTMLService");
        MutablePublishProfile profile = html.createProfile("Site");
        // The start model, as the profile editor saves it.
        profile.setProfileData(withStartModel(profile.getProfileData(), start));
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
        File[] pages = site.listFiles((dir, name) -> name.matches("pages-\\d{6}\\.\\d{4}"));
        assertEquals(1, pages.length, "pages folder in " + site);
        return pages[0].toPath();
    }

    /**
     * A new field type of the data type on the symbol type, with the default refinement, saved as the
     * field type editor saves it; an option field's one option is titled High.
     */
    private static MTAttributeType field(MTStore store, SymbolType symbolType, String component, String editor,
            String title) throws Exception {
        AttributeDataType dataType = ModellingIT.service(AttributeDataType.class.getName(), component);
        MTAttributeType type = store.getCurrentRepository().createAttributeType(UUID.randomUUID().toString(), editor,
                dataType.getID());
        Refinement refinement = dataType.createDefaultRefinement();
        if (dataType.getID().equals("se.pelrabex.option.attribute")) {
            refinement.getElements().get(0).setValueAt(0, 1, "High", false);
        }
        for (MTLanguage language : store.getCurrentLanguages()) {
            type.setTitle(language, title);
            type.setRefinement(language, refinement.getRefinementString());
        }
        type.connectToSymbolType(symbolType, -1);
        type.save();
        return type;
    }

    /** The value of the named attribute among the attributes of an HTML element. */
    private static String attribute(String attributes, String name) {
        Matcher value = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(attributes);
        assertTrue(value.find(), name + " in " + attributes);
        return value.group(1);
    }

    /** The profile data with the start-model element naming the model. */
    private static byte[] withStartModel(byte[] data, MTCompleteModel model) throws Exception {
        return withProfileXml(data, "<start-model/>",
                "<start-model uuid=\"" + model.getUUID() + "\" ref=\"" + model.getReferenceID() + "\"/>");
    }

    /** The profile data with the text replaced in its html-profile.xml. */
    private static byte[] withProfileXml(byte[] data, String text, String replacement) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(data));
                ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                byte[] content = in.readAllBytes();
                if (entry.getName().equals("html-profile/html-profile.xml")) {
                    content = new String(content, StandardCharsets.UTF_8).replace(text, replacement)
                            .getBytes(StandardCharsets.UTF_8);
                }
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(content);
            }
        }
        return bytes.toByteArray();
    }

    /** The html-profile.xml of the profile data. */
    private static String profileXml(byte[] data) throws Exception {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(data))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                if (entry.getName().equals("html-profile/html-profile.xml")) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        throw new AssertionError("no html-profile.xml in the profile");
    }
}
