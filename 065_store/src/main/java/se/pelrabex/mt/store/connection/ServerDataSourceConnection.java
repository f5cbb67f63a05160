/*
 * Opens and closes the client's link to a remote server. open does nothing when the connection is
 * already open, and otherwise runs a fixed sequence. It logs the proxy chosen for the URL,
 * invalidates the ticket and reports certificate expiry. It checks the server version through a
 * reflective StoreService.getVersion call over a ServletConnection, connects a WsMessageService
 * and syncs the current user and the user list. Last it creates the RemoteDataSource and registers
 * with the store. close clears the data source and store registration and disposes the message
 * service; ServerRepositoryConnection reads the data source, message service and server through
 * this object.
 */
package se.pelrabex.mt.store.connection;

import java.io.IOException;
import java.io.InvalidClassException;
import java.lang.reflect.Method;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import se.pelrabex.extensions.auth.Server;
import se.pelrabex.extensions.auth.UserIdentity;
import se.pelrabex.extensions.datasources.DataSourceFactory;
import se.pelrabex.extensions.datasources.RemoteDataSource;
import se.pelrabex.extensions.store.connection.DisabledUserException;
import se.pelrabex.extensions.store.connection.MTServerConnection;
import se.pelrabex.extensions.store.connection.MessageServiceException;
import se.pelrabex.extensions.store.connection.VersionException;
import se.pelrabex.mt.server.ServerVersion;
import se.pelrabex.mt.server.ServletConnection;
import se.pelrabex.mt.server.StoreService;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.store.MTStoreImpl;

public class ServerDataSourceConnection extends DataSourceConnection implements MTServerConnection {
	private static final Logger LOG = Logger.getLogger (ServerDataSourceConnection.class.getName ());

	private final CertificateExpirationReporter certExpiration;
	private final UserIdentity user_;
	private final Server server_;
	private RemoteDataSource dataSource_;
    private WsMessageService messageService_;


	public ServerDataSourceConnection(UserIdentity user, MTStoreImpl store, DataSourceFactory factory, Server server) {
		super (store, factory);
		this.certExpiration = new CertificateExpirationReporter ();
		this.user_ = user;
		server_ = server;
	}
	@Override
	public boolean isServerConnection() {
		return true;
	}
	@Override
	public RemoteDataSource getDataSource() {
		return dataSource_;
	}
	@Override
	public WsMessageService getMessageService() {
		return messageService_;
	}
	@Override
	public Server getServer() {
		return server_;
	}
	public boolean syncUsers() {
        try {
            // A new servlet connection is made for each call, and the bearer token is fetched
            // through the method reference. An IOException becomes false, so callers only see a
            // flag.
            ServletConnection servlet = new ServletConnection(server_.getURL(), server_::getBearerToken);
            return servlet.syncUsers();
        }
        catch (IOException ex) {
            LOG.log (Level.WARNING, "Failed to sync users.", ex);
            return false;
        }
	}

