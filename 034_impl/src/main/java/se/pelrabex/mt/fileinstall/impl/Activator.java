/*
 * Builds one FileInstall polling task from framework properties when the bundle starts, and stops
 * it when the bundle stops. The task runs on a cached thread pool. The directory property is split
 * on commas and the prioritized names on semicolons. The poll interval is read as milliseconds.
 */
package se.pelrabex.mt.fileinstall.impl;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * BundleActivator implementation
 */
public class Activator implements BundleActivator
{
  private ExecutorService es;
  private FileInstall fs;

  @Override
  public void start( BundleContext context) throws Exception
  {
    es = Executors.newCachedThreadPool();

    // splitPaths calls split on this value directly, so the directory property must be set or
    // start throws.
    Set<Path> roots = splitPaths( context.getProperty( "felix.fileinstall.dir"));
    String prioStr = context.getProperty( "felix.fileinstall.prioritized");
    List<String> prio
        = prioStr != null ? Stream.of( prioStr.split( ";")).collect( Collectors.toList()) : Collections.emptyList();
    fs = new FileInstall( context, roots, prio, getPoll( context.getProperty( "felix.fileinstall.poll")));
    es.submit( fs);
  }

  @Override
  public void stop( BundleContext context) throws Exception
  {
    // The flag is cleared before shutdownNow interrupts the poll sleep. The run loop logs the
    // interruption and then exits because running is already false.
    fs.stop();
    es.shutdownNow();
  }

  private static Set<Path> splitPaths( String paths)
  {
    return Arrays.stream( paths.split( ","))
        .map( dir -> Paths.get( dir))
        .collect( Collectors.toSet());
  }

  private static Duration getPoll( String prop)
  {
    if( prop == null || prop.isEmpty()) {
      return Duration.ofSeconds( 5);
    }
    else {
      // For example, "2000" gives a two-second interval; a non-numeric value throws
      // NumberFormatException out of start.
      return Duration.ofMillis( Integer.parseInt( prop));
    }
  }
}
