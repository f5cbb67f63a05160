/*
 * Edits a report profile's title, description and start model. Typing writes the text straight
 * into ReportSettings, and picking a model from the chooser dialog stores it in SettingsInfoPart.
 * Each of these edits notifies the profile editor's panel edit listener. isChanged compares the
 * current field and label texts with a snapshot taken at the end of the constructor.
 */
package se.pelrabex.mt.publish.report.editor;

import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Objects;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.publish.report.Babel;
import se.pelrabex.mt.publish.report.IconHelper;
import se.pelrabex.mt.publish.report.ModelChooser;
import se.pelrabex.mt.publish.report.settings.ReportSettings;
import se.pelrabex.mt.publish.report.settings.SettingsInfoPart;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.text.UIDocumentAdapter;

public class ProfileInfoEditor extends EditorPanel {

    private final SettingsInfoPart profileInfo;
    private final WidgetFactory widgetFactory;
    private final ReportSettings settings;
    private final IconHelper iconHelper;
    /**
     * Taken from the profile editor and called by fireStateChanged on every edit.
     */
    private final ChangeListener editChangeListener;

    /**
     * Static fields holding the texts captured by setOriginalValues, which isChanged compares
     * against.
     */
    private static class OriginalValues {

        public static String title;
        public static String description;
        public static String startModel;
    }

