/*
 * Collects department and country as a wizard page, then either opens a reference page or commits
 * the activation on a background thread. The constructor swaps the design-time combo model for one
 * holding every ISO country code sorted by localized name, plus a renderer that shows names
 * instead of codes. init stores personal details passed in from an earlier step, sets up the
 * header and buttons, and pre-fills fields from any previous activation. The Next action hands all
 * values to the activator's setDetails before branching on isReferenceRequired. CommitWorker locks
 * the controls when it is constructed, runs commit off the event thread, and in done re-enables
 * them and shows either FinishedPanel or an error dialog.
 */
package se.pelrabex.mt.activation.impl.gui.panels;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingWorker;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.text.AbstractDocument;

import se.pelrabex.extensions.activation.Activation;
import se.pelrabex.mt.activation.ActivationException;
import se.pelrabex.mt.activation.impl.gui.Wizard;
import se.pelrabex.mt.ui.text.UIDocumentSizeFilter;
import se.pelrabex.slasclient.InvalidRequestException;
import se.pelrabex.slasclient.UnexpectedRequestException;

public class Details1Panel extends JPanel {

    private final ResourceBundle bundle = ResourceBundle.getBundle("i18n");
    private Wizard wizard;
    /**
     * These four are only passed through: init stores them and the Next action forwards them to
     * setDetails unchanged.
     */
    private String firstName = "";
    private String lastName = "";
    private String email = "";
    private String phone = "";

    /** Creates new form Details1Panel */
    public Details1Panel() {
        initComponents();
        // Replaces the "Item 1"…"Item 4" placeholder model that initComponents installs.
        locationComboBox.setModel(new LocationComboModel());
        // The model ignores codes it does not hold, so a default locale without a listed country
        // leaves the selection null; a default of en_US selects "US".
        locationComboBox.setSelectedItem(Locale.getDefault().getCountry());
        locationComboBox.setRenderer(new LocationListCellRenderer());
    }

    /**
     * Must run before the page is used, since the Next action and the commit worker both read the
     * wizard set here.
     */
    public void init(Wizard wizard, String firstName, String lastName,
            String email, String phone) {
        this.wizard = wizard;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.phone = phone;
        // adjust header
        this.wizard.setHeaderTitle(bundle.getString("User_details"));
        this.wizard.setHeaderDescription("<html>" +
                bundle.getString("User_details_description") + "</html>");
        // set panel as content
        this.wizard.setContent(this);

        this.wizard.getPreviousButton().setVisible(false);
        this.wizard.getNextButton().setVisible(true);
        // setAction also sets the button text from the action's NAME, the localized "Next".
        this.wizard.getNextButton().setAction(createNextAction());
        this.wizard.getAux1Button().setVisible(false);
        this.wizard.getAux2Button().setVisible(false);

        // initialize data
        companyLabel.setText(wizard.getActivator().getCompany());

        // Replaces the bold Tahoma fonts from initComponents on the company label and both field
        // labels, so those fonts show only before init.
        Font standardFont = new Font("SansSerif", Font.PLAIN, 14);
        companyLabel.setFont(standardFont);
        departmentLabel.setFont(standardFont);
        jLabel5.setFont(standardFont);

        // department
        boolean dp = wizard.getActivator().isDepartmentRequired();
        // The field is hidden when not required, but its text, blank or pre-filled from a previous
        // activation, is still passed to setDetails.
        departmentField.setVisible(dp);
        departmentLabel.setVisible(dp);
        // limit department field to 50 chars
        ( (AbstractDocument) departmentField.getDocument() ).setDocumentFilter(
                new UIDocumentSizeFilter(50));

        // set up conditional previous values
        Activation prev = wizard.getActivator().getPreviousActivation();
        // Without a previous activation, the department stays blank and the country stays at the
        // locale default; a previous country code not in the model leaves the selection unchanged.
        if ( prev != null ) {
            // previous values available!
            // department value
            departmentField.setText(prev.getDepartment());

            // location
            locationComboBox.setSelectedItem(prev.getCountry());
        }
    }

