/*
 * Exposes one JVM system property as an MTVariable of type "property". The value is read once at
 * construction, setValue changes only this object, save writes it back with System.setProperty,
 * and remove deletes the property. Titles, key, type and modification date are fixed. The history
 * stub reports a fresh random path and an edited state on each call, while its other operations
 * throw UnsupportedOperationException.
 */
package se.pelrabex.mt.store;

import java.util.Date;
import java.util.UUID;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTBulkOperations;
import se.pelrabex.extensions.store.MTHistory;
import se.pelrabex.extensions.store.MTLanguageHeader;
import se.pelrabex.extensions.store.MTVariable;

public class MTVariablePropertyImpl implements MTVariable {

    private final String key;
    private String value;


    public MTVariablePropertyImpl( String key )
    {
        this.key = key;
        // Null when the property is not set; calling save with a null value makes
        // System.setProperty throw NullPointerException.
        this.value = System.getProperty( key );
    }


    public MTHistory getHistory() {
        return new MTHistory() {

            public String getPath() {
                // A new random UUID on each call, so two reads of the path never match.
                return UUID.randomUUID().toString();
            }

            public boolean isEdited() {
                return true;
            }

            public void lock() {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            public void update(String path, boolean edited) {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            public void save() {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            public void lock(MTBulkOperations ops) {
                throw new UnsupportedOperationException("Not supported yet.");
            }
        };
    }

    public Date getLastModified() {
        // Always the current time, as a system property carries no modification date.
        return new Date();
    }

    public void setLastModified(Date lastModified) {
        // ignore
    }

    public long getID() {
        // Always 0, the same id MTVariableImpl uses for an unsaved variable.
        return 0L;
    }

    public String getType() {
        return "property";
    }

    public void setType( String type ) {
        // ignore
    }

    public String getUUID() {
        return getKey();
    }

    public String getKey() {
        return key;
    }

    public void setKey( String key ) {
        // ignore
    }

    public String getValue() {
        return value;
    }

    public void setValue( String value ) {
        // Held in memory only; the system property is unchanged until save.
        this.value = value;
    }

    public String getTitle() {
        return "";
    }

    public String getTitle( MTLanguageHeader language ) {
        return "";
    }

    public void setTitle( String value ) {
        // ignore
    }

    public void setTitle( MTLanguageHeader lang, String value ) {
        // ignore
    }

    public void save() throws MTAccessException {
        System.setProperty( key, value );
    }

    public void remove() throws MTAccessException {
        // Removes only the system property; this object keeps its cached value, so a later save
        // recreates the property.
        System.getProperties().remove( key );
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MTVariable) {
            MTVariable other = (MTVariable) obj;
            return other.getKey().equals( getKey() );
        }
        return false;
    }

    @Override
    public int hashCode() {
        return getKey().hashCode();
    }
}
