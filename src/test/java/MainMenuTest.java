/*
 * Checks cursor movement in the main menu and how the controls and info screens are left.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MainMenuTest
{
    /**
     * The game starts once per JVM, so all tests in the class share it and each begins at the main
     * menu.
     */
    @BeforeClass
    public static void startGame()
    {
        Phone.start();
    }

    @Before
    public void atMainMenu()
    {
        Phone.toMainMenu();
    }

    @Test
    public void cursorMovesWithDigitsAndArrowsAndWraps()
    {
        // From 0: 8 moves to 1 and DOWN to 2. Then 2 moves to 1, UP to 0, and UP wraps to 5.
        // Finally 8 wraps from 5 to 0.
        MainCanvas.selectedIndex = 0;
        Phone.press('8');
        Phone.press(Phone.DOWN);
        assertEquals(2, MainCanvas.selectedIndex);
        Phone.press('2');
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals("up from the first row wraps to the last", 5, MainCanvas.selectedIndex);
        Phone.press('8');
        assertEquals(0, MainCanvas.selectedIndex);
    }

    @Test
    public void controlsShowTheirTextAndAnyKeyGoesBack()
    {
        Phone.choose(CMidlet.MenuMain[2]);
        assertEquals(5, MainCanvas.screenState);
        Phone.showsText("the controls text", 10, 95, 220, 110);
        // Any key, even 7, leaves the controls screen.
        Phone.press('7');
        assertEquals(1, MainCanvas.screenState);
    }

    @Test
    public void infoShowsItsLinesAndOnly5GoesBack()
    {
        Phone.choose(CMidlet.MenuMain[4]);
        assertEquals(4, MainCanvas.screenState);
        Phone.showsText("the info lines", 15, 105, 200, 100);
        // On the info screen 7 does nothing; only 5 leaves it.
        Phone.press('7');
        assertEquals(4, MainCanvas.screenState);
        Phone.press('5');
        assertEquals(1, MainCanvas.screenState);
    }
}
