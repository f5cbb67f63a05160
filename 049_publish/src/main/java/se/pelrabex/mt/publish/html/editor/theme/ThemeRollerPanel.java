/*
 * Builds a theme editing panel: a combo box picks one of several sub-panels shown in a scroll
 * pane, and a drop-down button loads whole themes. Every sub-panel edits the same ThemePart: a
 * text panel, a description panel, and five panels of controls, each control bound to a
 * ThemeRoller key. A theme comes either from a bundled resource whose first line is a jQuery
 * ThemeRoller URL or from a URL the user types. Either way the URL is turned into key/value pairs,
 * written into the ThemePart, and each sub-panel is told to refresh its widgets from it. The
 * constructor must build the widgets before the sub-panels, and the sub-panels before the combo,
 * because each step reads what the step before it made.
 */
package se.pelrabex.mt.publish.html.editor.theme;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.mt.publish.html.Babel;
import se.pelrabex.mt.publish.html.theme.ThemePart;
import se.pelrabex.mt.publish.html.theme.themeroller.ThemeRollerConverter;
import se.pelrabex.mt.ui.buttons.UIDropDownButton;

public class ThemeRollerPanel extends JPanel {
  /**
   * Maps the label shown in the load menu to the classpath resource holding that theme.
   * LinkedHashMap keeps insertion order, so menu items appear in the order they are put below. The
   * first two labels come from a resource bundle; the rest are fixed English text.
   */
  private static Map<String, String> standardThemes = 
        new LinkedHashMap<String, String>();
  static {
    standardThemes.put(
      ResourceBundle.getBundle("/resources/HTMLProfileStrings").getString("2c8.standard"),
      "/resources/themeroller/themes/default");
    standardThemes.put(
      ResourceBundle.getBundle("/resources/HTMLProfileStrings").getString("2c8.theme1"),
      "/resources/themeroller/themes/theme1");
    standardThemes.put("Beige", "/resources/themeroller/themes/humanity");
    standardThemes.put("Black", "/resources/themeroller/themes/black");
    standardThemes.put("Blue", "/resources/themeroller/themes/cupertino");
    standardThemes.put("Green", "/resources/themeroller/themes/green");
    standardThemes.put("Grey", "/resources/themeroller/themes/overcast");
    standardThemes.put("Light grey", "/resources/themeroller/themes/blitzer");
    standardThemes.put("Yellow", "/resources/themeroller/themes/yellow");
  }
  
  /**
   * The single ThemePart that all controls and sub-panels read and write.
   */
  private ThemePart theme;
  /**
   * Sub-panels keyed by their localized label. Insertion order becomes the combo box order, and a
   * second put under an equal label would replace the earlier panel.
   */
  private Map<String, JPanel> panelMap = new LinkedHashMap<String, JPanel>();

  public ThemeRollerPanel(ThemePart theme) {
    this.theme = theme;
    // Creates the combo, the button and the scroll pane; every later step uses these fields, so
    // this must run first.
    initComponents();
    btnLoadTheme.setText(Babel.getInstance().getString("ThemeRollerPanel.loadTheme"));
    createThemeActions();
    sp.setBorder(BorderFactory.createEmptyBorder());
    setupPanels();
    // setupCombo builds its model from the panelMap keys, so the panels must already exist here.
    setupCombo();
    // The new model selects its first key, the text panel label. The item listener is added only
    // after the model is set, so it does not fire here, and the first panel has to be shown
    // explicitly.
    setPanel((String)cbThemePart.getSelectedItem());
  }
  
