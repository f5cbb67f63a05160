/*
 * Builds a Swing panel that asks the user to opt in or out of usage data sharing. It holds a
 * toggle that starts switched on, a label that follows the toggle's state, a read-only wrapped
 * disclaimer and a submit button, with all texts read from the "i18n" resource bundle. Clicking
 * submit runs the registered listeners in the order they were added. show places the panel in an
 * application-modal dialog, blocks until the dialog closes and then returns the toggle state, and
 * main is a stand-alone launcher for it.
 */
package se.pelrabex.usagemonitor;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.mt.ui.custom.OnOffButton;
import se.pelrabex.mt.ui.laf.PelrabexLookAndFeel;

public class ConsentPanel extends JPanel {
    
    /**
     * Launcher for the panel alone. It applies the look and feel on the event thread, prints the
     * user's choice and exits the JVM when submit is pressed.
     */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                UIManager.setLookAndFeel(new PelrabexLookAndFeel());
                JFrame.setDefaultLookAndFeelDecorated(true);
                JDialog.setDefaultLookAndFeelDecorated(true);

                ConsentPanel consentPanel = new ConsentPanel();
                consentPanel.addSubmitListener(() -> {
                    System.out.println(consentPanel.isOn());
                    System.exit(0);
                });

                // Listeners run in the order they were registered, so the print-and-exit listener
                // added above fires before the dispose listener that show adds.
                show(consentPanel);
            } catch (Exception ex) {
                Logger.getLogger(ConsentPanel.class.getName()).log(Level.SEVERE, "", ex);
            }
        });
    }
    
    /**
     * setVisible on a modal dialog blocks the caller until the dialog is disposed by the submit
     * listener or hidden by closing it. Either way the toggle is read afterwards, so closing
     * without submitting returns the toggle's current state, which is on by default.
     */
    public static boolean show(ConsentPanel panel) {
        // With a null owner the dialog gets a shared hidden owner frame, and APPLICATION_MODAL
        // blocks input to every other window of the application while it is open.
        JDialog frame = new JDialog((Frame) null, "", Dialog.ModalityType.APPLICATION_MODAL);
        panel.addSubmitListener(() -> frame.dispose());
        frame.add(panel);
        frame.setSize(new Dimension(400, 240));
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        return panel.checkbox.isOn();
    }
    
    private final JLabel title;
    
    private final JLabel disclaimerTitle;
    private final JTextArea disclaimer;
    private final OnOffButton checkbox;
    private final JLabel checkboxIndicator;
    private final JButton submit;
    
    /**
     * Each element is run once per registration on submit, so adding the same Runnable twice runs
     * it twice.
     */
    private final List<Runnable> onSubmits;
    
    public ConsentPanel() {
        ResourceBundle i18n = ResourceBundle.getBundle("i18n");
        
        this.title = new JLabel(i18n.getString("consent.title"));
        this.disclaimerTitle = new JLabel(i18n.getString("consent.disclaimer.title"));
        this.disclaimer = new JTextArea(i18n.getString("consent.disclaimer.text"), 3, 20);
        this.checkbox = new OnOffButton(true);
        this.checkboxIndicator = new JLabel(i18n.getString("consent.checkbox.indicator.on"));
        // The action reads onSubmits only when it is clicked, so it does not matter that the list
        // is assigned after the button is built.
        this.submit = new JButton(new AbstractAction(i18n.getString("consent.submit")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                ConsentPanel.this.onSubmits.forEach(onSubmit -> onSubmit.run());
            }
        });
        this.onSubmits = new ArrayList<>();
        
        // All custom sizes are derived from the title's default font, so they keep its family and
        // change only style and size.
        Font font = title.getFont();
        title.setFont(font.deriveFont(Font.BOLD, 18f));
        title.setHorizontalAlignment(SwingConstants.CENTER);
        disclaimerTitle.setFont(font.deriveFont(Font.BOLD, 16f));
        disclaimer.setFont(font.deriveFont(12f));
        checkboxIndicator.setFont(font.deriveFont(Font.BOLD, 12f));
        checkboxIndicator.setHorizontalAlignment(SwingConstants.CENTER);
        
        checkbox.setRollover(true);
        
        disclaimer.setEditable(false);
        disclaimer.setLineWrap(true);
        disclaimer.setWrapStyleWord(true);
        
        // Three columns with only the middle one growing, and five rows: title, two rows for the
        // heading and toggle, disclaimer, then submit.
        setLayout(new MigLayout(
                "fill",
                "[][grow][]",
                "[][][][][]"));
        
        add(title, "cell 0 0, spanx 3, align center, grow");
        
        add(disclaimerTitle, "cell 0 1, spany 2, grow");
        add(new JLabel(""), "cell 1 1, spany 2, grow");
        // The toggle sits at the bottom of row 1 and its indicator at the top of row 2, both 90
        // pixels wide, so they form one centred stack beside the heading that spans both rows.
        add(checkbox, "cell 2 1, align center bottom, flowy, w 90!");
        add(checkboxIndicator, "cell 2 2, align center top, id a, w 90!");
        
        add(disclaimer, "cell 0 3, spanx 3, grow");
        
        add(submit, "cell 0 4, spanx 3, align center");
        
        // Keeps the indicator text in step with the toggle. The initial "on" text matches the
        // toggle being constructed in the on state.
        checkbox.addPropertyChangeListener("on", evt -> {
            String text = checkbox.isOn() ? 
                    i18n.getString("consent.checkbox.indicator.on") : 
                    i18n.getString("consent.checkbox.indicator.off");
            checkboxIndicator.setText(text);
        });
    }
    
    public boolean isOn() {
        return checkbox.isOn();
    }
    
    public synchronized void addSubmitListener(Runnable r) {
        onSubmits.add(r);
    }
    
    public synchronized void removeSubmitListener(Runnable r) {
        onSubmits.remove(r);
    }
    
}
