package se.pelrabex.mt.publish.html.theme.themeroller;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.mt.tools.file.FileUtil;

/**
 * Converts between jQuery theme URL and theme XML format.
 *
 */
public class ThemeRollerConverter {

    /**
     * Creates a theme XML file from a jQuery theme URL.
     *
     * @param url the URL to the jQuery theme.
     * @param themeXML the XML file to be created.
     * @throws IOException
     */
    public void createThemeFromURL(String url, File themeXML)
            throws IOException, XMLStreamException {

        OutputStream out = new BufferedOutputStream(new FileOutputStream(themeXML));
        try {
            writeTheme(getParameters(url), out);
        } finally {
            out.close();
        }
    }

    /**
     * Converts parameters to a jQuery theme URL.
     *
     * @param params the parameters to use as a map
     * @return the URL as a string
     */
    public String createURLFromParameters(Map<String, String> params) {
        StringBuilder builder = new StringBuilder();

        // Builds "#key=value&key=value" after the fixed prefix, in the map's iteration order.
        builder.append("http://jqueryui.com/themeroller/#");
        // Empty before the first pair and "&" after it, so no separator leads or trails.
        String seperator = "";

        for (String key: params.keySet()) {
            try {
                builder.append(seperator);

                seperator = "&";

                builder.append(URLEncoder.encode(key, "UTF-8"));
                builder.append("=");
                // URLEncoder turns a space into '+'; for example, {a="b c"} gives "#a=b+c".
                builder.append(URLEncoder.encode(params.get(key), "UTF-8"));
            } catch (UnsupportedEncodingException ex) {
                throw new Error(ex);
            }
        }

        return builder.toString();
    }

    /**
     * Gets the parameters from a jQuery theme URL.
     *
     * @param url the URL to a jQuery theme
     * @return the parameters as a map
     * @throws IOException
     */
    public Map<String, String> getParameters(String url) throws IOException {

        // Only the text after the first '#' is parsed as parameters.
        int index = url.indexOf("#");

        if (index == -1) {
            throw new RuntimeException("File does not contain a jQuery theme");
        }

        return split(url.substring(index + 1));
    }

    /**
     * Creates a theme XML from a jQuery theme URL.
     *
     * @param url the URL to the jQuery theme.
     * @param themeXML the theme XML.
     * @throws IOException
     */
    public void createThemeFromURL(InputStream url, OutputStream themeXML)
            throws IOException, XMLStreamException {
        writeTheme(getParameters(url), themeXML);
    }

    private Map<String, String> getParameters(InputStream input)
            throws IOException {
        // Reads the whole stream as one string, so any text before the first '#' is ignored.
        return getParameters(FileUtil.read(input));
    }

    private Map<String, String> split(String path) {

        Map<String, String> map = new HashMap<String, String>();

        // Each non-empty '&'-separated part holds a key, '=', and a value, which may be empty.
        // A repeated key keeps its last value.
        for (String kv: path.split("&")) {
            if (kv.length() == 0) {
                continue;
            }
            String[] keyAndValue = kv.split("=");

            try {
                // Keys and values are decoded first and then trimmed, so encoded surrounding
                // spaces are dropped as well.
                String key = URLDecoder.decode(keyAndValue[0], "UTF-8").trim();
                String value = keyAndValue.length > 1 ? URLDecoder.decode(keyAndValue[1], "UTF-8").trim() : "";

                map.put(key, value);
            } catch (UnsupportedEncodingException ex) {
                throw new Error("UTF-8 not supported?");
            }
        }

        return map;
    }

    private void writeTheme(
            Map<String, String> parameters,
            OutputStream out)
            throws IOException, XMLStreamException {

        XMLOutputFactory factory = XMLOutputFactory.newInstance();
        XMLStreamWriter writer = factory.createXMLStreamWriter(out, "UTF-8");

        try {

            // Produces <html-publish><theme><themeroller> with one child element per parameter;
            // the newlines are only for readability.
            writer.writeStartDocument("UTF-8", "1.0");

            writer.writeStartElement("html-publish");
            writer.writeCharacters("\n");
            writer.writeStartElement("theme");
            writer.writeCharacters("\n");
            writer.writeStartElement("themeroller");
            writer.writeCharacters("\n");

            for (String key: parameters.keySet()) {

                // Each parameter key becomes an element name, so keys must be valid XML names.
                writer.writeStartElement(key);
                writer.writeCharacters(parameters.get(key));
                writer.writeEndElement();
                writer.writeCharacters("\n");
            }

            // Closes themeroller, theme and html-publish in reverse order of opening.
            writer.writeEndElement();
            writer.writeCharacters("\n");
            writer.writeEndElement();
            writer.writeCharacters("\n");
            writer.writeEndElement();
            writer.writeCharacters("\n");

            writer.writeEndDocument();

        } finally {
            writer.flush();
            // Closing the XMLStreamWriter does not close the underlying stream; the caller owns
            // out.
            writer.close();
        }
    }
}
