/*
 * A popup that lists Document entries by title and icon. A double click with the left button
 * passes the item under the pointer to the subclass's openDocument and closes the popup. The
 * constructor fills the list in the given order, and the confirm, cancel and hide hooks do
 * nothing.
 */
package se.pelrabex.mt.drawingboard;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Popup displaying available documents
 */
public abstract class DocumentPopup extends UIPopup {

    // Variables declaration//GEN-BEGIN:variables
    private DefaultListModel<Document> lstModel = new DefaultListModel<>();
    private JList<Document> lstDocuments;
    // End of variables declaration//GEN-END:variables

    public DocumentPopup(List<Document> documents) {
        super(false, true);
        initComponents();
        // The model exists from field initialisation and initComponents binds it to the list, so
        // entries added here appear in the order given.
        documents.stream().forEach((document) -> {
            lstModel.addElement(document);
        });
        lstDocuments.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                // Assumes every list value is a Document, and builds a new HiDpiIcon each time a
                // cell is painted.
                JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                Document doc = (Document) value;
                label.setText(doc.getTitle());
                label.setIcon(new HiDpiIcon(doc.getIcon()));
                return label;
            }
        });
        lstDocuments.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Reacts only to the left button clicked more than once; single clicks just
                // select.
                if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() > 1) {
                    int index = lstDocuments.locationToIndex(e.getPoint());
                    // locationToIndex returns -1 for an empty list and otherwise the nearest cell,
                    // even below the last row. The popup closes whether or not a document was
                    // opened.
                    if (index >= 0) {
                        openDocument(lstModel.elementAt(index));
                    }
                    close(false);
                }
            }
        });
    }

    /**
     * Receives the document the user double-clicked.
     */
    public abstract void openDocument(Document doc);

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        lstDocuments = new JList<>();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        lstDocuments.setModel(this.lstModel);
        getContentPane().add(lstDocuments, java.awt.BorderLayout.CENTER);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Empty, so confirming, cancelling or hiding does nothing beyond the base class behaviour.
     */
    @Override
    protected void onConfirm() {
    }

    protected void onCancel() {
    }

    protected void onHide() {
    }
}
