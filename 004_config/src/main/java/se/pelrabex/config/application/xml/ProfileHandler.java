/*
 * Builds the tree of XML element handlers that reads an application profile. The constructor
 * registers one handler per setting and nests container handlers for grouped settings. createImpl
 * then makes a new ApplicationProfile and passes it to fillImpl so the registered handlers can
 * fill it. The profile field is the only state shared between createImpl and getPreference, so the
 * order of those calls matters. Three private container types each pair a default value of one
 * kind with a boolean editable flag, and every newInstance rebuilds its handler from the same
 * helper and setting.
 */
package se.pelrabex.config.application.xml;

import se.pelrabex.config.ComplexPreference;
import se.pelrabex.config.Preference;
import se.pelrabex.config.Setting;
import se.pelrabex.config.application.ApplicationProfile;
import se.pelrabex.config.xml.ContainerContentHandler;
import se.pelrabex.config.xml.RootHandler;
import se.pelrabex.config.xml.StackContentHandler;
import se.pelrabex.config.xml.StackContentHandlerHelper;

class ProfileHandler extends RootHandler {

  /**
   * Set only by createImpl and read only by getPreference; each createImpl call replaces it with a
   * new, separate profile.
   */
  private ApplicationProfile profile;

  /**
   * The same setting key, such as EDITABLE or DEFAULT, is registered under several containers.
   * Each registration is its own handler object, attached to the container whose initializer block
   * adds it, so the key is read only within that container.
   */
  public ProfileHandler(StackContentHandlerHelper stackHelper, Setting setting) {
    super(stackHelper, setting);

    // Anonymous subclasses use an instance initializer block, which runs right after the
    // ContainerContentHandler constructor, to add their children before the container is
    // registered on the root.
    addHandler(new ContainerContentHandler(stackHelper, ApplicationSetting.LOCAL_REPOSITORY) {
      {
        addHandler(new BooleanValueHandler(stackHelper, ApplicationSetting.DEFAULT));
        addHandler(new BooleanValueHandler(stackHelper, ApplicationSetting.EDITABLE));
        // DEFAULT_USER nests one level deeper, so its EDITABLE, USERNAME and GROUP handlers apply
        // only inside that element within the repository container.
        addHandler(new ContainerContentHandler(stackHelper, ApplicationSetting.DEFAULT_USER) {
          {
            addHandler(new BooleanValueHandler(stackHelper, ApplicationSetting.EDITABLE));
            addHandler(new StringContainerContentHandler(stackHelper, ApplicationSetting.USERNAME));
            addHandler(new StringContainerContentHandler(stackHelper, ApplicationSetting.GROUP));
          }
        });
        // PATH uses the string container form, so it carries its own default text and editable
        // flag rather than a bare value.
        addHandler(new StringContainerContentHandler(stackHelper, ApplicationSetting.PATH));
        addHandler(new BooleanValueHandler(stackHelper, ApplicationSetting.BACKUP));
        addHandler(new BooleanValueHandler(stackHelper, ApplicationSetting.RESTORE));
        addHandler(new BooleanValueHandler(stackHelper, ApplicationSetting.RESTORE_DEMO));
        addHandler(new BooleanValueHandler(stackHelper, ApplicationSetting.FOLDER_VIEW));
      }
    });
    // The plugin container mixes the two forms: EDITABLE is a bare boolean for the whole group,
    // while each update option is a container with its own default and editable children.
    addHandler(new ContainerContentHandler(stackHelper, ApplicationSetting.PLUGIN) {
      {
        addHandler(new BooleanValueHandler(stackHelper, ApplicationSetting.EDITABLE));
        addHandler(new StringContainerContentHandler(stackHelper, ApplicationSetting.UPDATE_SERVER));
        addHandler(new BooleanContainerContentHandler(stackHelper, ApplicationSetting.AUTO_CHECK_UPDATES));
        addHandler(new BooleanContainerContentHandler(stackHelper, ApplicationSetting.AUTO_INSTALL_UPDATES));
        addHandler(new BooleanContainerContentHandler(stackHelper, ApplicationSetting.AUTO_INSTALL_EXTENSIONS));
        // APPLICATION is a container nested inside PLUGIN, so FLEXITE and QLIKVIEW are read only
        // within that inner element.
        addHandler(new ContainerContentHandler(stackHelper, ApplicationSetting.APPLICATION) {
          {
            addHandler(new BooleanContainerContentHandler(stackHelper, ApplicationSetting.FLEXITE));
            addHandler(new BooleanContainerContentHandler(stackHelper, ApplicationSetting.QLIKVIEW));
          }
        });
      }
    });
    // From here the settings are direct children of the profile root. The container forms hold a
    // default plus an editable flag, while value handlers such as SHORTCUT, USER_HOME or
    // USE_MESSENGER hold only a value with no editable child.
    addHandler(new BooleanContainerContentHandler(stackHelper, ApplicationSetting.GRID));
    addHandler(new BooleanContainerContentHandler(stackHelper, ApplicationSetting.SNAP));
    addHandler(new BooleanContainerContentHandler(stackHelper, ApplicationSetting.REMEMBER_OPEN_MODELS));
    addHandler(new BooleanContainerContentHandler(stackHelper, ApplicationSetting.OPEN_BROWSER_PUBLISH));
    addHandler(new BooleanContainerContentHandler(stackHelper, ApplicationSetting.INCLUDE_CONF_APPLET));
    addHandler(new BooleanContainerContentHandler(stackHelper, ApplicationSetting.INTERNATIONAL_FONT));
    addHandler(new BooleanContainerContentHandler(stackHelper,
        ApplicationSetting.DRAW_NONOWNED_SYMBOLS_TRANSPARENT));
    addHandler(new StringContainerContentHandler(stackHelper, ApplicationSetting.LANGUAGE));
    addHandler(new StringValueHandler(stackHelper, ApplicationSetting.USER_HOME));
    addHandler(new BooleanValueHandler(stackHelper, ApplicationSetting.SHORTCUT));
    addHandler(new BooleanContainerContentHandler(stackHelper, ApplicationSetting.DRAW_SHADOWS));
    addHandler(new StringContainerContentHandler(stackHelper, ApplicationSetting.APP_UPDATE_SERVER));
    addHandler(new BooleanValueHandler(stackHelper, ApplicationSetting.USE_MESSENGER));
    // Each tab key in this container is read as a boolean value.
    addHandler(new ContainerContentHandler(stackHelper, ApplicationSetting.OBJECT_INFO_PANEL) {
      {
        addHandler(new BooleanValueHandler(stackHelper, ApplicationSetting.EDITABLE));
        addHandler(new BooleanValueHandler(stackHelper, ApplicationSetting.OBJECT_INFO_TITLE_TAB));
        addHandler(new BooleanValueHandler(stackHelper, ApplicationSetting.OBJECT_INFO_PROPERTIES_TAB));
        addHandler(new BooleanValueHandler(stackHelper, ApplicationSetting.OBJECT_INFO_PERMISSIONS_TAB));
        addHandler(new BooleanValueHandler(stackHelper, ApplicationSetting.OBJECT_INFO_REVISION_TAB));
        addHandler(new BooleanValueHandler(stackHelper, ApplicationSetting.OBJECT_INFO_CATEGORY_TAB));
        addHandler(new BooleanValueHandler(stackHelper, ApplicationSetting.OBJECT_INFO_STATUS_TAB));
        addHandler(new BooleanValueHandler(stackHelper, ApplicationSetting.OBJECT_INFO_DOCUMENTS_TAB));
        addHandler(new BooleanValueHandler(stackHelper, ApplicationSetting.OBJECT_INFO_RESPONSIBLE_FOR_DOC_TAB));
        addHandler(new BooleanValueHandler(stackHelper, ApplicationSetting.OBJECT_INFO_DESCRIPTIONS_TAB));
        addHandler(new BooleanValueHandler(stackHelper, ApplicationSetting.OBJECT_INFO_RELATIONS_TAB));
        addHandler(new BooleanValueHandler(stackHelper, ApplicationSetting.OBJECT_INFO_PARTICIPATES_IN_TAB));
        addHandler(new BooleanValueHandler(stackHelper, ApplicationSetting.OBJECT_INFO_LISTS_TAB));
      }
    });
    // Reuses the same tab keys as the panel container but reads them as integers. The handler type
    // is chosen by the enclosing container, so OBJECT_INFO_TITLE_TAB parses as a boolean under the
    // panel and as an integer here.
    addHandler(new ContainerContentHandler(stackHelper, ApplicationSetting.OBJECT_INFO_PANEL_ORDER) {
      {
        addHandler(new IntegerValueHandler(stackHelper, ApplicationSetting.OBJECT_INFO_TITLE_TAB));
        addHandler(new IntegerValueHandler(stackHelper, ApplicationSetting.OBJECT_INFO_PROPERTIES_TAB));
        addHandler(new IntegerValueHandler(stackHelper, ApplicationSetting.OBJECT_INFO_PERMISSIONS_TAB));
        addHandler(new IntegerValueHandler(stackHelper, ApplicationSetting.OBJECT_INFO_REVISION_TAB));
        addHandler(new IntegerValueHandler(stackHelper, ApplicationSetting.OBJECT_INFO_CATEGORY_TAB));
        addHandler(new IntegerValueHandler(stackHelper, ApplicationSetting.OBJECT_INFO_STATUS_TAB));
        addHandler(new IntegerValueHandler(stackHelper, ApplicationSetting.OBJECT_INFO_DOCUMENTS_TAB));
        addHandler(new IntegerValueHandler(stackHelper, ApplicationSetting.OBJECT_INFO_RESPONSIBLE_FOR_DOC_TAB));
        addHandler(new IntegerValueHandler(stackHelper, ApplicationSetting.OBJECT_INFO_DESCRIPTIONS_TAB));
        addHandler(new IntegerValueHandler(stackHelper, ApplicationSetting.OBJECT_INFO_RELATIONS_TAB));
        addHandler(new IntegerValueHandler(stackHelper, ApplicationSetting.OBJECT_INFO_PARTICIPATES_IN_TAB));
        addHandler(new IntegerValueHandler(stackHelper, ApplicationSetting.OBJECT_INFO_LISTS_TAB));
      }
    });
    // Every proxy entry, PROXY_PORT included, is read by a StringValueHandler, so no numeric check
    // of the port happens in this tree.
    addHandler(new ContainerContentHandler(stackHelper, ApplicationSetting.PROXY) {
      {
        addHandler(new BooleanValueHandler(stackHelper, ApplicationSetting.DEFAULT));
        addHandler(new BooleanValueHandler(stackHelper, ApplicationSetting.EDITABLE));
        addHandler(new StringValueHandler(stackHelper, ApplicationSetting.PROXY_HOST));
        addHandler(new StringValueHandler(stackHelper, ApplicationSetting.PROXY_PORT));
        addHandler(new StringValueHandler(stackHelper, ApplicationSetting.PROXY_USER));
        addHandler(new StringValueHandler(stackHelper, ApplicationSetting.PROXY_PASSWORD));
        addHandler(new StringValueHandler(stackHelper, ApplicationSetting.NON_PROXY_HOSTS));
      }
    });
    // The three identity flags are bare boolean values at root level, with no default or editable
    // children.
    addHandler(new BooleanValueHandler(stackHelper, ApplicationSetting.MODEL_IDENTITY));
    addHandler(new BooleanValueHandler(stackHelper, ApplicationSetting.OBJECT_IDENTITY));
    addHandler(new BooleanValueHandler(stackHelper, ApplicationSetting.DOCUMENT_IDENTITY));
  }

