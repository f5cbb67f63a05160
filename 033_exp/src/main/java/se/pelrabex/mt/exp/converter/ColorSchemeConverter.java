/*
 * Builds color schemes straight from the archive entries below "color/" instead of streaming
 * data.xml. For that reason convertToEntities is replaced entirely, and the handler callbacks are
 * never reached. Each non-directory entry becomes one scheme, titled by its path after the prefix
 * with the last extension removed, holding the entry's text as data, and the schemes are keyed by
 * title.
 */
package se.pelrabex.mt.exp.converter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.stream.XMLStreamException;

import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;

/**
 * Reads the color schemes from the files below "color/" in the export file instead of 
 * from the export xml.
 */
public class ColorSchemeConverter extends AbstractConverter<MTColorScheme> {

    public ColorSchemeConverter(MTStore store, ZipFile bmtFile, 
            Map<String, MTLanguage> languages, ConverterLookup lookup) {
        // The root element is empty because the inherited XML pass is never run for this
        // converter.
        super(store, bmtFile, "", languages, lookup);
    }

    @Override
    String getKey(MTColorScheme entity) {
        return entity.getTitle();
    }

    @Override
    public Map<String, MTColorScheme> convertToEntities() throws XMLStreamException, IOException {
        Map<String, MTColorScheme> map = new HashMap<String, MTColorScheme>();
        Enumeration<? extends ZipEntry> e = getBmtFile().entries();
        while (e.hasMoreElements()) {
            ZipEntry entry = e.nextElement();
            String title = entry.getName();
            if (title.startsWith("color/") && !entry.isDirectory()) {
                ConverterDataTypes.ColorScheme cs = new ConverterDataTypes.ColorScheme();
                // Example: for "color/dark.xml" the last dot is at index 10, which is at least 6,
                // so the title is "dark". For "color/dark" there is no dot, end is -1, and the
                // whole remainder "dark" is used.
                int end = title.lastIndexOf(".");
                cs.setTitle(title.substring("color/".length(), end < "color/".length() ? title.length() : end));
                cs.setColorSchemeData(readCharacterData(getBmtFile().getInputStream(entry)));
                
                // Entries whose titles collide, such as "color/a.txt" and "color/a.xml", overwrite
                // each other, and the one enumerated later wins.
                map.put(cs.getTitle(), cs);
            }
        }
        return map;
    }    

    @Override
    public void peek(String name, Map<String, String> attributes) {
        // Unreachable in normal use, since the overridden convertToEntities never drives the event
        // loop.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void read(String name, Map<String, String> attributes, String value) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
 
    private String readCharacterData(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        // Each line is decoded as UTF-8 and followed by "\n". Carriage returns are therefore
        // dropped, and the text always ends with a newline even when the entry does not. Closing
        // the reader also closes the entry stream.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "utf-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
        } finally {
            reader.close();
        }
        
        return sb.toString();
    }
    
}
