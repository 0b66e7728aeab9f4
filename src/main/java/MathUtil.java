/**
 * Small numeric helpers.
 */
public final class MathUtil {
    public static float abs(float v) {
        return v < 0 ? -v : v;
    }

    public static float min(float a, float b) {
        return a < b ? a : b;
    }

    public static float max(float a, float b) {
        return a > b ? a : b;
    }

    /** Sine of an angle in radians. */
    public static float sin(float a) {
        return (float) Math.sin(a);
    }

    /** Cosine of an angle in radians. */
    public static float cos(float a) {
        return (float) Math.cos(a);
    }

    /** Limits value to 0..max. */
    public static int clamp(int value, int max) {
        // The zero check comes first, so a negative max gives 0 for negative values and max for
        // the rest.
        return value < 0 ? 0 : value > max ? max : value;
    }
}
