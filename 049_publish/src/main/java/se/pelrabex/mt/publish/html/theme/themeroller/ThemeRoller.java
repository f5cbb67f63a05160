package se.pelrabex.mt.publish.html.theme.themeroller;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import se.pelrabex.mt.tools.file.FileUtil;

/**
 * Creates the "theme roller" theme files.<p/>
 */
public class ThemeRoller {

    /**
     * Makes the images named by the generated CSS; each call reuses the same instance.
     */
    private ThemeRollerImageFactory imageFactory = new ThemeRollerImageFactory();

    /**
     * Creates a jQuery theme.
     *
     * @param htmlProfile the profile to use for transforming the theme
     * @param outputDir the directory to put the theme in
     *
     * @throws IOException
     */
    public void createJQueryTheme(Document htmlProfile, File outputDir)
            throws IOException {

        // The CSS file and the images both go under this directory, so it must exist before either
        // is written.
        outputDir.mkdirs();

        File cssFile = new File(outputDir, "jquery-ui-1.8.16.custom.css");

        // The CSS must be produced first, because the set of images to create is read from the CSS
        // text itself.
        String css = createCSS(htmlProfile, cssFile);

        Set<String> images = findImages(css);

        imageFactory.createImages(images, outputDir);
    }

    /**
     * Creates a CSS file.
     *
     * @param htmlProfile the profile to use for transforming the file
     * @param css the file to write the CSS to
     *
     * @return the final CSS as a string
     *
     * @throws IOException
     */
    public String createCSS(Document htmlProfile, File css)
            throws IOException {
        OutputStream output = new BufferedOutputStream(new FileOutputStream(css));
        try {
            // The stream is closed even when the transform fails.
            return createCSS(htmlProfile, output);
        } finally {
            output.close();
        }
    }

    /**
     * Creates a CSS file.
     *
     * @param htmlProfile the profile to use for transforming the file
     * @param css the stream to write the CSS to
     *
     * @return the final CSS as a string
     *
     * @throws IOException
     */
    public String createCSS(Document htmlProfile, OutputStream css)
            throws IOException {

        String stylesheet = "/resources/meta-xslt/jquery-ui-1.8.16.custom.css.xsl";

        try {

            // Transforms into memory so the same bytes can be both copied to the caller's stream
            // and returned as a string, which findImages then reads.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            transform(htmlProfile, stylesheet, out, null);
            FileUtil.copy(new ByteArrayInputStream(out.toByteArray()), css);
            // Decodes as UTF-8, so the stylesheet's output must be UTF-8 for the returned string
            // to match the written bytes.
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception ex) {
            // Every failure, including I/O errors from the copy, reaches the caller as a
            // RuntimeException.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Finds all URLs in the theme CSS file.
     * @param css the CSS to search
     * @return the URLs as a set of strings
     */
    private Set<String> findImages(String css) {

        // A set, so an image referenced several times in the CSS is created only once.
        Set<String> map = new HashSet<String>();

        // Optional quotes are dropped from the captured path. For example,
        // url("images/ui-icons_222222_256x240.png") yields images/ui-icons_222222_256x240.png.
        Pattern p = Pattern.compile("url\\(['\\\"]?(.*?)['\\\"]?\\)");
        Matcher m = p.matcher(css);

        while (m.find()) {
            map.add(m.group(1));
        }

        return map;
    }

    private void transform(
            Document htmlProfile,
            String stylesheet,
            OutputStream output,
            Map<String, String> parameters)
            throws IOException, SAXException, TransformerException,
                ParserConfigurationException {

        if (htmlProfile == null) {
            throw new IllegalArgumentException("the profile can not be null");
        }

        InputStream stylesheetInputStream = getClass().getResourceAsStream(stylesheet);

        if (stylesheetInputStream == null) {
            throw new IllegalArgumentException("Could not find resource '" + stylesheet + "'");
        }

        Source xsltSource = new StreamSource(stylesheetInputStream);

        TransformerFactory transformFactory = TransformerFactory.newInstance();
        Transformer transf;
        try {
            transf = transformFactory.newTransformer(xsltSource);
        } finally {
            stylesheetInputStream.close();
        }

        SAXParserFactory saxFactory = SAXParserFactory.newInstance();

        saxFactory.setNamespaceAware(true);
        saxFactory.setXIncludeAware(true);

        Source xmlSource = new DOMSource(htmlProfile);

        // A null map means no stylesheet parameters.
        if (parameters != null) {
            for (String attr: parameters.keySet()) {
                transf.setParameter(attr, parameters.get(attr));
            }
        }

        transf.transform(xmlSource, new StreamResult(output));
    }
}
