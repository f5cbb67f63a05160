/*
 * Scans a list of documents for links that cannot be parsed or opened, shows each problem as an
 * editable row, and writes edited links back to their documents on save. The host first supplies
 * two callbacks through the setters, then calls scanDocuments; ScanWorker substitutes repository
 * variables, checks each link off the event thread and collects UpdateEntry records, which its
 * done method turns into DocumentLinkItem rows. Editing a row's text writes straight into that
 * row's UpdateEntry and flags it, and save starts UpdateWorker, which stores only flagged entries
 * whose text really changed. cancel sets a volatile flag that the scan loop polls between
 * documents.
 */
package se.pelrabex.mt.documents.actions;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingWorker;
import javax.swing.ViewportLayout;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.store.MTVariableSubstitution;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * The layout has a progress area on top and a vertically scrolling list of problem rows below it.
 */
public class CheckLinksPanel extends JPanel
{

    /**
     * Every visible string comes from this bundle, including error labels, tooltips and dialog
     * titles.
     */
    private static final ResourceBundle langBundle = ResourceBundle.getBundle("/DocumentStrings");

    private final MTStore store;

    /**
     * Set only by a scan that finishes without being aborted; it decides both isInputValid and
     * whether cancel still has any effect.
     */
    private boolean scanCompleted = false;

    /**
     * Volatile because cancel writes it on the event thread while the scan loop reads it on the
     * worker thread; done also checks it so an aborted scan builds no rows.
     */
    private volatile boolean aborted = false;

    /**
     * Filled by ScanWorker from the repository variables named mtDocumentRoot; rootExists reads
     * it, so rows may only be built after a scan has loaded it.
     */
    private Collection<MTVariable> documentRoots;

    private ScrollablePanel documentsPanel = new ScrollablePanel();

    private JScrollPane scrollPane = new JScrollPane(documentsPanel);

    /**
     * Rows in the order they were added; getEntriesForUpdate walks this list to decide what to
     * save.
     */
    private List<DocumentLinkItem> items = new ArrayList<>();

    /**
     * Maps a document to an optional query action for its root button; the row casts the action to
     * DocumentRootAction.
     */
    private Function<Document, Optional<MTQueryActionProvider.QueryAction>> docRootAction;

    /**
     * Host callback; rows call it with false each time they open a popup or start a link request.
     */
    private Function<Boolean, Void> setPopupHideable;

    /**
     * Host callback; called with false when a scan starts and with true once the scan has
     * completed.
     */
    private Function<Boolean, Void> setConfirmButtonEnabled;

    /**
     * The input list: the scan source, and also where findDocument looks up a row's Document by
     * ID.
     */
    private List<Document> documents;

    /**
     * Produces the problem entries and publishes progress as whole percentages.
     */
    private class ScanWorker extends SwingWorker<List<UpdateEntry>, Integer>
    {

        private final List<Document> documents;

        // check for Windows/UNC - style file name
        private final Pattern filePattern = Pattern.compile("^((\\w:)|(\\\\\\\\)|(/)).*");

        /**
         * Runs on the thread that calls scanDocuments, so the confirm callback must already be set
         * and the confirm button stays disabled until done re-enables it.
         */
        public ScanWorker(List<Document> documents)
        {
            this.documents = documents;
            setConfirmButtonEnabled.apply(false);
        }

        @Override
        protected List<UpdateEntry> doInBackground() throws Exception {
            List<UpdateEntry> result = new ArrayList<>();
            // Language and substitution are fixed once per scan, so every document is checked with
            // the same settings.
            MTLanguage language = store.getCurrentLanguage();

            MTVariableSubstitution subst = store.getCurrentRepository().createVariableSubstitution();
            documentRoots = store.getCurrentRepository().findVariables("mtDocumentRoot");

            int count = 0;
            // Each Document is unwrapped to its MTDocument through AbstractDocumentAction.source
            // before it is checked.
            for(MTDocument document: documents.stream()
                    .map(AbstractDocumentAction::source)
                    .toList()) {
                // Returning null is harmless, because done tests the aborted flag before it calls
                // get.
                if(aborted)
                    return null;
                checkDocument(document, language, subst, result);
                // The float cast avoids integer division, and the post-increment makes the first
                // value 0; with 4 documents the values are 0, 25, 50 and 75, and done sets the
                // final 100.
                publish((int)((float)(count++) / documents.size() * 100));
            }
            return result;
        }

