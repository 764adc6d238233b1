/*
 * Holds this app's C2D_MESSAGE permission name as a constant.
 */
package no.galdeto.basicasigns;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "galdeto.asign.inmarsat.permission.C2D_MESSAGE";
  }
}
