// Stand-in for JSR 184 (javax.microedition.m3g): scene graph kept, nothing is rendered.
package javax.microedition.m3g;

public class Texture2D extends Transformable {

    public static final int FUNC_MODULATE = 227;
    public static final int FUNC_REPLACE = 228;

    private Image2D image;
    private int blending = FUNC_MODULATE;

    public Texture2D(Image2D image) {
        this.image = image;
    }

    /**
     * Unlike M3G, accepts invalid values.
     */
    public void setBlending(int func) {
        blending = func;
    }

    public int getBlending() {
        return blending;
    }
}
