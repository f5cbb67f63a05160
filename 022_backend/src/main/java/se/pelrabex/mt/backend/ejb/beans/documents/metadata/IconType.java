/*
 * Turns a document's icon reference into an image URL for 16-pixel display, with ID "mt.icon".
 * extract fills in a default for a missing icon and rewrites the size segment to 16 through
 * resizeIcon. It then builds the URL with a dedicated handler for the icon: scheme. If that fails,
 * it logs the problem and falls back to the default icon, and as a last resort to a fixed
 * placeholder URL, so a failed URL build does not escape the method.
 */
package se.pelrabex.mt.backend.ejb.beans.documents.metadata;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.pelrabex.extensions.documents.InputDescriptor;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.mt.backend.ejb.beans.documents.MTDocumentSource;
import se.pelrabex.mt.backend.web.db.entities.ExternalDocEntity;
import se.pelrabex.mt.tools.URLS;

public class IconType extends AbstractMetaDataType<MetaData.ImageValue> implements MetaDataType.ImageMetaDataType {

    private static final Logger LOG = Logger.getLogger(IconType.class.getName());

    private static final ResourceBundle langBundle = ResourceBundle.getBundle("DocumentStrings");

    /**
     * Matches icon references with a t-size folder, such as "icon:t32/x.png". Group 2 is the size
     * part that resizeIcon replaces. PATTERN_O does the same for o-size folders.
     */
    private static final Pattern PATTERN_T = Pattern.compile("(icon:)(t\\d\\d)(/.*)");

    private static final Pattern PATTERN_O = Pattern.compile("(icon:)(o\\d\\d)(/.*)");

    public IconType(MTDocumentSource documentSource) {
        super(documentSource, MetaData.ImageValue.class, langBundle.getString("Icon.title"));
    }

    @Override
    public String getID() {
        return "mt.icon";
    }

    @Override
    public ColumnType getColumnType() {
        return ColumnType.TITLE;
    }

    public Optional<InputDescriptor.ImageDescriptor> getInputDescriptor() {
        return Optional.of(InputDescriptor.image(this)
                .imageSize(16)
                .build());
    }

    @Override
    public MetaData.ImageValue extract(ExternalDocEntity source) {
        URL url;
        try {
            // A null icon falls back to the empty-document icon.
            String ico = source.getIcon() != null ? source.getIcon() : "icon:t16/document_empty.png";
            // The handler is passed explicitly because the JDK has no built-in handler for the
            // icon: scheme.
            url = URL.of(new URI(resizeIcon(ico, 16)), new MtIconUrlHandler());
        } catch (URISyntaxException | MalformedURLException ex) {
            Long id = source != null ? source.getId() : null;
            String ico = source != null ? source.getIcon() : null;
            LOG.warning("Failed to create icon for document link (ExternalDocEntity id=" + id + ") where icon=" + ico);
            try {
                url = URL.of(new URI("icon:t16/document_empty.png"), new MtIconUrlHandler());

            } catch (URISyntaxException | MalformedURLException ex2) {
                LOG.log(Level.SEVERE, "Failed to create fallback icon", ex2);
                url = URLS.createURL("http://no-icon-found.png");
            }
        }
        return new MetaData.ImageValue(this, url);
    }

    @Override
    public void store(ExternalDocEntity source, MetaData.ImageValue data) {
        throw new RuntimeException("Not yet implemented");
    }

    /**
     * Replaces the two-digit size folder with the requested size and keeps the t or o prefix. With
     * size 16, "icon:t32/doc.png" becomes "icon:t16/doc.png" and "icon:o24/x.png" becomes
     * "icon:o16/x.png". A reference matching neither pattern, such as "icon:doc.png", is returned
     * unchanged. Because matches() is used, the whole string must fit a pattern.
     */
    private static String resizeIcon(String url, int size) {
        if (url == null) {
            throw new IllegalArgumentException("argument 'url' cannot be null in resizeIcon()");
        } else {
            Matcher matcherT = PATTERN_T.matcher(url);
            String resultURL;
            if (matcherT.matches()) {
                resultURL = matcherT.replaceFirst("$1t" + size + "$3");
            } else {
                Matcher matcherO = PATTERN_O.matcher(url);
                if (matcherO.matches()) {
                    resultURL = matcherO.replaceFirst("$1o" + size + "$3");
                } else {
                    resultURL = url;
                }
            }
            return resultURL;
        }
    }

}
