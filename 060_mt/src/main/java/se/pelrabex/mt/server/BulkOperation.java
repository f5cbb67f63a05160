/*
 * Carries one operation of a batch sent to the server: the kind of change, its payload, and the
 * repository and workspace it targets. The payload is a plain Object, so a reader has to know from
 * the OpType what to cast it to.
 */
package se.pelrabex.mt.server;

import java.io.Serializable;

/**
 * Contains information for generic representation of bulk operations sent to
 * server.
 */
public class BulkOperation implements Serializable {
    
    /**
     * Kinds of change: a save for each item kind, and removals only for vertices, edges and
     * extension documents.
     */
    public enum OpType {
        SAVE_HISTORY,
        SAVE_DOCUMENT_TYPE,
        SAVE_DOCUMENT,
        SAVE_SUBSCRIBER,
        SAVE_COLOR_SCHEME,
        SAVE_DESCRIPTION_TYPE,
        SAVE_IMAGE,
        SAVE_LIST,
        SAVE_VARIABLE,
        SAVE_SYMBOL,
        SAVE_EXTENSION_DOCUMENT,
        SAVE_MODEL, SAVE_VERTEX, SAVE_EDGE, SAVE_LAYER, SAVE_USER,
        REMOVE_VERTEX,
        REMOVE_EDGE,
        REMOVE_EXTENSION_DOCUMENT
    }
    
    private OpType type;
    
    private Object data;
    
    private long repository;
    
    private long workspace;
    
    public BulkOperation(OpType type, Object data, long repository, long workspace) {
        this.type = type;
        this.data = data;
        this.repository = repository;
        this.workspace = workspace;
    }
    
    public OpType getType() {
        return type;
    }
    
    public Object getData() {
        return data;
    }
    
    public long getRepository() {
        return repository;
    }
    
    public long getWorkspace() {
        return workspace;
    }
    
}
