/*
 * Sets the task kind to 4, the stolen car, and takes the target, which leaves the player at the
 * map's left or right edge. The player must then be able to walk back along the same row.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StolenCarTest
{
    @Test
    public void afterAStolenCarHasLeftTheMapThePlayerWalksOnAlongItsRow()
    {
        Phone.start();
        Phone.toMainMenu();
        Phone.play(0);
        PlayerState player = GameThread.player;
        // Kind 4 is forced before the target is taken, so the reward ends with the car driving
        // off.
        PlayerState.itemType = 4;
        Phone.takeTarget();
        int x = player.x, y = player.y;
        // A right edge of mapWidth - 22 keeps the 22-pixel box on the map.
        assertTrue("the car left the player at the map's edge", x == 0 || x == GameThread.mapWidth - 22);

        // The key walks the player back into the map from whichever edge it was left at.
        Phone.hold(x == 0 ? '6' : '4', 600);
        assertTrue("the player walks back along the row", Math.abs(player.x - x) > 20);
        assertEquals("on the same row", y, player.y);
    }
}
