/*
 * Polls the configured directories and keeps the framework's bundles in step with the jars found
 * there. Each pass uninstalls bundles whose jars are gone, installs and starts new jars, and
 * updates changed ones. Only the highest version per symbolic name is installed, and a file is
 * skipped if an installed bundle of that name has a later version. Prioritized bundles are
 * installed and started first, in list order, before the rest. Every pass fires scan-started and
 * scan-stopped events to all registered FileInstallListener services, and failures are logged and
 * written to a marker file.
 */
package se.pelrabex.mt.fileinstall.impl;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.wiring.BundleCapability;
import org.osgi.framework.wiring.BundleRequirement;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.framework.wiring.BundleWiring;

import se.pelrabex.extensions.ui.FileInstallListener;

/**
 * FileInstall is the driver of the logic and the class that uses Scanner. It periodically scans the given
 * paths and installs, updates and removes the bundles that it finds.
 */
public class FileInstall implements Runnable
{
  /**
   * Checked at the top of each loop iteration; stop clears it from another thread.
   */
  private final AtomicBoolean running = new AtomicBoolean( true);
  private final BundleContext ctx;
  private final Scanner scanner;
  private final Duration poll;
  private final List<String> prioritized;

  public FileInstall( BundleContext ctx, Set<Path> roots, List<String> prioritized, Duration poll)
  {
    this.ctx = ctx;
    this.scanner = new Scanner( ctx, roots);
    this.poll = poll;
    // The list is copied, so later changes to the caller's list do not alter the ordering used
    // here.
    this.prioritized = new ArrayList<>( prioritized);
  }

  @Override
  public void run()
  {
    while( running.get()) {
      try {
        checkFileSystem();
        // Sleeping after the scan means the first scan runs immediately on start.
        Thread.sleep( poll.toMillis());
      }
      catch( Exception ex) {
        // Catching here keeps the loop alive after any failure. An interrupt from shutdownNow also
        // lands here, and the loop ends only because running was cleared.
        Logger.getLogger( FileInstall.class.getName()).log( Level.SEVERE, "Scan failed", ex);
      }
    }
  }

  public void stop()
  {
    running.set( false);
  }

  private void checkFileSystem()
  {
    fireScanStarted();
    final Scanner.Scan scan;
    try {
      scan = scanner.scan();

      // Removal runs first, so a jar moved between roots is uninstalled at its old location before
      // being installed at its new one.
      remove( scan.removed);

      // bundles() skips unreadable jars, so one bad file does not block the others.
      install( bundles( scan.installed));

      update( bundles( scan.updated));
    }
    catch( Exception ex) {
      failed( "Scan failed", ex);
    }
    finally {
      // The finally block ensures every scanStarted is paired with a scanStopped, even when the
      // pass fails.
      fireScanStopped();
    }
  }

  /**
   * Builds a BundleFile for each path; a path that cannot be read is logged and left out, so the
   * result may be shorter than the input.
   */
  private static Collection<BundleFile> bundles( Collection<Path> paths)
  {
    List<BundleFile> result = new ArrayList<>();
    for( Path path : paths) {
      try {
        result.add( new BundleFile( path));
      }
      catch( Exception ex) {
        Logger.getLogger( FileInstall.class.getName()).log( Level.SEVERE, "Failed to read bundle " + path, ex);
      }
    }
    return result;
  }

