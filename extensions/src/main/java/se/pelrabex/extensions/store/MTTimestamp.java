package se.pelrabex.extensions.store;

import java.util.Date;

/**
 * A named point in time of a repository.
 */
public interface MTTimestamp {

    long getID();

    Date getTime();

    String getTitle();

    String getType();

    String getUUID();

    void remove();

    void save();

    void setTime(Date time);

    void setTitle(String title);

    void setType(String type);
}
