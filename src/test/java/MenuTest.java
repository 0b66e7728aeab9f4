/*
 * Drives the menus of a single booted game through its key and tap handlers. Every test installs a
 * fresh Profile in App.save, jumps to a screen and row, sends keys and waits a few frames. It then
 * checks GameState's screen id, selected row and row states against the profile in memory and the
 * record read back from the "profile" store. frame paints the current scene into a Graphics that
 * only records strings, so tests can compare drawn text. As the tests use them, -1 and -2 move up
 * and down, -3 and -4 left and right, -5 is fire, -6 also opens a row and -7 goes back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The menus (issue 3), driven through the canvas's keys and taps in one booted game. */
public class MenuTest {
    static App app;

    @Before
    public void boot() throws Exception {
        // Boots only when Phone holds no game yet, so all tests share one App and its state
        // carries over. Each test therefore sets its own profile and screen first.
        app = Phone.app != null ? Phone.app : Phone.menu();
    }

    /** Job 9: no menu path logs an error, whether or not the device plays the menu track. */
    @After
    public void noError() {
        // Fails the test if anything was written to Log.lastError while it ran.
        assertNull(Log.lastError);
    }

    static GameState gs() {
        return app.gameState;
    }

    /** A new profile in App.save: named "Tester" or not yet named, difficulty Normal chosen. */
    static Profile profile(boolean named) {
        // A new Profile starts from its field defaults: stage -1, no results, sound and music on,
        // and a name of six blanks unless it is named.
        Profile p = new Profile();
        p.nameEntered = named;
        if (named) {
            p.playerNameChars = "Tester".toCharArray();
        }
        p.difficulty = 1;
        // Set under the app's lock, the same lock frame paints under, so the swap lands between
        // frames rather than during one.
        synchronized (app) {
            App.save = p;
        }
        return p;
    }

    static void show(int screen, int row) throws InterruptedException {
        Phone.show(screen, row);
        // Waits one frame after the jump, so the game has run a frame on the new screen before the
        // test goes on.
        Phone.frames(1);
    }

    static void press(int... codes) throws InterruptedException {
        Phone.keys(codes);
        // Waits two frames after sending the keys before the test reads any state.
        Phone.frames(2);
    }

