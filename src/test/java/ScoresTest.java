/*
 * Checks that addScore keeps the five best scores in falling order.
 */
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class ScoresTest
{
    @Test
    public void aScoreTakesItsPlaceInTheTableOfFive()
    {
        MainCanvas.scores = new int[]{ 4999, 3999, 2999, 1999, 999 };
        MainCanvas.addScore(500);
        assertArrayEquals("too low for the table", new int[]{ 4999, 3999, 2999, 1999, 999 }, MainCanvas.scores);
        MainCanvas.addScore(6000);
        assertArrayEquals(new int[]{ 6000, 4999, 3999, 2999, 1999 }, MainCanvas.scores);
        // An equal score goes below the one already there, so 1999 drops off and the new 2999 is
        // fifth.
        MainCanvas.addScore(2999);
        assertArrayEquals("an equal score goes below", new int[]{ 6000, 4999, 3999, 2999, 2999 }, MainCanvas.scores);
    }
}
