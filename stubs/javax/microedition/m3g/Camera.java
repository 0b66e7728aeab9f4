// Stand-in for JSR 184 (javax.microedition.m3g): scene graph kept, nothing is rendered.
package javax.microedition.m3g;

public class Camera extends Node {

    private float fovy, aspect, near, far;

    /**
     * There are no checks here, whereas JSR 184 throws on invalid arguments.
     */
    public void setPerspective(float fovy, float aspect, float near, float far) {
        this.fovy = fovy;
        this.aspect = aspect;
        this.near = near;
        this.far = far;
    }
}
