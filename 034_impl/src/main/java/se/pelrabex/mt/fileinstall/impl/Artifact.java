/*
 * Immutable pair of a bundle file description and the framework bundle it belongs to, exposed
 * through getters only.
 */
package se.pelrabex.mt.fileinstall.impl;

import org.osgi.framework.Bundle;

public class Artifact
{
  private final BundleFile bf;
  private final Bundle bundle;

  public Artifact( BundleFile bf, Bundle bundle)
  {
    this.bf = bf;

    this.bundle = bundle;
  }

  public BundleFile getBundleFile()
  {
    return bf;
  }

  public Bundle getBundle()
  {
    return bundle;
  }
}
