/*
 * Maps the framework's bundle lifecycle states to their single-bit values and back. valueOf(int)
 * throws for any value that is not exactly one of the six bits, including combined masks.
 */
package se.pelrabex.mt.fileinstall.impl;

public enum BundleState
{
  UNINSTALLED( 0x00000001),
  INSTALLED( 0x00000002),
  RESOLVED( 0x00000004),
  STARTING( 0x00000008),
  STOPPING( 0x00000010),
  ACTIVE( 0x00000020);

  private final int state;

  private BundleState( int state)
  {
    this.state = state;
  }

  public int getState()
  {
    return state;
  }

  public static BundleState valueOf( int state)
  {
    switch( state) {
      case 0x00000001:
        return UNINSTALLED;
      case 0x00000002:
        return INSTALLED;
      case 0x00000004:
        return RESOLVED;
      case 0x00000008:
        return STARTING;
      case 0x00000010:
        return STOPPING;
      case 0x00000020:
        return ACTIVE;
      default:
        throw new RuntimeException( "Unknown state: " + state);
    }
  }

}
