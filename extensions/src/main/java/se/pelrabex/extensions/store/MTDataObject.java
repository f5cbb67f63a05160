package se.pelrabex.extensions.store;

import java.util.Date;

/**
 * A stored model or symbol, with its prefix and change dates.
 */
public interface MTDataObject extends MTNamedObject {

    Date getCreated();

    Date getLastModified();

    String getLastModifiedByName();

    String getPrefix();

    boolean isRevisionLocked();
}
