/*
 * Presents relation attributes by resolving an attribute value to a list and showing that list's
 * title. prepare looks the value up once in the store's current repository and caches the result
 * in a PreparedRelation; createSwingPresenter and stringPresentation then only read that cached
 * list. The icon factory and store are assigned on the Swing event thread through invokeORWait,
 * and setStore must run before prepare receives a non-empty value.
 */
package se.pelrabex.mt.option.presenter;

import java.lang.reflect.InvocationTargetException;
import java.util.EnumSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributePresenter;
import se.pelrabex.extensions.attribute.AttributeWidget;
import se.pelrabex.extensions.attribute.PreparedAttribute;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTStore;

public class RelationPresenter implements AttributePresenter
{
    /**
     * Both fields are written only on the event dispatch thread, via invokeORWait.
     */
    private DrawableIconFactory icons;
    private MTStore store;
    
    @Override
    public void setIconFactory(DrawableIconFactory factory)
    {
        invokeORWait(()->{
           icons = factory; 
        });
    }
    
    @Override
    public void setStore(MTStore store)
    {
        invokeORWait(()->{
           this.store = store; 
        });
    }

    @Override
    public PreparedAttribute prepare(String value, String refinement, AttributeDataType dataType, String valueHolderUUID)
    {
        // An empty value skips the repository lookup and carries a null list, which both
        // presentation methods render as empty text.
        if (value.isEmpty())
        {
            return new PreparedRelation(value, refinement, dataType, null);
        }

        // The lookup happens once here, so rendering never touches the store.
        MTList list = store.getCurrentRepository().findList(value);
        return new PreparedRelation(value, refinement, dataType, list);
        
    }

    @Override
    public JComponent createSwingPresenter(PreparedAttribute prepared, AttributeWidget.WidgetType type)
    {
        // The cast requires a PreparedAttribute produced by this presenter's prepare; any other
        // type throws ClassCastException.
        MTList list = ((PreparedRelation)prepared).getList();
        
        JLabel label = new JLabel();                
        if (list != null)
        {
            // Both branches clear the icon, so the label shows text only.
            label.setIcon(null);
            label.setText(list.getTitle()); 
        }
        else
        {
            label.setIcon(null);
            label.setText("");
        }
        
        return label;
    }

    @Override
    public String stringPresentation(PreparedAttribute prepared)
    {
        // Unlike createSwingPresenter, a PreparedAttribute of another type yields an empty string
        // instead of failing.
        if (prepared instanceof PreparedRelation)
        {
            PreparedRelation preparedRelation = (PreparedRelation)prepared;
            return preparedRelation.getList() != null ? preparedRelation.getList().getTitle() : "";
            
        }
        return "";
    }
    
    @Override
    public boolean isSupported(AttributeDataType type)
    {
        // Support is decided by an exact, case-sensitive match on the data type ID.
        return type.getID().equals("se.pelrabex.relation.attribute");
    }
    
    @Override
    public String getName()
    {
        return "Relation presenter";
    }
    
    @Override
    public String getID()
    {
        return "se.pelrabex.relation.attribute.presenter";
    }
    
    @Override
    public Set<AttributeWidget.WidgetType> getSupportedWidgetTypes()
    {
        return EnumSet.of(AttributeWidget.WidgetType.CELL);
    }
    
    /**
     * Immutable holder that keeps the raw value next to the list resolved from it, which is null
     * for an empty value.
     */
    private static class PreparedRelation implements PreparedAttribute
    {
        private final String value;
        private final String refinement;
        private final AttributeDataType dataType;
        private final MTList list;

        public PreparedRelation(String value, String refinement, AttributeDataType dataType, MTList list)
        {
            this.value = value;
            this.refinement = refinement;
            this.dataType = dataType;
            this.list = list;
        }

        public MTList getList() 
        {
            return list;
        }

        @Override
        public AttributeDataType getDataType() 
        {
            return dataType;
        }

        @Override
        public String getRefinement() 
        {
            return refinement;
        }

        @Override
        public String getValue() 
        {
            return value;
        }           
    }
    
    private void invokeORWait(Runnable r)
    {
        // Runs directly on the event thread, because invokeAndWait throws an Error when called
        // from that thread.
        if (SwingUtilities.isEventDispatchThread())
        {
            r.run();
        }
        else
        {
            try 
            {
                SwingUtilities.invokeAndWait(r);
            } 
            catch (InterruptedException | InvocationTargetException ex)
            {
                // An interrupt or an exception from the runnable is only logged, so the caller
                // returns normally and the assignment may not have happened.
                Logger.getLogger(RelationPresenter.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
}
