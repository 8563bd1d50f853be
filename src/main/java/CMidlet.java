import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the menu canvas and starts the game thread; holds the texts and the helpers
 * that both screens share.
 */
public final class CMidlet extends MIDlet
{
    public static CMidlet Instance;

    public static MainCanvas Menu;

    // Set while the game thread has a city's pictures to load.
    public static boolean bLoadImage;

    public static String[] MenuMain;

    public static String[] MenuMainResume;

    // One row per city, in difficulty order, then the back row.
    public static String[] MenuMainSelGame = { "Город 1", "Город 2", "Город 3", "Назад" };

    public static String[] STR_MAS_HINT = { "Прячьтесь от машин во дворах", "Стрелка ведет к цели",
            "Держите 5 у цели", "Метки у края - машины" };

    // The info screen sets the lines after the first in pairs.
    public static String[] Info = { "Версия 1.0", "Графика и музыка:", "заглушки", "MIDP 2.0, CLDC 1.1", "5 - назад" };

    private static Random random = new Random();

    private static Player music;

    public void startApp()
    {
        // This is set first, because ReplayMusic finds its resources through Instance.
        Instance = this;
        Menu = new MainCanvas();
        Display.getDisplay(this).setCurrent(Menu);
        MainCanvas.renderer.start();
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
    }

    /**
     * Builds the menus; the sound row shows the current setting. The pause menu holds the main
     * menu's own rows, which MainCanvas compares by reference.
     */
    public static void Init()
    {
        // The sound row's text is fixed here, so a change of soundEnabled shows only after Init
        // runs again.
        MenuMain = new String[]{ "Новая игра", MainCanvas.soundEnabled ? "Звук включен" : "Звук выключен",
                "Управление", "Рекорды", "Инфо", "Выход" };
        MenuMainResume = new String[]{ "Продолжить", MenuMain[0], MenuMain[1], MenuMain[2], MenuMain[3], MenuMain[4],
                MenuMain[5] };
    }

    public static int nextInt()
    {
        // The unsigned shift clears the sign bit, so the result is always 0..2147483647 and can
        // safely take a % for an index. For example, -2 >>> 1 gives 2147483647.
        return random.nextInt() >>> 1;
    }

    public static int abs(int value)
    {
        // Integer.MIN_VALUE has no positive counterpart, so it comes back unchanged and still
        // negative.
        return value < 0 ? -value : value;
    }

    public static synchronized void StopMusic()
    {
        if(music == null)
            return;
        music.close();
        music = null;
    }

    /**
     * Plays the menu tune from its start, over and over, while sound is on. A phone that cannot
     * play it stays silent and the game goes on.
     */
    public static synchronized void ReplayMusic()
    {
        // Closing the old player first means two tunes never play at once. Both methods are
        // synchronized so a stop cannot run in the middle of a replay.
        StopMusic();
        if(!MainCanvas.soundEnabled)
            return;
        try
        {
            music = Manager.createPlayer(Instance.getClass().getResourceAsStream("/menu.mid"), "audio/midi");
            // A loop count of -1 makes the player repeat without end.
            music.setLoopCount(-1);
            music.start();
        }
        catch(Exception ex) {}
    }

    public static void drawStringImage(Graphics g, String text, int x, int y, int anchor)
    {
        TextRenderer.drawText(g, text, x, y, anchor);
    }

    /**
     * Loads picture i of the folder into images[offset + i] for each set flag, moving the loading
     * bar on as it goes.
     */
    public static void loadImageRes(Image[] images, int offset, boolean[] flags, String folder, boolean flag)
    {
        for(int i = 0; i < flags.length; i++)
        {
            if(!flags[i])
                continue;
            try
            {
                // Pictures are named by index alone, with no extension. A picture that fails to
                // load leaves its slot as it was.
                images[offset + i] = Image.createImage(folder + "/" + i);
            }
            catch(Exception ex) {}
            // This counts every flagged picture, loaded or not, so the bar moves on even past a
            // missing file.
            GameThread.loadStep++;
            Menu.refresh();
        }
    }
}
