/*
 * Runs client messaging over one jakarta WebSocket session. Frames arrive as "<channel>:<json>" in
 * onMessage, are parsed and filtered by sender and receiver in handleMessage, and are handed to
 * per-channel WsChannel objects, while publish calls are queued on a single-thread executor and
 * sent through the same channels. Presence comes from login, ping and logout messages on
 * /mt/users, with a last-seen map that a scheduled task prunes; the same task reconnects when this
 * client's own pings stop echoing back. connect() must come first, because subscribe and publish
 * do nothing without an open session, and dispose() is one-shot. users and lastSeenMap are changed
 * together under the users monitor in addUser, removeUser and the ping task.
 */
package se.pelrabex.mt.store.connection;

import jakarta.websocket.ClientEndpoint;
import jakarta.websocket.CloseReason;
import jakarta.websocket.DeploymentException;
import jakarta.websocket.OnClose;
import jakarta.websocket.OnError;
import jakarta.websocket.OnMessage;
import jakarta.websocket.OnOpen;
import jakarta.websocket.Session;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import se.pelrabex.extensions.auth.Server;
import se.pelrabex.extensions.auth.UserIdentity;
import se.pelrabex.extensions.messaging.Message;
import se.pelrabex.extensions.messaging.MessageListener;
import se.pelrabex.extensions.messaging.MessageService;
import se.pelrabex.extensions.messaging.MessageServiceListener;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.connection.MTServerConnection;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.store.MTStoreImpl;

/**
 * A MessageService implementation that communicates with the server using
 * jakarta.websocket, targeting the /MTServer-WEB/ws/messages endpoint.
 *
 * Incoming frames have the form "<channel>:<json>", where the JSON object
 * carries a 'payload' map and a 'sender' user name, plus an optional
 * 'receiver' key for direct (non-broadcast) user messages.
 */
@ClientEndpoint
public final class WsMessageService implements MessageService {

    private static final Logger LOG = Logger.getLogger(WsMessageService.class.getName());

    private static final int CONNECT_TIMEOUT = 5 * 1000;

    /** How frequently this client publishes a /mt/users ping. */
    private static final int PING_INTERVAL = 10 * 1000;
    /** Time after which a user that has not been seen is removed. */
    private static final int PING_TIMEOUT  = 30 * 1000;

    /**
     * Presence channel: UserListener reads "login", "ping", "logout" and "refresh" from it, and
     * handleMessage uses this client's own echoed pings on it as a liveness signal.
     */
    static final String CHANNEL_USERS   = "/mt/users";
    /**
     * Top-level keys of the JSON object that handleMessage reads from every frame outside the
     * /client-call/ and /mt/repositories channels.
     */
    static final String KEY_SENDER      = "sender";
    static final String KEY_RECEIVER    = "receiver";
    static final String KEY_PAYLOAD     = "payload";

    /**
     * Guarded by its own monitor and copied by getServiceListeners before notifying, so a callback
     * may add or remove listeners without disturbing the loop.
     */
    private final List<MessageServiceListener> listeners = new ArrayList<>();
    private final Set<MTUserHeader> users = new HashSet<>();
    /**
     * User id to epoch millis of the last login or ping seen; it also holds this client's own id,
     * refreshed only when its own ping comes back from the server.
     */
    private final Map<String, Long> lastSeenMap = new HashMap<>();
    /**
     * Copy-on-write, so handleMessage can iterate it on the websocket thread while other threads
     * subscribe or unsubscribe without locking.
     */
    private final List<Consumer<String>> serverCallListeners = new CopyOnWriteArrayList<>();

    private final UserIdentity identity;
    private final Server server;
    private final URI wsUri;
    private final MTStoreImpl store;
    /**
     * One worker thread, so publishes are sent in submission order and never block the caller.
     */
    private final ExecutorService publisher;

    /**
     * Replaced with a new executor by each startPingTimer; stopPingTimer shuts it down but keeps
     * the reference.
     */
    private ScheduledExecutorService userTimeoutExecutor;
    private MTUserHeader me;
    private MessageListener userListener;
    /**
     * Gates every call into the store: the lazy me() lookup, server-side sender lookups and the
     * reconnect attempt in the ping task.
     */
    private boolean active;
    private boolean disposed;
    /**
     * Set by the ping task after an own-ping timeout and cleared only by a successful reconnect.
     */
    private boolean connectionLost;

