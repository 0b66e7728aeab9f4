import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Transform;

/**
 * Renders the wheel model once for each steering and spin angle into images, and hands out the
 * frame for the current angle and wheel speed.
 */
public final class WheelRenderer {
    /** Pixels left transparent in the frames. */
    private static final int KEY = 0xFF00FF;
    public final int width;
    public final int height;
    private Image[][] frames;
    private float[] steerAngles;
    private float spin;

    public WheelRenderer(App app, int width, int height, int flags) {
        this.width = width;
        this.height = height;
    }

    /** The straight frames are seen from camera, the steered ones from steerCamera. */
    public void init(Group wheel, Camera camera, Camera steerCamera, float[] steerAngles, float[] spinAngles, int steerCount, int spinCount) {
        this.steerAngles = steerAngles;
        frames = new Image[steerCount][spinCount];
        Graphics3D g3d = Graphics3D.getInstance();
        int[] rgb = new int[width * height];
        for (int i = 0; i < steerCount; i++) {
            for (int j = 0; j < spinCount; j++) {
                Image img = Image.createImage(width, height);
                Graphics g = img.getGraphics();
                // The background takes the key color so that pixels the wheel leaves uncovered can
                // be found after rendering.
                g.setColor(KEY);
                g.fillRect(0, 0, width, height);
                Transform t = new Transform();
                // Steer about z first, then spin about x; postRotate takes both angles in degrees.
                t.postRotate(steerAngles[i], 0.0f, 0.0f, 1.0f);
                t.postRotate(spinAngles[j], 1.0f, 0.0f, 0.0f);
                g3d.bindTarget(g);
                g3d.setViewport(0, 0, width, height);
                // Only row 0 uses camera, so steerAngles[0] has to be the straight angle.
                g3d.setCamera(i == 0 ? camera : steerCamera, null);
                g3d.render(wheel, t);
                g3d.releaseTarget();
                img.getRGB(rgb, 0, width, 0, 0, width, height);
                for (int k = 0; k < rgb.length; k++) {
                    // getRGB returns alpha set, so it is masked off before the compare; matches
                    // become the fully transparent 0.
                    if ((rgb[k] & 0xFFFFFF) == KEY) {
                        rgb[k] = 0;
                    }
                }
                frames[i][j] = Image.createRGBImage(rgb, width, height, true);
            }
        }
    }

    /** The frame nearest the steering angle; the spin moves on by rpm frames a call. */
    public Image getFrame(float angle, float rpm) {
        int best = 0;
        for (int i = 1; i < steerAngles.length; i++) {
            if (MathUtil.abs(steerAngles[i] - angle) < MathUtil.abs(steerAngles[best] - angle)) {
                best = i;
            }
        }
        int count = frames[best].length;
        // Java's % keeps the sign, so backward spin goes negative; adding count brings it back:
        // spin -1.5 with count 8 gives frame 6.
        spin = (spin + rpm) % count;
        return frames[best][spin < 0 ? (int) (spin + count) % count : (int) spin];
    }
}
