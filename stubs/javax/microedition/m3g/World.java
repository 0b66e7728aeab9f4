// Stand-in for JSR 184 (javax.microedition.m3g): scene graph kept, nothing is rendered.
package javax.microedition.m3g;

public class World extends Group {

    private Camera activeCamera;
    private Background background = new Background();

    public void setActiveCamera(Camera camera) {
        // Null is accepted here, while JSR 184 throws NullPointerException.
        activeCamera = camera;
    }

    public Camera getActiveCamera() {
        return activeCamera;
    }

    public void setBackground(Background background) {
        this.background = background;
    }

    public Background getBackground() {
        return background;
    }
}
