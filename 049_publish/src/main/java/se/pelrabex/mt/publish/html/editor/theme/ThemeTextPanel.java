/*
 * Shows one row for each text style of a ThemeText, five in all: normal, anchor, anchor hover,
 * menu text and menu hover. Each row is a FontControl that edits one TextFontSetting through font,
 * style and size combo boxes and a colour swatch. Each change is written straight into the
 * setting. When theme values are replaced from outside, themeRollerValuesChanged makes each
 * setting reload them and pushes them back into the widgets, with writes back suppressed during
 * that push.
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
import se.pelrabex.mt.publish.html.theme.ThemeText;

public class ThemeTextPanel extends JPanel {
  private final FontControl normalTheme;
  private final FontControl anchorTheme;
  private final FontControl anchorHoverTheme;
  private final FontControl menuTextTheme;
  private final FontControl menuHoverTheme;

  /**
   * Creates new form ThemeTextPanel
   */
  public ThemeTextPanel(ThemeText themeText) {
    // The generated GroupLayout is replaced at once by a VerticalLayout, which stacks the rows.
    initComponents();
    setLayout(new VerticalLayout());
    add(normalTheme = new FontControl(themeText.getNormal()));
    add(anchorTheme = new FontControl(themeText.getAnchor()));
    add(anchorHoverTheme = new FontControl(themeText.getAnchorHover()));
    add(menuTextTheme = new FontControl(themeText.getMenuText()));
    add(menuHoverTheme = new FontControl(themeText.getMenuHover()));
  }
  
  public void themeRollerValuesChanged() {
    normalTheme.updateFromThemeRollerValues();
    anchorTheme.updateFromThemeRollerValues();
    anchorHoverTheme.updateFromThemeRollerValues();
    menuTextTheme.updateFromThemeRollerValues();
    menuHoverTheme.updateFromThemeRollerValues();
  }
  
  /**
   * One row: a fixed-width title, three combos and a colour swatch, all bound to a single
   * TextFontSetting.
   */
  private class FontControl extends JPanel {
    /**
     * Twenty sizes from 0.1em to 2.0em in steps of 0.1em; the setting's size is selected by
     * matching one of these strings.
     */
    private final String[] sizes = new String[] { 
      "0.1em", "0.2em", "0.3em", "0.4em", "0.5em", "0.6em",
      "0.7em", "0.8em", "0.9em", "1.0em", "1.1em", "1.2em", 
      "1.3em", "1.4em", "1.5em", "1.6em", "1.7em", "1.8em",
      "1.9em", "2.0em"};
    private final String[] styles = new String[] {
      "normal", "bold"
    };

    private ThemeText.TextFontSetting fontSetting;
    private JComboBox cbFontName;
    private JComboBox cbFontStyle;
    private JComboBox cbFontSize;
    private ChooseColorLabel colorLabel;
    /**
     * Cleared while the widgets are filled from the setting, so the listeners that save to the
     * setting ignore those programmatic changes.
     */
    private boolean react = true;

    public FontControl(ThemeText.TextFontSetting fontSetting) {
      this.fontSetting = fontSetting;
      setLayout(new BorderLayout());
      setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      add(createControl());
    }
    
    /**
     * The setting reloads first, then the widgets are set from it with react false. Without that
     * guard, setting the name combo would call saveFont, which would write the style and size
     * combos' old values over the freshly loaded ones.
     */
    public void updateFromThemeRollerValues() {
      fontSetting.updateFromThemeRollerValues();
      react = false;
      cbFontName.setSelectedItem(fontSetting.getFontName());
      cbFontStyle.setSelectedItem(fontSetting.getStyle());
      cbFontSize.setSelectedItem(fontSetting.getSize());
      colorLabel.setColor(fontSetting.getTextColor());
      react = true;
    }
    
    @SuppressWarnings("unchecked")
    private JComponent createControl() {
      JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
      JLabel label = new JLabel(fontSetting.getTitle() + ":");
      // A fixed label width of 125 pixels lines up the combos of all rows.
      label.setPreferredSize(
              new Dimension(125, label.getPreferredSize().height));
      panel.add(label);
      panel.add(cbFontName = new JComboBox());
      panel.add(cbFontStyle = new JComboBox());
      panel.add(cbFontSize = new JComboBox());
      
      // When a setting hides its size, the combo is still created and filled, so saveFont can
      // still read it.
      if (!fontSetting.isShowSize())
        cbFontSize.setVisible(false);
      
      String[] fontNames = GraphicsEnvironment.
        getLocalGraphicsEnvironment().
          getAvailableFontFamilyNames();
      cbFontName.setModel(new DefaultComboBoxModel(fontNames));
      cbFontStyle.setModel(new DefaultComboBoxModel(styles));
      cbFontSize.setModel(new DefaultComboBoxModel(sizes));

      // Initial selections are made before the listeners are added, so they do not trigger
      // saveFont.
      cbFontName.setSelectedItem(fontSetting.getFontName());
      cbFontStyle.setSelectedItem(fontSetting.getStyle());
      cbFontSize.setSelectedItem(fontSetting.getSize());
      
      ItemListener il = new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
          // Only SELECTED events save, so one change saves once rather than also on DESELECTED.
          if (react && e.getStateChange() == ItemEvent.SELECTED)
            saveFont();
        }
      };
      
      cbFontName.addItemListener(il);
      cbFontStyle.addItemListener(il);
      cbFontSize.addItemListener(il);
      
      colorLabel = new ChooseColorLabel(
        fontSetting.getTextColor(), Color.BLACK) {
        // Fills the whole label with the setting's current colour, read on every paint, in place
        // of the label's own rendering.
        protected void paintComponent(Graphics g) {
          Graphics2D g2 = (Graphics2D)g.create();
          g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
          g2.setColor(fontSetting.getTextColor());
          g2.fillRect(0, 0, getWidth(), getHeight());
          g2.dispose();
        }
      };
      // The spaces give the label a width in which to paint the swatch.
      colorLabel.setText("        ");
      colorLabel.addPropertyChangeListener(
        "selectedColor",
        new PropertyChangeListener() {
          public void propertyChange(PropertyChangeEvent evt) {
            if (react)
              fontSetting.setTextColor((Color)evt.getNewValue());
          }
        });
      panel.add(colorLabel);
      
      return panel;
    }
    
    /**
     * Writes all three combo values, not only the one that changed.
     */
    private void saveFont() {
      fontSetting.setFontName((String)cbFontName.getSelectedItem());
      fontSetting.setStyle((String)cbFontStyle.getSelectedItem());
      fontSetting.setSize((String)cbFontSize.getSelectedItem());
    }
    
  }

  // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
  private void initComponents() {
    GroupLayout layout = new GroupLayout(this);
    this.setLayout(layout);
    layout.setHorizontalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGap(0, 400, Short.MAX_VALUE));
    layout.setVerticalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGap(0, 300, Short.MAX_VALUE));
  }// </editor-fold>//GEN-END:initComponents


  // Variables declaration - do not modify//GEN-BEGIN:variables
  // End of variables declaration//GEN-END:variables
}
