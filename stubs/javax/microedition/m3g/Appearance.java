// Stand-in for JSR 184 (javax.microedition.m3g): scene graph kept, nothing is rendered.
package javax.microedition.m3g;

public class Appearance extends Object3D {

    private Texture2D[] textures = new Texture2D[0];

    /**
     * Grows for any unit here; JSR 184 throws past its supported texture units.
     */
    public void setTexture(int unit, Texture2D texture) {
        if (unit >= textures.length) {
            Texture2D[] grown = new Texture2D[unit + 1];
            System.arraycopy(textures, 0, grown, 0, textures.length);
            textures = grown;
        }
        textures[unit] = texture;
    }

    public Texture2D getTexture(int unit) {
        return unit < textures.length ? textures[unit] : null;
    }

    public Object3D duplicate() {
        Appearance copy = (Appearance) super.duplicate();
        copy.textures = textures.clone();
        return copy;
    }
}
