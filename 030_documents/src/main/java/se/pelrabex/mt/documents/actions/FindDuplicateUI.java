/*
 * Shows the result of a duplicate search over a list of documents and collects the user's choices.
 * The constructor starts a DuplicateWorker, which asks the store for groups of duplicate headers
 * off the event thread. When the worker finishes, its done step runs on the event thread and
 * either shows a no-duplicates message or enlarges the panel and stacks one DuplicatePanel per
 * group. getResolvedDuplicates later reads those panels back into a map from each group's keeper
 * to its checked documents.
 */
package se.pelrabex.mt.documents.actions;

import java.awt.Dimension;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.BoxLayout;
import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTStore;

public class FindDuplicateUI extends JPanel {

    private static final ResourceBundle langBundle = ResourceBundle.getBundle("/DocumentStrings");
    /**
     * The store the worker queries for duplicates.
     */
    private final MTStore store;

    /**
     * The scroll pane stays hidden and the panel stays at 700 by 100 until the worker finishes.
     * Only document IDs are handed to the worker.
     */
    public FindDuplicateUI(MTStore store, List<MTDocument> values) {
        this.store = store;
        initComponents();
        contentScrollPane.setVisible(false);
        pnlResults.setPreferredSize(new Dimension(700, 100));
        setPreferredSize(new Dimension(700, 100));
        var worker = new DuplicateWorker(values.stream()
                .map(doc -> doc.getID())
                .collect(Collectors.toList()));
        worker.execute();
    }

    /**
     * Returns an empty map until the worker has added panels. Groups with no checked documents are
     * left out. Each panel's keeper becomes a map key, so if two panels keep equal headers, only
     * the later panel's entry remains.
     */
    public Map<MTDocumentHeader, List<MTDocumentHeader>> getResolvedDuplicates() {
        Map<MTDocumentHeader, List<MTDocumentHeader>> result = new HashMap<>();
        Arrays.asList(pnlContent.getComponents()).stream()
                .filter(comp -> comp instanceof DuplicatePanel)
                .map(comp -> (DuplicatePanel) comp)
                .filter(duplicatePanel -> !duplicatePanel.getToReplace().isEmpty())
                .forEach(duplicatePanel -> {
                    result.put(duplicatePanel.getToKeep(), duplicatePanel.getToReplace());
                });
        return result;
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        pnlResults = new JPanel();
        contentScrollPane = new JScrollPane();
        pnlContent = new JPanel();
        lblDescription = new JLabel();

        // No border, and only a vertical scroll bar can appear.
        contentScrollPane.setBorder(null);
        contentScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        // Y_AXIS stacks the DuplicatePanels that are added later from top to bottom, in group
        // order.
        pnlContent.setLayout(new BoxLayout(pnlContent, BoxLayout.Y_AXIS));
        contentScrollPane.setViewportView(pnlContent);

        // Placeholder text, replaced once the search completes.
        lblDescription.setText("jLabel2"); // NOI18N

        // The description label sits on top and the scroll pane fills the remaining height below
        // it.
        GroupLayout pnlResultsLayout = new GroupLayout(pnlResults);
        pnlResults.setLayout(pnlResultsLayout);
        pnlResultsLayout.setHorizontalGroup(
            pnlResultsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(contentScrollPane)
            .addGroup(GroupLayout.Alignment.TRAILING, pnlResultsLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblDescription, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );
        pnlResultsLayout.setVerticalGroup(
            pnlResultsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlResultsLayout.createSequentialGroup()
                .addGap(6, 6, 6)
                .addComponent(lblDescription)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(contentScrollPane, GroupLayout.DEFAULT_SIZE, 5, Short.MAX_VALUE))
        );

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(pnlResults, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 75, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(pnlResults, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 38, Short.MAX_VALUE)
        );
    }// </editor-fold>//GEN-END:initComponents

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:variables
    private JScrollPane contentScrollPane;
    private JLabel lblDescription;
    private JPanel pnlContent;
    private JPanel pnlResults;
    // End of variables declaration//GEN-END:variables

    private class DuplicateWorker extends SwingWorker<List<List<MTDocumentHeader>>, Void> {

        /**
         * IDs of the documents to search.
         */
        private final List<Long> documentsIds;

        public DuplicateWorker(List<Long> documentsIds) {
            this.documentsIds = documentsIds;
        }

        /**
         * Runs off the event thread. Each inner list is one duplicate group, and its first entry
         * becomes that panel's initial keeper.
         */
        @Override
        protected List<List<MTDocumentHeader>> doInBackground() throws Exception {
            return store.getDocumentStore().findDuplicateDocumentHeaders(documentsIds);
        }

        /**
         * Runs on the event thread after the search. If no groups are found, the scroll pane is
         * removed and the description shows the no-duplicates message at 18 points.
         */
        @Override
        protected void done() {
            try {
                var findDuplicateDocumentHeaders = get();
                if (findDuplicateDocumentHeaders.isEmpty()) {
                    pnlResults.remove(contentScrollPane);
                    lblDescription.setText(langBundle.getString("FindDuplicateUI.noDuplicatesDescription"));
                    lblDescription.setFont(lblDescription.getFont().deriveFont(18f));
                }
                else {
                    // The three preferred sizes grow from 700 by 100 to 700 by 400, and the window
                    // is packed to match before the panels are added.
                    contentScrollPane.setVisible(true);
                    contentScrollPane.setPreferredSize(new Dimension(700, 400));
                    pnlResults.setPreferredSize(new Dimension(700, 400));
                    setPreferredSize(new Dimension(700, 400));
                    SwingUtilities.getWindowAncestor(FindDuplicateUI.this).pack();
                    // The description pattern receives the number of groups.
                    lblDescription.setText(String.format(
                            langBundle.getString("FindDuplicateUI.description"), findDuplicateDocumentHeaders.size()));

                    // Only the first panel is created with first set to true, so it alone hides
                    // its separator.
                    for (int i = 0; i < findDuplicateDocumentHeaders.size(); i++) {
                        pnlContent.add(new DuplicatePanel(findDuplicateDocumentHeaders.get(i), i == 0));
                    }

                }
            }
            catch (InterruptedException | ExecutionException ex) {
                // A failed or interrupted search is only logged, and the panel stays in its
                // initial state.
                Logger.getLogger(FindDuplicateUI.class.getName()).log(Level.SEVERE, null, ex);
            }

        }
    }
}
