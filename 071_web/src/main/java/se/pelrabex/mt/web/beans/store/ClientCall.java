/*
 * Callback for pushing messages to a client: categorized user notices, or raw message maps.
 */
package se.pelrabex.mt.web.beans.store;

import java.util.Map;

public interface ClientCall {

    public static enum Category {
        INFO, WARN, ERROR;

        @Override
        public String toString() {
            // Prints constants in lower case, e.g. WARN as "warn".
            return super.toString().toLowerCase();
        }
    }

    void informUser(String message, Category category, Map<String, Object> details) throws Exception;

    void send(Map<String, Object> message) throws Exception;
}
