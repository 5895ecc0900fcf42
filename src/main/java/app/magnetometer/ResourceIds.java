/*
 * Holds three int constants, each assigned once in a static initializer.
 */
package app.magnetometer;

/**
 * Resource id values.
 */
public final class ResourceIds {
    public static final int drawerLayout;
    public static final int navigationView;
    public static final int toolbar;
    static {
        drawerLayout = 2131296434;
        navigationView = 2131296563;
        toolbar = 2131296725;
    }
}
