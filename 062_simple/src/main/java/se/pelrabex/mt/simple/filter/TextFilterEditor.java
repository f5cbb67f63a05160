/*
 * Swing panel that edits a TextFilter in place, with a search field, radio buttons for contains or
 * exact match, and check boxes for match case and whole words. Option changes are written to the
 * filter at once through updateFilter. Typing is debounced by a one-second timer, so the filter is
 * updated only after a pause. After each write the onChange callback runs, unless the filter was
 * not filtering and still is not. The filter object passed in is changed directly through
 * setFilterValues.
 */
package se.pelrabex.mt.simple.filter;

import java.awt.Font;
import java.awt.event.ItemEvent;
import java.util.ResourceBundle;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;

import se.pelrabex.mt.ui.text.UIDocumentAdapter;

public class TextFilterEditor extends JPanel {

    private static final ResourceBundle langBundle = ResourceBundle.getBundle("i18n");
    
    private final TextFilter filter;
    
    private final Runnable onChange;
    
    /**
     * Swing timer that fires on the event thread. It repeats by default, so timeout stops it to
     * get one update per pause in typing.
     */
    private final Timer timer;
    
    /** Creates new form TextFilterEditor */
    public TextFilterEditor(final Font font, final TextFilter filter, final Runnable onChange) {
        // Must run first, because it creates the components that the rest of the constructor
        // configures.
        initComponents();
        
        this.filter = filter;
        this.onChange = onChange;
        
        tfSearch.setFont(font);
        rbContains.setFont(font);
        rbExact.setFont(font);
        cbCase.setFont(font);
        cbWords.setFont(font);
        
        // Initial values are set before any listener is added, so loading the filter's own state
        // triggers neither updateFilter nor the timer.
        tfSearch.setText(filter.getSearchString());
        timer = new Timer(1000, evt -> timeout());
        tfSearch.getDocument().addDocumentListener(new UIDocumentAdapter() {
            @Override
            protected void onChange(DocumentEvent e) {
                // Each edit pushes the deadline back to one second after the latest change. For
                // example, typing "abc" quickly leads to a single update with "abc".
                if (timer.isRunning()) {
                    timer.restart();
                } else {
                    timer.start();
                }
            }
        });
        
        rbContains.setText(langBundle.getString("TextFilterEditor.contains"));
        rbExact.setText(langBundle.getString("TextFilterEditor.exactMatch"));
        
        // rbContains starts selected from initComponents, and selecting rbExact here deselects it
        // through the button group. Any match type other than EXACT_MATCH, such as STARTS_WITH,
        // shows as contains.
        rbExact.setSelected(filter.getMatchType() == TextFilter.MatchType.EXACT_MATCH);
        
        // Only the SELECTED event is handled. Switching buttons in the group fires DESELECTED on
        // one and SELECTED on the other, and handling both would update twice.
        rbContains.addItemListener(evt -> {
            if (evt.getStateChange() == ItemEvent.SELECTED) {
                updateFilter();
            }
        });
        
        rbExact.addItemListener(evt -> {
            if (evt.getStateChange() == ItemEvent.SELECTED) {
                updateFilter();
            }
        });
        
        cbCase.setSelected(filter.isMatchCase());
        // Check boxes update on both states, since unchecking changes the filter too.
        cbCase.addItemListener(evt -> updateFilter());
        
        cbWords.setSelected(filter.isMatchWholeWords());
        cbWords.addItemListener(evt -> updateFilter());
        
        // Deferred so the focus request runs after the constructor returns, when the panel can
        // have been placed in a window.
        SwingUtilities.invokeLater(() -> tfSearch.requestFocusInWindow());
    }

    private void updateFilter() {
        // With an empty search, toggling match case leaves both wasFiltering and isFiltering
        // false, so onChange is skipped. Clearing "abc" to "" still runs it, because the filter
        // was filtering before.
        final boolean wasFiltering = filter.isFiltering();
        
        // Any selection other than contains maps to EXACT_MATCH, so this editor never writes
        // STARTS_WITH or ENDS_WITH.
        filter.setFilterValues(rbContains.isSelected() ? TextFilter.MatchType.CONTAINS : TextFilter.MatchType.EXACT_MATCH, 
                               cbCase.isSelected(),  
                               cbWords.isSelected(), 
                               tfSearch.getText());
        
        if (wasFiltering || filter.isFiltering()) {
            onChange.run();
        }
    }
    
    private void timeout() {
        timer.stop();
        updateFilter();
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        matchModeGroup = new javax.swing.ButtonGroup();
        tfSearch = new javax.swing.JTextField();
        cbCase = new javax.swing.JCheckBox();
        cbWords = new javax.swing.JCheckBox();
        rbContains = new javax.swing.JRadioButton();
        rbExact = new javax.swing.JRadioButton();

        cbCase.setText(langBundle.getString("TextFilterEditor.matchCase"));

        cbWords.setText(langBundle.getString("TextFilterEditor.matchWholeWords"));

        matchModeGroup.add(rbContains);
        rbContains.setSelected(true);
        // These texts are replaced with localized ones in the constructor.
        rbContains.setText("jRadioButton1");

        matchModeGroup.add(rbExact);
        rbExact.setText("jRadioButton2");

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // The search field spans the full width and the options stack below it. The gap that
        // starts at 0 or 155 and can grow to any size takes up the spare width to their right.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(tfSearch)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(cbWords)
                            .addComponent(cbCase)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(rbContains)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(rbExact)))
                        .addGap(0, 155, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(tfSearch, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(rbContains)
                    .addComponent(rbExact))
                .addGap(18, 18, 18)
                .addComponent(cbCase)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cbWords)
                .addContainerGap(10, Short.MAX_VALUE))
        );
    }


    // Variables declaration
    private javax.swing.ButtonGroup matchModeGroup;
    private javax.swing.JCheckBox cbCase;
    private javax.swing.JCheckBox cbWords;
    private javax.swing.JRadioButton rbContains;
    private javax.swing.JRadioButton rbExact;
    private javax.swing.JTextField tfSearch;
    // End of variables declaration

}
