import java.util.Random;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;

/**
 * The race: drives the player's car from the controls and the rival cars along the centre line,
 * and keeps laps, lap times, places, score, collisions and the cockpit readings.
 * <p>
 * The track lies in the x-y plane; headings are degrees about z, 0 along +x, rising to the
 * left. Car i is child i of carsGroup. A car's place on the track is its distance s along the
 * centre line from the start line and its lateral offset (positive to the left of the driving
 * direction). The player's car moves freely and is projected onto the centre line; the rivals
 * (and the player's car once the race is no longer active) move along it.
 */
public final class CarsAI {
    /** Contact box of a car: length and width. */
    private static final float CAR_LENGTH = 0.3f;
    private static final float CAR_WIDTH = 0.14f;
    /** Front wheel lock in degrees, its speed while steering and while centring (deg/s). */
    private static final float MAX_WHEEL = 25.0f;
    private static final float STEER_RATE = 100.0f;
    private static final float CENTRE_RATE = 150.0f;
    /** Wheel angle added per unit of a steering key press. */
    private static final float STEER_TAP = 3.0f;
    /** Turning radius at full lock when slow. */
    private static final float MIN_RADIUS = 0.6f;
    /** Speed lost per unit of lateral acceleration beyond the grip. */
    private static final float SCRUB = 0.5f;
    /**
     * Slowing with neither pedal, in units/s per second. The next ones are the off-road drag per
     * unit of speed, the share of grip kept off the road, and the reverse top speed and
     * acceleration.
     */
    private static final float ROLL_DRAG = 0.25f;
    private static final float OFFROAD_DRAG = 0.8f;
    private static final float OFFROAD_GRIP = 0.6f;
    private static final float REVERSE_TOP = 1.2f;
    private static final float REVERSE_ACCEL = 1.0f;
    /** Rival driving: speed at pace 1, top speed, acceleration, braking, cornering grip. */
    private static final float RIVAL_SPEED = 5.0f;
    private static final float RIVAL_TOP = 5.8f;
    private static final float RIVAL_ACCEL = 1.2f;
    private static final float RIVAL_BRAKE = 3.0f;
    private static final float RIVAL_GRIP = 1.8f;
    /** Lateral speed of a rival changing lane. */
    private static final float LANE_RATE = 0.5f;
    /** Upper speed of gears 1-6 as a share of the top speed. */
    private static final float[] GEAR_TOPS = {
        0.16f, 0.30f, 0.45f, 0.61f, 0.79f, 1.0f
    };
    /** Wheel sprite frames per drawn frame for each unit/s. */
    private static final float WHEEL_SPIN = 0.25f;
    /** Longest physics step in seconds. */
    private static final float STEP = 0.05f;

    public boolean braking, accelerating, steeringLeft, steeringRight, engineRunning;
    /** Next car that placeCars places; also the number of cars in the race. */
    public int carIndex;
    /**
     * Player's collision: 1/2 left, 3/4 right (light/harder), 5 front, 6 back while touching a car
     * or the wall, 0 otherwise; 8 (strong) stays until clearCollision.
     */
    public int collisionState;
    /** The player's segment and offset, copied from CarManager each frame. */
    public int currentSegment;
    public float segmentOffset;
    /** Frames without throttle (set while the pause menu is open). */
    public int idleTicks;
    /** Distance driven on the road this lap, in score units (trackData[2]). */
    public int score;
    /** Bump offsets of the left and right side. */
    public float[] suspension = new float[2];

    private float[] points;
    private float[] dirs;
    private float[] dist;
    private float[] tangents;
    private float[] cornerSpeed;
    private int n;
    private float lapLength;
    private float halfWidth;
    private float wallDistance;
    private float laneMax;
    private float scoreUnit;
    private Group carsGroup;
    private float[] paces;
    private float speedModifier;

    /**
     * Per-car state for at most 6 cars, the size of App.aiSettings; a seventh placeCars throws.
     */
    private float[] x = new float[6];
    private float[] y = new float[6];
    private float[] heading = new float[6];
    private float[] speed = new float[6];
    private float[] s = new float[6];
    private float[] prevS = new float[6];
    private float[] lateral = new float[6];
    private float[] targetLane = new float[6];
    private int[] segment = new int[6];
    private int[] lap = new int[6];
    private boolean[] halfway = new boolean[6];
    private int[] lapStart = new int[6];
    private int[] bestLap = new int[6];
    private float[] gridS = new float[6];
    private float[] gridLateral = new float[6];
    private boolean[] contact = new boolean[6];

    private boolean active = true;
    private boolean started;
    private int camera;
    private float wheelAngle;
    private float rpm;
    private boolean skidding;
    private boolean offRoad;
    private boolean atWall;
    /**
     * Presses seen since the last tick; each counts for one tick only.
     */
    private boolean throttleTap, brakeTap;
    private boolean throttle;
    private float topSpeed, engineAccel, grip, brakeDecel;
    private float scoreDistance;
    /**
     * Set when the player completes a lap. The next active tick clears the score, so the finished
     * lap's score can be read until then.
     */
    private boolean scoreHeld;
    private int[] mirrorDamage = new int[2];
    private Random random = new Random();
    private float[] pose = new float[3];

