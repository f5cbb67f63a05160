/*
 * Exposes one subscriber record held in JsonData as a RestSubscriber. Each getter reads one named
 * field through the inherited value helpers, and the full name is built from two of them.
 */
package se.pelrabex.mt.rest.impl;

import se.pelrabex.mt.rest.RestSubscriber;
import se.pelrabex.mt.rest.impl.endpoint.JsonData;

public class RestSubscriberImpl extends AbstractRestData implements RestSubscriber {
    public RestSubscriberImpl(RestContextImpl context, JsonData data) {
        super(context, data);
    }
            
    @Override
    public long getId() {
        return longValue("id");
    }

    @Override
    public String getEmail() {
        return stringValue("email");
    }

    @Override
    public String getUsername() {
        return stringValue("username");
    }

    @Override
    public String getFirstName() {
        return stringValue("firstName");
    }

    @Override
    public String getLastName() {
        return stringValue("lastName");
    }
    
    @Override
    public String getFullName() {
        String first = getFirstName().trim();
        String last = getLastName().trim();
        // Both names are trimmed, and the space is added only when the last name is non-empty, so
        // a first name of "Ann " with a last name of " " gives "Ann".
        return first + (last.isEmpty() ? "" : " " + last);
    }

    @Override
    public boolean isGroup() {
        return booleanValue("group");
    }
}
