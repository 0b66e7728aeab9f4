/*
 * Runs the racing game's front-end menu as a state machine keyed by the static screenId. setScreen
 * and switchScreen load a titled list of rows for list screens, enterScreen opens an info panel
 * overlay (overlayActive), and decrement returns to each screen's parent. On every frame, render
 * keeps the menu music going, repeats held keys and plays either the timed 3D intro or the settled
 * menu scene through renderMenu. It then lets UpgradeMenu draw the list and draws any overlay with
 * drawInfoPanel. Key and pointer input goes to name entry on screen 25, to overlay paging and
 * scrolling, or to UpgradeMenu's list handling, and openSelected acts on the chosen row. loadRace
 * and openStageResult drop the 3D references before handing over to another scene, and progress,
 * settings and the player name live in App.save.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.World;

/**
 * Fields such as selected, visible, title, listTop, listWidth, listHeight, rowStartX, titleFont,
 * pageUp, pageDown, scrollUp, scrollDown and lastInputTime are used here but declared in
 * UpgradeMenu.
 */
public final class GameState extends UpgradeMenu {
    /**
     * These nine static strings feed the body of info screen 38 in drawInfoPanel. A player name
     * left null drops its line, and the ranking block is added only when at least one of the three
     * names is set.
     */
    public static String authorName;
    public static String licenseeName;
    public static String versionString;
    public static String topPlayerName;
    public static String secondPlayerName;
    public static String thirdPlayerName;
    public static String topPlayerScore;
    public static String secondPlayerScore;
    public static String thirdPlayerScore;
    /**
     * Costs are indexed by the level being bought, so index 0 is never read: the current level
     * plus one is in 1..5 because every read is guarded by level < 5. Example: at level 2 the next
     * step costs upgradeCostsRow1[3] = 3500.
     */
    public static final int[] upgradeCostsRow1 = {0, 500, 1500, 3500, 7500, 15000};
    public static final int[] upgradeCostsRow2 = {0, 500, 1500, 3500, 7500, 15000};
    public static final int[] upgradeCostsRow3 = {0, 500, 1500, 3500, 7500, 15000};
    /**
     * When set, leaving info screen 24 opens the stage result scene instead of returning to screen
     * 3. It is cleared here in the constructor and by openStageResult.
     */
    public boolean roundFinished;
    /** Row height of the upgrade gauges. */
    public int gaugeSpacing;
    /**
     * The world comes from /menu/intro.m3g in reset. The cameras and groups below are switched on
     * and off by the renderMenu states, and loadRace, clearSceneRefs and openStageResult all null
     * them.
     */
    public World world;
    public Camera introCamera;
    public Camera trackCamera;
    public Camera orbitCamera;
    public Camera chaseCamera;
    public Camera sideCamera;
    public Camera wideCamera;
    public Camera zoomCamera;
    public Camera angledCamera;
    public Camera overheadCamera;
    /**
     * These panel images are static, so they outlive a GameState. render draws nothing while
     * topPanelImage is null, and the constructor reloads any that were nulled.
     */
    public static Image bottomPanelImage;
    public static Image topPanelImage;
    public static Image skyPanelImage;
    public static Image flagImage;
    public Group trackGroup;
    public Group skyGroup;
    public Group roadGroup;
    public Group crowdGroup;
    public Group podiumGroup;
    public Group pitGroup;
    public Group gridGroup;
    public Group flagGroup;
    public Group trophyGroup;
    public Group nightGroupA;
    public Group nightGroupB;
    public Group nightGroupC;
    /** Current screen/menu ID driving the menu state machine. */
    public static int screenId = 0;
    /**
     * The flag node is hidden in intro state 8, and when leaving state 3 after the intro has
     * ended.
     */
    public Node flagNode;
    /** Timer driving the intro animation. */
    public static FrameTimer fader = new FrameTimer();
    /** Last scene state, used to detect transitions. */
    public int lastSceneState;
    /** Scroll offset of the wrapped text panel. */
    public int scrollOffset;
    /** True while an info panel is displayed above the menu. */
    public boolean overlayActive;
    /** Animation frame of the flag sprite. */
    public int spriteFrame;
    /** Start time of the 3D animation. */
    public int animStart;
    /**
     * Holds the row to restore after a detour. Examples are the main menu row before quit or name
     * entry, the screen 2 row before panel 26, and the screen 12 row across the confirm screens 13
     * to 15.
     */
    public int savedSelection;
    /**
     * Step counter for stepTransition: 0 and 1 are the two pending steps, and -1 means the
     * transition is over.
     */
    public int transitionStep;
    /**
     * While true, going back from screen 2 leads to screen 17 rather than the main menu. render
     * sets it on screen 3 and clears it on screen 0.
     */
    public static boolean fromChampionship;
    /** Whether the next entered letter is upper case. */
    public boolean nameCaseUpper;
    /**
     * Set while the up or down key or an on-screen arrow is held. render then calls handleKey
     * again on a timer, based on lastKeyTime.
     */
    public boolean upHeld;
    public boolean downHeld;
    /** Timestamp of the last scroll or name entry input. */
    public long lastKeyTime;
    /** The player name being edited on screen 25. */
    public static char[] playerInitials = new char[6];
    /** Which character of the player name is being edited. */
    public int initialIndex;
    /**
     * Each array lists the row entries handed to loadRows for one screen, and its length is the
     * row count. openSelected and decrement address rows by position in these arrays.
     */
    public static final int[] mainMenuItems;
    public static final int[] quitMenuItems;
    public static final int[] tuneMenuItems;
    public static final int[] volumeMenuItems;
    public static final int[] soundMenuItems;
    public static final int[] musicMenuItems;
    public static final int[] difficultyMenuItems;
    public static final int[] helpMenuItems;
    public static final int[] challengeMenuItems;
    public static final int[] championshipMenuItems;
    public static final int[] upgradeMenuItems;
    public static final int[] confirmMenuItems;
    public static final int[] eraseMenuItems;
    public static final int[] seasonMenuItems;
    public static final int[] sfxMenuItems;
    public static final int[] optionsMenuItems;
    public static final int[] trackMenuItems;
    /**
     * Set by every letter, blank or case key on screen 25. render steps the cursor forward after
     * 1.5 s of quiet only while it is set, then clears it.
     */
    public static boolean letterChanged;
    /** Set when the wrapped text has to be counted again. */
    private boolean recountLines = false;
    /**
     * Copied from Log.isMuted() on every updateMusic call; while true, the menu track is neither
     * started nor adjusted.
     */
    public static boolean musicDisabled;
    /** Number of wrapped lines of the current text. */
    public int lineCount = 0;
    /** Number of lines drawn in the current frame. */
    public int drawnLineCount = 0;
    /**
     * Recomputed from the screen height on every drawInfoPanel call. The value here is only the
     * starting value.
     */
    public int linesPerPage = 10;
    /** True when the logo has reached its final position. */
    private boolean logoInPlace = false;
    /** Previous up key state (for the scroll bar arrows). */
    private boolean prevUpHeld = false;
    /** Previous down key state (for the scroll bar arrows). */
    private boolean prevDownHeld = false;

    static {
        // The main menu has seven rows, matched by the openSelected() cases 0 to 6.
        mainMenuItems = new int[]{35, 36, 37, 38, 13, 10, 15};
        // The order within each array is the row order, so the indices used by openSelected, reset
        // and decrement must change with it.
        quitMenuItems = new int[]{32, 31};
        tuneMenuItems = new int[]{56, 57, 58};
        volumeMenuItems = new int[]{19, 49, 50, 51};
        soundMenuItems = new int[]{20, 19, 53};
        musicMenuItems = new int[]{20, 19};
        difficultyMenuItems = new int[]{47, 46, 48};
        helpMenuItems = new int[]{39, 77, 14};
        challengeMenuItems = new int[]{42, 43, 44};
        championshipMenuItems = new int[]{12, 41, 45, 40};
        upgradeMenuItems = new int[]{59, 60, 61};
        confirmMenuItems = new int[]{31, 32};
        eraseMenuItems = new int[]{32, 31};
        seasonMenuItems = new int[]{37, 64};
        sfxMenuItems = new int[]{20, 19};
        optionsMenuItems = new int[]{16, 55};
        // The 1, 4, 2, 5, 3, 6 order is repeated in openSelected's race slots and in the label
        // choices for screens 23 and 24.
        trackMenuItems = new int[]{1, 4, 2, 5, 3, 6};
        letterChanged = false;
    }

    /** Creates a game state menu initialized to the current screen. */
    public GameState(App app) {
        // The superclass gets the main menu title and the pair 7 and 3. render also passes 7 and 3
        // to setSoftKeys while the intro runs.
        super(app, App.strings[54], 7, 3);
        app.getAppProperty("Friend-Text");
        app.getAppProperty("SiteURL");
        // The main menu rows are loaded before switchScreen below, so a list exists even if
        // screenId names an info screen.
        loadRows(mainMenuItems, count(mainMenuItems));
        rowStartX = 90;
        // The panel images are static and are loaded only when missing. loadRace and
        // clearSceneRefs null them, so they are reloaded here.
        if (skyPanelImage == null) {
            skyPanelImage = ImageLoader.loadImage("/menu/menu_panel_sky.png");
        }
        if (topPanelImage == null) {
            topPanelImage = ImageLoader.loadImage("/menu/menu_panel_top.png");
        }
        if (bottomPanelImage == null) {
            bottomPanelImage = ImageLoader.loadImage("/menu/menu_panel_bottom.png");
        }
        App.clearCache();
        App.clearCache();
        roundFinished = false;
        // screenId is static, so a new GameState reopens whatever screen the previous one last
        // showed. For example, after a race, screen 3 is set by openSelected before loadRace.
        switchScreen(screenId);
        // switchScreen has just made the list visible; it is hidden again here and stays hidden
        // until openSelected or decrement ends the intro.
        visible = false;
        overlayActive = false;
    }

    /**
     * Length of a row array, as passed to loadRows.
     */
    public final int count(int[] items) {
        return items.length;
    }

    /** Current timestamp in milliseconds. */
    public final long now() {
        return System.currentTimeMillis();
    }

    /** Applies the saved music level to the current music track. */
    private void applyMusicVolume() {
        // Maps musicLevel 0, 1, 2, 3 to volumes 0, 30, 70, 100. Any other level keeps the default
        // 0. Nothing is done when there is no track in slot 0 or it is muted.
        SoundInstance s;
        if ((s = SoundManager.get(0)) == null) {
            return;
        }
        if (s.muted) {
            return;
        }
        int vol = 0;
        switch (App.save.musicLevel) {
        case 0: {
            vol = 0;
            break;
        }
        case 1: {
            vol = 30;
            break;
        }
        case 2: {
            vol = 70;
            break;
        }
        case 3: {
            vol = 100;
            break;
        }
        }
        s.setVolume(vol);
    }

    /** Starts the menu music if needed and keeps its volume up to date. */
    public final void updateMusic() {
        // Called from every render. It starts the menu track at most while slot 0 is empty, and
        // then reapplies the volume each frame so that level changes take effect at once.
        musicDisabled = Log.isMuted();
        if (SoundManager.get(0) == null && !musicDisabled && app.ready) {
            // The track loops, and it is placed in sound slot 0, the slot every other method in
            // this class reads.
            SoundManager.create().play("/sounds/menu.mid", true, 0);
            if (SoundManager.get(0) != null && App.soundEnabled) {
                // Level 0 mutes the new track instead of setting volume 0 through
                // applyMusicVolume, which would skip it afterwards because it is muted.
                if (App.save.musicLevel > 0) {
                    applyMusicVolume();
                } else {
                    SoundManager.get(0).mute();
                }
            }
        }
        if (SoundManager.get(0) != null && !musicDisabled && app.ready && App.save.musicLevel != 0 && App.soundEnabled) {
            applyMusicVolume();
        }
    }

