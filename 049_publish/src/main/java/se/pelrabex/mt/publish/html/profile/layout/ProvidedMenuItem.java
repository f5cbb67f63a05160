/*
 * Represents a menu entry whose title and icon come from a MenuProvider, stored in XML as the
 * provider's UUID plus the provider's own serialized form of the MenuKey. The provider comes
 * either from the constructor or, in fromXML, from a UUID lookup among the profile context's
 * providers. In both cases the provider info and item list are loaded once, and getTitle and
 * getIcon answer from that stored list.
 */
package se.pelrabex.mt.publish.html.profile.layout;

import java.util.List;
import java.util.Objects;

import javax.swing.Icon;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.pelrabex.extensions.publish.MenuProvider;
import se.pelrabex.mt.publish.html.profile.HTMLProfile;

public class ProvidedMenuItem extends MenuItem {

    private MenuProvider provider;
    private MenuProvider.MenuKey key;
    
    private MenuProvider.MenuProviderInfo providerInfo;
    private List<MenuProvider.ProvidedMenuItem> items;

    public ProvidedMenuItem() {
    }

    /**
     * The key stays null until setKey, so until then getTitle matches no item and returns an empty
     * string.
     */
    public ProvidedMenuItem(MenuProvider provider) {
        this.provider = provider;
        this.providerInfo = provider.loadProviderInfo();
        this.items = provider.loadItems();
    }
    
    /**
     * Needs a provider, so it must only be called after the provider constructor or a successful
     * fromXML.
     */
    @Override
    public Element toXML(Document doc) {
        Element e = doc.createElement("provided");
        e.setAttribute("provider-uuid", provider.getProviderUUID());
        e.setTextContent(provider.serializeMenuKey(key));
        return e;
    }

    /**
     * If no provider has the stored UUID, this returns false and sets provider to null, while
     * providerInfo, items and key keep their earlier values. The key is deserialized only after
     * the provider is found, because that provider decides its format.
     */
    @Override
    public boolean fromXML(HTMLProfile profile, Element e) {
        provider = getProvider(profile, e.getAttribute("provider-uuid"));
        if (provider != null) {
            providerInfo = provider.loadProviderInfo();
            items = provider.loadItems();
            key = provider.deserializeMenuKey(e.getTextContent());
            return true;
        }
        return false;
    }

    public String getProviderName() {
        return providerInfo.getName();
    }
    
    public Icon getProviderIcon() {
        return providerInfo.getIcon();
    }

    public String getTitle() {
        return items.stream()
                                .filter(item -> item.getKey().equals(key))
                                .map(item -> item.getTitle(null))
                                .findAny().orElse("");
    }

    public Icon getIcon() {
        return items.stream()
                                .filter(item -> item.getKey().equals(key))
                                .map(item -> item.getIcon())
                                .findAny().orElse(null);
    }

    public MenuProvider.MenuKey getKey() {
        return key;
    }

    public void setKey(MenuProvider.MenuKey key) {
        this.key = key;
    }

    public MenuProvider getProvider() {
        return provider;
    }

    /**
     * A missing attribute arrives as an empty string rather than null, so this check passes and
     * the loop simply finds no provider.
     */
    private static MenuProvider getProvider(HTMLProfile profile, String providerUUID) {
        Objects.requireNonNull(providerUUID);

        for (MenuProvider provider : profile.getContext().getMenuProviders()) {
            if (providerUUID.equals(provider.getProviderUUID()))
                return provider;
        }
        return null;
    }

}
