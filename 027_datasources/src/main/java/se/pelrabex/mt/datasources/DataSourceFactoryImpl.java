/*
 * Creates local and remote data sources inside the OSGi component runtime, which injects the store
 * and feature set through bindStore/unbindStore and setFeatures and calls activate and deactivate.
 * Activation starts a background thread that builds and throws away an in-memory database.
 * Deactivation blocks until that thread ends or ten seconds pass.
 */
package se.pelrabex.mt.datasources;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.service.component.ComponentContext;

import se.pelrabex.extensions.auth.Server;
import se.pelrabex.extensions.datasources.DataSourceFactory;
import se.pelrabex.extensions.datasources.LocalDataSource;
import se.pelrabex.extensions.datasources.RemoteDataSource;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.features.Features;
import se.pelrabex.mt.datasources.update.H2UpdateDriver;
import se.pelrabex.mt.server.ServerVersion;

public class DataSourceFactoryImpl implements DataSourceFactory {

  /**
   * Atomic references let the binding methods and the factory methods run on different threads;
   * unbinding sets the store to null.
   */
  private final AtomicReference<MTStore> store = new AtomicReference<>();
  private final AtomicReference<Features> features = new AtomicReference<>();

  /**
   * Counted down exactly once, by the warm-up thread, whether the warm-up succeeds or fails.
   */
  private final CountDownLatch deactivationLatch = new CountDownLatch(1);

  public int getVersion() {
    return H2UpdateDriver.getLatestVersion();
  }

  public LocalDataSource createLocalDataSource(File repositoryDirectory) {
    // Passes the store and features bound at this moment; either is null if nothing has been bound
    // yet.
    return new LocalDataSourceImpl(store.get(), repositoryDirectory, features.get());
  }

  public RemoteDataSource createRemoteDataSource(Server server) {
    // Read on each call, so the remote source gets the server version from whichever store is
    // bound when it asks, not the one bound now.
    Supplier<ServerVersion> serverVersion = () -> store.get().getServer().getVersion();
    return new RemoteDataSourceImpl(server, serverVersion);
  }

  protected void activate(ComponentContext ctx) {
    kickstartH2AndEclipseLink();
  }

  private void kickstartH2AndEclipseLink() {
    new Thread(() -> {
      try {
        LocalDataSourceImpl.exerciseForFasterStartup();
      } catch (Exception e) {
        // ignore any kickstart failures
        return;
      } finally {
        deactivationLatch.countDown();
      }
    }).start();
  }

  protected void deactivate(ComponentContext ctx) {
    try {
      // Waits at most ten seconds and ignores the boolean result, so a warm-up still running after
      // the timeout doesn't hold up deactivation.
      deactivationLatch.await(10, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      Logger.getLogger(this.getClass().getName()).log(Level.WARNING,
          "Interrupted while waiting for kickstart thread to finish.");
    }
  }

  protected void bindStore(MTStore store) {
    this.store.set(store);
  }

  protected void unbindStore(MTStore store) {
    this.store.set(null);
  }

  protected void setFeatures(Features features) {
    this.features.set(features);
  }

}
