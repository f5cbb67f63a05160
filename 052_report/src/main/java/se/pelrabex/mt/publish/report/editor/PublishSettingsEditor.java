/*
 * Chooses the report format with two radio buttons and writes it into the caller's property map
 * under "content-type", as "application/docx" for Word or "application/pdf" for PDF. Word is
 * selected by default, and PDF starts selected only when the map already holds the PDF type. The
 * map is changed in place, so the caller sees the choice without reading the panel.
 */
package se.pelrabex.mt.publish.report.editor;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.LayoutStyle;

import se.pelrabex.mt.publish.report.Babel;

/**
 * Input panel for choosing the report format.
 *
 */
public class PublishSettingsEditor extends JPanel {

    /**
     * Creates new form PublishSettingsEditor
     */
    public PublishSettingsEditor(final Map<String, Object> props) {
        // Creates the buttons and selects Word before the stored format is read below.
        initComponents();

        lblFormat.setText(Babel.getInstance().getString("PublishSettingsEditor.format"));

        // The value is cast to String, so a value of another type in the map throws here; a
        // missing key leaves Word selected.
        String contentType = (String) props.get("content-type");
        if ("application/pdf".equals(contentType)) {
            // Set before the listener is attached, so preselecting PDF does not write to the map;
            // if the key is missing, the map stays without "content-type" until the user picks a
            // format.
            rbPDF.setSelected(true);
        }

        ItemListener il = new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // Switching buttons also fires DESELECTED on the other button; only SELECTED is
                // handled, so each switch writes the map once.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    if (e.getSource() == rbWord) {
                        // Word is stored as "application/docx".
                        props.put("content-type",
                                "application/docx");
                    } else if (e.getSource() == rbPDF) {
                        props.put("content-type",
                                "application/pdf");
                    }
                }
            }
        };
        rbPDF.addItemListener(il);
        rbWord.addItemListener(il);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {

        // The button group keeps Word and PDF mutually exclusive.
        buttonGroup1 = new ButtonGroup();
        lblFormat = new JLabel();
        rbWord = new JRadioButton();
        rbPDF = new JRadioButton();

        lblFormat.setText("Report format:");

        buttonGroup1.add(rbWord);
        // Word is the selection shown when the map does not ask for PDF.
        rbWord.setSelected(true);
        rbWord.setText("Word");

        buttonGroup1.add(rbPDF);
        rbPDF.setText("PDF");

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // Label and both buttons sit in one row; the trailing gap starts at 157 pixels and takes
        // up extra width.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblFormat)
                .addGap(18, 18, 18)
                .addComponent(rbWord)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(rbPDF)
                .addContainerGap(157, Short.MAX_VALUE))
        );
        // The three components are centered on one row, and a trailing gap of at least 218 pixels
        // fills the rest of the height.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                    .addComponent(lblFormat)
                    .addComponent(rbWord)
                    .addComponent(rbPDF))
                .addContainerGap(218, Short.MAX_VALUE))
        );
    }// </editor-fold>                        


    // Variables declaration                     
    private ButtonGroup buttonGroup1;
    private JLabel lblFormat;
    /**
     * Selecting it stores "application/pdf" in the property map.
     */
    private JRadioButton rbPDF;
    /**
     * Selected by default; selecting it stores "application/docx" in the property map.
     */
    private JRadioButton rbWord;
    // End of variables declaration                   
}
