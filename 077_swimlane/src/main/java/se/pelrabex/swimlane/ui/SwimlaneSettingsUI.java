/*
 * A modal dialog that edits SwimlaneSettings, with subclasses supplying what OK does. It holds an
 * on/off switch, orientation and text alignment combos, and a SwimlaneSettingPanel for the
 * relations. The full constructor shows the relation panel and lets the switch toggle whether it
 * can be edited; the short constructor hides the panel and forces the switch on. OK calls
 * onConfirm and then closes the dialog. getSettings builds a fresh SwimlaneSettings from the
 * current widget state each time it is called.
 */
package se.pelrabex.swimlane.ui;

import java.awt.Component;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.store.SwimlaneRelationDirection;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.mt.ui.custom.OnOffButton;
import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

/**
 * The swimlane settings UI, dialog to configure the swimlane connection
 * settings.
 *
 */
public abstract class SwimlaneSettingsUI extends UIDialog {

    private final ResourceBundle langBundle = ResourceBundle.getBundle("i18n");
    private final SwimlaneSettingPanel settingsPanel;

    private OnOffButton oobSwimlane;
    private JLabel lblOrientation;
    private JComboBox<SwimlaneOrientation> comboOrientation;
    private JLabel lblTextAlignment;
    private JComboBox<SwimlaneTextAlignment> comboTextAlignment;

    /**
     * The invoker's window ancestor is cast to JFrame, so the invoker must sit inside a frame.
     */
    public SwimlaneSettingsUI(ModelType modelType, SymbolType swimlaneType, Collection<ModelingRules> modelingRules, SwimlaneSettings settings, Component invoker) {
        super((JFrame) SwingUtilities.getWindowAncestor(invoker), true);
        // The panel is created before initComponents, which adds it to the layout.
        this.settingsPanel = new SwimlaneSettingPanel(modelType, swimlaneType, modelingRules, settings);
        initComponents();
        // The switch starts from what settings.isSwimlane() holds.
        oobSwimlane.setOn(settings.isSwimlane());
        setupOrientationCombo(settings);
        setupTextAlignmentCombo(settings);
        // Sets the panel's starting editability directly, since the listener below only reacts to
        // later changes of the on property.
        settingsPanel.setEditable(oobSwimlane.isOn());
        oobSwimlane.addPropertyChangeListener("on", (evt) -> {
            settingsPanel.setEditable(oobSwimlane.isOn());
        });
        pack();
    }

    public SwimlaneSettingsUI(SwimlaneSettings settings, Component invoker) {
        super((JFrame) SwingUtilities.getWindowAncestor(invoker), true);
        // The empty panel is hidden, and with hidemode 3 in the layout it takes up no space.
        this.settingsPanel = new SwimlaneSettingPanel();
        this.settingsPanel.setVisible(false);
        initComponents();
        // The switch is forced on whatever settings.isSwimlane() holds.
        oobSwimlane.setOn(true);
        setupOrientationCombo(settings);
        setupTextAlignmentCombo(settings);
        pack();
    }

    public SwimlaneSettings getSettings() {
        SwimlaneSettings settings = new SwimlaneSettings(oobSwimlane.isOn(),
                (SwimlaneOrientation) comboOrientation.getSelectedItem(),
                (SwimlaneTextAlignment) comboTextAlignment.getSelectedItem());
        // Relations are copied only while the switch is on; when it is off, the result carries
        // orientation and alignment but an empty map. A later relation with the same symbol type
        // replaces the earlier edge type in the map.
        if (settings.isSwimlane()) {
            List<SwimlaneSettingPanel.Relation> relations = settingsPanel.getSettings();
            relations.forEach((relation) -> {
                settings.put(relation.symbolType(), relation.edgeType());
                if (SwimlaneRelationDirection.REVERSED.equals(relation.direction())) {
                    settings.addReversed(relation.symbolType());
                }
            });
        }
        return settings;
    }

    /**
     * Called on clicking OK.
     */
    protected abstract void onConfirm();