    /** Initialize/reset the state: load menu assets, load 3D world. */
    public final void reset() {
        // Rebuilds the current screen: it loads the logo images if needed, preselects the row
        // matching the saved setting and redirects to name entry or difficulty when required. It
        // then loads the intro world if the intro has not run, and clears any key hold. setScreen
        // calls it only after the intro, and enterScreen always calls it.
        Log.clear();
        gaugeSpacing = 17;
        if (App.flagImage == null) {
            App.flagImage = ImageLoader.loadImage("/menu/flagscreen.png");
        }
        if (App.topPanel == null) {
            App.topPanel = ImageLoader.loadImage("/menu/andretti_logo_part1.png");
        }
        if (App.logo == null) {
            App.logo = ImageLoader.loadImage("/menu/andretti_logo_part2.png");
        }
        super.reset();
        switch (screenId) {
        case 3: {
            // Once the championship is over, its locked row 0 is not left selected.
            if (selected == 0 && App.save.championshipOver) {
                selected = 1;
            }
            break;
        }
        case 5: {
            // The saved setting is selected as a row: 0 for on, 1 for off.
            select(App.save.sfxEnabled ? 0 : 1);
            break;
        }
        case 7: {
            // Screen 7 row 0 stands for music on at any level above 0, and row 1 for off.
            select(App.save.musicLevel > 0 ? 0 : 1);
            break;
        }
        case 8: {
            // Screen 8 has four rows, one per musicLevel 0 to 3, so the level is the row index.
            select(App.save.musicLevel);
            break;
        }
        case 9: {
            select(App.save.musicEnabled ? 0 : 1);
            break;
        }
        case 10: {
            // A difficulty of -1 means no choice has been made yet, so row 1 is used.
            if (App.save.difficulty >= 0) {
                select(App.save.difficulty);
            } else {
                select(1);
            }
            break;
        }
        case 11: {
            select(App.save.selectedTune);
            break;
        }
        case 24: {
            // Info screen 24 opens on page 1, the current championship standings.
            selected = 1;
            break;
        }
        case 27: {
            select(App.save.hintsEnabled ? 0 : 1);
            break;
        }
        }
        lastSceneState = -1;
        // name entry comes first while no name has been entered
        if (!App.save.nameEntered) {
            // Screens 4, 3 and 2 are the ones main menu rows 0, 1 and 2 open. Entering one without
            // a saved name detours to screen 25, and the confirm key there continues to the same
            // screen through savedSelection.
            switch (screenId) {
            case 2:
            case 3:
            case 4: {
                // copy saved name into the edit buffer
                int nl = playerInitials.length;
                if (App.save.playerNameChars.length < nl) {
                    nl = App.save.playerNameChars.length;
                }
                for (int ik = 0; ik < nl; ik++) {
                    playerInitials[ik] = App.save.playerNameChars[ik];
                }
                for (int ik = nl; ik < 6; ik++) {
                    playerInitials[ik] = ' ';
                }
                initialIndex = 0;
                nameCaseUpper = true;
                fromChampionship = true;
                // This recursion ends because enterScreen calls reset with screenId 25, which
                // matches none of the cases above.
                enterScreen(25);
                break;
            }
            }
        } else if (screenId == 3 && App.save.difficulty == -1) {
            // A championship cannot start without a difficulty, so screen 3 gives way to the
            // difficulty list. Its confirm then opens screen 17.
            switchScreen(10);
        }
        // The world is loaded only while the intro is still to be played. transitionStep 0 lets
        // render run stepTransition before the first renderMenu frame.
        if (world == null && !app.ready) {
            transitionStep = 0;
            world = (World) ImageLoader.loadModel("/menu/intro.m3g");
            if (flagImage == null) {
                flagImage = ImageLoader.loadImage("/menu/flag.png");
            }
        }
        upHeld = false;
        downHeld = false;
        scrollDown = false;
        scrollUp = false;
        // Restarts the timer whose elapsed() value drives the intro timeline and the world
        // animation in renderMenu.
        fader.reset();
    }

    public final void pauseIntroAndMusic() {
        // Stops the intro timer as well as the music.
        fader.clear();
        pauseMusic();
    }

    /** Pause the current music track. */
    public static final void pauseMusic() {
        // Only the track in slot 0 is paused; nothing happens when there is none.
        SoundInstance s;
        if ((s = SoundManager.get(0)) != null) {
            s.pause();
        }
    }

    /**
     * Per-frame entry point. The order matters: music and key repeat run first, row states are
     * refreshed before the list is drawn, the 3D scene is drawn under the list, and the overlay
     * panel is drawn last, over both.
     */
    public final void render(Graphics g) {
        if (topPanelImage == null) {
            return;
        }
        updateMusic();
        long curMs = now();
        // Hold-to-repeat for up and down. The first repeat fires 500 ms after the press, or 100 ms
        // with an info panel open. The assignment below then backdates lastKeyTime so that
        // later repeats come every 250 ms (50 ms): curMs + 250 - 500 = curMs - 250.
        if ((upHeld || downHeld) && curMs - lastKeyTime > (overlayActive ? 100 : 500)) {
            handleKey(upHeld ? -1 : -2);
            lastKeyTime = curMs + (overlayActive ? 50 : 250) - (overlayActive ? 100 : 500);
        }
        // update dynamic menu item state based on save progress
        switch (screenId) {
        case 0: {
            // fromChampionship is cleared on the main menu and set while the stage screen is shown.
            // decrement on screen 2 uses it to return to screen 17.
            fromChampionship = false;
            break;
        }
        case 3: {
            // Row 0 of the championship menu gets state 2 once the championship is over, matching
            // reset, which moves the selection off that row.
            setRowState(App.save.championshipOver ? 2 : 0, 0);
            fromChampionship = true;
            break;
        }
        case 4: {
            // Row 0 stays in state 0, and every row past the saved stage gets state 2. Example:
            // with currentStage 2, rows 1 and 2 get 0 and rows 3 to 5 get 2.
            for (int i3 = 1; i3 < count(trackMenuItems); i3++) {
                setRowState(i3 > App.save.currentStage ? 2 : 0, i3);
            }
            break;
        }
        }
        // During the intro, the frames in which stepTransition still has steps left skip
        // renderMenu entirely.
        if (!this.app.ready && transitionStep != -1) {
            stepTransition();
        } else {
            renderMenu(g);
        }
        // Soft key commands: 7 and 3 during the intro; 1 and 3 on the main menu; 1 and 2 on other
        // list screens. Overlays set their own below, except name entry, which drawInfoPanel
        // handles.
        if (!this.app.ready) {
            this.app.setSoftKeys(7, 3);
        } else if (visible) {
            if (screenId == 0) {
                this.app.setSoftKeys(1, 3);
            } else {
                this.app.setSoftKeys(1, 2);
            }
        } else if (overlayActive) {
            switch (screenId) {
            case 25: {
                // advance to the next character after a pause in typing
                if (now() - lastKeyTime > 1500L && initialIndex < 5 && letterChanged) {
                    initialIndex++;
                    // Only the first character defaults to upper case, so the automatic move from
                    // position 0 to 1 switches to lower case.
                    if (initialIndex == 1) {
                        nameCaseUpper = false;
                    }
                    letterChanged = false;
                }
                break;
            }
            case 26:
                this.app.setSoftKeys(6, 2);
                break;
            default:
                this.app.setSoftKeys(0, 2);
                break;
            }
        }
        switch (screenId) {
        case 0: case 1: case 2: case 3: case 4: case 5: case 6:
        case 7: case 8: case 9: case 10: case 11: case 13: case 14: case 15:
        case 16: case 17: case 18: case 19: case 20: case 21: case 22: case 38:
            // List screens share UpgradeMenu's drawing with 17-pixel row spacing.
            gaugeSpacing = 17;
            super.render(g);
            break;
        case 12: {
            // upgrade menu: custom gauge rows
            gaugeSpacing = 17;
            // The left soft key gets command 0 when the selected upgrade is at level 5 or its next
            // level costs more than App.save.points. Example: level A 2 and 3000 points on row 0
            // compares against upgradeCostsRow1[3] = 3500, so it gets 0.
            if ((App.save.upgradeLevelA >= 5 && selected == 0) ||
                (App.save.upgradeLevelB >= 5 && selected == 1) ||
                (App.save.upgradeLevelC >= 5 && selected == 2)) {
                this.app.setSoftKeys(0, 2);
            } else if (App.save.upgradeLevelA < 5 && App.save.points < upgradeCostsRow1[App.save.upgradeLevelA + 1] && selected == 0) {
                this.app.setSoftKeys(0, 2);
            } else if (App.save.upgradeLevelB < 5 && App.save.points < upgradeCostsRow2[App.save.upgradeLevelB + 1] && selected == 1) {
                this.app.setSoftKeys(0, 2);
            } else if (App.save.upgradeLevelC < 5 && App.save.points < upgradeCostsRow3[App.save.upgradeLevelC + 1] && selected == 2) {
                this.app.setSoftKeys(0, 2);
            } else {
                this.app.setSoftKeys(1, 2);
            }
            super.render(g);
            gaugeSpacing = 17;
            // True for 250 ms and false for the next 250 ms, so the selected gauge flashes twice
            // per second.
            boolean blink = (now() / 250L & 1L) == 0L;
            // Gauge n of 1 to 3 sits at listTop + 17 * n + 3, one row below each list row. It
            // shows the next level and its price, and the price is 0 once level 5 is reached.
            drawGauge(g, 49, listTop + gaugeSpacing + 3, App.save.upgradeLevelA + 1, App.save.upgradeLevelA < 5 ? upgradeCostsRow1[App.save.upgradeLevelA + 1] : 0, blink && selected == 0, selected == 0);
            drawGauge(g, 49, listTop + gaugeSpacing * 2 + 3, App.save.upgradeLevelB + 1, App.save.upgradeLevelB < 5 ? upgradeCostsRow1[App.save.upgradeLevelB + 1] : 0, blink && selected == 1, selected == 1);
            drawGauge(g, 49, listTop + gaugeSpacing * 3 + 3, App.save.upgradeLevelC + 1, App.save.upgradeLevelC < 5 ? upgradeCostsRow3[App.save.upgradeLevelC + 1] : 0, blink && selected == 2, selected == 2);
            // points display
            int boxX = listWidth - 80;
            int boxY = listTop + listHeight - 18;
            this.app.fillRect(boxX, boxY, 80, 0x7F6200);
            this.app.drawText("$" + App.save.points, boxX + 80 - 16, boxY + 2, 18);
            break;
        }
        case 23:
        case 24:
        case 25:
        case 26: {
            // Info screens use 11-pixel spacing while the list behind them is drawn.
            gaugeSpacing = 11;
            super.render(g);
            break;
        }
        }
        if (overlayActive) {
            // The panel goes on after super.render so that it covers the list and the 3D scene.
            drawInfoPanel(g);
        }
        this.app.flush();
    }

