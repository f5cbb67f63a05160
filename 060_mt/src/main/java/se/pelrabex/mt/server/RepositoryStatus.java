/*
 * Enumerates the six statuses a repository can have, in declaration order.
 */
package se.pelrabex.mt.server;

public enum RepositoryStatus {
    ONLINE,
    REMOVED,
    QUEUED,
    CLONING,
    FAILED,
    DELETED;
}
