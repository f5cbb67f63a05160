/*
 * Edits the text fonts of a theme description, with one row each for normal text, links, hovered
 * links and three heading levels. Each FontControl row edits one DescriptionFontSetting through
 * combo boxes for font family, style and size, plus a color swatch. A row writes only the value
 * the user changed. When the theme roller values change, themeRollerValuesChanged lets each
 * setting recompute itself and each row reload its controls. Its react flag is off during the
 * reload, so nothing is written back.
 */
package se.pelrabex.mt.publish.html.editor.theme;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.mt.publish.html.editor.ChooseColorLabel;
import se.pelrabex.mt.publish.html.theme.ThemeDescription;

public class ThemeDescriptionPanel extends JPanel {

    private FontControl normalTheme;
    private final FontControl anchorTheme;
    private final FontControl anchorHoverTheme;
    private final FontControl heading1Theme;
    private final FontControl heading2Theme;
    private final FontControl heading3Theme;

    /**
     * Creates new form ThemeDescriptionPanel
     */
    public ThemeDescriptionPanel(ThemeDescription themeText) {
        // initComponents sets a GroupLayout that the next line replaces with VerticalLayout, which
        // stacks the rows from top to bottom.
        initComponents();
        setLayout(new VerticalLayout());        
        add(normalTheme = new FontControl(themeText.getNormal()));
        add(anchorTheme = new FontControl(themeText.getAnchor()));
        add(anchorHoverTheme = new FontControl(themeText.getAnchorHover()));
        add(heading1Theme = new FontControl(themeText.getHeading1()));
        add(heading2Theme = new FontControl(themeText.getHeading2()));
        add(heading3Theme = new FontControl(themeText.getHeading3()));
    }

    /**
     * Refreshes every row from its setting after that setting recomputes itself from the theme
     * roller values.
     */
    public void themeRollerValuesChanged() {
        normalTheme.updateFromThemeRollerValues();
        anchorTheme.updateFromThemeRollerValues();
        anchorHoverTheme.updateFromThemeRollerValues();
        heading1Theme.updateFromThemeRollerValues();
        heading2Theme.updateFromThemeRollerValues();
        heading3Theme.updateFromThemeRollerValues();
    }

    private class FontControl extends JPanel {

        /**
         * Twenty sizes from 0.1em to 2.0em in steps of 0.1em; a stored size must match one of
         * these strings exactly to be selected.
         */
        private final String[] sizes = {
            "0.1em",
            "0.2em",
            "0.3em",
            "0.4em",
            "0.5em",
            "0.6em",
            "0.7em",
            "0.8em",
            "0.9em",
            "1.0em",
            "1.1em",
            "1.2em",
            "1.3em",
            "1.4em",
            "1.5em",
            "1.6em",
            "1.7em",
            "1.8em",
            "1.9em",
            "2.0em"};
        private final String[] styles = {"normal", "bold"};
        private ThemeDescription.DescriptionFontSetting fontSetting;
        private JComboBox cbFontName;
        private JComboBox cbFontStyle;
        private JComboBox cbFontSize;
        private ChooseColorLabel colorLabel;
        /**
         * Checked by the combo box and color listeners; set to false only during
         * updateFromThemeRollerValues.
         */
        private boolean react = true;

        public FontControl(ThemeDescription.DescriptionFontSetting fontSetting) {
            this.fontSetting = fontSetting;
            setLayout(new BorderLayout());
            setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            add(createControl());
        }

        public void updateFromThemeRollerValues() {
            fontSetting.updateFromThemeRollerValues();
            // Without this flag, setting the combo boxes from the theme roller values would save
            // them back, one by one.
            react = false;
            cbFontName.setSelectedItem(fontSetting.getFontName());
            cbFontStyle.setSelectedItem(fontSetting.getStyle());
            cbFontSize.setSelectedItem(fontSetting.getSize());
            // react is still false here, so any "selectedColor" change fired by setColor is not
            // written back.
            colorLabel.setColor(fontSetting.getTextColor());
            react = true;
        }

        private JComponent createControl() {
            JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            JLabel label = new JLabel(fontSetting.getTitle() + ":");
            // A fixed width of 125 pixels lines the combo boxes up across rows whatever the title
            // length; the height stays the label's own.
            label.setPreferredSize(new Dimension(125, label.getPreferredSize().height));
            panel.add(label);
            panel.add(cbFontName = new JComboBox());
            panel.add(cbFontStyle = new JComboBox());
            panel.add(cbFontSize = new JComboBox());
            // Only hidden: the user cannot change it, so the stored size is kept.
            if (!fontSetting.isShowSize()) {
                cbFontSize.setVisible(false);
            }
            // Only font families installed on this machine are offered. setSelectedItem ignores a
            // value that is not in an uneditable combo box's list. An unknown font, style or size
            // therefore leaves the first entry selected, which is stored only when that box is
            // changed.
            String[] fontNames = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
            cbFontName.setModel(new DefaultComboBoxModel(fontNames));
            cbFontStyle.setModel(new DefaultComboBoxModel(styles));
            cbFontSize.setModel(new DefaultComboBoxModel(sizes));
            // These selections run before the listeners are added below, so building the row
            // stores nothing.
            cbFontName.setSelectedItem(fontSetting.getFontName());
            cbFontStyle.setSelectedItem(fontSetting.getStyle());
            cbFontSize.setSelectedItem(fontSetting.getSize());

            ItemListener il = new ItemListener() {

                @Override
                public void itemStateChanged(ItemEvent e) {
                    if (react) {
                        // Changing a selection also fires DESELECTED for the old item; only the
                        // SELECTED event saves.
                        if (e.getStateChange() == ItemEvent.SELECTED) {
                            saveFont(e.getSource());
                        }
                    }
                }
            };
            cbFontName.addItemListener(il);
            cbFontStyle.addItemListener(il);
            cbFontSize.addItemListener(il);

            // The swatch fills itself with fontSetting's text color on every paint; the spaces set
            // below only give it its width.
            colorLabel = new ChooseColorLabel(fontSetting.getTextColor(), Color.BLACK) {

                @Override
                protected void paintComponent(Graphics g) {
                    Graphics2D g2 = (Graphics2D) g.create();
                    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
                    g2.setColor(fontSetting.getTextColor());
                    g2.fillRect(0, 0, getWidth(), getHeight());
                    g2.dispose();
                }
            };
            colorLabel.setText("        ");
            colorLabel.addPropertyChangeListener("selectedColor", new PropertyChangeListener() {

                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    // Writes the picked color into fontSetting, which is the color the swatch
                    // paints.
                    if (react) {
                        fontSetting.setTextColor((Color) evt.getNewValue());
                    }
                }
            });
            panel.add(colorLabel);

            return panel;
        }

        /**
         * Stores only the value of the combo box that changed.
         */
        private void saveFont(Object source) {
            if (source == cbFontName) {
                fontSetting.setFontName((String) cbFontName.getSelectedItem());
            } else if (source == cbFontStyle) {
                fontSetting.setStyle((String) cbFontStyle.getSelectedItem());
            } else {
                fontSetting.setSize((String) cbFontSize.getSelectedItem());
            }
        }
    }

    /**
     * Gives the panel a preferred size of 400 by 300 through an empty GroupLayout; the constructor
     * replaces this layout right after.
     */
    private void initComponents() {

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGap(0, 400, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGap(0, 300, Short.MAX_VALUE)
        );
    }
}
