// Stand-in for JSR 184 (javax.microedition.m3g): scene graph kept, nothing is rendered.
package javax.microedition.m3g;

public abstract class Node extends Transformable {

    Node parent;
    private boolean renderingEnabled = true;

    public void setRenderingEnable(boolean enable) {
        renderingEnabled = enable;
    }

    public boolean isRenderingEnabled() {
        return renderingEnabled;
    }

    public Node getParent() {
        return parent;
    }

    // Only targets that are this node or one of its ancestors are supported.
    public boolean getTransformTo(Node target, Transform out) {
        Transform result = new Transform();
        // A null target ends at the root and returns true here; JSR 184 throws
        // NullPointerException.
        for (Node n = this; n != target; n = n.parent) {
            if (n == null) {
                return false;
            }
            Transform local = new Transform();
            local.postTranslate(n.tx, n.ty, n.tz);
            local.postRotate(n.angle, n.ax, n.ay, n.az);
            local.postScale(n.sx, n.sy, n.sz);
            local.postMultiply(result);
            result = local;
        }
        float[] m = new float[16];
        result.get(m);
        out.set(m);
        return true;
    }

    public Object3D duplicate() {
        Node copy = (Node) super.duplicate();
        copy.parent = null;
        return copy;
    }
}
