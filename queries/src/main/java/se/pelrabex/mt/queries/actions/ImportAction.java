/*
 * Turns files from disk into documents of one document source. getCompatible offers the action
 * only for document source queries that name their own sources, and only if one of them has the ID
 * mt.documents and a creator. performAction lets the user pick several files and folders and
 * flattens the folders with collect. A worker then makes one document per file with importFile and
 * saves them all at once through save. On success the support is told that the whole result
 * changed.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.Component;
import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Imports files as documents of the repository's document source: each chosen file, or each file
 * in a chosen folder, becomes a document titled by its name and linking to it. Internet shortcut
 * files link to their address instead.
 */
public class ImportAction extends AbstractQueryAction<Object> {

    /**
     * ID of the one source this action imports into.
     */
    private static final String MT_DOCUMENTS = "mt.documents";

    /**
     * Found by getCompatible, which accepts it only when its creator is present.
     */
    private final DocumentSource source;

    public static List<ImportAction> getCompatible(MTStore store, Shell shell, MTQueryActionProvider.Support support,
            List values) {
        List<ImportAction> result = new ArrayList<>();
        getResultType(support.getQuery()).ifPresent(type -> {
            if (type == QueryBuilderFactory.QueryType.DOCUMENT_SOURCES && support.getQuery().getState().isWithDocumentSources()) {
                support.getQuery().getState().getDocumentSources().stream()
                        .filter(s -> MT_DOCUMENTS.equals(s.getID()) && s.getCreator().isPresent())
                        .findFirst()
                        .ifPresent(s -> result.add(new ImportAction(shell, support, values, s)));
            }
        });
        return result;
    }

    private ImportAction(Shell shell, MTQueryActionProvider.Support support, List<Object> values, DocumentSource source) {
        super(shell, Babel.getInstance().getString("ImportAction.title"),
                new HiDpiIcon(URLS.createURL("icon:t24/box_into.png")), support, values);
        this.source = source;
    }

    @Override
    public Optional<String> getToolTip() {
        return Optional.of(Babel.getInstance().getString("ImportAction.description"));
    }

    @Override
    public boolean isEnabled() {
        // Always enabled; importing needs no selection.
        return true;
    }

    @Override
    public void performAction(Component invoker, Point p, MTRemoteChangeHandler errorHandler) {
        JFileChooser chooser = new JFileChooser();
        chooser.setMultiSelectionEnabled(true);
        // Folders can be picked next to files, so their contents are imported too.
        chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        chooser.setDialogTitle(Babel.getInstance().getString("ImportAction.title"));
        if (chooser.showOpenDialog(invoker) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        List<File> files = new ArrayList<>();
        for (File f : chooser.getSelectedFiles()) {
            collect(f, files);
        }
        // Picking only empty folders leaves nothing to import, and no worker is started.
        if (files.isEmpty()) {
            return;
        }
        new SwingWorker<List<Document>, Void>() {
            @Override
            protected List<Document> doInBackground() throws Exception {
                DocumentSource.Creator creator = source.getCreator().get();
                List<Document> documents = new ArrayList<>();
                for (File file : files) {
                    // Each file gets a fresh document from the creator, which importFile then
                    // fills in.
                    documents.add(importFile(creator.create(), file));
                }
                // All documents are saved in one call after every file is handled, so a failure
                // while filling any document means none are saved.
                save(creator, documents);
                return documents;
            }

            @Override
            protected void done() {
                try {
                    get();
                    getSupport().resultUpdated();
                } catch (Exception ex) {
                    errorHandler.unknownError(ex);
                }
            }
        }.execute();
    }

    private void save(DocumentSource.Creator creator, Collection<Document> documents) {
        // The source's saver, when it has one, takes precedence over the creator's own save.
        if (source.getSaver().isPresent()) {
            source.getSaver().get().save(documents);
        } else {
            creator.save(documents);
        }
    }

    /**
     * Folders are expanded to the files they hold, at any depth.
     */
    private static void collect(File file, List<File> files) {
        // listFiles gives null for a folder that can't be read, and such a folder adds nothing.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    collect(child, files);
                }
            }
        } else {
            files.add(file);
        }
    }

    private Document importFile(Document doc, File file) throws IOException {
        String title = file.getName();
        // Only the last extension is cut, and a leading dot counts as none: "report.v2.pdf" gives
        // "report.v2", while ".profile" stays ".profile".
        int idx = title.lastIndexOf('.');
        if (idx > 0) {
            title = title.substring(0, idx);
        }
        // The title is set only if the source defines mt.title as a text type.
        MetaDataType<?> titleType = source.getMetaDataType("mt.title");
        if (titleType instanceof MetaDataType.TextMetaDataType) {
            doc = doc.setMetaData(new MetaData.TextValue((MetaDataType.TextMetaDataType) titleType, title));
        }
        // The link is set only if the source defines mt.link as a URL type.
        MetaDataType<?> linkType = source.getMetaDataType("mt.link");
        if (linkType instanceof MetaDataType.UrlMetaDataType) {
            String link = getLink(file);
            // The link replaces the data of the link value the new document already holds; without
            // such a value, the document gets no link.
            Optional<MetaData.UrlValue> value = doc.getMetaData((MetaDataType.UrlMetaDataType) linkType);
            if (value.isPresent()) {
                doc = doc.setMetaData(value.get().setData(link));
            }
        }
        return doc;
    }

    /**
     * Shortcut files give the address after "URL="; other files their own file URL with three
     * slashes after the scheme.
     */
    private static String getLink(File file) {
        // Lower-cased, so "Site.URL" also counts as a shortcut file.
        String name = file.getName().toLowerCase();
        if (name.endsWith(".url") || name.endsWith(".website")) {
            try {
                // Any line starting exactly with "URL=" may be used, minus those four characters,
                // so "URL=abc" gives "abc"; a file without such a line gives an empty link.
                return Files.readAllLines(file.toPath()).stream()
                        .filter(l -> l.startsWith("URL="))
                        .findAny()
                        .map(l -> l.substring(4))
                        .orElse("");
            } catch (IOException ex) {
                // An unreadable shortcut is logged and gives an empty link instead of failing the
                // import.
                Logger.getLogger(ImportAction.class.getName()).log(Level.WARNING, "", ex);
                return "";
            }
        }
        String url = file.toURI().toString();
        if (url.startsWith("file:/") && url.length() > 6 && url.charAt(6) != '/') {
            return "file:///" + url.substring(6);
        }
        return url;
    }
}
