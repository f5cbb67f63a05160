package se.pelrabex.extensions.live;

import java.util.Map;
import java.util.UUID;

/**
 * An extension changing the pages of Live publications: script functions run on models and
 * vertices, and the scripts and resources they need.
 */
public interface LiveViewFieldDomManipulator {

    /**
     * @return the ID of the plug-in whose data holds the extension's settings
     */
    String dataProviderId();

    /**
     * @return the key the settings are stored under
     */
    String settingsDataKey();

    String modelProviderId();

    /**
     * @return the script function run on models
     */
    String modelManipulatorFn();

    String vertexProviderId();

    /**
     * @return the script function run on vertices
     */
    String vertexManipulatorFn();

    /**
     * @return script sources by name
     */
    Map<String, String> scripts(Settings settings);

    /**
     * @return resources by path
     */
    Map<String, byte[]> resources(Settings settings);

    /**
     * The stored settings of the extension and the workspace they apply to.
     */
    interface Settings {

        long workspaceId();

        UUID workspaceUUID();

        String settings();
    }
}
