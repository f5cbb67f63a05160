/*
 * Supplies the link (URL) meta data of a document: it reads the link text from an external
 * document that is not managed, describes how a link is entered (accepted schemas, document-root
 * prefixes and a duplicate check), and derives an icon and a copy-on-publish flag from the link.
 * The document roots are loaded and sorted in init, off the Swing event thread when init is called
 * from it. The docRoot callbacks then keep that shared list current. Each getInputDescriptor call
 * turns a copy of the list into prefixes. dispose shuts down the single-thread executor used for
 * the background load.
 */
package se.pelrabex.mt.backend.ejb.beans.documents.metadata;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.InputDescriptor;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.extensions.documents.ValidationResult;
import se.pelrabex.mt.backend.ejb.beans.documents.MTDocumentSource;
import se.pelrabex.mt.backend.web.db.InternalDocumentSource;
import se.pelrabex.mt.backend.web.db.entities.ExternalDocEntity;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.VariableEntity;

public class LinkType extends AbstractMetaDataType<MetaData.UrlValue>
        implements MetaDataType.UrlMetaDataType {

    /**
     * The id of this meta data type.
     */
    public static final String ID = "mt.link";

    /**
     * Used only to log URL errors while an icon is derived from a link.
     */
    private static final Logger LOG = Logger.getLogger(LinkType.class.getName());

    private static final ResourceBundle langBundle = ResourceBundle.getBundle("DocumentStrings");

    /**
     * Shared by the loader task, the docRoot callbacks and getInputDescriptor. The synchronized
     * wrapper guards single calls only, so the steps that must stay together (clear plus addAll,
     * indexOf plus remove plus add) also hold the list's monitor.
     */
    private final List<VariableEntity> documentRoots = Collections.synchronizedList(new ArrayList<>());

    /**
     * Runs root loads submitted from the event dispatch thread one at a time, in the order they
     * were submitted.
     */
    private final ExecutorService exec = Executors.newSingleThreadScheduledExecutor();

    private final IconType connectedIconType;

    private final CopyOnPublishType connectedCopyOnPublishType;

    /**
     * Its id picks the root titles used for sorting and prefix labels; the entity itself picks
     * document titles and the XML link data.
     */
    private final LanguageEntity language;

    /**
     * Creates a new link type.
     *
     * @param documentSource the document source for this meta data type.
     * @param connectedIconType the icon type that is connected.
     * @param connectedCopyOnPublishType the copy-on-publish type that is
     * connected.
     * @param language the language to use for texts.
     */
    public LinkType(final MTDocumentSource documentSource, final IconType connectedIconType,
            final CopyOnPublishType connectedCopyOnPublishType, final LanguageEntity language) {
        super(documentSource, MetaData.UrlValue.class, langBundle.getString("Link.title"));
        this.connectedIconType = connectedIconType;
        this.connectedCopyOnPublishType = connectedCopyOnPublishType;
        this.language = language;
    }

    @Override
    public String getID() {
        return ID;
    }

    @Override
    public void init() {
        // The loading replaces the list's contents so that calling init again does not add the
        // same roots twice.
        final Runnable r = () -> {
            // Fetching and sorting happen before the lock is taken, so the lock is held only while
            // the contents are swapped.
            final List<VariableEntity> roots = getDocumentSource().getDocumentRoots().stream().
                    sorted(Comparator.comparing((final VariableEntity root)
                            -> root.getTitle(language.getId()))).
                    collect(Collectors.toList());
            // Holding the monitor keeps other threads from seeing the list empty between clear and
            // addAll.
            synchronized (documentRoots) {
                documentRoots.clear();
                documentRoots.addAll(roots);
            }
        };
        // On the event dispatch thread the load is queued and init returns at once, so the
        // prefixes can be missing or stale until the task finishes. On any other thread the load
        // runs on the caller.
        if (SwingUtilities.isEventDispatchThread()) {
            exec.submit(r);
        } else {
            r.run();
        }
    }

    @Override
    public void dispose() {
        // Lets an already queued load finish but accepts no new tasks, so a later init from the
        // event dispatch thread would be rejected by the executor.
        exec.shutdown();
    }

    @Override
    public MetaDataType.ColumnType getColumnType() {
        return MetaDataType.ColumnType.LINK;
    }

    /**
     * Built anew on each call, so the prefixes reflect the roots held at that moment.
     */
    public Optional<InputDescriptor.UrlDescriptor> getInputDescriptor() {
        return Optional.of(
                InputDescriptor.url(this).
                setSupportedSchemas(Arrays.asList("http", "file", "mailto", "https")).
                validator((data, document)
                        -> {
                    final MetaData.UrlValue metaData = data;
                    final String url = metaData.getData();
                    // A duplicate yields a warning, not an error, so the link can still be kept.
                    final List<ExternalDocEntity> others = findURLDuplicates(url, document);
                    if (others.isEmpty()) {
                        return ValidationResult.success();
                    } else {
                        // At most five duplicate titles are shown, joined with line breaks inside
                        // HTML. For example, duplicates A and B give "<html>" + message + "
                        // <br>A<br>B</html>".
                        return ValidationResult.warning(others.stream().limit(5).map(
                                doc -> doc.getTitle(language)).
                                collect(Collectors.joining("<br>",
                                        "<html>" + langBundle.getString("Link.duplicateWarning")
                                        + " <br>",
                                        "</html>")));
                    }
                }).
                setSupportedSchemas(Arrays.asList("http", "file", "mailto", "https")).
                setPrefixes(new ArrayList<>(documentRoots).stream().
                        map(root -> new InputDescriptor.UrlPrefix("${" + root.getKey() + "}",
                        root.getValue(), root.getTitle(language.getId()))).
                        collect(Collectors.toList())).
                connectTo(connectedIconType, (linkData, iconData) -> {
                    final String url = linkData.getData();
                    if (url.endsWith(".docx") || url.endsWith(".doc")) {
                        try {
                            return new MetaData.ImageValue(
                                    iconData.getType(),
                                    new URL("icon:16/docx.png"));
                        } catch (MalformedURLException e) {
                            // If the URL cannot be built, the error is logged and the current icon
                            // is kept.
                            LOG.log(Level.INFO, "", e);
                            return iconData;
                        }
                    } else if (url.endsWith(".pdf")) {
                        try {
                            return new MetaData.ImageValue(
                                    iconData.getType(),
                                    new URL("icon:16/pdf.png"));
                        } catch (MalformedURLException e) {
                            LOG.log(Level.INFO, "", e);
                            return iconData;
                        }
                    } else if (url.endsWith(".xlsx") || url.endsWith(".xls")) {
                        try {
                            return new MetaData.ImageValue(
                                    iconData.getType(),
                                    new URL("icon:16/xlsx.png"));
                        } catch (MalformedURLException e) {
                            LOG.log(Level.INFO, "", e);
                            return iconData;
                        }
                    } else if (url.endsWith(".pptx") || url.endsWith(".ppt")) {
                        try {
                            return new MetaData.ImageValue(
                                    iconData.getType(),
                                    new URL("icon:16/pptx.png"));
                        } catch (MalformedURLException e) {
                            LOG.log(Level.INFO, "", e);
                            return iconData;
                        }
                    }
                    // Any other ending leaves the icon value unchanged.
                    return iconData;
                }).connectTo(connectedCopyOnPublishType, (linkData, copyOnPublishData) -> {
            final String url = linkData.getData();
            if (url.startsWith("file:")) {
                return new MetaData.BooleanValue(
                        copyOnPublishData.getType(),
                        Boolean.TRUE);
            }
            return new MetaData.BooleanValue(
                    copyOnPublishData.getType(),
                    Boolean.FALSE);
        }).
                build());
    }

    @Override
    public MetaData.UrlValue extract(final ExternalDocEntity source) {
        // Managed documents get no link. The null result is dropped by
        // MTMetaData.createFromSource.
        if (source.getDocumentSource().equals(InternalDocumentSource.MANAGED)) {
            return null;
        }
        return new MetaData.UrlValue(this, source.getXMLData(language));
    }

    @Override
    public void store(final ExternalDocEntity source, final MetaData.UrlValue data) {
        throw new RuntimeException("Not yet implemented"); //TODO
    }

    /**
     * Returns "FILE" for links starting with "file:" in any case, otherwise "URL". For example
     * "File:/a" gives "FILE".
     */
    private String getDocumentSourceSchema(final MetaData.UrlValue data) {
        String schema = "URL";
        if (data.getData().toLowerCase().startsWith("file:")) {
            schema = "FILE";
        }
        return schema;
    }

    /**
     * Appends at the end, so a new root stays out of title order until the next init.
     */
    public void docRootAdded(final VariableEntity docRoot) {
        documentRoots.add(docRoot);
    }

    /**
     * Matches by VariableEntity equality; nothing happens if the root is not held.
     */
    public void docRootRemoved(final VariableEntity docRoot) {
        documentRoots.remove(docRoot);
    }

    /**
     * Replaces an equal root in its old position, or appends an unknown one. With [A, B, C] and an
     * updated B, index is 1, B is removed and the new B is inserted at 1. The monitor keeps the
     * index valid across the three calls.
     */
    public void docRootUpdated(final VariableEntity docRoot) {
        synchronized (documentRoots) {
            final int index = documentRoots.indexOf(docRoot);
            documentRoots.remove(docRoot);
            if (index != -1) {
                documentRoots.add(index, docRoot);
            } else {
                documentRoots.add(docRoot);
            }
        }
    }

    @Override
    public MetaData.UrlValue getDefaultValue(final Document doc) {
        // A new document starts with an empty link.
        return new MetaData.UrlValue(this, "");
    }

    private List<ExternalDocEntity> findURLDuplicates(final String content,
            final Document document) {
        throw new RuntimeException("Not yet implemented"); //TODO
    }

}