  private void install( Collection<BundleFile> installed)
  {
    if( installed.isEmpty()) {
      return;
    }

    // only install the later version
    Collection<BundleFile> latestVersion = onlyLatestVersion( installed);
    // and filter out if we already have a later version active
    Collection<BundleFile> bfs = latestVersion.stream()
        .filter( newly -> !isLaterVersionStarted( newly))
        .collect( Collectors.toSet());

    List<Bundle> bundles = new ArrayList<>();

    // Each bundle counts once for install and once for start. With 3 files the total is 6, and
    // progress reads 0, 17, 33, 50, 67 and 83 percent.
    int totalCount = bfs.size() * 2; // total number of install and start calls
    int currentCount = 0;

    // Sorts by position in the prioritized list: with the list [b, a], b is installed before a
    // whatever the scan order. Names must equal the symbolic name exactly.
    List<BundleFile> prios = bfs.stream()
        .filter( file -> prioritized.contains( file.getName()))
        .sorted( new Comparator<BundleFile>()
        {
          @Override
          public int compare( BundleFile o1, BundleFile o2)
          {
            String s1 = o1.getName();
            String s2 = o2.getName();
            return Integer.compare( prioritized.indexOf( s1), prioritized.indexOf( s2));
          }
        })
        .collect( Collectors.toList());

    // Collected from a set, so the non-prioritized bundles have no defined order.
    List<BundleFile> others = bfs.stream()
        .filter( file -> !prioritized.contains( file.getName()))
        .collect( Collectors.toList());

    // install and start the prios
    // this will block until all are started
    // so any bundle added to the prio list must make the bundle react even if an other bundle
    // is not yet fully initialized (perform any heavy initialization in some first available eventloop)
    for( BundleFile bf : prios) {
      Path path = Path.of( URI.create( bf.getLocation()));
      fireInstallProgress( currentCount, totalCount, String.format( "%s", path.getFileName()));
      try {
        // If the install fails it is recorded, and this file gets no start call; currentCount
        // still advances.
        bundles.add( installBundle( bf));
      }
      catch( Exception ex) {
        failed( "Failed to install bundle " + bf.getLocation(), ex);
      }
      currentCount++;
    }

    for( Bundle bundle : bundles) {
      fireStartProgress( currentCount, totalCount, String.format( "%s", bundle.getLocation()));
      try {
        // The whole group is installed before any member is started, so members can resolve
        // against one another.
        bundle.start( Bundle.START_ACTIVATION_POLICY);
      }
      catch( Exception ex) {
        // Resolution failures print the missing packages instead of going through failed, so they
        // do not write the marker file.
        if( ex instanceof BundleException be && isUnresolvableException( be)) {
          logAllUnresolvablePackages( bundle);
        }
        else {
          failed( "Failed to start bundle " + bundle.getLocation(), ex);
        }
      }
      currentCount++;
    }

    // Clearing the list means the second pair of loops starts only the non-prioritized bundles.
    bundles.clear();

    // then install and start the others
    for( BundleFile bf : others) {
      Path path = Path.of( URI.create( bf.getLocation()));
      fireInstallProgress( currentCount, totalCount, String.format( "%s", path.getFileName()));
      try {
        bundles.add( installBundle( bf));
      }
      catch( Exception ex) {
        failed( "Failed to install bundle " + bf.getLocation(), ex);
      }
      currentCount++;
    }

    for( Bundle bundle : bundles) {
      fireStartProgress( currentCount, totalCount, String.format( "%s", bundle.getLocation()));
      try {
        bundle.start( Bundle.START_ACTIVATION_POLICY);
      }
      catch( Exception ex) {
        if( ex instanceof BundleException be && isUnresolvableException( be)) {
          logAllUnresolvablePackages( bundle);
        }
        else {
          failed( "Failed to start bundle " + bundle.getLocation(), ex);
        }
      }
      currentCount++;
    }
  }

  /**
   * Prints every package import of the bundle that no package capability of a resolved, starting,
   * active or stopping bundle matches. Each line shows which versions of that package are
   * exported. It prints nothing if the bundle has no current revision.
   */
  private void logAllUnresolvablePackages( Bundle bundle)
  {
    final BundleRevision revision = bundle.adapt( BundleRevision.class);
    if( revision == null) {
      return;
    }

    Set<BundleCapability> exportedPackages = new HashSet<>();
    // in reality everything that is after RESOLVED
    for( Bundle b : ctx.getBundles()) {
      if( b.getState() == Bundle.RESOLVED
          || b.getState() == Bundle.STARTING
          || b.getState() == Bundle.ACTIVE
          || b.getState() == Bundle.STOPPING) {
        BundleWiring bw = b.adapt( BundleWiring.class);
        List<BundleCapability> caps = bw.getCapabilities( BundleRevision.PACKAGE_NAMESPACE);
        exportedPackages.addAll( caps);
      }
    }

    List<BundleRequirement> unresolvedPackages = new ArrayList<>();
    for( BundleRequirement req : revision.getDeclaredRequirements( BundleRevision.PACKAGE_NAMESPACE)) {
      boolean packageResolves = false;
      for( BundleCapability exportedPackage : exportedPackages) {
        if( req.matches( exportedPackage)) {
          packageResolves = true;
          break;
        }
      }
      if( !packageResolves) {
        unresolvedPackages.add( req);
      }
    }

    // Exported versions are grouped by package name; a capability without a version attribute adds
    // an empty string.
    Map<String, List<String>> existing = new HashMap<>(); // package --> versions
    for( BundleCapability cap : exportedPackages) {
      Map<String, Object> attributes = new HashMap<>( cap.getAttributes());
      String pkg = attributes.get( BundleRevision.PACKAGE_NAMESPACE).toString();
      String ver = attributes.getOrDefault( Constants.VERSION_ATTRIBUTE, "").toString();
      existing.computeIfAbsent( pkg, key -> new ArrayList<>()).add( ver);
    }

    System.out.println( "UNRESOLVED PACKAGES: ");
    unresolvedPackages.forEach( req -> System.out.printf( "\t%s (%s)\n", req, getExistingVersionsLogMessage( req, existing)));
  }

