/*
 * Turns changelog XML into Release objects and hands each finished release to the callback when
 * its closing tag is read. startElement clears the text buffer and opens a new release or
 * localized element, characters appends to that buffer, and endElement moves the buffered text
 * into the open localized element, or that element's chosen text into the open release. The
 * current release, localized element, text and language fields are shared across these calls, so
 * child elements only work when nested inside an open release.
 */
package galvovan.changelog;

import galvovan.language.Babel;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ChangelogSAXHandler extends DefaultHandler {
    /**
     * The release "date" attribute must be year-month-day, e.g. "2021-04-09"; any other form makes
     * LocalDate.parse throw and stops the parse.
     */
    private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    private Release release = null;
    private LocalizedElement langElement = null;
    private String text = null;
    private String lang = null;

    private final ReleaseCallback callback;

    public ChangelogSAXHandler(ReleaseCallback callback) {
        super();
        this.callback = callback;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Cleared at every start tag, so an end tag sees only the text read since the most recent
        // opening tag.
        text = "";
        switch (qName) {
            case "release" -> {
                release = new Release();
                // A missing or non-numeric "rev" attribute throws NumberFormatException here.
                release.setRevision(Integer.parseInt(attributes.getValue("rev")));
                release.setDate(LocalDate.parse(attributes.getValue("date"), formatter));
            }
            case "overview", "added", "changed", "fixed", "note" -> langElement = new LocalizedElement();
            case "localizedText" -> lang = attributes.getValue("lang");
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        switch(qName) {
            case "release" -> callback.addRelease(release);
            case "overview" -> release.setOverview(langElement.getText());
            case "added" -> release.addEntry(Release.Type.ADDED, langElement.getText());
            case "changed" -> release.addEntry(Release.Type.CHANGED, langElement.getText());
            case "fixed" -> release.addEntry(Release.Type.FIXED, langElement.getText());
            case "note" -> release.setNote(langElement.getText());
            // Text without a language tag is stored under the default "en" key.
            case "text" -> langElement.addDefault(text.trim());
            case "localizedText" -> langElement.add(lang, text.trim());
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Each call appends to the text collected since the last start tag; it is trimmed at the
        // end tag.
        text += String.copyValueOf(ch, start, length);
    }

    public interface ReleaseCallback {
        void addRelease(Release release);
    }

    private class LocalizedElement {
        private final Map<String, String> langMap = new HashMap<>();
        /**
         * The UI language is read once, when each localized element is created.
         */
        private final String currentLang = Babel.getInstance().getCurrentLocale().getLanguage();
        private static final String DEFAULT = "en";

        public void add(String lang, String text) {
            langMap.put(lang, text);
        }

        public void addDefault(String text) {
            langMap.put(DEFAULT, text);
        }

        /**
         * For locale "de" with only a plain "text" child, no "de" entry exists, so the "en" text
         * is returned; with neither entry the result is null.
         */
        public String getText() {
            String text = langMap.get(currentLang);
            return text != null ? text : langMap.get(DEFAULT);
        }
    }
}
