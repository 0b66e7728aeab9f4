import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.World;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: keeps the profile, the strings and the 3D world, runs the frame loop on a full
 * screen canvas and draws the shared parts of the screens.
 */
public class App extends MIDlet {
    /**
     * Defaults only; startApp replaces both with the canvas size once the canvas is in full screen
     * mode.
     */
    public static int screenWidth = 176;
    public static int screenHeight = 208;
    public static int viewportX;
    public static int viewportY;
    public static int viewportWidth;
    public static int viewportHeight;
    public static World world;
    public static Graphics3D graphics3d;
    public static Profile save = new Profile();
    public static String[] strings;
    public static Image flagImage;
    public static Image topPanel;
    public static Image logo;
    /** The version shown in About. */
    public static String version = "1.0";
    /** True while the menu track is in slot 0 (SoundManager keeps it). */
    public static boolean soundEnabled;
    /** The rivals' driving table: car i's pace factor (car 0 when it drives itself after the finish). */
    public static final float[] aiSettings = {
        0.9f, 0.95f, 0.97f, 0.99f, 1.01f, 1.03f
    };
    private static App instance;
    /**
     * Set once by the playback probe in startApp; while false, playSound plays nothing.
     */
    static boolean devicePlays;

    public boolean ready;
    public boolean paused;
    public BitmapFont font;
    /**
     * Slots 0-19 start as RaceScene.keyCodes; startApp then overwrites slots 1-5 with this
     * device's codes for left, right, up, down and fire.
     */
    public int[] keyMap = new int[20];
    /** Commands of the left (-6) and right (-7) soft keys; see setSoftKeys. */
    public int leftSoftKey;
    public int rightSoftKey;
    public RaceConfig raceConfig = new RaceConfig();
    public Scene currentScene;
    public GameState gameState;
    public LoadingScene loadingScene;
    public GameScreen canvas;
    private int offsetX;
    private int offsetY;

    /** Soft key command captions, by command. */
    private static final int[] commandTexts = {-1, 7, 8, 9, 7, -1, 11, 17};
    /**
     * Indexed by style minus 5, so only styles 5-9 are valid; any other style throws
     * ArrayIndexOutOfBoundsException in drawText.
     */
    private static final int[] styleColors = {0xFFFFFF, 0xFFC600, 0x808080, 0xFFC600, 0xFF3030};

    /** What the menu hands to the race. */
    public static final class RaceConfig {
        public int gameMode;
        public int trackSlot;
    }

    protected void startApp() {
        // The host calls startApp again after pauseApp. An existing canvas means setup is done, so
        // only the race clock restarts.
        if (canvas != null) {
            resume();
            return;
        }
        instance = this;
        strings = loadStrings("/text/strings.txt");
        loadProfile();
        try {
            // Opening and closing a player for the menu track tests whether the device can play
            // MIDI at all. Any exception leaves effects silent for the whole session.
            Manager.createPlayer(getClass().getResourceAsStream("/sounds/menu.mid"), "audio/midi").close();
            devicePlays = true;
        } catch (Exception e) {
            devicePlays = false;
        }
        // A null path gives a font that draws and measures with the device font, so no image is
        // needed this early.
        font = new BitmapFont(null, 0);
        canvas = new GameScreen();
        // Read after the constructor has switched to full screen mode, so the soft key area is
        // included.
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        for (int i = 0; i < 20; i++) {
            keyMap[i] = RaceScene.keyCodes[i];
        }
        int[] actions = {Canvas.LEFT, Canvas.RIGHT, Canvas.UP, Canvas.DOWN, Canvas.FIRE};
        // Game action codes differ between devices, so the mapped codes replace the defaults in
        // slots 1-5 in this order.
        for (int i = 0; i < actions.length; i++) {
            keyMap[i + 1] = canvas.getKeyCode(actions[i]);
        }
        world = new World();
        graphics3d = Graphics3D.getInstance();
        gameState = new GameState(this);
        // The scene is set before the canvas is shown and its thread starts, so render and the key
        // handlers never see a null currentScene.
        setScene(gameState);
        Display.getDisplay(this).setCurrent(canvas);
        new Thread(canvas).start();
    }

    protected void pauseApp() {
        pause();
    }

    protected void destroyApp(boolean unconditional) {
        // Ends the frame loop after its current frame; the world and the record store are left as
        // they are.
        canvas.running = false;
    }

