package se.pelrabex.mt.web;

import jakarta.ejb.Lock;
import jakarta.ejb.LockType;
import jakarta.ejb.Schedule;
import jakarta.ejb.Singleton;
import jakarta.ejb.Startup;
import jakarta.inject.Inject;
import jakarta.websocket.CloseReason;
import jakarta.websocket.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

@Singleton
@Startup
public class WebSocketBean {
    
    private static final int PING_TIMEOUT = 30000;

    @Inject Logger LOG;

    // Map to store client subscriptions to channels
    // Synchronize since read operations can occur concurrently without a lock
    private final Map<Session, Set<String>> clientChannels = Collections.synchronizedMap(new HashMap<>());

    // Map to store timestamps for the last communication with each client session
    private final Map<Session, Long> clientTimestamps = Collections.synchronizedMap(new HashMap<>());

    // Called when a new client session is opened
    @Lock(LockType.WRITE)
    public void addSession(Session session) {
        clientChannels.put(session, new HashSet<>());
        clientTimestamps.put(session, System.currentTimeMillis());
    }

    // Called when a client session is closed
    @Lock(LockType.WRITE)
    public void removeSession(Session session) {
        clientTimestamps.remove(session);
        clientChannels.remove(session);
    }

    // Subscribe client to a channel
    @Lock(LockType.WRITE)
    public void subscribeToChannel(Session session, String channel) {
        clientTimestamps.put(session, System.currentTimeMillis());
        clientChannels.get(session).add(channel);
    }

    // Unsubscribe client from a channel
    @Lock(LockType.WRITE)
    public void unsubscribeFromChannel(Session session, String channel) {
        clientTimestamps.put(session, System.currentTimeMillis());
        clientChannels.get(session).remove(channel);
    }

    // Broadcast a message to all subscribers of a specific channel
    // Allow concurrent read operations with a read lock
    @Lock(LockType.READ)
    public void broadcastToChannel(Session senderSession, String channel, String message) {
        if (senderSession != null) {
            clientTimestamps.put(senderSession, System.currentTimeMillis());
        }
        synchronized(clientChannels) {        
            for (Map.Entry<Session, Set<String>> entry : clientChannels.entrySet()) {
                Session session = entry.getKey();
                Set<String> subscribedChannels = entry.getValue();
                if (subscribedChannels.contains(channel)) {
                    try {
                        session.getBasicRemote().sendText(channel + ":" + message);
                    } catch (IOException e) {
                        LOG.log(Level.SEVERE, "Failed to send message to channel " + channel, e);
                    }
                }
            }
        }
    }

    // Get subscribed channels for a session
    @Lock(LockType.READ)
    public Set<String> getSubscribedChannels(Session session) {
        return clientChannels.get(session);
    }

    // Schedule to remove stale sessions (only if they have not been communicated with for a certain duration)    
    @Schedule(hour = "*", minute = "*", second = "*/10", persistent = false)
    @Lock(LockType.READ)
    public void removeStaleSessions() {
        try {
            Collection<Session> staleSessions;            
            synchronized(clientChannels) {        
                long currentTime = System.currentTimeMillis();
                staleSessions = clientTimestamps.entrySet().stream()
                        .filter(e -> currentTime - e.getValue() > (PING_TIMEOUT * 2))
                        .map(Map.Entry::getKey)
                        .collect(Collectors.toSet());
                staleSessions.forEach(this::removeSession);
            }
            staleSessions.forEach(session -> {                
                try {
                   session.close(new CloseReason(CloseReason.CloseCodes.UNEXPECTED_CONDITION, "Stale client session"));
                } catch (IOException ex) {
                    LOG.log(Level.INFO, "Failed to close stale client session: " + session, ex);
                }
            });
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "Failed to remove stale sessions", t);
        }
    }
}