    /** Enter the selected feature screen. */
    public final void openSelected() {
        // The first confirm during the intro only ends the intro and shows the list; no row is
        // acted upon.
        if (!this.app.ready) {
            this.app.ready = true;
            visible = true;
            return;
        }
        switch (screenId) {
        case 0: {
            // Main menu rows are ignored until renderMenu has brought the logo to y 2.
            // savedSelection keeps the row for quit and name entry.
            if (logoInPlace) {
                savedSelection = selected;
                switch (selected) {
                case 0: {
                    switchScreen(4);
                    break;
                }
                case 1: {
                    switchScreen(3);
                    break;
                }
                case 2: {
                    switchScreen(2);
                    break;
                }
                case 3: {
                    enterScreen(23);
                    // Screen 23 reads selected as its page index, so it starts at page 0.
                    selected = 0;
                    break;
                }
                case 4: {
                    switchScreen(6);
                    break;
                }
                case 5: {
                    switchScreen(1);
                    break;
                }
                case 6: {
                    enterScreen(18);
                    break;
                }
                }
                return;
            }
            break;
        }
        case 1: {
            switch (selected) {
            case 0: {
                enterScreen(20);
                break;
            }
            case 1: {
                enterScreen(21);
                break;
            }
            case 2: {
                enterScreen(19);
                break;
            }
            }
            return;
        }
        case 2: {
            savedSelection = selected;
            // The challenge row index becomes the game mode, and confirming panel 26 later loads
            // race slot 1, 2 or 3 for rows 0, 1 and 2.
            app.raceConfig.gameMode = selected;
            enterScreen(26);
            return;
        }
        case 3: {
            app.raceConfig.gameMode = 3;
            switch (selected) {
            case 0: {
                // currentStage -1 means no championship is running, so screen 17 is offered to
                // start one. Otherwise the saved stage's race is loaded through
                // RaceScene.slotLayout.
                if (App.save.currentStage == -1) {
                    switchScreen(17);
                    break;
                }
                // Setting screen 3 first keeps the static screenId at 3, so the menu reopens here
                // after the race.
                switchScreen(3);
                loadRace(RaceScene.slotLayout[App.save.currentStage]);
                break;
            }
            case 1: {
                switchScreen(12);
                break;
            }
            case 2: {
                enterScreen(24);
                break;
            }
            case 3: {
                switchScreen(16);
                break;
            }
            }
            return;
        }
        case 4: {
            app.raceConfig.gameMode = 4;
            switch (selected) {
            // Each row's slot is its trackMenuItems entry plus 3. For example, row 1 holds item 4
            // and loads slot 7, and row 2 holds item 2 and loads slot 5.
            case 0: {
                loadRace(4);
                break;
            }
            case 1: {
                loadRace(7);
                break;
            }
            case 2: {
                loadRace(5);
                break;
            }
            case 3: {
                loadRace(8);
                break;
            }
            case 4: {
                loadRace(6);
                break;
            }
            case 5: {
                loadRace(9);
                break;
            }
            }
            return;
        }
        case 5: {
            // Row 0 turns sound effects on and row 1 off; the same mapping holds for the music and
            // hints screens below.
            app.setSfx(selected == 0);
            decrement();
            return;
        }
        case 6: {
            switch (selected) {
            case 0: {
                switchScreen(7);
                break;
            }
            case 1: {
                switchScreen(11);
                break;
            }
            }
            return;
        }
        case 7: {
            switch (selected) {
            case 0: {
                // Row 0 sets full volume (level 3) and row 1 sets level 0; row 2 opens the finer
                // screen 9.
                setMusicLevel(3);
                decrement();
                break;
            }
            case 1: {
                setMusicLevel(0);
                decrement();
                break;
            }
            case 2: {
                switchScreen(9);
                break;
            }
            }
            return;
        }
        case 8: {
            // The row index is the level itself, 0 to 3, as preselected by reset.
            setMusicLevel(selected);
            decrement();
            return;
        }
        case 9: {
            app.setMusic(selected == 0);
            decrement();
            return;
        }
        case 10: {
            app.setDifficulty(selected);
            // After a difficulty is chosen, screen 17 offers to start the championship.
            switchScreen(17);
            return;
        }
        case 11: {
            app.setMenuTune(selected);
            decrement();
            return;
        }
        case 12: {
            // upgrade submenu: open confirmation dialog if affordable
            savedSelection = selected;
            switch (selected) {
            case 0: {
                // A confirm screen opens only when the row is below level 5 and affordable, which
                // is the same test render uses to enable the left soft key.
                if (App.save.upgradeLevelA < 5 && App.save.points >= upgradeCostsRow1[App.save.upgradeLevelA + 1]) {
                    switchScreen(13);
                }
                break;
            }
            case 1: {
                if (App.save.upgradeLevelB < 5 && App.save.points >= upgradeCostsRow2[App.save.upgradeLevelB + 1]) {
                    switchScreen(14);
                }
                break;
            }
            case 2: {
                if (App.save.upgradeLevelC < 5 && App.save.points >= upgradeCostsRow3[App.save.upgradeLevelC + 1]) {
                    switchScreen(15);
                }
                break;
            }
            }
            return;
        }
        case 13: {
            // Row 0 accepts: the price of the next level is taken from the points before that
            // level is granted. decrement then returns to screen 12 at row 0, so the row is
            // restored from savedSelection.
            if (selected == 0) {
                App.save.points -= upgradeCostsRow1[App.save.upgradeLevelA + 1];
                app.upgradeA(App.save.upgradeLevelA + 1);
            }
            decrement();
            selected = savedSelection;
            return;
        }
        case 14: {
            if (selected == 0) {
                App.save.points -= upgradeCostsRow2[App.save.upgradeLevelB + 1];
                app.upgradeB(App.save.upgradeLevelB + 1);
            }
            decrement();
            selected = savedSelection;
            return;
        }
        case 15: {
            if (selected == 0) {
                App.save.points -= upgradeCostsRow3[App.save.upgradeLevelC + 1];
                app.upgradeC(App.save.upgradeLevelC + 1);
            }
            decrement();
            selected = savedSelection;
            return;
        }
        case 16: {
            savedSelection = selected;
            // Row 1 erases the profile. The five settings are copied out before resetProfile and
            // written back after it, so only progress and name are lost.
            if (selected == 1) {
                // keep the settings across the profile reset
                int saveMusic = App.save.musicLevel;
                int saveTune = App.save.selectedTune;
                boolean saveSfx = App.save.sfxEnabled;
                boolean saveMusicOn = App.save.musicEnabled;
                boolean saveHints = App.save.hintsEnabled;
                app.resetProfile();
                App.save.musicLevel = saveMusic;
                App.save.selectedTune = saveTune;
                App.save.sfxEnabled = saveSfx;
                App.save.musicEnabled = saveMusicOn;
                App.save.hintsEnabled = saveHints;
                // Reads six characters from the fresh profile's name array into the edit buffer.
                for (int i2 = 0; i2 < 6; i2++) {
                    playerInitials[i2] = App.save.playerNameChars[i2];
                }
                initialIndex = 0;
                enterScreen(3);
                return;
            }
            decrement();
            break;
        }
        case 17: {
            switch (selected) {
            case 0: {
                switchScreen(2);
                break;
            }
            case 1: {
                // The stage is set to 0 and saved before the first race is loaded, so leaving
                // mid-race resumes at stage 0 rather than at -1.
                app.raceConfig.gameMode = 3;
                switchScreen(3);
                // The stage is saved before loadRace switches to the loading scene.
                App.save.currentStage = 0;
                app.saveProfile();
                loadRace(RaceScene.slotLayout[0]);
                break;
            }
            }
            return;
        }
        case 22: {
            switch (selected) {
            case 0: {
                decrement();
                break;
            }
            case 1: {
                App.quit();
                break;
            }
            }
            return;
        }
        case 27: {
            app.setHints(selected == 0);
            decrement();
            return;
        }
        }
    }

    public final void increment() {
        // Writes the current level back through setMusicLevel, which also saves the profile and
        // reapplies the volume, before the row is acted on.
        setMusicLevel(App.save.musicLevel);
        openSelected();
    }

    /** Set music volume level and apply it to the current track. */
    public final void setMusicLevel(int level) {
        // Saves the profile at once. Levels 0 to 3 map to volumes 0, 30, 70 and 100, and level 0
        // mutes the slot 0 track instead of setting a volume.
        App.save.musicLevel = level;
        app.saveProfile();
        if (App.soundEnabled) {
            int volume = 0;
            switch (App.save.musicLevel) {
            case 0:
                volume = 0;
                break;
            case 1:
                volume = 30;
                break;
            case 2:
                volume = 70;
                break;
            case 3:
                volume = 100;
                break;
            }
            if (App.save.musicLevel > 0) {
                SoundManager.get(0).setVolume(volume);
                return;
            }
            SoundManager.get(0).mute();
        }
    }

    /** Frees the menu scene and switches to the loading scene for the given race. */
    public final void loadRace(int slot) {
        // Frees everything the menu holds before a race. It sets the track slot, stops the music,
        // nulls the 3D and panel references, prepares the LoadingScene (created once and reused),
        // clears currentScene, makes the loading scene current and requests a garbage collection.
        App.clearCache();
        app.raceConfig.trackSlot = slot;
        if (App.soundEnabled && SoundManager.get(0) != null) {
            SoundManager.get(0).stop();
        }
        introCamera = null;
        trackCamera = null;
        orbitCamera = null;
        chaseCamera = null;
        sideCamera = null;
        wideCamera = null;
        zoomCamera = null;
        angledCamera = null;
        overheadCamera = null;
        trackGroup = null;
        skyGroup = null;
        roadGroup = null;
        crowdGroup = null;
        podiumGroup = null;
        pitGroup = null;
        gridGroup = null;
        flagGroup = null;
        trophyGroup = null;
        nightGroupA = null;
        nightGroupB = null;
        nightGroupC = null;
        flagNode = null;
        world = null;
        bottomPanelImage = null;
        topPanelImage = null;
        skyPanelImage = null;
        flagImage = null;
        if (app.loadingScene == null) {
            app.loadingScene = new LoadingScene(app);
        }
        app.loadingScene.prepare();
        app.currentScene = null;
        app.setScene(app.loadingScene);
        System.gc();
        App.clearCache();
        // clearSceneRefs repeats the nulling and also drops the sprites, pixSprite, numSprite and
        // helmet.
        clearSceneRefs();
    }

    public final void switchScreen(int screen) {
        // Opens a list screen with row 0 selected.
        setScreen(screen, 0);
    }

    /**
     * Switch to a new menu screen.
     * @param screen the screen ID
     * @param nodeCount the initially selected row
     */
    public final void setScreen(int screen, int nodeCount) {
        // recountLines makes the next drawInfoPanel count the wrapped lines again. Screens without
        // a case below, such as 18 to 21, 23 to 26 and 38, keep the previous title and rows.
        recountLines = true;
        Log.clear();
        screenId = screen;
        visible = true;
        overlayActive = false;
        selected = nodeCount;
        switch (screen) {
        case 0: {
            title = App.strings[54];
            loadRows(mainMenuItems, count(mainMenuItems));
            break;
        }
        case 1: {
            title = App.strings[10];
            loadRows(helpMenuItems, count(helpMenuItems));
            break;
        }
        case 2: {
            title = App.strings[37];
            loadRows(challengeMenuItems, count(challengeMenuItems));
            break;
        }
        case 3: {
            title = App.strings[36];
            loadRows(championshipMenuItems, count(championshipMenuItems));
            break;
        }
        case 4: {
            title = App.strings[35];
            loadRows(trackMenuItems, count(trackMenuItems));
            break;
        }
        case 5: {
            title = App.strings[107];
            loadRows(sfxMenuItems, count(sfxMenuItems));
            break;
        }
        case 6: {
            title = App.strings[13];
            loadRows(optionsMenuItems, count(optionsMenuItems));
            break;
        }
        case 7: {
            title = App.strings[16];
            loadRows(soundMenuItems, count(soundMenuItems));
            break;
        }
        case 8: {
            title = App.strings[52];
            loadRows(volumeMenuItems, count(volumeMenuItems));
            break;
        }
        case 9: {
            title = App.strings[53];
            loadRows(musicMenuItems, count(musicMenuItems));
            break;
        }
        case 10: {
            title = App.strings[18];
            loadRows(difficultyMenuItems, count(difficultyMenuItems));
            break;
        }
        case 11: {
            title = App.strings[55];
            loadRows(tuneMenuItems, count(tuneMenuItems));
            break;
        }
        case 12: {
            title = App.strings[41];
            loadRows(upgradeMenuItems, count(upgradeMenuItems));
            break;
        }
        case 13: {
            title = App.strings[102];
            loadRows(confirmMenuItems, count(confirmMenuItems));
            break;
        }
        case 14: {
            title = App.strings[103];
            loadRows(confirmMenuItems, count(confirmMenuItems));
            break;
        }
        case 15: {
            title = App.strings[104];
            loadRows(confirmMenuItems, count(confirmMenuItems));
            break;
        }
        case 16: {
            title = App.strings[63];
            loadRows(eraseMenuItems, count(eraseMenuItems));
            break;
        }
        case 17: {
            title = App.strings[36];
            loadRows(seasonMenuItems, count(seasonMenuItems));
            break;
        }
        case 22: {
            title = App.strings[81];
            loadRows(quitMenuItems, count(quitMenuItems));
            break;
        }
        }
        // reset runs only once the intro is over, so during the intro the saved-setting
        // preselection and the name-entry redirect are skipped.
        if (this.app.ready) {
            reset();
        }
    }

