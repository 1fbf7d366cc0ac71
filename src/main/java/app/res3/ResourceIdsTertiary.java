/*
 * Holds a single int ID constant that a static initializer assigns once.
 */
package app.res3;

public final class ResourceIdsTertiary {
  public  static final int firstId;

  static {
    firstId = 2131623956;
  }
}
