import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots the game once per test JVM in MicroEmulator's headless mode and works its keys and
 * touch screen the way the host does: through its display access, from its event thread.
 */
final class Phone {
    /**
     * Shared by every test class in the JVM. The game is booted once and never restarted between
     * tests.
     */
    static App app;

    interface Condition {
        boolean holds();
    }

    static App boot() throws Exception {
        // This only runs while app is null, so later tests reuse the running game with whatever
        // state earlier tests left.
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
        // Replaces the saved profile on each call, so points and records from earlier tests don't
        // carry over.
        App.save = new Profile();
        App.save.nameEntered = true;
        App.save.hintsEnabled = false;
        return App.save;
    }

    /** Opens a menu screen as its parent screen would, with a row selected. */
    static void show(int screen, int row) throws InterruptedException {
        // Locked on app so the screen change is not made in the middle of code that also holds
        // that lock.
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

    static DisplayAccess host() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Waits until the host's event thread has handed the game all that was sent before. */
    static void acted() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // callSerially queues behind the events already sent, so the latch only opens once they
        // have been handled.
        host().getDisplay().callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        if (!done.await(10, TimeUnit.SECONDS)) {
            // The host's event thread is stuck on the game or died in it, and the test thread
            // would wait on the game for good: the test JVM ends here, and surefire fails the run
            // with this class as the crashed test.
            Runtime.getRuntime().halt(1);
        }
    }

    static void press(int code) throws InterruptedException {
        host().keyPressed(code);
        acted();
    }

    static void release(int code) throws InterruptedException {
        host().keyReleased(code);
        acted();
    }

    static void key(int code) throws InterruptedException {
        press(code);
        release(code);
    }

    static void keys(int... codes) throws InterruptedException {
        for (int i = 0; i < codes.length; i++) {
            key(codes[i]);
        }
    }

    static void tap(int x, int y) throws InterruptedException {
        host().pointerPressed(x, y);
        // Press and release go out together, and one wait covers both.
        host().pointerReleased(x, y);
        acted();
    }

    /** Lets the game's loop paint about n frames. */
    static void frames(int n) throws InterruptedException {
        // Each frame counts as 45 ms, so frames(3) sleeps 135 ms.
        Thread.sleep(n * 45L);
    }

    static void waitFor(Condition c, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // Polls every 20 ms. A timeout throws AssertionError, which fails the calling test.
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