    /**
     * @param pathPoints     centre-line points (x, y pairs)
     * @param pathDirections unit direction of each segment
     * @param pathLength     distance from point 0 to each point, the lap length last
     * @param trackData      half road width, wall distance, score unit
     * @param gameMode       race mode; the cars that take part are those placeCars places
     * @param aiSettings     pace factor of each car (entry 0: the player's car after the race)
     * @param speedModifier  factor on the rivals' pace
     */
    public CarsAI(float[] pathPoints, float[] pathDirections, Group carsGroup,
            float[] pathLength, float[] trackData, int gameMode, float[] aiSettings,
            float speedModifier) {
        this.points = pathPoints;
        this.dirs = pathDirections;
        this.dist = pathLength;
        this.carsGroup = carsGroup;
        this.paces = aiSettings;
        this.speedModifier = speedModifier;
        n = pathPoints.length / 2;
        lapLength = pathLength[n];
        halfWidth = trackData[0];
        wallDistance = trackData[1];
        scoreUnit = trackData[2];
        // Rivals keep 0.15 inside the road edge.
        laneMax = halfWidth - 0.15f;

        // Tangent at each point: the mean of the directions of the segments meeting there.
        tangents = new float[2 * n];
        float[] curve = new float[n];
        for (int i = 0; i < n; i++) {
            int p = (i + n - 1) % n;
            // The sum of two unit directions points halfway between them; segments meeting head-on
            // would give a zero length here.
            float tx = dirs[2 * p] + dirs[2 * i];
            float ty = dirs[2 * p + 1] + dirs[2 * i + 1];
            float len = (float) Math.sqrt(tx * tx + ty * ty);
            tangents[2 * i] = tx / len;
            tangents[2 * i + 1] = ty / len;
            float dot = dirs[2 * p] * dirs[2 * i] + dirs[2 * p + 1] * dirs[2 * i + 1];
            float cross = dirs[2 * p] * dirs[2 * i + 1] - dirs[2 * p + 1] * dirs[2 * i];
            // turn is the angle between the segments, 0 to pi, and dividing by their mean length
            // gives curvature. A right angle between two 2 unit segments gives 1.571 / 2 = 0.785
            // per unit.
            float turn = (float) Math.atan2(Math.abs(cross), dot);
            curve[i] = turn / ((segLength(p) + segLength(i)) / 2);
        }
        // Rivals' corner speed at each point from the smoothed curvature.
        cornerSpeed = new float[n];
        for (int i = 0; i < n; i++) {
            // Weights 1-2-1 spread a sharp point over its neighbours.
            float k = (curve[(i + n - 1) % n] + 2 * curve[i] + curve[(i + 1) % n]) / 4;
            // From v squared times curvature equalling the grip: curvature 0.785 gives sqrt(1.8 /
            // 0.785) = 1.51 units/s. Near-straight points get 100, above any rival target.
            cornerSpeed[i] = k > 0.0001f ? (float) Math.sqrt(RIVAL_GRIP / k) : 100.0f;
        }

        Profile save = App.save;
        // Upgrades are read once per race. Level 0 gives top speed 5, acceleration 1, grip 1.5 and
        // braking 3.5; engine level 5 raises the top speed to 6.2.
        topSpeed = 5.0f + 0.24f * save.upgradeLevelA;
        engineAccel = 1.0f + 0.12f * save.upgradeLevelA;
        grip = 1.5f + 0.08f * save.upgradeLevelB;
        brakeDecel = 3.5f + 0.4f * save.upgradeLevelC;
    }

    /** Key press: throttle for at least the next frame (there is no engine sound to mute). */
    public void accelerate(int time, boolean mute) {
        engineRunning = true;
        throttleTap = true;
    }

    /** Key press: brake (or reverse) for at least the next frame. */
    public void brake(int time, boolean mute) {
        brakeTap = true;
    }

    /**
     * Key press: turns the front wheels to the left by the given amount. RaceScene divides by the
     * frame rate, which is 0 in the first 200 ms; amounts that are not positive numbers are
     * ignored.
     */
    public void steerLeft(float amount) {
        if (amount > 0) {
            wheelAngle = clampWheel(wheelAngle - amount * STEER_TAP);
        }
    }

    /** Key press: turns the front wheels to the right by the given amount (see steerLeft). */
    public void steerRight(float amount) {
        if (amount > 0) {
            wheelAngle = clampWheel(wheelAngle + amount * STEER_TAP);
        }
    }

    public void clearCollision() {
        collisionState = 0;
    }

    public void getDirection(float[] dir, int car) {
        double h = Math.toRadians(heading[car]);
        dir[0] = (float) Math.cos(h);
        dir[1] = (float) Math.sin(h);
    }

    public void getLocation(float[] pos, int car) {
        pos[0] = x[car];
        pos[1] = y[car];
    }

    /** 0 reverse, 1 neutral, 2-7 gears 1-6. */
    public int getGear() {
        float v = speed[0];
        if (v < -0.05f) {
            return 0;
        }
        // At standstill the gear is neutral, except with throttle after the start, when first gear
        // shows.
        if (v <= 0.05f && !(throttle && started)) {
            return 1;
        }
        int g = 0;
        // Finds the first gear whose upper speed is not below v. With top speed 5 and v 2, the
        // loop passes 0.8 and 1.5, stops at 2.25 and returns 4, third gear.
        while (g < GEAR_TOPS.length - 1 && v > GEAR_TOPS[g] * topSpeed) {
            g++;
        }
        return g + 2;
    }

    public float getHeading(int car) {
        return heading[car];
    }

    /** The lap the car is on, 1 on the first. */
    public int getLap(int car) {
        return lap[car];
    }

