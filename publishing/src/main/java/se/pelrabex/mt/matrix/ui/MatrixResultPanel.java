/*
 * Builds a matrix from the editor model's matrix in the background and shows either a table or a
 * message explaining why no table could be built. The constructor wires a MatrixWebTableModel that
 * keeps every row and column, plus a renderer that asks that table model for icons, and then calls
 * refresh once. refresh puts the JLayer into its loading state, starts the build, and switches
 * back to the event thread to replace the content. The table's double-click listeners open model
 * heads through the shell. The export button runs a PDF export in a SwingWorker, using the same
 * table model and renderer.
 */
package se.pelrabex.mt.matrix.ui;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ResourceBundle;
import java.util.concurrent.CompletionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLayer;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.matrix.export.pdf.MatrixPDFExport;
import se.pelrabex.mt.matrix.model.MatrixModel;
import se.pelrabex.mt.matrix.model.MatrixTooLargeException;
import se.pelrabex.mt.ui.table.UIWebTable;
import se.pelrabex.mt.ui.table.WebTableRenderer;

/**
 * Shows the result of the matrix being edited. The matrix is built in the background under a
 * loading layer; a matrix that can not be built shows why instead. A double click on the head of
 * a model opens the model, and the result can be exported to PDF.
 */
public class MatrixResultPanel extends JPanel {

    /**
     * Cell limit passed to the build; a matrix with more cells than this fails with
     * MatrixTooLargeException and shows the too-large message instead of a table.
     */
    private static final long MAX_CELLS = 250000L;

    private final ResourceBundle langBundle = ResourceBundle.getBundle("i18n");
    private final MatrixEditorModel model;
    private final Shell shell;
    private final MTLanguage language;
    private final MatrixWebTableModel tableModel;
    private final WebTableRenderer renderer;
    /**
     * Wraps content through the JLayer added below, so the loading state covers whatever table or
     * message is shown.
     */
    private final LoadingLayerUI loadingUI = new LoadingLayerUI();
    private final JPanel content = new JPanel(new BorderLayout());
    private final JButton btnExport = new JButton();

    public MatrixResultPanel(MatrixEditorModel model, Shell shell, DrawableIconFactory drawableIconFactory,
            MTLanguage language) {
        super(new BorderLayout());
        this.model = model;
        this.shell = shell;
        this.language = language;
        // The filter returns true for every id and context, so no row or column is filtered out.
        this.tableModel = new MatrixWebTableModel(model.getMatrix(), language, (id, context) -> true);
        // Icons come from tableModel.getIcon, which gives null for classifiers that are neither
        // heads nor relations.
        this.renderer = classifier -> tableModel.getIcon(classifier, drawableIconFactory, language);

        btnExport.setText(langBundle.getString("MatrixResultPanel.exportPDF"));
        // Stays disabled until a built matrix with at least one row and one column is shown.
        btnExport.setEnabled(false);
        btnExport.addActionListener(e -> exportPDF());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        buttons.add(btnExport);

        add(new JLayer<JComponent>(content, loadingUI), BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        refresh();
    }

    private void refresh() {
        loadingUI.setLoading(true);
        repaint();
        // whenComplete may run on a background thread, so every Swing change is posted to the
        // event thread with invokeLater.
        tableModel.refresh(language, MAX_CELLS).whenComplete((built, error) -> SwingUtilities.invokeLater(() -> {
            loadingUI.setLoading(false);
            content.removeAll();
            if (error != null) {
                // A failure that passes through a dependent stage, such as the thenApply in
                // refresh, arrives wrapped in CompletionException; unwrapping it lets the
                // MatrixTooLargeException check see the real cause.
                Throwable cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
                if (cause instanceof MatrixTooLargeException) {
                    content.add(new InvalidMatrixPanel(langBundle.getString("MatrixResultPanel.tooLarge")), BorderLayout.CENTER);
                } else {
                    Logger.getLogger(MatrixResultPanel.class.getName()).log(Level.SEVERE, "Failed to build matrix", cause);
                    // String.valueOf turns a null message into the text "null" instead of failing.
                    content.add(new InvalidMatrixPanel(String.valueOf(cause.getMessage())), BorderLayout.CENTER);
                }
            } else if (built != null) {
                content.add(createTable(built), BorderLayout.CENTER);
                // The counts read the model that refresh stored before this callback ran.
                btnExport.setEnabled(tableModel.getRowCount() > 0 && tableModel.getColumnCount() > 0);
            }
            content.revalidate();
            repaint();
        }));
    }

    /**
     * Both listeners capture built, so clicks always index into the matrix this table was created
     * for.
     */
    private UIWebTable createTable(MatrixModel built) {
        UIWebTable table = new UIWebTable(tableModel, renderer);
        table.getTable().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && shell != null) {
                    int row = table.getTable().rowAtPoint(e.getPoint());
                    int column = table.getTable().columnAtPoint(e.getPoint());
                    // Only column 0, the row head, opens anything; the table row index is used
                    // directly as the matrix row.
                    if (row >= 0 && column == 0) {
                        openIfModel(built.getRowContent(row).getObject());
                    }
                }
            }
        });
        table.getTable().getTableHeader().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int column = table.getTable().columnAtPoint(e.getPoint());
                // Header column 0 sits above the row heads, so header column n maps to matrix
                // column n - 1; for example, header column 3 opens column 2's object.
                if (e.getClickCount() == 2 && shell != null && column > 0) {
                    openIfModel(built.getColumnContent(column - 1).getObject());
                }
            }
        });
        return table;
    }

    /**
     * Objects that are not MTModelHeader, such as symbols, are ignored.
     */
    private void openIfModel(Object object) {
        if (object instanceof MTModelHeader) {
            shell.open((MTModelHeader) object);
        }
    }

    private void exportPDF() {
        // Disabled while exporting so that a second export cannot start; done re-enables it on the
        // event thread whatever the outcome.
        btnExport.setEnabled(false);
        MatrixPDFExport exporter = model.createPDFExport();
        String title = model.getMatrix().getTitle();
        new SwingWorker<MatrixPDFExport.ExportResult, Object>() {
            @Override
            protected MatrixPDFExport.ExportResult doInBackground() throws Exception {
                // Progress reports are ignored.
                return exporter.export(title, tableModel, renderer, progress -> {
                });
            }

            @Override
            protected void done() {
                btnExport.setEnabled(true);
                try {
                    MatrixPDFExport.ExportResult result = get();
                    // An error in the result still comes with an export path, so the warning is
                    // shown and the file is opened anyway.
                    if (result.getError().isPresent()) {
                        JOptionPane.showMessageDialog(MatrixResultPanel.this,
                                langBundle.getString("MatrixResultPanel.exportTooLarge"),
                                langBundle.getString("MatrixResultPanel.exportPDF"), JOptionPane.WARNING_MESSAGE);
                    }
                    Desktop.getDesktop().open(result.getExportPath().toFile());
                } catch (IOException | InterruptedException | java.util.concurrent.ExecutionException | UnsupportedOperationException ex) {
                    Logger.getLogger(MatrixResultPanel.class.getName()).log(Level.SEVERE, "Failed to export matrix", ex);
                    JOptionPane.showMessageDialog(MatrixResultPanel.this,
                            langBundle.getString("MatrixResultPanel.exportFailed"),
                            langBundle.getString("MatrixResultPanel.exportPDF"), JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }
}
