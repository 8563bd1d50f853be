/*
 * Picks the first city and follows the loading screen, state 8, until it waits for a key. Play
 * starts only when 5 is pressed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.stream.IntStream;

import org.junit.Test;

public class LoadingTest
{
    @Test
    public void loadingShowsTheHintAndFillsTheBarThen5StartsPlay()
    {
        Phone.start();
        Phone.toMainMenu();
        Phone.choose(CMidlet.MenuMain[0]);
        Phone.choose(CMidlet.MenuMainSelGame[0]);
        assertEquals(8, MainCanvas.screenState);
        // Loading is over once bLoadImage is cleared and the canvas is waiting for the key.
        Phone.waitFor("the loaded city", () -> !CMidlet.bLoadImage && MainCanvas.loadingPending);
        assertEquals(GameThread.totalLoading, GameThread.loadStep);
        Phone.showsText("the hint", 0, 70, 240, 20);
        Phone.showsText("the prompt to go on", 0, 280, 240, 20);
        // The 118-pixel line at y 313 turns all red only once the bar is full.
        Phone.waitFor("the full bar", () -> IntStream.of(Phone.screen(61, 313, 118, 1)).allMatch(rgb -> (rgb & 0xFFFFFF) == 0xFF0000));
        assertFalse(GameThread.running);

        Phone.press('5');
        Phone.waitFor("play", () -> GameThread.running && GameThread.gameState == 1);
    }
}
