/*
 * Builds the full tree of application settings with factory values and serves lookups and XML
 * output from it. The constructor fills the inherited settings map with leaf values, nested groups
 * and editable or optional entries. Leaf values and BooleanEditablePreference entries are created
 * with the default flag set. getSettingValue and isSettingDefault walk a path of Setting keys from
 * the profile down to one leaf. writeXML stamps the format version on the parent element and
 * recursively writes only those branches that contain something non-default. SimplePreference.set
 * and ComplexPreference.set clear default flags, and the writer then picks up the change.
 */
package se.pelrabex.config.application;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.pelrabex.config.ComplexPreference;
import se.pelrabex.config.Preference;
import se.pelrabex.config.PreferenceContainer;
import se.pelrabex.config.PreferenceListContainer;
import se.pelrabex.config.PreferenceListEntry;
import se.pelrabex.config.PreferenceValue;
import se.pelrabex.config.Setting;
import se.pelrabex.config.SimplePreference;
import se.pelrabex.config.application.xml.ApplicationSetting;
import se.pelrabex.config.application.xml.Language;
import se.pelrabex.mt.tools.Version;

public class ApplicationProfile extends ComplexPreference<Preference> {

    /*
     * Version information for application profile format
     */
    public static final Version VERSION = Version.valueOf("4");
    /**
     * Passed as the isDefault flag so the writer omits factory entries until they change. It is
     * also reused wherever a plain true is meant, such as editable flags and boolean default
     * values, so changing it would change those values as well.
     */
    private static final boolean DEFAULT = true;

