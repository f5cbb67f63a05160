/*
 * Reads a user's username, first name and last name from the entity's JSON record, and builds a
 * display name from them. For example, first " A " and last null give "A", while "A" and "B" give
 * "A B".
 */
package se.pelrabex.mt.rest.impl;

import java.util.Objects;

import se.pelrabex.mt.rest.RestUser;
import se.pelrabex.mt.rest.impl.endpoint.JsonData;

public class RestUserImpl extends AbstractRestData implements RestUser {

    RestUserImpl(RestContextImpl context, JsonData data) {
        super(context, data);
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
        // Missing names count as empty and are trimmed, so the space is added only when a last
        // name is present.
        String first = Objects.requireNonNullElse(getFirstName(), "").trim();
        String last = Objects.requireNonNullElse(getLastName(), "").trim();
        return first + (last.isEmpty() ? "" : " " + last);
    }
}