    /** Left and right mirror damage 0-3. */
    public void getMirrorDamage(int[] damage) {
        damage[0] = mirrorDamage[0];
        damage[1] = mirrorDamage[1];
    }

    /** The car's place in the race, 1 first. */
    public int getPosition(int car) {
        float d = raceDistance(car);
        int place = 1;
        for (int c = 0; c < carIndex; c++) {
            float e = raceDistance(c);
            // Equal distances go to the lower car index.
            if (e > d || (e == d && c < car)) {
                place++;
            }
        }
        return place;
    }

    /** The car's best lap in ms, 0 before its first lap. */
    public int getRaceTime(int car) {
        return bestLap[car];
    }

    /** Engine speed 0..1. */
    public float getRpm() {
        return rpm;
    }

    public int getSegment(int car) {
        return segment[car];
    }

    /** Distance along the car's segment from its start point. */
    public float getSegmentOffset(int car) {
        return s[car] - dist[segment[car]];
    }

    public float getSpeed(int car) {
        return speed[car];
    }

    /**
     * Degrees the player should steer to head for the centre line ahead: positive to the right.
     */
    public float getSteeringAngle() {
        // Looks 1.5 units plus half a unit per unit/s ahead: 3.5 at speed 4. The result is negated
        // because headings rise to the left.
        float ahead = 1.5f + 0.5f * Math.abs(speed[0]);
        pathPose(s[0] + ahead, 0.0f, segment[0], pose);
        float angle = (float) Math.toDegrees(Math.atan2(pose[1] - y[0], pose[0] - x[0]));
        return -wrapAngle(angle - heading[0]);
    }

    /** Heading of the track at the car, degrees. */
    public float getTrackHeading(int car) {
        pathPose(s[car], 0.0f, segment[car], pose);
        return pose[2];
    }

    /** Front wheel angle in degrees, positive to the right. */
    public float getWheelAngle() {
        return wheelAngle;
    }

    /** Spin rate for the wheel sprite: frames of its spin strip per drawn frame, from the speed. */
    public float getWheelSpeed() {
        return Math.abs(speed[0]) * WHEEL_SPIN;
    }

    public boolean isRaceRunning() {
        return active;
    }

    /** Whether the player's car slides beyond its grip. */
    public boolean isSkidding() {
        return skidding;
    }

    /** Whether the player drives against the track direction. */
    public boolean isWrongWay() {
        // Only more than 0.5 units/s against the track direction counts.
        return alongSpeed(0) < -0.5f;
    }

    /**
     * Places car carIndex on its grid slot behind the start line: slot carIndex, rows of
     * gridColumn cars, every other column half a row further back.
     */
    public void placeCars(float[] startPositions, int gridSize, int gridRow, int gridColumn) {
        int car = carIndex;
        // With CarManager's grid and 2 columns, car 3 is row 1, column 1: 0.4 + 0.8 + 0.4 = 1.6
        // units behind the line and 0.2 road widths to the left.
        int row = car / gridColumn;
        int column = car % gridColumn;
        float back = startPositions[0] + row * startPositions[1]
                + (column % 2) * startPositions[1] / 2;
        // s counts from the start line, so a slot behind it lies at the end of the lap. The grid
        // must stay within the last third of the lap: there halfway stays false, and the first
        // crossing of the line counts no lap.
        gridS[car] = lapLength - back;
        gridLateral[car] = (column - (gridColumn - 1) / 2.0f) * startPositions[2];
        placeOnGrid(car);
        carIndex++;
    }

    /**
     * One frame.
     *
     * @param camera  active camera (0: cockpit, the player's model is hidden)
     * @param fps     frames per second
     * @param started whether the cars may move
     * @param time    race clock in ms, for the lap times
     * @param control whether the player's input counts
     */
    public void tick(int camera, float fps, boolean started, boolean mute, int time,
            boolean control) {
        this.camera = camera;
        this.started = started;
        if (started) {
            engineRunning = true;
        }
        // Light collisions last one tick; the strong one stays until clearCollision.
        if (collisionState != 8) {
            collisionState = 0;
        }
        if (scoreHeld && active) {
            scoreHeld = false;
            scoreDistance = 0;
            score = 0;
        }
        // idleTicks blocks the throttle, not the brake or the steering.
        boolean idle = idleTicks > 0;
        if (idle) {
            idleTicks--;
        }
        // The brake wins over the throttle.
        boolean brakeIn = control && (braking || brakeTap);
        throttle = control && !idle && (accelerating || throttleTap) && !brakeIn;
        boolean left = control && steeringLeft;
        boolean right = control && steeringRight;
        throttleTap = false;
        brakeTap = false;

        // A frame rate of 0 makes dt infinite, so it becomes 0.2 s. The check below stops a NaN or
        // negative dt before any car moves.
        float dt = 1.0f / fps;
        if (dt > 0.2f) {
            dt = 0.2f;
        }
        if (!(dt > 0)) {
            return;
        }
        updateWheel(left, right, dt);
        if (started) {
            // Steps of at most STEP: a 0.12 s frame runs 3 steps of 0.04 s.
            int steps = (int) (dt / STEP) + 1;
            for (int i = 0; i < steps; i++) {
                step(dt / steps, brakeIn, time);
            }
        }
        updateRpm(dt);
        placeNodes();
    }

