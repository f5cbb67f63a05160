package se.pelrabex.extensions.store;

import java.awt.Color;
import java.util.List;
import java.util.Map;

import se.pelrabex.mt.server.ServerVersion;

/**
 * The server the store is connected to, with its users and color schemes.
 */
public interface MTServer {

    /**
     * Reads a colour transformer from its text form, "hsb:h;s;b" or "rgb:r;g;b".
     *
     * @return the transformer, or null when the text is null or cannot be read
     */
    MTColorTransformer colorTransformerFromString(String s);

    MTColorScheme createColorScheme() throws MTAccessException;

    MTHsbColorTransformer createHsbColorTransformer(float h, float s, float b);

    MTRgbColorTransformer createRgbColorTransformer(Color c);

    MTUser createUser(String username);

    List<? extends UserReference> findApproversByModel(long modelID);

    MTColorSchemeHeader findColorScheme(String title) throws MTAccessException;

    List<MTColorSchemeHeader> findColorSchemes() throws MTAccessException;

    Map<WorkflowState, List<? extends ModelReference>> findDashboardModels();

    MTRepository findLiteRepository();

    List<? extends UserReference> findMaintainersByModel(long modelID);

    List<? extends ModelReference> findModelsByApprover();

    List<? extends ModelReference> findModelsByMaintainer();

    List<? extends ModelReference> findModelsByReviewer();

    MTRepository findRepository(Long id) throws MTAccessException;

    List<? extends UserReference> findReviewersByModel(long modelID);

    MTUserHeader findUser(String username) throws MTAccessException;

    List<MTUserHeader> findUserHeaders(boolean includeDisabled) throws MTAccessException;

    MTColorScheme getDefaultColorScheme();

    String getServerID();

    ServerVersion getVersion();
}
