/*
 * Drives the menu and start-up screens of a game laid out for a 240x320 area, which it centres on
 * the real display. It also detects soft key codes, and it keeps five high scores, the sound
 * setting and the stage in one record of the "Set" record store. startGame runs the start-up in
 * order: the sound prompt, about two seconds of splash, then the main menu. paint draws the screen
 * picked by screenState, or hands drawing to the GameThread while a game runs. keyPressed sends
 * keys either to menu handling or into keyMask for the game thread. Nearly all state is static and
 * shared with GameThread and CMidlet.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends Canvas 
{
    /**
     * Splash background from /240/l. startGame drops it after one second so drawSplash falls back
     * to the logo, and showMenu clears it again.
     */
    public static Image bgImage;

    /**
     * Logo from /240/o240. drawSplash shows it once bgImage is null, and startGame releases it
     * when the splash ends.
     */
    public static Image logoImage;

    /**
     * Loaded with the cursor by loadMenuImages and released by startLevel before a level loads;
     * this class only tests it for null.
     */
    public static Image menuImage;

    /**
     * Drawn beside the selected row, so loadMenuImages must have set it before any menu screen
     * paints.
     */
    public static Image cursorImage;

    public static Image caughtImage;

    /**
     * Game thread object; paint hands drawing to it while it runs and this canvas is not running.
     */
    public static GameThread renderer;

    /**
     * Chooses what drawScreen draws and how keys are handled: 0 splash, 1 main menu, 2 resume
     * menu, 3 records, 4 drawInfo, 5 controls, 6 sound prompt, 7 game select, 8 set by startLevel
     * until fire calls resumeFromLoad.
     */
    public static int screenState;

    /**
     * True while menus own the screen; when false, drawing goes to renderer and keys go into
     * keyMask.
     */
    public static boolean running;

    /**
     * False while a level is loading, so drawScreen draws only the loading screen.
     */
    public static boolean ready = true;

    /**
     * setMenu stores the given array itself except on screen 7, so writes such as updateSoundLabel
     * change the CMidlet array in place.
     */
    public static String[] menuItems;

    /**
     * Index into CMidlet.STR_MAS_HINT, taken from CMidlet.nextInt() in startLevel.
     */
    public int hintIndex;

    /**
     * Highlighted row of menuItems; setMenu resets it to 0.
     */
    public static int selectedIndex;

    /**
     * Row restored when leaving the records or controls screen, because showMenu and pauseGame
     * reset selectedIndex to 0.
     */
    public static int savedIndex;

    /**
     * True when the resume menu is open, so back actions call pauseGame instead of showMenu.
     */
    public static boolean paused;

    /**
     * Also routes back actions to pauseGame; only startGame sets it.
     */
    public static boolean resumable;

    /**
     * Cursor position that drawMenuList computes for the selected row.
     */
    public static int cursorX;

    public static int cursorY;

    /**
     * Left edge of the 240x320 area. For example, a 360-wide screen gives 180 - 120 = 60, and any
     * screen narrower than 236 gives 0.
     */
    public static int offsetX;

    public static int offsetY;

    public static int screenWidth;

    public static int screenHeight;

    /**
     * The "Set" store; saveScores closes and reopens it, so other code must always read it through
     * this field.
     */
    public static RecordStore recordStore;

    /**
     * High scores, highest first; addScore keeps that order.
     */
    public static int[] scores = new int[]{0, 0, 0, 0, 0};

    /**
     * Copied into scores by resetScores when no valid record exists.
     */
    public static int[] defaultScores = {4999, 3999, 2999, 1999, 999};

    /**
     * Saved with the scores by saveScores and changed by soundOn and soundOff.
     */
    public static boolean soundEnabled = true;

    /**
     * Codes found by detectSoftKeys; 0 means not found yet.
     */
    public static int softKeyLeft;

    public static int softKeyRight;

    /**
     * Held keys for the game thread: 2 up, 8 right, 32 down, 128 left, 2048 fire, 4096 and 8192
     * soft keys, plus a second bit for each digit key 1 to 9.
     */
    public static int keyMask;

    public static int prevKeyMask;

    /**
     * When set, the next paint clears the whole screen to black first and then clears the flag.
     */
    public static boolean needsRedraw;

    /**
     * Makes each of the two loading screens draw once: true asks for the loading text, false after
     * that until the continue prompt has been drawn.
     */
    public static boolean loadingPending;

    /**
     * Set by startGame and soundOn; this class never clears it.
     */
    public static boolean musicRequested;

    /**
     * Set at the end of paint; refresh waits on it.
     */
    public static boolean paintDone;

    // Soft key codes differ per vendor: probe known vendor classes first, then key names
    private void detectSoftKeys()
    {
        // Zero marks a key as not found; the fallback scan relies on that before filling in -6 and
        // -7.
        softKeyLeft = 0;
        softKeyRight = 0;
        try
        {
            // Loading this vendor class succeeds only on devices that ship it, and those get the
            // codes -1 and -4.
            Class.forName("com.siemens.mp.game.Light");
            softKeyLeft = -1;
            softKeyRight = -4;
            return;
        }
        catch (ClassNotFoundException ex)
        {
            try
            {
                // When this vendor class loads, the name of key -21 decides between the codes
                // -21/-22 and 21/22.
                Class.forName("com.motorola.phonebook.PhoneBookRecord");
                if(getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0)
                {
                    softKeyLeft = -21;
                    softKeyRight = -22;
                    return;
                }
                softKeyLeft = 21;
                softKeyRight = 22;
            }
            catch (ClassNotFoundException ex2)
            {
                try
                {
                    // Both checks run, so a -6 key named with SOFT overrides an earlier 21 match.
                    if(getKeyName(21).toUpperCase().indexOf("SOFT") >= 0)
                    {
                        softKeyLeft = 21;
                        softKeyRight = 22;
                    }
                    if(getKeyName(-6).toUpperCase().indexOf("SOFT") >= 0)
                    {
                        softKeyLeft = -6;
                        softKeyRight = -7;
                    }
                }
                catch(Exception ex3) {}
                // Fallback scan over key codes -127..126; a name containing "SOFT" and "1" marks
                // the left key, and one containing "2" marks the right key. A later match
                // overwrites an earlier one; a code whose name can't be read gives -6 or -7 only
                // to a key not found yet.
                int code = -127;
                while (code < 127)
                {
                    try
                    {
                        if(getKeyName(code).toUpperCase().indexOf("SOFT") >= 0)
                        {
                            if(getKeyName(code).indexOf("1") >= 0)
                                softKeyLeft = code;
                            if(getKeyName(code).indexOf("2") >= 0)
                                softKeyRight = code;
                        }
                    }
                    catch (Exception ex3)
                    {
                        if(softKeyLeft == 0)
                            softKeyLeft = -6;
                        if(softKeyRight == 0)
                            softKeyRight = -7;
                    }
                    code++;
                }
            }
        }
    }

    /**
     * Sets full-screen mode, finds the soft keys, centres the play area, and loads or resets the
     * saved record.
     */
    public MainCanvas()
    {
        keyMask = 0;
        // Full-screen mode is set before the size is read, so getWidth and getHeight cover the
        // whole display.
        setFullScreenMode(true);
        screenState = 0;
        detectSoftKeys();
        screenWidth = super.getWidth();
        screenHeight = super.getHeight();
        offsetX = (screenWidth / 2 - 120);
        offsetY = (screenHeight / 2 - 160);
        if(screenWidth + 4 < 240)
            offsetX = 0;
        if(screenHeight + 4 < 320)
            offsetY = 0;
        int numRecords = 0;
        try
        {
            // Opens or creates the store. A failure leaves numRecords at 0, which leads to
            // resetScores.
            recordStore = RecordStore.openRecordStore("Set", true);
            numRecords = recordStore.getNumRecords();
        }
        catch(Exception ex) {}
        // Anything other than exactly one record counts as no valid save, and the defaults are
        // written back as one record.
        if(numRecords != 1)
            resetScores();
        else
            loadScores();
        // renderer starts not running, so drawScreen draws the canvas's own screens.
        renderer = new GameThread();
        renderer.running = false;
    }

    /**
     * Clears the screen when asked, clips and translates to the 240x320 area, draws, then sets
     * paintDone for refresh.
     */
    public final void paint(Graphics g)
    {
        if(needsRedraw)
        {
            fillScreenColor(g, 0);
            needsRedraw = false;
        }
        // After this, drawing uses coordinates inside the 240x320 area, which is why layouts use
        // fixed numbers such as 120,160 for the centre.
        setupClip(g);
        drawScreen(g);
        paintDone = true;
    }

    /**
     * Draws the hint with a loading line while CMidlet.bLoadImage is set. Once loading clears it,
     * the hint is drawn with a prompt to press 5. Each is drawn once, and the progress bar is
     * drawn each time.
     */
    private void drawLoading(Graphics g)
    {
        if(loadingPending && CMidlet.bLoadImage)
        {
            fillScreenColor(g, 0);
            CMidlet.drawStringImage(g, CMidlet.STR_MAS_HINT[hintIndex], 120, 80, 3);
            CMidlet.drawStringImage(g, "\u0418\u0434\u0435\u0442 \u0437\u0430\u0433\u0440\u0443\u0437\u043A\u0430...", 120, 290, 3);
            loadingPending = false;
        }
        if(!CMidlet.bLoadImage && !ready && !loadingPending)
        {
            fillScreenColor(g, 0);
            CMidlet.drawStringImage(g, CMidlet.STR_MAS_HINT[hintIndex], 120, 80, 3);
            CMidlet.drawStringImage(g, "\u041D\u0430\u0436\u043C\u0438\u0442\u0435 5 \u0434\u043B\u044F \u043F\u0440\u043E\u0434\u043E\u043B\u0436\u0435\u043D\u0438\u044F", 120, 290, 3);
            loadingPending = true;
        }
        // Returning on a zero total keeps the bar from dividing by zero.
        if(renderer.totalLoading == 0)
            return;
        g.setColor(0xDDDDDD);
        g.fillRect(60, 312, 120, 4);
        g.setColor(0xFF0000);
        // Multiplying before dividing keeps precision: step 3 of 6 gives 118 * 3 / 6 = 59 pixels.
        g.fillRect(61, 313, 118 * renderer.loadStep / renderer.totalLoading, 2);
    }

    /**
     * Loading takes priority, then the running game, then the canvas's own screens. In game state
     * 11 only drawTransition runs while this canvas is not running.
     */
    private void drawScreen(Graphics g)
    {
        if(!ready)
        {
            drawLoading(g);
            return;
        }
        if(renderer != null)
        {
            if(!running && renderer.running && renderer.gameState != 11)
            {
                renderer.render(g);
                return;
            }
            if(!running && renderer.running && renderer.gameState == 11)
                renderer.drawTransition(g);
        }
        if(!running)
            return;
        switch(screenState)
        {
        case 2:
        case 7:
        case 1:
            drawMenuList(g);
            return;

        case 5:
            drawControls(g);
            return;

        case 4:
            drawInfo(g);
            return;

        // Screen 8 and any other value have no drawing here.
        default:
            if(screenState == 0)
            {
                drawSplash(g);
                return;
            }
            if(screenState == 3)
            {
                drawRecords(g);
                return;
            }
            if(screenState == 6)
            {
                drawSoundPrompt(g);
                return;
            }
            break;
        }
    }

    /**
     * Labels sit in the bottom corners, above the soft keys; renderer.handleInput reads the answer
     * during startGame.
     */
    private static void drawSoundPrompt(Graphics g)
    {
        fillScreen(g);
        CMidlet.drawStringImage(g, "ENABLE SOUND?", 120, 160, 3);
        CMidlet.drawStringImage(g, "YES", 4, 306, 20);
        CMidlet.drawStringImage(g, "NO", 236, 306, 24);
    }

    private static void setupClip(Graphics g)
    {
        g.setClip(offsetX, offsetY, 240, 320);
        g.translate(offsetX, offsetY);
    }

    private static boolean isGameOver()
    {
        return false;
    }

    /**
     * Blocks its caller for the whole start-up and returns once the main menu has been set up.
     */
    public final void startGame()
    {
        running = true;
        CMidlet.Init();
        TextRenderer.init();
        loadMenuImages();
        loadSplashImages();
        // The sound prompt comes before the splash: a soft key answers it, and the menus show the
        // answer.
        for(screenState = 6; screenState == 6; GameThread.yield())
        {
            refresh();
            renderer.handleInput();
        }
        // Rebuilds the CMidlet menus after the sound answer.
        reset();
        try
        {
            boolean looping = true;
            long lastTime = System.currentTimeMillis();
            needsRedraw = true;
            musicRequested = true;
            while(looping)
            {
                GameThread.yield();
                // After one second, bgImage is dropped so drawSplash shows the logo alone. This
                // branch then repeats each pass, only forcing a redraw, until the two-second
                // branch ends the loop.
                if(System.currentTimeMillis() - lastTime > 1000L)
                {
                    needsRedraw = true;
                    if(bgImage != null)
                    {
                        bgImage = null;
                        System.gc();
                    }
                    refresh();
                }
                // After two seconds, the logo is freed, the game thread is reset, and a menu
                // opens.
                if(System.currentTimeMillis() - lastTime > 2000L)
                {
                    try
                    {
                        logoImage = null;
                        System.gc();
                        renderer.resetGame();
                        running = true;
                    }
                    catch(Exception ex) {}
                    if(!isGameOver())
                    {
                        showMenu();
                    } else
                    {
                        pauseGame();
                        paused = false;
                        resumable = true;
                    }
                    needsRedraw = true;
                    looping = false;
                }
                refresh();
                GameThread.yield();
            }
        }
        catch(Exception ex) { return; }
    }

    /**
     * Restores the default scores and stage 1 and saves them; loadScores also calls it on a bad or
     * unreadable record.
     */
    private static void resetScores()
    {
        try
        {
            for(int idx = 0; idx < scores.length; idx++)
                scores[idx] = defaultScores[idx];
            
            GameThread.stage = 1;
            saveScores();
        }
        catch(Exception ex) { return; }
    }

    /**
     * Replaces the lowest score only when the new one is higher, then swaps it upward. For
     * example, 3500 into 4999,3999,2999,1999,999 gives 4999,3999,3500,2999,1999. A tie stays below
     * the equal score, because swaps need a strictly greater value.
     */
    public static void addScore(int score)
    {
        if(scores[4] < score)
            scores[4] = score;
        int pos;
        for(pos = 4; pos > 0 && scores[pos] > scores[pos - 1]; pos--)
        {
            int temp = scores[pos - 1];
            scores[pos - 1] = scores[pos];
            scores[pos] = temp;
        }

        try
        {
            saveScores();
        }
        catch(Exception ex) { return; }
    }

    /**
     * Reads five ints, a boolean and an int, the order saveScores writes them.
     */
    private static void loadScores()
    {
        int recordSize;
        try
        {
            recordSize = recordStore.getRecordSize(1);
            // An empty record returns with scores left as they are.
            if(recordSize <= 0) return;
            byte recordData[] = recordStore.getRecord(1);
            ByteArrayInputStream byteIn = new ByteArrayInputStream(recordData);
            DataInputStream dataIn = new DataInputStream(byteIn);
            for(int idx = 0; idx < scores.length; idx++)
                scores[idx] = dataIn.readInt();

            soundEnabled = dataIn.readBoolean();
            
            GameThread.stage = dataIn.readInt();

            // A stage above 3, the last city, is treated as a bad record, so defaults are restored
            // and written back.
            if(GameThread.stage > 3)
                resetScores();
            dataIn.close();
            byteIn.close();
        }
        catch(Exception ex)
        {
            resetScores();
            return;
        }
    }

    /**
     * Frees the splash background, reloads the menu images and opens the main menu at row 0.
     */
    public final void showMenu()
    {
        paused = false;
        bgImage = null;
        loadMenuImages();
        System.gc();
        screenState = 1;
        setMenu(CMidlet.MenuMain);
    }

    /**
     * The sound row switched in one menu updates only that menu's row: the menus are built again
     * from the current setting before the other one shows.
     */
    public final void reset()
    {
        CMidlet.Init();
    }

    /**
     * Deletes and recreates the store so the new data is its only record, record 1, which the
     * constructor and loadScores expect.
     */
    public static void saveScores()
    {
        try
        {
            if(recordStore.getNumRecords() > 0)
            {
                recordStore.closeRecordStore();
                RecordStore.deleteRecordStore("Set");
                recordStore = RecordStore.openRecordStore("Set", true);
            }
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);
            for(int idx = 0; idx < scores.length; idx++)
                dataOut.writeInt(scores[idx]);

            dataOut.writeBoolean(soundEnabled);
            dataOut.writeInt(GameThread.stage);
            dataOut.flush();
            byte data[] = byteOut.toByteArray();
            recordStore.addRecord(data, 0, data.length);
            dataOut.close();
            byteOut.close();
        }
        catch(Exception ex) { return; }
    }

    /**
     * On the game select screen (7), only the first GameThread.stage entries plus the menu's last
     * entry are kept. For example, stage 2 and five entries give rows 0, 1 and 4. Callers must set
     * screenState before calling, and the menu needs more entries than the stage number.
     */
    private static void setMenu(String[] menu)
    {
        if(screenState == 7)
        {
            menuItems = new String[GameThread.stage + 1];
            for(int idx = 0; idx < GameThread.stage; idx++)
                menuItems[idx] = menu[idx];

            menuItems[GameThread.stage] = menu[menu.length - 1];
        } else
        {
            menuItems = menu;
        }

        selectedIndex = 0;
    }

    /**
     * The first line is at y 105. Each line adds 15 and even-indexed lines add 5 more, so lines
     * come in pairs.
     */
    private static void drawInfo(Graphics g)
    {
        GameThread.drawBackground(g);
        if(screenState == 4)
        {
            int y = 90;
            for(int idx = 0; idx < CMidlet.Info.length; idx++)
            {
                y += 15;
                CMidlet.drawStringImage(g, CMidlet.Info[idx], 15, y, 20);
                if(idx % 2 == 0)
                    y += 5;
            }

        }
    }

    /**
     * Shows a window of at most seven rows around the selection, with bars above and below when
     * more rows exist.
     */
    private static void drawMenuList(Graphics g)
    {
        GameThread.drawBackground(g);
        int first = selectedIndex - 3;
        int last = selectedIndex + 3;
        // Near the top the window is pushed down. Selecting row 1 gives -2..4, which becomes 0..6.
        if(first < 0)
        {
            last += -first;
            first = 0;
        }
        // Near the end it is pulled up. With 10 rows and row 8 selected, 5..11 becomes 3..9.
        if(last > menuItems.length - 1)
        {
            first = (menuItems.length - 1) - 3 - 3;
            if(first < 0)
                first = 0;
            last = menuItems.length - 1;
        }
        for(int idx = first; idx <= last; idx++)
        {
            CMidlet.drawStringImage(g, menuItems[idx], 38, 100 + (idx - first) * 15, 20);
            if(idx == selectedIndex)
            {
                cursorX = 38 - cursorImage.getWidth() - 3;
                // A third of the font height lowers the cursor toward the middle of the text row.
                cursorY = 100 + (idx - first) * 15 + TextRenderer.getFontHeight(101) / 3;
                GameThread.drawImageFlipped(g, cursorImage, cursorX, cursorY, 20);
            }
        }

        if(first > 0)
        {
            g.setColor(0xFFFFFF);
            g.fillRect(80, 86, 80, 4);
        }
        if(last != menuItems.length - 1)
        {
            g.setColor(0xFFFFFF);
            g.fillRect(80, 204, 80, 4);
        }
    }

    /**
     * Uses the current colour; inside paint the clip limits it to the 240x320 area.
     */
    public static void fillScreen(Graphics g)
    {
        g.fillRect(0, 0, 320, 480);
    }

    private static void fillScreenColor(Graphics g, int color)
    {
        g.setColor(color);
        fillScreen(g);
    }

    /**
     * bgImage wins while present, then the logo; with neither, nothing is drawn.
     */
    private static void drawSplash(Graphics g)
    {
        if(bgImage == null)
        {
            if(logoImage != null)
            {
                fillScreenColor(g, 0);
                GameThread.drawImageIfPresent(g, logoImage, 120, 160, 3);
            }
        } else
        {
            fillScreenColor(g, 0);
            GameThread.drawImageIfPresent(g, bgImage, 120, 160, 3);
        }
    }

    private static void drawRecords(Graphics g)
    {
        GameThread.drawBackground(g);
        CMidlet.drawStringImage(g, "\u0420\u0435\u043A\u043E\u0440\u0434\u044B", 20, 105, 20);
        // Scores are 20 apart, starting at y 125, below the title.
        for(int idx = 0; idx < scores.length; idx++)
            CMidlet.drawStringImage(g, Integer.toString(scores[idx]), 35, (110 + idx * 20) + 15, 20);
    }

    /**
     * A failed load returns quietly, leaving any field not yet assigned at its old value.
     */
    private static void loadMenuImages()
    {
        try
        {
            menuImage = Image.createImage("/240/m240");
            cursorImage = Image.createImage("/240/c");
        }
        catch(Exception ex) { return; }
    }

    private static void loadSplashImages()
    {
        try
        {
            bgImage = Image.createImage("/240/l");
            logoImage = Image.createImage("/240/o240");
        }
        catch(Exception ex) { return; }
    }

    /**
     * When the menus are not running or the splash shows, it yields until paint has set paintDone,
     * so the caller goes on only after a frame is drawn.
     */
    public final void refresh()
    {
        if(!running || screenState == 0)
        {
            paintDone = false;
            repaint();
            for(; !paintDone; GameThread.yield())
                serviceRepaints();

        } else
        {
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Example: mask 10, bit 2, off gives 8; on gives 10.
     */
    private static int applyBit(int mask, int bit, boolean on)
    {
        int result;
        if(!on)
            result = mask & ~bit;
        else
            result = mask | bit;
        return result;
    }

    /**
     * Ignores keys during the splash. While menus run, any key leaves screens 3 and 5 and menu
     * screens go to handleKey. Otherwise, during the game or the sound prompt, keys go into
     * keyMask.
     */
    public final void keyPressed(int keyCode)
    {
        try
        {
            if(screenState == 0)
                return;
            if(running && screenState != 6)
            {
                switch(screenState)
                {
                case 3:
                case 5:
                    if(!paused && !resumable)
                        showMenu();
                    else
                        pauseGame();
                    // Runs after showMenu or pauseGame because both reset selectedIndex to 0.
                    selectedIndex = savedIndex;
                    refresh();
                    return;

                case 4:
                case 2:
                case 7:
                case 8:
                case 1:
                    handleKey(keyCode);
                    return;

                default:
                    return;
                }
            }
            // A soft key in game state 20 calls renderer.enterMenu and is still recorded in
            // keyMask.
            if((keyCode == softKeyLeft || keyCode == softKeyRight) && renderer.gameState == 20)
            {
                if(renderer.gameState != 100)
                {
                    renderer.enterMenu();
                } else
                {
                    renderer.gameState = renderer.savedMode;
                }
                setKeyState(keyCode, true);
                return;
            }
            setKeyState(keyCode, true);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Soft keys are tested first, before getGameAction. Keys with no game action use the digit
     * table, with a plain bit and a digit-only bit each. On press, a direction or fire clears the
     * other direction and fire bits, so only one is held.
     */
    private void setKeyState(int keyCode, boolean pressed)
    {
        try
        {
            if(keyCode == softKeyLeft)
            {
                keyMask = applyBit(keyMask, 4096, pressed);
                return;
            }
            if(keyCode == softKeyRight)
            {
                keyMask = applyBit(keyMask, 8192, pressed);
                return;
            }
            int action = getGameAction(keyCode);
            switch(action)
            {
            // The inner switch returns in every case, so control never falls into DOWN.
            default:
                switch(keyCode)
                {
                default:
                    return;

                case KEY_NUM1:
                    keyMask = applyBit(keyMask, 1, pressed);
                    keyMask = applyBit(keyMask, 16384, pressed);
                    return;

                case KEY_NUM2:
                    keyMask = applyBit(keyMask, 2, pressed);
                    keyMask = applyBit(keyMask, 32768, pressed);
                    return;

                case KEY_NUM3:
                    keyMask = applyBit(keyMask, 4, pressed);
                    keyMask = applyBit(keyMask, 65536, pressed);
                    return;

                case KEY_NUM4:
                    keyMask = applyBit(keyMask, 128, pressed);
                    keyMask = applyBit(keyMask, 131072, pressed);
                    return;

                case KEY_NUM5:
                    keyMask = applyBit(keyMask, 2048, pressed);
                    keyMask = applyBit(keyMask, 262144, pressed);
                    return;

                case KEY_NUM6:
                    keyMask = applyBit(keyMask, 8, pressed);
                    keyMask = applyBit(keyMask, 524288, pressed);
                    return;

                case KEY_NUM7:
                    keyMask = applyBit(keyMask, 64, pressed);
                    keyMask = applyBit(keyMask, 1048576, pressed);
                    return;

                case KEY_NUM8:
                    keyMask = applyBit(keyMask, 32, pressed);
                    keyMask = applyBit(keyMask, 2097152, pressed);
                    return;

                case KEY_NUM9:
                    keyMask = applyBit(keyMask, 16, pressed);
                    keyMask = applyBit(keyMask, 4194304, pressed);
                    return;

                case KEY_POUND:
                    keyMask = applyBit(keyMask, 1024, pressed);
                    return;

                case KEY_STAR:
                    keyMask = applyBit(keyMask, 256, pressed);
                    return;

                case KEY_NUM0:
                    keyMask = applyBit(keyMask, 512, pressed);
                    return;
                }

            case DOWN:
                // When a digit key maps to a game action, the digit bit is set here too. For
                // example, pressing 2 as UP sets 32768 and 2.
                if(keyCode == KEY_NUM8)
                    keyMask = applyBit(keyMask, 2097152, pressed);
                keyMask = applyBit(keyMask, 32, pressed);
                if(pressed)
                {
                    keyMask = applyBit(keyMask, 8, false);
                    keyMask = applyBit(keyMask, 128, false);
                    keyMask = applyBit(keyMask, 2, false);
                    keyMask = applyBit(keyMask, 2048, false);
                }
                return;

            case UP:
                if(keyCode == KEY_NUM2)
                    keyMask = applyBit(keyMask, 32768, pressed);
                keyMask = applyBit(keyMask, 2, pressed);
                if(pressed)
                {
                    keyMask = applyBit(keyMask, 8, false);
                    keyMask = applyBit(keyMask, 32, false);
                    keyMask = applyBit(keyMask, 128, false);
                    keyMask = applyBit(keyMask, 2048, false);
                }
                return;

            case RIGHT:
                if(keyCode == KEY_NUM6)
                    keyMask = applyBit(keyMask, 524288, pressed);
                keyMask = applyBit(keyMask, 8, pressed);
                if(pressed)
                {
                    keyMask = applyBit(keyMask, 128, false);
                    keyMask = applyBit(keyMask, 32, false);
                    keyMask = applyBit(keyMask, 2, false);
                    keyMask = applyBit(keyMask, 2048, false);
                }
                return;

            case LEFT:
                if(keyCode == KEY_NUM4)
                    keyMask = applyBit(keyMask, 131072, pressed);
                keyMask = applyBit(keyMask, 128, pressed);
                if(pressed)
                {
                    keyMask = applyBit(keyMask, 8, false);
                    keyMask = applyBit(keyMask, 32, false);
                    keyMask = applyBit(keyMask, 2, false);
                    keyMask = applyBit(keyMask, 2048, false);
                }
                return;

            case FIRE:
                if(keyCode == KEY_NUM5)
                    keyMask = applyBit(keyMask, 0x40000, pressed);
                keyMask = applyBit(keyMask, 2048, pressed);
                if(pressed)
                {
                    keyMask = applyBit(keyMask, 8, false);
                    keyMask = applyBit(keyMask, 128, false);
                    keyMask = applyBit(keyMask, 32, false);
                    keyMask = applyBit(keyMask, 2, false);
                }
                return;
            }
        }
        catch(Exception ex) { return; }
    }

    /**
     * Clears the bits the matching press set; bits cleared on the press stay cleared.
     */
    public final void keyReleased(int keyCode)
    {
        try
        {
            setKeyState(keyCode, false);
        }
        catch(Exception ex) { return; }
    }

    /**
     * The last row leaves through finishLevel. Any other row frees the menu images, starts the
     * loading screens, switches to screen 8 and passes its index as GameThread.difficulty.
     */
    private void startLevel()
    {
        if(selectedIndex == menuItems.length - 1)
        {
            finishLevel();
            return;
        }
        if(menuImage != null)
        {
            menuImage = null;
            cursorImage = null;
        }
        CMidlet.bLoadImage = true;
        loadingPending = true;
        hintIndex = CMidlet.nextInt() % CMidlet.STR_MAS_HINT.length;
        ready = false;
        screenState = 8;
        renderer.sceneLoaded = false;
        GameThread.difficulty = selectedIndex;
    }

    /**
     * Fire on screen 8 calls this, stopping the menu loop and asking the game thread to start.
     */
    private static void resumeFromLoad()
    {
        ready = true;
        running = false;
        GameThread.startRequested = true;
    }

    /**
     * Keys 5, 8 and 2 are forced to fire, down and up whatever getGameAction says.
     */
    private void handleKey(int keyCode)
    {
        if(!running)
            return;
        int action = 0;
        if(keyCode == KEY_NUM5)
        {
            action = FIRE;
        } else
        {
            action = getGameAction(keyCode);
        }
        if(keyCode == KEY_NUM8)
            action = DOWN;
        if(keyCode == KEY_NUM2)
            action = UP;
        switch(action)
        {
        default:
            return;

        case DOWN:
            // Wraps from the last row to 0.
            selectedIndex = (selectedIndex + 1) % menuItems.length;
            refresh();
            return;

        case UP:
            // Adding the length before the modulo avoids a negative index: row 0 of 5 gives 4.
            selectedIndex = (selectedIndex + menuItems.length - 1) % menuItems.length;
            refresh();
            return;

        case FIRE:
            if(screenState == 4)
            {
                if(!paused && !resumable)
                    showMenu();
                else
                    pauseGame();
                savedIndex = selectedIndex;
                selectedIndex = 0;
                refresh();
                return;
            }
            if(screenState == 7)
            {
                startLevel();
                return;
            }
            if(screenState == 8)
            {
                resumeFromLoad();
                return;
            }
            break;
        }
        // Only fire on screens 1 and 2 reaches the row matching below.
        if(screenState != 1 && screenState != 2)
            return;
        // Rows are matched by identity with the CMidlet arrays, which works because setMenu keeps
        // their references. The sound rows are matched by text because updateSoundLabel replaces
        // them.
        if(menuItems[selectedIndex] == CMidlet.MenuMain[0])
        {
            showGameMenu();
            return;
        }
        if(menuItems[selectedIndex].equals("\u0417\u0432\u0443\u043a \u0432\u043a\u043b\u044e\u0447\u0435\u043d"))
        {
            soundOff();
            updateSoundLabel();
            refresh();
            return;
        }
        if(menuItems[selectedIndex].equals("\u0417\u0432\u0443\u043a \u0432\u044b\u043a\u043b\u044e\u0447\u0435\u043d"))
        {
            soundOn();
            updateSoundLabel();
            refresh();
            return;
        }
        if(menuItems[selectedIndex] == CMidlet.MenuMain[2])
        {
            savedIndex = selectedIndex;
            screenState = 5;
            refresh();
        }
        if(menuItems[selectedIndex] == CMidlet.MenuMain[3])
        {
            savedIndex = selectedIndex;
            screenState = 3;
            needsRedraw = true;
            refresh();
        }
        if(menuItems[selectedIndex] == CMidlet.MenuMain[4])
        {
            screenState = 4;
            needsRedraw = true;
            refresh();
        }
        // Resume gives the screen back to renderer in its saved game state.
        if(menuItems[selectedIndex] == CMidlet.MenuMainResume[0])
        {
            System.gc();
            running = false;
            renderer.running = true;
            renderer.gameState = renderer.savedMode;
            CMidlet.StopMusic();
            return;
        }
        if(menuItems[selectedIndex] == CMidlet.MenuMain[5])
        {
            CMidlet.StopMusic();
            CMidlet.Instance.destroyApp(false);
            CMidlet.Instance.notifyDestroyed();
            return;
        }
    }

    /**
     * Acts only on the game select screen, returning to the menu it came from.
     */
    private void finishLevel()
    {
        if(screenState == 7)
        {
            if(!paused && !resumable)
            {
                showMenu();
                return;
            } else
            {
                pauseGame();
                return;
            }
        }
    }

    /**
     * screenState becomes 2 before setMenu, so the stage filter for screen 7 is not applied.
     */
    public final void pauseGame()
    {
        paused = true;
        screenState = 2;
        loadMenuImages();
        reset();
        setMenu(CMidlet.MenuMainResume);
    }

    /**
     * screenState must be 7 before setMenu so the list is cut to the reached stages.
     */
    public final void showGameMenu()
    {
        paused = false;
        screenState = 7;
        setMenu(CMidlet.MenuMainSelGame);
    }

    public static void soundOn()
    {
        soundEnabled = true;
        // Only enabling sound asks the game thread for the music; both sound changes are saved
        // right away.
        musicRequested = true;
        saveScores();
    }

    /**
     * Stops music before clearing the flag, then saves.
     */
    public static void soundOff()
    {
        CMidlet.StopMusic();
        soundEnabled = false;
        saveScores();
    }

    /**
     * Writes into the current row of the CMidlet array that menuItems refers to.
     */
    private static void updateSoundLabel()
    {
        if(soundEnabled)
            menuItems[selectedIndex] = "\u0417\u0432\u0443\u043A \u0432\u043A\u043B\u044E\u0447\u0435\u043D";
        else
            menuItems[selectedIndex] = "\u0417\u0432\u0443\u043A \u0432\u044B\u043A\u043B\u044E\u0447\u0435\u043D";
    }

    private static void drawControls(Graphics g)
    {
        GameThread.drawBackground(g);
        TextRenderer.drawWrappedText(g, "\u0423\u043F\u0440\u0430\u0432\u043B\u0435\u043D\u0438\u0435:", 10, 95, 220, 20, 101);
        TextRenderer.drawWrappedText(g, "4, 6 - \u0434\u0432\u0438\u0436\u0435\u043D\u0438\u0435 \u0432\u043B\u0435\u0432\u043E, \u0432\u043F\u0440\u0430\u0432\u043E", 10, 125, 220, 20, 101);
        TextRenderer.drawWrappedText(g, "8, 2 - \u0434\u0432\u0438\u0436\u0435\u043D\u0438\u0435 \u0432\u0432\u0435\u0440\u0445, \u0432\u043D\u0438\u0437", 10, 155, 220, 20, 101);
        TextRenderer.drawWrappedText(g, "\u0437\u0430\u0436\u0438\u043C\u0430\u0439\u0442\u0435 5 \u0434\u043B\u044F \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u044F", 10, 185, 220, 20, 101);
    }
}