    /**
     * Shows the player's model outside the cockpit view and one level of detail of each rival by
     * its distance to the player; shakes the suspension off the road.
     */
    public void updateEffects() {
        int count = carsGroup.getChildCount();
        for (int c = 0; c < count; c++) {
            Group body = (Group) carsGroup.getChild(c);
            // Only placed cars are drawn.
            body.setRenderingEnable(c < carIndex);
            if (c >= carIndex) {
                continue;
            }
            if (c == 0) {
                body.getChild(0).setRenderingEnable(camera != 0);
                continue;
            }
            float dx = x[c] - x[0];
            float dy = y[c] - y[0];
            float d = (float) Math.sqrt(dx * dx + dy * dy);
            // Children 0-3 of a rival are its detail levels, nearest first, switched at 1.5, 4 and
            // 8 units.
            int lod = d < 1.5f ? 0 : d < 4.0f ? 1 : d < 8.0f ? 2 : 3;
            for (int k = 0; k < 4; k++) {
                body.getChild(k).setRenderingEnable(k == lod);
            }
        }
        float v = Math.abs(speed[0]);
        for (int i = 0; i < 2; i++) {
            if (offRoad && v > 0.2f) {
                // Off the road each side jumps to a random 0.001-0.005, scaled down below 3
                // units/s. On the road it halves on each call.
                suspension[i] = 0.001f + 0.004f * random.nextFloat() * Math.min(1.0f, v / 3);
            }
            else {
                suspension[i] *= 0.5f;
            }
        }
    }

    /**
     * All cars back to their grid slots; laps, times, score and damage cleared; race active.
     */
    public void reset() {
        // carIndex stays, so the same cars take part again.
        for (int c = 0; c < carIndex; c++) {
            placeOnGrid(c);
        }
        active = true;
        started = false;
        wheelAngle = 0;
        rpm = 0;
        skidding = false;
        offRoad = false;
        atWall = false;
        throttle = false;
        throttleTap = false;
        brakeTap = false;
        scoreDistance = 0;
        scoreHeld = false;
        score = 0;
        collisionState = 0;
        mirrorDamage[0] = 0;
        mirrorDamage[1] = 0;
        idleTicks = 0;
    }

    /**
     * Ends (false) or resumes the race; while it is not active the player's car drives itself and
     * laps are no longer counted.
     */
    public void setActive(boolean active) {
        if (this.active && !active) {
            // From here the car follows the centre line. Its lane is kept inside laneMax, and its
            // speed becomes its forward speed along the track, never negative.
            targetLane[0] = clampLane(lateral[0]);
            speed[0] = Math.max(0.0f, alongSpeed(0));
            skidding = false;
        }
        this.active = active;
    }

    public void release() {
        carsGroup = null;
        points = null;
        dirs = null;
        dist = null;
        tangents = null;
        cornerSpeed = null;
        paces = null;
    }

    /** Puts a car on its grid slot, standing. */
    private void placeOnGrid(int c) {
        s[c] = gridS[c];
        prevS[c] = gridS[c];
        lateral[c] = gridLateral[c];
        targetLane[c] = gridLateral[c];
        // No nearby segment is known yet, so the search runs from point 0.
        segment[c] = findSegment(s[c]);
        placeOnPath(c);
        speed[c] = 0;
        lap[c] = 1;
        halfway[c] = false;
        lapStart[c] = 0;
        bestLap[c] = 0;
        contact[c] = false;
        placeNode(c);
    }

    /** One physics step of all cars. */
    private void step(float dt, boolean brakeIn, int time) {
        for (int c = 0; c < carIndex; c++) {
            // prevS holds the start of the step for countLap and the score.
            prevS[c] = s[c];
        }
        if (active) {
            drivePlayer(dt, brakeIn);
        }
        // After the finish, car 0 is driven like a rival, with pace aiSettings[0].
        for (int c = active ? 1 : 0; c < carIndex; c++) {
            driveRival(c, dt);
        }
        if (!active) {
            offRoad = Math.abs(lateral[0]) > halfWidth;
        }
        collide();
        if (active) {
            for (int c = 0; c < carIndex; c++) {
                countLap(c, time);
            }
            if (!offRoad) {
                // Only road distance counts; driving backwards takes it off again, down to 0.
                // wrapDistance keeps a crossing of the line from counting as a whole lap. With a
                // score unit of 4, 10 units give a score of 2.
                scoreDistance += wrapDistance(s[0] - prevS[0]);
                if (scoreDistance < 0) {
                    scoreDistance = 0;
                }
                score = (int) (scoreDistance / scoreUnit);
            }
        }
    }

