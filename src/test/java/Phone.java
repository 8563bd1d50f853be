import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.junit.Assert;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Starts the game as a player's 240x320 phone does, in MicroEmulator without a window, and
 * presses keys through its canvas. The game thread never ends, so a JVM starts the game once.
 */
final class Phone
{
    /**
     * Digits go as their characters; '5' is the int 53.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /** Starts the game up to its first question, the sound prompt. */
    static void launch()
    {
        // The system class loader makes the MIDlet's classes the same ones whose statics this
        // class reads. A thread of its own lets the caller go on while the emulator runs.
        new Thread(() -> org.microemu.app.Headless.main(new String[]{ "--resizableDevice", "240", "320",
                "--appclassloader", "system", "CMidlet" })).start();
        // Screen state 6 is the sound prompt.
        waitFor("the sound prompt", () -> CMidlet.Menu != null && MainCanvas.screenState == 6);
    }

    /** Starts the game and answers the sound prompt with YES. */
    static void start()
    {
        launch();
        press(MainCanvas.softKeyLeft);
    }

    static void toMainMenu()
    {
        waitFor("the main menu", () -> MainCanvas.screenState == 1 && MainCanvas.menuItems == CMidlet.MenuMain);
    }

    static void waitFor(String what, BooleanSupplier done)
    {
        // Conditions are polled every 20 ms, failing after 15 s.
        long end = System.currentTimeMillis() + 15000;
        while(!done.getAsBoolean())
        {
            if(System.currentTimeMillis() > end)
                Assert.fail("waited 15 s for " + what);
            sleep(20);
        }
    }

    static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch(InterruptedException ex)
        {
            // Rethrowing as unchecked spares every caller a throws clause.
            throw new RuntimeException(ex);
        }
    }

    /** Presses the key for long enough that the game thread, which looks every 50 ms, sees it. */
    static void press(int keyCode)
    {
        // 120 ms is more than two of the game thread's 50 ms looks.
        hold(keyCode, 120);
    }

    static void hold(int keyCode, long ms)
    {
        down(keyCode);
        sleep(ms);
        up(keyCode);
    }

    /** Key events reach the canvas on the phone's event thread, one after another with its paints. */
    static void down(int keyCode)
    {
        onEventThread(() -> CMidlet.Menu.keyPressed(keyCode));
    }

    static void up(int keyCode)
    {
        onEventThread(() -> CMidlet.Menu.keyReleased(keyCode));
    }

    private static void onEventThread(Runnable event)
    {
        // This is an array so the lambda can set it. Waiting for it means the key has been handled
        // before the caller checks anything.
        boolean[] done = { false };
        Display.getDisplay(CMidlet.Instance).callSerially(() -> {
            event.run();
            done[0] = true;
        });
        waitFor("the key event", () -> done[0]);
    }

    /** Moves the cursor down to the row, then presses 5. */
    static void choose(String row)
    {
        // Rows are matched by reference, so row must be the very String that menuItems holds.
        // After menuItems.length presses without a match, the test fails.
        for(int i = 0; MainCanvas.menuItems[MainCanvas.selectedIndex] != row; i++)
        {
            Assert.assertTrue("no row " + row, i < MainCanvas.menuItems.length);
            press('8');
        }
        press('5');
    }

    /** From the main menu: opens the level list, picks the city's row, waits out the loading and starts play. */
    static void play(int city)
    {
        choose(CMidlet.MenuMain[0]);
        choose(CMidlet.MenuMainSelGame[city]);
        waitFor("the loaded city", () -> !CMidlet.bLoadImage && GameThread.loadStep == GameThread.totalLoading);
        press('5');
        waitFor("play", () -> GameThread.running && GameThread.gameState == 1 && GameThread.player.score == 0);
    }

    /** Takes the traffic off the map, then holds 5 beside the target until the reward is paid. */
    static void takeTarget()
    {
        GameThread game = MainCanvas.renderer;
        int score = GameThread.player.score;
        // With no traffic, nothing can catch the player while 5 is held.
        game.spriteCount = 0;
        // This stands the player just right of the target, itemWidth px from its left edge.
        GameThread.player.x = game.pickupX + game.itemWidth;
        GameThread.player.y = game.pickupY;
        down('5');
        waitFor("the reward", () -> GameThread.player.score > score);
        up('5');
    }

    /** The colours of a box of the phone's screen as it shows now. */
    static int[] screen(int x, int y, int width, int height)
    {
        // The array is row-major, width entries per row.
        int[] rgb = new int[width * height];
        ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage()
                .getRGB(rgb, 0, width, x, y, width, height);
        return rgb;
    }

    /**
     * Waits until the screen shows text, some near-white pixels, in the box. A box all white is
     * the emulator clearing the screen before a paint, not text.
     */
    static void showsText(String what, int x, int y, int width, int height)
    {
        waitFor(what, () -> {
            int count = 0;
            for(int rgb : screen(x, y, width, height))
                if((rgb & 0xC0C0C0) == 0xC0C0C0)
                    count++;
            // For a 240x20 box, 16 to 2399 such pixels count as text.
            return count > 15 && count < width * height / 2;
        });
    }
}
