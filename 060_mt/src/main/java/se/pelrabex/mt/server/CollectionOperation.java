package se.pelrabex.mt.server;

import java.io.Serializable;

/**
 * Class describing a change in a collection property of an object. This class
 * contains an operation describing the change in the collection, either an
 * addition or a removal, in an object collection or an extension collection.
 */
public class CollectionOperation implements Serializable {
    
    /**
     * ADD and REM are the only values defined here, but the constructors accept any byte
     * unchecked.
     */
    public static final byte ADD = 1;
    public static final byte REM = -1;
    
    private final byte operation;
    
    private final long id;
    
    private final String provider;
    
    private final String stringId;
    
    /**
     * Normal collection items leave provider and stringId null, which is how getProvider tells
     * them apart.
     */
    public CollectionOperation(byte operation, long id) {
        this.operation = operation;
        this.id = id;
        this.provider = null;
        this.stringId = null;
    }
    
    /**
     * Extension items get id -1. A null provider here makes the operation look like a normal item
     * with id -1.
     */
    public CollectionOperation(byte operation, String provider, String id) {
        this.operation = operation;
        this.id = -1;
        this.provider = provider;
        this.stringId = id;
    }
    
    /**
     * Returns the operation.
     * 
     * @return ADD or REM (negative value)
     */
    public byte getOperation() {
        return operation;
    }
    
    /**
     * Always -1 for operations built with a provider and string id.
     */
    public long getID() {
        return id;
    }
    
    /**
     * Returns the provider ID for the collection items.
     * 
     * @return provider ID, null for normal collection items
     */
    public String getProvider() {
        return provider;
    }
    
    /**
     * Returns the string ID for a collection item if provider ID is non-null.
     * 
     * @return string ID for collection item, null if provider is null
     */
    public String getStringId() {
        return stringId;
    }
}
