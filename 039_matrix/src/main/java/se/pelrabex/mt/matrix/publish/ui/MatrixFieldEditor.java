/*
 * A Swing panel that loads the matrix list from MatrixService on a SwingWorker and shows one radio
 * button per matrix, titled in the service's current language. A loading ticker fills the panel
 * until the list arrives. The chosen matrix UUID is kept in a field updated by button actions; an
 * initial empty UUID preselects the first matrix. Once the buttons are in place, the ticker stops
 * after a delay, is removed, and the enclosing window is repacked.
 */
package se.pelrabex.mt.matrix.publish.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.mt.matrix.service.MatrixService;
import se.pelrabex.mt.matrix.storage.Matrix;
import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;

/**
 * UI panel used to select a (single) matrix.
 */
public class MatrixFieldEditor extends JPanel {

    /**
     * Loaded when the panel is created; a missing "i18n" bundle or key throws
     * MissingResourceException.
     */
    private final ResourceBundle langBundle = ResourceBundle.getBundle("i18n");
    private final MatrixService service;
    private final JLabel tickerLabel;
    private final JLabel infoLabel;
    private final UIBarsLoadIcon ticker;
    private final ButtonGroup group;
    private final JCheckBox filterContext = new JCheckBox(langBundle.getString("MatrixFieldEditor.filterOnActiveModel"));
    private final JPanel buttons = new JPanel();
    /**
     * "" means no preselection; updated on the event thread by the radio button listeners.
     */
    private String selectedMatrixUUID;

    public MatrixFieldEditor(MatrixService service, String selectedMatrixUUID, boolean filter) {
        this.service = service;
        ticker = new UIBarsLoadIcon(new Dimension(32, 32), 3);
        tickerLabel = new JLabel(ticker);
        infoLabel = new JLabel(langBundle.getString("no.matrices"));
        group =  new ButtonGroup();
        // null is rejected; callers pass "" to let the first matrix be chosen.
        this.selectedMatrixUUID = Objects.requireNonNull(selectedMatrixUUID);
        ticker.start(tickerLabel);
        // A single column, where each radio button is placed by its row index.
        buttons.setLayout(new MigLayout("fill", "[]"));
        buttons.add(tickerLabel, "dock center");
        setLayout(new BorderLayout());
        add(buttons, BorderLayout.CENTER);
        // Returns at once; the buttons are added later in done() on the event thread.
        load();
    }

    /**
     * May still be "" when no matrices exist, or the given UUID when it matches no loaded matrix.
     */
    public String getSelectedUUID() {
        return selectedMatrixUUID;
    }

    public boolean isFilterContext() {
        return false;
    }

    private void load() {
        new SwingWorker<List<Matrix>, Void>() {
            @Override
            protected List<Matrix> doInBackground() throws Exception {
                // Runs off the event thread, so a slow service does not freeze the UI.
                return service.findMatrices();
            }
            @Override
            protected void done() {
                try {
                    // done() runs after the background work, so get() does not block; a failed
                    // lookup arrives as ExecutionException and is rethrown unchecked.
                    List<Matrix> matrices = get();

                    if(matrices.isEmpty()) {
                        buttons.add(infoLabel);
                    }
                    else {
                        for(int row = 0; row < matrices.size(); row++) {
                            Matrix matrix = matrices.get(row);
                            JRadioButton b = new JRadioButton(matrix.getTitle(service.getCurrentLanguage()));
                            b.setActionCommand(matrix.getUUID());
                            // The action command carries the UUID, so the listener needs no
                            // reference to the matrix.
                            b.addActionListener(e -> selectedMatrixUUID = e.getActionCommand());
                            group.add(b);

                            // Selection made from code fires no action event, so a preselected
                            // first matrix is stored here directly.
                            if(selectedMatrixUUID.equals("") && row == 0) {
                                selectedMatrixUUID = matrix.getUUID();
                                group.setSelected(b.getModel(), true);
                            }
                            else if(selectedMatrixUUID.equals(matrix.getUUID())) {
                                // The field already holds this UUID, so only the button state is
                                // set.
                                group.setSelected(b.getModel(), true);
                            }

                            buttons.add(b, "cell 0 " + row);
                        }
                    }

                    // The callback removes the ticker, relays out the panel and resizes the window
                    // to fit the new buttons.
                    ticker.stop(300, e -> {
                        buttons.remove(tickerLabel);
                        buttons.revalidate();
                        Window w = SwingUtilities.getWindowAncestor(MatrixFieldEditor.this);
                        // The window is null while the panel is not yet shown in one, so there is
                        // nothing to pack.
                        if(w != null) w.pack();
                    });
                } catch (InterruptedException | ExecutionException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }.execute();
    }
}