    /** Moves the player's car by its controls. */
    private void drivePlayer(float dt, boolean brakeIn) {
        float v = speed[0];
        float a;
        if (brakeIn) {
            // Braking slows forward motion, then reverses the car up to REVERSE_TOP and no faster.
            a = v > 0.05f ? -brakeDecel : v > -REVERSE_TOP ? -REVERSE_ACCEL : 0;
        }
        else if (throttle) {
            // Throttle while rolling back brakes first. Forward thrust falls with the square of
            // v/topSpeed, so half the top speed leaves 75%.
            a = v < 0 ? brakeDecel : engineAccel * (1 - (v / topSpeed) * (v / topSpeed));
        }
        else {
            a = v > 0 ? -ROLL_DRAG : v < 0 ? ROLL_DRAG : 0;
        }
        if (offRoad) {
            // Off-road drag grows with speed and acts in either direction.
            a -= OFFROAD_DRAG * v;
        }
        float nv = v + a * dt;
        // Braking and rolling stop at standstill; reversing starts from there in a later step.
        if ((brakeIn && v > 0.05f && nv < 0) || (!brakeIn && !throttle && nv * v < 0)
                || (throttle && v < 0 && nv > 0)) {
            nv = 0;
        }
        v = nv;

        // The turn the wheels ask for; the lock shrinks with speed so that full lock asks a quarter
        // more than the grip.
        float curve = -(wheelAngle / MAX_WHEEL) / (MIN_RADIUS + v * v / (grip * 1.25f));
        // At full lock with v 3 and grip 1.5: 0.6 + 9 / 1.875 = 5.4, so curve is 0.185 and need is
        // 1.67 against 1.5, which is a skid.
        float need = v * v * Math.abs(curve);
        float hold = offRoad ? grip * OFFROAD_GRIP : grip;
        // Below 0.5 units/s the car never skids.
        skidding = need > hold && Math.abs(v) > 0.5f;
        if (skidding) {
            // The turn is cut to what the grip holds, and the excess scrubs speed at SCRUB per
            // unit.
            curve = (curve > 0 ? hold : -hold) / (v * v);
            v -= (v > 0 ? 1 : -1) * (need - hold) * SCRUB * dt;
        }
        speed[0] = v;
        heading[0] = wrapHeading(heading[0] + (float) Math.toDegrees(v * curve * dt));
        double h = Math.toRadians(heading[0]);
        x[0] += v * (float) Math.cos(h) * dt;
        y[0] += v * (float) Math.sin(h) * dt;
        // Projection comes first so hitWall sees the new lateral offset; offRoad then follows the
        // pushed position.
        project(0);
        hitWall();
        offRoad = Math.abs(lateral[0]) > halfWidth;
    }

    /** Pushes the player's car back inside the walls. */
    private void hitWall() {
        float side = lateral[0] > 0 ? 1 : -1;
        float over = lateral[0] - side * wallDistance;
        // atWall still holds the last step's state, so first is true only on the step the wall is
        // reached.
        boolean first = !atWall;
        atWall = over * side > 0;
        if (!atWall) {
            return;
        }
        int i = segment[0];
        // Normal towards the wall on the current segment; the car goes back by the overrun along
        // it.
        float nx = -dirs[2 * i + 1] * side;
        float ny = dirs[2 * i] * side;
        x[0] -= over * side * nx;
        y[0] -= over * side * ny;
        lateral[0] = side * wallDistance;
        double h = Math.toRadians(heading[0]);
        float into = (float) Math.cos(h) * nx + (float) Math.sin(h) * ny;
        float impact = speed[0] * into;
        // Moving away from the wall counts as no hit.
        if (impact <= 0) {
            return;
        }
        int state;
        // Above 1.2 units/s into the wall is the strong collision. More than 0.7 of the heading
        // into it is a front or back hit. Anything else scrapes a side, harder above 0.7.
        if (impact > 1.2f) {
            state = 8;
        }
        else if (Math.abs(into) > 0.7f) {
            state = speed[0] > 0 ? 5 : 6;
        }
        else {
            // The wall is on the car's left when it lies to the left of the track and the car
            // faces along it.
            boolean leftSide = (side > 0) == (alongSpeed(0) >= 0);
            state = (leftSide ? 1 : 3) + (impact > 0.7f ? 1 : 0);
            if (first) {
                dentMirror(leftSide ? 0 : 1);
            }
        }
        setCollision(state);
        // The speed loss follows the angle: straight in keeps 10%.
        speed[0] *= 1 - 0.9f * Math.abs(into);
        // A grazing hit turns the car along the wall.
        if (Math.abs(into) < 0.7f) {
            // A grazing hit turns the car 30% of the way to the track direction, or to its reverse
            // when backing.
            float track = (float) Math.toDegrees(Math.atan2(dirs[2 * i + 1], dirs[2 * i]));
            if (speed[0] < 0) {
                track += 180;
            }
            heading[0] = wrapHeading(heading[0] + wrapAngle(track - heading[0]) * 0.3f);
        }
    }