    public ApplicationProfile() {
        // The profile itself starts non-default. Entries below are put in the order their XML
        // elements are emitted, because the map keeps insertion order.
        super(ApplicationSetting.PROFILE, false);
        settings.put(ApplicationSetting.USER_HOME, new SimplePreference<String>(ApplicationSetting.USER_HOME, "%user.home%", DEFAULT));
        settings.put(ApplicationSetting.LOCAL_REPOSITORY, new OptionalComplexPreference<Preference>(ApplicationSetting.LOCAL_REPOSITORY, DEFAULT, DEFAULT, DEFAULT) {
            {
                settings.put(ApplicationSetting.DEFAULT_USER, new EditableComplexPreference<Preference>(ApplicationSetting.DEFAULT_USER, DEFAULT, DEFAULT) {
                    {
                        settings.put(ApplicationSetting.USERNAME, new StringEditablePreference(ApplicationSetting.USERNAME, DEFAULT, "%user.name%", DEFAULT));
                        settings.put(ApplicationSetting.GROUP, new StringEditablePreference(ApplicationSetting.GROUP, DEFAULT, "All users", DEFAULT));
                    }
                });
                settings.put(ApplicationSetting.PATH, new StringEditablePreference(ApplicationSetting.PATH, DEFAULT, "%user.home%/.2conciliate/repos", DEFAULT));
                settings.put(ApplicationSetting.BACKUP, new SimplePreference<Boolean>(ApplicationSetting.BACKUP, true, DEFAULT));
                settings.put(ApplicationSetting.RESTORE, new SimplePreference<Boolean>(ApplicationSetting.RESTORE, true, DEFAULT));
                settings.put(ApplicationSetting.RESTORE_DEMO, new SimplePreference<Boolean>(ApplicationSetting.RESTORE_DEMO, true, DEFAULT));
                settings.put(ApplicationSetting.FOLDER_VIEW, new SimplePreference<Boolean>(ApplicationSetting.FOLDER_VIEW, true, DEFAULT));
            }
        });
        settings.put(ApplicationSetting.PLUGIN, new EditableComplexPreference<Preference>(ApplicationSetting.PLUGIN, DEFAULT, DEFAULT) {
            {
                settings.put(ApplicationSetting.UPDATE_SERVER, new StringEditablePreference(ApplicationSetting.UPDATE_SERVER, DEFAULT, "https://extension.vendor.example/extension_updates/update.xml", DEFAULT));
                settings.put(ApplicationSetting.AUTO_CHECK_UPDATES, new BooleanEditablePreference(ApplicationSetting.AUTO_CHECK_UPDATES, DEFAULT, DEFAULT, DEFAULT));
                settings.put(ApplicationSetting.AUTO_INSTALL_UPDATES, new BooleanEditablePreference(ApplicationSetting.AUTO_INSTALL_UPDATES, DEFAULT, false, DEFAULT));
                settings.put(ApplicationSetting.AUTO_INSTALL_EXTENSIONS, new BooleanEditablePreference(ApplicationSetting.AUTO_INSTALL_EXTENSIONS, DEFAULT, false, DEFAULT));
                // Inside this anonymous subclass body, the unqualified settings resolves to the
                // nested ComplexPreference's own inherited map, so these puts fill the nested
                // group rather than the profile.
                settings.put(ApplicationSetting.APPLICATION, new ComplexPreference<Preference>(ApplicationSetting.APPLICATION, DEFAULT) {
                    {
                        settings.put(ApplicationSetting.FLEXITE, new BooleanEditablePreference(ApplicationSetting.FLEXITE, DEFAULT, DEFAULT, DEFAULT));
                        settings.put(ApplicationSetting.QLIKVIEW, new BooleanEditablePreference(ApplicationSetting.QLIKVIEW, DEFAULT, DEFAULT, DEFAULT));
                    }
                });
            }
        });
        settings.put(ApplicationSetting.SHORTCUT, new SimplePreference<Boolean>(ApplicationSetting.SHORTCUT, true, DEFAULT));
        // Per-tab visibility flags, stored as Boolean leaves.
        settings.put(ApplicationSetting.OBJECT_INFO_PANEL, new EditableComplexPreference<Preference>(ApplicationSetting.OBJECT_INFO_PANEL, DEFAULT, DEFAULT) {
            {
                settings.put(ApplicationSetting.OBJECT_INFO_TITLE_TAB, new SimplePreference<Boolean>(ApplicationSetting.OBJECT_INFO_TITLE_TAB, true, DEFAULT));
                settings.put(ApplicationSetting.OBJECT_INFO_CATEGORY_TAB, new SimplePreference<Boolean>(ApplicationSetting.OBJECT_INFO_CATEGORY_TAB, true, DEFAULT));
                settings.put(ApplicationSetting.OBJECT_INFO_STATUS_TAB, new SimplePreference<Boolean>(ApplicationSetting.OBJECT_INFO_STATUS_TAB, true, DEFAULT));
                settings.put(ApplicationSetting.OBJECT_INFO_DESCRIPTIONS_TAB, new SimplePreference<Boolean>(ApplicationSetting.OBJECT_INFO_DESCRIPTIONS_TAB, true, DEFAULT));
                settings.put(ApplicationSetting.OBJECT_INFO_DOCUMENTS_TAB, new SimplePreference<Boolean>(ApplicationSetting.OBJECT_INFO_DOCUMENTS_TAB, true, DEFAULT));
                settings.put(ApplicationSetting.OBJECT_INFO_RESPONSIBLE_FOR_DOC_TAB, new SimplePreference<Boolean>(ApplicationSetting.OBJECT_INFO_RESPONSIBLE_FOR_DOC_TAB, true, DEFAULT));
                settings.put(ApplicationSetting.OBJECT_INFO_RELATIONS_TAB, new SimplePreference<Boolean>(ApplicationSetting.OBJECT_INFO_RELATIONS_TAB, true, DEFAULT));
                settings.put(ApplicationSetting.OBJECT_INFO_PARTICIPATES_IN_TAB, new SimplePreference<Boolean>(ApplicationSetting.OBJECT_INFO_PARTICIPATES_IN_TAB, true, DEFAULT));
                settings.put(ApplicationSetting.OBJECT_INFO_REVISION_TAB, new SimplePreference<Boolean>(ApplicationSetting.OBJECT_INFO_REVISION_TAB, false, DEFAULT));
                settings.put(ApplicationSetting.OBJECT_INFO_PROPERTIES_TAB, new SimplePreference<Boolean>(ApplicationSetting.OBJECT_INFO_PROPERTIES_TAB, false, DEFAULT));
                settings.put(ApplicationSetting.OBJECT_INFO_PERMISSIONS_TAB, new SimplePreference<Boolean>(ApplicationSetting.OBJECT_INFO_PERMISSIONS_TAB, true, DEFAULT));
                settings.put(ApplicationSetting.OBJECT_INFO_LISTS_TAB, new SimplePreference<Boolean>(ApplicationSetting.OBJECT_INFO_LISTS_TAB, true, DEFAULT));
            }
        });
        // Reuses the same tab keys as the panel entry above, but in a separate map. The same
        // Setting therefore holds a Boolean there and an Integer here, and the full path decides
        // which one is read: getSettingValue(OBJECT_INFO_PANEL_ORDER, OBJECT_INFO_STATUS_TAB)
        // returns 4.
        settings.put(ApplicationSetting.OBJECT_INFO_PANEL_ORDER, new ComplexPreference<Preference>(ApplicationSetting.OBJECT_INFO_PANEL_ORDER, DEFAULT) {
            {
                settings.put(ApplicationSetting.OBJECT_INFO_TITLE_TAB, new SimplePreference<Integer>(ApplicationSetting.OBJECT_INFO_TITLE_TAB, 1, DEFAULT));
                settings.put(ApplicationSetting.OBJECT_INFO_CATEGORY_TAB, new SimplePreference<Integer>(ApplicationSetting.OBJECT_INFO_CATEGORY_TAB, 3, DEFAULT));
                settings.put(ApplicationSetting.OBJECT_INFO_STATUS_TAB, new SimplePreference<Integer>(ApplicationSetting.OBJECT_INFO_STATUS_TAB, 4, DEFAULT));
                settings.put(ApplicationSetting.OBJECT_INFO_DESCRIPTIONS_TAB, new SimplePreference<Integer>(ApplicationSetting.OBJECT_INFO_DESCRIPTIONS_TAB, 5, DEFAULT));
                settings.put(ApplicationSetting.OBJECT_INFO_DOCUMENTS_TAB, new SimplePreference<Integer>(ApplicationSetting.OBJECT_INFO_DOCUMENTS_TAB, 6, DEFAULT));
                settings.put(ApplicationSetting.OBJECT_INFO_RESPONSIBLE_FOR_DOC_TAB, new SimplePreference<Integer>(ApplicationSetting.OBJECT_INFO_RESPONSIBLE_FOR_DOC_TAB, 7, DEFAULT));
                settings.put(ApplicationSetting.OBJECT_INFO_RELATIONS_TAB, new SimplePreference<Integer>(ApplicationSetting.OBJECT_INFO_RELATIONS_TAB, 8, DEFAULT));
                settings.put(ApplicationSetting.OBJECT_INFO_PARTICIPATES_IN_TAB, new SimplePreference<Integer>(ApplicationSetting.OBJECT_INFO_PARTICIPATES_IN_TAB, 9, DEFAULT));
                settings.put(ApplicationSetting.OBJECT_INFO_REVISION_TAB, new SimplePreference<Integer>(ApplicationSetting.OBJECT_INFO_REVISION_TAB, 10, DEFAULT));
                settings.put(ApplicationSetting.OBJECT_INFO_PROPERTIES_TAB, new SimplePreference<Integer>(ApplicationSetting.OBJECT_INFO_PROPERTIES_TAB, 11, DEFAULT));
                settings.put(ApplicationSetting.OBJECT_INFO_PERMISSIONS_TAB, new SimplePreference<Integer>(ApplicationSetting.OBJECT_INFO_PERMISSIONS_TAB, 12, DEFAULT));
                settings.put(ApplicationSetting.OBJECT_INFO_LISTS_TAB, new SimplePreference<Integer>(ApplicationSetting.OBJECT_INFO_LISTS_TAB, 13, DEFAULT));
            }
        });
        // The arguments are editable, the boolean default value and isDefault; SNAP passes DEFAULT
        // for all three, so it is editable, defaults to true and is flagged default.
        settings.put(ApplicationSetting.SNAP, new BooleanEditablePreference(ApplicationSetting.SNAP, DEFAULT, DEFAULT, DEFAULT));
        // Same shape as SNAP, except that the default value is false.
        settings.put(ApplicationSetting.GRID, new BooleanEditablePreference(ApplicationSetting.GRID, DEFAULT, false, DEFAULT));
        settings.put(ApplicationSetting.REMEMBER_OPEN_MODELS, new BooleanEditablePreference(ApplicationSetting.REMEMBER_OPEN_MODELS, DEFAULT, DEFAULT, DEFAULT));
        settings.put(ApplicationSetting.OPEN_BROWSER_PUBLISH, new BooleanEditablePreference(ApplicationSetting.OPEN_BROWSER_PUBLISH, DEFAULT, DEFAULT, DEFAULT));
        settings.put(ApplicationSetting.INCLUDE_CONF_APPLET, new BooleanEditablePreference(ApplicationSetting.INCLUDE_CONF_APPLET, DEFAULT, false, DEFAULT));
        settings.put(ApplicationSetting.INTERNATIONAL_FONT, new BooleanEditablePreference(ApplicationSetting.INTERNATIONAL_FONT, DEFAULT, false, DEFAULT));
        // Chosen once, at construction: a default locale whose language is "sv" selects the
        // Swedish code, and any other locale, for example en_US or de_DE, keeps English. A locale
        // change made after construction does not affect this profile.
        String defaultLanguageCode = Language.en.getLangCode();
        if ("sv".equals(Locale.getDefault().getLanguage())) {
            defaultLanguageCode = Language.sv.getLangCode();
        }
        // The initializer adds the two allowed language codes to the enums field, English first,
        // then Swedish.
        settings.put(ApplicationSetting.LANGUAGE, new EnumEditablePreference(ApplicationSetting.LANGUAGE, DEFAULT, defaultLanguageCode, DEFAULT) {
            {
                enums.add(Language.en.getLangCode());
                enums.add(Language.sv.getLangCode());
            }
        });
        settings.put(ApplicationSetting.DRAW_SHADOWS, new BooleanEditablePreference(ApplicationSetting.DRAW_SHADOWS, DEFAULT, false, DEFAULT));
        settings.put(ApplicationSetting.DRAW_NONOWNED_SYMBOLS_TRANSPARENT, new BooleanEditablePreference(ApplicationSetting.DRAW_NONOWNED_SYMBOLS_TRANSPARENT, DEFAULT, false, DEFAULT));
        settings.put(ApplicationSetting.APP_UPDATE_SERVER, new StringEditablePreference(ApplicationSetting.APP_UPDATE_SERVER, true, "https://www.vendor.example/mt/version/version.xml", DEFAULT));
        settings.put(ApplicationSetting.USE_MESSENGER, new SimplePreference<Boolean>(ApplicationSetting.USE_MESSENGER, true, DEFAULT));
        settings.put(ApplicationSetting.PROXY, new OptionalComplexPreference<Preference>(ApplicationSetting.PROXY, DEFAULT, DEFAULT, DEFAULT) {
            {
                settings.put(ApplicationSetting.PROXY_HOST, new SimplePreference<String>(ApplicationSetting.PROXY_HOST, "", DEFAULT));
                settings.put(ApplicationSetting.PROXY_PORT, new SimplePreference<String>(ApplicationSetting.PROXY_PORT, "", DEFAULT));
                settings.put(ApplicationSetting.PROXY_USER, new SimplePreference<String>(ApplicationSetting.PROXY_USER, "", DEFAULT));
                settings.put(ApplicationSetting.PROXY_PASSWORD, new SimplePreference<String>(ApplicationSetting.PROXY_PASSWORD, "", DEFAULT));
                settings.put(ApplicationSetting.NON_PROXY_HOSTS, new SimplePreference<String>(ApplicationSetting.NON_PROXY_HOSTS, "", DEFAULT));
            }
        });
        settings.put(ApplicationSetting.MODEL_IDENTITY, new SimplePreference<Boolean>(ApplicationSetting.MODEL_IDENTITY, true, DEFAULT));
        settings.put(ApplicationSetting.OBJECT_IDENTITY, new SimplePreference<Boolean>(ApplicationSetting.OBJECT_IDENTITY, true, DEFAULT));
        settings.put(ApplicationSetting.DOCUMENT_IDENTITY, new SimplePreference<Boolean>(ApplicationSetting.DOCUMENT_IDENTITY, false, DEFAULT));
    }

