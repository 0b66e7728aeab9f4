/*
 * Builds a RaceScene over several frames, running one step per render call after the progress bar
 * is painted, then hands App the race once its cars are in. prepare must run before the scene is
 * shown, because it rewinds step and drops any half-built race. Steps 0 to 2 create, set up and
 * start the race, and every later call loads cars.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Builds the race that app.raceConfig describes, one step a frame, and shows the progress.
 */
public final class LoadingScene implements Scene {
    private final App app;
    private RaceScene race;
    private int step;

    public LoadingScene(App app) {
        this.app = app;
    }

    /** Starts a new load; the menu is dropped, the race makes a new one when it ends. */
    public void prepare() {
        step = 0;
        race = null;
        app.gameState = null;
    }

    public void reset() {
    }

    public void render(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, App.screenWidth, App.screenHeight);
        app.drawText(App.strings[22], App.screenWidth / 2, App.screenHeight / 2 - 20, 4, 5);
        g.setColor(0x7F6200);
        g.drawRect(20, App.screenHeight / 2, App.screenWidth - 41, 8);
        // The fill is step ninths of the inner width: with screenWidth 240 and step 3 it is 200 *
        // 3 / 9 = 66 pixels.
        g.fillRect(20, App.screenHeight / 2, (App.screenWidth - 40) * step / 9, 8);
        switch (step) {
        case 0:
            race = new RaceScene(app);
            race.gameMode = app.raceConfig.gameMode;
            race.trackSlot = app.raceConfig.trackSlot;
            // The lap count is read from the race only after gameMode and trackSlot have been
            // copied into it.
            race.lapCount = race.getLapCount();
            break;
        case 1:
            race.initScene();
            break;
        case 2:
            race.startRace();
            break;
        default:
            // True means cars remain, so step keeps counting up. On false the race takes over, and
            // return skips the increment.
            if (!race.loadCars()) {
                app.setScene(race);
                return;
            }
        }
        step++;
    }

    public void keyPressed(int keyCode) {
    }

    public void keyReleased(int keyCode) {
    }

    public void onPointerPressed(int x, int y) {
    }

    public void onPointerDragged(int x, int y) {
    }

    public void onPointerReleased(int x, int y) {
    }
}
