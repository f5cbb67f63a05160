package se.pelrabex.extensions.publish;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.Icon;

import se.pelrabex.extensions.store.MTLanguage;

/**
 * Supplies items for the menu of a published web site, and publishes what they point at.
 */
public interface MenuProvider {

    /**
     * Identifies an item of the provider. Keys are compared with equals and stored in the form
     * the provider serializes them to.
     */
    interface MenuKey {
    }

    /**
     * The name and icon that the provider is shown with.
     */
    class MenuProviderInfo {

        private final String providerUUID;
        private final Icon icon;
        private final String name;

        private MenuProviderInfo(String providerUUID, Icon icon, String name) {
            this.providerUUID = providerUUID;
            this.icon = icon;
            this.name = name;
        }

        public static MenuProviderInfo create(String providerUUID, Icon icon, String name) {
            return new MenuProviderInfo(providerUUID, icon, name);
        }

        public Icon getIcon() {
            return icon;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * An item that the provider offers, with a title in each language.
     */
    class ProvidedMenuItem {

        private final String title;
        private final Map<MTLanguage, String> titles;
        private final Icon icon;
        private final MenuKey key;

        private ProvidedMenuItem(String title, Map<MTLanguage, String> titles, Icon icon, MenuKey key) {
            this.title = title;
            this.titles = Collections.unmodifiableMap(new HashMap<>(titles));
            this.icon = icon;
            this.key = key;
        }

        /**
         * @param title the title used for languages without a title of their own
         * @param titles the title in each language
         */
        public static ProvidedMenuItem createMenuItem(String title, Map<MTLanguage, String> titles, Icon icon, MenuKey key) {
            return new ProvidedMenuItem(title, titles, icon, key);
        }

        /**
         * @param language the language, or null for the item's default title
         */
        public String getTitle(MTLanguage language) {
            if (language == null) {
                return title;
            }
            String translated = titles.get(language);
            return translated != null ? translated : title;
        }

        public Icon getIcon() {
            return icon;
        }

        public MenuKey getKey() {
            return key;
        }
    }

    /**
     * @return the UUID that identifies the provider in stored menus
     */
    String getProviderUUID();

    MenuProviderInfo loadProviderInfo();

    List<ProvidedMenuItem> loadItems();

    /**
     * Makes an editor for choosing an item. May block, so it is not called on the event thread.
     *
     * @param accepted told whether the editor's current choice can be accepted
     * @param selected the key chosen so far, or null
     */
    MenuEditor loadMenuItemEditor(Consumer<Boolean> accepted, MenuKey selected);

    String serializeMenuKey(MenuKey key);

    MenuKey deserializeMenuKey(String serializedKey);

    /**
     * Writes the content of the given items into a publication.
     *
     * @param root the output directory of the publication
     * @param includedModelUUIDs the models that the publication includes
     */
    void publish(Path root, Collection<MenuKey> keys, Set<String> includedModelUUIDs, Collection<MTLanguage> languages)
            throws IOException;
}
