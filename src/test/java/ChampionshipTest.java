/*
 * Plays championship races in the booted game. Each test sets a profile's difficulty and stage,
 * starts the next race from the championship menu and forces its end. It then checks the stored
 * places, the money, the round places and the menu rows. finish ends a race by setting its lap
 * count to 0 under the app's lock, then waits up to five seconds for the results.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class ChampionshipTest {
    private App app;

    @Before
    public void menu() throws Exception {
        app = Phone.menu();
        // With a difficulty already chosen, the championship menu does not ask for one first.
        Phone.named().difficulty = 1;
        App.save.currentStage = 0;
    }

    /** Starts "Next race" from the championship menu. */
    private RaceScene nextRace() throws Exception {
        Phone.show(3, 0);
        Phone.key(-5);
        return Phone.race();
    }

    /** Ends the race on its next frame: the player has passed the lap count. */
    private void finish(final RaceScene race) throws Exception {
        synchronized (app) {
            race.lapCount = 0;
        }
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return race.resultsShown;
            }
        }, 5000);
    }

    /** Places of races 0..count-1: the player's place, the rivals in order around it. */
    private static void fill(int count, int playerPlace) {
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < 6; j++) {
                // Each race gets places 1 to 6 once. With playerPlace 2, car 0 is 2, car 1 is 1,
                // and cars 2 to 5 are 3 to 6.
                App.save.raceResults[j][i] = j == 0 ? playerPlace : j < playerPlace ? j : j + 1;
            }
        }
    }

    @Test
    public void sixCarsRaceOvertakeAndContinueStoresThePlacesPaysAndShowsTheStandings() throws Exception {
        final RaceScene race = nextRace();
        assertEquals(3, race.gameMode);
        assertEquals(6, race.lapCount);
        assertEquals(6, race.carsAI.carIndex);
        // Waits up to 20 seconds for a rival to pass the player, then checks that the six cars
        // hold six different places.
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return race.carsAI.getPosition(0) > 1;
            }
        }, 20000);
        boolean[] seen = new boolean[7];
        for (int j = 0; j < 6; j++) {
            seen[race.carsAI.getPosition(j)] = true;
        }
        for (int p = 1; p <= 6; p++) {
            assertTrue(seen[p]);
        }
        finish(race);
        int place = race.carPositions[0];
        assertTrue(place > 1);
        assertEquals(RaceScene.rankPayoutsA[place - 1], race.rewardAmount);
        assertEquals(RaceScene.pointsTable[place - 1], race.scoreValue);
        Phone.key(-5);
        Phone.backInMenu();
        assertEquals(24, GameState.screenId);
        assertEquals(1, app.gameState.selected);
        for (int j = 0; j < 6; j++) {
            assertEquals(race.carPositions[j], App.save.raceResults[j][0]);
        }
        // The record bonus for track 0 may be paid as well, so the money is the reward plus
        // whatever that bonus was.
        assertEquals(race.rewardAmount + App.save.recordBonusesPaid[0], App.save.points);
        assertEquals(1, App.save.currentStage);
        assertEquals(RaceScene.rankPayoutsA[place - 1], app.gameState.prizeMoney(0));
        Phone.show(4, 0);
        // Row state 0 means open and 2 means locked, as the menu tests read them.
        assertEquals(0, app.gameState.rowState[1]);
        assertEquals(2, app.gameState.rowState[2]);
    }

    @Test
    public void leavingTheStandingsAfterTheSixthRaceShowsTheRoundPlaceThenTheMenu() throws Exception {
        // Five races done with the player second each time, plus stage 5, make this the sixth
        // race, the last of round 1.
        fill(5, 2);
        App.save.currentStage = 5;
        RaceScene race = nextRace();
        assertEquals(RaceScene.slotLayout[5], race.trackSlot);
        finish(race);
        assertEquals(RaceScene.rankPayoutsA[0], race.rewardAmount);
        Phone.key(-5);
        Phone.backInMenu();
        assertEquals(6, App.save.currentStage);
        assertTrue(app.gameState.roundFinished);
        assertEquals(2, app.gameState.getRank(1));
        assertFalse(App.save.championshipOver);
        // Back leaves the standings for the round-place screen. Any key then returns to the menu,
        // and a second back reaches the championship menu.
        Phone.key(-7);
        assertTrue(app.currentScene instanceof StageResultScene);
        Phone.key(-5);
        assertTrue(app.currentScene instanceof GameState);
        Phone.key(-7);
        assertEquals(3, GameState.screenId);
        assertEquals(0, app.gameState.rowState[0]);
    }

    @Test
    public void aRoundPlaceWorseThanThirdOrTheThirdRoundEndsTheChampionship() throws Exception {
        fill(5, 6);
        App.save.currentStage = 5;
        finish(nextRace());
        Phone.key(-5);
        Phone.backInMenu();
        assertEquals(5, app.gameState.getRank(1));
        assertTrue(App.save.championshipOver);
        Phone.show(3, 0);
        assertEquals(2, app.gameState.rowState[0]);

        // Stage 17 is the last race. This time the round place is first, yet the championship
        // still ends with that third round.
        Phone.named().difficulty = 0;
        App.save.currentStage = 17;
        RaceScene race = nextRace();
        finish(race);
        assertEquals(RaceScene.rankPayoutsC[0], race.rewardAmount);
        Phone.key(-5);
        Phone.backInMenu();
        assertEquals(1, app.gameState.getRank(3));
        assertTrue(App.save.championshipOver);
    }
}
