// Stand-in for JSR 184 (javax.microedition.m3g): scene graph kept, nothing is rendered.
package javax.microedition.m3g;

// 4x4 matrix, row-major; post* operations multiply from the right.
public class Transform {

    private float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            m[i] = i % 5 == 0 ? 1.0f : 0.0f;
        }
    }

    public void get(float[] matrix) {
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    public void set(float[] matrix) {
        // A source shorter than 16 throws an index exception here, while JSR 184 throws
        // IllegalArgumentException.
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    public void postMultiply(Transform transform) {
        multiply(transform.m);
    }

    public void postTranslate(float x, float y, float z) {
        multiply(new float[] {
            1, 0, 0, x,
            0, 1, 0, y,
            0, 0, 1, z,
            0, 0, 0, 1});
    }

    public void postScale(float x, float y, float z) {
        multiply(new float[] {
            x, 0, 0, 0,
            0, y, 0, 0,
            0, 0, z, 0,
            0, 0, 0, 1});
    }

    // angle in degrees about the axis (ax, ay, az).
    public void postRotate(float angle, float ax, float ay, float az) {
        if (angle == 0.0f) {
            return;
        }
        // A zero axis with a nonzero angle fills the matrix with NaN here, unlike JSR 184, which
        // throws IllegalArgumentException.
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        float x = ax / len, y = ay / len, z = az / len;
        double rad = Math.toRadians(angle);
        float c = (float) Math.cos(rad), s = (float) Math.sin(rad), t = 1.0f - c;
        multiply(new float[] {
            t * x * x + c, t * x * y - s * z, t * x * z + s * y, 0,
            t * x * y + s * z, t * y * y + c, t * y * z - s * x, 0,
            t * x * z - s * y, t * y * z + s * x, t * z * z + c, 0,
            0, 0, 0, 1});
    }

    // m = m * b
    private void multiply(float[] b) {
        float[] r = new float[16];
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                float sum = 0.0f;
                for (int k = 0; k < 4; k++) {
                    sum += m[row * 4 + k] * b[k * 4 + col];
                }
                r[row * 4 + col] = sum;
            }
        }
        m = r;
    }
}