    /**
     * Returns the leaf's raw value for the caller to cast. For example, (GRID,
     * ApplicationSetting.DEFAULT) reaches the BooleanEditablePreference's DEFAULT child and yields
     * Boolean false. Errors are thrown as described for getPreferenceValue.
     */
    public Object getSettingValue(Setting... settings) {
        return getPreferenceValue(settings).getValue();
    }

    /**
     * Reports the leaf's own flag only; the containers along the path are not consulted.
     */
    public boolean isSettingDefault(Setting... settings) {
        return getPreferenceValue(settings).isDefault();
    }

    /**
     * Descends one key at a time from the profile. currentSetting tracks the last key resolved,
     * starting at PROFILE, so error messages name the node where the walk failed. An empty path
     * ends on the profile itself and throws with the PROFILE code. A path such as (SHORTCUT, X)
     * throws at the second step, naming SHORTCUT, because a leaf cannot be descended into. An
     * unknown key inside a ComplexPreference throws from its getSetting.
     */
    private PreferenceValue getPreferenceValue(Setting... settings) {
        Preference current = this;
        Setting currentSetting = ApplicationSetting.PROFILE;
        for (Setting setting : settings) {
            // Checked before every step, so descending past a leaf fails with a clear message
            // instead of a ClassCastException.
            if (!(current instanceof PreferenceContainer)) {
                throw new IllegalArgumentException(currentSetting.getCode() + " is not a preference container.");
            }
            current = ((PreferenceContainer) current).getSetting(setting);
            currentSetting = setting;
        }
        if (current instanceof PreferenceValue) {
            return (PreferenceValue) current;
        }
        throw new IllegalArgumentException(currentSetting.getCode() + " is not a preference value");
    }

