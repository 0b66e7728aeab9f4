/**
 * A millisecond clock that can be paused, resumed and set.
 */
public final class FrameTimer {
    /** False while paused. */
    public boolean running = true;
    private long base = System.currentTimeMillis();
    private long pausedAt;

    /** Milliseconds since the last reset, not counting pauses. */
    public int now() {
        // The int cast wraps once 2^31 ms, about 24.8 days, have elapsed.
        return (int) ((running ? System.currentTimeMillis() : pausedAt) - base);
    }

    public void setTime(int time) {
        base = (running ? System.currentTimeMillis() : pausedAt) - time;
    }

    public void pause() {
        if (running) {
            pausedAt = System.currentTimeMillis();
            running = false;
        }
    }

    public void resume() {
        if (!running) {
            // Shifting base by the pause length keeps paused time out of now().
            base += System.currentTimeMillis() - pausedAt;
            running = true;
        }
    }

    public void reset() {
        running = true;
        setTime(0);
    }

    /** Moves the clock on by the given time. */
    public void advance(int time) {
        base -= time;
    }

    /** Stops the clock at zero. */
    public void clear() {
        // Pausing first makes setTime count from pausedAt, so now() stays at zero.
        pause();
        setTime(0);
    }

    public int elapsed() {
        return now();
    }
}
