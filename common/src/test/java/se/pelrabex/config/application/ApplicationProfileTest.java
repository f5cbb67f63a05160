/*
 * Checks that a profile parsed from XML comes back with the same typed values after a round trip
 * through the writer and the parser. It also checks that parsing refuses a setting value it does
 * not accept and an unsupported profile version, and that the two cases raise different exception
 * types. Both tests go through the parse helper, which wraps an XML string as UTF-8 bytes and asks
 * a new parser for its root preference. The round trip feeds the writer's bytes straight back into
 * a second parser.
 */
package se.pelrabex.config.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static se.pelrabex.config.application.xml.ApplicationSetting.DEFAULT;
import static se.pelrabex.config.application.xml.ApplicationSetting.EDITABLE;
import static se.pelrabex.config.application.xml.ApplicationSetting.GRID;
import static se.pelrabex.config.application.xml.ApplicationSetting.LANGUAGE;
import static se.pelrabex.config.application.xml.ApplicationSetting.OBJECT_INFO_PANEL_ORDER;
import static se.pelrabex.config.application.xml.ApplicationSetting.OBJECT_INFO_TITLE_TAB;
import static se.pelrabex.config.application.xml.ApplicationSetting.PROXY;
import static se.pelrabex.config.application.xml.ApplicationSetting.PROXY_HOST;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.ParserConfigurationException;

import org.junit.jupiter.api.Test;

import se.pelrabex.config.application.xml.ApplicationProfileParser;
import se.pelrabex.config.application.xml.ApplicationProfileWriter;

/**
 * The client reads the installation's profile.xml with {@link ApplicationProfileParser}; the
 * profile is written with {@link ApplicationProfileWriter}, which keeps only what differs from
 * the defaults.
 */
class ApplicationProfileTest {

    @Test
    void profileWrittenBackReadsTheSame() throws Exception {
        // The input sets values only in the grid, language, proxy and object info panel order
        // groups. Every other group is left out, so the writer has nothing of its own to add for
        // them.
        ApplicationProfile profile = parse("<profile xmlns='http://www.2c8.com/ns/profile' version='4'>"
                + "<grid><default>true</default><editable>false</editable></grid>"
                + "<language><default>sv</default></language>"
                + "<proxy><default>false</default><proxyhost>proxy.example</proxyhost></proxy>"
                + "<objectinfopanelorder><titletab>14</titletab></objectinfopanelorder>"
                + "</profile>");

        // The writer fills an in-memory buffer, and the buffer's bytes are parsed again, so the
        // second profile depends only on what the writer emitted.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new ApplicationProfileWriter(out).createOutput(profile);
        ApplicationProfile read = new ApplicationProfileParser(new ByteArrayInputStream(out.toByteArray()))
                .getRootPreference();

        // The same assertions run on the parsed profile and on the re-read one. If only the
        // re-read profile differs, the value was lost or changed in writing.
        for (ApplicationProfile p : new ApplicationProfile[] {profile, read}) {
            // assertEquals(Object, Object) boxes the expected values, so the booleans must come
            // back as Boolean, the language as a String and the title tab as an Integer 14, not as
            // text.
            assertEquals(true, p.getSettingValue(GRID, DEFAULT));
            assertEquals(false, p.getSettingValue(GRID, EDITABLE));
            assertEquals("sv", p.getSettingValue(LANGUAGE, DEFAULT));
            assertEquals(false, p.getSettingValue(PROXY, DEFAULT));
            assertEquals("proxy.example", p.getSettingValue(PROXY, PROXY_HOST));
            assertEquals(14, p.getSettingValue(OBJECT_INFO_PANEL_ORDER, OBJECT_INFO_TITLE_TAB));
        }
        // Element names that never appear in the output show that groups left unset in the input
        // are not written at all.
        String written = out.toString(StandardCharsets.UTF_8);
        assertFalse(written.contains("snap"), written);
        assertFalse(written.contains("localrepository"), written);
    }

    @Test
    void profilesOutsideTheRulesAreRefused() {
        // A language default the parser does not accept fails with IllegalArgumentException. An
        // unknown version fails as ParserConfigurationException instead.
        assertThrows(IllegalArgumentException.class, () -> parse(
                "<profile xmlns='http://www.2c8.com/ns/profile' version='4'><language><default>de</default></language></profile>"));
        assertThrows(ParserConfigurationException.class,
                () -> parse("<profile xmlns='http://www.2c8.com/ns/profile' version='5'/>"));
    }

    private static ApplicationProfile parse(String xml) throws Exception {
        InputStream in = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
        return new ApplicationProfileParser(in).getRootPreference();
    }
}
