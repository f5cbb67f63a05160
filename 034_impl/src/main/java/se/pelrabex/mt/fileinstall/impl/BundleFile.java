/*
 * Describes a bundle by location string, symbolic name and version. It is built either from a
 * jar's manifest on disk or from an installed framework bundle, so scanned files and installed
 * bundles can be compared through equals and hashCode.
 */
package se.pelrabex.mt.fileinstall.impl;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;

public class BundleFile
{
  private final String location;
  private final String name;
  private final ComparableVersion version;

  public BundleFile( Path path) throws IOException
  {
    // This normalized file URI is also the location that FileInstall installs under, so
    // ctx.getBundle with the same string later finds the bundle again.
    this.location = path.toUri().normalize().toString();
    try( ZipFile zf = new ZipFile( path.toFile())) {
      ZipEntry entry = zf.getEntry( "META-INF/MANIFEST.MF");
      if( entry == null) {
        // The exception is unchecked; FileInstall.bundles catches it, logs it and leaves this jar
        // out of the pass.
        throw new RuntimeException( path.getFileName() + " is missing manifest.mf");
      }
      Manifest manifest = new Manifest( zf.getInputStream( entry));
      Attributes attr = manifest.getMainAttributes();
      String symbolicName = attr.getValue( Constants.BUNDLE_SYMBOLICNAME);
      // Splitting with limit 2 drops any directives after the first semicolon; for example,
      // "a.b;singleton:=true" gives "a.b".
      name = symbolicName == null ? null : symbolicName.split( ";", 2)[0].trim();
      version = new ComparableVersion( attr.getValue( Constants.BUNDLE_VERSION));
    }
  }

  public BundleFile( Bundle bundle)
  {
    this.location = bundle.getLocation();
    this.name = bundle.getSymbolicName();
    this.version = new ComparableVersion( bundle.getVersion().toString());
  }

  public String getLocation()
  {
    return location;
  }

  public InputStream getInputStream() throws IOException
  {
    // This only works when the location is a file URI, because Path.of(URI) maps it back to the
    // jar on disk.
    return Files.newInputStream( Path.of( URI.create( getLocation())));
  }

  public String getName()
  {
    return name;
  }

  public ComparableVersion getVersion()
  {
    return version;
  }

  @Override
  public int hashCode()
  {
    int hash = 7;
    hash = 47 * hash + Objects.hashCode( this.location);
    hash = 47 * hash + Objects.hashCode( this.name);
    hash = 47 * hash + Objects.hashCode( this.version);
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
    final BundleFile other = (BundleFile) obj;
    // All three fields that hashCode mixes are compared, so equal objects always hash alike.
    if( !Objects.equals( this.name, other.name)) {
      return false;
    }
    if( !Objects.equals( this.location, other.location)) {
      return false;
    }
    if( !Objects.equals( this.version, other.version)) {
      return false;
    }
    return true;
  }

}
