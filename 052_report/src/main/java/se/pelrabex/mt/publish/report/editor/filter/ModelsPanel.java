/*
 * Wraps a model selector in a panel and keeps the report's start model selected. The selector's
 * items are pinned when they are MTModelHeader objects whose UUID matches the start model held by
 * the settings part. Every selection change marks the panel as edited and is passed on to the
 * caller's listener. The constructor must set up the selector before building the layout, because
 * the layout embeds the selector's own UI component.
 */
package se.pelrabex.mt.publish.report.editor.filter;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.ui.selectors.ContentSelector;
import se.pelrabex.mt.publish.report.settings.SettingsInfoPart;

public class ModelsPanel extends javax.swing.JPanel {

  private final ContentSelector<MTQuery> contentSelector;
  private final SettingsInfoPart info;
  private boolean isEdited = false;
  
  public ModelsPanel(
          final ContentSelector<MTQuery> contentSelector, 
          final SettingsInfoPart info, 
          final ChangeListener changeListener) {
    
    this.contentSelector = contentSelector;
    // The predicate asks for the start model's UUID on each call rather than caching it, so it
    // follows whatever start model info holds at that moment. With no start model the UUID is
    // null, equals returns false, and no item is pinned.
    contentSelector.setAlwaysSelected(o -> 
        o instanceof MTModelHeader && 
        ((MTModelHeader) o).getUUID().equals(getStartModelUUID()));
    contentSelector.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent ce) {
        // Once set, this flag is not cleared anywhere in this class. isChanged therefore stays
        // true even if the user restores the original selection. The forwarded event's source is
        // this anonymous listener, not the panel.
        isEdited = true;
        changeListener.stateChanged(new javax.swing.event.ChangeEvent(this));
      }
    });
    this.info = info;
    // Must follow the contentSelector assignment, because initComponents embeds
    // contentSelector.getSelectorUI() as pnlSelector.
    initComponents();
  }
  
  /**
   * Returns null when the settings part has no start model, so callers must not dereference the
   * result.
   */
  private String getStartModelUUID() {
    if (info.getStartModel() != null) {
      return info.getStartModel().getUUID();
    }
    return null;
  }

  public boolean isChanged() {
    return isEdited;
  }

  @SuppressWarnings("unchecked")
  // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
  private void initComponents() {

    buttonGroup1 = new javax.swing.ButtonGroup();
    pnlSelector = this.contentSelector.getSelectorUI();

    javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
    this.setLayout(layout);
    layout.setHorizontalGroup(
      layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(layout.createSequentialGroup()
        .addContainerGap()
        .addComponent(pnlSelector, javax.swing.GroupLayout.DEFAULT_SIZE, 243, Short.MAX_VALUE)
        .addContainerGap())
    );
    layout.setVerticalGroup(
      layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(layout.createSequentialGroup()
        .addGap(0)
        . addComponent(pnlSelector, javax.swing.GroupLayout.DEFAULT_SIZE, 252, Short.MAX_VALUE)
        .addContainerGap())
    );
  }
  // </editor-fold>//GEN-END:initComponents

  // Variables declaration - do not modify//GEN-BEGIN:variables
  private javax.swing.ButtonGroup buttonGroup1;
  private javax.swing.JPanel pnlSelector;
  // End of variables declaration//GEN-END:variables
}
