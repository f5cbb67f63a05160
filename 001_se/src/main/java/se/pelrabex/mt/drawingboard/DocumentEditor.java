/*
 * A modal dialog that edits an MTDocument's title, location, optional root variable and set of
 * connected document types, then writes them back on confirm and hands persistence to the subclass
 * through saveChanges. The constructor splits stored content of the form ${key}rest into a root
 * variable and a relative location when the key names one of the supplied roots, and onConfirm
 * joins them back into that form. Document types load on a background thread and are sorted and
 * installed on the event thread. In the table, the checkbox column edits a connected-types
 * collection, which onConfirm compares against the document's own types. Browse picks a local
 * file, chooses an icon for it and clears the root; Open Link replaces the root with its value and
 * hands the URI to the desktop.
 */
package se.pelrabex.mt.drawingboard;

import galvovan.language.Babel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UISwingUtils;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;
import se.pelrabex.mt.ui.renderers.UITableCellRenderer;

/**
 * Dialog for viewing and editing document properties
 */
public abstract class DocumentEditor extends UIPopup {

    /**
     * Matches only a leading ${...} placeholder, and the reluctant group stops at the first
     * closing brace: for "${DOCS}/a.pdf", group 1 is "DOCS" and group() is "${DOCS}".
     */
    private final Pattern ROOT_PATTERN = Pattern.compile("^\\$\\{(.*?)\\}");
    /**
     * Static, so every editor shares it and the file chooser opens where the last browse ended; it
     * starts at the user's home directory.
     */
    private static File loadDir = new File(System.getProperty("user.home"));
    private final MTDocument document;
    private final MTLanguage currentLanguage;
    /**
     * True when the document's ID is 0.
     */
    private final boolean isNew;
    /**
     * Flipped by the translation toggle and read by subclasses through isTranslated; it is never
     * written to the document here.
     */
    private boolean translated;
    /**
     * The root chosen in the combo box; null means the location field is used exactly as typed.
     */
    private MTVariable documentRoot;
    private TypesModel tableModel;
    /**
     * Set only by a browse whose file suffix maps to a known icon; while null, onConfirm leaves
     * the document's icon unchanged.
     */
    private URL iconURL;
    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    /**
     * Maps each root variable's key to the variable; the constructor replaces it with one built
     * from the roots argument.
     */
    private Map<String, MTVariable> documentRoots = new HashMap<>();

    // Variables declaration//GEN-BEGIN:variables
    private javax.swing.JButton btnBrowse;
    private javax.swing.JButton btnOpenLink;
    private javax.swing.JToggleButton btnTranslated;
    private javax.swing.JComboBox comboRoots;
    private javax.swing.JLabel lblTitle;
    private javax.swing.JLabel lblLocation;
    private javax.swing.JScrollPane spTypes;
    private javax.swing.JTable tblTypes;
    private javax.swing.JTextField tfLocation;
    private javax.swing.JTextField tfTitle;
    // End of variables declaration//GEN-END:variables

    public DocumentEditor(Frame parent, MTDocument document, boolean editable, List<MTVariable> roots, MTLanguage currentLanguage) {
        super(parent, true, false);
        // A new document counts as translated; an existing one asks the document about the current
        // language.
        isNew = document.getID() == 0;
        this.document = document;
        this.currentLanguage = currentLanguage;
        this.translated = isNew ? true : document.isTranslated(currentLanguage);
        initComponents();
        // Collectors.toMap throws IllegalStateException if two roots share a key. The map must
        // exist before the prefix lookup below.
        this.documentRoots = roots.stream().collect(Collectors.toMap(root -> root.getKey(), root -> root));
        this.documentRoot = null;
        String url = this.document.getContent();
        // Only a known key is stripped. With DOCS among the roots, "${DOCS}/a.pdf" shows "/a.pdf"
        // and selects DOCS. With an unknown key, the whole string, placeholder included, stays in
        // the field and no root is set.
        Matcher m = ROOT_PATTERN.matcher(url);
        if (m.find()) {
            String key = m.group(1);
            MTVariable root = documentRoots.get(key);
            if (root != null) {
                url = url.substring(m.group().length());
                this.documentRoot = root;
            }
        }
        // Runs after initComponents, so it overwrites the sample texts set there.
        tfTitle.setText(document.getTitle());
        tfLocation.setText(url);
        tfTitle.selectAll();
        tfTitle.requestFocusInWindow();
        // Must follow the root lookup, because setupDocumentRoots selects the combo entry from
        // documentRoot.
        setupComponents(editable);
    }

