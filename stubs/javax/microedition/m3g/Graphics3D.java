// Stand-in for JSR 184 (javax.microedition.m3g): scene graph kept, nothing is rendered.
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {

    private static final Graphics3D INSTANCE = new Graphics3D();

    private Graphics target;
    private int viewportX, viewportY, viewportWidth, viewportHeight;
    private Camera camera;
    private Transform cameraTransform;

    public static Graphics3D getInstance() {
        return INSTANCE;
    }

    // target is a javax.microedition.lcdui.Graphics; the viewport starts as its clip area.
    public void bindTarget(Object target) {
        this.target = (Graphics) target;
        setViewport(this.target.getClipX(), this.target.getClipY(),
                this.target.getClipWidth(), this.target.getClipHeight());
    }

    public void releaseTarget() {
        target = null;
    }

    public void setViewport(int x, int y, int width, int height) {
        viewportX = x;
        viewportY = y;
        viewportWidth = width;
        viewportHeight = height;
    }

    public void setCamera(Camera camera, Transform transform) {
        this.camera = camera;
        cameraTransform = transform;
    }

    // Fills the viewport with the background colour (black without a background).
    public void clear(Background background) {
        // JSR 184 throws IllegalStateException when no target is bound, but this stub just
        // returns.
        if (target == null) {
            return;
        }
        int oldColor = target.getColor();
        target.setColor(background == null ? 0x000000 : background.getColor() & 0xFFFFFF);
        target.fillRect(viewportX, viewportY, viewportWidth, viewportHeight);
        target.setColor(oldColor);
    }

    // No renderer is rebuilt: the viewport is cleared with the world's background, as a render
    // of a World does, but no node is drawn.
    public void render(World world) {
        clear(world.getBackground());
    }

    // No renderer is rebuilt: nothing is drawn.
    public void render(Node node, Transform transform) {
    }
}
