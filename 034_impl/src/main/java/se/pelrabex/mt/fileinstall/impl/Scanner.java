package se.pelrabex.mt.fileinstall.impl;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Compares the jars under the roots with the bundles installed from those roots, by path and
 * modification time.
 */
public class Scanner
{
  private static final int WRITE_DELAY_MS = 200;

  private final BundleContext ctx;
  private final Set<Path> roots;

  public Scanner( BundleContext ctx, Set<Path> roots)
  {
    this.ctx = ctx;
    this.roots = roots;
  }

  public Scan scan()
  {
    // Roots that do not exist are skipped; only names ending in .jar, in any case, count.
    Map<Path,Fingerprint> found = roots.stream()
        .filter( root -> Files.exists( root))
        .flatMap( Scanner::walk)
        .filter( path -> path.getFileName().toString().toLowerCase().endsWith( ".jar"))
        .collect( Collectors.toMap( path -> path, Fingerprint::new));

    // only interested in the version of the bundle that we were able to install
    // if that one is to be removed or updated, then that is interesting
    // otherwise we are not!

    // a bundle that has been moved from one root dir to another will trigger an
    // uninstall followed by an installation in the other root

    Set<Path> toRemove = getInstalledBundles()
        .map( b -> Path.of( URI.create( b.getLocation())))
        .filter( p -> !found.containsKey( p))
        .collect( Collectors.toSet());

    Set<Path> installed = getInstalledBundles()
        .map( b -> Path.of( URI.create( b.getLocation())))
        .collect( Collectors.toSet());

    // A file counts as updated when its modification time is later than the time the framework
    // last installed or updated the bundle.
    Set<Path> toUpdate = getInstalledBundles()
        .map( Fingerprint::new)
        .filter( fp -> found.containsKey( fp.getPath()) && fp.getLastModified().compareTo( found.get( fp.getPath()).getLastModified()) < 0)
        .map( Fingerprint::getPath)
        .collect( Collectors.toSet());

    Set<Path> toInstall = found.keySet().stream()
        .filter( p -> !installed.contains( p))
        .collect( Collectors.toSet());

    // a copy operation to a filesystem works like this:
    //
    //    touch <final/file.jar>
    //    write bunch of bytes to <final/file.jar>
    //
    // and so we may catch the file in one or two spots in between
    // so we wait a bit and then scan again and dismiss all files that
    // have changed

    if( !toUpdate.isEmpty() || !toInstall.isEmpty()) {
      try {
        Thread.sleep( WRITE_DELAY_MS);
      }
      catch( InterruptedException ex) {
        // ok
      }
      toUpdate = toUpdate.stream()
          .filter( path -> {
            // A file deleted in between reads as the epoch, does not match, and is dropped.
            return found.get( path).lastModified.equals( lastModified( path));
          })
          .collect( Collectors.toSet());

      toInstall = toInstall.stream()
          .filter( path -> {
            return found.get( path).lastModified.equals( lastModified( path));
          })
          .collect( Collectors.toSet());
    }

    return new Scan( new HashSet<>( toUpdate), new HashSet<>( toInstall), new HashSet<>( toRemove));
  }

  private Stream<Bundle> getInstalledBundles()
  {
    return Stream.of( ctx.getBundles())
        // only interested in those from the root folders
        .filter( b -> isRoot( b.getLocation()));
  }

  /**
   * Only file: locations directly inside a root count; a jar in a subfolder or elsewhere is
   * ignored.
   */
  private boolean isRoot( String location)
  {
    if( location.startsWith( "file:")) {
      return roots.contains( Path.of( URI.create( location)).getParent());
    }
    return false;
  }

  private static Stream<Path> walk( Path root)
  {
    try {
      return Files.walk( root, 1);
    }
    catch( IOException ex) {
      Logger.getLogger( Scanner.class.getName()).log( Level.SEVERE, "Failed to walk " + root, ex);
      return Stream.empty();
    }
  }

  /**
   * A read failure gives 1970-01-01 UTC, which no real scan time equals.
   */
  private static LocalDateTime lastModified( Path file)
  {
    try {
      FileTime ft = Files.getLastModifiedTime( file);
      return LocalDateTime.ofInstant( ft.toInstant(), ZoneId.systemDefault());
    }
    catch( Exception ex) {
      // file not found
      return LocalDateTime.ofEpochSecond( 0, 0, ZoneOffset.UTC);
    }
  }

  public static class Scan
  {
    public final Set<Path> updated;
    public final Set<Path> installed;
    public final Set<Path> removed;

    public Scan( Set<Path> updated, Set<Path> installed, Set<Path> removed)
    {
      this.updated = updated;
      this.installed = installed;
      this.removed = removed;
    }
  }

  /**
   * Equality uses both path and time, so a changed file is a different fingerprint.
   */
  private static class Fingerprint
  {
    private final Path path;
    private final LocalDateTime lastModified;

    public Fingerprint( Path path)
    {
      this.path = path;
      this.lastModified = Scanner.lastModified( path);
    }

    public Fingerprint( Bundle bundle)
    {
      this.path = Path.of( URI.create( bundle.getLocation()));
      // Converted in the system zone, like file times, so the two compare directly.
      this.lastModified = LocalDateTime.ofInstant( Instant.ofEpochMilli( bundle.getLastModified()), ZoneId.systemDefault());
    }

    public Path getPath()
    {
      return path;
    }

    public LocalDateTime getLastModified()
    {
      return lastModified;
    }

    @Override
    public int hashCode()
    {
      int hash = 7;
      hash = 37 * hash + Objects.hashCode( this.path);
      hash = 37 * hash + Objects.hashCode( this.lastModified);
      return hash;
    }

    @Override
    public boolean equals( Object obj)
    {
      if( this == obj) {
        return true;
      }
      if( obj == null) {
        return false;
      }
      if( getClass() != obj.getClass()) {
        return false;
      }
      final Fingerprint other = (Fingerprint) obj;
      if( !Objects.equals( this.path, other.path)) {
        return false;
      }
      if( !Objects.equals( this.lastModified, other.lastModified)) {
        return false;
      }
      return true;
    }
  }

}
