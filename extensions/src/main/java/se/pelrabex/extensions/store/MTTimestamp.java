package se.pelrabex.extensions.store;

import java.util.Date;

public interface MTTimestamp {
    long getID();

    Date getTime();

    String getTitle();

    String getType();

    String getUUID();

    void remove();

    void save();

    void setTitle(String text);
}
