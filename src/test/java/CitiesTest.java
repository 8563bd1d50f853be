/*
 * Plays the three cities in turn. Each map is checked against the positions play relies on, and
 * each city's reward and car count are checked. Reaching the goal opens only the next city, and
 * the stage reached is read back by a fresh canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The three level rows: their maps, their rewards and the cities they open. */
public class CitiesTest
{
    /**
     * Cells are stored row by row, mapCols per row, and the tile kind is the cell value modulo
     * 256.
     */
    private static int tile(GameThread game, int col, int row)
    {
        return game.mapTiles[row * GameThread.mapCols + col] % 256;
    }

    /**
     * The start point (88, 73) falls in column 2, row 1. Each spawn point's tile and the tile to
     * its right must both be road kinds 4..21 so that a car fits.
     */
    private static void assertMapFitsPlay(GameThread game)
    {
        assertEquals(20 * 44, GameThread.mapWidth);
        assertEquals(21 * 44, GameThread.mapHeight);
        assertTrue("spawn points for cars and targets", game.spawnCount >= 10);
        int start = tile(game, 88 / 44, 73 / 44);
        assertTrue("the start is walkable", start >= 1 && start <= 21);
        for(int i = 0; i < game.spawnCount; i++)
            for(int col = game.spawnCol[i]; col <= game.spawnCol[i] + 1; col++)
                assertTrue("a car fits at spawn point " + i, tile(game, col, game.spawnRow[i]) >= 4 && tile(game, col, game.spawnRow[i]) <= 21);
    }

    /**
     * Pausing shows the resume menu, whose new game row is the main menu's own string, so
     * Phone.play can pick it.
     */
    private static void playFromPause(int city)
    {
        Phone.press(MainCanvas.softKeyLeft);
        Phone.waitFor("the pause menu", () -> MainCanvas.screenState == 2);
        Phone.play(city);
    }

    @Test
    public void eachCityReadsItsMapPaysByDifficultyAndOpensTheNext()
    {
        Phone.start();
        Phone.toMainMenu();
        // All three cities are opened up front so that the level list holds every row; the first
        // city's reward must still leave stage at 2.
        GameThread.stage = 2;
        Phone.play(0);
        GameThread game = MainCanvas.renderer;
        assertMapFitsPlay(game);
        assertEquals("one car, single pay", 100, game.itemPoints);
        // 3950 plus the 100 reward passes 4000.
        GameThread.player.score = 3950;
        Phone.takeTarget();
        assertEquals("the first city opens only the second", 2, GameThread.stage);

        playFromPause(1);
        assertMapFitsPlay(game);
        int[] ground = new int[1];
        // The top-left pixel of picture 0 tells the second city's pictures from the first's.
        GameThread.images[0].getRGB(ground, 0, 1, 0, 0, 1, 1);
        assertEquals("the second city's own pictures", 0x8A7D3C, ground[0] & 0xFFFFFF);
        GameThread.player.score = 3950;
        Phone.takeTarget();
        assertEquals(3, GameThread.stage);

        playFromPause(2);
        assertEquals(5, game.spriteCount);
        assertEquals("five cars, triple pay", 900, game.itemPoints);
        // In the last city the goal part of the score line is a tilde, not a number.
        assertEquals("0$/~$", GameThread.scoreText);
        Phone.takeTarget();
        assertEquals(900, GameThread.player.score);
        // The last city opens nothing further.
        assertEquals(3, GameThread.stage);

        // The next run reads the third city back from the record store.
        GameThread.stage = 1;
        // Building a new canvas reloads the stage from the store.
        new MainCanvas();
        assertEquals(3, GameThread.stage);
    }
}
