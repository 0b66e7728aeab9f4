/*
 * Boots to the main menu and checks that its first row opens name entry. Typing '2' twice and then
 * fire stores the name "B" and opens screen 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest {
    @Test
    public void introRunsOutIntoMainMenuWhoseFirstRowAsksForTheNameThenOpensTimeTrial() throws Exception {
        App app = Phone.menu();
        assertEquals(0, GameState.screenId);
        assertEquals(App.strings[35], app.gameState.labels[0]);
        Phone.key(-5);
        assertEquals(25, GameState.screenId);
        Phone.keys('2', '2', -5);
        assertEquals(4, GameState.screenId);
        assertEquals("B", new String(App.save.playerNameChars).trim());
    }
}
