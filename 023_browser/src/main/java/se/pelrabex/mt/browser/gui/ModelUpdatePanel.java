/*
 * Adapts the generic UpdatePanel to models: it supplies IDs, category and status access, a display
 * name and a value renderer. Each accessor casts the MTDataObject it is given to MTModel, so it
 * must only be called with model objects.
 */
package se.pelrabex.mt.browser.gui;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import se.pelrabex.extensions.store.MTCategoryHeader;
import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStatusHeader;
import se.pelrabex.mt.browser.Babel;
import se.pelrabex.mt.browser.Context;

public class ModelUpdatePanel extends UpdatePanel<MTModelHeader> {

    public ModelUpdatePanel(Context ctx, ModelBrowser browser) {
        super(ctx, browser);
    }

    @Override
    ModelBrowser getBrowser() {
        return (ModelBrowser) super.getBrowser();
    }

    @Override
    long getID(MTModelHeader entity) {
        // The ID is read straight from the header, so entity must not be null.
        return entity.getID();
    }
    
    @Override
    void addCategory(MTDataObject entity, MTCategoryHeader category) {
        ((MTModel) entity).addCategory(category);
    }
    
    @Override
    void removeCategory(MTDataObject entity, MTCategoryHeader category) {
        ((MTModel) entity).removeCategory(category);
    }
    
    @Override
    boolean hasCategory(MTDataObject entity, MTCategoryHeader category) {
        // Category membership is decided by the equality rules of the collection returned by
        // getCategories.
        return ((MTModel) entity).getCategories().contains(category);
    }

    @Override
    void setStatus(MTDataObject entity, MTStatusHeader status) {
        ((MTModel) entity).setStatus(status);
    }
    
    @Override
    boolean hasStatus(MTDataObject entity, MTStatusHeader status) {
        // Called on status, so status must be non-null; a model with a null status gives false.
        return status.equals(((MTModel) entity).getStatus());
    }
    
    @Override
    String getValueName() {
        return Babel.getInstance().getString("UpdatePanel.models");
    }
    
    @Override
    TableCellRenderer getValueRenderer() {
        // Adds the model type icon and title on top of the delegate's rendering; values that are
        // not MTModelHeader keep the delegate's text and icon.
        return new UpdatePanel<MTModelHeader>.DelegateTableRenderer() {
            
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                if(value instanceof MTModelHeader){
                    label.setIcon(ModelUpdatePanel.this.getContext().getIconFactory().createDrawableIcon(((MTModelHeader) value).getType(), new Dimension(16, 16)));
                    label.setText(((MTModelHeader) value).getTitle());
                }
                return label;
            }

        };
    }

}