    /**
     * Follows the same walk and the same error rules as getPreferenceValue, but requires the final
     * node to be a PreferenceListContainer.
     */
    private PreferenceListContainer<Preference> getComplexListSetting(Setting... settings) {
        Preference current = this;
        Setting currentSetting = ApplicationSetting.PROFILE;
        for (Setting setting : settings) {
            if (!(current instanceof PreferenceContainer)) {
                throw new IllegalArgumentException(currentSetting.getCode() + " is not a preference container.");
            }
            current = ((PreferenceContainer) current).getSetting(setting);
            currentSetting = setting;
        }
        if (current instanceof PreferenceListContainer) {
            return (PreferenceListContainer) current;
        }
        throw new IllegalArgumentException(currentSetting.getCode() + " is not a preference list container");
    }

    /**
     * The profile's entries become direct children of parent, with no element for the profile
     * itself. The all-default result of the recursion is not used at this level.
     */
    public void writeXML(Document document, Element parent) {
        // The version attribute is set before any children are added. It is named by the VERSION
        // setting's code and holds the VERSION constant's text.
        parent.setAttribute(ApplicationSetting.VERSION.getCode(), VERSION.toString());
        createChildren(document, this, parent);
    }

    /**
     * Creates children of preference and places them in parent. Returns
     * isDefault as value of preferences children.
     *
     * @param document
     * @param parent
     * @param preference
     * @return isDefault
     */
    private boolean createChildren(Document document, PreferenceContainer<Preference> preference, Element parent) {
        // Returns true only when this container and every child subtree are default, meaning
        // nothing below needs to be written.
        boolean isDefault = preference.isDefault();
        for (Map.Entry<Setting, Preference> entry : preference.entrySet()) {
            // &= is used instead of && so that the recursion runs for every child even after a
            // non-default one is found. With short-circuit evaluation, later non-default siblings
            // would never be written.
            isDefault &= createChildren(document, entry.getKey(), entry.getValue(), parent);
        }
        return isDefault;
    }