  /**
   * Returns "n/a" when no package name can be parsed from the requirement; otherwise it lists the
   * exported versions or says the package is absent.
   */
  private static String getExistingVersionsLogMessage( BundleRequirement req, Map<String,List<String>> existing)
  {
    String pkg = getBundleRequirementPackage( req);
    if( pkg==null) {
      return "n/a";
    }

    List<String> existingVersion = existing.get( pkg);
    if( existingVersion != null) {
      return "you have version " + existingVersion;
    }
    return "you don't have package";
  }

  /**
   * Reads the package name from the requirement's toString text, shown below, rather than from its
   * attributes. It returns null if the marker text or the closing parenthesis is missing.
   */
  private static String getBundleRequirementPackage( BundleRequirement req)
  {
    String text = req.toString();
    /*
          [BundleRequirementImpl[revision=com.h2database.h2 [44](R 44.0), resource=[module=com.h2database.h2],
          filter=(osgi.wiring.package=com.sun.mail.util.QPEncoderStream)]
     */

    String MAGIC = "osgi.wiring.package=";
    int idx = text.indexOf( MAGIC);
    if( idx == -1) {
      return null;
    }
    int start = idx + MAGIC.length();
    int end = start;
    // For example, "filter=(osgi.wiring.package=a.b.C)]" starts just after "=" and stops at ")",
    // giving "a.b.C".
    while( end < text.length() && text.charAt( end) != ')') {
      end++;
    }
    if( end == text.length()) { // ')' not found, something is wrong
      return null;
    }

    return text.substring( start, end);
  }

  private boolean isUnresolvableException( BundleException ex)
  {
    // Resolution failures are recognised only by this message prefix.
    return ex.getMessage() != null
        && ex.getMessage().startsWith( "Unable to resolve");
  }

  /**
   * True when any installed bundle, in any state, has the same symbolic name and a strictly higher
   * version. An equal version does not block installation.
   */
  private boolean isLaterVersionStarted( BundleFile newly)
  {
    return installedBundles()
        .filter( started -> started.getName().equals( newly.getName()))
        .filter( started -> started.getVersion().compareTo( newly.getVersion()) > 0)
        .findAny()
        .isPresent();
  }

  /**
   * Maps each file to the highest version carrying its name, and the set merges the duplicates: x
   * 1.0 and x 2.0 both map to x 2.0, leaving one entry.
   */
  private Set<BundleFile> onlyLatestVersion( Collection<BundleFile> bfs)
  {
    return bfs.stream()
        .map( bf -> onlyLatestVersion( bfs, bf.getName()))
        .collect( Collectors.toSet());
  }

  private BundleFile onlyLatestVersion( Collection<BundleFile> bfs, String name)
  {
    // Sorting with bf2 before bf1 puts the highest version first. The optional is never empty,
    // because the file whose name was passed is itself in bfs.
    return bfs.stream()
        .filter( bf -> name.equals( bf.getName()))
        .sorted( (bf1, bf2) -> bf2.getVersion().compareTo( bf1.getVersion()))
        .findFirst()
        .get();
  }

  private Stream<BundleFile> installedBundles()
  {
    // Includes every installed bundle, not only those from the scanned roots.
    return Stream.of( ctx.getBundles())
        .map( BundleFile::new);
  }

  private void remove( Collection<Path> missing)
  {
    for( Path path : missing) {
      System.out.println( "removing " + path);
      try {
        // This URI is built the same way as BundleFile's location, so the lookup finds bundles
        // installed by installBundle.
        String location = path.toUri().normalize().toString();
        Bundle bundle = ctx.getBundle( location);
        if( bundle != null) {
          bundle.uninstall();
          Logger.getLogger( FileInstall.class.getName()).log( Level.INFO, "uninstalled " + path);
        }
        else {
          Logger.getLogger( FileInstall.class.getName()).log( Level.INFO,
              "Trying to remove " + path + " but did not find an installed bundle!");

        }
      }
      catch( Exception ex) {
        failed( "Failed to uninstall bundle " + path, ex);
      }
    }
  }

