/*
 * Checks that the splash with its logo, state 0, shows for about two seconds before the main menu
 * rows appear.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
    @Test
    public void splashShowsForAboutTwoSecondsThenTheMainMenu()
    {
        Phone.start();
        long splash = System.currentTimeMillis();
        Phone.waitFor("the splash", () -> MainCanvas.screenState == 0 && MainCanvas.logoImage != null);
        Phone.toMainMenu();
        long shown = System.currentTimeMillis() - splash;
        // The window from 1800 to 4000 ms leaves room for emulator timing around the two-second
        // splash.
        assertTrue("splash shown " + shown + " ms", shown > 1800 && shown < 4000);
        Phone.showsText("the menu rows", 38, 100, 150, 90);
    }
}