    /**
     * Writes the fields into the document in this order: title, icon, content, then the type
     * differences. saveChanges comes last, so the subclass sees the updated document.
     */
    @Override
    protected void onConfirm() {
        // apply properties to document
        document.setTitle(tfTitle.getText());
        if (iconURL != null) {
            document.setIcon(iconURL);
        }
        // The stored content keeps the placeholder rather than the root's value: root DOCS and
        // field "/a.pdf" give "${DOCS}/a.pdf".
        String url = getURLWithEncodedRoot(documentRoot);
        document.setContent(url);
        // First adds each type that is checked in the table but missing from the document, then
        // removes each document type that is no longer checked.
        tableModel.getConnectedTypes().stream().filter((connectedType) -> (!document.getDocumentTypes().contains(connectedType))).forEach((connectedType) -> {
            document.addDocumentType(connectedType);
        });
        document.getDocumentTypes().stream().filter((documentType) -> (!tableModel.getConnectedTypes().contains(documentType))).forEach((documentType) -> {
            document.removeDocumentType(documentType);
        });
        // save changes
        saveChanges();
    }

    private String getURLWithSubstitutedRoot() {
        return (documentRoot == null ? "" : documentRoot.getValue()) + tfLocation.getText();
    }

    /**
     * The storage form; a null root returns the field text unchanged.
     */
    private String getURLWithEncodedRoot(MTVariable pDocumentRoot) {
        String root = "";
        if (pDocumentRoot != null) {
            root = "${" + pDocumentRoot.getKey() + "}";
        }
        return root + tfLocation.getText();
    }

    /**
     * Closes without writing anything to the document.
     */
    protected void onCancel() {
        dispose();
    }

    /**
     * Hiding the dialog applies the same writes as confirming, including saveChanges.
     */
    protected void onHide() {
        onConfirm();
    }

    protected boolean isTranslated() {
        return translated;
    }

