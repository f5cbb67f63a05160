/*
 * A menu entry that points at one model by UUID, with an optional title key. fromXML reads the
 * uuid and titleKey attributes and resolves the model in the store's current workspace. toXML
 * writes them back as a model element.
 */
package se.pelrabex.mt.publish.html.profile.layout;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.mt.publish.html.profile.HTMLProfile;

public class ModelMenuItem extends MenuItem
{
    private String modelUUID;
    private MTModelHeader model;
    private String titleKey;

    @Override
    public Element toXML(Document doc)
    {
        Element e=doc.createElement("model");
        e.setAttribute("uuid", modelUUID);
        if(titleKey!=null)
            e.setAttribute("titleKey", titleKey);
        return e;
    }

    @Override
    public boolean fromXML(HTMLProfile profile, Element e)
    {
        modelUUID=e.getAttribute("uuid");
        // getAttribute returns an empty string for a missing attribute, so both missing and empty
        // become null. toXML then omits the attribute.
        titleKey = e.getAttribute("titleKey").isEmpty()?null:e.getAttribute("titleKey");
        try
        {
            // setModel overwrites modelUUID. When the lookup returns null or throws, the UUID read
            // above is replaced by an empty string, so a later toXML writes uuid="".
            setModel(profile.getContext().getStore().getCurrentWorkspace().findModel(modelUUID));
        }
        catch(Exception ex)
        {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
            setModel(null);
        }
        // The return value tells the caller whether the model was found. The item's fields are set
        // either way.
        return model!=null;
    }

    public String getModelUUID()
    {
        return modelUUID;
    }

    public MTModelHeader getModel()
    {
        return model;
    }

    public void setModel(MTModelHeader model)
    {
        this.model=model;
        modelUUID=model==null?"":model.getUUID();
    }

    public String getTitleKey()
    {
        return titleKey;
    }

    public void setTitleKey(String titleKey)
    {
        this.titleKey=titleKey;
    }

}
