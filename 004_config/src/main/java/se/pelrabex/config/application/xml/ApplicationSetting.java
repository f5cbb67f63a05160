/*
 * Lists the setting keys of the application profile, each bound to the lowercase code used as its
 * XML name. getCode and toString both return that code, so logging and string concatenation show
 * the XML name, not the constant name. The constants are enum singletons, so the child filters in
 * the preference classes can compare keys with ==.
 */
package se.pelrabex.config.application.xml;

import se.pelrabex.config.Setting;

public enum ApplicationSetting implements Setting
{
    PROFILE("profile"),
    LOCAL_REPOSITORY("localrepository"),
    PLUGIN("plugin"),
    APPLICATION("application"),
    FLEXITE("flexite"),
    QLIKVIEW("qlikview"),
    UPDATE_SERVER("updateserver"),
    AUTO_CHECK_UPDATES("autocheckupdates"),
    AUTO_INSTALL_UPDATES("autoinstallupdates"),
    AUTO_INSTALL_EXTENSIONS("autoinstallextensions"),
    SHORTCUT("shortcut"),
    OBJECT_INFO_PANEL("objectinfopanel"),
    OBJECT_INFO_PANEL_ORDER("objectinfopanelorder"),
    OBJECT_INFO_TITLE_TAB("titletab"),
    OBJECT_INFO_PROPERTIES_TAB("propertiestab"),
    OBJECT_INFO_PERMISSIONS_TAB("permissionstab"),
    OBJECT_INFO_REVISION_TAB("revisiontab"),
    OBJECT_INFO_CATEGORY_TAB("categorytab"),
    OBJECT_INFO_STATUS_TAB("statustab"),
    OBJECT_INFO_DOCUMENTS_TAB("documentstab"),
    OBJECT_INFO_RESPONSIBLE_FOR_DOC_TAB("responsiblefordocumentstab"),
    OBJECT_INFO_DESCRIPTIONS_TAB("descriptionstab"),
    OBJECT_INFO_RELATIONS_TAB("relationstab"),
    OBJECT_INFO_PARTICIPATES_IN_TAB("participatesintab"),
    OBJECT_INFO_LISTS_TAB("liststab"),
    GRID("grid"),
    USER_HOME("userhome"),
    AUTOMATIC_UPDATES("automaticupdates"),
    REMEMBER_OPEN_MODELS("rememberopenmodels"),
    OPEN_BROWSER_PUBLISH("openbrowserpublish"),
    INCLUDE_CONF_APPLET("includeconfapplet"),
    INTERNATIONAL_FONT("internationalfont"),
    LANGUAGE("language"),
    DRAW_SHADOWS("drawshadows"),
    DRAW_NONOWNED_SYMBOLS_TRANSPARENT("drawnonownedsymbolstransparent"),
    APP_UPDATE_SERVER("appupdateserver"),
    USE_MESSENGER("usemessenger"),
    /**
     * EDITABLE and DEFAULT are the keys under which the editable preference classes keep the flag
     * child and the value child in their settings maps.
     */
    EDITABLE("editable"),
    DEFAULT("default"),
    DEFAULT_USER("defaultuser"),
    USERNAME("username"),
    GROUP("group"),
    PATH("path"),
    BACKUP("backup"),
    RESTORE("restore"),
    RESTORE_DEMO("restoredemo"),
    FOLDER_VIEW("folderview"),
    SNAP("snap"),
    AUTOMATIC_LOGIN("automaticlogin"),
    CONNECTION("connection"),
    SAVE_CREDENTIALS("savecredentials"),
    /**
     * The value handlers compare text only against TRUE's code, so any other text, for example
     * "True", reads as false.
     */
    TRUE("true"),
    FALSE("false"),
    /**
     * ApplicationProfileParser looks up this code as an attribute on start elements.
     */
    VERSION("version"),
    PROXY("proxy"),
    PROXY_HOST("proxyhost"),
    PROXY_PORT("proxyport"),
    PROXY_USER("proxyuser"),
    PROXY_PASSWORD("proxypassword"),
    NON_PROXY_HOSTS("nonproxyhosts"),
    MODEL_IDENTITY("modelidentity"),
    OBJECT_IDENTITY("objectidentity"),
    DOCUMENT_IDENTITY("documentidentity"),
    SERVERS("servers"),
    SERVER("server"),
    SERVER_UUID("uuid"),
    SERVER_NAME("name"),
    SERVER_DESCRIPTION("description"),
    SERVER_HOSTNAME("hostname"),
    SERVER_HTTPPORT("httpport"),
    SERVER_SSL("ssl");
    /**
     * Assigned once in the constructor and never changed afterwards.
     */
    private String code;

    ApplicationSetting(String c)
    {
        code = c;
    }

    @Override
    public String getCode()
    {
        return code;
    }

    @Override
    public String toString()
    {
        return code;
    }
}