  /**
   * The parent argument is not used. A new ApplicationProfile is created as the root object on
   * every call, and fillImpl receives it so the registered child handlers can write into it.
   */
  @Override
  public void createImpl(Preference parent) {
    profile = new ApplicationProfile();
    fillImpl(profile);
  }

  /**
   * Returns null until createImpl has run at least once.
   */
  @Override
  public ComplexPreference getPreference() {
    return profile;
  }

  /**
   * Turns a setting into a container whose DEFAULT child is a boolean and whose EDITABLE child is
   * a boolean flag. For example, GRID becomes a container with exactly those two children.
   */
  private class BooleanContainerContentHandler extends ContainerContentHandler {

    public BooleanContainerContentHandler(StackContentHandlerHelper stackHelper, Setting setting) {
      super(stackHelper, setting);
      addHandler(new BooleanValueHandler(stackHelper, ApplicationSetting.DEFAULT));
      addHandler(new BooleanValueHandler(stackHelper, ApplicationSetting.EDITABLE));
    }

    /**
     * Going through the constructor registers a fresh DEFAULT and EDITABLE pair, so a copy shares
     * no child handlers with this instance.
     */
    @Override
    public StackContentHandler newInstance() {
      return new BooleanContainerContentHandler(stackHelper, setting);
    }

  }

