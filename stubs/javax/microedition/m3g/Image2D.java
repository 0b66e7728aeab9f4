// Stand-in for JSR 184 (javax.microedition.m3g): scene graph kept, nothing is rendered.
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D {

    public static final int RGB = 99;

    private int width;
    private int height;

    // image is a javax.microedition.lcdui.Image; only its size is kept.
    public Image2D(int format, Object image) {
        // format is ignored here, whereas JSR 184 rejects an invalid one.
        width = ((Image) image).getWidth();
        height = ((Image) image).getHeight();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