    /**
     * setDetails runs before the branch so both the reference page and the commit see the entered
     * values; constructing CommitWorker on the event thread locks the controls before execute
     * starts it, and a null selection is passed on as a null country.
     */
    private Action createNextAction() {
        Action action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // store information gathered
                wizard.getActivator().setDetails(departmentField.getText(),
                        firstName, lastName, email, phone, (String) locationComboBox.getSelectedItem());
                // go to reference (if required) or commit page
                if (wizard.getActivator().isReferenceRequired()) {
                    // reference page required
                    ReferencePanel panel = new ReferencePanel();
                    // initialize panel
                    panel.init(wizard);
                    // set panel as wizard content
                    wizard.setContent(panel);
                } else {
                    // conclude on execution (threaded)
                    new CommitWorker().execute();
                }
            }
        };
        action.putValue(Action.NAME, bundle.getString("Next"));
        return action;
    }

    private void initComponents() {

        jPanel1 = new JPanel();
        companyLabel = new JLabel();
        departmentField = new JTextField();
        departmentLabel = new JLabel();
        jLabel5 = new JLabel();
        locationComboBox = new JComboBox<>();

        // Fixing the inner panel's width at 318 keeps the form a constant width; this panel's
        // default FlowLayout centres it horizontally.
        jPanel1.setMaximumSize(new Dimension(318, 32767));
        jPanel1.setMinimumSize(new Dimension(318, 0));

        companyLabel.setFont(new Font("Tahoma", 1, 18));
        companyLabel.setText("Company");

        departmentLabel.setFont(new Font("Tahoma", 1, 11));
        // A local bundle with the same base name shadows the field, and only the two labels below
        // use it.
        ResourceBundle bundle = ResourceBundle.getBundle("i18n");
        departmentLabel.setText(bundle.getString("Department"));

        jLabel5.setFont(new Font("Tahoma", 1, 11));
        jLabel5.setText(bundle.getString("Location"));

        locationComboBox.setModel(new DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(companyLabel, GroupLayout.DEFAULT_SIZE, 298, Short.MAX_VALUE)
                    .addComponent(departmentField)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(departmentLabel)
                            .addComponent(jLabel5))
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addComponent(locationComboBox, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        // The vertical order is company name, an 18-pixel gap, the department label and field,
        // then the location label and combo; the closing gap takes any spare height.
        jPanel1Layout.setVerticalGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(companyLabel)
                .addGap(18, 18, 18)
                .addComponent(departmentLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(departmentField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel5)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(locationComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // The inner panel is the only child added here.
        add(jPanel1);
    }

    private JLabel companyLabel;
    private JTextField departmentField;
    private JLabel departmentLabel;
    private JLabel jLabel5;
    private JPanel jPanel1;
    private JComboBox locationComboBox;

    /**
     * Shows each code as a country name in the default locale's language, for example "SE" as
     * "Sweden" under English.
     */
    private static class LocationListCellRenderer extends DefaultListCellRenderer {

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index,
                boolean isSelected, boolean cellHasFocus) {
            try {
                // translate country code into country title
                Locale locale = Locale.getDefault();
                // A null value, which the combo renders when nothing is selected, makes the Locale
                // constructor throw; the catch leaves the value as is and the default renderer
                // draws it.
                Locale loc = new Locale(locale.getLanguage(), (String) value);
                value = loc.getDisplayCountry(locale);
            } catch (Throwable ex) {
                // ignore
            }
            // let the default implementation create and configure the component
            return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        }

    }

    /**
     * The code list is fixed at construction and only the selection changes, so the single event
     * the model fires is CONTENTS_CHANGED on selection.
     */
    private static class LocationComboModel implements ComboBoxModel {

        private final List<String> codes;
        private final Map<String, String> titleMap;
        private final EventListenerList listeners;
        /**
         * Stays null until setSelectedItem receives a code that is in the list.
         */
        private String selected;

        public LocationComboModel() {
            titleMap = new HashMap<>();
            listeners = new EventListenerList();
            // collect and translate country codes (that will be displayed)
            codes = new ArrayList<>(Arrays.asList(Locale.getISOCountries()));
            // do the translation
            Locale def = Locale.getDefault();
            // Each title is built once here so the sort below can look names up instead of
            // creating a Locale per comparison.
            for (String code : codes) {
                Locale loc = new Locale(def.getLanguage(), code);
                String title = loc.getDisplayCountry();
                titleMap.put(code, title);
            }
            // sort codes
            Collections.sort(codes, new Comparator<String>() {

                @Override
                public int compare(String c1, String c2) {
                    String t1 = titleMap.get(c1);
                    String t2 = titleMap.get(c2);
                    // String.compareTo orders by character code, not by locale collation, so a
                    // name that starts with an accented letter such as Å sorts after every name
                    // that starts with Z.
                    return t1.compareTo(t2);
                }
            });
        }

        @Override
        public void setSelectedItem(Object anItem) {
            // indexOf matches by equals, so an unknown code, a non-String or null changes nothing
            // and fires no event.
            int index = codes.indexOf(anItem);
            if (index != -1) {
                selected = (String) anItem;
                // notify listeners
                ListDataEvent evt = new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, index, index);
                // getListeners returns an array copy, so a listener may remove itself during
                // notification without disturbing the loop.
                for (ListDataListener l : listeners.getListeners(ListDataListener.class)) {
                    l.contentsChanged(evt);
                }
            }
        }

        @Override
        public Object getSelectedItem() {
            return selected;
        }

        @Override
        public int getSize() {
            return codes.size();
        }

        @Override
        public Object getElementAt(int index) {
            return codes.get(index);
        }

        @Override
        public void addListDataListener(ListDataListener l) {
            listeners.add(ListDataListener.class, l);
        }

        @Override
        public void removeListDataListener(ListDataListener l) {
            listeners.remove(ListDataListener.class, l);
        }

    }

    /**
     * Must be constructed on the event thread, because its constructor changes Swing components
     * directly.
     */
    private class CommitWorker extends SwingWorker<Void, Long> {

        public CommitWorker() {
            hibernate();
        }

        @Override
        protected Void doInBackground() throws Exception {
            // Runs on a worker thread; any exception is kept by SwingWorker and rethrown from get
            // wrapped in an ExecutionException.
            wizard.getActivator().commit();
            return null;
        }

        @Override
        protected void done() {
            try {
                // Controls are re-enabled first, so they come back on both the success and the
                // failure path.
                wakeup();
                // react to exceptions
                get();
                // done! go to finished page
                FinishedPanel panel = new FinishedPanel();
                panel.init(wizard);
                wizard.setContent(panel);
            } catch (ExecutionException ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                // The default text is the ExecutionException's own message, which is replaced
                // below for the three known cause types.
                String msg = ex.getMessage();
                Throwable th = ex.getCause();
                if (th instanceof InvalidRequestException) {
                    // Invalid-request failures show the explanation alone, while the next two
                    // cases add a localized prefix to the cause's message.
                    msg = ( (InvalidRequestException) th).getExplanation();
                } else if (th instanceof UnexpectedRequestException) {
                    msg = bundle.getString("undexpectedError") + ": " + th.getMessage();
                } else if (th instanceof ActivationException) {
                    msg = bundle.getString("activationError") + ": " + th.getMessage();
                }
                JOptionPane.showMessageDialog(Details1Panel.this, msg, bundle.getString("Activation_failed"),
                        JOptionPane.ERROR_MESSAGE);
            } catch (Exception ex) {
                // Reached on interruption or cancellation, and rethrown unchecked on the event
                // thread.
                throw new RuntimeException(ex);
            }
        }

        /**
         * Disables Next, shows its loading state and locks both inputs, so the entered values
         * cannot change while commit runs; the aux buttons are disabled too, although init hides
         * them.
         */
        private void hibernate() {
            // disable UI, then do the work...
            wizard.getNextButton().setEnabled(false);
            wizard.getNextButton().setLoading(true);
            // toggle off UI controls
            departmentField.setEnabled(false);
            locationComboBox.setEnabled(false);
            wizard.getAux1Button().setEnabled(false);
            wizard.getAux2Button().setEnabled(false);
        }

        /**
         * Reverses every change hibernate makes; a control added there needs a matching line here.
         */
        private void wakeup() {
            // (re)enable UI
            wizard.getNextButton().setEnabled(true);
            wizard.getNextButton().setLoading(false);
            departmentField.setEnabled(true);
            locationComboBox.setEnabled(true);
            wizard.getAux1Button().setEnabled(true);
            wizard.getAux2Button().setEnabled(true);
        }

    }
}
