/*
 * Builds the frame of the activation wizard and acts as the Wizard that each page configures for
 * itself. The constructor creates one Activator from the context, and every page reaches it
 * through getActivator, so what one page sets on it is seen by later pages. Pages take over the
 * header, the content area and the four buttons. start picks the first page and must run after
 * construction. An imported activation file is checked by constructing an ActivationImpl on it
 * before it is copied into the configuration directory and the context validates again.
 */
package se.pelrabex.mt.activation.impl.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import se.pelrabex.mt.activation.ActivationContext;
import se.pelrabex.mt.activation.ValidationException;
import se.pelrabex.mt.activation.impl.ActivationImpl;
import se.pelrabex.mt.activation.impl.Activator;
import se.pelrabex.mt.activation.impl.gui.panels.LicenseKeyPanel;
import se.pelrabex.mt.activation.impl.gui.panels.ReasonPanel;
import se.pelrabex.mt.ui.buttons.UILoadButton;

/**
 * Content of the activation wizard window: a header with title and description, the current page,
 * and the buttons the pages take over. Shared by the wizard frame and dialog.
 */
class WizardPanel extends JPanel implements Wizard {

    private final ActivationContext ctx;
    private final ValidationException reason;
    private final Activator activator;

    private final JLabel headerTitle = new JLabel();
    private final JLabel headerDescription = new JLabel();
    private final JPanel contentPanel = new JPanel(new BorderLayout());
    private final JButton previousButton = new JButton();
    private final UILoadButton nextButton = new UILoadButton();
    private final JButton aux1Button = new JButton();
    private final JButton aux2Button = new JButton();

    WizardPanel(ValidationException reason, ActivationContext ctx) {
        super(new BorderLayout());
        this.ctx = ctx;
        this.reason = reason;
        // Each panel creates a new activator, so a wizard that is opened again starts with fresh
        // state.
        this.activator = new Activator(ctx.getDefaultRootURL(), ctx.getVersion(), ctx.getConfDir(),
                ctx.getPrevConfDir(), true, ctx.getProduct());
        initComponents();
    }

    /**
     * Shows the first page: why activation is needed when there is a reason, else the licence key.
     */
    void start() {
        if (reason != null) {
            new ReasonPanel().init(this);
        } else {
            new LicenseKeyPanel().init(this);
        }
    }

    private void initComponents() {
        JPanel header = new JPanel();
        header.setLayout(new BoxLayout(header, BoxLayout.Y_AXIS));
        header.setBackground(Color.WHITE);
        header.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        headerTitle.setFont(headerTitle.getFont().deriveFont(Font.BOLD, 16f));
        header.add(headerTitle);
        header.add(headerDescription);

        JPanel top = new JPanel(new BorderLayout());
        top.add(header, BorderLayout.CENTER);
        top.add(new JSeparator(), BorderLayout.SOUTH);

        JPanel buttons = new JPanel(new BorderLayout());
        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT));
        left.add(aux1Button);
        left.add(aux2Button);
        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        right.add(previousButton);
        right.add(nextButton);
        buttons.add(new JSeparator(), BorderLayout.NORTH);
        buttons.add(left, BorderLayout.WEST);
        buttons.add(right, BorderLayout.EAST);

        // The content area has a fixed preferred size, so pages of different sizes that setContent
        // swaps in do not change the size the window was packed to.
        contentPanel.setPreferredSize(new Dimension(520, 320));

        add(top, BorderLayout.NORTH);
        add(contentPanel, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
    }

    @Override
    public void setHeaderTitle(String title) {
        headerTitle.setText(title);
    }

    @Override
    public void setHeaderDescription(String description) {
        headerDescription.setText(description);
    }

    @Override
    public void setContent(JComponent content) {
        // Only one page is shown at a time. revalidate and repaint are needed because the
        // component tree changes while the window may already be on screen.
        contentPanel.removeAll();
        contentPanel.add(content, BorderLayout.CENTER);
        contentPanel.revalidate();
        contentPanel.repaint();
    }

    @Override
    public JButton getPreviousButton() {
        return previousButton;
    }

    @Override
    public UILoadButton getNextButton() {
        return nextButton;
    }

    @Override
    public JButton getAux1Button() {
        return aux1Button;
    }

    @Override
    public JButton getAux2Button() {
        return aux2Button;
    }

    @Override
    public Activator getActivator() {
        return activator;
    }

    @Override
    public ValidationException getReason() {
        return reason;
    }

    /**
     * The file must carry the vendor's signature before it replaces the activation of this
     * version; the whole validation then runs on it.
     */
    @Override
    public void importActivationFile(File file) throws Exception {
        // The instance is not kept. Constructing it is the check, so a file that fails it throws
        // here, before the existing activation file is replaced.
        new ActivationImpl(file);
        File confDir = ctx.getConfDir();
        // The result of mkdirs is ignored. If the directory cannot be made, the copy below fails
        // with an IOException.
        confDir.mkdirs();
        // The target name depends on the version, so each version keeps its own activation file
        // and an import replaces only the file for this version.
        File target = new File(confDir, String.format(ActivationImpl.activationFileNameTemplate, ctx.getVersion()));
        Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // ctx.validate takes no file, so it can only see the import once the copy is in place.
        ctx.validate();
    }

    @Override
    public void validateActivation() throws ValidationException {
        ctx.validate();
    }
}