  private void update( Collection<BundleFile> updated)
  {
    // Reinstalls the new bytes at the same location, then starts the bundle unless it is already
    // active or starting. Files with no installed bundle at their location are skipped without a
    // message.
    for( BundleFile bf : updated) {
      System.out.println( "updating " + bf.getLocation());
      Bundle installed = ctx.getBundle( bf.getLocation());
      if( installed != null) {
        try( InputStream is = new BufferedInputStream( bf.getInputStream())) {
          installed.update( is);
          // start the bundle unless it is already active or starting
          if( installed.getState() != Bundle.ACTIVE && installed.getState() != Bundle.STARTING) {
            installed.start();
          }
        }
        catch( Exception ex) {
          if( ex instanceof BundleException be && isUnresolvableException( be)) {
            logAllUnresolvablePackages( installed);
          }
          else {
            failed( "Failed to update bundle " + bf.getLocation(), ex);
          }
        }
      }
    }
  }

  private Bundle installBundle( BundleFile bf) throws Exception
  {
    try( BufferedInputStream input = new BufferedInputStream( bf.getInputStream())) {
      // The bytes come from the stream, while the location recorded by the framework stays the
      // file URI that Scanner and remove map back to a path.
      return ctx.installBundle( bf.getLocation(), input);
    }
  }

  // listener stuff
  private void fireScanStarted()
  {
    listeners( FileInstallListener::scanStarted);
  }

  private void fireScanStopped()
  {
    listeners( FileInstallListener::scanStopped);
  }

  private void fireInstallProgress( int currentCount, int totalCount, String message)
  {
    // For example, a currentCount of 1 and a totalCount of 6 gives round(16.67), which is 17.
    int percent = Math.round( ((float) currentCount / (float) totalCount) * 100);
    listeners( l -> l.installProgress( percent, message));
  }

  private void fireStartProgress( int currentCount, int totalCount, String message)
  {
    int percent = Math.round( ((float) currentCount / (float) totalCount) * 100);
    listeners( l -> l.startProgress( percent, message));
  }

  /**
   * Looks up the listeners on every call, so services registered mid-scan receive later events.
   * Each service is released after use, and one listener's exception does not stop the others.
   */
  private void listeners( Consumer<FileInstallListener> consumer)
  {
    try {
      String name = FileInstallListener.class.getName();
      ServiceReference[] refs = ctx.getAllServiceReferences( name, null);
      if( refs != null) {
        for( ServiceReference ref : refs) {
          Object obj = ctx.getService( ref);
          FileInstallListener listener = (FileInstallListener) obj;
          try {
            consumer.accept( listener);
          }
          catch( Exception ex) {
            Logger.getLogger( FileInstall.class.getName()).log( Level.SEVERE, "FileInstallListener failed", ex);
          }
          finally {
            ctx.ungetService( ref);
          }
        }
      }
    }
    catch( InvalidSyntaxException ex) {
      // cannot happen
      throw new RuntimeException( ex);
    }
  }

  //////////////////////////
  // failed
  //
  // record the failure in bundlecache/cache.invalid and log
  //
  private void failed( String message, Throwable t)
  {
    // Logs the error, then overwrites bundlecache/cache.invalid under the directory named by the
    // "2c8.appdata.local" system property. The file holds the message and stack trace, so only the
    // latest failure is kept. If writing fails, that failure is logged instead.
    Logger.getLogger( FileInstall.class.getName()).log( Level.SEVERE, message, t);
    try {
      File localDir = new File( System.getProperty( "2c8.appdata.local"));
      File bundleCacheDir = new File( localDir, "bundlecache");
      if( !bundleCacheDir.exists()) {
        bundleCacheDir.mkdirs();
      }
      Path invalid = bundleCacheDir.toPath().resolve( "cache.invalid");
      StringWriter sw = new StringWriter();
      t.printStackTrace( new PrintWriter( sw));
      String output = t.getMessage() + "\n" + sw.toString();
      Files.writeString( invalid, output);
    }
    catch( Exception ex) {
      Logger.getLogger( FileInstall.class.getName()).log( Level.SEVERE, "Failed to mark bundlecache invalid", ex);
    }
  }
}
