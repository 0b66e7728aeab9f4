import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;

/**
 * The track of a race: its centre line read from /tracks/track<slot>.txt, its stand-in model in
 * RaceScene.trackGroup (one mesh per centre-line segment) and its horizon image.
 * <p>
 * Data file: line 1 the road width, line 2 the path of the horizon image, then one "x y"
 * centre-line point per line. The points form a closed loop driven in the order of the file; the
 * start/finish line lies at point 0. Lengths are world units (the HUD shows 50 km/h per unit/s).
 */
public final class CarManager {
    /** Score unit in world units: score and trackLength count the distance in this unit. */
    private static final float SCORE_UNIT = 4.0f;
    /** Wall distance beyond the road edge. */
    private static final float WALL_MARGIN = 1.5f;

    /** Centre-line points, x and y of point i at 2i and 2i+1. */
    public float[] pathPoints;
    /** Unit direction of segment i (point i to point i+1, the last back to point 0), at 2i. */
    public float[] pathDirections;
    /** Distance along the centre line from point 0 to point i; entry n is the lap length. */
    public float[] pathLength;
    /** Half road width, wall distance from the centre line, score unit. */
    public float[] trackData;
    /** Lap length in score units, the unit of CarsAI.score. */
    public float trackLength;
    /** Start grid: distance of the front row behind the line, row spacing, column spacing. */
    public float[] startPositions;
    /** Segment and offset along it (world units) last given to updateScenery. */
    public int currentSegment;
    public float segmentOffset;

    private Group model;
    private Mesh[] segments;
    private Mesh[] posts;

    public CarManager(App app) {
    }

    /**
     * Reads the track of the given slot (1-3 challenges, 4-9 circuits) and builds its model.
     */
    public void load(int slot) {
        // Empty lines are dropped, so lines[0] and lines[1] are the first two non-empty lines and
        // every further one is a point.
        String[] lines = readLines("/tracks/track" + slot + ".txt");
        float width = Float.parseFloat(lines[0]);
        String horizon = lines[1];
        int n = lines.length - 2;

        pathPoints = new float[2 * n];
        for (int i = 0; i < n; i++) {
            String line = lines[i + 2];
            int space = line.indexOf(' ');
            // x ends at the first space; the rest of the line is y.
            pathPoints[2 * i] = Float.parseFloat(line.substring(0, space).trim());
            pathPoints[2 * i + 1] = Float.parseFloat(line.substring(space + 1).trim());
        }

        pathDirections = new float[2 * n];
        pathLength = new float[n + 1];
        for (int i = 0; i < n; i++) {
            // The last segment closes the loop back to point 0.
            int j = (i + 1) % n;
            float dx = pathPoints[2 * j] - pathPoints[2 * i];
            float dy = pathPoints[2 * j + 1] - pathPoints[2 * i + 1];
            // Consecutive points must differ, since this length divides the direction.
            float len = (float) Math.sqrt(dx * dx + dy * dy);
            pathDirections[2 * i] = dx / len;
            pathDirections[2 * i + 1] = dy / len;
            pathLength[i + 1] = pathLength[i] + len;
        }

        trackData = new float[] {
            width / 2, width / 2 + WALL_MARGIN, SCORE_UNIT
        };
        // A 400 unit lap gives 100.
        trackLength = pathLength[n] / SCORE_UNIT;
        // A road width of 1 puts grid columns 0.4 apart.
        startPositions = new float[] {
            0.4f, 0.8f, width * 0.4f
        };

        // One stand-in mesh per segment, placed at its start, turned along it and scaled to its
        // length and the road width.
        model = new Group();
        segments = new Mesh[n];
        posts = new Mesh[n];
        for (int i = 0; i < n; i++) {
            Mesh mesh = new Mesh();
            mesh.setUserID(i);
            mesh.setTranslation(pathPoints[2 * i], pathPoints[2 * i + 1], 0.0f);
            // Degrees about z from +x, the heading convention of CarsAI.
            mesh.setOrientation((float) Math.toDegrees(Math.atan2(pathDirections[2 * i + 1],
                    pathDirections[2 * i])), 0.0f, 0.0f, 1.0f);
            mesh.setScale(pathLength[i + 1] - pathLength[i], width, 1.0f);
            segments[i] = mesh;
            model.addChild(mesh);
            // a roadside post at the wall on the left of the segment's start
            posts[i] = new Mesh();
            posts[i].setUserID(1000 + i);
            // (-dy, dx) is the segment's left normal, scaled to the wall distance.
            posts[i].setTranslation(pathPoints[2 * i] - pathDirections[2 * i + 1] * trackData[1],
                    pathPoints[2 * i + 1] + pathDirections[2 * i] * trackData[1], 0.0f);
            model.addChild(posts[i]);
        }
        RaceScene.trackGroup.addChild(model);
        RaceScene.trackBackground = ImageLoader.loadImage(horizon);
    }

    /**
     * Keeps the player's segment and shows the segments from fy behind it to fx ahead of it.
     */
    public void updateScenery(int segment, float offset, float fy, float fx) {
        currentSegment = segment;
        segmentOffset = offset;
        int n = segments.length;
        for (int i = 0; i < n; i++) {
            // Segments ahead of the player's, counted round the loop. With 20 segments and the
            // player on 18, segment 2 is 4 ahead, and segment 15 is 17 ahead, which is 3 behind.
            int ahead = (i - segment + n) % n;
            segments[i].setRenderingEnable(ahead <= fx || n - ahead <= fy);
        }
    }

    /**
     * Shows the roadside posts in front of pos (looking along dir) within range score units.
     */
    public void updateObjects(float[] pos, float[] dir, float range) {
        float[] at = new float[3];
        // range is in score units, so the reach is range times 4 world units.
        float reach = range * SCORE_UNIT;
        for (int i = 0; i < posts.length; i++) {
            posts[i].getTranslation(at);
            float dx = at[0] - pos[0];
            float dy = at[1] - pos[1];
            // A post shows while it is no more than one score unit behind pos along dir and within
            // reach; dir is taken as unit length.
            posts[i].setRenderingEnable(dx * dir[0] + dy * dir[1] > -SCORE_UNIT && dx * dx + dy * dy < reach * reach);
        }
    }

    /**
     * Takes the model out of RaceScene.trackGroup and drops the track.
     */
    public void release() {
        if (RaceScene.trackGroup != null && model != null) {
            RaceScene.trackGroup.removeChild(model);
        }
        model = null;
        segments = null;
        pathPoints = null;
        pathDirections = null;
        pathLength = null;
        trackData = null;
        startPositions = null;
    }

    /**
     * Reads a text resource and returns its non-empty lines.
     */
    private String[] readLines(String name) {
        StringBuffer text = new StringBuffer();
        try {
            InputStream in = getClass().getResourceAsStream(name);
            int c;
            // Each byte becomes one char, so the file is read as single-byte text.
            while ((c = in.read()) >= 0) {
                text.append((char) c);
            }
            in.close();
        } catch (IOException e) {
            Log.error("CarManager.load " + name, e);
        }
        String all = text.toString();
        Vector lines = new Vector();
        int start = 0;
        // Going one past the end closes a last line that has no newline; trim also removes
        // carriage returns.
        for (int i = 0; i <= all.length(); i++) {
            if (i == all.length() || all.charAt(i) == '\n') {
                String line = all.substring(start, i).trim();
                if (line.length() > 0) {
                    lines.addElement(line);
                }
                start = i + 1;
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
