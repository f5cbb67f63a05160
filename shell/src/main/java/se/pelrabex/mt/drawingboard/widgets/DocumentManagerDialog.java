/*
 * Lists the document sources on the left and the settings editor of the selected source on the
 * right. Each selection calls showEditor. It clears the panel, then shows either a label
 * explaining why there is no editor or, after reading the kept settings in a SwingWorker, the
 * editor the source builds from them. The editor hands edited settings to save, which writes them
 * in another worker and shows an error dialog if writing fails. The shownSource field lets a late
 * read detect that the user has moved on and drop its result.
 */
package se.pelrabex.mt.drawingboard.widgets;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

import galvovan.language.Babel;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

/**
 * The document manager: lists the document sources, and shows the settings editor of the source
 * chosen. Settings that the editor hands over are kept in the repository and given to the source.
 */
class DocumentManagerDialog extends JDialog {

    private static final Logger LOG = Logger.getLogger(DocumentManagerDialog.class.getName());

    /**
     * Reads the kept settings of a source.
     */
    interface SettingsReader {
        /**
         * Called on a worker thread. A thrown exception is logged, and no editor appears.
         */
        String read(DocumentSource source) throws Exception;
    }

    /**
     * Keeps the settings of a source.
     */
    interface SettingsWriter {
        /**
         * Called on a worker thread. A thrown exception is logged and shown to the user in an
         * error dialog.
         */
        void write(DocumentSource source, String settings) throws Exception;
    }

    private final ResourceBundle strings = ResourceBundle.getBundle("WidgetStrings", Babel.getInstance().getCurrentLocale());
    private final JPanel editorPanel = new JPanel(new BorderLayout());
    /**
     * Written and read only on the event thread: by showEditor and by the read worker's done.
     */
    private DocumentSource shownSource;
    /**
     * When false, an editable source shows the "cannotKeep" label and its settings are never read.
     */
    private final boolean settingsKept;
    private final SettingsReader reader;
    private final SettingsWriter writer;

    /**
     * @param settingsKept whether the repository can keep the settings of the sources
     */
    DocumentManagerDialog(List<DocumentSource> sources, boolean settingsKept, SettingsReader reader,
            SettingsWriter writer) {
        setModalityType(ModalityType.APPLICATION_MODAL);
        setTitle(strings.getString("DocumentManager.title"));
        this.settingsKept = settingsKept;
        this.reader = reader;
        this.writer = writer;

        // The list is copied into an array, so sources added to the caller's list later are not
        // shown.
        JList<DocumentSource> list = new JList<>(sources.toArray(new DocumentSource[0]));
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(new UIListCellRenderer() {
            @Override
            public void updateRendererComponent(JLabel label, Object value) {
                DocumentSource source = (DocumentSource) value;
                label.setText(source.getTitle());
                // A null source icon stays null rather than being wrapped, so the row shows no
                // icon.
                label.setIcon(source.getIcon() == null ? null : new HiDpiIcon(source.getIcon()));
            }
        });
        list.addListSelectionListener(evt -> {
            // Skipping adjusting events avoids starting a settings read for every row passed while
            // dragging the selection.
            if (!evt.getValueIsAdjusting()) {
                showEditor(list.getSelectedValue());
            }
        });

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        buttons.add(new JButton(new AbstractAction(UIManager.getString("OptionPane.okButtonText", getLocale())) {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        }));
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(list), editorPanel);
        split.setDividerLocation(200);
        JPanel content = new JPanel(new BorderLayout());
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        content.add(split, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        // Closing the window disposes it just as OK does; neither writes anything itself.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setPreferredSize(new Dimension(750, 500));
        pack();
        // A null argument centres the dialog on the screen.
        setLocationRelativeTo(null);
        // Selecting the first row fires the listener above, so the first source's editor is
        // loading when the dialog opens. An empty list leaves the panel blank.
        if (!sources.isEmpty()) {
            list.setSelectedIndex(0);
        }
    }

    /**
     * Shows the source's settings editor, opened on the kept settings, or why there is none.
     */
    private void showEditor(DocumentSource source) {
        // Recorded first so that any read still running for an earlier source sees a different
        // value in done and discards its result.
        shownSource = source;
        // The previous editor is removed at once, so it is not left visible while the new source's
        // settings load.
        editorPanel.removeAll();
        editorPanel.revalidate();
        editorPanel.repaint();
        // The value is null when the selection is cleared; the panel then stays empty.
        if (source == null) {
            return;
        }
        if (!source.isSettingsEditable()) {
            setEditor(new JLabel(strings.getString("DocumentManager.noSettings"), SwingConstants.CENTER));
            return;
        }
        if (!settingsKept) {
            setEditor(new JLabel(strings.getString("DocumentManager.cannotKeep"), SwingConstants.CENTER));
            return;
        }
        // Reading the settings may hit the repository, so it runs off the event thread; done runs
        // back on it.
        new SwingWorker<String, Void>() {
            @Override
            protected String doInBackground() throws Exception {
                return reader.read(source);
            }

            @Override
            protected void done() {
                // Identity check, for example: the user selects A, then B before A's read
                // finishes. A's done sees shownSource == B and returns, so B's panel is not
                // replaced by A's editor.
                if (source != shownSource) {
                    return;
                }
                try {
                    // get() rethrows a failed read wrapped in an exception that the catch below
                    // logs. The save callback captures this source, so saves go to it.
                    JComponent editor = source.getEditorComponent(settings -> save(source, settings), get());
                    // A source may return null here; the panel then stays empty.
                    if (editor != null) {
                        setEditor(editor);
                    }
                } catch (Exception ex) {
                    // A failed read is only logged; the user sees an empty panel.
                    LOG.log(Level.WARNING, "Cannot read the settings of " + source.getID(), ex);
                }
            }
        }.execute();
    }

    /**
     * Used for the labels and for loaded editors. Revalidate and repaint are needed because the
     * panel's children changed after layout.
     */
    private void setEditor(JComponent editor) {
        editorPanel.removeAll();
        editorPanel.add(editor, BorderLayout.CENTER);
        editorPanel.revalidate();
        editorPanel.repaint();
    }

    /**
     * Runs for every settings hand-over from the editor, each in its own worker.
     */
    private void save(DocumentSource source, String settings) {
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                writer.write(source, settings);
                return null;
            }

            @Override
            protected void done() {
                // get() surfaces the writer's exception, which is otherwise lost inside the
                // worker.
                try {
                    get();
                } catch (Exception ex) {
                    LOG.log(Level.WARNING, "Cannot save the settings of " + source.getID(), ex);
                    // The dialog is owned by this dialog, so it appears over the manager.
                    JOptionPane.showMessageDialog(DocumentManagerDialog.this,
                            strings.getString("DocumentManager.saveFailed"), getTitle(), JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }
}
