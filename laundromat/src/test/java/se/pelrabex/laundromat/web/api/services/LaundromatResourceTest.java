/*
 * Tests LaundromatResource.createRelease against an in-memory zip export holding a model XML and a
 * configuration XML. The success case streams the returned entity into a buffer, unzips it and
 * checks that the model's title and creator text are gone while configuration.xml is unchanged.
 * The second case checks that an upload named with a .zip extension gets status 400 and a body.
 */
package se.pelrabex.laundromat.web.api.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.junit.jupiter.api.Test;

/**
 * The laundromat cleans an uploaded export: customer text and user names are replaced, the rest
 * of the archive is kept.
 */
class LaundromatResourceTest {

    /**
     * The title and created-by text are the values the cleaned model must no longer contain.
     */
    private static final String MODEL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<mt-model><title>Secret merger plan</title><created-by>alice</created-by></mt-model>";
    private static final String CONFIG = "<configuration><name>Kept as is</name></configuration>";

    @Test
    void uploadedExportComesBackCleaned() throws IOException {
        Response response = new LaundromatResource().createRelease(new ByteArrayInputStream(export()),
                disposition("plan.bmt"), null);
        assertEquals(200, response.getStatus());
        // The header must carry plan-clean.bmt, built from the uploaded name plan.bmt.
        assertTrue(response.getHeaderString("Content-Disposition").contains("plan-clean.bmt"));

        ByteArrayOutputStream cleaned = new ByteArrayOutputStream();
        ((StreamingOutput) response.getEntity()).write(cleaned);
        Map<String, String> entries = unzip(cleaned.toByteArray());

        String model = entries.get("models/model-1.xml");
        assertFalse(model.contains("Secret merger plan"));
        assertFalse(model.contains("alice"));
        // (?s) lets the dot cross line breaks, and the title must now be three runs of word
        // characters joined by single spaces; the old text would match this too, which is why the
        // assertion above rules it out on its own.
        assertTrue(model.matches("(?s).*<title>\\w+ \\w+ \\w+</title>.*"), model);
        assertEquals(CONFIG, entries.get("configuration.xml"));
    }

    @Test
    void onlyExportFilesAreAccepted() throws IOException {
        Response response = new LaundromatResource().createRelease(new ByteArrayInputStream(export()),
                disposition("plan.zip"), null);
        assertEquals(400, response.getStatus());
        assertNotEquals(null, response.getEntity());
    }

    private static FormDataContentDisposition disposition(String fileName) {
        return FormDataContentDisposition.name("file").fileName(fileName).build();
    }

    private static byte[] export() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream finishes the last entry and writes the zip directory, so the bytes
        // are complete only after the try block.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("models/model-1.xml"));
            zip.write(MODEL.getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("configuration.xml"));
            zip.write(CONFIG.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    private static Map<String, String> unzip(byte[] archive) throws IOException {
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive))) {
            // getNextEntry returns null after the last entry, and readAllBytes stops at the end of
            // the current entry, so each entry's text is stored under its own name; a repeated
            // name would keep only the last text.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                entries.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }
}
