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

    /** Boots and waits until the intro is over and a menu shows. */
    static App menu() throws Exception {
        boot();
        waitFor(new Condition() {
            public boolean holds() {
                return app.ready && app.currentScene instanceof GameState;
            }
        }, 20000);
        frames(3);
        return app;
    }

    /** A new profile with a name, that shows no controls help before a race. */
    static Profile named() {
        App.save = new Profile();
        App.save.nameEntered = true;
        App.save.hintsEnabled = false;
        return App.save;
    }

    /** Opens a menu screen as its parent screen would, with a row selected. */
    static void show(int screen, int row) throws InterruptedException {
        synchronized (app) {
            app.gameState.setScreen(screen, row);
        }
        frames(2);
    }

    /** Waits for the race that the menu started to be shown. */
    static RaceScene race() throws InterruptedException {
        waitFor(new Condition() {
            public boolean holds() {
                return app.currentScene instanceof RaceScene;
            }
        }, 20000);
        return (RaceScene) app.currentScene;
    }

    /** Waits until the race has been left for the menu. */
    static void backInMenu() throws InterruptedException {
        waitFor(new Condition() {
            public boolean holds() {
                return app.currentScene instanceof GameState;
            }
        }, 10000);
        frames(2);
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
