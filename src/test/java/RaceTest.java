/*
 * Drives the booted game and checks what a race records. Most tests send key codes through Phone
 * and read the state of RaceScene, GameState and App.save after each step. The challenge test
 * calls finishRace directly and reads rewards and best scores. The lap test builds a CarsAI from a
 * loaded track and ticks it by hand, with no scene. The App instance is shared by all tests, and
 * so are the static fields of RaceScene; before each test the menu is reached and App.save is set
 * to a new named profile.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.m3g.Group;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class RaceTest {
    /**
     * Phone boots the App once per JVM, so every test here gets the same instance.
     */
    private App app;

    @Before
    public void menu() throws Exception {
        app = Phone.menu();
        // A new Profile for each test means that points, bonuses and best times from an earlier
        // test cannot reach the assertions.
        Phone.named();
    }

    /** Holds the throttle and steers by the prompt the race shows, braking before sharp bends. */
    private void driveToFinish(RaceScene race) throws Exception {
        RaceScene.debugTiming = true;
        RaceScene.debugFrameTime = 0.12f;
        // Holds the key code pressed now, or 0 when none is pressed; a key is only sent when the
        // wanted code changes.
        int held = 0;
        int steer = 0;
        // Caps the drive at 240 s, so a car that never finishes fails the assertion below instead
        // of hanging the run.
        long end = System.currentTimeMillis() + 240000;
        while (race.carsAI.isRaceRunning() && System.currentTimeMillis() < end) {
            float a = race.carsAI.getSteeringAngle();
            // Worked cases: an angle of 30 holds -2 with -4; an angle of 10 holds -1 with -4; an
            // angle of -3 holds -1 with no side key.
            int pedal = a > 25 || a < -25 ? -2 : -1;
            int side = a > 5 ? -4 : a < -5 ? -3 : 0;
            // pedal is never 0, so from the first pass on one pedal key is held, and the old one
            // is released before the new one is pressed.
            if (pedal != held) {
                if (held != 0) {
                    Phone.release(held);
                }
                Phone.press(pedal);
                held = pedal;
            }
            if (side != steer) {
                if (steer != 0) {
                    Phone.release(steer);
                }
                if (side != 0) {
                    Phone.press(side);
                }
                steer = side;
            }
            Thread.sleep(20);
        }
        Phone.release(held);
        Phone.release(steer);
        RaceScene.debugTiming = false;
        assertFalse("lap not finished", race.carsAI.isRaceRunning());
    }

    private RaceScene startsAfterLights() throws Exception {
        final RaceScene race = Phone.race();
        // The race is shown before its clock runs, so this method checks that the start waits for
        // the clock to begin.
        assertFalse(RaceScene.raceClockRunning);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return RaceScene.raceClockRunning;
            }
        }, 10000);
        return race;
    }

    @Test
    public void timeTrialLapIsTimedKeptAsBestLapWithItsBonusAndContinueReturnsToTheTrackList() throws Exception {
        Phone.show(0, 0);
        Phone.key(-5);
        // The first -5 on screen 0, row 0, opens screen 4, the screen the final assertion expects
        // to come back to.
        assertEquals(4, GameState.screenId);
        Phone.key(-5);
        RaceScene race = startsAfterLights();
        assertEquals(4, race.gameMode);
        assertEquals(1, race.lapCount);
        driveToFinish(race);
        Phone.frames(3);
        assertTrue(race.resultsShown);
        int lap = race.carsAI.getRaceTime(0);
        assertTrue(lap > 0);
        // The profile is new, so the first timed lap is the best lap, and its bonus is the only
        // source of points.
        assertEquals(lap, App.save.bestLapTimes[0]);
        assertEquals(race.bonusPoints, App.save.recordBonusesPaid[0]);
        assertEquals(race.bonusPoints, App.save.points);
        Phone.key(-5);
        Phone.backInMenu();
        assertEquals(4, GameState.screenId);
    }

    @Test
    public void challengeTiersPayOnlyTheImprovementKeepTheBestScoreAndFlagRunsOverTheLimit() throws Exception {
        Phone.show(0, 2);
        Phone.key(-5);
        Phone.keys(-2, -5);
        assertEquals(26, GameState.screenId);
        Phone.key(-5);
        RaceScene race = Phone.race();
        assertEquals(1, race.gameMode);
        assertEquals(2, race.trackSlot);
        // Takes the same lock on app that Phone.show takes, around the direct calls into the
        // scene.
        synchronized (app) {
            race.scoreValue = 55;
            race.finishRace(60000);
            // With a score of 55 the run pays 300. A later score of 72 pays another 300 (600 in
            // all) and becomes the best in slot 1, which matches gameMode 1.
            assertEquals(300, race.rewardAmount);
            assertEquals(300, App.save.points);
            race.scoreValue = 72;
            race.finishRace(60000);
            assertEquals(300, race.rewardAmount);
            assertEquals(600, App.save.points);
            assertEquals(72, App.save.challengeBestScores[1]);
            race.scoreValue = 40;
            race.finishRace(60000);
            // 40 is below the kept best of 72, so it pays nothing and the best stays 72.
            assertEquals(0, race.rewardAmount);
            assertEquals(72, App.save.challengeBestScores[1]);
            race.scoreValue = 80;
            // A time of 100001 sets timeOver and adds no points, even though the score of 80 beats
            // the best.
            race.finishRace(100001);
            assertTrue(race.timeOver);
            assertEquals(600, App.save.points);
            // In mode 2 the finish time is kept in slot 2, and a lower time counts as better.
            // 78000 pays 300. 91000 is over the limit and is not kept. 74000 then replaces 78000
            // and pays 300.
            race.gameMode = 2;
            race.finishRace(78000);
            assertEquals(300, race.rewardAmount);
            assertEquals(78000, App.save.challengeBestScores[2]);
            race.finishRace(91000);
            assertTrue(race.timeOver);
            assertEquals(78000, App.save.challengeBestScores[2]);
            race.finishRace(74000);
            assertEquals(300, race.rewardAmount);
            assertEquals(74000, App.save.challengeBestScores[2]);
        }
        Phone.key(-5);
        Phone.backInMenu();
    }

    @Test
    public void pauseMenuFreezesTheClockTogglesSoundRestartsAndQuits() throws Exception {
        // With hints on, the race opens on its help, and showing that help clears the profile
        // flag.
        App.save.hintsEnabled = true;
        Phone.show(0, 0);
        Phone.keys(-5, -5);
        RaceScene race = Phone.race();
        assertTrue(race.menuActive && race.helpShown);
        assertFalse(App.save.hintsEnabled);
        Phone.key(-7);
        startsAfterLights();
        // '#' sets camera 3 and '*' sets camera 2. A second '*' goes back to 3, so the two keys
        // step in opposite directions.
        Phone.key('#');
        assertEquals(3, RaceScene.cameraIndex);
        Phone.key('*');
        assertEquals(2, RaceScene.cameraIndex);
        Phone.key('*');
        assertEquals(3, RaceScene.cameraIndex);
        Phone.key(-6);
        assertTrue(race.menuActive);
        Phone.frames(2);
        // About 10 frames pass with the menu open, and the race clock must not move.
        int clock = race.raceTime;
        Phone.frames(10);
        assertEquals(clock, race.raceTime);
        Phone.keys(-2, -5);
        // The first choice of the row sets musicLevel to 0, and choosing it again sets it back to
        // 3.
        assertEquals(0, App.save.musicLevel);
        Phone.key(-5);
        assertEquals(3, App.save.musicLevel);
        Phone.keys(-2, -5);
        assertTrue(race.confirmOpen);
        // Confirming the restart closes the menu. The clock stops again because a new start is
        // under way.
        Phone.keys(-1, -5);
        assertFalse(race.menuActive);
        assertFalse(RaceScene.raceClockRunning);
        // The menu is reopened, one row up is chosen, and the quit dialog opens; the next -5
        // returns to the track list.
        Phone.keys(-6, -1, -5);
        assertTrue(race.quitDialogOpen);
        Phone.key(-5);
        Phone.backInMenu();
        assertEquals(4, GameState.screenId);
    }

    @Test
    public void thePhonePausingTheGameOpensTheRaceMenuAndStopsTheRaceClockUntilShownAgain() throws Exception {
        Phone.show(4, 0);
        Phone.key(-5);
        RaceScene race = startsAfterLights();
        // A pause from the host opens the race menu and stops the frame timer. Resuming starts the
        // timer again, but the menu stays open until a key closes it.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(race.menuActive);
        assertFalse(race.frameTimer.running);
        MIDletBridge.getMIDletAccess().startApp();
        assertTrue(race.frameTimer.running);
        assertTrue(race.menuActive);
        Phone.keys(-5);
        assertFalse(race.menuActive);
        Phone.keys(-6, -1, -5, -5);
        Phone.backInMenu();
    }

    @Test
    public void lapsCountOnlyForwardOverTheLineAfterTheFarHalfAndReversingIsWrongWay() {
        // The static track group is set to a new Group before this track is loaded with no
        // RaceScene shown.
        RaceScene.trackGroup = new Group();
        CarManager track = new CarManager(app);
        track.load(4);
        Group cars = new Group();
        // Adds one empty Group for each of the six cars that placeCars sets up.
        for (int i = 0; i < 6; i++) {
            cars.addChild(new Group());
        }
        CarsAI ai = new CarsAI(track.pathPoints, track.pathDirections, cars, track.pathLength, track.trackData, 4, App.aiSettings, 1.0f);
        ai.placeCars(track.startPositions, 6, 3, 2);
        ai.braking = true;
        // Ninety ticks of 33 time units with braking held make car 0's speed negative, and moving
        // backwards is flagged as wrong way.
        for (int t = 0; t < 90; t++) {
            ai.tick(0, 30, true, true, t * 33, true);
        }
        assertTrue(ai.getSpeed(0) < 0);
        assertTrue(ai.isWrongWay());
        ai.braking = false;
        ai.accelerating = true;
        // Three hundred ticks of throttle carry the car forward over the line, so lap 1 is counted
        // and the wrong-way flag clears.
        for (int t = 0; t < 300; t++) {
            ai.tick(0, 30, true, true, t * 33, true);
        }
        assertEquals(1, ai.getLap(0));
        assertFalse(ai.isWrongWay());
    }
}
