/*
 * Takes a target from a score of 3950, so the 4000 goal is passed. This opens the second city,
 * shows the new city notice, adds the city to the level list and keeps the stage in the record
 * store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewCityTest
{
    @Test
    public void reaching4000OpensTheNextCityAlsoAfterARestart()
    {
        Phone.start();
        Phone.toMainMenu();
        Phone.play(0);
        GameThread.player.score = 3950;
        Phone.takeTarget();
        assertEquals(2, GameThread.stage);
        assertTrue(GameThread.showNewCity);
        Phone.showsText("Доступен новый город", 0, 280, 240, 20);

        Phone.press(MainCanvas.softKeyLeft);
        Phone.waitFor("the pause menu", () -> MainCanvas.screenState == 2);
        Phone.choose(CMidlet.MenuMain[0]);
        // The list now holds two cities and the back row.
        assertEquals(3, MainCanvas.menuItems.length);
        assertEquals(CMidlet.MenuMainSelGame[1], MainCanvas.menuItems[1]);

        // The next run reads the stage back from the record store.
        GameThread.stage = 1;
        new MainCanvas();
        assertEquals(2, GameThread.stage);
    }
}
