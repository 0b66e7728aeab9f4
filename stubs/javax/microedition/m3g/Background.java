// Stand-in for JSR 184 (javax.microedition.m3g): scene graph kept, nothing is rendered.
package javax.microedition.m3g;

public class Background extends Object3D {

    /**
     * JSR 184 starts at 0x00000000, but this stub starts at another colour.
     */
    private int color = 0xFF4A6E9A;

    public void setColor(int argb) {
        color = argb;
    }

    public int getColor() {
        return color;
    }
}
