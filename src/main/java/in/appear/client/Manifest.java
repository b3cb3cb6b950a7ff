/*
 * Exposes the app's C2D_MESSAGE permission name as a string constant.
 */
package in.appear.client;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="in.appear.client.permission.C2D_MESSAGE";
  }
}
