import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.junit.Assert;

/**
 * Starts the game as a player's 240x320 phone does, in MicroEmulator without a window, and
 * presses keys through its canvas. The game thread never ends, so a JVM starts the game once.
 */
final class Phone
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    static void start()
    {
        new Thread(() -> org.microemu.app.Headless.main(new String[]{ "--resizableDevice", "240", "320",
                "--appclassloader", "system", "CMidlet" })).start();
        waitFor("the canvas", () -> CMidlet.Menu != null && MainCanvas.running);
    }

    static void toMainMenu()
    {
        waitFor("the main menu", () -> MainCanvas.screenState == 1 && MainCanvas.menuItems == CMidlet.MenuMain);
    }

    static void waitFor(String what, BooleanSupplier done)
    {
        long end = System.currentTimeMillis() + 15000;
        while(!done.getAsBoolean())
        {
            if(System.currentTimeMillis() > end)
                Assert.fail("no " + what + " in 15 s");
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
            throw new RuntimeException(ex);
        }
    }

    static void press(int keyCode)
    {
        CMidlet.Menu.keyPressed(keyCode);
        CMidlet.Menu.keyReleased(keyCode);
    }

    /** Moves the cursor down to the row, then presses 5. */
    static void choose(String row)
    {
        for(int i = 0; MainCanvas.menuItems[MainCanvas.selectedIndex] != row; i++)
        {
            Assert.assertTrue("no row " + row, i < MainCanvas.menuItems.length);
            press('8');
        }
        press('5');
    }

    /** Paints the canvas as the phone does and counts the white (text) pixels in a box. */
    static int whitePixels(int x, int y, int width, int height)
    {
        Image screen = Image.createImage(240, 320);
        CMidlet.Menu.paint(screen.getGraphics());
        int[] rgb = new int[width * height];
        screen.getRGB(rgb, 0, width, x, y, width, height);
        int count = 0;
        for(int i = 0; i < rgb.length; i++)
            if((rgb[i] & 0xFFFFFF) == 0xFFFFFF)
                count++;
        return count;
    }
}
