import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots the game once per test JVM in MicroEmulator's headless mode and works its keys and
 * touch screen through App's canvas.
 */
final class Phone {
    static App app;

    interface Condition {
        boolean holds();
    }

    static App boot() throws Exception {
        if (app == null) {
            Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "176", "208", "App"});
            waitFor(new Condition() {
                public boolean holds() {
                    return MIDletBridge.getCurrentMIDlet() instanceof App && ((App) MIDletBridge.getCurrentMIDlet()).canvas != null;
                }
            }, 20000);
            app = (App) MIDletBridge.getCurrentMIDlet();
        }
        return app;
    }

    /** Boots and waits until the intro is over and the main menu shows. */
    static App menu() throws Exception {
        boot();
        waitFor(new Condition() {
            public boolean holds() {
                return app.ready && GameState.screenId == 0 && app.gameState.visible;
            }
        }, 20000);
        frames(3);
        return app;
    }

    static void key(int code) {
        app.canvas.keyPressed(code);
        app.canvas.keyReleased(code);
    }

    static void keys(int... codes) {
        for (int i = 0; i < codes.length; i++) {
            key(codes[i]);
        }
    }

    static void tap(int x, int y) {
        app.canvas.pointerPressed(x, y);
        app.canvas.pointerReleased(x, y);
    }

    /** Lets the game's loop paint about n frames. */
    static void frames(int n) throws InterruptedException {
        Thread.sleep(n * 45L);
    }

    static void waitFor(Condition c, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