    /** Moves a car along the centre line at its pace, slowing for bends and cars ahead. */
    private void driveRival(int c, float dt) {
        // The driver's factor also scales his top speed and corner speed.
        float target = Math.min(RIVAL_SPEED * speedModifier, RIVAL_TOP) * paces[c];

        // Bends ahead within braking distance.
        float skill = (float) Math.sqrt(paces[c]);
        // j is the next point. With speedModifier 1 and pace 0.9 the target starts at 4.5. skill
        // is the root of the pace, 0.95 for pace 0.9, so corner speeds vary less between drivers
        // than straight-line speeds.
        int j = (segment[c] + 1) % n;
        // Distance from the car to point j, made positive across the line.
        float ahead = wrapDistance(dist[j] - s[c]);
        if (ahead < 0) {
            ahead += lapLength;
        }
        // Takes every point within 40 units ahead. Each caps the target at the speed from which
        // braking at RIVAL_BRAKE just reaches its corner speed: corner speed 1.5 at 2 units away
        // gives sqrt(2.25 + 12) = 3.77.
        while (ahead < 40.0f) {
            float v = cornerSpeed[j] * skill;
            float limit = (float) Math.sqrt(v * v + 2 * RIVAL_BRAKE * ahead);
            if (limit < target) {
                target = limit;
            }
            ahead += segLength(j);
            j = (j + 1) % n;
        }

        // The nearest car ahead in the same lane: when it is slower, move out to the freer side
        // (unless already heading for another lane), and keep a braking distance while behind it.
        int front = -1;
        // Only cars less than 2.5 units ahead and within 0.22 across count.
        float gap = 2.5f;
        for (int o = 0; o < carIndex; o++) {
            float d = wrapDistance(s[o] - s[c]);
            if (o != c && d > 0 && d < gap
                    && Math.abs(lateral[o] - lateral[c]) < CAR_WIDTH + 0.08f) {
                front = o;
                gap = d;
            }
        }
        if (front >= 0) {
            float frontSpeed = alongSpeed(front);
            if (frontSpeed < target) {
                // Only while still aimed at the blocker's lane, so a lane change already chosen is
                // kept. The pass goes to the road edge on the far side of the blocker.
                if (Math.abs(targetLane[c] - lateral[front]) < CAR_WIDTH + 0.08f) {
                    float pass = lateral[front] > 0 ? -laneMax : laneMax;
                    if (laneFree(c, pass)) {
                        targetLane[c] = pass;
                    }
                }
                // The gap less a car length and a 0.15 margin. The limit lets the rival brake to
                // the front car's speed within it: 0.5 units of room allow 1.73 above that speed.
                float room = gap - CAR_LENGTH - 0.15f;
                float limit = Math.max(0.0f, frontSpeed)
                        + (float) Math.sqrt(2 * RIVAL_BRAKE * (room > 0 ? room : 0));
                if (limit < target) {
                    target = limit;
                }
            }
        }

        float v = speed[c];
        if (v < target) {
            v = Math.min(target, v + RIVAL_ACCEL * dt);
        }
        else {
            v = Math.max(target, v - RIVAL_BRAKE * dt);
        }
        speed[c] = v;
        float shift = targetLane[c] - lateral[c];
        // Lane changes speed up with speed: 30% of LANE_RATE at standstill, full rate from 1.4
        // units/s.
        float move = LANE_RATE * Math.min(1.0f, 0.3f + v / 2) * dt;
        shift = shift > move ? move : shift < -move ? -move : shift;
        lateral[c] += shift;
        s[c] = wrapS(s[c] + v * dt);
        placeOnPath(c);
        // placeOnPath set the track heading, and the lane change adds its yaw. Below 0.1 units/s
        // the heading stays the track's.
        if (v > 0.1f) {
            heading[c] = wrapHeading(heading[c]
                    + (float) Math.toDegrees(Math.atan2(shift / dt, v)));
        }
    }

    /** Whether no other car is beside or just ahead of the lane. */
    private boolean laneFree(int c, float lane) {
        for (int o = 0; o < carIndex; o++) {
            // Cars within 0.8 units along, either way, and 0.19 across block the lane.
            if (o != c && Math.abs(wrapDistance(s[o] - s[c])) < 0.8f
                    && Math.abs(lateral[o] - lane) < CAR_WIDTH + 0.05f) {
                return false;
            }
        }
        return true;
    }

    /** Bumps touching cars apart; a touch of the player's car sets collisionState. */
    private void collide() {
        for (int a = 0; a < carIndex; a++) {
            for (int b = a + 1; b < carIndex; b++) {
                float ds = wrapDistance(s[b] - s[a]);
                float dl = lateral[b] - lateral[a];
                float overLength = CAR_LENGTH - Math.abs(ds);
                float overWidth = CAR_WIDTH - Math.abs(dl);
                boolean touch = overLength > 0 && overWidth > 0;
                // Contact is tracked only against the player while the race is active, so
                // playerHit learns whether a touch is new.
                if (a == 0 && active) {
                    if (touch) {
                        playerHit(b, !contact[b]);
                    }
                    contact[b] = touch;
                }
                if (!touch) {
                    continue;
                }
                // The axis with the smaller share of overlap separates the cars, the shorter way
                // out.
                if (overLength / CAR_LENGTH < overWidth / CAR_WIDTH) {
                    int rear = ds > 0 ? a : b;
                    int front = ds > 0 ? b : a;
                    // A closing speed of 1 shifts 0.65 from the rear car to the front one, leaving
                    // them parting at 0.3.
                    float closing = alongSpeed(rear) - alongSpeed(front);
                    if (closing > 0) {
                        addAlong(rear, -0.65f * closing);
                        addAlong(front, 0.65f * closing);
                    }
                    // The rear car backs off the whole overlap; the front one stays.
                    moveAlong(rear, -overLength);
                }
                else {
                    // Each car moves half the overlap plus 0.005 aside, so they end just apart;
                    // both lose 2% of their speed.
                    float push = (overWidth / 2 + 0.005f) * (dl > 0 ? 1 : -1);
                    moveAcross(a, -push);
                    moveAcross(b, push);
                    speed[a] *= 0.98f;
                    speed[b] *= 0.98f;
                }
            }
        }
    }

    /**
     * Sets the player's light collision from where car o touches it and how fast they meet; a new
     * side touch dents a mirror.
     */
    private void playerHit(int o, boolean first) {
        double h = Math.toRadians(heading[0]);
        float fx = (float) Math.cos(h);
        float fy = (float) Math.sin(h);
        float rx = x[o] - x[0];
        float ry = y[o] - y[0];
        float along = rx * fx + ry * fy;
        float side = fx * ry - fy * rx;
        double oh = Math.toRadians(heading[o]);
        float vx = speed[o] * (float) Math.cos(oh) - speed[0] * fx;
        float vy = speed[o] * (float) Math.sin(oh) - speed[0] * fy;
        float relative = (float) Math.sqrt(vx * vx + vy * vy);
        int state;
        // The same axis rule as collide, with the player's heading as the axis.
        if (Math.abs(along) / CAR_LENGTH > Math.abs(side) / CAR_WIDTH) {
            state = along > 0 ? 5 : 6;
        }
        else {
            // side > 0 means car o is on the left; more than 1 unit/s between the cars is a harder
            // hit.
            state = (side > 0 ? 1 : 3) + (relative > 1.0f ? 1 : 0);
            if (first) {
                dentMirror(side > 0 ? 0 : 1);
            }
        }
        setCollision(state);
    }

