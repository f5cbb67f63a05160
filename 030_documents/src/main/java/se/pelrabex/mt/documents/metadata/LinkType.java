/*
 * Provides the link field of a document: it reads the link from the document's content unless the
 * content source is "MANAGED", and writes it back with a content source of "FILE" or "URL". It
 * also describes the input widget for the field. The widget's URL prefixes come from the
 * document-root variables in documentRoots, which init fills from the repository and the docRoot
 * callbacks keep current. A validator warns when other documents in the current repository and
 * language have the same content. Two connections derive the icon from the link's file ending and
 * set the copy-on-publish flag from a "file:" start.
 */
package se.pelrabex.mt.documents.metadata;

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
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.mt.documents.MTDocumentSource;

public class LinkType extends AbstractMetaDataType<MetaData.UrlValue> implements MetaDataType.UrlMetaDataType {

    public static final String ID = "mt.link";

    private static final ResourceBundle langBundle = ResourceBundle.getBundle("/DocumentStrings");

    /**
     * Document-root variables, in title order after init. The list is synchronized because init
     * may fill it on the executor thread while the docRoot callbacks change it and
     * getInputDescriptor copies it. docRootAdded appends at the end, so roots added later break
     * the title order.
     */
    private final List<MTVariable> documentRoots = Collections.synchronizedList(new ArrayList<>());
    /**
     * A single worker thread, so the lookups from repeated init calls run one after another in the
     * order they were submitted.
     */
    private final ExecutorService exec = Executors.newSingleThreadScheduledExecutor();
    /**
     * MTMetaData passes the same instances it registers, so a change of link rewrites the icon and
     * copy-on-publish values of those registered fields.
     */
    private final IconType connectedIconType;
    private final CopyOnPublishType connectedCopyOnPublishType;

    public LinkType(MTDocumentSource documentSource, final IconType connectedIconType, CopyOnPublishType connectedCopyOnPublishType) {
        super(documentSource, MetaData.UrlValue.class, langBundle.getString("Link.title"));
        this.connectedIconType = connectedIconType;
        this.connectedCopyOnPublishType = connectedCopyOnPublishType;
    }
    @Override
    public String getID() {
        return ID;
    }

    @Override
    public void init() {
        // The lookup replaces the list's contents, so a repeated init does not list roots twice.
        // When init runs on the event dispatch thread, the list keeps its earlier roots (none at
        // first) until the background task finishes, and prefixes built in that gap miss the rest.
        Runnable r = () -> {
            // Finds every variable named mtDocumentRoot and sorts them by title with plain String
            // order. For example, titles "Shared" and "Archive" come out as "Archive", "Shared".
            List<MTVariable> roots = getStore().getCurrentRepository().findVariables("mtDocumentRoot")
                    .stream()
                    .sorted(Comparator.comparing(MTVariable::getTitle))
                    .collect(Collectors.toList());
            // Clear and addAll run under one lock, so a copy taken by getInputDescriptor never
            // sees the list half replaced.
            synchronized (documentRoots) {
                documentRoots.clear();
                documentRoots.addAll(roots);
            }
        };
        // keep the store lookup off the event dispatch thread
        if (SwingUtilities.isEventDispatchThread(  )) {
            exec.submit(r);
        }
        else r.run();
    }

    public MetaDataType.ColumnType getColumnType() {
        return MetaDataType.ColumnType.LINK;
    }

