package se.pelrabex.extensions.content;

import java.util.Date;

/**
 * An entry of the revision log of a model.
 */
public interface RestRevisionEntry {

    String getType();

    String getMessage();

    Date getTime();

    RestUser getUser();
}