    /**
     * Enter an info panel screen.
     * @param screen the screen ID
     */
    public final void enterScreen(int screen) {
        // Unlike setScreen, this keeps the title, the rows and selected, hides the list and starts
        // the text at its top.
        screenId = screen;
        scrollOffset = 0;
        overlayActive = true;
        visible = false;
        reset();
    }

    /** Go back from the current screen. */
    public final void decrement() {
        Log.clear();
        // Going back during the intro also ends it, just as openSelected does.
        if (!app.ready) {
            app.ready = true;
        }
        // Each screen returns to its parent with the row that opens it preselected. For example,
        // screen 1 returns to main menu row 5, the row openSelected() uses to open it.
        switch (screenId) {
        case 0: {
            // Back from the main menu opens quit confirm 22; its back or row 0 returns through
            // savedSelection to the same row.
            savedSelection = selected;
            switchScreen(22);
            return;
        }
        case 1: {
            setScreen(0, 5);
            return;
        }
        case 2: {
            // fromChampionship sends the car screen back to screen 17 instead of the main menu.
            if (fromChampionship) {
                setScreen(17, 0);
                return;
            }
            setScreen(0, 2);
            return;
        }
        case 3: {
            setScreen(0, 1);
            return;
        }
        case 4: {
            setScreen(0, 0);
            return;
        }
        case 6: {
            setScreen(0, 4);
            return;
        }
        case 7: {
            setScreen(6, 0);
            return;
        }
        case 8: {
            setScreen(7, 0);
            return;
        }
        case 9: {
            setScreen(7, 1);
            return;
        }
        case 10: {
            setScreen(0, 1);
            return;
        }
        case 11: {
            setScreen(6, 1);
            return;
        }
        case 12: {
            setScreen(3, 1);
            return;
        }
        case 13: {
            // Back from a confirm screen lands on row 0 of screen 12. openSelected restores the
            // row itself after an accept.
            switchScreen(12);
            return;
        }
        case 14: {
            switchScreen(12);
            return;
        }
        case 15: {
            switchScreen(12);
            return;
        }
        case 16: {
            setScreen(3, 3);
            return;
        }
        case 17: {
            setScreen(3, 0);
            return;
        }
        case 18: {
            setScreen(0, 6);
            return;
        }
        case 19: {
            setScreen(1, 2);
            return;
        }
        case 20: {
            setScreen(1, 0);
            return;
        }
        case 21: {
            setScreen(1, 1);
            return;
        }
        case 22: {
            setScreen(0, savedSelection);
            return;
        }
        case 23: {
            setScreen(0, 3);
            return;
        }
        case 24: {
            // When roundFinished is set, the stage result scene opens instead.
            if (roundFinished) {
                openStageResult();
                return;
            }
            setScreen(3, 2);
            return;
        }
        case 25: {
            setScreen(0, savedSelection);
            return;
        }
        case 26: {
            setScreen(2, savedSelection);
            break;
        }
        case 38: {
            // Returns to the main menu with selected set to -1.
            setScreen(0, -1);
            return;
        }
        }
    }