    /**
     * Installs the type model and its renderer, fills the root combo, applies the editable flag
     * and sets up the translation toggle.
     */
    private void setupComponents(boolean editable) {
        tblTypes.setModel(tableModel = new TypesModel());
        // Enabling follows document.isEditable(); a false editable argument disables the table
        // again further down.
        tblTypes.setEnabled(document.isEditable());
        tblTypes.getColumnModel().getColumn(0).setMaxWidth(30);
        final Icon typeIcon = new HiDpiIcon(URLS.createURL("icon:o16/bookmark.png"));
        // Column 1 takes its text from the model's type for the row instead of the cell value, and
        // shows the same bookmark icon on every row.
        tblTypes.getColumnModel().getColumn(1).setCellRenderer(new UITableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                setText(tableModel.getType(row).getTitle());
                setIcon(typeIcon);
                return this;
            }
        });
        tblTypes.setRowHeight(20);
        setupDocumentRoots();
        // Disables every input except Open Link, so a read-only document can still be opened.
        if (!editable) {
            tfTitle.setEnabled(false);
            tfLocation.setEnabled(false);
            btnBrowse.setVisible(false);
            tblTypes.setEnabled(false);
            comboRoots.setEnabled(false);
        }
        // deal with document translations
        if (!isNew && !currentLanguage.isDefaultLanguage()) {
            Action action = new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    translated = !translated;
                }
            };
            action.putValue(Action.NAME, "");
            action.putValue(Action.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:o16/environment.png")));
            // SELECTED_KEY makes the toggle's initial pressed state match translated.
            action.putValue(Action.SELECTED_KEY, translated);
            btnTranslated.setAction(action);
            btnTranslated.setBorder(null);
        } else {
            btnTranslated.setVisible(false);
        }
    }

    /**
     * The first entry, " ", stands for "no root". The roots follow in HashMap iteration order,
     * which is not sorted.
     */
    private void setupDocumentRoots() {
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        model.addElement(" ");
        for (MTVariable root : documentRoots.values()) {
            model.addElement(root);
        }
        comboRoots.setModel(model);
        comboRoots.setRenderer(new UIListCellRenderer() {
            @Override
            public void updateRendererComponent(JLabel label, Object value) {
                // A real root shows its title in the normal label colour; the placeholder shows a
                // grey dash.
                if (value instanceof MTVariable) {
                    label.setForeground(UIManager.getColor("Label.foreground"));
                    label.setText(((MTVariable) value).getTitle());
                } else {
                    label.setForeground(Color.GRAY);
                    label.setText(" — ");
                }
            }
        });
        // The initial selection is made before the listener is attached, so it does not call
        // setDocumentRoot. documentRoot comes from the same map, so setSelectedItem finds it.
        if (documentRoot == null) {
            comboRoots.setSelectedIndex(0);
        } else {
            comboRoots.setSelectedItem(documentRoot);
        }
        // Only SELECTED events are handled, so the DESELECTED event for the previous item is
        // ignored. Choosing the placeholder clears the root.
        comboRoots.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                if (e.getItem() instanceof MTVariable) {
                    setDocumentRoot((MTVariable) e.getItem());
                } else {
                    setDocumentRoot(null);
                }
            }
        });
    }

    private void setDocumentRoot(MTVariable root) {
        this.documentRoot = root;
    }

    /**
     * Called at the end of onConfirm, and therefore also from onHide, once the document holds the
     * edited values.
     */
    abstract void saveChanges();

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        lblTitle = new javax.swing.JLabel();
        lblLocation = new javax.swing.JLabel();
        tfTitle = new javax.swing.JTextField();
        tfLocation = new javax.swing.JTextField();
        btnBrowse = new javax.swing.JButton();
        btnOpenLink = new javax.swing.JButton();
        comboRoots = new javax.swing.JComboBox<>();
        spTypes = new javax.swing.JScrollPane();
        tblTypes = new javax.swing.JTable();
        btnTranslated = new javax.swing.JToggleButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);

        lblTitle.setText(langBundle.getString("DrawingBoard.title")); // NOI18N

        lblLocation.setText(langBundle.getString("DrawingBoard.location")); // NOI18N

        // Sample text; the constructor replaces it with the document's title.
        tfTitle.setText("New document"); // NOI18N

        // Sample text; the constructor replaces it with the document's location.
        tfLocation.setText("http://www.example.com"); // NOI18N

        btnBrowse.setText(langBundle.getString("DrawingBoard.browse")); // NOI18N
        btnBrowse.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnBrowseActionPerformed(evt);
            }
        });

        btnOpenLink.setText(langBundle.getString("DrawingBoard.openLink")); // NOI18N
        btnOpenLink.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnOpenLinkActionPerformed(evt);
            }
        });

        // Sample items; setupDocumentRoots installs the real model.
        comboRoots.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

        // Sample model; setupComponents replaces it with a TypesModel.
        tblTypes.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        spTypes.setViewportView(tblTypes);

        btnTranslated.setMinimumSize(new java.awt.Dimension(24, 24));
        btnTranslated.setPreferredSize(new java.awt.Dimension(24, 24));

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                            .addComponent(lblTitle, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(lblLocation, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(comboRoots, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(tfLocation, javax.swing.GroupLayout.PREFERRED_SIZE, 308, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(btnBrowse))
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(tfTitle)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(btnTranslated, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))))
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(btnOpenLink))
                    .addComponent(spTypes, javax.swing.GroupLayout.DEFAULT_SIZE, 667, Short.MAX_VALUE))
                .addContainerGap())
        );

        // Gives Browse and Open Link the same width.
        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {btnBrowse, btnOpenLink});

        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblTitle)
                    .addComponent(tfTitle, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnTranslated, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblLocation)
                    .addComponent(tfLocation, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnBrowse)
                    .addComponent(comboRoots, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(spTypes, javax.swing.GroupLayout.DEFAULT_SIZE, 156, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnOpenLink)
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * If the current location parses as a file URI, the chooser starts in that file's folder. A
     * root-relative location usually has no scheme and keeps the previous folder.
     */
    private void btnBrowseActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnBrowseActionPerformed
        URI uri = null;
        try {
            uri = new URI(tfLocation.getText());
        } catch (URISyntaxException ex) {
            // A parse failure is logged at INFO and otherwise ignored.
            Logger.getLogger(DocumentEditor.class.getName()).log(Level.INFO, null, ex);
        }
        if (uri != null && "file".equals(uri.getScheme())) {
            loadDir = new File(uri).getParentFile();
        }
        File file = UISwingUtils.selectFile(
                this,
                JFileChooser.FILES_ONLY,
                loadDir,
                langBundle.getString("DrawingBoard.chooseFile"),
                langBundle.getString("DrawingBoard.selectLink"),
                langBundle.getString("DrawingBoard.allFiles"),
                new String[] {"*.*"}
        );
        if (file != null) {
            iconURL = getIconURL(file);
            comboRoots.setSelectedIndex(0);
            tfLocation.setText(file.toPath().toUri().toString());
            loadDir = file.getParentFile();
        }
    }//GEN-LAST:event_btnBrowseActionPerformed

    private void btnOpenLinkActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnOpenLinkActionPerformed
        try {
            // A file URI opens with the desktop's associated application; any other scheme goes to
            // the browser. An IOException or URISyntaxException is logged and reported in an error
            // dialog.
            URI uri = new URI(getURLWithSubstitutedRoot());
            if ("file".equals(uri.getScheme())) {
                Desktop.getDesktop().open(new File(uri));
            } else {
                Desktop.getDesktop().browse(uri);
            }
        } catch (IOException | URISyntaxException ex) {
            Logger.getLogger(DocumentEditor.class.getName()).log(Level.WARNING, null, ex);
            JOptionPane.showMessageDialog(this, langBundle.getString("DrawingBoard.openFailed"), langBundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
        }
    }//GEN-LAST:event_btnOpenLinkActionPerformed

    /**
     * The suffix is the text after the last dot, and a name with no dot yields the whole name.
     * Matching is case-sensitive, so "report.docx" gets the docx icon while "REPORT.PDF" and
     * unknown suffixes return null.
     */
    private URL getIconURL(File file) {
        URL url = null;
        String filename = file.getName();
        String suffix = filename.substring(filename.lastIndexOf('.') + 1,filename.length());
        switch (suffix) {
            case "pdf":
                url = URLS.createURL("icon:16/pdf.png");
                break;
            case "docx":
            case "doc":
                url = URLS.createURL("icon:16/docx.png");
                break;
            case "xlsx":
            case "xls":
                url = URLS.createURL("icon:16/xlsx.png");
                break;
            case "ppt":
            case "pptx":
                url = URLS.createURL("icon:16/pptx.png");
                break;
        }
        return url;
    }

    /**
     * Lists every document type from the current repository. Column 0 reports and edits membership
     * in connectedTypes; column 1 is the title. It has no rows until the background load finishes.
     */
    private class TypesModel extends AbstractTableModel {

        private List<MTDocumentTypeHeader> types;
        private Collection<MTDocumentTypeHeader> connectedTypes;

        public TypesModel() {
            loadTypeData();
        }

        public void setDocumentTypes(List<MTDocumentTypeHeader> types) {
            this.types = types;
            fireTableDataChanged();
        }

        public void setConnectedTypes(Collection<MTDocumentTypeHeader> connectedTypes) {
            this.connectedTypes = connectedTypes;
            fireTableDataChanged();
        }

        public Collection<MTDocumentTypeHeader> getConnectedTypes() {
            return connectedTypes;
        }

        public MTDocumentTypeHeader getType(int row) {
            return types.get(row);
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public int getRowCount() {
            // Reports zero rows until loadTypeData installs the list.
            if (types == null) {
                return 0;
            }
            return types.size();
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            MTDocumentTypeHeader type = types.get(rowIndex);
            if (columnIndex == 0) {
                // The checkbox is the result of a membership test, so nothing is stored per row.
                return connectedTypes.contains(type);
            }
            return type.getTitle();
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            // Only the checkbox column writes. It changes the collection received from
            // document.getDocumentTypes(), and onConfirm later compares that collection with the
            // document's types.
            if (columnIndex == 0) {
                if (Boolean.TRUE.equals(aValue)) {
                    connectedTypes.add(getType(rowIndex));
                } else {
                    connectedTypes.remove(getType(rowIndex));
                }
            }
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return columnIndex == 0;
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            // Returning Boolean makes JTable render and edit column 0 as a checkbox.
            if (columnIndex == 0) {
                return Boolean.class;
            }
            return super.getColumnClass(columnIndex);
        }

        @Override
        public String getColumnName(int column) {
            // The checkbox column has an empty header.
            if (column == 0) {
                return "";
            }
            return DocumentEditor.this.langBundle.getString("Document_Type");
        }

        /**
         * Queries the repository on a new thread to keep the event thread free. Sorting and both
         * setters run through invokeLater, so the model changes only on the event thread.
         */
        private void loadTypeData() {
            new Thread() {
                @Override
                public void run() {
                    List<MTDocumentTypeHeader> new_types = new ArrayList<>();
                    MTStore store = ExtensionFramework.getStore();
                    for (MTDocumentTypeHeader type : store.getCurrentRepository().findDocumentTypeHeaders()) {
                        new_types.add(type);
                    }
                    SwingUtilities.invokeLater(() -> {
                        Collections.sort(new_types, new Comparator<MTDocumentTypeHeader>() {
                            @Override
                            public int compare(MTDocumentTypeHeader o1, MTDocumentTypeHeader o2) {
                                // Sorts case-insensitively by title, so "alpha" precedes "Beta".
                                return o1.getTitle().compareToIgnoreCase(o2.getTitle());
                            }

                            @Override
                            public boolean equals(Object obj) {
                                return false;
                            }

                            @Override
                            public int hashCode() {
                                return super.hashCode();
                            }
                        });
                        // Connected types are set before the rows. Once getRowCount turns
                        // positive, getValueAt can then test membership without connectedTypes
                        // being null.
                        setConnectedTypes(document.getDocumentTypes());
                        setDocumentTypes(new_types);
                    });
                }
            }.start();
        }
    }
}
