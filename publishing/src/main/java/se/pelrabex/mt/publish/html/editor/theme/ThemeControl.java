package se.pelrabex.mt.publish.html.editor.theme;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import se.pelrabex.mt.publish.html.Babel;
import se.pelrabex.mt.publish.html.theme.ThemePart;

/**
 * One row of the theme roller: a title, the control that edits one theme roller value and a
 * button that puts the default back. The control is built by the constructor, before the
 * subclass's own fields are set, so subclasses fill it in from their constructors.
 */
public abstract class ThemeControl extends JPanel {

    private final ThemePart theme;

    public ThemeControl(ThemePart theme, String title) {
        super(new BorderLayout(5, 0));
        this.theme = theme;
        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));

        JLabel lblTitle = new JLabel(title);
        lblTitle.setPreferredSize(new Dimension(160, lblTitle.getPreferredSize().height));
        add(lblTitle, BorderLayout.WEST);
        add(createControl(), BorderLayout.CENTER);

        JButton btnReset = new JButton(Babel.getInstance().getString("ThemeControl.reset"));
        btnReset.addActionListener(e -> resetToDefault());
        add(btnReset, BorderLayout.EAST);
    }

    /**
     * @return the component that edits the value
     */
    protected abstract JComponent createControl();

    /**
     * Stores the default value and shows it.
     */
    protected abstract void resetToDefault();

    /**
     * Shows the value the theme holds now.
     */
    protected abstract void updateControl();

    protected String getValue(String key) {
        return theme.getThemeRollerValue(key);
    }

    protected void setValue(String key, String value) {
        theme.setThemeRollerValue(key, value);
    }
}