    /** Draw the info panel overlay on top of the menu. */
    public final void drawInfoPanel(Graphics g) {
        // Picks the heading string index menuId and the body per screen, then draws the heading,
        // wrapped body text, or one of the tables for screens 23, 24 and 25, and the scroll bar.
        int textId = 0;
        int menuId = 0;
        String descText = "";
        switch (screenId) {
        case 18: {
            menuId = 15;
            // A textId of -1 means the body is descText rather than a string from App.strings;
            // menuId is always the heading string.
            textId = -1;
            descText = App.strings[120] + " " + App.version + "\n" + App.strings[25];
            break;
        }
        case 19: {
            menuId = 14;
            textId = 26;
            break;
        }
        case 20: {
            menuId = 39;
            textId = 27;
            break;
        }
        case 21: {
            menuId = 77;
            textId = 78;
            break;
        }
        case 23: {
            int shopIdx = 0;
            // The page index picks the race label in the trackMenuItems order: page 0 shows label
            // 1, page 1 label 4, page 2 label 2 and so on.
            switch (selected) {
            case 0: {
                shopIdx = 1;
                break;
            }
            case 1: {
                shopIdx = 4;
                break;
            }
            case 2: {
                shopIdx = 2;
                break;
            }
            case 3: {
                shopIdx = 5;
                break;
            }
            case 4: {
                shopIdx = 3;
                break;
            }
            case 5: {
                shopIdx = 6;
                break;
            }
            }
            menuId = shopIdx;
            textId = -1;
            break;
        }
        case 24: {
            int prog = App.save.currentStage - 1;
            int shopIdx = 0;
            // The race within the championship picks its label in the same 1, 4, 2, 5, 3, 6 order
            // as trackMenuItems. With currentStage 0, prog is -1, and -1 % 6 is -1 in Java, so
            // shopIdx stays 0.
            switch (prog % 6) {
            case 0: {
                shopIdx = 1;
                break;
            }
            case 1: {
                shopIdx = 4;
                break;
            }
            case 2: {
                shopIdx = 2;
                break;
            }
            case 3: {
                shopIdx = 5;
                break;
            }
            case 4: {
                shopIdx = 3;
                break;
            }
            case 5: {
                shopIdx = 6;
                break;
            }
            }
            // With no stage run yet, page 1 (standings) has nothing to show, so the draw moves to
            // page 2.
            if (App.save.currentStage < 1 && selected == 1) {
                selected++;
            }
            // Page headings: 0 uses string 85, 1 the current race label, 2 string 37, and 3 to 5
            // strings 82, 83 and 150 for championships 1 to 3.
            switch (selected) {
            case 0: {
                menuId = 85;
                break;
            }
            case 1: {
                switch ((App.save.currentStage - 1) / 6) {
                case 0: {
                    menuId = shopIdx;
                    break;
                }
                case 1: {
                    menuId = shopIdx;
                    break;
                }
                case 2: {
                    menuId = shopIdx;
                    break;
                }
                }
                break;
            }
            case 2: {
                menuId = 37;
                break;
            }
            case 3: {
                menuId = 82;
                break;
            }
            case 4: {
                menuId = 83;
                break;
            }
            case 5: {
                menuId = 150;
                break;
            }
            }
            textId = -1;
            break;
        }
        case 25: {
            menuId = 106;
            textId = -1;
            break;
        }
        case 26: {
            menuId = 101;
            // Each challenge row has its own description, 147 to 149.
            switch (selected) {
            case 0: {
                textId = 147;
                break;
            }
            case 1: {
                textId = 148;
                break;
            }
            case 2: {
                textId = 149;
                break;
            }
            }
            break;
        }
        case 38: {
            menuId = 179;
            textId = -1;
            descText = App.strings[180] + " " + App.strings[181] + " " + authorName + " " + App.strings[182] + " " + licenseeName + "\n" + App.strings[184] + " " + versionString;
            if (topPlayerName == null && secondPlayerName == null && thirdPlayerName == null) {
                break;
            }
            // The ranking block appears only when at least one of the three player names is set,
            // and each line shows name : score.
            descText += "\n" + App.strings[183] + " " + licenseeName + "\n";
            if (topPlayerName != null) {
                descText += "\n" + topPlayerName + " : " + topPlayerScore;
            }
            if (secondPlayerName != null) {
                descText += "\n" + secondPlayerName + " : " + secondPlayerScore;
            }
            if (thirdPlayerName != null) {
                descText += "\n" + thirdPlayerName + " : " + thirdPlayerScore;
            }
            break;
        }
        }
        // A one-element holder: as used below, App.wrapText returns the break index of the next
        // line, or a negative value when no text is left, and leaves the remaining text in
        // wrapped[0].
        String[] wrapped = {textId == -1 ? descText : App.strings[textId]};
        int descWidth = App.screenWidth - 32;
        int itemHeight = 11;
        // The text-only help and about screens, 18 to 21, get 2 extra pixels per line.
        if (screenId == 20 || screenId == 18 || screenId == 19 || screenId == 21) {
            itemHeight += 2;
        }
        int ly = 52;
        // Black strip from y 36 to 52 behind the heading.
        g.setColor(0);
        g.fillRect(0, 36, App.screenWidth, 17);
        boolean mustBeAbove = false;
        // Lines are recounted only on the first draw after setScreen sets recountLines; other
        // frames keep lineCount.
        if (recountLines) {
            mustBeAbove = true;
            lineCount = 0;
        }
        drawnLineCount = 0;
        int indH = itemHeight + 3;
        // Lines per page from the space between the panels. Example: with screenHeight 208 and
        // itemHeight 11, indH is 14 and (208 - 39 - 17 - 16 + 4) / 14 = 10.
        int lh = (App.screenHeight - 39 - 17 - 16 + 4) / indH;
        linesPerPage = lh;
        drawPreview(g, 0, 40, App.screenWidth, App.screenHeight - 39 - 17);
        this.app.drawPanel(0, 39, App.screenWidth, App.screenHeight - 39 - 17);
        App.setTextFont(titleFont, App.strings[menuId]);
        this.app.drawTitle(App.strings[menuId], 34, titleFont, 16777215);
        if (textId > 0 || descText.length() > 0) {
            if (mustBeAbove) {
                // On a recount, lineCount restarts at -1 and gains one per wrapped line, so it
                // ends at one less than the number of lines.
                lineCount = -1;
            }
            drawnLineCount = 0;
            int skip = scrollOffset;
            int lineIndex = 0;
            String remaining = (textId == -1 ? descText : App.strings[textId]);
            wrapped[0] = (textId == -1 ? descText : App.strings[textId]);
            int breakAt;
            while ((breakAt = App.wrapText(app.font, remaining, descWidth, wrapped)) >= 0) {
                if (mustBeAbove) {
                    lineCount++;
                }
                if (lineIndex++ < skip) {
                    remaining = wrapped[0];
                    continue;
                }
                if (lineIndex - skip > lh) {
                    remaining = wrapped[0];
                    continue;
                }
                // A break index of 0 is an empty line; it moves the draw position down without
                // drawing text.
                if (breakAt > 0) {
                    String item = remaining.substring(0, breakAt);
                    this.app.drawText(item, App.screenWidth / 2, ly, 4, 5);
                }
                ly += indH;
                drawnLineCount++;
                remaining = wrapped[0];
            }
            if (mustBeAbove) {
                recountLines = false;
            }
            // Text that fits on a page cannot stay scrolled.
            if (lineCount < linesPerPage) {
                scrollOffset = 0;
            }
        } else if (screenId == 23) {
            // best results list, the player's entry is inserted at its rank
            int skipFirst = 0;
            int card = 1;
            for (int i = 0; i < 6; i++) {
                int matched = 0;
                // The player's best lap is inserted at the first of the five reference times it
                // equals or beats. Example: beating reference 2 gives rows ref 0, ref 1, player,
                // ref 2, ref 3, ref 4. A saved time of 0 means no lap, and it is never inserted.
                if (skipFirst == 0 && App.save.bestLapTimes[selected] != 0 && App.save.bestLapTimes[selected] <= RaceScene.bestTimes[selected][MathUtil.clamp(skipFirst != 0 ? i - 1 : i, RaceScene.bestTimes[selected].length - 1)]) {
                    skipFirst = 1;
                    matched = 1;
                }
                // A lap slower than every reference is appended as the sixth row; with no lap
                // saved, only five rows are drawn.
                if (skipFirst == 0 && i == 5) {
                    if (App.save.bestLapTimes[selected] == 0) {
                        continue;
                    }
                    matched = 1;
                }
                // Reference rows after the player's row read one index back, which is why the
                // labels 90 to 94 are chosen from cardNum and not from i.
                int cardNum = skipFirst != 0 ? i - 1 : i;
                int shopIdx = 0;
                switch (cardNum) {
                case 0: {
                    shopIdx = 90;
                    break;
                }
                case 1: {
                    shopIdx = 91;
                    break;
                }
                case 2: {
                    shopIdx = 92;
                    break;
                }
                case 3: {
                    shopIdx = 93;
                    break;
                }
                case 4: {
                    shopIdx = 94;
                    break;
                }
                }
                String pname = new String(App.save.playerNameChars);
                String line = "" + card++ + ". " + (matched != 0 ? pname : App.strings[shopIdx]);
                // The player's row is drawn with colour 8 and the reference rows with colour 5.
                this.app.drawText(line, 6, ly, 17, matched != 0 ? 8 : 5);
                String score = App.formatTime(matched != 0 ? App.save.bestLapTimes[selected] : RaceScene.bestTimes[selected][skipFirst != 0 ? i - 1 : i]);
                this.app.drawText(score, App.screenWidth - 14, ly, 18, matched != 0 ? 8 : 5);
                ly += itemHeight;
                drawnLineCount++;
            }
            this.app.drawArrows(13, 35, App.screenWidth - 26, App.screenHeight - 39 - 17 + 5 + 4, pageUp, pageDown);
        } else if (screenId == 24) {
            // Any RuntimeException thrown while drawing this page is caught and ignored, so the
            // rest of the page is simply not drawn for that frame.
            try {
                if (selected == 1) {
                    // standings of the current championship
                    int total;
                    // total is the index of the last race run and incr the 1-based championship it
                    // belongs to. Example: currentStage 8 gives total 7 and incr 2, summing
                    // raceResults columns 6 to 11.
                    int incr = (total = App.save.currentStage - 1) / 6 + 1;
                    int[] scores = {0, 0, 0, 0, 0, 0};
                    for (int i = (incr - 1) * 6; i < incr * 6; i++) {
                        // A raceResults[0][i] of 0 marks a race not yet run. Otherwise raceResults[j][i] is a
                        // 1-based index into pointsTable for entry j.
                        if (App.save.raceResults[0][i] != 0) {
                            for (int j = 0; j < 6; j++) {
                                scores[j] += RaceScene.pointsTable[App.save.raceResults[j][i] - 1];
                            }
                        }
                    }
                    int[] ranking = {0, 0, 0, 0, 0, 0};
                    int[] placed = {-1, -1, -1, -1, -1, -1};
                    // Fills the ranking from last place up by repeatedly picking the lowest
                    // unplaced total, so ranking[0] ends with the highest total. Scanning from
                    // index 5 down with a strict < places the higher index lower on ties, so the
                    // player (index 0) wins every tie.
                    for (int k = 5; k >= 0; k--) {
                        int lowestIndex = 0;
                        // The start value has to exceed every total. A total at or above
                        // pointsTable[0] * 7 is never picked, and index 0 is placed in its
                        // stead.
                        int lowestScore = RaceScene.pointsTable[0] * 7;
                        for (int j = 5; j >= 0; j--) {
                            if (scores[j] < lowestScore && placed[j] == -1) {
                                lowestIndex = j;
                                lowestScore = scores[j];
                            }
                        }
                        ranking[k] = lowestIndex;
                        placed[lowestIndex] = k;
                    }
                    for (int i = 0; i < 6; i++) {
                        int carIndex = ranking[i];
                        int scoreTotal = scores[carIndex];
                        // The points shown first are those from the last race only (column total);
                        // the total after the slash covers the whole championship.
                        int scoreCar = RaceScene.pointsTable[App.save.raceResults[carIndex][total] - 1];
                        int shopIdx = 0;
                        // Entry 0 is the player and uses the saved name; entries 1 to 5 take
                        // labels 90 to 94.
                        switch (carIndex) {
                        case 1: {
                            shopIdx = 90;
                            break;
                        }
                        case 2: {
                            shopIdx = 91;
                            break;
                        }
                        case 3: {
                            shopIdx = 92;
                            break;
                        }
                        case 4: {
                            shopIdx = 93;
                            break;
                        }
                        case 5: {
                            shopIdx = 94;
                            break;
                        }
                        }
                        String title3 = "" + (i + 1) + "." + (carIndex == 0 ? new String(App.save.playerNameChars) : App.strings[shopIdx]);
                        this.app.drawText(title3, 6, ly, 1, carIndex == 0 ? 8 : 5);
                        String text007 = App.strings[88] + scoreCar + "/" + scoreTotal;
                        this.app.drawText(text007, App.screenWidth - 68 + 15, ly, 1, carIndex == 0 ? 8 : 5);
                        ly += itemHeight;
                        drawnLineCount++;
                    }
                    // Shows the prize of the last race next to the current money.
                    String txtPoint = App.strings[124] + prizeMoney(total) + "/" + App.save.points;
                    this.app.drawText(txtPoint, App.screenWidth / 2, ly, 4, 8);
                } else {
                    // selected==2: 3 items; otherwise 6 items
                    for (int i = 0; i < (selected == 2 ? 3 : 6); i++) {
                        int index = 0;
                        switch (i) {
                        case 0: {
                            index = (selected == 2 ? 42 : 1);
                            break;
                        }
                        case 1: {
                            index = (selected == 2 ? 43 : 4);
                            break;
                        }
                        case 2: {
                            index = (selected == 2 ? 44 : 2);
                            break;
                        }
                        case 3: {
                            index = 5;
                            break;
                        }
                        case 4: {
                            index = 3;
                            break;
                        }
                        case 5: {
                            index = 6;
                            break;
                        }
                        }
                        int num;
                        int carId = 0;
                        switch (selected) {
                        case 0: {
                            num = App.save.recordBonusesPaid[i];
                            break;
                        }
                        case 2: {
                            num = App.save.challengeRewardsPaid[i];
                            carId = App.save.challengeBestScores[i];
                            break;
                        }
                        default: {
                            // Example: page 4 and row 2 read race column (4 - 3) * 6 + 2 = 8.
                            int gridIdx = (selected - 3) * 6 + i;
                            num = prizeMoney(gridIdx);
                            int carId0;
                            if ((carId0 = App.save.raceResults[0][gridIdx] - 1) < 0) {
                                carId = 0;
                            } else {
                                carId = RaceScene.pointsTable[carId0];
                            }
                            // skip races that have not been run
                            if (carId == 0) {
                                continue;
                            }
                            break;
                        }
                        }
                        if (selected == 2) {
                            String text0 = "" + (i + 1) + ".";
                            this.app.drawText(text0, 10, ly, 1);
                            String text1 = App.strings[87] + num;
                            this.app.drawText(text1, App.screenWidth - 10, ly, 2);
                        } else {
                            this.app.drawText(App.strings[index], 10, ly, 1);
                        }
                        if (selected == 0) {
                            String text1 = App.strings[87] + num;
                            this.app.drawText(text1, App.screenWidth - 10, ly, 2);
                        }
                        if (selected != 0) {
                            String text1;
                            // The third challenge's score is shown as a time through
                            // App.formatTime; the others are shown with string 88 before them.
                            if (selected == 2 && i == 2) {
                                text1 = App.formatTime(carId);
                            } else {
                                text1 = App.strings[88] + " " + carId;
                            }
                            if (selected == 2) {
                                this.app.drawText(text1, 25, ly, 1, 8);
                            } else {
                                this.app.drawText(text1, App.screenWidth - 10, ly, 2);
                            }
                        }
                        ly += itemHeight;
                        drawnLineCount++;
                    }
                }
                int place;
                // Pages 3 to 5 map to championships 1 to 3. getRank returns 0 until the player has
                // scored, so the place line only appears after that.
                if (selected >= 3 && (place = getRank(selected - 2)) > 0) {
                    String groupCount = App.strings[115] + place;
                    this.app.drawText(groupCount, App.screenWidth / 2, App.screenHeight - 17 - 16 - 1, 4);
                }
                int px4 = App.screenWidth - 15;
                int py4 = App.screenHeight - 39 - 17 + 5 + 4;
                this.app.drawArrows(7, 36, px4, py4, pageUp, pageDown);
            } catch (RuntimeException ex) {
            }
        } else if (screenId == 25) {
            int spacing = itemHeight;
            this.app.drawText(App.strings[95], App.screenWidth / 2, 52 + (int) (spacing * 0.4F) - 5, 4);
            long label2 = now();
            char[] name = playerInitials;
            for (int l = 0; l < 6; l++) {
                // The cursor character blinks at the same 250 ms rate as the upgrade gauges.
                boolean blink2 = (label2 / 250L & 1L) == 0L && l == initialIndex;
                // The blink draws '_' on a blank at the cursor; the name keeps its blank.
                // Name characters are 9 pixels apart and centred, with position 0 at screenWidth /
                // 2 - 24.
                this.app.drawText(blink2 && name[l] == ' ' ? "_" : "" + name[l], App.screenWidth / 2 - (3 - l) * 9 + 3, 52 + (int) (spacing * 1.7F) - 5, 20, blink2 ? 8 : 5);
            }
            this.app.setSoftKeys(6, 2);
            this.app.drawText(App.strings[96], App.screenWidth / 2, 52 + spacing * 3 - 5, 20);
            this.app.drawText(App.strings[97], App.screenWidth / 2, 52 + spacing * 4 - 5, 20);
            this.app.drawText(App.strings[155], App.screenWidth / 2, 52 + spacing * 5 - 5, 20);
        }
        if (lineCount != 0) {
            // draw scroll bar if the text does not fit on one page
            int thumbHeight = lh * 100 / lineCount;
            int yOffset = MathUtil.clamp(scrollOffset * 100 / lineCount, 100 - thumbHeight + 1);
            if (thumbHeight < 100) {
                this.app.drawScrollBar(listWidth - 12, listTop + 16, listHeight - 32, yOffset, thumbHeight, prevUpHeld, prevDownHeld);
            }
        }
        // The hold state is saved after drawing, so the scroll bar drawn in the next frame shows
        // this frame's held arrows.
        prevUpHeld = upHeld;
        prevDownHeld = downHeld;
    }

