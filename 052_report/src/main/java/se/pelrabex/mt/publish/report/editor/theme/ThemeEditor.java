/*
 * Provides the theme tab of the report profile editor. It combines a text panel for the theme with
 * a draw-shadows checkbox. Checkbox changes are written straight into the ThemePart, and the
 * editor's panel edit listener is told about them. The text panel reports through the same
 * listener. isChanged compares the checkbox with its value at construction and also asks the text
 * panel.
 */
package se.pelrabex.mt.publish.report.editor.theme;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import se.pelrabex.mt.publish.report.Babel;
import se.pelrabex.mt.publish.report.editor.EditorPanel;
import se.pelrabex.mt.publish.report.editor.ReportProfileEditor;
import se.pelrabex.mt.publish.report.theme.ThemePart;

public class ThemeEditor extends EditorPanel {

  private final ChangeListener changeListener;
  /**
   * Holds the checkbox state captured once, right after it was loaded from the theme, and used as
   * the baseline for isChanged.
   */
  private final boolean initialShadowCB;
  private final ThemeTextPanel themeTextPanel;

  public ThemeEditor(final ReportProfileEditor edt, final ThemePart theme) {
    super(edt);
    // This must run first, because pnlTheme and drawShadowsCheckBox are created only inside
    // initComponents.
    initComponents();
    this.changeListener = edt.getPanelEditListener();
    this.themeTextPanel = new ThemeTextPanel(theme, this.changeListener);
    this.pnlTheme.add(themeTextPanel);
    // The localized label replaces the fixed "draw shadows" text set in initComponents.
    this.drawShadowsCheckBox.setText(
            Babel.getInstance().getString(
                    "ThemeEditor.drawShadows"));
    // The value is set before the item listener is added. Loading the saved value therefore
    // neither writes back to the theme nor fires a change event.
    this.drawShadowsCheckBox.setSelected(theme.isDrawShadows());
    this.drawShadowsCheckBox.addItemListener((e) -> {
              theme.setDrawingShadows(this.drawShadowsCheckBox.isSelected());
              this.changeListener.stateChanged(new ChangeEvent(this));
            });
    this.initialShadowCB = this.drawShadowsCheckBox.isSelected();
  }

  @Override
  public String getIconName() {
    return "painters_palette.png";
  }

  @Override
  public boolean isChanged() {
    // The check compares states, not events. If the baseline is true and the user unchecks and
    // then rechecks the box, the checkbox part is false again, even though the theme was written
    // twice and two change events fired.
    return this.initialShadowCB != this.drawShadowsCheckBox.isSelected()
            || this.themeTextPanel.isChanged();
  }

  @Override
  public String getTitle() {
    return Babel.getInstance().getString("ThemeEditor.title");
  }

  @SuppressWarnings("unchecked")
  // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
  private void initComponents() {

    pnlTheme = new javax.swing.JPanel();
    drawShadowsCheckBox = new javax.swing.JCheckBox();

    pnlTheme.setLayout(new java.awt.BorderLayout());

    drawShadowsCheckBox.setText("draw shadows");
    // The 15-pixel left inset indents the checkbox. In the vertical layout it sits above pnlTheme,
    // which takes up the remaining height.
    drawShadowsCheckBox.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 15, 1, 1));

    javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
    this.setLayout(layout);
    layout.setHorizontalGroup(
      layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(layout.createSequentialGroup()
        .addGap(0)
        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
          .addComponent(pnlTheme, javax.swing.GroupLayout.DEFAULT_SIZE, 232, Short.MAX_VALUE)
          .addGroup(layout.createSequentialGroup()
            .addComponent(drawShadowsCheckBox)
            .addGap(0, 0, Short.MAX_VALUE)))
        .addGap(0))
    );
    layout.setVerticalGroup(
      layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
        .addContainerGap()
        .addComponent(drawShadowsCheckBox)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(pnlTheme, javax.swing.GroupLayout.DEFAULT_SIZE, 147, Short.MAX_VALUE)
        .addContainerGap())
    );
  }
  // </editor-fold>//GEN-END:initComponents

  // Variables declaration - do not modify//GEN-BEGIN:variables
  private javax.swing.JCheckBox drawShadowsCheckBox;
  private javax.swing.JPanel pnlTheme;
  // End of variables declaration//GEN-END:variables

}
