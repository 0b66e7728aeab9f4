import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Loader;

/**
 * Loads images and 3D models from the resources; a missing one gives null.
 */
public final class ImageLoader {
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            Log.error("loadImage " + path, e);
            return null;
        }
    }

    /** The first object of a 3D file. */
    public static Object loadModel(String path) {
        try {
            // An empty file throws on index 0 and so also gives null; any objects after the first
            // are dropped.
            return Loader.load(path)[0];
        } catch (Exception e) {
            Log.error("loadModel " + path, e);
            return null;
        }
    }
}
