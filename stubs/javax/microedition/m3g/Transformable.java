// Stand-in for JSR 184 (javax.microedition.m3g): scene graph kept, nothing is rendered.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {

    float tx, ty, tz;
    float angle, ax, ay, az = 1.0f;
    float sx = 1.0f, sy = 1.0f, sz = 1.0f;

    public void setTranslation(float x, float y, float z) {
        tx = x;
        ty = y;
        tz = z;
    }

    public void getTranslation(float[] xyz) {
        // An array shorter than three throws ArrayIndexOutOfBoundsException here, while JSR 184
        // throws IllegalArgumentException.
        xyz[0] = tx;
        xyz[1] = ty;
        xyz[2] = tz;
    }

    public void translate(float x, float y, float z) {
        tx += x;
        ty += y;
        tz += z;
    }

    public void setOrientation(float angle, float ax, float ay, float az) {
        // A zero axis with a nonzero angle is stored unchecked, unlike JSR 184, which throws
        // IllegalArgumentException.
        this.angle = angle;
        this.ax = ax;
        this.ay = ay;
        this.az = az;
    }

    public void getOrientation(float[] angleAxis) {
        angleAxis[0] = angle;
        angleAxis[1] = ax;
        angleAxis[2] = ay;
        angleAxis[3] = az;
    }

    // New orientation = given rotation * current orientation.
    public void preRotate(float angle, float ax, float ay, float az) {
        if (this.angle == 0.0f || (ax == this.ax && ay == this.ay && az == this.az)) {
            setOrientation(this.angle + angle, ax, ay, az);
            return;
        }
        float[] p = quaternion(angle, ax, ay, az);
        float[] q = quaternion(this.angle, this.ax, this.ay, this.az);
        float w = p[0] * q[0] - p[1] * q[1] - p[2] * q[2] - p[3] * q[3];
        float x = p[0] * q[1] + p[1] * q[0] + p[2] * q[3] - p[3] * q[2];
        float y = p[0] * q[2] - p[1] * q[3] + p[2] * q[0] + p[3] * q[1];
        float z = p[0] * q[3] + p[1] * q[2] - p[2] * q[1] + p[3] * q[0];
        float s = (float) Math.sqrt(x * x + y * y + z * z);
        if (s < 1e-6f) {
            setOrientation(0.0f, ax, ay, az);
        } else {
            float a = (float) Math.toDegrees(2.0 * Math.atan2(s, w));
            setOrientation(a, x / s, y / s, z / s);
        }
    }

    public void setScale(float x, float y, float z) {
        sx = x;
        sy = y;
        sz = z;
    }

    public void getScale(float[] xyz) {
        xyz[0] = sx;
        xyz[1] = sy;
        xyz[2] = sz;
    }

    // Unit quaternion {w, x, y, z} for a rotation of angle degrees about the axis.
    private static float[] quaternion(float angle, float ax, float ay, float az) {
        double half = Math.toRadians(angle) / 2.0;
        float s = (float) (Math.sin(half) / Math.sqrt(ax * ax + ay * ay + az * az));
        return new float[] {(float) Math.cos(half), ax * s, ay * s, az * s};
    }
}
