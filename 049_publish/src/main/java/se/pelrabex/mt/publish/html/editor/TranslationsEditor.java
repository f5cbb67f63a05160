/*
 * A Swing editor panel shows a profile's translations as three tabbed tables: fixed heading keys,
 * relation keys, and generated keys, with one column per language. Every cell edit and copy writes
 * straight into the shared TranslationsPart, which the panel observes so the generated-keys tab
 * reloads whenever that part notifies. A vertical toolbar holds CSV export and import actions.
 * Export writes a "key" column followed by one column per language ISO code. Import reads the same
 * layout back, matching columns to the part's languages by ISO code.
 */
package se.pelrabex.mt.publish.html.editor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.GroupLayout;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.AbstractTableModel;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.publish.html.Babel;
import se.pelrabex.mt.publish.html.profile.TranslationsPart;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UICellEditor;
import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.renderers.UITableCellRenderer;

public class TranslationsEditor extends EditorPanel implements Observer {

    /**
     * Kept separately from the other tabs because it is the only tab whose key list is reloaded on
     * observer updates.
     */
    private GroupPanel generatedKeysPanel;
    private JTabbedPane pane;
    private javax.swing.JToolBar toolbar;

    /**
     * Static, so the last chosen folder is shared by every editor instance for the lifetime of the
     * class; null makes JFileChooser start in its default directory.
     */
    private static File previousImportLocation = null;
    private static File previousExportLocation = null;

    public TranslationsEditor(HTMLProfileEditor profileEditor, TranslationsPart translations) {
        super(profileEditor);
        initComponents();

        pane.addTab(
                Babel.getInstance().getString("TranslationsPanel.headings"),
                new GroupPanel(TranslationsPart.HEADING_KEYS, translations));
        pane.addTab(
                Babel.getInstance().getString("TranslationsPanel.relations"),
                new GroupPanel(translations.getRelationKeys(), translations));
        pane.addTab(
                Babel.getInstance().getString("TranslationsPanel.generated"),
                generatedKeysPanel = new GroupPanel(translations));
        // Registering after the panels exist guarantees generatedKeysPanel is non-null when
        // update() first runs.
        translations.addObserver(this);

        // getTabComponentAt returns null for tabs without a custom tab component, so the
        // instanceof test skips them rather than failing.
        for (int i = 0; i < pane.getTabCount(); i++) {
            Component c = pane.getTabComponentAt(i);
            if (c instanceof JComponent) {
                ((JComponent) c).setBorder(BorderFactory.createEmptyBorder());
            }
        }

        // initComponents creates the toolbar as a UIToolBar, so this cast holds; export is added
        // before import and so appears above it.
        UIToolBar tb = (UIToolBar)toolbar;
        tb.addTop(createExportAction(translations));
        tb.addTop(createImportAction(translations));
    }

    @Override
    public String getIconName() {
        return "messages.png";
    }

    @Override
    public String getTitle() {
        return Babel.getInstance().getString("Translations.title");
    }

    @Override
    public void update(Observable o, Object arg) {
        // The argument is ignored; any change notification triggers a full reload of the generated
        // keys.
        generatedKeysPanel.refresh();
    }

    /**
     * The tabbed pane takes all spare width, and the toolbar stays at its preferred width of 36 px
     * with 6 px gaps on each side. Vertically, the toolbar starts 32 px down and fills the rest of
     * the height.
     */
    private void initComponents() {

        pane = new JTabbedPane();
        toolbar = new UIToolBar(BoxLayout.Y_AXIS);

        toolbar.setFloatable(false);
        toolbar.setOrientation(javax.swing.SwingConstants.VERTICAL);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addComponent(pane, javax.swing.GroupLayout.DEFAULT_SIZE, 571, Short.MAX_VALUE)
                        .addGap(6, 6, 6)
                        .addComponent(toolbar, javax.swing.GroupLayout.PREFERRED_SIZE, 36, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(6, 6, 6)));
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(pane, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 515, Short.MAX_VALUE)
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(32, 32, 32)
                        .addComponent(toolbar, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
    }