    /** Handle a keypress in the current menu state. */
    public final boolean handleKey(int keyCode) {
        // Name entry gets every key first. Each key refreshes lastKeyTime, which pushes back the
        // automatic cursor advance in render.
        if (screenId == 25) {
            lastKeyTime = now();
            switch (keyCode) {
            // Deletes the character at the cursor, shifts the rest left, pads position 5 with a
            // blank and moves the cursor back. With an all-blank name and the cursor at 0, it
            // leaves the screen instead.
            case -8: {
                boolean empty = true;
                for (int ei = 0; ei < 6; ei++) {
                    if (playerInitials[ei] != '_' && playerInitials[ei] != ' ') {
                        empty = false;
                    }
                }
                if (empty && initialIndex <= 0) {
                    decrement();
                    break;
                }
                for (int ea = initialIndex + 1; ea < 6; ea++) {
                    playerInitials[ea - 1] = playerInitials[ea];
                }
                if (initialIndex > 0) {
                    initialIndex--;
                }
                playerInitials[5] = ' ';
                break;
            }
            case -7:
                decrement();
                break;
            case -6:
            case -5: {
                boolean allEmpty = true;
                for (int aa = 0; aa < 6; aa++) {
                    if (playerInitials[aa] != '_' && playerInitials[aa] != ' ') {
                        allEmpty = false;
                    }
                }
                // A name of only blanks or underscores cannot be confirmed.
                if (allEmpty) {
                    break;
                }
                App.save.nameEntered = true;
                // The save now refers to this same char array, so later edits on screen 25 change
                // App.save.playerNameChars directly.
                App.save.playerNameChars = playerInitials;
                app.saveProfile();
                // savedSelection holds the main menu row that led here, so rows 0 to 2 continue to
                // the screens openSelected() would have opened.
                switch (savedSelection) {
                case 0:
                    switchScreen(4);
                    break;
                case 1:
                    switchScreen(3);
                    break;
                case 2:
                    switchScreen(2);
                    break;
                }
                break;
            }
            case -4:
                // Cursor moves wrap within 0 to 5, and only position 0 switches the letter case to
                // upper.
                if (++initialIndex >= 6) {
                    initialIndex = 0;
                }
                nameCaseUpper = initialIndex == 0;
                break;
            case -3:
                if (--initialIndex < 0) {
                    initialIndex = 5;
                }
                nameCaseUpper = initialIndex == 0;
                break;
            case 35:
                playerInitials[initialIndex] = ' ';
                letterChanged = true;
                break;
            case 42: { // star key: toggle case
                letterChanged = true;
                char ld = playerInitials[initialIndex];
                nameCaseUpper = !nameCaseUpper;
                char changed;
                if (nameCaseUpper) {
                    changed = Character.toUpperCase(ld);
                } else {
                    changed = Character.toLowerCase(ld);
                }
                playerInitials[initialIndex] = changed;
                break;
            }
            // digit keys: multi-tap letter entry
            case '0':
                advanceLetter(App.strings[134]);
                break;
            case '1':
                advanceLetter(App.strings[135]);
                break;
            case '2':
                advanceLetter(App.strings[136]);
                break;
            case '3':
                advanceLetter(App.strings[137]);
                break;
            case '4':
                advanceLetter(App.strings[138]);
                break;
            case '5':
                advanceLetter(App.strings[139]);
                break;
            case '6':
                advanceLetter(App.strings[140]);
                break;
            case '7':
                advanceLetter(App.strings[141]);
                break;
            case '8':
                advanceLetter(App.strings[142]);
                break;
            case '9':
                advanceLetter(App.strings[143]);
                break;
            default:
                break;
            }
        } else if (overlayActive) {
            // Info panel keys: -100 and -7 go back; up and down scroll the text; left and right
            // page screens 23 and 24. Fire, and the left soft key when it has a command, leave the
            // switch to run the action after it, and every key returns true.
            switch (keyCode) {
            case -100:
                decrement();
                return true;
            case -7:
                decrement();
                return true;
            case -6:
                // While the left soft key has command 0 it does nothing here. Otherwise it falls through
                // to the screen action below, like fire (-5, 53).
                if (app.leftSoftKey == 0) {
                    return true;
                }
                break;
            case -5:
            case 53:
                break;
            case -4:
            case 54: {
                if (screenId == 23) {
                    selected = (selected + 1) % 6;
                }
                // prog is the 0-based index of the newest championship reached, or -1 before any
                // stage. Pages above 3 + prog wrap to 0. Example: currentStage 8 gives prog 1, so
                // pages 3 and 4 exist and the step after 4 goes to 0.
                if (screenId == 24) {
                    selected = (selected + 1) % 6;
                    int prog = (App.save.currentStage - 1) / 6;
                    if (App.save.currentStage < 1) {
                        prog = -1;
                    }
                    if (selected - 3 > prog) {
                        selected = 0;
                    }
                    if (App.save.currentStage < 1 && selected == 1) {
                        selected++;
                    }
                }
                pageDown = true;
                lastInputTime = now();
                return true;
            }
            case -3:
            case 52: {
                if (screenId == 23) {
                    // Adding 5 before the modulo keeps the index in 0 to 5, so the check below
                    // never fires.
                    selected = (selected + 6 - 1) % 6;
                    if (selected < 0) {
                        selected = 0;
                    }
                }
                if (screenId == 24) {
                    selected = (selected + 5) % 6;
                    int prog = (App.save.currentStage - 1) / 6;
                    if (App.save.currentStage < 1) {
                        prog = -1;
                    }
                    if (selected - 3 > prog) {
                        // Stepping back from page 0 reaches 5; when that page is beyond the last
                        // one available, (5 - 2 + prog) % 5 gives 3 + prog. Example: prog 1 gives
                        // (5 - 2 + 1) % 5 = 4.
                        selected = (selected - 2 + prog) % 5;
                    }
                    if (App.save.currentStage < 1 && selected == 1) {
                        selected--;
                    }
                }
                pageUp = true;
                lastInputTime = now();
                return true;
            }
            case -2:
            case 56: {
                // Scrolls while the remaining lines plus 3, at 11 pixels each, are taller than
                // screenHeight - 90. Example: with screenHeight 208 and lineCount 20, scrolling
                // stops at scrollOffset 13, because (20 - 13 + 3) * 11 = 110 is not above 118.
                if ((lineCount - scrollOffset + 3) * 11 > App.screenHeight - 41 - 17 - 32) {
                    scrollOffset++;
                }
                scrollDown = true;
                lastInputTime = now();
                return true;
            }
            case -1:
            case 50: {
                if (--scrollOffset < 0) {
                    scrollOffset = 0;
                }
                scrollUp = true;
                lastInputTime = now();
                return true;
            }
            default:
                return true;
            }
            switch (screenId) {
            case 26: {
                // Confirming panel 26 returns to screen 2 at the same row and loads race slot 1, 2
                // or 3. Because switchScreen runs first, the static screenId stays at 2 during the
                // race.
                switchScreen(2);
                selected = savedSelection;
                switch (savedSelection) {
                case 0:
                    loadRace(1);
                    break;
                case 1:
                    loadRace(2);
                    break;
                case 2:
                    loadRace(3);
                    break;
                }
                break;
            }
            default:
                decrement();
                break;
            }
        } else {
            // Visible lists are navigated by UpgradeMenu.
            super.handleKey(keyCode);
        }
        return true;
    }

    /**
     * Advance the intro loading sequence by one step.
     * @return true once the sequence has already finished
     */
    public final boolean stepTransition() {
        // The post-increment picks the case from the value before the call. The first call only
        // moves to step 1; the second sets the camera and advances the fader by 100 before ending
        // the sequence. Further calls return true.
        switch (transitionStep++) {
        case 0: {
            break;
        }
        case 1: {
            if (!this.app.ready) {
                this.app.setCamera(world.getActiveCamera());
            }
            fader.advance(100);
            transitionStep = -1;
            break;
        }
        default: {
            transitionStep = -1;
            return true;
        }
        }
        return false;
    }

