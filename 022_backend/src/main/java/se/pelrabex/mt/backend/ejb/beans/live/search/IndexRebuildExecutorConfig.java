/*
 * Declares an application-scoped managed executor that runs at most one asynchronous task at a
 * time, and registers it when the application starts.
 */
package se.pelrabex.mt.backend.ejb.beans.live.search;

import jakarta.ejb.Singleton;
import jakarta.ejb.Startup;
import jakarta.enterprise.concurrent.ManagedExecutorDefinition;

@ManagedExecutorDefinition(name = "java:app/concurrent/indexRebuildExecutor", maxAsync = 1)
@Singleton
@Startup
public class IndexRebuildExecutorConfig {
}