    private Action createImportAction(TranslationsPart translations) {
        Action action = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // A null previousImportLocation on the first use opens the chooser in its default
                // directory.
                JFileChooser chooser = new JFileChooser(previousImportLocation);
                chooser.setFileFilter(new FileNameExtensionFilter("Comma-separated values (*.csv)","csv"));
                if (chooser.showOpenDialog(TranslationsEditor.this) == JFileChooser.APPROVE_OPTION) {
                    File sourceFile = chooser.getSelectedFile();
                    previousImportLocation = sourceFile.getParentFile();
                    try (
                        Reader reader = new InputStreamReader(new FileInputStream(sourceFile), "UTF-8");
                        CSVParser parser = CSVFormat.EXCEL.withHeader().parse(reader)) {
                        
                        // The CSV header row supplies the column names. After "key" is removed,
                        // the rest are treated as language ISO codes.
                        Set<String> languageISOCodes = parser.getHeaderMap().keySet();
                        languageISOCodes.remove("key");

                        // Only languages present both in the part and in the file get an entry.
                        // File columns for unknown languages are ignored, and part languages
                        // missing from the file keep their current text.
                        Map<String, MTLanguage> langISOToLanguage = new HashMap<>();
                        for (MTLanguage lang : translations.getLanguages()) {
                            String existingLangISO = lang.getLocale().getLanguageISOCode();
                            if (languageISOCodes.contains(existingLangISO)) {
                                langISOToLanguage.put(existingLangISO, lang);
                            }
                        }

                        // Each record is applied language by language. For example, with columns
                        // key,en,sv and a row "title,Home,Hem", both the en and sv translations of
                        // "title" are set.
                        for (CSVRecord rec : parser.getRecords()) {
                            String key = rec.get("key");
                            for (String langISO : langISOToLanguage.keySet()) {
                                String value = rec.get(langISO);
                                MTLanguage lang = langISOToLanguage.get(langISO);
                                // When the key is unknown, a fresh unique key is generated with
                                // placeholder text. Because key is reassigned here, later
                                // languages in the same record find the new key, so one unknown
                                // row yields one new entry rather than one per language.
                                if (!translations.hasKey(key)) {
                                    // Key not found, generate new translation
                                    key = translations.generateUniqueKey();
                                    translations.addTranslation(key, "N/A");
                                }
                                translations.setTranslation(key, lang, value);
                            }
                        }
                        
                    }
                    catch (IOException ex) {
                        // I/O and parse failures are rethrown unchecked, so the event dispatch
                        // thread receives them instead of the user getting a message.
                        throw new RuntimeException(ex);
                    }
                }
            }
        };

        action.putValue(Action.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:t24/box_into.png")));
        action.putValue(Action.SHORT_DESCRIPTION, Babel.getInstance().getString("TranslationsPanel.import"));

        return action;
    }

    private Action createExportAction(TranslationsPart translations) {
        Action action = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                JFileChooser chooser = new JFileChooser(previousExportLocation);
                chooser.setFileFilter(new FileNameExtensionFilter("Comma-separated values (*.csv)","csv"));
                if (chooser.showSaveDialog(TranslationsEditor.this) == JFileChooser.APPROVE_OPTION) {
                    File targetFile = chooser.getSelectedFile();
                    previousExportLocation = targetFile.getParentFile();
                    // The extension check ignores case, so "Texts.CSV" is kept as is while "texts"
                    // becomes "texts.csv" in the same folder.
                    String name = targetFile.getName();
                    if (! name.toLowerCase().endsWith(".csv")) {
                        name = name + ".csv";
                        targetFile = new File(targetFile.getParentFile(),name);
                    }
                    // Header layout is "key" followed by each language's ISO code in the part's
                    // language order. For example, with two languages en and sv, langCodes becomes
                    // ["key","en","sv"]; import relies on these same names.
                    final List<MTLanguage> languages = translations.getLanguages();
                    String[] langCodes = new String[languages.size()+1];
                    langCodes[0] = "key";
                    for (int i=1;i<languages.size()+1;i++) {
                        langCodes[i] = languages.get(i -1).getLocale().getLanguageISOCode();
                    }
                    try (
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(targetFile), "UTF-8"));
                        CSVPrinter printer = CSVFormat.EXCEL.withHeader(langCodes).print(writer)) {
                        
                        // Rows are written in three blocks: heading keys, then relation keys, then
                        // generated keys. Each row lists the key followed by one translation per
                        // language, in header order.
                        for (String key : TranslationsPart.HEADING_KEYS) {
                            List<String> record = new ArrayList<>();
                            record.add(key);
                            for (MTLanguage lang : languages) {
                                record.add(translations.getTranslation(key, lang));
                            }
                            printer.printRecord(record);
                        }

                        for (String key : translations.getRelationKeys()) {
                            List<String> record = new ArrayList<>();
                            record.add(key);
                            for (MTLanguage lang : languages) {
                                record.add(translations.getTranslation(key, lang));
                            }
                            printer.printRecord(record);
                        }

                        for (String key : translations.getGeneratedKeys()) {
                            List<String> record = new ArrayList<>();
                            record.add(key);
                            for (MTLanguage lang : languages) {
                                record.add(translations.getTranslation(key, lang));
                            }
                            printer.printRecord(record);
                        }
                        
                    }
                    catch (IOException ex) {
                        throw new RuntimeException(ex);
                    }
                }
            }
        };

        action.putValue(Action.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:t24/box_out.png")));
        action.putValue(Action.SHORT_DESCRIPTION, Babel.getInstance().getString("TranslationsPanel.export"));

        return action;
    }

    private class GroupPanel extends JPanel {

        private JTable table;
        private TableModelImpl model;
        private List<String> keys;
        private TranslationsPart translations;
        private boolean generatedKeys = false;

        /**
         * Delegates to the list constructor and then marks the panel so refresh() reloads keys
         * from the part.
         */
        public GroupPanel(TranslationsPart translations) {
            this(translations.getGeneratedKeys(), translations);
            this.generatedKeys = true;
        }

        /**
         * keys is held as given, and the table model reads rows from it on every call, so the
         * list's order is the row order.
         */
        public GroupPanel(List<String> keys, TranslationsPart translations) {
            this.keys = keys;
            this.translations = translations;
            this.setLayout(new BorderLayout());

            JScrollPane sp = new JScrollPane();
            sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

            table = new JTable(model = new TableModelImpl());
            // The renderer only adds a 5 px left inset to string cells.
            table.setDefaultRenderer(String.class, new UITableCellRenderer() {

                public void updateRendererComponent(JLabel label, Object value) {
                    label.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
                }

            });
            setupTable();
            sp.setViewportView(table);
            sp.setBorder(BorderFactory.createEmptyBorder());

            this.add(sp, BorderLayout.CENTER);
        }

        /**
         * Only the generated-keys panel reloads. The heading and relation lists keep the reference
         * passed at construction. The fresh list is sorted in place before the table is told that
         * all data changed.
         */
        public void refresh() {
            if (generatedKeys) {
                keys = translations.getGeneratedKeys();
                Collections.sort(keys);
                model.fireTableDataChanged();
            }
        }

        private void setupTable() {

            JTextField textField = new JTextField();
            textField.setFont(table.getFont());

            // Registered for Object.class, which also covers the String column class reported by
            // the model.
            table.setDefaultEditor(Object.class, new UICellEditor(table, textField));
            table.setCellSelectionEnabled(true);
            table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // With auto-resize off and a 200 px minimum per column, many languages widen the table
            // past the viewport, and the scroll pane then shows its horizontal bar.
            table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            table.getTableHeader().setReorderingAllowed(false);
            // Popup triggers are checked on both press and release because platforms differ in
            // which of these events reports isPopupTrigger.
            table.addMouseListener(new MouseAdapter() {

                @Override
                public void mousePressed(MouseEvent e) {
                    if (e.isPopupTrigger()) {
                        showPopup(e.getPoint());
                    }
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    if (e.isPopupTrigger()) {
                        showPopup(e.getPoint());
                    }
                }

            });

            // Columns exist at this point because the model derives them from the part's languages
            // at construction.
            for (int i = 0; i < table.getColumnCount(); i++) {
                table.getColumnModel().getColumn(i).setMinWidth(200);
            }

        }

        private void showPopup(final Point pointOnTable) {

            final int row = table.rowAtPoint(pointOnTable);
            final int column = table.columnAtPoint(pointOnTable);
            // A click outside any cell reports -1 for row or column, so no menu is shown.
            if (row < 0 || column < 0) {
                return;
            }

            // With one language or fewer there is no other column to copy from.
            if (model.getColumnCount() <= 1) {
                //---No menu.
                return;
            }

            JPopupMenu menu = new JPopupMenu();
            JMenu copyFrom = new JMenu(Babel.getInstance().getString("TranslationsPanel.copyCellFrom"));
            menu.add(copyFrom);

            //---First add the copy cell menu items.
            for (int i = 0; i < translations.getLanguages().size(); i++) {
                // Model columns map one to one onto the part's language list, so a language index
                // doubles as a column index. Skipping the clicked column leaves only other
                // languages as sources.
                if (i != column) {
                    MTLanguage lang = translations.getLanguages().get(i);
                    final int copyColumn = i;

                    // row and column are captured from the click, so the action copies into the
                    // cell that was clicked even if the selection changes before the menu item is
                    // chosen.
                    Action action = new AbstractAction(lang.getTitle()) {

                        @Override
                        public void actionPerformed(ActionEvent e) {
                            model.copyToCell(row, column, copyColumn);
                        }

                    };

                    copyFrom.add(action);
                }
            }

            copyFrom = new JMenu(Babel.getInstance().getString("TranslationsPanel.copyColumnFrom"));
            menu.add(copyFrom);

            //---Then add the copy column menu items.
            for (int i = 0; i < translations.getLanguages().size(); i++) {
                if (i != column) {
                    MTLanguage lang = translations.getLanguages().get(i);
                    final int copyColumn = i;

                    Action action = new AbstractAction(lang.getTitle()) {

                        @Override
                        public void actionPerformed(ActionEvent e) {

                            // Copying a whole column overwrites every row's text for the target
                            // language, so it asks for confirmation first; any answer other than
                            // Yes leaves the data untouched.
                            int result = JOptionPane.showConfirmDialog(TranslationsEditor.this,
                                    Babel.getInstance().getString("TranslationsEditor.copyColumnWarningMsg"),
                                    Babel.getInstance().getString("TranslationsEditor.copyColumnWarningTitle"),
                                    JOptionPane.YES_NO_OPTION);
                            if (result == JOptionPane.YES_OPTION) {
                                model.copyToColumn(column, copyColumn);
                            }
                        }

                    };

                    copyFrom.add(action);
                }
            }

            menu.show(table, pointOnTable.x, pointOnTable.y);
        }

        class TableModelImpl extends AbstractTableModel {

            @Override
            public Class<?> getColumnClass(int columnIndex) {
                return String.class;
            }

            @Override
            public int getColumnCount() {
                // Column count and titles are read live from the part, so they follow its current
                // language list.
                return translations.getLanguages().size();
            }

            @Override
            public int getRowCount() {
                // Row count follows whichever list keys currently refers to, which refresh() may
                // replace.
                return keys.size();
            }

            @Override
            public Object getValueAt(int rowIndex, int columnIndex) {
                String key = keys.get(rowIndex);
                MTLanguage lang = translations.getLanguages().get(columnIndex);
                return translations.getTranslation(key, lang);
            }

            @Override
            public String getColumnName(int column) {
                return translations.getLanguages().get(column).getTitle();
            }

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                // Every cell is editable; edits go straight to the part through setValueAt.
                return true;
            }

            @Override
            public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
                String key = keys.get(rowIndex);
                MTLanguage lang = translations.getLanguages().get(columnIndex);
                // Values from the text-field editor arrive as strings, so the cast matches what
                // the editor supplies.
                translations.setTranslation(key, lang, (String) aValue);
            }

            /**
             * Reads the source language's text for the row's key, stores it under the target
             * language, and repaints only the target cell. For example, row 2 with column 1 and
             * copyColumn 0 copies language 0's text for keys.get(2) into language 1.
             */
            public void copyToCell(int row, int column, int copyColumn) {
                String key = keys.get(row);
                MTLanguage toLang = translations.getLanguages().get(column);
                MTLanguage fromLang = translations.getLanguages().get(copyColumn);
                String text = translations.getTranslation(key, fromLang);
                translations.setTranslation(key, toLang, text);
                fireTableCellUpdated(row, column);
            }

            /**
             * Reuses copyToCell for each row, so one cell-updated event is fired per row rather
             * than a single table-wide event.
             */
            public void copyToColumn(int column, int copyColumn) {
                for (int row = 0; row < keys.size(); row++) {
                    copyToCell(row, column, copyColumn);
                }
            }

        }

    }

}
