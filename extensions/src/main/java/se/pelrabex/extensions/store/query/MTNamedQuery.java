package se.pelrabex.extensions.store.query;

import java.util.UUID;

import javax.swing.Icon;

/**
 * A query offered under a name, for example by a query provider.
 */
public interface MTNamedQuery {

    UUID getUUID();

    String getName();

    Icon getIcon();

    /**
     * @return the icon shown while the query is selected
     */
    Icon getIconSelected();

    MTQuery getQuery();
}
