/*
 * Plays the first city. The hint and the arrow show, the car drives only on road tiles 4..21, the
 * camera follows the player and the keys move the player. Standing on a bug sends it flying.
 * Taking the target pays itemPoints, updates the score line and counts a round.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest
{
    @Test
    public void playerWalksTheCityAmidTrafficAndBreaksIntoTheTarget()
    {
        Phone.start();
        Phone.toMainMenu();
        Phone.play(0);
        GameThread game = MainCanvas.renderer;
        PlayerState player = GameThread.player;
        Phone.showsText("the task hint", 0, 70, 240, 20);
        assertNotEquals("the arrow points off screen", 4, game.arrowIndex);

        assertEquals(1, game.spriteCount);
        int carX = game.spriteX[0], carY = game.spriteY[0];
        Phone.waitFor("the car to drive", () -> game.spriteX[0] != carX || game.spriteY[0] != carY);
        // The tile under the car's position, column x / 44 and row y / 44, must be a road kind.
        int tile = game.mapTiles[game.spriteY[0] / 44 * GameThread.mapCols + game.spriteX[0] / 44] % 256;
        assertTrue("the car keeps to the road", tile >= 4 && tile <= 21);
        // From here on the stopped car cannot catch the player.
        GameThread.maxSpeed = 0; // the car stops, so that it cannot catch the player below

        int y = player.y;
        Phone.down(Phone.DOWN);
        // The key is held until the camera scrolls, so the move is large enough to measure.
        Phone.waitFor("the camera to follow", () -> GameThread.cameraY > 0);
        Phone.up(Phone.DOWN);
        assertTrue("down moves down", player.y > y);
        Phone.down('2');
        // y below 88 means the player's bottom edge is above tile row 2.
        Phone.waitFor("2 to move up to the first road", () -> player.y < 88);
        Phone.up('2');
        int x = player.x;
        Phone.hold('6', 600);
        assertTrue("6 moves right", player.x > x + 20);

        player.x = GameThread.bugX[0][0];
        player.y = GameThread.bugY[0][0];
        Phone.waitFor("the bugs to fly off", () -> GameThread.bugFlying[0]);

        int points = game.itemPoints;
        Phone.takeTarget();
        assertEquals(points, player.score);
        // The score line reads reward, then the 4000 goal of the first city.
        assertEquals(points + "$/4000$", GameThread.scoreText);
        assertEquals(1, game.roundCount);
    }
}