        @Override
        protected void process(List<Integer> chunks) {
            // Publish calls can be merged, so only the newest percentage in the batch is shown.
            if(!chunks.isEmpty())
                progress.setValue(chunks.get(chunks.size() - 1));
        }

        /**
         * Runs on the event thread. A failure in the background work comes out of get wrapped in
         * ExecutionException and is rethrown here as a RuntimeException.
         */
        @Override
        protected void done() {
            try {
                if(aborted) {
                    return;
                }
               List<UpdateEntry> data = get();
               addDocuments(data);

                setConfirmButtonEnabled.apply(true);
                scanCompleted = true;

                progress.setValue(100);
                lblProgress.setText(langBundle.getString("CheckLinksDialog.scanCompleted"));

                lblLinksWorking.setText(langBundle.getString("LabelLinksWorking"));
                // The "links working" text is shown only when the scan found no problems.
                lblLinksWorking.setVisible(data.isEmpty());
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }

        /**
         * Adds an entry to result only when a problem is found; links that open, and documents
         * whose content source is MANAGED, produce nothing.
         */
        private void checkDocument(MTDocument document, MTLanguage language, MTVariableSubstitution subst, List<UpdateEntry> result) {
            if(document.getContentSource().equals("MANAGED")) {
                return;
            }
            String href = document.getContent(language);
            UpdateEntry entry = new UpdateEntry();
            entry.document = document;
            entry.language = language;
            entry.update = false;

            href = subst.substituteVariables(href);
            // True when substitution changed the text, meaning the stored link contains variables;
            // the error branches use this to show the stored form with its placeholders instead of
            // the expanded one.
            boolean hasVariables = !href.equals(document.getContent(language));
            entry.newValue = href;


            String prefix = "file://";
            if(href.length() > prefix.length() && href.startsWith(prefix) && href.charAt(prefix.length()) != '/') {
                entry.newValue = "file:///" + href.substring(prefix.length());
            }

            // Braces and brackets are percent-encoded only in the string being checked, because
            // toURI rejects them; "a{b}" becomes "a%7Bb%7D". The suggested value keeps them as
            // they are.
            href = href.replace("{", "%7B");
            href = href.replace("}", "%7D");
            href = href.replace("[", "%5B");
            href = href.replace("]", "%5D");

            URL url = null;
            try
            {
                // new URL accepts any string with a known protocol, and toURI adds the stricter
                // URI syntax check that raises URISyntaxException on, for example, spaces or
                // backslashes.
                url = new URL(href);
                if (url != null)
                {
                    url.toURI();
                }
            }
            catch (URISyntaxException ex)
            {
                if(hasVariables)
                    href = document.getContent(language);
                entry.newValue = href.replace("\\", "/").replace(" ", "%20");
                entry.errorType = ErrorType.INVALID_URL;
                entry.errorMessage = langBundle.getString("CheckLinksDialog.URISyntaxException");
                Logger.getLogger(getClass().getName()).log(Level.INFO, ex.getMessage(), ex);

                result.add(entry);
                return;
            }
            catch (MalformedURLException ex)
            {
                // Same suggestion rule as for a URI syntax error; only the message key differs.
                if(hasVariables)
                    href = document.getContent(language);
                entry.newValue = href.replace("\\", "/").replace(" ", "%20");
                entry.errorType = ErrorType.INVALID_URL;
                entry.errorMessage = langBundle.getString("CheckLinksDialog.MalformedURLException");
                Logger.getLogger(getClass().getName()).log(Level.INFO, ex.getMessage(), ex);

                result.add(entry);
                return;
            }

            if (url != null)
            {
                try
                {
                    // Opening and at once closing the stream is the reachability test; for HTTP
                    // this sends a full request. UnknownHostException and FileNotFoundException
                    // are IOException subtypes, so the compiler needs them caught before the
                    // general IOException.
                    url.openStream().close();

                }
                catch (UnknownHostException ex)
                {
                    entry.errorType = ErrorType.DOCUMENT_NOT_FOUND;
                    entry.errorMessage = langBundle.getString("CheckLinksDialog.UnknownHostException");
                    Logger.getLogger(getClass().getName()).log(Level.INFO, ex.getMessage(), ex);
                    result.add(entry);
                }
                catch (FileNotFoundException ex)
                {
                    // Raised for a missing local file, and by the JDK HTTP handler when the server
                    // answers 404 or 410.
                    entry.errorType = ErrorType.DOCUMENT_NOT_FOUND;
                    entry.errorMessage = langBundle.getString("CheckLinksDialog.FileNotFoundException");
                    Logger.getLogger(getClass().getName()).log(Level.INFO, ex.getMessage(), ex);
                    result.add(entry);
                }
                catch (IOException ex)
                {
                    entry.errorType = ErrorType.DOCUMENT_NOT_FOUND;
                    entry.errorMessage = langBundle.getString("CheckLinksDialog.IOException");
                    Logger.getLogger(getClass().getName()).log(Level.INFO, ex.getMessage(), ex);
                    result.add(entry);
                }
            }
            else
            {
                if (!hasVariables)
                {
                    Matcher m = filePattern.matcher(href);
                    if (m.find())
                    {
                        try
                        {
                            entry.errorType = ErrorType.INVALID_URL;
                            entry.newValue = "file:///" + href.replace("\\", "/").replace(" ", "%20");
                            result.add(entry);
                        } catch (Exception ex) {
                            entry.errorMessage = ex.getMessage();
                            Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes user-edited links back to their documents and reports progress through the shared
     * progress bar.
     */
    private class UpdateWorker extends SwingWorker<Void, Integer> {

        private List<UpdateEntry> updates;

        public UpdateWorker() {
            // The entries are captured when the worker is created on the calling thread, so edits
            // made after save is called are not included.
            this.updates = getEntriesForUpdate();
        }

        @Override
        protected Void doInBackground() throws Exception {
            for(int i = 0; i < updates.size(); i++) {
                UpdateEntry update = updates.get(i);
                // Each document is saved right after its content is set. If a save throws, the
                // loop stops, documents saved before it stay saved, and done rethrows the error.
                update.document.setContent(update.language, update.newValue);
                update.document.save();
                // Published before the step counts as done, so 3 updates show 0, 33 and 66.
                publish((int)((float)i / updates.size() * 100));
            }
            return null;
        }

        @Override
        protected void done(){
            // get rethrows any background failure, which is then raised on the event thread.
            try {
                get();
            } catch (InterruptedException | ExecutionException ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        protected void process(List<Integer> chunks) {
            if(!chunks.isEmpty())
                progress.setValue(chunks.get(chunks.size() - 1));
        }

    }

    /**
     * A mutable record that the scan result, its row and UpdateWorker all share; the row's text
     * listener writes newValue and update straight into it.
     */
    private class UpdateEntry {
        MTDocument document;
        MTLanguage language;
        /**
         * Stays false until the user edits the row's text, so untouched suggestions are never
         * saved.
         */
        boolean update = false;
        ErrorType errorType;
        String errorMessage;
        /**
         * Holds the suggested link at first, then whatever the user types.
         */
        String newValue;
    }

    private enum ErrorType {
        /**
         * INVALID_URL marks links that fail to parse; DOCUMENT_NOT_FOUND marks links that parse
         * but fail to open.
         */
        INVALID_URL, DOCUMENT_NOT_FOUND
    }

    /**
     * One problem row: icon, title, error label, action buttons, and an editable text pane with
     * the link.
     */
    private class DocumentLinkItem extends JPanel {

        private UpdateEntry data;

        private JLabel docIcon = new JLabel(new HiDpiIcon(URLS.createURL("icon:t16/document_empty.png")));
        private JButton docRootButton = new JButton();
        private JButton openLinkButton = new JButton();
        private JTextPane docTextPane = new JTextPane();


        public DocumentLinkItem(UpdateEntry data) {
            this.data = data;
            // The text is set before the listener is added, so filling in the initial value does
            // not mark the entry as updated.
            docTextPane.setText(data.newValue);
            docTextPane.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent e) {
                    // Every insert or removal copies the full text into the entry. changedUpdate
                    // reports only attribute changes, which leave the text unchanged, so it is
                    // left empty.
                    DocumentLinkItem.this.data.newValue = DocumentLinkItem.this.docTextPane.getText();
                    DocumentLinkItem.this.data.update = true;
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    DocumentLinkItem.this.data.newValue = DocumentLinkItem.this.docTextPane.getText();
                    DocumentLinkItem.this.data.update = true;
                }

                @Override
                public void changedUpdate(DocumentEvent e) {

                }
            });

            // The root button gets an action only when the link starts with a known document root
            // variable and docRootAction returns an action.
            if(rootExists(data.document)) {
                Document doc = findDocument();

                docRootAction.apply(doc).ifPresent(action -> {
                    docRootButton.addActionListener((evt) -> {
                        // The action is anchored at the bottom centre of the button.
                        action.performAction(docRootButton, new Point(docRootButton.getWidth() / 2, docRootButton.getHeight()), null);
                        ((DocumentRootAction) action).updateUI(() -> {
                            docTextPane.setText(data.document.getContent(data.language));
                            data.newValue = docTextPane.getText();
                        }, setPopupHideable);
                        setPopupHideable.apply(false);
                    });
                });
            }

            openLinkButton.addActionListener((e) -> {
                String urlString = null;
                try
                {
                    // Reads the pane's current text. If that read fails, urlString stays null, new
                    // URL throws MalformedURLException, and the invalid-format dialog below is
                    // shown.
                    urlString = docTextPane.getDocument().getText(0, docTextPane.getDocument().getLength());
                }
                catch(BadLocationException ex)
                {
                    Logger.getLogger(getClass().getName()).log(Level.INFO, null, ex);
                }

                try
                {
                    setPopupHideable.apply(false);
                    URL url = new URL(urlString);

                    // File links are only opened, with no status check. HTTP links get a HEAD
                    // request, and only the listed error codes produce a dialog; any other status,
                    // including success, shows nothing.
                    if(urlString.startsWith("file:")) {
                        url.openConnection();
                    }
                    else {


                        // Only HTTP(S) connections get a status check; the HEAD request runs in
                        // its own SwingWorker because getResponseCode blocks until the server
                        // answers.
                        if(url.openConnection() instanceof HttpURLConnection connection) {
                        new SwingWorker<Integer, Void>() {
                            @Override
                            protected Integer doInBackground() throws IOException {
                                connection.setRequestMethod("HEAD");
                                return connection.getResponseCode();
                            }

                            @Override
                            protected void done() {
                                try {
                        switch (get()) {

                            case HttpURLConnection.HTTP_BAD_REQUEST:
                                JOptionPane.showMessageDialog(null, langBundle.getString("CheckLinksDialog.BadRequest"), langBundle.getString("CheckLinksDialog.400"), JOptionPane.ERROR_MESSAGE);
                                break;
                            case HttpURLConnection.HTTP_FORBIDDEN:
                                JOptionPane.showMessageDialog(null, langBundle.getString("CheckLinksDialog.Forbidden"), langBundle.getString("CheckLinksDialog.403"), JOptionPane.ERROR_MESSAGE);
                                break;
                            case HttpURLConnection.HTTP_NOT_FOUND:
                                JOptionPane.showMessageDialog(null, langBundle.getString("CheckLinksDialog.NotFound"), langBundle.getString("CheckLinksDialog.404"), JOptionPane.ERROR_MESSAGE);
                                break;
                            case HttpURLConnection.HTTP_BAD_METHOD:
                                JOptionPane.showMessageDialog(null, langBundle.getString("CheckLinksDialog.MethodNotAllowed"), langBundle.getString("CheckLinksDialog.405"), JOptionPane.ERROR_MESSAGE);
                                break;
                            case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                                JOptionPane.showMessageDialog(null, langBundle.getString("CheckLinksDialog.RequestTimeout"), langBundle.getString("CheckLinksDialog.408"), JOptionPane.ERROR_MESSAGE);
                                break;
                            case HttpURLConnection.HTTP_UNAUTHORIZED:
                                JOptionPane.showMessageDialog(null, langBundle.getString("CheckLinksDialog.Unauthorized"), langBundle.getString("CheckLinksDialog.401"), JOptionPane.ERROR_MESSAGE);
                                break;
                            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                                JOptionPane.showMessageDialog(null, langBundle.getString("CheckLinksDialog.InternalServerError"), langBundle.getString("CheckLinksDialog.500"), JOptionPane.ERROR_MESSAGE);
                                break;
                            case HttpURLConnection.HTTP_UNAVAILABLE:
                                JOptionPane.showMessageDialog(null, langBundle.getString("CheckLinksDialog.ServiceUnavailable"), langBundle.getString("CheckLinksDialog.503"), JOptionPane.ERROR_MESSAGE);

                        }
                                } catch (InterruptedException | ExecutionException ex) {
                                    // An ExecutionException here wraps an IOException from the
                                    // HEAD request, such as an unreachable host.
                                    JOptionPane.showMessageDialog(null, langBundle.getString("OpenLinkAction.invalidFormat"), langBundle.getString("CheckLinksDialog.IOException"), JOptionPane.ERROR_MESSAGE);
                                }
                            }
                        }.execute();
                        }
                    }

                }
                catch(IOException ex)
                {
                    // Catches MalformedURLException from new URL, and any IOException thrown while
                    // opening the connection.
                    JOptionPane.showMessageDialog(null, langBundle.getString("OpenLinkAction.invalidFormat"), langBundle.getString("CheckLinksDialog.IOException"), JOptionPane.ERROR_MESSAGE);
                }
            });

            initPanel();
        }

        /**
         * Matches a Document ID (empty when absent) against the MTDocument UUID and returns the
         * first match, or null when none matches.
         */
        private Document findDocument() {
            return documents.stream().filter(d -> (d.getID().orElse("")).equals(data.document.getUUID()))
                    .findFirst()
                    .orElse(null);
        }

        private void initPanel() {

            JLabel docTitle = new JLabel(data.document.getTitle(data.language));

            String errorString = "";
            // Each entry that checkDocument adds has errorType set, so the switch never receives
            // null.
            switch (data.errorType) {
                case INVALID_URL:
                    errorString = langBundle.getString("CheckLinksDialog.invalidURL");
                    break;
                case DOCUMENT_NOT_FOUND:
                    errorString = langBundle.getString("CheckLinksDialog.failedToOpenURL");
                    break;
            }
            JLabel error = new JLabel(errorString);
            // The exception-specific message appears only as a tooltip; the label shows the
            // generic category text.
            if(data.errorMessage != null)
                error.setToolTipText(data.errorMessage);
            error.setForeground(Color.RED);

            docRootButton.setIcon(new HiDpiIcon(URLS.createURL("icon:t16/folder.png")));
            docRootButton.setSize(16, 16);
            docRootButton.setBorderPainted(false);
            docRootButton.setMargin(new Insets(0, 0, 0, 0));
            docRootButton.setContentAreaFilled(false);
            docRootButton.setBorderPainted(false);
            docRootButton.setOpaque(false);
            docRootButton.setToolTipText(langBundle.getString("DocumentRootAction.title"));


            openLinkButton.setIcon(new HiDpiIcon(URLS.createURL("icon:t16/earth_link.png")));
            openLinkButton.setSize(16, 16);
            openLinkButton.setBorderPainted(false);
            openLinkButton.setMargin(new Insets(0, 0, 0, 0));
            openLinkButton.setContentAreaFilled(false);
            openLinkButton.setBorderPainted(false);
            openLinkButton.setOpaque(false);
            openLinkButton.setToolTipText(langBundle.getString("OpenLinkAction.title"));



            docIcon.setSize(16, 16);

            ScrollablePanel URLPanel = new ScrollablePanel(new MigLayout("insets 0 0 0 0"));

            JScrollPane textPaneScroll = new JScrollPane(URLPanel);

            // Constrain the horizontal viewport size to the width of the scroll pane.
            textPaneScroll.getViewport().setLayout(new ConstrainedViewPortLayout());
            URLPanel.setScrollableWidth(ScrollablePanel.ScrollableSizeHint.STRETCH);
            URLPanel.setScrollableHeight(ScrollablePanel.ScrollableSizeHint.FIT);
            URLPanel.add(docTextPane, "growx, push, span, gapx 0");

            // The left inset is 40 when only the open-link button is shown and 20 when the root
            // button comes first.
            JPanel iconPanel = new JPanel(new MigLayout("insets 5 40 0 0"));


            if(rootExists(data.document)) {
                iconPanel = new JPanel(new MigLayout("insets 5 20 0 0"));
                iconPanel.add(docRootButton);
            }
            iconPanel.add(openLinkButton);


            // Rows are at most 620 pixels wide. The first line holds the icon, title, error and
            // buttons, then wraps; the link pane spans the second line.
            setLayout(new MigLayout("wmax 620, insets 0 0 0 0", "", ""));
            add(docIcon, "w 1%");
            add(docTitle, "w 15%, wmax 70%");

            add(error, "w 74%, gapbefore 10");

            add(iconPanel, "w 10%, gaptop 10, wrap");
            add(textPaneScroll, "grow, push, span");
        }

    }

    /**
     * True when the document's content (read without a language argument) starts with "${key}" for
     * any root variable; with key docs, "${docs}/manual.pdf" matches.
     */
    private boolean rootExists(MTDocument document) {
        List<MTVariable> roots = new ArrayList<>(documentRoots);
        return roots.stream().filter(root -> {
            return document.getContent().startsWith("${" + root.getKey() + "}");
        }).toList().isEmpty() ? false : true;
    }

    /**
     * Called from ScanWorker.done on the event thread; items and the panel receive the rows in the
     * same order.
     */
    private void addDocuments(List<UpdateEntry> data) {
        data.forEach(e -> {
            DocumentLinkItem item = new DocumentLinkItem(e);
            items.add(item);
            documentsPanel.add(item, "grow, push, span, wrap 10");
        });
    }



    /**
     * Both callbacks are left unset here and must be supplied through their setters before
     * scanDocuments is called.
     */
    public CheckLinksPanel(MTStore store, List<Document> documents, Function<Document, Optional<MTQueryActionProvider.QueryAction>> docRootAction) {
        this.docRootAction = docRootAction;
        this.documents = documents;
        this.store = store;
        initComponents();

        lblProgress.setText(langBundle.getString("CheckLinksDialog.scanningDocuments"));
    }

    /**
     * Each call starts a new worker over the same document list.
     */
    public void scanDocuments() {
        new ScanWorker(documents).execute();

    }

    public void setSetConfirmButtonEnabled(Function<Boolean, Void> setConfirmButtonEnabled) {
        this.setConfirmButtonEnabled = setConfirmButtonEnabled;
    }

    public void setSetPopupHideable(Function<Boolean, Void> setPopupHideable) {
        this.setPopupHideable = setPopupHideable;
    }

    public void save() {
        new UpdateWorker().execute();
    }

    /**
     * After the scan has completed this does nothing. Otherwise the worker finishes the document
     * it is on, then stops, and done adds no rows.
     */
    public void cancel() {
        if(!scanCompleted) {
            aborted = true;
        }
    }

    /**
     * True only after a scan has finished without being aborted.
     */
    public boolean isInputValid() {
        return scanCompleted;
    }

    /**
     * An entry is saved only if it was edited and its text differs from the stored content for its
     * language; an edit that is typed and then undone leaves update true but is skipped.
     */
    private List<UpdateEntry> getEntriesForUpdate() {
        List<UpdateEntry> result = new ArrayList<>();

        for(DocumentLinkItem item: items) {
            if(item.data.update && !item.data.document.getContent(item.data.language).equals(item.data.newValue)) {
                result.add(item.data);
            }
        }
        return result;
    }

    /**
     * Makes the view's preferred width equal to the width of the viewport's parent, normally the
     * scroll pane, so horizontal scrolling never happens; the preferred height is unchanged.
     */
    private static class ConstrainedViewPortLayout extends ViewportLayout
    {

        @Override
        public Dimension preferredLayoutSize(Container parent) {
            Dimension preferredViewSize = super.preferredLayoutSize(parent);

            Container viewportContainer = parent.getParent();
            // Before the viewport has a parent, the default preferred size is kept.
            if (viewportContainer != null) {
                Dimension parentSize = viewportContainer.getSize();
                preferredViewSize.width = parentSize.width;
            }
            return preferredViewSize;
        }
    }

    private JPanel pnlProgress;
    private JProgressBar progress;
    private JLabel lblProgress;
    private JLabel lblLinksWorking;

    /**
     * The panel height is at least 300, prefers 350 and is capped at 1200. The label text set here
     * is replaced by the bundle string in the constructor, and lblLinksWorking stays empty until a
     * scan completes.
     */
    private void initComponents() {
        pnlProgress = new JPanel();
        progress = new JProgressBar();
        lblProgress = new JLabel();
        lblLinksWorking = new JLabel();

        lblLinksWorking.setVisible(true);

        scrollPane.setBorder(null);
        scrollPane.getViewport().setLayout(new ConstrainedViewPortLayout());
        // Together with the constrained viewport layout, this keeps rows fitted to the visible
        // width.
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        documentsPanel.setScrollableWidth(ScrollablePanel.ScrollableSizeHint.FIT);
        documentsPanel.setLayout(new MigLayout("insets 0 5 0 5"));

        lblProgress.setText("Scanning documents...");

        setLayout(new MigLayout("insets 0 0 0 0, height 300:350:1200"));
        add(pnlProgress, "width 300:650:700, wrap 10");

        pnlProgress.setLayout(new MigLayout("insets 0 5 0 5"));
        pnlProgress.add(progress, "grow, push, span");
        pnlProgress.add(lblProgress, "wrap");
        pnlProgress.add(lblLinksWorking);


        add(scrollPane, "grow, push, span");


    }


}