    /** Pauses a race (opening its menu) and the menu track. */
    public synchronized void pause() {
        // Synchronized on the App like the frame loop and the input handlers, so a race is never
        // paused half way through a frame.
        if (currentScene instanceof RaceScene) {
            ((RaceScene) currentScene).pauseRace();
        }
        GameState.pauseMusic();
    }

    /** A paused race starts its clock again; its menu stays open. */
    public synchronized void resume() {
        if (currentScene instanceof RaceScene) {
            currentScene.reset();
        }
    }

    public static void quit() {
        // destroyApp runs first so the frame loop stops before the host is told the MIDlet is
        // gone.
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    public static void clearCache() {
        System.gc();
    }

    public static void releaseWorld() {
        if (world != null) {
            world.setActiveCamera(null);
        }
    }

    /** Makes the scene current and resets it. */
    public void setScene(Scene scene) {
        currentScene = scene;
        // Every switch resets the scene, also when switching back to one shown before.
        scene.reset();
    }

    private static String[] loadStrings(String path) {
        Vector lines = new Vector();
        try {
            InputStream in = App.class.getResourceAsStream(path);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int b;
            // A missing resource leaves in null; the NullPointerException lands in the catch and
            // the table comes back empty.
            while ((b = in.read()) != -1) {
                bytes.write(b);
            }
            in.close();
            // Decoding the whole file at once keeps multi-byte UTF-8 characters intact.
            String text = new String(bytes.toByteArray(), "UTF-8");
            int start = 0;
            // "<=" adds a last line after a final newline, so string i is line i of the file
            // counted from 0: "a\nb\n" gives "a", "b" and "". A carriage return before a newline
            // stays at the end of its string.
            while (start <= text.length()) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                lines.addElement(unescape(text.substring(start, end)));
                start = end + 1;
            }
        } catch (Exception e) {
            Log.error("strings", e);
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Turns the two characters backslash and n into a line break. */
    private static String unescape(String line) {
        int i;
        // Each pass replaces the first backslash-n pair, so one line may hold several breaks.
        while ((i = line.indexOf("\\n")) >= 0) {
            line = line.substring(0, i) + "\n" + line.substring(i + 2);
        }
        return line;
    }

    // ---- profile ----

    private void loadProfile() {
        try {
            RecordStore rs = RecordStore.openRecordStore("profile", true);
            // The profile lives in record 1 alone; an empty store leaves the Profile defaults in
            // place.
            if (rs.getNumRecords() > 0) {
                save.read(new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))));
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            Log.error("load profile", e);
        }
    }