    private void setCollision(int state) {
        // A strong collision is not overwritten.
        if (collisionState != 8) {
            collisionState = state;
        }
    }

    private void dentMirror(int side) {
        if (mirrorDamage[side] < 3) {
            mirrorDamage[side]++;
        }
    }

    /** Laps: the line counts going forward once the car has been round the far half. */
    private void countLap(int c, int time) {
        float third = lapLength / 3;
        // Thirds of the lap: on a lap of 30, going from s above 20 to below 10 counts a lap only
        // if the car has been between 10 and 20 since the last count.
        if (prevS[c] > 2 * third && s[c] < third) {
            if (halfway[c]) {
                int lapTime = time - lapStart[c];
                // The first lap runs from race time 0.
                if (bestLap[c] == 0 || lapTime < bestLap[c]) {
                    bestLap[c] = lapTime;
                }
                lapStart[c] = time;
                lap[c]++;
                halfway[c] = false;
                if (c == 0) {
                    scoreHeld = true;
                }
            }
        }
        else if (prevS[c] < third && s[c] > 2 * third) {
            // Backing over the line clears halfway, so rocking back and forth over the line counts
            // nothing.
            halfway[c] = false;
        }
        if (s[c] > third && s[c] < 2 * third) {
            halfway[c] = true;
        }
    }

    /** Distance covered in the race, for the places. */
    private float raceDistance(int c) {
        // A car in the second half that has not reached the middle third since its last crossing,
        // such as one still on the grid, counts as behind the line: s 29 on a lap of 30 gives -1.
        float d = halfway[c] || s[c] < lapLength / 2 ? s[c] : s[c] - lapLength;
        return (lap[c] - 1) * lapLength + d;
    }

    /** Speed along the track direction. */
    private float alongSpeed(int c) {
        pathPose(s[c], 0.0f, segment[c], pose);
        // Speed times the cosine of the angle to the track.
        return speed[c] * (float) Math.cos(Math.toRadians(heading[c] - pose[2]));
    }

    /** Changes a car's speed along the track. */
    private void addAlong(int c, float dv) {
        // The free car's speed is along its heading, so a change along the track is projected onto
        // it; the other cars move along the path.
        if (c == 0 && active) {
            pathPose(s[0], 0.0f, segment[0], pose);
            speed[0] += dv * (float) Math.cos(Math.toRadians(heading[0] - pose[2]));
        }
        else {
            speed[c] += dv;
        }
    }

    /** Moves a car along the track. */
    private void moveAlong(int c, float d) {
        if (c == 0 && active) {
            int i = segment[0];
            x[0] += d * dirs[2 * i];
            y[0] += d * dirs[2 * i + 1];
            project(0);
        }
        else {
            s[c] = wrapS(s[c] + d);
            placeOnPath(c);
        }
    }

    /** Moves a car across the track (positive to the left). */
    private void moveAcross(int c, float d) {
        if (c == 0 && active) {
            int i = segment[0];
            // (-dy, dx) is the left normal, as in project.
            x[0] -= d * dirs[2 * i + 1];
            y[0] += d * dirs[2 * i];
            project(0);
        }
        else {
            lateral[c] += d;
            // The target lane moves with the push so the rival does not steer straight back into
            // the other car.
            targetLane[c] = clampLane(targetLane[c] + d);
            placeOnPath(c);
        }
    }

    /** Turns the front wheels by the held keys, or centres them. */
    private void updateWheel(boolean left, boolean right, float dt) {
        // After the finish the wheels snap to centre.
        if (!active) {
            wheelAngle = 0;
        }
        else if (left && !right) {
            // Both keys together count as none and centre the wheel.
            wheelAngle = clampWheel(wheelAngle - STEER_RATE * dt);
        }
        else if (right && !left) {
            wheelAngle = clampWheel(wheelAngle + STEER_RATE * dt);
        }
        else if (wheelAngle > 0) {
            // Centring stops at 0 without passing it.
            wheelAngle = Math.max(0.0f, wheelAngle - CENTRE_RATE * dt);
        }
        else {
            wheelAngle = Math.min(0.0f, wheelAngle + CENTRE_RATE * dt);
        }
    }

    /** Engine speed from the gear and road speed; revs in neutral with the throttle. */
    private void updateRpm(float dt) {
        int gear = getGear();
        float v = Math.abs(speed[0]);
        float target;
        if (gear == 0) {
            // Reverse revs run from 0.15 at rest to 0.85 at REVERSE_TOP.
            target = 0.15f + 0.7f * v / REVERSE_TOP;
        }
        else if (gear == 1) {
            target = throttle ? 0.85f : 0.12f;
        }
        else {
            int g = gear - 2;
            float low = g == 0 ? 0 : GEAR_TOPS[g - 1] * topSpeed;
            float high = GEAR_TOPS[g] * topSpeed;
            // Each gear sweeps from 0.15 (first gear) or 0.3 up to 1.0. With top speed 5, third
            // gear covers 1.5 to 2.25, and 1.875 reads 0.65.
            target = (g == 0 ? 0.15f : 0.3f) + 0.7f * (v - low) / (high - low);
        }
        if (target > 1) {
            target = 1;
        }
        if (!engineRunning) {
            target = 0;
        }
        // The needle closes 8 times the gap per second: a 0.04 s frame closes 32%, and frames of
        // 0.125 s or more jump to the target.
        rpm += (target - rpm) * Math.min(1.0f, 8 * dt);
    }

