/*
 * Repository states; no transitions or ordering between them are defined here.
 */
package se.pelrabex.mt.backend.web.db;

public enum RepositoryStatus {
  ONLINE, REMOVED, QUEUED, CLONING, FAILED, DELETED;
}
