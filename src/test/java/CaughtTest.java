/*
 * Plays the first city and checks two outcomes. A still enemy over a player standing on a hiding
 * tile leaves play going. A player put on the traffic car is caught: the game passes through
 * states 10 and 11, waits for its prompt, then returns to the main menu with the score placed in
 * the records.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CaughtTest
{
    @Test
    public void aCarCatchesThePlayerUnlessHiddenAnd5ReturnsToTheMenu()
    {
        Phone.start();
        Phone.toMainMenu();
        Phone.play(0);
        GameThread.maxSpeed = 0; // the car stands where the player is put
        GameThread game = MainCanvas.renderer;
        PlayerState player = GameThread.player;
        player.score = 1234;

        // The enemy stands still over the player, whose right side is on the hiding place at (3, 2).
        player.x = 3 * 44 - 11;
        // 2 * 44 + 20 = 108 is the box's bottom edge, inside tile row 2 (88 to 131).
        player.y = 2 * 44 + 20;
        game.enemyX[0] = player.x - 40;
        game.enemyY[0] = player.y - 40;
        game.enemyDx[0] = 0;
        game.enemyDy[0] = 0;
        game.enemyCount = 1;
        // This lasts several 50 ms game ticks, long enough for a catch to have changed the state.
        Phone.sleep(300);
        assertEquals("hidden on tiles 1..3", 1, GameThread.gameState);
        // With the enemy gone, only the traffic car can end the round.
        game.enemyCount = 0;

        // With maxSpeed 0 the car stays put, so the player remains on it until the catch.
        player.x = game.spriteX[0] + 10;
        player.y = game.spriteY[0] - 20;
        Phone.waitFor("the caught frames", () -> GameThread.gameState == 10);
        Phone.waitFor("the caught picture", () -> GameThread.gameState == 11 && MainCanvas.caughtImage != null);
        Phone.showsText("ПОВЯЗАЛИ!", 0, 0, 240, 20);
        Phone.press('5');
        // A 5 pressed before the prompt must leave the caught screen showing.
        assertEquals("5 waits for the prompt", 11, GameThread.gameState);
        Phone.waitFor("the prompt to go on", () -> GameThread.continueHint);
        Phone.showsText("the prompt to go on", 0, 0, 80, 20);
        Phone.press('5');
        Phone.toMainMenu();
        // 1234 beats only the last default score, 999, which drops out of the table of five.
        assertArrayEquals(new int[]{ 4999, 3999, 2999, 1999, 1234 }, MainCanvas.scores);
    }
}
