/*
 * Read-only view of one revision-log entry. Each getter reads one field of the JSON record, and
 * the user is wrapped anew on every call.
 */
package se.pelrabex.mt.content;

import java.util.Date;

import se.pelrabex.extensions.content.RestRevisionEntry;
import se.pelrabex.extensions.content.RestUser;
import se.pelrabex.mt.rest.JsonData;

public class RestRevisionEntryImpl extends AbstractRestData implements RestRevisionEntry {

    RestRevisionEntryImpl(final RestContextImpl context, JsonData data) {
        super(context, data);
    }

    @Override
    public String getType() {
        return stringValue("type");
    }

    @Override
    public String getMessage() {
        return stringValue("message");
    }

    @Override
    public Date getTime() {
        // The conversion of "time" into a Date is left to the inherited dateValue helper.
        return dateValue("time");
    }

    @Override
    public RestUser getUser() {
        // Builds a user wrapper from the nested "user" object on every call.
        return new RestUserImpl(context(), objectValue("user"));
    }
}