    static Profile stored() throws Exception {
        // Opened with create set to false, so a store the game never wrote fails the test instead
        // of reading as empty. Record 1 holds the profile, and the store is closed even when
        // reading fails.
        RecordStore rs = RecordStore.openRecordStore("profile", false);
        try {
            Profile p = new Profile();
            p.read(new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))));
            return p;
        } finally {
            rs.closeRecordStore();
        }
    }

    /** Every field of the stored record equals the profile in memory. */
    static void assertSaved() throws Exception {
        Profile s = stored();
        for (Field f : Profile.class.getFields()) {
            // Each public field, the final grid sizes included, is wrapped in a one-element array
            // for Arrays.deepToString. This makes int[][] and char[] values compare by content,
            // and the field name labels any failure.
            assertEquals(f.getName(), Arrays.deepToString(new Object[] {f.get(App.save)}), Arrays.deepToString(new Object[] {f.get(s)}));
        }
    }

    static String name() {
        return new String(App.save.playerNameChars);
    }

    /** Paints one frame of the current scene as the canvas thread does and returns its text, a line a string. */
    static String frame() {
        Text t = new Text();
        synchronized (app) {
            // Log.graphics points at the recorder too, because App's drawing helpers draw through
            // it rather than through the argument.
            Log.graphics = t;
            app.currentScene.render(t);
        }
        return t.text.toString();
    }

    /** Records drawn strings; draws nothing. */
    static final class Text extends Graphics {
        /**
         * Holds one line per drawString call, so tests can match whole strings bounded by
         * newlines.
         */
        final StringBuilder text = new StringBuilder();

        public void drawString(String s, int x, int y, int anchor) {
            text.append(s).append('\n');
        }

        public void setColor(int c) {
        }

        public int getColor() {
            return 0;
        }

        public void setFont(Font f) {
        }

        public void fillRect(int x, int y, int w, int h) {
        }

        public void drawRect(int x, int y, int w, int h) {
        }

        public void fillTriangle(int a, int b, int c, int d, int e, int f) {
        }

        public void drawImage(Image i, int x, int y, int a) {
        }

        public void drawRegion(Image i, int sx, int sy, int w, int h, int t, int x, int y, int a) {
        }

        public void setClip(int x, int y, int w, int h) {
        }

        public int getClipX() {
            return 0;
        }

        public int getClipY() {
            return 0;
        }

        public int getClipWidth() {
            return App.screenWidth;
        }

        public int getClipHeight() {
            return App.screenHeight;
        }
    }

    // ---- one test per job ----

    @Test
    public void mainMenuMovesRepeatsWhileHeldOpensEachRowAndBackKeepsTheRow() throws Exception {
        // The menu has seven rows, 0 to 6. Up from row 0 wraps to 6, and down twice from 6 wraps
        // through 0 to 1.
        profile(true);
        show(0, 0);
        press(-1);
        assertEquals(6, gs().selected);
        press(-2, -2);
        assertEquals(1, gs().selected);
        // Holding down for a second repeats the move, so from row 1 it must reach at least row 4.
        Phone.press(-2);
        Thread.sleep(1000);
        Phone.release(-2);
        int held = gs().selected;
        assertTrue("held down moved " + held, held >= 4);
        // Twelve more frames after the release must leave the row unchanged, so the repeat stops
        // when the key comes up.
        Phone.frames(12);
        assertEquals(held, gs().selected);
        // The screen each main-menu row opens. Even rows use fire and odd rows use -6, so both
        // keys are shown to open rows.
        int[] opens = {4, 3, 2, 23, 6, 1, 18};
        show(0, 0);
        for (int row = 0; row < 7; row++) {
            press(row % 2 == 0 ? -5 : -6);
            assertEquals("row " + row, opens[row], GameState.screenId);
            press(-7);
            assertEquals(0, GameState.screenId);
            assertEquals("back to row " + row, row, gs().selected);
            press(-2);
        }
        // The loop ends back on row 0, so up reaches row 6, and back from the main menu asks to
        // quit on screen 22 with row 0 selected.
        press(-1, -7);
        assertEquals(22, GameState.screenId);
        // Row 1 is Yes, which ends the MIDlet and this JVM's game: only No is chosen.
        assertEquals(App.strings[31], gs().labels[1]);
        assertEquals(0, gs().selected);
        // Choosing row 0 there returns to the main menu on row 6.
        press(-5);
        assertEquals(0, GameState.screenId);
        assertEquals(6, gs().selected);
    }

    @Test
    public void fireDuringTheIntroSkipsItThoughTheMenuTrackHasNotStarted() throws Exception {
        profile(true);
        show(0, 0);
        synchronized (app) {
            // The intro's state at boot: music on, not ready, its clock at the start, and no menu
            // track yet (updateMusic starts it only once ready).
            app.setMusic(true);
            app.ready = false;
            GameState.fader.reset();
            if (SoundManager.get(0) != null) {
                SoundManager.get(0).stop();
            }
        }
        Phone.key(-5);
        assertTrue("fire during the intro did not skip it", app.ready);
    }

    @Test
    public void nameEntryShownBeforeChallengesSavesTheTypedNameAndOpensThem() throws Exception {
        // With an unnamed profile, the challenges row opens name entry as an overlay before the
        // challenges.
        profile(false);
        show(0, 2);
        press(-5);
        assertEquals(25, GameState.screenId);
        assertTrue(gs().overlayActive);
        // '2', then right, then '2' twice spell "Ab". Fire saves the name padded to six characters
        // and goes on to the challenges on screen 2.
        press('2', -4, '2', '2', -5);
        assertEquals(2, GameState.screenId);
        assertTrue(App.save.nameEntered);
        assertEquals("Ab    ", name());
        assertTrue(stored().nameEntered);
        assertEquals("Ab    ", new String(stored().playerNameChars));
    }

    @Test
    public void optionsSetSoundMusicAndTuneSaveThemAndPreselectThemOnReopening() throws Exception {
        profile(true);
        show(0, 4);
        press(-5);
        assertEquals(6, GameState.screenId);
        press(-5);
        assertEquals(7, GameState.screenId);
        assertEquals(0, gs().selected);
        press(-2, -5);
        assertEquals(6, GameState.screenId);
        // The chosen music level 0 is written both to memory and to the record straight away.
        assertEquals(0, App.save.musicLevel);
        assertEquals(0, stored().musicLevel);
        press(-5);
        assertEquals("Off preselected", 1, gs().selected);
        press(-1, -5);
        assertEquals(3, stored().musicLevel);
        press(-5, -2, -2, -5);
        assertEquals(9, GameState.screenId);
        assertEquals(0, gs().selected);
        press(-2, -5);
        assertEquals(7, GameState.screenId);
        assertFalse(stored().musicEnabled);
        Phone.frames(3);
        // Three frames after music is turned off, the menu track's slot 0 must be empty.
        assertNull("menu track stopped", SoundManager.get(0));
        press(-2, -2, -5);
        assertEquals(9, GameState.screenId);
        assertEquals("Off preselected", 1, gs().selected);
        press(-1, -5);
        assertTrue(stored().musicEnabled);
        Phone.frames(3);
        // App.soundEnabled is true only while slot 0 holds a sound, so turning music on must
        // refill slot 0 exactly where the device plays.
        assertEquals("menu track plays again where the device plays", App.soundEnabled, SoundManager.get(0) != null);
        press(-7, -2, -5);
        assertEquals(11, GameState.screenId);
        assertEquals(0, gs().selected);
        press(-2, -2, -5);
        assertEquals(6, GameState.screenId);
        // The third tune row stores tune 2, and reopening the list preselects it.
        assertEquals(2, stored().selectedTune);
        press(-5);
        assertEquals(2, gs().selected);
    }

    @Test
    public void championshipAsksTheDifficultyThenOffersTheChallengesOrTheFirstRace() throws Exception {
        // Difficulty -1 means not chosen, so the championship row first asks for it on screen 10,
        // with row 1 preselected. Down and fire then choose and store 2.
        profile(true).difficulty = -1;
        show(0, 1);
        press(-5);
        assertEquals(10, GameState.screenId);
        assertEquals("Normal preselected", 1, gs().selected);
        press(-2, -5);
        assertEquals(2, stored().difficulty);
        assertEquals(17, GameState.screenId);
        assertEquals(App.strings[37], gs().labels[0]);
        assertEquals(App.strings[64], gs().labels[1]);
        // Back from screen 17 goes to the championship menu with Next race open, and back again
        // returns to the main menu on row 1.
        press(-7);
        assertEquals(3, GameState.screenId);
        assertEquals("Next race open", 0, gs().rowState[0]);
        press(-7);
        assertEquals(0, GameState.screenId);
        assertEquals(1, gs().selected);
        show(17, 0);
        press(-5);
        assertEquals(2, GameState.screenId);
    }

    @Test
    public void nextRaceIsLockedAndSkippedOnceTheChampionshipIsOver() throws Exception {
        // A round finished worse than third ends the championship after race 6.
        Profile p = profile(true);
        // Stage 6 with the championship over: row 0 is locked with state 2, and the selection must
        // start elsewhere.
        p.championshipOver = true;
        p.currentStage = 6;
        show(0, 1);
        press(-5);
        assertEquals(3, GameState.screenId);
        assertEquals(2, gs().rowState[0]);
        assertTrue("locked Next race left selected: fire would start race 7", gs().selected != 0);
        // Moves skip the locked row. Down from row 3 wraps past row 0 to row 1, and up from 1
        // wraps past it to row 3.
        show(3, 3);
        press(-2);
        assertEquals(1, gs().selected);
        press(-1);
        assertEquals(3, gs().selected);
    }

    @Test
    public void upgradeYesTakesTheCostAndRaisesTheLevel() throws Exception {
        Profile p = profile(true);
        // Level B is at 1 with exactly the cost of level 2 in hand. Yes, row 0 of screen 14, must
        // spend all of it and leave row 1 selected.
        p.upgradeLevelB = 1;
        p.points = GameState.upgradeCostsRow2[2];
        show(3, 1);
        press(-5);
        assertEquals(12, GameState.screenId);
        press(-2, -5);
        assertEquals(14, GameState.screenId);
        assertEquals(App.strings[31], gs().labels[0]);
        press(-5);
        assertEquals(12, GameState.screenId);
        assertEquals(1, gs().selected);
        Profile s = stored();
        assertEquals(0, s.points);
        assertEquals(2, s.upgradeLevelB);
        assertEquals(0, App.save.points);
    }

    @Test
    public void statisticsPageOnlyOverThePagesTheChampionshipHasReached() throws Exception {
        // Pairs each stage with the statistics pages it may show. Before any race only pages 0 and
        // 2 appear, after stage 6 pages 0 to 3, after 7 up to 4, and at 18 all six. The selection
        // starts on page 2 before the first race and on page 1 after it.
        int[] stages = {0, 6, 7, 18};
        String[] pages = {"[0, 2]", "[0, 1, 2, 3]", "[0, 1, 2, 3, 4]", "[0, 1, 2, 3, 4, 5]"};
        for (int k = 0; k < stages.length; k++) {
            profile(true).currentStage = stages[k];
            show(3, 2);
            press(-5);
            assertEquals(24, GameState.screenId);
            assertEquals(stages[k] < 1 ? 2 : 1, gs().selected);
            Set<Integer> right = new TreeSet<Integer>();
            Set<Integer> left = new TreeSet<Integer>();
            // Seven presses each way is more than six pages, so a full cycle is collected
            // whichever page it starts on. TreeSet sorts the pages for the comparison.
            for (int i = 0; i < 7; i++) {
                Phone.key(-4);
                right.add(gs().selected);
            }
            for (int i = 0; i < 7; i++) {
                Phone.key(-3);
                left.add(gs().selected);
            }
            assertEquals("stage " + stages[k] + " right", pages[k], right.toString());
            assertEquals("stage " + stages[k] + " left", pages[k], left.toString());
        }
    }

    @Test
    public void resetYesClearsTheProgressAndKeepsTheSettingsAndTheNameInTheRecordToo() throws Exception {
        Profile p = profile(true);
        // Progress fields and settings are all set away from their defaults, so the reset shows
        // which ones it clears and which it keeps.
        p.points = 9000;
        p.currentStage = 7;
        p.raceResults[0][0] = 1;
        p.bestLapTimes[2] = 70000;
        p.recordBonusesPaid[2] = 300;
        p.challengeRewardsPaid[1] = 100;
        p.challengeBestScores[1] = 40;
        p.upgradeLevelA = 2;
        p.championshipOver = true;
        p.musicLevel = 0;
        p.selectedTune = 2;
        p.sfxEnabled = false;
        p.hintsEnabled = false;
        show(3, 3);
        press(-5);
        assertEquals(16, GameState.screenId);
        // Yes is row 1 here, so down then fire confirms, and the reset sends the player on to the
        // difficulty question.
        assertEquals(App.strings[31], gs().labels[1]);
        press(-2, -5);
        assertEquals("difficulty asked again", 10, GameState.screenId);
        Profile s = App.save;
        assertEquals(0, s.points);
        assertEquals(-1, s.currentStage);
        assertEquals(0, s.raceResults[0][0] + s.bestLapTimes[2] + s.recordBonusesPaid[2] + s.challengeRewardsPaid[1] + s.challengeBestScores[1] + s.upgradeLevelA);
        assertFalse(s.championshipOver);
        assertEquals(-1, s.difficulty);
        assertEquals(0, s.musicLevel);
        assertEquals(2, s.selectedTune);
        assertFalse(s.sfxEnabled || s.hintsEnabled);
        assertTrue(s.nameEntered);
        assertEquals("Tester", name());
        // The record must match the reset profile as well, not only memory.
        assertSaved();
    }

    @Test
    public void bestTimesPageOverTheTracksWithThePlayersTimeInsertedAtItsRank() throws Exception {
        Profile p = profile(true);
        for (int t = 0; t < 6; t++) {
            // Tracks 0 to 4 get a time 1 ms under rival t, so the player ranks t+1, and track 5
            // gets 1 ms over rival 4, so sixth. On track 2, for example, rivals 0 and 1 come
            // first, then the player at 3, then rivals 2 to 4.
            p.bestLapTimes[t] = t < 5 ? RaceScene.bestTimes[t][t] - 1 : RaceScene.bestTimes[t][4] + 1;
        }
        show(0, 3);
        press(-5);
        assertEquals(23, GameState.screenId);
        for (int t = 0; t < 6; t++) {
            assertEquals(t, gs().selected);
            StringBuilder want = new StringBuilder(App.strings[GameState.trackMenuItems[t]]);
            // i is the drawn place and j the next rival. j advances only on rows that are not the
            // player's, so rival names run from strings[90] onward.
            for (int i = 0, j = 0; i < 6; i++) {
                boolean me = i == t;
                want.append('\n').append(i + 1).append(". ").append(me ? "Tester" : App.strings[90 + j]).append('\n');
                want.append(App.formatTime(me ? p.bestLapTimes[t] : RaceScene.bestTimes[t][j]));
                if (!me) {
                    j++;
                }
            }
            String f = frame();
            assertTrue("track " + t + ":\n" + f, f.contains(want));
            // Right moves to the next track and wraps from track 5 to 0. Left from 0 wraps to 5.
            press(-4);
        }
        assertEquals(0, gs().selected);
        press(-3);
        assertEquals(5, gs().selected);
        synchronized (app) {
            // A time of 0 counts as no time, so the table lists only the five rivals, with no
            // player and no sixth row.
            p.bestLapTimes[5] = 0;
        }
        String f = frame();
        assertTrue(f.contains("5. " + App.strings[94] + "\n"));
        assertFalse(f.contains("Tester") || f.contains("6. "));
    }

    @Test
    public void helpPagesAndAboutScrollTheirWrappedTextWithUpAndDown() throws Exception {
        profile(true);
        show(0, 5);
        press(-5);
        // Help rows 0 to 2 open screens 20, 21 and 19, and back returns to screen 1 on the same
        // row.
        int[] pages = {20, 21, 19};
        for (int row = 0; row < 3; row++) {
            press(-5);
            assertEquals(pages[row], GameState.screenId);
            press(-7);
            assertEquals(1, GameState.screenId);
            assertEquals(row, gs().selected);
            press(-2);
        }
        show(1, 0);
        press(-5);
        // The last scroll offset puts the final line at the page's bottom: lineCount 20 and
        // linesPerPage 8 give 20 + 1 - 8 = 13.
        int last = gs().lineCount + 1 - gs().linesPerPage;
        assertTrue("text longer than a page", last > 0);
        press(-1);
        assertEquals(0, gs().scrollOffset);
        // Down one past the last offset must stop there, and up below 0 must stay at 0. At the
        // last offset the page must be full of lines.
        for (int i = 1; i <= last + 1; i++) {
            press(-2);
            assertEquals(Math.min(i, last), gs().scrollOffset);
        }
        assertEquals("last page full", gs().linesPerPage, gs().drawnLineCount);
        for (int i = last - 1; i >= -1; i--) {
            press(-1);
            assertEquals(Math.max(i, 0), gs().scrollOffset);
        }
        show(0, 6);
        press(-5);
        assertEquals(18, GameState.screenId);
        press(-2);
        assertEquals("About fits one page", 0, gs().scrollOffset);
    }

    @Test
    public void tapsActOnRowsSoftKeysAndPanelArrows() throws Exception {
        profile(true);
        show(0, 0);
        // Taps row 4 of the main menu, which opens the options. Rows start at y 41 plus 8 and are
        // 17 pixels apart, and the tap lands 8 pixels into the row, at y 125.
        Phone.tap(60, 41 + 8 + 4 * 17 + 8);
        Phone.frames(2);
        assertEquals(6, GameState.screenId);
        // A tap at (150, 200) acts as back, and one at (10, 200) opens the selected row, here row
        // 4 again.
        Phone.tap(150, 200);
        Phone.frames(2);
        assertEquals(0, GameState.screenId);
        assertEquals(4, gs().selected);
        Phone.tap(10, 200);
        Phone.frames(2);
        assertEquals(6, GameState.screenId);
        show(0, 3);
        Phone.tap(10, 200);
        Phone.frames(2);
        assertEquals(23, GameState.screenId);
        // On the best-times pages, a tap at (110, 130) moves to the next track and one at (5, 50)
        // to the previous one, wrapping from 0 to 5.
        Phone.tap(110, 130);
        assertEquals(1, gs().selected);
        Phone.tap(5, 50);
        assertEquals(0, gs().selected);
        Phone.tap(5, 50);
        assertEquals(5, gs().selected);
        Phone.tap(150, 200);
        Phone.frames(2);
        assertEquals(0, GameState.screenId);
        assertEquals(3, gs().selected);
    }

    @Test
    public void profileSavedByTheGameReadsBackFieldForField() throws Exception {
        Profile p = profile(true);
        // Every field is set away from its default, with results for seven races using places 1 to
        // 6. Choosing difficulty row 2 saves the profile, which must then read back equal.
        p.points = 12345;
        p.currentStage = 7;
        for (int j = 0; j < 6; j++) {
            for (int i = 0; i < 7; i++) {
                p.raceResults[j][i] = (i + j) % 6 + 1;
            }
            p.bestLapTimes[j] = 70000 + j;
            p.recordBonusesPaid[j] = 300 * j;
        }
        p.challengeRewardsPaid = new int[] {100, 300, 600};
        p.challengeBestScores = new int[] {61, 45, 81000};
        p.championshipOver = true;
        p.upgradeLevelA = 1;
        p.upgradeLevelB = 2;
        p.upgradeLevelC = 3;
        p.hintsEnabled = false;
        p.sfxEnabled = false;
        p.musicLevel = 2;
        p.selectedTune = 1;
        show(10, 0);
        press(-2, -5);
        assertEquals(17, GameState.screenId);
        assertEquals(2, stored().difficulty);
        assertSaved();
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void nameEntryRulesLetterSetsCycleCaseBlankWrapAndDelete() throws Exception {
        profile(false);
        show(0, 0);
        // Fire on the blank name stays on name entry and leaves nameEntered false.
        press(-5);
        press(-5);
        assertEquals("blank name refused", 25, GameState.screenId);
        assertFalse(App.save.nameEntered);
        // Each digit 1 to 9 and then 0 puts the upper-cased first character of strings[134 + d %
        // 10] in the first place.
        for (int d = 1; d <= 10; d++) {
            Phone.key('0' + d % 10);
            assertEquals(App.strings[134 + d % 10].toUpperCase().charAt(0), GameState.playerInitials[0]);
        }
        // Five presses of '2' come back to 'A'. '*' switches the case: after it, '2' steps on to
        // 'b', and '*' again turns that into 'B'.
        Phone.keys('2', '2', '2', '2', '2');
        assertEquals('A', GameState.playerInitials[0]);
        Phone.keys('*', '2');
        assertEquals('b', GameState.playerInitials[0]);
        Phone.key('*');
        assertEquals('B', GameState.playerInitials[0]);
        // '#' blanks the name, and fire again refuses it.
        press('#', -5);
        assertEquals("blanked name refused", 25, GameState.screenId);
        // The cursor wraps: left from place 0 goes to 5, and right from 5 goes back to 0.
        Phone.key(-3);
        assertEquals(5, gs().initialIndex);
        Phone.key(-4);
        assertEquals(0, gs().initialIndex);
        // These keys, ending with -8, leave the name "Ac" and the cursor on place 0.
        Phone.keys('2', -4, '2', '2', -4, '2', '2', '2', -3, -8);
        assertEquals("Ac    ", new String(GameState.playerInitials));
        assertEquals(0, gs().initialIndex);
        press(-4, -4);
        Phone.frames(12);
        // Left twice returns the cursor to place 0 before fire saves the typed name.
        press(-3, -3, -5);
        assertEquals(4, GameState.screenId);
        assertEquals("the cursor's blink is not saved", "Ac    ", name());
    }

    @Test
    public void upgradeRefusedAtLevelFiveOrShortOfTheCostAndNoKeepsEverything() throws Exception {
        Profile p = profile(true);
        // Level A sits at 5, and the points are one short of B's next level, so both buys are
        // refused and the screen stays 12. Row 2 then opens confirm screen 15, where down and fire
        // leave with nothing changed and row 2 kept.
        p.upgradeLevelA = 5;
        p.upgradeLevelB = 1;
        p.points = GameState.upgradeCostsRow2[2] - 1;
        show(12, 0);
        press(-5);
        assertEquals("level 5", 12, GameState.screenId);
        press(-2, -5);
        assertEquals("short of the cost", 12, GameState.screenId);
        press(-2, -5);
        assertEquals(15, GameState.screenId);
        press(-2, -5);
        assertEquals(12, GameState.screenId);
        assertEquals(2, gs().selected);
        assertEquals(GameState.upgradeCostsRow2[2] - 1, App.save.points);
        assertEquals(0, App.save.upgradeLevelC);
    }

    @Test
    public void standingsAndRoundPlaceRankByPointsWithTiesToTheLowerIndex() throws Exception {
        Profile p = profile(true);
        p.currentStage = 6;
        // Races 1-3 place cars 1, 0, 3, 2, 4, 5; races 4-6 place cars 1, 3, 0, 2, 5, 4.
        int[][] order = {{1, 0, 3, 2, 4, 5}, {1, 3, 0, 2, 5, 4}};
        // Places come from the car orders: race i uses order[i / 3], so races 0 to 2 use the first
        // order and races 3 to 5 the second.
        for (int i = 0; i < 6; i++) {
            for (int place = 0; place < 6; place++) {
                p.raceResults[order[i / 3][place]][i] = place + 1;
            }
        }
        // Totals: car 1 60, cars 0 and 3 30, car 2 18, cars 4 and 5 9.
        assertEquals(2, gs().getRank(1));
        // The round 1 place is 2 because cars 0 and 3 tie at 30 and the lower index ranks first.
        // Round 2 has no points, so its place is 0.
        assertEquals("no place without points", 0, gs().getRank(2));
        show(3, 2);
        press(-5);
        assertEquals(1, gs().selected);
        // Each standing is a place-and-name line, then strings[88] with two numbers. The ties at
        // 30 and at 9 list the lower car index first.
        String want = "1." + App.strings[90] + "\n" + App.strings[88] + "10/60\n2.Tester\n" + App.strings[88] + "4/30\n3."
            + App.strings[92] + "\n" + App.strings[88] + "6/30\n4." + App.strings[91] + "\n" + App.strings[88] + "3/18\n5."
            + App.strings[93] + "\n" + App.strings[88] + "1/9\n6." + App.strings[94] + "\n" + App.strings[88] + "2/9\n";
        String f = frame();
        assertTrue(f, f.contains(want));
        // Two pages to the right show the round place, 2.
        press(-4, -4);
        assertTrue(frame().contains(App.strings[115] + "2\n"));
    }
}
