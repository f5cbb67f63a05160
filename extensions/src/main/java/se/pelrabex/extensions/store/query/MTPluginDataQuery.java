package se.pelrabex.extensions.store.query;

import java.util.List;

/**
 * A query on the plug-in data of a workspace.
 */
public interface MTPluginDataQuery extends MTQuery {

    MTPluginDataQuery selectAll();

    MTPluginDataQuery select(List<Long> ids);

    MTPluginDataQuery selectByUUID(List<String> uuids);

    MTPluginDataQuery withProvider(String providerUUID);

    MTPluginDataQuery withDataKey(String dataKey);
}
