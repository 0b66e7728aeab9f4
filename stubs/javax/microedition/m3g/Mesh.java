// Stand-in for JSR 184 (javax.microedition.m3g): scene graph kept, nothing is rendered.
package javax.microedition.m3g;

public class Mesh extends Node {

    private Appearance[] appearances = new Appearance[0];

    // The real class takes vertex and index buffers; only the Loader builds meshes here.
    public Mesh() {
    }

    public void setAppearance(int index, Appearance appearance) {
        // Grows for any index, whereas JSR 184 throws past its submesh count.
        if (index >= appearances.length) {
            Appearance[] grown = new Appearance[index + 1];
            System.arraycopy(appearances, 0, grown, 0, appearances.length);
            appearances = grown;
        }
        appearances[index] = appearance;
    }

    public Appearance getAppearance(int index) {
        return index < appearances.length ? appearances[index] : null;
    }

    public Object3D duplicate() {
        Mesh copy = (Mesh) super.duplicate();
        copy.appearances = appearances.clone();
        return copy;
    }
}