	private void logOpenConnection (String serverURL) {
		try {
			// This is only for diagnostics: any proxy or URI problem is logged as a warning and
			// never stops open.
			String proxy = ProxySelector.getDefault().select (new URI (serverURL)).stream ()
				.map (Proxy::toString)
				.collect (Collectors.joining (", "));
			Logger.getLogger (getClass().getName ()).log (Level.INFO, "Connecting to server at " + serverURL + " using proxy " + proxy);
		}
		catch (Exception ex) {
			Logger.getLogger (getClass().getName ()).log (Level.WARNING, "Failed to log open connection", ex);
		}
	}
	@Override
    public void open () throws IOException, VersionException, DisabledUserException, MessageServiceException {
		if (!isOpen ()) {
			logOpenConnection (server_.getURL ());
			try {
				// The ticket is invalidated and certificate expiry reported before the first
				// servlet call, which authenticates with the bearer token.
				server_.invalidateTicket ();
				this.certExpiration.checkAndReport (this.server_.getID(), this.server_.getURL(), this.server_::getIdpAccessToken);
				ServletConnection servlet = new ServletConnection(server_.getURL(), server_::getBearerToken);
                Class cls = StoreService.class;
                ServerVersion clientVersion = StoreService.SERVER_VERSION;
                try {
                    Method m = cls.getDeclaredMethod("getVersion");
                    // getVersion is called by name so the raw result can be checked by type before
                    // use; a ValueMap is the expected answer.
                    Object versionResult = servlet.call(cls, m, new Object[0], false, false);
                    if (!(versionResult instanceof ValueMap)) {
                        // An Integer result is reported as version 0.0.N; for example, a server
                        // answering 7 is shown as ServerVersion(0, 0, 7) in the exception. Any
                        // other type, null included, is reported as "0.0".
                        if (versionResult instanceof Integer) {
                            Integer versionNumber = (Integer) versionResult;
                            throw new VersionException(clientVersion.toString(), new ServerVersion(0, 0, versionNumber).toString());
                        }
                        else {
                            LOG.log(Level.WARNING, "Failed to get server version. When calling getVersion received unexpected class: " + ((versionResult != null) ? versionResult.getClass() : "null"));
                            throw new VersionException(clientVersion.toString(), "0.0");
                        }
                    }
                    ValueMap serverVersionVM = (ValueMap) versionResult;
                    ServerVersion serverVersion = new ServerVersion(serverVersionVM.getInteger("major"),
                                                                    serverVersionVM.getInteger("minor"),
                                                                    serverVersionVM.getInteger("update"),
                                                                    serverVersionVM.getInteger("beta"),
                                                                    serverVersionVM.getInteger("rc"));
                    // StoreService.SERVER_VERSION decides compatibility, and an incompatible
                    // server stops open before any message service is created.
                    if (!clientVersion.isCompatibleWith(serverVersion)) {
                        throw new VersionException(clientVersion.toString(), serverVersion.toString());
                    }
                    LOG.log(Level.INFO, "Server version: " + serverVersion.toString());
                }
                catch(InvalidClassException ex) {
                    LOG.log(Level.WARNING, "Failed to deserialize server version, probably because we changed return value of StoreService.getVersion() from ServerVersion to ValueMap: " + ex.getMessage());
                    throw new VersionException(clientVersion.toString(), "0.0");
                }

                messageService_ = new WsMessageService(user_, this.server_, getStore());
                messageService_.connect();
				// A message service that did not connect is disposed at once and open fails with
				// MessageServiceException.
				if (!messageService_.isOpen()) {
                    messageService_.dispose();
                    throw new MessageServiceException();
                }
				// ready stays false if syncMe reports a disabled user or if any step up to
				// creating the data source throws. The finally block then disposes the message
				// service, so a failed open does not keep it connected.
				boolean ready = false;
				try {
				if (!servlet.syncMe())
					throw new DisabledUserException ();
				// A failed user-list sync is logged but does not stop open.
				if (!servlet.syncUsers ())
					LOG.log (Level.WARNING, "Failed to sync user/group details to server");
                dataSource_ = getFactory().createRemoteDataSource (server_);
                ready = true;
				}
				finally {
					if (!ready)
						messageService_.dispose();
				}
                // The store is pointed at this connection before the base class finishes opening.
                getStore ().setDataSourceConnection (this);
                super.open ();
			}
            catch (NoSuchMethodException ex) {
				// Raised only if StoreService has no getVersion method; open reports it as an
				// IOException.
				throw new IOException (ex);
            }
			catch (URISyntaxException ex) {
				throw new RuntimeException(ex);
			}
		}
	}
    @Override
    public void close() {
		if (isOpen ()) {
			// Once the data source is cleared, ServerRepositoryConnection.getDataSource returns
			// null. A failing dispose is only logged so that super.close still runs.
			dataSource_ = null;
			getStore ().setDataSourceConnection (null);
            try {
                messageService_.dispose();
            }
            catch (Throwable t) {
                LOG.log(Level.WARNING, "Failed to close the message service when closing the store", t);
            }
			super.close ();
		}
	}
}
