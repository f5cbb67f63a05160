package se.pelrabex.extensions.store;

import java.util.Date;

public interface MTStatus extends MTStatusHeader, MTNamedObject, MTHistoryEnabled {
    Date getLastModified();

    void setLastModified(Date date);

    void setTitle(MTLanguage language, String text);
}
