/*
 * Shows a championship round's title and the player's place in it over a panel. It hands control
 * back to the scene it was given when any key is pressed or a tap is released.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The end of a championship round: the player's place in it. Any key or tap goes back.
 */
public final class StageResultScene implements Scene {
    /**
     * String indexes for the title, one per championship numbered 1 to 3, so championship 2 picks
     * strings[83].
     */
    private static final int[] titles = {82, 83, 150};
    private final App app;
    private final int championship;
    private final int place;
    private final Scene previous;

    public StageResultScene(App app, int championship, int place, Scene previous) {
        this.app = app;
        this.championship = championship;
        this.place = place;
        this.previous = previous;
    }

    public void reset() {
    }

    public void render(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, App.screenWidth, App.screenHeight);
        app.drawPanel(8, 30, App.screenWidth - 16, App.screenHeight - 60);
        app.drawTitle(App.strings[titles[championship - 1]], 40, UpgradeMenu.titleFont, 0xFFFFFF);
        // A place of 0 or less shows "-" after the label instead of a number.
        app.drawText(App.strings[115] + (place > 0 ? "" + place : "-"), App.screenWidth / 2, App.screenHeight / 2, 4, 8);
    }

    public void keyPressed(int keyCode) {
        app.setScene(previous);
    }

    public void keyReleased(int keyCode) {
    }

    public void onPointerPressed(int x, int y) {
    }

    public void onPointerDragged(int x, int y) {
    }

    public void onPointerReleased(int x, int y) {
        // A tap acts on release, not on press.
        app.setScene(previous);
    }
}