  /**
   * Same shape as the boolean container, except that DEFAULT is read as a string; EDITABLE stays
   * boolean.
   */
  private class StringContainerContentHandler extends ContainerContentHandler {

    public StringContainerContentHandler(StackContentHandlerHelper stackHelper, Setting setting) {
      super(stackHelper, setting);
      addHandler(new StringValueHandler(stackHelper, ApplicationSetting.DEFAULT));
      addHandler(new BooleanValueHandler(stackHelper, ApplicationSetting.EDITABLE));
    }

    @Override
    public StackContentHandler newInstance() {
      return new StringContainerContentHandler(stackHelper, setting);
    }

  }

  /**
   * Same shape again with an integer DEFAULT and a boolean EDITABLE flag.
   */
  private class IntegerContainerContentHandler extends ContainerContentHandler {

    public IntegerContainerContentHandler(StackContentHandlerHelper stackHelper, Setting setting) {
      super(stackHelper, setting);
      addHandler(new IntegerValueHandler(stackHelper, ApplicationSetting.DEFAULT));
      addHandler(new BooleanValueHandler(stackHelper, ApplicationSetting.EDITABLE));
    }

    @Override
    public StackContentHandler newInstance() {
      return new IntegerContainerContentHandler(stackHelper, setting);
    }

  }

  /**
   * Going through the constructor rebuilds the entire handler tree registered above, so each new
   * instance owns separate child handlers.
   */
  @Override
  public StackContentHandler newInstance() {
    return new ProfileHandler(stackHelper, setting);
  }
}