    private Session session;
    /**
     * One WsChannel per channel id, created lazily and kept across reconnects; reconnect hands
     * each the new session so existing subscriptions carry over.
     */
    private final Map<String, WsChannel> channels = new HashMap<>();

    /**
     * Construct a new WsService for the given MTStoreImpl.
     *
     * @param server remote server, whose URL is used as the ws:// endpoint base
     */
    public WsMessageService(UserIdentity identity, Server server, MTStoreImpl store)
            throws URISyntaxException {
        this.identity  = identity;
        this.server    = server;
        this.wsUri     = new URI(
                wssUrl(server.getURL()) + "/MTServer-WEB/ws/messages");
        this.store     = store;
        this.publisher = Executors.newSingleThreadExecutor();
    }

    /**
     * Open the connection and do all housekeeping (subscribe to user list,
     * start ping timer, etc.).
     */
    public void connect() {
        // The order matters: open() sets the session first, because subscribe and publish skip
        // their work without one. "refresh" asks the peers to announce themselves again, and
        // "login" announces this client. If open fails, nothing is subscribed and no timer starts.
        if (this.open()) {
            // Kept in a field so dispose can unsubscribe this same instance.
            this.subscribe(CHANNEL_USERS, userListener = new UserListener());
            this.publish(CHANNEL_USERS, "refresh");
            this.publish(CHANNEL_USERS, "login");
            // The listener passed here is empty; frames on /client-call/ go to serverCallListeners
            // in handleMessage, not to the channel's listeners.
            this.subscribeToServer(this.identity.getUserId());
            this.startPingTimer();
        }
    }

    // -------------------------------------------------------------------------
    // jakarta.websocket.ClientEndpoint callbacks
    // -------------------------------------------------------------------------

    @OnOpen
    public void onOpen(Session session) {
        // session is assigned from WsConnection.connect() in open(),
        // so there is nothing to do here.
    }

    @OnMessage
    public void onMessage(String message) {
        // Frame format: "<channel>:<json-payload>"
        String[] parts = message.split(":", 2);
        try {
            handleMessage(parts[0], parts[1]);
        } catch (ParseException ex) {
            // A JSON parse failure is rethrown unchecked to the websocket container, which invoked
            // this callback.
            throw new RuntimeException(ex);
        }
    }

    @OnError
    public void onError(Session session, Throwable throwable) {
        throw new RuntimeException(throwable);
    }

    @OnClose
    public void onClose(Session session, CloseReason closeReason) {
        // Nothing to do here.
    }

    // -------------------------------------------------------------------------
    // MessageService interface
    // -------------------------------------------------------------------------

