/*
 * Checks that on a first run the level list, state 7, holds only the first city and the back row,
 * and that choosing back returns to the main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelListTest
{
    @Test
    public void newGameListsTheOpenedCitiesAndBackReturns()
    {
        Phone.start();
        Phone.toMainMenu();
        Phone.choose(CMidlet.MenuMain[0]);
        assertEquals(7, MainCanvas.screenState);
        assertArrayEquals(new String[]{ CMidlet.MenuMainSelGame[0], CMidlet.MenuMainSelGame[3] }, MainCanvas.menuItems);
        Phone.choose(CMidlet.MenuMainSelGame[3]);
        Phone.toMainMenu();
    }
}
