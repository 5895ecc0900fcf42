package app.magnetometer;

/**
 * Resource id values.
 */
public final class ResourceIds {
    /**
     * These are assigned in a static block, so they are not compile-time constants and are not
     * inlined into callers.
     */
    public static final int idFirst;
    public static final int idSecond;
    public static final int idThird;
    static {
        idFirst = 2131296434;
        idSecond = 2131296563;
        idThird = 2131296725;
    }
}
