package se.pelrabex.mt.web;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;

import se.pelrabex.mt.web.beans.store.ClientCall;

/**
 * Routes client call data using WebSockets
 *
 */
public class ClientCallImpl implements ClientCall {
    
    private final WebSocketBean wsBean;

    public ClientCallImpl(WebSocketBean wsBean) {
        this.wsBean = wsBean;
    }
        
    /**
     * Sends client call data to the channel of the given user.
     *
     * @param username The username of the MT store user.
     * @param category The client call category.
     * @param message The message data.
     */
    @Override
    public void informUser(String username, Category category, Map<String, Object> message) throws Exception {
        Map<String, Object> data = new HashMap<>();
        data.put("category", category.toString());
        data.put("message", message);
        data.put("domain", "mail");
        send("/client-call/" + username, data);
    }

    /**
     * Sends client call data to the repositories channel.
     *
     * @param message The message data.
     */
    @Override
    public void send(Map<String, Object> message) throws Exception {
        send("/mt/repositories", message);
    }
    
    private void send(String channelId, Map<String, Object> message) {
        String json = JSONObject.toJSONString(message);
        wsBean.broadcastToChannel(null, channelId, json);
    }
}
