/*
 * Holds the C2D_MESSAGE permission name for this package as a compile-time constant.
 */
package elterex.buzzapps.mobi;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "elterex.buzzapps.mobi.permission.C2D_MESSAGE";
    }
}
