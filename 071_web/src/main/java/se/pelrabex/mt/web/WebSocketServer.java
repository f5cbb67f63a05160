package se.pelrabex.mt.web;

import jakarta.inject.Inject;
import jakarta.websocket.OnClose;
import jakarta.websocket.OnMessage;
import jakarta.websocket.OnOpen;
import jakarta.websocket.Session;
import jakarta.websocket.server.ServerEndpoint;

@ServerEndpoint("/ws/messages")
public class WebSocketServer {

    @Inject
    private WebSocketBean wsBean;

    // Called when a new client connects
    @OnOpen
    public void onOpen(Session session) {
        wsBean.addSession(session);
    }

    // Called when a message is received from a client
    @OnMessage
    public void onMessage(String message, Session session) {
        // Process incoming messages, subscribe/unsubscribe to channels, or broadcast messages accordingly
        if (message.startsWith("subscribe:")) {
            String channel = message.substring("subscribe:".length());
            wsBean.subscribeToChannel(session, channel);
        } else if (message.startsWith("unsubscribe:")) {
            String channel = message.substring("unsubscribe:".length());
            wsBean.unsubscribeFromChannel(session, channel);
        } else if (message.startsWith("broadcast:")) {
            String[] parts = message.split(":", 3);
            if (parts.length == 3) {
                String channel = parts[1];
                String broadcastMessage = parts[2];
                wsBean.broadcastToChannel(session, channel, broadcastMessage);
            }
        }
    }

    // Called when a client disconnects
    @OnClose
    public void onClose(Session session) {
        wsBean.removeSession(session);
    }
}
