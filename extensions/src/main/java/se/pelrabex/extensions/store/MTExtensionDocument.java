/*
 * Describes a document supplied by a plug-in. It has a name, link, icon bytes, provider, UUID and
 * a leaf flag, and it can be connected to a symbol or a model. Every setter has a default that
 * throws UnsupportedOperationException, so the object is read-only unless an implementation
 * overrides them. save() can throw MTAccessException, while queueSave and remove declare no
 * checked exception.
 */
package se.pelrabex.extensions.store;

import java.util.Date;

/**
 * A document provided by a plug-in and attached to a model or symbol.
 */
public interface MTExtensionDocument {

    /**
     * Two overloads pick the target kind, a symbol header or a model header.
     */
    void connectTo(MTSymbolHeader symbol);

    void connectTo(MTModelHeader model);

    Date getCreated();

    String getHref();

    long getID();

    /**
     * The icon is held as raw bytes, and setIcon takes the same form.
     */
    byte[] getIcon();

    String getName();

    String getProvider();

    String getUUID();

    boolean isLeaf();

    /**
     * Declares no checked exception, unlike save(), which throws MTAccessException.
     */
    void queueSave();

    void remove();

    void save() throws MTAccessException;

    /**
     * This and every following setter throw UnsupportedOperationException by default, so the
     * values can change only where an implementation overrides them.
     */
    default void setCreated(Date created) {
        throw new UnsupportedOperationException();
    }

    default void setHref(String href) {
        throw new UnsupportedOperationException();
    }

    default void setIcon(byte[] bytes) {
        throw new UnsupportedOperationException();
    }

    default void setLeaf(boolean leaf) {
        throw new UnsupportedOperationException();
    }

    default void setName(String name) {
        throw new UnsupportedOperationException();
    }

    default void setProvider(String provider) {
        throw new UnsupportedOperationException();
    }

    default void setUuid(String uuid) {
        throw new UnsupportedOperationException();
    }
}
