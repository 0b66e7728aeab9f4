import javax.microedition.lcdui.Graphics;

/**
 * The graphics of the frame being painted, and the error log.
 */
public final class Log {
    /** Where App's drawing helpers draw; App sets it to the canvas graphics each frame. */
    public static Graphics graphics;
    public static String lastError;

    /**
     * Keeps only the latest error; the menu tests expect it to stay null, and clear drops it.
     */
    public static void error(String where, Throwable t) {
        lastError = where + ": " + t;
        System.err.println(lastError);
    }

    public static void clear() {
        lastError = null;
    }

    /** True when the menu track cannot play: music off or a device that does not play. */
    public static boolean isMuted() {
        return !(App.save.musicEnabled && App.devicePlays);
    }
}
