/*
 * Represents one named channel multiplexed over a shared web socket session, keeping the local
 * listeners for it. The server is told to subscribe when the first listener is added and to
 * unsubscribe when the last one is removed, and each incoming message is passed to every current
 * listener. publish wraps a payload with the sender and an optional receiver as JSON and sends it
 * as a broadcast line. newSession swaps in a reconnected session and subscribes again; sessionLock
 * keeps session swaps and sends from overlapping.
 */
package se.pelrabex.mt.store.connection;

import jakarta.websocket.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

import se.pelrabex.extensions.auth.UserIdentity;
import se.pelrabex.extensions.messaging.Message;
import se.pelrabex.extensions.messaging.MessageListener;
import se.pelrabex.extensions.store.MTUserHeader;

public class WsChannel {
private final UserIdentity identity;
private final String channelId;
private final List<MessageListener> listeners = new ArrayList<>();
private Session session;
private final Object sessionLock = new Object();
    
public WsChannel(UserIdentity identity, Session session, String channelId) {
    this.identity = identity;
    this.session = session;
    this.channelId = channelId;
}
    
public void onMessage(Message message) {
    synchronized (listeners) {
        // Iterates over a copy, so a listener that unsubscribes during the call does not cause a
        // ConcurrentModificationException.
        for (MessageListener l: new ArrayList<>(listeners))
            l.onMessage(message);
    }
}
    
public void subscribe(MessageListener l) {
	synchronized (listeners) {
        listeners.add(l);
        if (listeners.size() == 1)
            sendText("subscribe:" + channelId);
    }
}
    
public void unsubscribe(MessageListener l) {
	synchronized (listeners) {
        listeners.remove(l);
        // This runs whenever the list ends up empty, so removing a listener when the list is
        // already empty sends the unsubscribe again.
        if (listeners.isEmpty())
            sendText("unsubscribe:" + channelId);
    }
}
    
/**
 * Clears the local listeners without sending an unsubscribe to the server.
 */
public void unsubscribeAll() {
	synchronized (listeners) {
        listeners.clear();
    }
}
    
public synchronized void publish(Map<String, String> message, MTUserHeader receiver) {
    Map<String, Object> data = new HashMap<>();
    data.put("sender", identity.getUserId());
    if (receiver != null)
    	data.put("receiver", receiver.getUserId());
    data.put("payload", message);
    String json = JSONObject.toJSONString(data);
    // For a channel with id c, the sent line looks like broadcast:c:{"sender":…,"payload":{…}}; a
    // receiver field is added only when one is given.
    sendText("broadcast:" + channelId + ":" + json);
}
    
public void newSession(Session session) {
	synchronized (sessionLock) {
        this.session = session;
    }
    // Subscribes again on the new session whether or not any listeners remain.
    sendText("subscribe:" + channelId);
}
    
private void sendText(String text) {
	synchronized (sessionLock) {
	    try {
	        session.getBasicRemote().sendText(text);
	    } catch (Exception ex) {
	        // Any send failure is rethrown unchecked, so callers such as subscribe and publish
	        // fail with it.
	        throw new RuntimeException(ex);
	    }	    
	}
}
}