    /** Finds the segment, distance and lateral offset of a free car near its last segment. */
    private void project(int c) {
        float best = Float.MAX_VALUE;
        int from = segment[c];
        // Only the two segments either side of the last one are tried, so one step must not carry
        // a car further than that.
        for (int k = -2; k <= 2; k++) {
            int i = (from + k + n) % n;
            float px = x[c] - points[2 * i];
            float py = y[c] - points[2 * i + 1];
            float len = segLength(i);
            float t = px * dirs[2 * i] + py * dirs[2 * i + 1];
            // Clamped to the segment ends; ties keep the earlier segment.
            t = t < 0 ? 0 : t > len ? len : t;
            float ex = px - t * dirs[2 * i];
            float ey = py - t * dirs[2 * i + 1];
            float d = ex * ex + ey * ey;
            if (d < best) {
                best = d;
                segment[c] = i;
                s[c] = wrapS(dist[i] + t);
                float cross = dirs[2 * i] * py - dirs[2 * i + 1] * px;
                // Positive when the car lies on the segment's left side.
                lateral[c] = cross >= 0 ? (float) Math.sqrt(d) : -(float) Math.sqrt(d);
            }
        }
    }

    /** Point at distance s along the track and lateral offset: x, y, heading. */
    private void pathPose(float at, float lane, int hint, float[] out) {
        at = wrapS(at);
        int i = findSegmentFrom(at, hint);
        int j = (i + 1) % n;
        float len = segLength(i);
        float t = (at - dist[i]) / len;
        // Interpolating the tangents turns the heading smoothly through each point while the
        // position stays on the straight segment.
        float tx = tangents[2 * i] * (1 - t) + tangents[2 * j] * t;
        float ty = tangents[2 * i + 1] * (1 - t) + tangents[2 * j + 1] * t;
        float tl = (float) Math.sqrt(tx * tx + ty * ty);
        tx /= tl;
        ty /= tl;
        // The lateral offset follows the interpolated left normal.
        out[0] = points[2 * i] + t * len * dirs[2 * i] - lane * ty;
        out[1] = points[2 * i + 1] + t * len * dirs[2 * i + 1] + lane * tx;
        out[2] = wrapHeading((float) Math.toDegrees(Math.atan2(ty, tx)));
    }

    /** Sets a car's position and heading from its distance and lateral offset. */
    private void placeOnPath(int c) {
        segment[c] = findSegmentFrom(s[c], segment[c]);
        pathPose(s[c], lateral[c], segment[c], pose);
        x[c] = pose[0];
        y[c] = pose[1];
        heading[c] = pose[2];
    }

    private int findSegment(float at) {
        int i = 0;
        // Linear scan from point 0; at must be below the lap length.
        while (i < n - 1 && dist[i + 1] <= at) {
            i++;
        }
        return i;
    }

    /** Segment holding distance at (0..lap), searched forward and back from a nearby segment. */
    private int findSegmentFrom(float at, int i) {
        // at must lie from 0 up to the lap length, excluded, and i must be a segment index; only
        // then does the walk stop inside the table.
        while (at < dist[i] || at >= dist[i + 1]) {
            i = at < dist[i] ? i - 1 : i + 1;
        }
        return i;
    }

    private float segLength(int i) {
        return dist[i + 1] - dist[i];
    }

    private void placeNodes() {
        for (int c = 0; c < carIndex; c++) {
            placeNode(c);
        }
    }

    private void placeNode(int c) {
        Node body = carsGroup.getChild(c);
        body.setTranslation(x[c], y[c], 0.0f);
        // Heading in degrees about z, the unit M3G orientation takes.
        body.setOrientation(heading[c], 0.0f, 0.0f, 1.0f);
    }

    private float clampWheel(float angle) {
        return angle > MAX_WHEEL ? MAX_WHEEL : angle < -MAX_WHEEL ? -MAX_WHEEL : angle;
    }

    private float clampLane(float lane) {
        return lane > laneMax ? laneMax : lane < -laneMax ? -laneMax : lane;
    }

    private float wrapS(float at) {
        while (at >= lapLength) {
            at -= lapLength;
        }
        while (at < 0) {
            at += lapLength;
        }
        return at;
    }

    /** A distance along the track folded into -lap/2..lap/2. */
    private float wrapDistance(float d) {
        // On a lap of 100, b at 97 and a at 2 give 95, folded to -5: b is just behind a across the
        // line.
        if (d > lapLength / 2) {
            return d - lapLength;
        }
        if (d < -lapLength / 2) {
            return d + lapLength;
        }
        return d;
    }

    private static float wrapAngle(float a) {
        // The result lies above -180 and up to 180.
        while (a > 180) {
            a -= 360;
        }
        while (a <= -180) {
            a += 360;
        }
        return a;
    }

    private static float wrapHeading(float a) {
        // The result lies from 0 up to 360, excluded.
        while (a >= 360) {
            a -= 360;
        }
        while (a < 0) {
            a += 360;
        }
        return a;
    }
}