    public boolean reconnect() {
        if (this.disposed) {
            throw new IllegalStateException("Service has been disposed.");
        }
        try {
            // The timer stops before the session closes so no ping task fires on a dead session.
            // disconnect nulls the session even if close throws.
            this.stopPingTimer();
            this.disconnect();
            if (this.open()) {
                // Each channel was built with the old session and is rebound here, so existing
                // listeners keep receiving messages.
                this.channels.values().forEach(channel -> channel.newSession(this.session));
                // If the service is inactive and me was never cached, me() returns null, and the
                // resulting exception is caught below, so reconnect returns false.
                this.subscribeToServer(this.me().getUserId());
                this.startPingTimer();
                this.connectionLost = false;
                return true;
            }
        } catch (Exception ex) {
            // Any failure is logged and reported as false, and connectionLost is left unchanged.
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isConnectionLost() {
        return this.connectionLost;
    }

    public synchronized void dispose() {
        if (this.disposed) {
            throw new IllegalStateException("Service has already been disposed.");
        }

        // Set before anything else, so open and reconnect refuse to run afterwards even if the
        // rest of the teardown fails.
        this.disposed = true;
        try {
            for (MessageServiceListener l : this.getServiceListeners()) {
                try {
                    // Each listener's exception is logged on its own, so one failing listener does
                    // not stop the others from being told.
                    l.serviceClosing();
                } catch (Exception ex) {
                    Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
                }
            }

            this.stopPingTimer();
            // The logout is only queued on the publisher here; the shutdown and the wait of up to
            // 5 seconds that follow let it go out before disconnect closes the session.
            this.publish(CHANNEL_USERS, "logout");
            this.unsubscribe(CHANNEL_USERS, this.userListener);
            this.unsubscribeFromServer();

            this.publisher.shutdown();
            this.publisher.awaitTermination(5, TimeUnit.SECONDS);
            this.disconnect();
        } catch (Exception ex) {
            Logger.getLogger(this.getClass().getName()).log(
                    Level.SEVERE, "Failed to dispose message service", ex);
        } finally {
            // Runs whether or not the teardown succeeded, so no listener or user outlives the
            // service.
            this.listeners.clear();
            this.serverCallListeners.clear();
            this.users.clear();
        }
    }

    public boolean isOpen() {
        return this.session != null && this.session.isOpen();
    }

    @Override
    public void addMessageServiceListener(MessageServiceListener l) {
        synchronized (this.listeners) {
            this.listeners.add(l);
        }
    }

    @Override
    public void removeMessageServiceListener(MessageServiceListener l) {
        synchronized (this.listeners) {
            this.listeners.remove(l);
        }
    }

    @Override
    public List<MTUserHeader> getUsers() {
        synchronized (this.users) {
            // Returns a snapshot copy; changes to it do not touch the live set.
            return new ArrayList<>(this.users);
        }
    }

    /**
     * A linear scan by user id over the live presence set; it returns null for users not currently
     * seen.
     */
    public MTUserHeader getUser(String username) {
        synchronized (this.users) {
            for (MTUserHeader user : this.users) {
                if (user.getUserId().equals(username)) {
                    return user;
                }
            }
        }
        return null;
    }

    @Override
    public MTUserHeader me() {
        // The value is looked up once and cached after it is non-null. While the service is
        // inactive, this returns whatever is cached, possibly null.
        if (this.me == null && this.active) {
            this.me = this.store.getCurrentUser();
        }
        return this.me;
    }

    public void publish(String channelID, String message) {
        this.publish(channelID, message, null);
    }

    public void publish(String channelID, String message, MTUserHeader receiver) {
        // A plain string travels as a one-entry map under "default.value", which getDefaultValue
        // reads back on the receiving side.
        Map<String, String> messageData = new HashMap<>();
        messageData.put("default.value", message);
        this.publish(channelID, messageData, receiver);
    }

    @Override
    public void publish(String channelID, Map<String, String> message) {
        this.publish(channelID, message, null);
    }

    public void publish(String channelID, Map<String, String> message, MTUserHeader receiver) {
        // This prefix is reserved for calls from the server to the client, which handleMessage
        // routes to serverCallListeners.
        if (channelID.startsWith("/client-call/")) {
            throw new IllegalArgumentException("Cannot publish on the server callback channel");
        }
        // With no open session the message is dropped, not queued for later.
        if (this.isOpen()) {
            this.publisher.submit(() -> {
                this.getChannel(channelID).publish(message, receiver);
            });
        }
    }

    private void subscribeToServer(String myUsername) {
        this.getChannel("/client-call/" + myUsername).subscribe(message -> {
        });
    }

    private WsChannel getChannel(String channelId) {
        synchronized (this.channels) {
            // Each id is created once with the session current at that moment; later sessions
            // arrive through newSession in reconnect.
            return this.channels.computeIfAbsent(channelId, key -> new WsChannel(this.identity, this.session, channelId));
        }
    }

    private void unsubscribeFromServer() {
        this.getChannel("/client-call/" + this.identity.getUserId()).unsubscribeAll();
    }

    public void subscribeToServerCalls(Consumer<String> l) {
        this.serverCallListeners.add(l);
    }

    public void unsubscribeFromServerCalls(Consumer<String> l) {
        this.serverCallListeners.remove(l);
    }

    @Override
    public void subscribe(String channelID, MessageListener l) {
        // When no session is open, the listener is neither registered nor remembered.
        if (this.isOpen()) {
            this.getChannel(channelID).subscribe(l);
        }
    }

    @Override
    public void unsubscribe(String channelID, MessageListener l) {
        if (this.isOpen()) {
            this.getChannel(channelID).unsubscribe(l);
        }
    }

    private void startPingTimer() {
        // Seeds this client's own entry, so the timeout check below always finds a value for it.
        this.lastSeenMap.put(this.identity.getUserId(), System.currentTimeMillis());
        this.userTimeoutExecutor = Executors.newSingleThreadScheduledExecutor();
        // The first run comes after one interval, and later runs come every 10 seconds.
        this.userTimeoutExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                WsMessageService.this.publish(CHANNEL_USERS, "ping");
                synchronized (WsMessageService.this.users) {
                    // iterate over a copy, since removeUser modifies the set
                    for (MTUserHeader user : new ArrayList<>(WsMessageService.this.users)) {
                        Long lastSeen = WsMessageService.this.lastSeenMap.get(user.getUserId());
                        // Every user in the set has a timestamp, because addUser writes one. For
                        // example, a user last seen at t and checked at t+31000 gives 31000 >
                        // 30000, so the user is removed.
                        if (System.currentTimeMillis() - lastSeen > PING_TIMEOUT) {
                            WsMessageService.this.removeUser(user);
                        }
                    }
                    Long lastSeen = WsMessageService.this.lastSeenMap.get(WsMessageService.this.identity.getUserId());
                    // This client's own echo has been missing for over 30 seconds, which is about
                    // three lost pings. The timestamp is reset first so the next attempt waits
                    // another full timeout.
                    if (System.currentTimeMillis() - lastSeen > PING_TIMEOUT) {
                        WsMessageService.this.lastSeenMap.put(
                                WsMessageService.this.identity.getUserId(),
                                System.currentTimeMillis());
                        if (WsMessageService.this.active) {
                            Logger.getLogger(this.getClass().getName()).log(
                                    Level.INFO, "CometService lost connection, trying to reconnect...");
                            boolean stillConnected = false;
                            try {
                                // A reconnect is tried only when the server still knows the
                                // current user and the store has a server connection; any
                                // throwable counts as still lost.
                                MTUserHeader user = WsMessageService.this.store.getServer()
                                        .findUser(WsMessageService.this.store.getCurrentUser().getUserId());
                                if (user != null) {
                                    MTServerConnection conn = WsMessageService.this.store.getServerConnection();
                                    if (conn != null) {
                                        // reconnect stops this executor and starts a new timer, so
                                        // later pings run on the replacement.
                                        stillConnected = WsMessageService.this.reconnect();
                                    }
                                }
                            } catch (Throwable t) {
                                stillConnected = false;
                            }
                            WsMessageService.this.connectionLost = !stillConnected;
                            if (WsMessageService.this.connectionLost) {
                                // Thrown on the Swing event thread, where it reaches that thread's
                                // exception handling; thrown here, it would cancel all further
                                // runs of this scheduled task.
                                SwingUtilities.invokeLater(() -> {
                                    throw new ServiceConnectException("ping timeout");
                                });
                            }
                        } else {
                            WsMessageService.this.connectionLost = true;
                        }
                    }
                }
            }
        }, PING_INTERVAL, PING_INTERVAL, TimeUnit.MILLISECONDS);
    }

    private void stopPingTimer() {
        if (this.userTimeoutExecutor != null) {
            this.userTimeoutExecutor.shutdownNow();
        }
    }

    // -------------------------------------------------------------------------
    // Internal helpers
    // -------------------------------------------------------------------------

    private boolean open() {
        if (this.disposed) {
            throw new IllegalStateException("Service has been disposed.");
        }
        try {
            // The endpoint passed is this object, so the annotated callbacks receive the frames;
            // the bearer token is supplied as a method reference, not as a fetched value. On
            // failure the error is logged, false is returned and the session field is left
            // untouched.
            this.session = WsConnection.connect(
                    this.wsUri, this, this.server::getBearerToken);
            return true;
        } catch (DeploymentException | IOException ex) {
            LOG.log(Level.SEVERE, "Failed to connect to message service using websocket on " + this.wsUri, ex);
            return false;
        }
    }

    private void disconnect() throws Exception {
        try {
            if (this.isOpen()) {
                this.session.close(new CloseReason(
                        CloseReason.CloseCodes.NORMAL_CLOSURE,
                        "Client disconnected"));
            }
        } finally {
            // This runs even if close throws, so isOpen reports false afterwards while the
            // exception still propagates.
            this.session = null;
        }
    }

    private void addUser(MTUserHeader user) {
        boolean added;
        synchronized (this.users) {
            // The set add and the timestamp update happen under one lock, so the ping task never
            // sees a user without a timestamp. Every ping refreshes the time, but listeners hear
            // only about the first add, which set equality decides.
            added = this.users.add(user);
            this.lastSeenMap.put(user.getUserId(), System.currentTimeMillis());
        }
        if (added) {
            // Listeners are notified outside the users lock, so their callbacks cannot deadlock
            // against the ping task.
            for (MessageServiceListener l : this.getServiceListeners()) {
                l.userAdded(user);
            }
        }
    }

    private void removeUser(MTUserHeader user) {
        boolean removed;
        synchronized (this.users) {
            // The user leaves the set and the last-seen map together; a user already gone fires no
            // listener.
            removed = this.users.remove(user);
            this.lastSeenMap.remove(user.getUserId());
        }
        if (removed) {
            for (MessageServiceListener l : this.getServiceListeners()) {
                l.userRemoved(user);
            }
        }
    }

    private List<MessageServiceListener> getServiceListeners() {
        synchronized (this.listeners) {
            return new ArrayList<>(this.listeners);
        }
    }

    private String wssUrl(String serverUrl) {
        return serverUrl.replace("http://", "ws://").replace("https://", "wss://");
    }

    // -------------------------------------------------------------------------
    // Inner classes
    // -------------------------------------------------------------------------

    private class UserListener implements MessageListener {

        @Override
        public void onMessage(Message message) {
            if (message.getSender() != null) {
                // Only a known sender's presence changes the set. handleMessage drops frames from
                // unknown senders and from this client before they reach here.
                switch (message.getDefaultValue()) {
                    case "login":
                    case "ping":
                        WsMessageService.this.addUser(message.getSender());
                        break;
                    case "logout":
                        WsMessageService.this.removeUser(message.getSender());
                        break;
                }
            }
            // A refresh from any peer triggers a new login announcement. This client's own refresh
            // is dropped in handleMessage, so it never answers itself.
            if ("refresh".equals(message.getDefaultValue())) {
                WsMessageService.this.publish(CHANNEL_USERS, "login");
            }
        }
    }

    /**
     * Dispatch a raw incoming JSON string to the appropriate channel/users.
     *
     * Expected JSON shapes:
     *   { "payload": { ... }, "sender": <username> }
     *   { "payload": { ... }, "sender": <username>, "receiver": <username> }
     */
    private void handleMessage(String channelId, String json) throws ParseException {
        // Parsed before the branch, so malformed JSON fails on every channel, even though the
        // /client-call/ branch forwards the raw string.
        JSONObject data = (JSONObject) new JSONParser().parse(json);
        if (channelId.startsWith("/client-call/")) {
            this.serverCallListeners.forEach(l -> l.accept(json));
        } else if (channelId.equals("/mt/repositories")) {
            // Repository updates are delivered as broadcasts without a sender,
            // with the values read directly from the JSON object
            this.getChannel(channelId).onMessage(new Message() {
                @Override
                public MTUserHeader getSender() {
                    return null;
                }

                public boolean isBroadcast() {
                    return true;
                }

                @Override
                public String getDefaultValue() {
                    return this.getValue("default.value");
                }

                @Override
                public String getValue(String key) {
                    // Reads top-level keys of the JSON object, not a nested payload map as the
                    // other channels do.
                    return (String) data.get(key);
                }
            });
        } else {
            final Map<String, String> payload = (Map<String, String>) data.get(KEY_PAYLOAD);
            String senderName = (String) data.get(KEY_SENDER);
            // This client's own messages are dropped. An own ping on /mt/users still refreshes the
            // own timestamp, and the ping task treats that as proof the connection is alive.
            if (this.identity.getUserId().equals(senderName)) {
                // don't process the message we send out ourselves, but do update the ping timer
                if (CHANNEL_USERS.equals(channelId)) {
                    if ("ping".equals(payload.get("default.value"))) {
                        synchronized (this.users) {
                            this.lastSeenMap.put(this.identity.getUserId(), System.currentTimeMillis());
                        }
                    }
                }
                return;
            }
            // The presence cache is checked first; only while active does it fall back to the
            // server. A sender found that way is not added to the set.
            MTUserHeader resolvedSender = this.getUser(senderName);
            if (resolvedSender == null && this.active) {
                resolvedSender = this.store.getServer().findUser(senderName);
            }
            if (resolvedSender == null) {
                // unknown sender
                return;
            }
            String receiverName = (String) data.get(KEY_RECEIVER);
            // A null receiver means a broadcast; a message addressed to any other user id is
            // ignored.
            if (receiverName != null && !receiverName.equals(this.identity.getUserId())) {
                // private message for another user
                return;
            }

            // Copied into final locals so the anonymous Message below can capture them.
            final MTUserHeader sender = resolvedSender;
            final boolean broadcast = receiverName == null;
            this.getChannel(channelId).onMessage(new Message() {
                @Override
                public MTUserHeader getSender() {
                    return sender;
                }

                public boolean isBroadcast() {
                    return broadcast;
                }

                @Override
                public String getDefaultValue() {
                    return this.getValue("default.value");
                }

                @Override
                public String getValue(String key) {
                    return payload.get(key);
                }
            });
        }
    }

}
