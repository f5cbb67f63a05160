/*
 * Read-only view of one subscriber record. Each getter reads one JSON field, apart from
 * getFullName, which joins the trimmed first and last names. The "group" flag tells a group
 * subscription from a single user.
 */
package se.pelrabex.mt.content;

import se.pelrabex.extensions.content.RestSubscriber;
import se.pelrabex.mt.rest.JsonData;

public class RestSubscriberImpl extends AbstractRestData implements RestSubscriber {

    public RestSubscriberImpl(final RestContextImpl context, final JsonData data) {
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
        // Both names are trimmed, and the space is added only when a last name remains. For
        // example, "Ann" and "  " give "Ann", while " Ann " and "Lee" give "Ann Lee".
        final String first = getFirstName().trim();
        final String last = getLastName().trim();
        return first + (last.isEmpty() ? "" : " " + last);
    }

    @Override
    public boolean isGroup() {
        return booleanValue("group");
    }
}
