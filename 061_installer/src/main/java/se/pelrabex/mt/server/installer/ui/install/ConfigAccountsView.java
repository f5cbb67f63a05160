/*
 * Wizard step that collects the accounts allowed to configure the server. The accounts start from
 * payaraConfig and are held in a sorted list model with no duplicates. The Add and Remove actions
 * edit that model, and each model event runs onAccountListUpdated, which decides whether Next is
 * allowed and notifies listeners through fireChange. Only getNextView writes the list back to
 * payaraConfig before it builds the PayaraConfigView step, so edits are not stored there if the
 * user goes back instead.
 */
package se.pelrabex.mt.server.installer.ui.install;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.mt.server.installer.DatabaseConfig;
import se.pelrabex.mt.server.installer.PayaraConfig;

public class ConfigAccountsView extends LogView {

    private static final Logger LOG = Logger.getLogger(PayaraConfigView.class.getName());
    private final InstallView previousView;
    private final DatabaseConfig dbConfig;
    private final PayaraConfig payaraConfig;
    /**
     * Set only by onAccountListUpdated, so it stays false until the model fires its first event,
     * even when the model starts with accounts loaded from payaraConfig.
     */
    private boolean inputValid = false;

    private final JTextField accountTextField = new JTextField();
    private final JList accountList = new JList();
    private final AccountListModel accountListModel;
    /**
     * Instance field initializers run before the constructor body, so this action exists when
     * initLayout and the selection listener use it; it starts disabled.
     */
    private final Action removeAction = createRemoveAction();

    public ConfigAccountsView(InstallView previousView,
            DatabaseConfig dbConfig,
            PayaraConfig payaraConfig) {
        this.previousView = previousView;
        this.dbConfig = dbConfig;
        this.payaraConfig = payaraConfig;
        // The model must exist before initLayout, which binds it to the JList and registers
        // listHandler on it.
        this.accountListModel = new AccountListModel(payaraConfig);

        initLayout();
    }

    @Override
    public String getTitle() {
        return "Step 4: Config accounts";
    }

    @Override
    public boolean isPreviousEnabled() {
        return true;
    }

    @Override
    public InstallView getPreviousView() {
        return previousView;
    }

    @Override
    public boolean isNextEnabled() {
        return inputValid;
    }

    @Override
    public InstallView getNextView() {
        if (inputValid) {
            // getAccounts hands over the model's backing list itself; the inputValid guard means
            // an empty list never gets past this step and null is returned instead.
            payaraConfig.setConfigAccounts(accountListModel.getAccounts());
            return new PayaraConfigView(this, dbConfig, payaraConfig);
        }
        return null;
    }

    @Override
    public boolean isWorking() {
        return false;
    }

    private void initLayout() {
        removeAll();
        setLayout(new MigLayout());

        var msg = "Before users can login to the server using their 2c8 accounts the server<br/>"
                + "needs to be registered and activated in the 2c8 Portal. Before performing<br/>"
                + "this step you need to manually assign one or more 2c8 accounts<br/>"
                + "that are allowed to configure the server. Note that this is only<br/>"
                + "used for installation/activation of the server and will not be used in<br/>"
                + "any way to allow access to the content on the server once it is activated.";

        add(new JLabel("<html>" + msg + "</html>"), "span,grow,wrap,gapbottom 10");
        add(new JLabel("Add 2c8 account:"));
        add(accountTextField, "width 200!");
        add(new JButton(createAddAction()), "wrap");

        add(new JLabel("Configuration accounts:"));
        accountList.setModel(accountListModel);
        add(new JScrollPane(accountList), "width 200!");
        add(new JButton(removeAction), "aligny bottom");

        // listHandler is declared further down but is still initialized before the constructor
        // body runs, so it is non-null here.
        accountListModel.addListDataListener(listHandler);

        // Remove follows the selection, but onAccountListUpdated can re-enable it with nothing
        // selected; the remove action checks the index itself.
        accountList.addListSelectionListener((ListSelectionEvent e)
                -> removeAction.setEnabled(accountList.getSelectedIndex() != -1));

        validate();
    }

    private void onAccountListUpdated() {
        // Example: removing the only account gives size 0, so Next turns off and Remove is
        // disabled.
        inputValid = accountListModel.getSize() > 0;
        fireChange();
        removeAction.setEnabled(accountListModel.getSize() > 0);
    }

    private Action createAddAction() {
        var action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Input is trimmed first, so " a@b " is checked and stored as "a@b".
                var email = accountTextField.getText().trim();
                if (isValidAccount(email)) {
                    accountListModel.addAccount(email);
                    // The field is cleared even when addAccount ignores a duplicate, so re-adding
                    // an existing address silently does nothing.
                    accountTextField.setText("");
                } else {
                    JOptionPane.showMessageDialog(ConfigAccountsView.this,
                            "2c8 account must be valid email address",
                            "Invalid account",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        };
        action.putValue(Action.NAME, "Add");
        return action;
    }

    private Action createRemoveAction() {
        var action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int index = accountList.getSelectedIndex();
                // -1 means no selection; without this check removeAccount would throw
                // IndexOutOfBoundsException.
                if (index > -1) {
                    accountListModel.removeAccount(index);
                }
            }
        };
        action.putValue(Action.NAME, "Remove");
        action.setEnabled(false);
        return action;
    }

    private boolean isValidAccount(String account) {
        if (account.isBlank()) {
            return false;
        }

        // Only the presence of '@' is checked: "a@" passes and "user.example" fails.
        return account.contains("@");
    }

    private final ListDataListener listHandler = new ListDataListener() {
        @Override
        public void intervalAdded(ListDataEvent e) {
            onAccountListUpdated();
        }

        @Override
        public void intervalRemoved(ListDataEvent e) {
            onAccountListUpdated();
        }

        @Override
        public void contentsChanged(ListDataEvent e) {
            onAccountListUpdated();
        }
    };

    /**
     * Keeps accounts sorted and unique and reports each change to Swing list listeners, which
     * reach listHandler.
     */
    private static class AccountListModel extends AbstractListModel<String> {

        private final List<String> accounts = new ArrayList<>();

        public AccountListModel(PayaraConfig payaraConfig) {
            accounts.addAll(payaraConfig.getConfigAccounts());
            Collections.sort(accounts);
        }

        public void addAccount(String account) {
            // Matching is exact and case-sensitive, so "A@x" and "a@x" are both kept.
            if (!accounts.contains(account)) {
                accounts.add(account);
                Collections.sort(accounts);
                // Sorting can move every element, so the whole range is reported as changed
                // instead of a single insertion.
                fireContentsChanged(this, 0, accounts.size());

            }
        }

        public void removeAccount(int index) {
            // Removing an element keeps the list sorted, so no re-sort is needed; index must be in
            // range.
            accounts.remove(index);
            fireIntervalRemoved(this, index, index);
        }

        @Override
        public int getSize() {
            return accounts.size();
        }

        @Override
        public String getElementAt(int index) {
            return accounts.get(index);
        }

        public Collection<String> getAccounts() {
            // Returns the backing list, not a copy; changes made through it fire no model events.
            return accounts;
        }

    }
}
