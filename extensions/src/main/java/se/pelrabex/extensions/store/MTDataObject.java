package se.pelrabex.extensions.store;

import java.util.Date;

public interface MTDataObject extends MTNamedObject {
    Date getLastModified();

    String getPrefix();

    boolean isRevisionLocked();
}
