/*
 * The left soft key stops play and shows the resume menu with the cursor on its first row.
 * Resuming keeps the score and movement. Choosing new game from the pause menu resets the player
 * and the round state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest
{
    @Test
    public void leftSoftKeyPausesResumeGoesOnAndNewGameStartsAfresh()
    {
        Phone.start();
        Phone.toMainMenu();
        Phone.play(0);
        GameThread.maxSpeed = 0; // the traffic stands, so that it cannot catch the player
        PlayerState player = GameThread.player;
        player.score = 700;
        Phone.press(MainCanvas.softKeyLeft);
        Phone.waitFor("the pause menu", () -> MainCanvas.screenState == 2 && !GameThread.running);
        // The same array instance is expected, not an equal copy.
        assertSame(CMidlet.MenuMainResume, MainCanvas.menuItems);
        assertEquals(0, MainCanvas.selectedIndex);
        int x = player.x;
        // Several game ticks pass while paused, yet the player must not move.
        Phone.sleep(300);
        assertEquals("play stands still", x, player.x);

        Phone.press('5');
        Phone.waitFor("play again", () -> GameThread.running && GameThread.gameState == 1);
        assertEquals(700, player.score);
        Phone.hold('6', 400);
        assertTrue("6 moves right", player.x > x);

        Phone.press(MainCanvas.softKeyLeft);
        Phone.waitFor("the pause menu", () -> MainCanvas.screenState == 2);
        Phone.play(0);
        // A new game puts the player back at x 88, with no rounds and no bonus.
        assertEquals(88, player.x);
        assertEquals(0, MainCanvas.renderer.roundCount);
        assertFalse(MainCanvas.renderer.bonusActive);
    }
}
