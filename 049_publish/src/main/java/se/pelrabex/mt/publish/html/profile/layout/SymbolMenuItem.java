/*
 * Represents a menu entry that points at a workspace symbol by UUID and has an optional title key.
 * It is saved as a symbol element with attributes and, when read back, resolved against the
 * current workspace of the profile's store.
 */
package se.pelrabex.mt.publish.html.profile.layout;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.mt.publish.html.profile.HTMLProfile;

public class SymbolMenuItem extends MenuItem {

    private String symbolUUID;
    private MTSymbolHeader symbol;
    private String titleKey;
    
    @Override
    public Element toXML(Document doc) {
        Element e = doc.createElement("symbol");
        e.setAttribute("uuid", symbolUUID);
        if (titleKey != null)
            e.setAttribute("titleKey", titleKey);
        return e;
    }

    @Override
    public boolean fromXML(HTMLProfile profile, Element e) {
        this.symbolUUID = e.getAttribute("uuid");
        // An empty or absent attribute becomes null, which pairs with toXML omitting the attribute
        // for a null key.
        this.titleKey = e.getAttribute("titleKey").isEmpty() ? null : e.getAttribute("titleKey");
        try {
            setSymbol(profile.getContext().getStore().getCurrentWorkspace().findSymbol(symbolUUID));
        }
        catch(Exception ex) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
            setSymbol(null);
        }
        return symbol != null;
    }

    public String getSymbolUUID() {
        return symbolUUID;
    }

    public MTSymbolHeader getSymbol() {
        return symbol;
    }

    /**
     * symbolUUID follows the symbol, so a null symbol, including one from a failed lookup in
     * fromXML, sets it to an empty string and the UUID read from XML is not kept.
     */
    public void setSymbol(MTSymbolHeader symbol) {
        this.symbol = symbol;
        this.symbolUUID = symbol == null ? "" : symbol.getUUID();
    }

    public String getTitleKey() {
        return titleKey;
    }

    public void setTitleKey(String titleKey) {
        this.titleKey = titleKey;
    }

}