    private void setupOrientationCombo(SwimlaneSettings settings) {
        DefaultComboBoxModel<SwimlaneOrientation> model = new DefaultComboBoxModel<>(SwimlaneOrientation.values());
        comboOrientation.setModel(model);
        // Preselects the stored orientation; the renderer below gives AUTO, LEFT and TOP their
        // localized labels.
        comboOrientation.setSelectedItem(settings.getOrientation());
        comboOrientation.setRenderer(new UIListCellRenderer() {
            @Override
            public void updateRendererComponent(JLabel label, Object value) {
                if (value instanceof SwimlaneOrientation) {
                    switch ((SwimlaneOrientation) value) {
                        case AUTO -> {
                            label.setText(langBundle.getString("SwimlaneOrientation.auto"));
                        }
                        case LEFT -> {
                            label.setText(langBundle.getString("SwimlaneOrientation.left"));
                        }
                        case TOP -> {
                            label.setText(langBundle.getString("SwimlaneOrientation.top"));
                        }
                    }
                }
            }
        });
    }

    private void setupTextAlignmentCombo(SwimlaneSettings settings) {
        DefaultComboBoxModel<se.pelrabex.swimlane.ui.SwimlaneTextAlignment> model = new DefaultComboBoxModel<>(SwimlaneTextAlignment.values());
        comboTextAlignment.setModel(model);
        // Each SwimlaneTextAlignment value has a localized label in the renderer below.
        comboTextAlignment.setSelectedItem(settings.getTextAlignement());
        comboTextAlignment.setRenderer(new UIListCellRenderer() {
            @Override
            public void updateRendererComponent(JLabel label, Object value) {
                if (value instanceof SwimlaneTextAlignment) {
                    switch ((SwimlaneTextAlignment) value) {
                        case LEFT -> {
                            label.setText(langBundle.getString("SwimlaneTextAlignment.left"));
                        }
                        case CENTER -> {
                            label.setText(langBundle.getString("SwimlaneTextAlignment.center"));
                        }
                        case RIGHT -> {
                            label.setText(langBundle.getString("SwimlaneTextAlignment.right"));
                        }
                    }
                }
            }
        });
    }

    private void initComponents() {
        JLabel lblSwimlane = new JLabel(langBundle.getString("SwimlaneSettingsUI.swimlane"));
        oobSwimlane = new OnOffButton(true);

        lblOrientation = new JLabel(langBundle.getString("SwimlaneSettingsUI.Orientation"));
        comboOrientation = new JComboBox<>();
        lblTextAlignment = new JLabel(langBundle.getString("SwimlaneSettingsUI.TextAlignment"));
        comboTextAlignment = new JComboBox<>();

        JButton btnOk = new JButton();
        JButton btnCancel = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(langBundle.getString("SwimlaneSettingsUI.swimlane"));

        // The labels and combos change their enabled state only through this listener, so they
        // follow changes of the switch's on property.
        oobSwimlane.addPropertyChangeListener("on", (e) -> {
            lblOrientation.setEnabled(oobSwimlane.isOn());
            comboOrientation.setEnabled(oobSwimlane.isOn());
            lblTextAlignment.setEnabled(oobSwimlane.isOn());
            comboTextAlignment.setEnabled(oobSwimlane.isOn());
        });
        btnOk.setText(langBundle.getString("SwimlaneSettingsUI.OK"));
        btnCancel.setText(langBundle.getString("SwimlaneSettingsUI.Cancel"));
        // onConfirm runs before dispose, so the subclass acts while the dialog is still open.
        btnOk.addActionListener((e) -> {
            onConfirm();
            dispose();
        });
        btnCancel.addActionListener((e) -> {
            dispose();
        });

        // Two columns and five rows: switch, orientation, alignment, the relation panel spanning
        // both columns, then the buttons.
        MigLayout layout = new MigLayout("fillx, insets 14", "[][]", "[][][][][]");
        JPanel contentPanel = new JPanel();
        contentPanel.setLayout(layout);
        contentPanel.add(lblSwimlane);
        contentPanel.add(oobSwimlane, "gapbefore push, wrap");
        contentPanel.add(lblOrientation);
        // Both combos share size group sg1, so they get the same width, and the push gap
        // right-aligns them.
        contentPanel.add(comboOrientation, "sgx sg1, gapbefore push, wrap");
        contentPanel.add(lblTextAlignment);
        contentPanel.add(comboTextAlignment, "sgx sg1, gapbefore push, wrap");
        contentPanel.add(settingsPanel, "hidemode 3, span 2 1, wrap");
        // OK and Cancel share cell 1 4; the push gap before OK moves the pair to the right edge.
        contentPanel.add("cell 1 4, gapbefore push, gaptop 14", btnOk);
        contentPanel.add("cell 1 4, gaptop 14", btnCancel);
        getContentPane().add(contentPanel);
        // Pressing Enter in the dialog triggers OK.
        getRootPane().setDefaultButton(btnOk);
    }

}
