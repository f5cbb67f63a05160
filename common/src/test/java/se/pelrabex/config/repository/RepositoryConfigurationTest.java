/*
 * Checks a repository configuration round trip. A writable configuration is loaded for the
 * standard type and changed through its setters, then written to bytes and loaded again from those
 * bytes. Every changed value and the uuid must then match. A second test sends hand-written XML
 * through the load helper and expects two refusals: one for an unsupported version, and one for an
 * unknown element, whose name must appear in the message.
 */
package se.pelrabex.config.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.junit.jupiter.api.Test;
import org.xml.sax.SAXException;

/**
 * A repository's configuration is stored as the XML the writer makes and read back by the backend
 * with {@link RepositoryConfigurationFactory#loadWritableConfiguration(InputStream)}.
 */
class RepositoryConfigurationTest {

    @Test
    void writtenConfigurationReadsBackAsStored() throws Exception {
        // Loading by type constant rather than from a stream gives the standard configuration. The
        // assertion makes sure the model type later passed to setModelTypes is one it offers.
        RepositoryConfigurationImpl config =
                RepositoryConfigurationFactory.loadWritableConfiguration(RepositoryConfigurationFactory.TYPE_STANDARD);
        assertTrue(config.getAvailableModelTypes().contains("processmodel"));
        config.setName("Operations");
        // After reading back, the available model types equal exactly this one-element set, so the
        // call replaces the types offered.
        config.setModelTypes(List.of("processmodel"), true);
        config.setRevisions(false);
        config.setGridSize(20);
        // This is the only layout added, so it is the single layout read back. Its name, default
        // flag, paper id and a left margin of 15 are checked after the round trip.
        config.addPaperLayout(new PaperLayout(new PredefinedPaperSize("A4", "portrait"),
                new Margin(10, 10, 15, 15), "mm", "Print", true));

        // The stored bytes are read twice: once by the full load and once by
        // readConfigurationName. Each read gets its own new stream, because a read uses up the
        // stream it is given.
        byte[] stored = write(config);
        RepositoryConfigurationImpl read = RepositoryConfigurationFactory.loadWritableConfiguration(
                new ByteArrayInputStream(stored));

        assertEquals("Operations", read.getName());
        // The test never sets the uuid, so equality shows that reading keeps the uuid the
        // configuration already had instead of producing another.
        assertEquals(config.getUuid(), read.getUuid());
        assertEquals(Set.of("processmodel"), read.getAvailableModelTypes());
        assertFalse(read.isRevisions());
        // The language setting was never touched, so this shows that an unchanged value from the
        // standard configuration survives writing and reading.
        assertTrue(read.isLanguage());
        assertEquals(20, read.getGridSize());
        assertEquals(1, read.getPaperLayouts().size());
        IPaperLayout layout = read.getPaperLayouts().get(0);
        assertEquals("Print", layout.getName());
        assertTrue(layout.isDefault());
        assertEquals("A4", ((PredefinedPaperSize) layout.getPaperSize()).getId());
        assertEquals(15f, layout.getMargin().getLeft());
        assertEquals("Operations", RepositoryConfigurationFactory.readConfigurationName(new ByteArrayInputStream(stored)));
    }

    @Test
    void configurationsTheProgramCannotReadAreRefused() {
        // Both inputs carry a name attribute, so the failures come from the version and from the
        // unknown element. Version 13 is refused before parsing, while version 12 parses until it
        // meets the unknown element.
        assertThrows(ParserConfigurationException.class, () -> load(
                "<repository-profile xmlns='http://www.2c8.com/ns/config' name='n' version='13'/>"));
        SAXException unknown = assertThrows(SAXException.class, () -> load(
                "<repository-profile xmlns='http://www.2c8.com/ns/config' name='n' version='12'><colour/></repository-profile>"));
        assertTrue(unknown.getMessage().contains("colour"), unknown.getMessage());
    }

    private static byte[] write(RepositoryConfigurationImpl config) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new RepositoryConfigurationWriter(out).createOutput(config);
        return out.toByteArray();
    }

    private static RepositoryConfigurationImpl load(String xml) throws Exception {
        return RepositoryConfigurationFactory.loadWritableConfiguration(
                new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }
}