    /**
     * Creates new form ProfileInfoEditor
     */
    public ProfileInfoEditor(ReportSettings settings, ReportProfileEditor profileEditor,
            SettingsInfoPart profileInfo, WidgetFactory widgetFactory, IconHelper iconHelper) {
        super(profileEditor);
        this.iconHelper = iconHelper;
        // Checked before any component is built, so a null info part fails at once with this
        // message.
        Objects.requireNonNull(profileInfo, "profileInfo can not be null");
        // Must run before the setText calls below, because it creates the labels and text fields.
        initComponents();
        this.widgetFactory = widgetFactory;
        this.profileInfo = profileInfo;
        this.settings = settings;
        this.editChangeListener = profileEditor.getPanelEditListener();
        lblTitle.setText(Babel.getInstance().getString("ProfileInfoPanel.titleLabel"));
        // Texts are filled in before the document listeners are added, so the initial values are
        // not written back to the settings and fire no change.
        tfTitle.setText(settings.getTitle());
        lblDescription.setText(Babel.getInstance().getString("ProfileInfoPanel.descriptionLabel"));
        tfDescription.setText(settings.getDescription());
        tfTitle.getDocument().addDocumentListener(new UIDocumentAdapter() {
            @Override
            protected void onChange(DocumentEvent e) {
                // Each edit of the title is written to the settings at once; there is no separate
                // apply step.
                ProfileInfoEditor.this.settings.setTitle(tfTitle.getText());
                fireStateChanged();
            }
        });
        tfDescription.getDocument().addDocumentListener(new UIDocumentAdapter() {
            @Override
            protected void onChange(DocumentEvent e) {
                ProfileInfoEditor.this.settings.setDescription(tfDescription.getText());
                fireStateChanged();
            }
        });

        lblStartModelTitle.setText(Babel.getInstance().getString("ProfileInfoEditor.startModel"));
        lblStartModel.setForeground(UIColorScheme.MAIN_COLOR_MEDIUM);
        lblStartModel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Opens the model chooser whenever the label is pressed; the label acts as a link.
        lblStartModel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                chooseStartModel();
            }
        });

        // Needs editChangeListener, assigned above, because updateStartModel ends by firing a
        // state change.
        updateStartModel();

        // Selects a field's whole text when it gains focus, so typing replaces the old value.
        FocusListener fl = new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                ((JTextField) e.getSource()).selectAll();
            }
        };
        tfTitle.addFocusListener(fl);
        tfDescription.addFocusListener(fl);

        // The focus request waits for a later event, after the panel can be placed in a window;
        // requestFocusInWindow has no effect on a component that is not yet displayable.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                tfTitle.requestFocusInWindow();
            }
        });
        // Runs last so the snapshot holds the start model label text set by updateStartModel.
        setOriginalValues();
    }

    private void setOriginalValues() {
        OriginalValues.title = tfTitle.getText();
        OriginalValues.description = tfDescription.getText();
        OriginalValues.startModel = lblStartModel.getText();
    }

    @Override
    public String getIconName() {
        return "newspaper.png";
    }

    @Override
    public boolean isChanged() {
        // The start model is compared by the label's displayed HTML text, not by the model object.
        return !OriginalValues.title.equals(tfTitle.getText())
                || !OriginalValues.description.equals(tfDescription.getText())
                || !OriginalValues.startModel.equals(lblStartModel.getText());
    }

    @Override
    public String getTitle() {
        return Babel.getInstance().getString("ProfileInfoPanel.title");
    }

    public void chooseStartModel() {
        Window parent = SwingUtilities.getWindowAncestor(this);
        // A null result leaves the start model and the label unchanged.
        MTModelHeader model = ModelChooser.chooseModel(widgetFactory, "", parent);
        if (model != null) {
            profileInfo.setStartModel(model);
            updateStartModel();
        }
    }

    private void updateStartModel() {
        if (profileInfo.getStartModel() == null) {
            // With no start model, the label shows an underlined prompt and no icon.
            lblStartModel.setText("<html><u>"
                    + Babel.getInstance().getString("ProfileInfoPanel.selectStartModel")
                    + "</u></html>");
            lblStartModel.setIcon(null);
        } else {
            lblStartModel.setText("<html><u>"
                    + profileInfo.getStartModel().getTitle() + "</u></html>");
            // Otherwise it shows the model title underlined, with a 16-pixel icon for the model's
            // type.
            lblStartModel.setIcon(iconHelper.getIcon(profileInfo.getStartModel().getType(), 16));
        }
        fireStateChanged();
    }

    private void fireStateChanged() {
        // The event's source is this panel, so the listener can tell which panel was edited.
        editChangeListener.stateChanged(new ChangeEvent(this));
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {

        lblTitle = new JLabel();
        tfTitle = new JTextField();
        lblDescription = new JLabel();
        lblStartModelTitle = new JLabel();
        lblStartModel = new JLabel();
        tfDescription = new JTextField();

        // These default English texts are replaced by the localized ones in the constructor.
        lblTitle.setText("Title:");

        lblDescription.setText("Description:");

        lblStartModelTitle.setText("Start model:");

        // The start model label starts with two spaces; updateStartModel replaces them before the
        // panel is shown.
        lblStartModel.setText("  ");

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The text fields and the start model label stretch with the panel width, starting from
        // 432 and 367 pixels by default.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(tfDescription, GroupLayout.DEFAULT_SIZE, 432, Short.MAX_VALUE)
                    .addComponent(lblTitle)
                    .addComponent(tfTitle, GroupLayout.DEFAULT_SIZE, 432, Short.MAX_VALUE)
                    .addComponent(lblDescription)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(lblStartModelTitle)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(lblStartModel, GroupLayout.DEFAULT_SIZE, 367, Short.MAX_VALUE)))
                .addGap(0, 0, 0))
        );
        // Rows stack top to bottom with an 18-pixel gap before the start model row; the bottom gap
        // starts at 149 pixels and absorbs extra height.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblTitle)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(tfTitle, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(lblDescription)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(tfDescription, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblStartModelTitle)
                    .addComponent(lblStartModel))
                .addContainerGap(149, Short.MAX_VALUE))
        );
    }// </editor-fold>                        

    // Variables declaration                     
    private JLabel lblDescription;
    /**
     * Shows the start model as an underlined link and opens the model chooser when pressed.
     */
    private JLabel lblStartModel;
    private JLabel lblStartModelTitle;
    private JLabel lblTitle;
    private JTextField tfDescription;
    private JTextField tfTitle;
    // End of variables declaration                   
}
