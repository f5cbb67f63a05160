/*
 * Read-only view of a user record nested in other records, such as the owner, revision-log entries
 * and workflow roles. Each getter reads one JSON field, and getFullName joins the trimmed names.
 */
package se.pelrabex.mt.content;

import se.pelrabex.extensions.content.RestUser;
import se.pelrabex.mt.rest.JsonData;

public class RestUserImpl extends AbstractRestData implements RestUser {

    RestUserImpl(final RestContextImpl context, final JsonData data) {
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
        // Builds the name the same way subscribers do. A blank last name gives only the trimmed
        // first name, with no trailing space.
        final String first = getFirstName().trim();
        final String last = getLastName().trim();
        return first + (last.isEmpty() ? "" : " " + last);
    }
}
