package se.pelrabex.extensions.store.connection;

/**
 * Thrown when the client and server versions are not compatible. Both
 * versions are carried as their string forms.
 */
public class VersionException extends Exception {

    private final String clientVersion;

    private final String serverVersion;

    public VersionException(String clientVersion, String serverVersion) {
        super("Client version " + clientVersion + " is not compatible with server version " + serverVersion);
        this.clientVersion = clientVersion;
        this.serverVersion = serverVersion;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public String getServerVersion() {
        return serverVersion;
    }
}
