/*
 * Declares the summary of a repository: its ID and UUID, and creation and lookup of plug-in data
 * by provider and key.
 */
package se.pelrabex.extensions.store;

import java.util.Collection;

import se.pelrabex.extensions.store.plugin.MTDataProvider;

/**
 * The summary of a repository.
 */
public interface MTRepositoryHeader {

    MTPluginData createPluginData(MTDataProvider provider, String key);

    Collection<MTPluginData> findPluginData(MTDataProvider provider, String key) throws MTAccessException;

    long getID();

    String getUUID();
}