  /**
   * Adds one menu action per standard theme, plus a special action for entering a ThemeRoller URL
   * by hand. The casts work because initComponents creates btnLoadTheme as a UIDropDownButton,
   * even though the field is typed JButton.
   */
  private void createThemeActions() {
    for (Map.Entry<String, String> se : standardThemes.entrySet()) {
      // Held in a final local so the anonymous action can capture the path of its own map entry.
      final String resourcePath = se.getValue();
      Action action = new AbstractAction(se.getKey()) {
        public void actionPerformed(ActionEvent e) {
          setTheme(resourcePath);
        }
      };
      
      ((UIDropDownButton)btnLoadTheme).addAction(action);
    }
    
    ((UIDropDownButton)btnLoadTheme).setSpecialAction(new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        ThemeRollerConverter trc = new ThemeRollerConverter();
        Map<String, String> parameters = new HashMap<String, String>();
        // Collects the current value of every ThemeRoller key, so the dialog starts with a URL
        // describing the theme as it is now.
        for (String key : theme.getThemeRollerKeys())
          parameters.put(key, theme.getThemeRollerValue(key));
        String url = trc.createURLFromParameters(parameters);

        String jQueryURL = JOptionPane.showInputDialog("jQuery Theme", url);
        // A null result means the dialog was cancelled, and nothing changes.
        if (jQueryURL != null)
          try {
            // If parsing the edited URL fails, the error is logged and shown in a dialog instead
            // of thrown, and setTheme is never reached, so the theme stays as it was.
            ThemeRollerPanel.this.setTheme(trc.getParameters(jQueryURL));
          } catch (Exception ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(ThemeRollerPanel.this,
                    "Failed to parse jQuery URL",
                    "Failed",
                    JOptionPane.ERROR_MESSAGE);
          }
      }
    });
  }
  
  /**
   * Applies a bundled theme after the user confirms. Only the first line of the resource is read,
   * and it is parsed as a ThemeRoller URL. Unlike the URL dialog, any failure while reading or
   * parsing here is rethrown as a RuntimeException.
   */
  private void setTheme(String resourcePath) {
    int answer = JOptionPane.showConfirmDialog(this,
            Babel.getInstance().getString("GeneralThemePanel.applyThemeMessage"),
            Babel.getInstance().getString("GeneralThemePanel.applyTheme"),
            JOptionPane.YES_NO_OPTION);
    if (answer == JOptionPane.YES_OPTION) {
      try {
        BufferedReader reader = new BufferedReader(
          new InputStreamReader(
            getClass().getResourceAsStream(resourcePath)));
        String jQueryURL = reader.readLine();
        reader.close();
        setTheme(new ThemeRollerConverter().getParameters(jQueryURL));
      } catch (Exception ex) {
        throw new RuntimeException("failed to set theme", ex);
      }
    }
  }

  /**
   * Writes each given pair into the ThemePart, so keys missing from the map keep their current
   * values, then refreshes every sub-panel. The text and description panels have their own refresh
   * methods. Other panels are scanned only one level deep, calling updateControl on each direct
   * child that is a ThemeControl.
   */
  private void setTheme(Map<String, String> themeValues) {
    for (Map.Entry<String, String> se : themeValues.entrySet())
      theme.setThemeRollerValue(se.getKey(), se.getValue());
    
    // update all panels...
    for (JPanel panel : panelMap.values()) {
      if (panel instanceof ThemeTextPanel)
        ((ThemeTextPanel)panel).themeRollerValuesChanged();
      else if (panel instanceof ThemeDescriptionPanel)
        ((ThemeDescriptionPanel)panel).themeRollerValuesChanged();
      else
        for (Component c : panel.getComponents())
          if (c instanceof ThemeControl)
            ((ThemeControl)c).updateControl();
    }
  }
  
  /**
   * Shows the sub-panel stored under the given label in the scroll pane.
   */
  private void setPanel(String panel) {
    sp.setViewportView(panelMap.get(panel));
  }
  
  private void setupCombo() {
    cbThemePart.setModel(new DefaultComboBoxModel<>(panelMap.keySet().toArray()));
    cbThemePart.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        // A selection change fires both a DESELECTED and a SELECTED event; only the latter swaps
        // the view, so each change switches panels once.
        if (e.getStateChange() == ItemEvent.SELECTED) {
          setPanel((String)e.getItem());
        }
      }
    });
  }
  
  /**
   * Fills panelMap in the order the combo lists it: text, description, content, header, then
   * clickable default, active and hover. Each control gets the shared ThemePart, a localized
   * label, the ThemeRoller key it edits and a starting value. Key suffixes such as Content or
   * Hover tie a control to its group.
   */
  private void setupPanels() {
    panelMap.put(Babel.getInstance().getString("ThemeRollerPanel.text"), 
            new ThemeTextPanel(theme.getThemeText()));
    panelMap.put(Babel.getInstance().getString("ThemeRollerPanel.description"), 
            new ThemeDescriptionPanel(theme.getThemeDescription()));
      
    JPanel panel = new JPanel(new VerticalLayout());
    // Corner radius is the only slider given 0, 10 and 4 with "px" twice. The opacity sliders
    // below pass "%", an empty string, 0, 100 and 75, or 65 for the active group.
    panel.add(new SliderControl(theme, 
            Babel.getInstance().getString("ThemeEditor.cornerRadius"), 
            "cornerRadius", 
            "px", 
            "px", 
            0, 
            10, 
            4));
    panel.add(new ColorControl(theme, 
            Babel.getInstance().getString("ThemeEditor.background"), 
            "bgColorContent", 
            Color.WHITE));
    panel.add(new TextureControl(theme, 
            Babel.getInstance().getString("ThemeEditor.texture"), 
            "bgTextureContent", 
            "flat"));
    panel.add(new SliderControl(theme, 
            Babel.getInstance().getString("ThemeEditor.textureOpacity"), 
            "bgImgOpacityContent", 
            "%", 
            "", 
            0, 
            100, 
            75));
    panel.add(new ColorControl(theme, 
            Babel.getInstance().getString("ThemeEditor.borderColor"), 
            "borderColorContent", 
            new Color(0xaaaaaa)));
    panelMap.put(Babel.getInstance().getString("ThemeEditor.content"), panel);
        
    // The header group and the three clickable groups share one layout: background, texture,
    // texture opacity, border colour, text colour and icon colour.
    panel = new JPanel(new VerticalLayout());
    panel.add(new ColorControl(theme, 
            Babel.getInstance().getString("ThemeEditor.background"), 
            "bgColorHeader", 
            new Color(0xcccccc)));
    panel.add(new TextureControl(theme, 
            Babel.getInstance().getString("ThemeEditor.texture"), 
            "bgTextureHeader", 
            "glass"));
    panel.add(new SliderControl(theme, 
            Babel.getInstance().getString("ThemeEditor.textureOpacity"), 
            "bgImgOpacityHeader", 
            "%", 
            "", 
            0, 
            100, 
            75));
    panel.add(new ColorControl(theme, 
            Babel.getInstance().getString("ThemeEditor.borderColor"), 
            "borderColorHeader", 
            new Color(0xaaaaaa)));
    panel.add(new ColorControl(theme, 
            Babel.getInstance().getString("ThemeEditor.textColor"), 
            "fcHeader", 
            new Color(0x222222)));
    panel.add(new ColorControl(theme, 
            Babel.getInstance().getString("ThemeEditor.iconColor"), 
            "iconColorHeader", 
            new Color(0x222222)));
    panelMap.put(Babel.getInstance().getString("ThemeEditor.header"), panel);

    panel = new JPanel(new VerticalLayout());
    panel.add(new ColorControl(theme, 
            Babel.getInstance().getString("ThemeEditor.background"), 
            "bgColorDefault", 
            new Color(0xe6e6e6)));
    panel.add(new TextureControl(theme, 
            Babel.getInstance().getString("ThemeEditor.texture"), 
            "bgTextureDefault", 
            "glass"));
    panel.add(new SliderControl(theme, 
            Babel.getInstance().getString("ThemeEditor.textureOpacity"), 
            "bgImgOpacityDefault", 
            "%", 
            "", 
            0, 
            100, 
            75));
    panel.add(new ColorControl(theme, 
            Babel.getInstance().getString("ThemeEditor.borderColor"), 
            "borderColorDefault", 
            new Color(0xd3d3d3)));
    panel.add(new ColorControl(theme, 
            Babel.getInstance().getString("ThemeEditor.textColor"), 
            "fcDefault", 
            new Color(0x555555)));
    panel.add(new ColorControl(theme, 
            Babel.getInstance().getString("ThemeEditor.iconColor"), 
            "iconColorDefault", 
            new Color(0x888888)));
    panelMap.put(Babel.getInstance().getString("ThemeEditor.clickableDefault"), panel);
        
    panel = new JPanel(new VerticalLayout());
    panel.add(new ColorControl(theme, 
            Babel.getInstance().getString("ThemeEditor.background"), 
            "bgColorActive", 
            new Color(0xffffff)));
    panel.add(new TextureControl(theme, 
            Babel.getInstance().getString("ThemeEditor.texture"), 
            "bgTextureActive", 
            "glass"));
    panel.add(new SliderControl(theme, 
            Babel.getInstance().getString("ThemeEditor.textureOpacity"), 
            "bgImgOpacityActive", 
            "%",
            "", 
            0, 
            100, 
            65));
    panel.add(new ColorControl(theme, 
            Babel.getInstance().getString("ThemeEditor.borderColor"), 
            "borderColorActive", 
            new Color(0xaaaaaa)));
    panel.add(new ColorControl(theme, 
            Babel.getInstance().getString("ThemeEditor.textColor"), 
            "fcActive", 
            new Color(0x212121)));
    panel.add(new ColorControl(theme, 
            Babel.getInstance().getString("ThemeEditor.iconColor"), 
            "iconColorActive", 
            new Color(0x454545)));
    panelMap.put(Babel.getInstance().getString("ThemeEditor.clickableActive"), panel);

    panel = new JPanel(new VerticalLayout());
    panel.add(new ColorControl(theme, 
            Babel.getInstance().getString("ThemeEditor.background"), 
            "bgColorHover", 
            new Color(0xdadada)));
    panel.add(new TextureControl(theme, 
            Babel.getInstance().getString("ThemeEditor.texture"), 
            "bgTextureHover", 
            "glass"));
    panel.add(new SliderControl(theme, 
            Babel.getInstance().getString("ThemeEditor.textureOpacity"), 
            "bgImgOpacityHover", 
            "%", 
            "", 
            0, 
            100, 
            75));
    panel.add(new ColorControl(theme, 
            Babel.getInstance().getString("ThemeEditor.borderColor"), 
            "borderColorHover", 
            new Color(0x999999)));
    panel.add(new ColorControl(theme, 
            Babel.getInstance().getString("ThemeEditor.textColor"),
            "fcHover", 
            new Color(0x212121)));
    panel.add(new ColorControl(theme, 
            Babel.getInstance().getString("ThemeEditor.iconColor"),
            "iconColorHover", 
            new Color(0x454545)));
    panelMap.put(Babel.getInstance().getString("ThemeEditor.clickableHover"), panel);

  }

  @SuppressWarnings("unchecked")
  // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
  private void initComponents() {
    cbThemePart = new JComboBox();
    btnLoadTheme = new UIDropDownButton();
    sp = new JScrollPane();

    cbThemePart.setModel(new DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

    btnLoadTheme.setText("Load theme");

    GroupLayout layout = new GroupLayout(this);
    this.setLayout(layout);
    layout.setHorizontalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(layout.createSequentialGroup()
        .addContainerGap()
        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
          .addComponent(sp, GroupLayout.DEFAULT_SIZE, 572, Short.MAX_VALUE)
          .addGroup(layout.createSequentialGroup()
            .addComponent(cbThemePart, GroupLayout.PREFERRED_SIZE, 258, GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 177, Short.MAX_VALUE)
            .addComponent(btnLoadTheme, GroupLayout.PREFERRED_SIZE, 137, GroupLayout.PREFERRED_SIZE)))
        .addContainerGap())
    );
    layout.setVerticalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(layout.createSequentialGroup()
        .addContainerGap()
        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
          .addComponent(cbThemePart, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
          .addComponent(btnLoadTheme))
        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
        .addComponent(sp, GroupLayout.DEFAULT_SIZE, 279, Short.MAX_VALUE)
        .addContainerGap())
    );
  }// </editor-fold>//GEN-END:initComponents


  // Variables declaration - do not modify//GEN-BEGIN:variables
  private javax.swing.JButton btnLoadTheme;
  private javax.swing.JComboBox cbThemePart;
  private javax.swing.JScrollPane sp;
  // End of variables declaration//GEN-END:variables
  
}