    /** Draw the 3D menu scene (intro animation, cameras, panels and logo). */
    public final void renderMenu(Graphics g) {
        // Chooses a scene state, sets up viewports, cameras, visible groups and black bars for it,
        // renders the world, then draws the panels, borders and logo. State changes are detected
        // by comparing with lastSceneState, which is updated before any drawing.
        int halfWidth = App.screenWidth / 2;
        // black bar over the 3D view
        int rectX = 0, rectY = 0, rectW = 0, rectH = 0;
        // closing bar of the split screen
        int sideX = 0, sideY = 0, sideW = 0, sideH = 0;
        // second viewport
        int secondX = 0, secondY = 0, secondW = 0, secondH = 0;
        int flagY = 0;
        boolean fillBar = false;
        boolean fillSide = false;
        boolean doClear = false;
        boolean render3D = true;
        boolean drawFlag = false;
        boolean secondView = false;
        Camera secondCamera = null;
        int logoY = 2;
        int flagWidth = 176;
        int progress = fader.elapsed();
        int currentState;
        // After the intro, the scene stays in state 20 or 21. State 3 waits there until
        // stepTransition reports the transition done, then hides the flag node and moves to 21.
        if (app.ready) {
            switch (lastSceneState) {
            case 3: {
                if (stepTransition()) {
                    if (flagNode != null) {
                        flagNode.setRenderingEnable(false);
                    }
                    currentState = 21;
                    break;
                }
                currentState = 3;
                break;
            }
            case 20: {
                currentState = 20;
                break;
            }
            case 21: {
                currentState = 21;
                break;
            }
            default: {
                currentState = 3;
                break;
            }
            }
        } else if (progress < 2666) {
            currentState = 0;
        } else if (progress < 5000) {
            currentState = 1;
        } else if (progress < 5666) {
            currentState = 2;
        } else if (progress < 6400) {
            currentState = 3;
        } else if (progress < 6533) {
            currentState = 4;
        } else if (progress < 8933) {
            currentState = 21;
            app.ready = true;
        } else if (progress < 10733) {
            currentState = 6;
        } else if (progress < 11400) {
            currentState = 8;
        } else if (progress < 14000) {
            currentState = 9;
        } else if (progress < 15466) {
            currentState = 14;
        } else if (progress < 17200) {
            currentState = 15;
        } else if (progress < 20466) {
            currentState = 16;
        } else if (progress < 22000) {
            currentState = 17;
        } else if (progress < 23866) {
            currentState = 18;
        } else if (progress < 28866) {
            currentState = 19;
        } else {
            currentState = 20;
            app.ready = true;
        }
        // the intro advances at most one state per frame
        if (!app.ready && currentState > lastSceneState + 1) {
            currentState = lastSceneState + 1;
        }
        // Default 3D viewport: full width from y 41, with a height of 2 * screenHeight / 3 - 11
        // (127 on a 208-pixel screen).
        int viewportY = 41;
        int viewportW = App.screenWidth;
        int viewportH = 2 * App.screenHeight / 3 - 11;
        switch (currentState) {
        case 0: {
            viewportY = 0;
            viewportH = App.screenHeight;
            logoY = App.screenHeight / 2 - 29;
            break;
        }
        case 1: {
            viewportY = 0;
            viewportH = App.screenHeight;
            logoY = App.screenHeight / 2 - 29;
            break;
        }
        case 2: {
            viewportY = 0;
            viewportH = App.screenHeight;
            fillBar = true;
            drawFlag = true;
            // shrink drops from 1 to 0 over the 666 ms of state 2, lifting the bar and logo.
            // Example: with screenHeight 208, shrink 0 gives rectY 62 and logoY 2, the resting
            // position.
            float shrink = (5666 - progress) / 666.0F;
            rectX = 0;
            rectW = viewportW;
            rectH = 7;
            flagY = (rectY = App.screenHeight / 3 + (int) (viewportH * shrink) - 7) + 7;
            logoY = rectY - App.screenHeight / 3 + 2 + 7;
            render3D = false;
            doClear = true;
            // While the logo would still be below the centre position, it is held there, and the
            // 3D view keeps rendering with no clear.
            if (logoY > App.screenHeight / 2 - 29) {
                logoY = App.screenHeight / 2 - 29;
                render3D = true;
                doClear = false;
            }
            if (logoY < 2) {
                logoY = 2;
            }
            break;
        }
        case 3: {
            render3D = false;
            // Bar and flag are drawn only on the first frame of state 3, since the screen is not
            // cleared in later frames of this state.
            if (currentState != lastSceneState) {
                fillBar = true;
                doClear = true;
                drawFlag = true;
                rectX = 0;
                rectW = viewportW;
                rectH = 7;
                rectY = 34;
                flagY = 41;
                if (app.ready) {
                    // After the intro, a pending transition without an overlay draws half the flag
                    // with the bar stretched to the bottom of the screen.
                    if (transitionStep != -1 && !overlayActive) {
                        spriteFrame = 0;
                        flagWidth = App.screenWidth / 2;
                        rectH = App.screenHeight - 34;
                    } else {
                        drawFlag = false;
                    }
                    if (overlayActive) {
                        g.setColor(0);
                        g.fillRect(0, 0, App.screenWidth, App.screenHeight);
                    }
                }
            }
            break;
        }
        case 4: {
            render3D = false;
            if (currentState != lastSceneState) {
                spriteFrame = 0;
            }
            flagY = 41;
            drawFlag = true;
            break;
        }
        case 5: {
            if (currentState != lastSceneState) {
                spriteFrame = 2;
                introCamera.setPerspective(32.0F, (float) viewportW / viewportH, 0.2F, 20.0F);
                world.setActiveCamera(introCamera);
                animStart = 6533;
                trackGroup.setRenderingEnable(true);
                skyGroup.setRenderingEnable(true);
                roadGroup.setRenderingEnable(true);
                crowdGroup.setRenderingEnable(true);
            }
            // animStart tracks progress until 7066, so the animation time stays 0 until then. The
            // flag sprite runs frames 2 to 7 over 533 ms and is hidden from frame 8.
            if (progress < 7066) {
                animStart = progress;
            } else {
                animStart = 7066;
            }
            spriteFrame = 2 + 6 * (progress - 6533) / 533;
            if (spriteFrame < 8) {
                drawFlag = true;
            }
            flagY = App.screenHeight / 3;
            break;
        }
        case 8: {
            if (currentState != lastSceneState) {
                flagNode.setRenderingEnable(false);
                trackGroup.setRenderingEnable(false);
                skyGroup.setRenderingEnable(false);
                roadGroup.setRenderingEnable(false);
                crowdGroup.setRenderingEnable(false);
            }
            break;
        }
        case 9: {
            if (currentState != lastSceneState) {
                nightGroupA.setRenderingEnable(true);
                nightGroupB.setRenderingEnable(true);
                nightGroupC.setRenderingEnable(true);
            }
            break;
        }
        // Split-screen states 14 to 19 draw a 7-pixel black divider at the screen centre and
        // render a second camera in one half of the screen.
        case 14: {
            fillBar = true;
            rectX = halfWidth;
            rectW = 7;
            rectY = 41;
            rectH = App.screenHeight - 41;
            secondX = 0;
            secondY = 41;
            secondW = App.screenWidth / 2;
            secondH = viewportH;
            if (currentState != lastSceneState) {
                trackGroup.setRenderingEnable(true);
                skyGroup.setRenderingEnable(true);
                roadGroup.setRenderingEnable(true);
                crowdGroup.setRenderingEnable(true);
                orbitCamera.setPerspective(83.5F, (float) secondW / secondH, 0.01F, 100.0F);
                nightGroupA.setRenderingEnable(false);
                nightGroupB.setRenderingEnable(false);
                nightGroupC.setRenderingEnable(false);
            }
            world.setActiveCamera(introCamera);
            secondCamera = orbitCamera;
            secondView = true;
            break;
        }
        case 15: {
            fillBar = true;
            rectX = halfWidth;
            rectW = 7;
            rectY = 41;
            rectH = App.screenHeight - 41;
            secondX = 0;
            secondY = 41;
            secondW = App.screenWidth / 2;
            secondH = viewportH;
            if (currentState != lastSceneState) {
                trackCamera.setPerspective(50.0F, (float) viewportW / viewportH, 0.01F, 40.0F);
            }
            world.setActiveCamera(trackCamera);
            secondCamera = orbitCamera;
            secondView = true;
            break;
        }
        case 16: {
            // The divider is hidden between 18066 and 19600 ms.
            if (progress < 18066 || progress > 19600) {
                fillBar = true;
                rectX = halfWidth;
                rectW = 7;
                rectY = 41;
                rectH = App.screenHeight - 41;
            }
            if (currentState != lastSceneState) {
                world.setActiveCamera(trackCamera);
            }
            break;
        }
        case 17: {
            fillBar = true;
            rectX = halfWidth;
            rectW = 7;
            rectY = 41;
            rectH = App.screenHeight - 41;
            secondX = App.screenWidth / 2;
            secondY = 41;
            secondW = App.screenWidth / 2;
            secondH = viewportH;
            if (currentState != lastSceneState) {
                sideCamera.setPerspective(44.2F, (float) secondW / secondH, 0.01F, 9.0F);
                animStart = 9333;
                trackGroup.setRenderingEnable(false);
                roadGroup.setRenderingEnable(false);
                gridGroup.setRenderingEnable(true);
                flagGroup.setRenderingEnable(true);
            }
            world.setActiveCamera(trackCamera);
            secondCamera = sideCamera;
            secondView = true;
            break;
        }
        case 18: {
            fillBar = true;
            rectX = halfWidth;
            rectW = 7;
            rectY = 41;
            rectH = App.screenHeight - 41;
            viewportW = App.screenWidth / 2;
            secondX = App.screenWidth / 2;
            secondY = 41;
            secondW = App.screenWidth / 2;
            secondH = viewportH;
            if (currentState != lastSceneState) {
                trackGroup.setRenderingEnable(true);
                skyGroup.setRenderingEnable(false);
                crowdGroup.setRenderingEnable(true);
                chaseCamera.setPerspective(79.7F, (float) secondW / secondH, 0.06F, 100.0F);
            }
            world.setActiveCamera(chaseCamera);
            secondCamera = sideCamera;
            secondView = true;
            break;
        }
        case 19: {
            fillBar = true;
            rectX = halfWidth;
            rectW = 7;
            rectY = 41;
            rectH = App.screenHeight - 41;
            float slide;
            // A cover grows from the right edge during the last 200 ms. Example: on a 176-pixel
            // screen, slide 0.5 puts sideX at 176 - 88 * 0.5 = 132.
            if ((slide = (progress - 28666) / 200.0F) >= 0.0F) {
                // right half is covered from the right edge
                fillSide = true;
                sideX = (int) (App.screenWidth - (App.screenWidth - halfWidth) * slide);
                sideW = App.screenWidth - sideX;
                sideY = 41;
                sideH = App.screenHeight - 41;
            }
            viewportW = App.screenWidth / 2;
            secondX = App.screenWidth / 2;
            secondY = 41;
            secondW = App.screenWidth / 2;
            secondH = viewportH;
            world.setActiveCamera(chaseCamera);
            secondCamera = wideCamera;
            if (currentState != lastSceneState) {
                wideCamera.setPerspective(55.0F, (float) secondW / secondH, 0.06F, 100.0F);
                gridGroup.setRenderingEnable(false);
                flagGroup.setRenderingEnable(false);
                nightGroupA.setRenderingEnable(true);
                nightGroupB.setRenderingEnable(true);
                nightGroupC.setRenderingEnable(true);
            }
            secondView = true;
            break;
        }
        case 20: {
            viewportW = App.screenWidth / 2;
            // On entering the settled menu state, every camera gets a perspective for the
            // half-width viewport.
            if (currentState != lastSceneState) {
                if (!app.ready) {
                    nightGroupA.setRenderingEnable(false);
                    nightGroupB.setRenderingEnable(false);
                    nightGroupC.setRenderingEnable(false);
                }
                trackCamera.setPerspective(63.5F, (float) viewportW / viewportH, 0.01F, 10.0F);
                orbitCamera.setPerspective(63.5F, (float) viewportW / viewportH, 0.01F, 10.0F);
                chaseCamera.setPerspective(79.7F, (float) viewportW / viewportH, 0.06F, 100.0F);
                sideCamera.setPerspective(44.2F, (float) viewportW / viewportH, 0.01F, 10.0F);
                zoomCamera.setPerspective(45.0F, (float) viewportW / viewportH, 0.06F, 5.0F);
                angledCamera.setPerspective(40.0F, (float) viewportW / viewportH, 0.06F, 5.0F);
                overheadCamera.setPerspective(55.0F, (float) viewportW / viewportH, 0.06F, 10.0F);
            }
            fillBar = true;
            // The right half is blacked out for the list, or the whole width is blacked out when
            // an overlay is open.
            if (overlayActive) {
                visible = false;
                rectX = 0;
                rectW = App.screenWidth;
            } else {
                visible = true;
                rectX = halfWidth;
                rectW = App.screenWidth - halfWidth + 1;
            }
            rectY = 41;
            rectH = viewportH;
            // The upgrade screen views its three rows through the zoom, overhead and angled
            // cameras. Other screens cycle four cameras by selected % 4.
            if (screenId == 12) {
                switch (selected) {
                case 0:
                    world.setActiveCamera(zoomCamera);
                    break;
                case 1:
                    world.setActiveCamera(overheadCamera);
                    break;
                case 2:
                    world.setActiveCamera(angledCamera);
                    break;
                default:
                    break;
                }
                trophyGroup.setRenderingEnable(true);
            } else {
                switch (selected % 4) {
                case 0:
                    world.setActiveCamera(chaseCamera);
                    break;
                case 1:
                    world.setActiveCamera(orbitCamera);
                    break;
                case 2:
                    world.setActiveCamera(trackCamera);
                    break;
                case 3:
                    world.setActiveCamera(sideCamera);
                    break;
                default:
                    break;
                }
            }
            // A selected % 4 of 0 to 2 shows the track groups, and 3 shows the pit, grid, flag and
            // podium groups instead.
            if (selected % 4 < 3) {
                trackGroup.setRenderingEnable(true);
                skyGroup.setRenderingEnable(true);
                roadGroup.setRenderingEnable(true);
                crowdGroup.setRenderingEnable(true);
                pitGroup.setRenderingEnable(false);
                gridGroup.setRenderingEnable(false);
                flagGroup.setRenderingEnable(false);
                podiumGroup.setRenderingEnable(false);
                break;
            }
            trackGroup.setRenderingEnable(false);
            skyGroup.setRenderingEnable(false);
            roadGroup.setRenderingEnable(false);
            crowdGroup.setRenderingEnable(false);
            pitGroup.setRenderingEnable(true);
            gridGroup.setRenderingEnable(true);
            flagGroup.setRenderingEnable(true);
            podiumGroup.setRenderingEnable(true);
            break;
        }
        case 21: {
            render3D = false;
            doClear = true;
            fillBar = true;
            if (overlayActive) {
                visible = false;
                rectX = 0;
                rectW = App.screenWidth;
            } else {
                visible = true;
                rectX = 0;
                rectW = App.screenWidth;
            }
            rectY = 41;
            // Covers from y 41 down to 32 pixels below the viewport's bottom edge.
            rectH = viewportH + 32;
            break;
        }
        default:
            break;
        }
        lastSceneState = currentState;
        if (world != null && render3D) {
            // World time runs at 1.7 times the elapsed ms since animStart.
            world.animate((int) (1.7F * (progress - animStart)));
            App.graphics3d.bindTarget(g);
            App.graphics3d.setViewport(0, viewportY, viewportW, viewportH);
            App.graphics3d.render(world);
            // The second view leaves its camera active in the world, so states that use one set
            // the main camera again on every frame.
            if (secondView) {
                world.setActiveCamera(secondCamera);
                App.graphics3d.setViewport(secondX, secondY, secondW, secondH);
                App.graphics3d.render(world);
            }
            App.graphics3d.releaseTarget();
        }
        if (doClear) {
            g.setColor(0);
            g.fillRect(0, 0, App.screenWidth, App.screenHeight);
            // After a clear, the sky panel is tiled over the top 34 pixels.
            this.app.drawTile(0, 0, skyPanelImage, App.screenWidth, 0, 34, 0);
        }
        g.setColor(0);
        if (fillBar) {
            g.fillRect(rectX, rectY, rectW, rectH);
        }
        if (fillSide) {
            g.fillRect(sideX, sideY, sideW, sideH);
        }
        if (drawFlag && flagImage != null) {
            // The flag is capped at 176 pixels wide; spriteFrame % 2 and spriteFrame / 2 are
            // passed to drawTile as the two frame coordinates.
            this.app.drawTile(0, flagY, flagImage, 176 < flagWidth ? 176 : flagWidth, spriteFrame % 2, 141, spriteFrame / 2);
        }
        if (topPanelImage.getWidth() <= App.screenWidth) {
            this.app.drawImage(topPanelImage, 0, 0);
            this.app.drawImage(bottomPanelImage, 0, App.screenHeight - bottomPanelImage.getHeight());
        } else {
            // panels wider than the screen: draw left and right halves
            int mid = App.screenWidth / 2;
            int bTop = App.screenHeight - bottomPanelImage.getHeight();
            int cR = topPanelImage.getWidth() - mid;
            this.app.drawTile(0, 0, topPanelImage, mid, 0, topPanelImage.getHeight(), 0);
            this.app.drawTile(0, bTop, bottomPanelImage, mid, 0, bottomPanelImage.getHeight(), 0);
            this.app.drawTileOffset(mid, 0, topPanelImage, mid, 0, topPanelImage.getHeight(), 0, cR, 0);
            this.app.drawTileOffset(mid, bTop, bottomPanelImage, mid, 0, bottomPanelImage.getHeight(), 0, cR, 0);
        }
        // One-pixel black lines at the left and right screen edges.
        g.fillRect(0, 0, 1, App.screenHeight);
        g.fillRect(App.screenWidth - 1, 0, 1, App.screenHeight);
        // openSelected() on the main menu does nothing until this is true.
        logoInPlace = (logoY == 2);
        this.app.drawImage(App.topPanel, 2, logoY);
        this.app.drawImage(App.logo, 0, logoY);
    }