    public void saveProfile() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            save.write(new DataOutputStream(bytes));
            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("profile", true);
            // The first save adds the record, which a new store numbers 1; every later save
            // overwrites record 1.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            Log.error("save profile", e);
        }
    }

    /** Clears the progress; the name and the settings stay. */
    public void resetProfile() {
        // Difficulty and the three upgrade levels are not copied, so they return to the Profile
        // defaults.
        Profile fresh = new Profile();
        fresh.nameEntered = save.nameEntered;
        fresh.playerNameChars = save.playerNameChars;
        fresh.musicLevel = save.musicLevel;
        fresh.selectedTune = save.selectedTune;
        fresh.sfxEnabled = save.sfxEnabled;
        fresh.musicEnabled = save.musicEnabled;
        fresh.hintsEnabled = save.hintsEnabled;
        save = fresh;
        saveProfile();
    }

    public void setSoundLevel(int level) {
        save.musicLevel = level;
        saveProfile();
    }

    public void setSfx(boolean on) {
        save.sfxEnabled = on;
        saveProfile();
    }

    /** Music on or off: off ends the menu track, on lets the menu start it again. */
    public void setMusic(boolean on) {
        save.musicEnabled = on;
        saveProfile();
        // Only the menu track in slot 0 is stopped; effects in other slots play on.
        if (!on && SoundManager.get(0) != null) {
            SoundManager.get(0).stop();
        }
    }

    public void setDifficulty(int difficulty) {
        save.difficulty = difficulty;
        saveProfile();
    }

    public void setMenuTune(int tune) {
        save.selectedTune = tune;
        saveProfile();
    }

    public void setHints(boolean on) {
        save.hintsEnabled = on;
        saveProfile();
    }

    public void upgradeA(int level) {
        save.upgradeLevelA = level;
        saveProfile();
    }

    public void upgradeB(int level) {
        save.upgradeLevelB = level;
        saveProfile();
    }

    public void upgradeC(int level) {
        save.upgradeLevelC = level;
        saveProfile();
    }

    /** Plays a short effect while sound and effects are on. */
    public void playSound(int slot, int id) {
        // Effects also stay silent at music level 0. Slot plus 1 keeps them out of slot 0, which
        // holds the menu track. Id 3 plays "/sounds/fx3.mid".
        if (devicePlays && save.sfxEnabled && save.musicLevel > 0) {
            SoundManager.create().play("/sounds/fx" + id + ".mid", false, slot + 1);
        }
    }

    /** A race is shown or its lights go out: a short buzz. */
    public void onStart() {
        Display.getDisplay(this).vibrate(100);
    }

    public void setCamera(Camera camera) {
        graphics3d.setCamera(camera, null);
    }

    // ---- text ----

    /** The rest after the break goes to out[0]; returns the break position, or -1 at the end. */
    public static int wrapText(BitmapFont font, String text, int width, String[] out) {
        if (text == null || text.length() == 0) {
            return -1;
        }
        int newline = text.indexOf('\n');
        int end = newline < 0 ? text.length() : newline;
        int breakAt = end;
        // Shortens the line to the last space before the break, or by one character when there is
        // none, until it fits the width. A space at index 0 does not count as a break.
        while (font.measure(text.substring(0, breakAt)) > width) {
            int space = text.lastIndexOf(' ', breakAt - 1);
            breakAt = space > 0 ? space : breakAt - 1;
        }
        // The character at the break is not part of the rest. "ab cd" where only "ab" fits returns
        // 2 with "cd" in out[0], and "ab\ncd" returns 2 with "cd". When the whole text fits,
        // out[0] is empty and the length is returned.
        int rest = breakAt < text.length() && (breakAt < end || breakAt == newline) ? breakAt + 1 : breakAt;
        out[0] = text.substring(rest);
        return breakAt;
    }

    /** Milliseconds as m:ss.cc. */
    public static String formatTime(int ms) {
        // 83456 ms gives "1:23.45": hundredths are cut rather than rounded, and minutes are not
        // padded.
        int s = ms / 1000 % 60;
        int c = ms % 1000 / 10;
        return ms / 60000 + ":" + (s < 10 ? "0" : "") + s + "." + (c < 10 ? "0" : "") + c;
    }

    public static void setTextFont(Font font, String text) {
        Log.graphics.setFont(font);
    }

    public void drawText(String text, int x, int y, int anchor) {
        drawText(text, x, y, anchor, 5);
    }

    /** Anchors: 1 left, 2 or 8 right, 4 centred; styles 5 normal, 6 selected, 7 disabled, 8 highlight, 9 warning. */
    public void drawText(String text, int x, int y, int anchor, int style) {
        drawString(text, x, y, anchor, Fonts.font, styleColors[style - 5]);
    }

    private void drawString(String text, int x, int y, int anchor, Font f, int color) {
        Graphics g = Log.graphics;
        g.setFont(f);
        g.setColor(color);
        // Centre (bit 4) wins over the right bits (2 or 8). Any other anchor draws left aligned,
        // and y is always the top.
        int a = (anchor & 4) != 0 ? Graphics.HCENTER : (anchor & 10) != 0 ? Graphics.RIGHT : Graphics.LEFT;
        g.drawString(text, x, y, Graphics.TOP | a);
    }

    /** Text in the given colour on a bar of the style's colour. */
    public void drawColoredText(String text, int x, int y, int anchor, int style, int color) {
        drawTextColoredOffset(text, x, y, anchor, style, color, 14, 0);
    }

    public void drawTextColored(String text, int x, int y, int anchor, int style, int color, int height) {
        drawTextColoredOffset(text, x, y, anchor, style, color, height, 0);
    }

    /** The bar starts offset pixels left of the text. */
    public void drawTextColoredOffset(String text, int x, int y, int anchor, int style, int color, int height, int offset) {
        // The bar is 4 pixels wider than the text; with anchor 1 it starts 2 pixels left of it.
        // Its colour is fixed, and color only sets the text.
        int w = Fonts.font.stringWidth(text) + 4;
        int left = (anchor & 4) != 0 ? x - w / 2 : (anchor & 10) != 0 ? x - w : x;
        Graphics g = Log.graphics;
        g.setColor(0x7F6200);
        g.fillRect(left - 2 + offset, y, w, height);
        // Centres the text in the bar: height 14 and a 10 pixel font put it 2 pixels down.
        drawString(text, x, y + (height - Fonts.font.getHeight()) / 2, anchor, Fonts.font, color);
    }

    public void drawTitle(String text, int y, Font f, int color) {
        drawString(text, screenWidth / 2, y, 4, f, color);
    }

    // ---- images ----

    public void drawImage(Image img, int x, int y) {
        if (img != null) {
            Log.graphics.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Cell (col, row) of a sheet of cellW by cellH cells. */
    public void drawTile(int x, int y, Image img, int cellW, int col, int cellH, int row) {
        drawTileOffset(x, y, img, cellW, col, cellH, row, 0, 0);
    }

    public void drawTileOffset(int x, int y, Image img, int cellW, int col, int cellH, int row, int offX, int offY) {
        if (img != null) {
            // drawRegion needs the whole cell inside the image, or it throws
            // IllegalArgumentException.
            Log.graphics.drawRegion(img, col * cellW + offX, row * cellH + offY, cellW, cellH, 0, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Cell index of a strip of cellW wide cells. */
    public void drawCell(int x, int y, Image img, int cellW, int index) {
        if (img != null) {
            // The whole image height is one row of cells.
            drawTile(x, y, img, cellW, index, img.getHeight(), 0);
        }
    }

    /** The value in at least digits cells from x; short numbers are zero padded or right aligned. */
    public void drawNumber(int x, int y, Image img, int cellW, int value, int digits, boolean pad) {
        // The sign is dropped. Value 7 with 3 digits draws "007" with pad, and two empty cells
        // then "7" without it. 1234 with 3 digits takes four cells.
        String s = String.valueOf(value < 0 ? -value : value);
        int cells = s.length() < digits ? digits : s.length();
        for (int i = 0; i < cells; i++) {
            int k = i - (cells - s.length());
            if (k >= 0) {
                // The strip holds the digits 0-9 in order, one cell each.
                drawCell(x + i * cellW, y, img, cellW, s.charAt(k) - '0');
            } else if (pad) {
                drawCell(x + i * cellW, y, img, cellW, 0);
            }
        }
    }

    // ---- frames and panels ----

    public void fillRect(int x, int y, int w, int color) {
        Log.graphics.setColor(color);
        // One text line high plus 2 pixels.
        Log.graphics.fillRect(x, y, w, font.lineHeight + 2);
    }

    /** A gold double frame. */
    public void drawPanel(int x, int y, int w, int h) {
        Graphics g = Log.graphics;
        g.setColor(0x7F6200);
        // drawRect covers its width plus one pixel, so w - 1 makes the outer frame exactly w by h.
        // The inner frame sits 1 pixel inside it.
        g.drawRect(x, y, w - 1, h - 1);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    /** Arrows either side of a box, lit while pressed. */
    public void drawArrows(int x, int y, int w, int h, boolean left, boolean right) {
        Graphics g = Log.graphics;
        int cy = y + h / 2;
        g.setColor(left ? 0xFFFF00 : 0x7F6200);
        g.fillTriangle(x + 2, cy, x + 7, cy - 5, x + 7, cy + 5);
        g.setColor(right ? 0xFFFF00 : 0x7F6200);
        g.fillTriangle(x + w - 3, cy, x + w - 8, cy - 5, x + w - 8, cy + 5);
    }

    /** A vertical bar with arrows; pos and size are percentages of the whole. */
    public void drawScrollBar(int x, int y, int h, int pos, int size, boolean up, boolean down) {
        Graphics g = Log.graphics;
        g.setColor(0x303030);
        g.fillRect(x + 2, y, 6, h);
        g.setColor(0xFFC600);
        // The thumb starts pos percent down and is size percent long, capped at h: h 100, pos 25
        // and size 50 fill y+25 to y+75. pos itself is not clamped.
        g.fillRect(x + 2, y + h * pos / 100, 6, h * size / 100 > h ? h : h * size / 100);
        g.setColor(up ? 0xFFFF00 : 0x7F6200);
        // The arrows sit outside the bar, 2 to 8 pixels above and below it.
        g.fillTriangle(x + 5, y - 8, x, y - 2, x + 10, y - 2);
        g.setColor(down ? 0xFFFF00 : 0x7F6200);
        g.fillTriangle(x + 5, y + h + 8, x, y + h + 2, x + 10, y + h + 2);
    }

    /** The select and back captions on the bottom line of a dialog, gap pixels above the screen's bottom. */
    public void drawMenuBorder(int style, int x, int gap) {
        // The captions of commands 1 and 2, at x from the left and from the right edge, one text
        // line above the gap.
        int y = screenHeight - gap - font.lineHeight;
        drawText(strings[commandTexts[1]], x, y, 1, style);
        drawText(strings[commandTexts[2]], screenWidth - x, y, 2, style);
    }

    /** Key -6 runs command a, key -7 command b; their captions go on the bottom line. */
    public void setSoftKeys(int a, int b) {
        leftSoftKey = a;
        rightSoftKey = b;
        int y = screenHeight - offsetY - font.lineHeight;
        // A caption of -1 draws nothing, but the command is still stored; a command outside 0-7
        // throws.
        if (commandTexts[a] >= 0) {
            drawText(strings[commandTexts[a]], offsetX, y, 1, 5);
        }
        if (commandTexts[b] >= 0) {
            drawText(strings[commandTexts[b]], screenWidth - offsetX, y, 2, 5);
        }
    }

    /** Insets of the soft key captions from the screen's sides and bottom. */
    public void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    /** The track's horizon behind the 3D view, scrolled with the car's heading. */
    public void drawHorizon(float height) {
        Image img = RaceScene.trackBackground;
        // The horizon belongs to a race only.
        if (img == null || !(currentScene instanceof RaceScene)) {
            return;
        }
        RaceScene race = (RaceScene) currentScene;
        int w = img.getWidth();
        // One full turn of heading scrolls one image width: with w 240, heading 90 shifts the
        // image 60 pixels left. Starting the tiles one width early covers the left edge.
        int x = viewportX - (int) (race.carsAI.getHeading(0) * w / 360.0f) % w;
        // height is in twentieths of the viewport height and sets the image's bottom edge: 10 puts
        // it at mid viewport.
        int y = viewportY + (int) (viewportHeight * height / 20.0f) - img.getHeight();
        for (int i = x - w; i < viewportX + viewportWidth; i += w) {
            Log.graphics.drawImage(img, i, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Asks the host to show the frame; the loop waits for it once it has let go of the lock that input needs. */
    public void flush() {
        canvas.repaint();
    }

    public void waitFrame(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /** The full screen canvas: its thread paints the current scene about 25 times a second. */
    public final class GameScreen extends GameCanvas implements Runnable {
        public boolean running = true;

        GameScreen() {
            // false keeps keyPressed and keyReleased coming for the game keys.
            super(false);
            setFullScreenMode(true);
        }

        public void run() {
            while (running) {
                long start = System.currentTimeMillis();
                // render and the input handlers share the App lock, so input never lands half way
                // through a frame. flushGraphics runs after the lock is released.
                synchronized (App.this) {
                    try {
                        Graphics g = getGraphics();
                        Log.graphics = g;
                        currentScene.render(g);
                    } catch (RuntimeException e) {
                        Log.error("frame", e);
                    }
                }
                flushGraphics();
                // 40 ms a frame gives 25 frames a second. The sleep never drops below 5 ms, so
                // input handlers get the lock: a 30 ms frame sleeps 10 ms, a 38 ms frame sleeps 5
                // ms.
                long left = 40 - (System.currentTimeMillis() - start);
                waitFrame(left > 5 ? (int) left : 5);
            }
        }

        protected void keyPressed(int keyCode) {
            synchronized (App.this) {
                currentScene.keyPressed(keyCode);
            }
        }

        protected void keyReleased(int keyCode) {
            synchronized (App.this) {
                currentScene.keyReleased(keyCode);
            }
        }

        protected void pointerPressed(int x, int y) {
            synchronized (App.this) {
                currentScene.onPointerPressed(x, y);
            }
        }

        protected void pointerDragged(int x, int y) {
            synchronized (App.this) {
                currentScene.onPointerDragged(x, y);
            }
        }

        protected void pointerReleased(int x, int y) {
            synchronized (App.this) {
                currentScene.onPointerReleased(x, y);
            }
        }

        protected void hideNotify() {
            // Leaving the screen pauses a race and the music; coming back restarts only the race
            // clock. Both take the App lock themselves.
            pause();
        }

        protected void showNotify() {
            resume();
        }
    }
}