    public Optional<InputDescriptor.UrlDescriptor> getInputDescriptor() {
        // A new descriptor is built on each call. The prefixes are a snapshot of documentRoots
        // taken at that moment. Each root's key is shown as "${key}" standing for the variable's
        // value; for example, key docs with value file:/srv/docs gives the prefix ${docs}.
        return Optional.of(InputDescriptor.url(this)
                .setSupportedSchemas(Arrays.asList("http", "file", "mailto", "https"))
                .validator((data, document) -> {
                    // Any other document whose content equals this URL triggers a warning rather
                    // than an error. The HTML message lists at most five titles, separated by
                    // <br>.
                    String url = data.getData();
                    List<MTDocumentHeader> others = findURLDuplicates(url, document);
                    if (others.isEmpty()) return ValidationResult.success();
                    else return ValidationResult.warning(others.stream()
                            .limit(5)
                            .map(doc -> doc.getTitle())
                            .collect(Collectors.joining("<br>", "<html>"+langBundle.getString("Link.duplicateWarning")+" <br>", "</html>")));
                })
                .setSupportedSchemas(Arrays.asList("http", "file", "mailto", "https"))
                .setPrefixes(
                        new ArrayList<>(documentRoots).stream()
                                .map(root -> new InputDescriptor.UrlPrefix("${" + root.getKey() + "}", root.getValue(), root.getTitle()))
                                .collect(Collectors.toList())
                )
                .connectTo(connectedIconType, (linkData, iconData) -> {
                    // The file ending is checked case-sensitively, so "report.DOCX" matches no
                    // branch and keeps the current icon. If building the icon URL throws, the
                    // exception is only logged and the current iconData is returned unchanged.
                    String url = linkData.getData();
                    if (url.endsWith(".docx") || url.endsWith(".doc")) {
                        try {
                            return new MetaData.ImageValue(iconData.getType(),
                                    new URL("icon:16/docx.png"));
                        } catch (MalformedURLException e) {
                            Logger.getLogger(getClass().getName()).log(Level.INFO, "", e);
                        }
                    }
                    else if (url.endsWith(".pdf")) {
                        try {
                            return new MetaData.ImageValue(iconData.getType(),
                                    new URL("icon:16/pdf.png"));
                        } catch (MalformedURLException e) {
                            Logger.getLogger(getClass().getName()).log(Level.INFO, "", e);
                        }
                    }
                    else if (url.endsWith(".xlsx") || url.endsWith(".xls")) {
                        try {
                            return new MetaData.ImageValue(iconData.getType(),
                                    new URL("icon:16/xlsx.png"));
                        } catch (MalformedURLException e) {
                            Logger.getLogger(getClass().getName()).log(Level.INFO, "", e);
                        }
                    }
                    else if (url.endsWith(".pptx") || url.endsWith(".ppt")) {
                        try {
                            return new MetaData.ImageValue(iconData.getType(),
                                    new URL("icon:16/pptx.png"));
                        } catch (MalformedURLException e) {
                            Logger.getLogger(getClass().getName()).log(Level.INFO, "", e);
                        }
                    }
                    return iconData;
                })
                .connectTo(connectedCopyOnPublishType, (linkData, copyOnPublishData) -> {
                    // Copy-on-publish is true only for links starting with lower-case "file:". So
                    // "FILE:/x" gives false here, while getDocumentSourceSchema would still mark
                    // it FILE.
                    String url = linkData.getData();
                    if (url.startsWith("file:")) {
                        return new MetaData.BooleanValue(copyOnPublishData.getType(), Boolean.TRUE);
                    }
                    else {
                        return new MetaData.BooleanValue(copyOnPublishData.getType(), Boolean.FALSE);
                    }
                })
                .build());
    }

    @Override
    public MetaData.UrlValue extract(MTDocument source) {
        // A managed document holds its own content rather than a link, so no link value is
        // produced. MTMetaData.createFromSource drops the null.
        if (source.getContentSource().equals("MANAGED")) {
            return null;
        }
        return new MetaData.UrlValue(this, source.getContent());
    }

    @Override
    public void store(MTDocument source, MetaData.UrlValue data) {
        // When the value has both a prefix and a relative path, the prefix key is stored in front
        // of the path; for example, key ${docs} with path /a.pdf stores "${docs}/a.pdf". Otherwise
        // the full URL text is stored.
        String toSave = data.getPrefix()
                .flatMap(pref -> data.getRelativePath().map(rel -> pref.getKey()+rel))
                .orElse(data.getData());
        // The content source is decided from the full URL, not from the prefixed text in toSave.
        source.setContentSource(getDocumentSourceSchema(data));
        source.setContent(toSave);
    }

    private String getDocumentSourceSchema(MetaData.UrlValue data) {
        String schema = "URL";
        // The check ignores case, so "FILE:/x" and "file:/x" both give FILE. Every other scheme,
        // including https and mailto, gives URL.
        final String lowerCase = data.getData().toLowerCase();
        if (lowerCase.startsWith("file:"))
            schema = "FILE";
        return schema;
    }

    public void docRootAdded(MTVariable docRoot) {
        documentRoots.add(docRoot);
    }

    public void docRootRemoved(MTVariable docRoot) {
        // Removal finds the element with MTVariable equality, so the argument need not be the same
        // object that is in the list.
        documentRoots.remove(docRoot);
    }

    public void docRootUpdated(MTVariable docRoot) {
        synchronized (documentRoots) {
            // The updated root keeps its old position: the equal old element is removed and the
            // new instance is inserted at the same index. A root not yet in the list is appended.
            // The lock keeps other changes from landing between the remove and the add.
            int index = documentRoots.indexOf(docRoot);
            documentRoots.remove(docRoot);
            if (index != -1) documentRoots.add(index, docRoot);
            else documentRoots.add(docRoot);
        }
    }

    @Override
    public MetaData.UrlValue getDefaultValue(Document doc) {
        // An empty link, so a new document starts without a URL.
        return new MetaData.UrlValue(this, "");
    }

    private List<MTDocumentHeader> findURLDuplicates(String content, Document document) {
        // Expects the document to carry mt.uuid metadata; Optional.get throws
        // NoSuchElementException if it is missing. The store query stops at 5 results before the
        // current document is filtered out, so it returns at most 5 others, or 4 if the current
        // document was among them.
        Object uuid = document.getMetaData("mt.uuid").get().getData();
        MTStore store = getStore();
        return store.getDocumentStore()
                .findDocumentsWithContent(store.getCurrentRepository(), store.getCurrentLanguage(), content, 5).stream()
                .filter(doc -> !doc.getUUID().equals(uuid))
                .collect(Collectors.toList());
    }
}
