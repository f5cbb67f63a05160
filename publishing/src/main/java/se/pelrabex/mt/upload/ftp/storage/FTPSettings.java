package se.pelrabex.mt.upload.ftp.storage;

import java.util.List;

import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.pluginutils.AbstractEntity;
import se.pelrabex.mt.pluginutils.StrongRelation;

/**
 * The repository's FTP settings, loaded from one plugin data entry; the servers hang off it as
 * strong relations.
 */
public class FTPSettings extends AbstractEntity {

    private static final String RELATION_NAME = "ftp-server";

    public FTPSettings(MTStore store, MTPluginData data) {
        super(store, null, "");
        load(data);
    }

    @StrongRelation(type = FTPServer.class)
    public List<FTPServer> getServers() {
        return findStrongRelations(RELATION_NAME, FTPServer.class);
    }

    /**
     * The new server is not related yet; addServer links it.
     */
    public FTPServer createServer() {
        return new FTPServer(getStore(), this);
    }

    public void addServer(FTPServer server) {
        addStrongRelation(RELATION_NAME, server);
    }
}
