package se.pelrabex.extensions.xml;

import java.io.InputStream;

import se.pelrabex.extensions.store.MTPluginData;

/**
 * A kind of plug-in data that can be selected, exported and imported like the repository's own
 * entities. Each item is a tree of plug-in data below a root, held in a
 * {@link PluginDataStructure}.
 */
public interface PluginContent {

    /**
     * @return the UUID of the data provider that owns the data
     */
    String getDataProviderUUID();

    /**
     * @return the key of the root data of each item; also names the folder of the items in an
     *         export file
     */
    String getDataKey();

    /**
     * @return true if the data belongs to the workspace, false if it belongs to the repository
     */
    boolean isWorkspaceData();

    /**
     * @return the type that identifies the structures of this content, a subtype of
     *         PluginDataStructure that no other content uses
     */
    @SuppressWarnings("rawtypes")
    Class getStructureType();

    /**
     * @return the name of the kind of content, shown in lists of entity kinds
     */
    String getContentDisplayName();

    /**
     * @return an image of the kind of content in the given size, or null if there is none
     */
    InputStream getContentIconStream(int width, int height, boolean selected);

    String getDataDisplayName(MTPluginData root);

    /**
     * @return an image of the item with the given root in the given size, or null if there is
     *         none
     */
    InputStream getDataIconStream(MTPluginData root, int width, int height, boolean selected);

    /**
     * Loads the item below the given root data.
     */
    PluginDataStructure createPluginStructure(MTPluginData root);
}