    /** Returns the player's championship place for the given championship, or 0. */
    public final int getRank(int championship) {
        // Championships above 3 have no place.
        if (championship > 3) {
            return 0;
        }
        int[] amount = {0, 0, 0, 0, 0, 0};
        // Championship 1 to 3 covers raceResults columns (championship - 1) * 6 to
        // championship * 6 - 1; for example, 2 covers 6 to 11. Championship 0 gives an empty
        // range and returns 0.
        for (int i = (championship - 1) * 6; i < championship * 6; i++) {
            if (App.save.raceResults[0][i] != 0) {
                for (int j = 0; j < 6; j++) {
                    amount[j] += RaceScene.pointsTable[App.save.raceResults[j][i] - 1];
                }
            }
        }
        // Places 1 to 6 are assigned by the same lowest-first selection as the standings page, so
        // ties also go in the player's favour.
        int[] place = {-1, -1, -1, -1, -1, -1};
        for (int j = 5; j >= 0; j--) {
            int lowestIndex = 0;
            int lowestScore = RaceScene.pointsTable[0] * 7;
            for (int i = 5; i >= 0; i--) {
                if (amount[i] < lowestScore && place[i] == -1) {
                    lowestIndex = i;
                    lowestScore = amount[i];
                }
            }
            place[lowestIndex] = j + 1;
        }
        // A player who has not scored gets 0, which callers read as no place.
        if (amount[0] > 0) {
            return place[0];
        }
        return 0;
    }

    /** Clear all 3D and image references. */
    public final void clearSceneRefs() {
        introCamera = null;
        trackCamera = null;
        orbitCamera = null;
        chaseCamera = null;
        sideCamera = null;
        wideCamera = null;
        zoomCamera = null;
        angledCamera = null;
        overheadCamera = null;
        trackGroup = null;
        skyGroup = null;
        roadGroup = null;
        crowdGroup = null;
        podiumGroup = null;
        pitGroup = null;
        gridGroup = null;
        flagGroup = null;
        trophyGroup = null;
        nightGroupA = null;
        nightGroupB = null;
        nightGroupC = null;
        flagNode = null;
        world = null;
        topPanelImage = null;
        bottomPanelImage = null;
        skyPanelImage = null;
        flagImage = null;
        pixSprite = null;
        numSprite = null;
        helmet = null;
    }

    /**
     * Returns the prize for the player's placing in the given race column. Example: column 8 with
     * place value 2 reads RaceScene.rankPayoutsB[1].
     */
    public final int prizeMoney(int race) {
        int place = App.save.raceResults[0][race] - 1;
        // Only place indices 0 to 17 give a value, and a 0 in raceResults (race not run) gives -1 and
        // returns 0. Columns 0 to 5, 6 to 11 and 12 to 17 read tables A, B and C.
        if (place < 0 || place >= 18) {
            return 0;
        }
        switch (race / 6) {
        case 0:
            return RaceScene.rankPayoutsA[place];
        case 1:
            return RaceScene.rankPayoutsB[place];
        case 2:
            return RaceScene.rankPayoutsC[place];
        default:
            return 0;
        }
    }

    public final void openStageResult() {
        roundFinished = false;
        // Stage 6 gives championship 1, so the ranking covers race columns 0 to 5.
        int championship = App.save.currentStage / 6;
        int place = getRank(championship);
        introCamera = null;
        trackCamera = null;
        orbitCamera = null;
        chaseCamera = null;
        sideCamera = null;
        wideCamera = null;
        zoomCamera = null;
        angledCamera = null;
        overheadCamera = null;
        trackGroup = null;
        skyGroup = null;
        roadGroup = null;
        crowdGroup = null;
        podiumGroup = null;
        pitGroup = null;
        gridGroup = null;
        flagGroup = null;
        trophyGroup = null;
        nightGroupA = null;
        nightGroupB = null;
        nightGroupC = null;
        flagNode = null;
        world = null;
        // The current scene is handed to the result scene as its last constructor argument.
        app.setScene(new StageResultScene(app, championship, place, app.currentScene));
    }

    /** Cycles the current name character through the given character set. */
    public final void advanceLetter(String charSet) {
        // Multi-tap: moves the character at the cursor to the next character of the set, which is
        // upper-cased while nameCaseUpper is set. A character not in the set becomes the set's
        // first character. Example: in a 3-character set, the character at index 2 wraps to index
        // 0.
        letterChanged = true;
        int setLen = charSet.length();
        String s2 = charSet;
        char cur = playerInitials[initialIndex];
        if (nameCaseUpper) {
            s2 = s2.toUpperCase();
        }
        int idx = -1;
        for (int i2 = 0; i2 < setLen; i2++) {
            if (s2.charAt(i2) == cur) {
                idx = i2;
            }
        }
        if (++idx == setLen) {
            idx = 0;
        }
        playerInitials[initialIndex] = s2.charAt(idx);
    }

    /**
     * Starts a hold: render repeats the key while it is held, and endKeyHold ends it. Name
     * entry ignores these presses.
     */
    public final void startKeyHold(int keyCode) {
        // Up and down keys start a hold that cancels the opposite one. The timestamp makes render
        // wait 500 ms before the first repeat.
        if (screenId != 25) {
            switch (keyCode) {
            case -2:
            case 56: {
                lastKeyTime = now();
                downHeld = true;
                scrollDown = true;
                prevDownHeld = true;
                upHeld = false;
                scrollUp = false;
                prevUpHeld = false;
                return;
            }
            case -1:
            case 50: {
                lastKeyTime = now();
                downHeld = false;
                scrollDown = false;
                prevDownHeld = false;
                upHeld = true;
                scrollUp = true;
                prevUpHeld = true;
                break;
            }
            default:
                break;
            }
        }
    }

    public final void keyPressed(int keyCode) {
        // The hold starts before handleKey, so the first step happens at once and render supplies
        // the repeats.
        startKeyHold(keyCode);
        handleKey(keyCode);
    }

    public final void keyReleased(int keyCode) {
        endKeyHold(keyCode);
    }

    public final void endKeyHold(int keyCode) {
        // Releasing up or down ends its hold and the matching scroll flag; name entry has no holds
        // to end.
        if (screenId != 25) {
            switch (keyCode) {
            case -2:
            case 56: {
                downHeld = false;
                scrollDown = false;
                return;
            }
            case -1:
            case 50: {
                upHeld = false;
                scrollUp = false;
                break;
            }
            default:
                break;
            }
        }
    }

    private boolean isInside(int mx, int my, int cx, int cy, int w, int h) {
        // Inclusive on both edges, so the box is w + 1 by h + 1 pixels. Example: (103, 51, 25, 25)
        // covers x 103 to 128 and y 51 to 76.
        return mx - cx >= 0 && mx - cx <= w && my - cy >= 0 && my - cy <= h;
    }

    public final void hoverRowAt(int x, int y) {
        // The upgrade screen's rows are hit-tested with 32-pixel spacing rather than the 17 used
        // for drawing.
        if (screenId == 12) {
            gaugeSpacing = 32;
            super.hoverRowAt(x, y);
            return;
        }
        if (visible) {
            super.hoverRowAt(x, y);
            return;
        }
        // On a hidden list after the intro, the boxes at (103, 51) and (103, 123) act as up and
        // down arrows that scroll one line and start a hold.
        if (this.app.ready) {
            if (isInside(x, y, 103, 51, 25, 25)) {
                // up button
                if (--scrollOffset < 0) {
                    scrollOffset = 0;
                }
                lastKeyTime = now();
                downHeld = false;
                scrollDown = false;
                prevDownHeld = false;
                upHeld = true;
                scrollUp = true;
                prevUpHeld = true;
                return;
            }
            if (isInside(x, y, 103, 123, 25, 25)) {
                // down button
                if ((lineCount - scrollOffset) * 11 > App.screenHeight - 41 - 17 - 32) {
                    scrollOffset++;
                }
                lastKeyTime = now();
                downHeld = true;
                scrollDown = true;
                prevDownHeld = true;
                upHeld = false;
                scrollUp = false;
                prevUpHeld = false;
            }
        }
    }

    /** Handle pointer press events (soft keys, arrows, rows). */
    public final void pointerPressed(int x, int y) {
        // Taps in the bottom strip, one font line tall, act as soft keys: -7 for the right soft
        // key past x 64, otherwise -6 for the left.
        if (y > App.screenHeight - this.app.font.lineHeight) {
            if (x > 64) {
                handleKey(-7);
                return;
            }
            handleKey(-6);
            return;
        }
        if (screenId == 12) {
            gaugeSpacing = 32;
            super.pointerPressed(x, y);
            return;
        }
        if (screenId != 23 && screenId != 24) {
            if (visible) {
                super.pointerPressed(x, y);
                return;
            }
            // A tap during the intro acts like the left soft key, which ends the intro.
            if (!this.app.ready) {
                handleKey(-6);
                return;
            }
            downHeld = false;
            scrollDown = false;
            upHeld = false;
            scrollUp = false;
        } else {
            // On screens 23 and 24, the box at (103, 123) turns to the next page and the box at
            // (0, 41) to the previous one.
            if (isInside(x, y, 103, 123, 25, 25)) {
                handleKey(-4);
                return;
            }
            if (isInside(x, y, 0, 41, 25, 25)) {
                handleKey(-3);
                return;
            }
        }
    }

    public final void selectRowAt(int x, int y) {
        if (screenId == 12) {
            gaugeSpacing = 32;
            super.selectRowAt(x, y);
            return;
        }
        if (visible) {
            super.selectRowAt(x, y);
            return;
        }
        // Starts an up or down hold only if it is not already held, so repeated calls do not reset
        // the repeat timer. A tap anywhere else ends both holds.
        if (this.app.ready) {
            if (isInside(x, y, 103, 51, 25, 25)) {
                // up button
                if (!upHeld) {
                    lastKeyTime = now();
                    downHeld = false;
                    scrollDown = false;
                    prevDownHeld = false;
                    upHeld = true;
                    scrollUp = true;
                    prevUpHeld = true;
                    return;
                }
            } else if (isInside(x, y, 103, 123, 25, 25)) {
                // down button
                if (!downHeld) {
                    lastKeyTime = now();
                    downHeld = true;
                    scrollDown = true;
                    prevDownHeld = true;
                    upHeld = false;
                    scrollUp = false;
                    prevUpHeld = false;
                    return;
                }
            } else {
                downHeld = false;
                scrollDown = false;
                upHeld = false;
                scrollUp = false;
            }
        }
    }
}