    private boolean createChildren(Document document, PreferenceListContainer<Preference> preference, Element parent) {
        // The list counterpart of the container overload; each entry is written through the same
        // per-node method.
        boolean isDefault = preference.isDefault();
        List<PreferenceListEntry<? extends Preference>> list = preference.getList();
        for (PreferenceListEntry<? extends Preference> preferenceListEntry : list) {
            // The element is named by the wrapper's Setting but built from the wrapped preference,
            // so the wrapped preference's isDefault decides whether it is written.
            isDefault &= createChildren(document, preferenceListEntry.getSetting(),
                    preferenceListEntry.getEntry(), parent);
        }
        return isDefault;
    }

    /**
     * Writes one node and returns true when it was omitted. Worked example: fetch GRID's
     * ApplicationSetting.DEFAULT leaf through getSetting and call set(true) on it. The leaf is now
     * non-default, but GRID is still default. At GRID, ignore starts true. The EDITABLE child is
     * default, so it returns true and is dropped. The DEFAULT child is non-default, so it gets the
     * text "true", is attached and returns false. GRID's ignore therefore becomes false, and its
     * element, holding only the DEFAULT child, is appended to parent.
     */
    private boolean createChildren(Document document, Setting setting, Preference preference, Element parent) {
        boolean ignore = true;
        // The element is created before anyone knows whether it will be kept. Its name is the
        // Setting code, so every code must be a legal XML name, or the DOM createElement call
        // throws.
        Element elem = document.createElement(setting.getCode());
        ignore &= preference.isDefault();
        if (preference instanceof PreferenceContainer) {
            // Children are appended into elem rather than parent; elem is attached later only if
            // something below it, or the node itself, is non-default.
            ignore &= createChildren(document, (PreferenceContainer) preference, elem);
        } else if (preference instanceof PreferenceValue) {
            // Text is written only for a non-default leaf, and getValue must then be non-null
            // because toString is called on it.
            if (!ignore) {
                elem.appendChild(document.createTextNode(((PreferenceValue) preference).getValue().toString()));
            }
        }

        // This is a separate if rather than an else-if, so a preference that is both a container
        // and a list container gets both kinds of children.
        if (preference instanceof PreferenceListContainer) {
            ignore &= createChildren(document, (PreferenceListContainer) preference, elem);
        }

        if (!ignore) {
            // ComplexPreference, SimplePreference and PreferenceListEntry return empty lists, so
            // attributes appear only for types that override getAttributes.
            List<PreferenceValue> attributes = preference.getAttributes();
            if (!attributes.isEmpty()) {
                for (PreferenceValue prefValue : attributes) {
                    elem.setAttribute(prefValue.getSetting().getCode(),
                            prefValue.getValue().toString());
                }
            }
            // The element is attached last, after its children and attributes are complete.
            parent.appendChild(elem);
        }

        return ignore;
    }
}
