/*
 * Answers the first-run sound prompt with the right soft key. Sound must then be off in the saved
 * record and in the menu's sound row.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoundPromptNoTest
{
    @Test
    public void rightSoftKeyTurnsSoundOffAndSavesIt() throws Exception
    {
        Phone.launch();
        Phone.showsText("NO", 200, 300, 40, 20);
        Phone.press(MainCanvas.softKeyRight);
        Phone.toMainMenu();
        assertEquals(false, SoundRowTest.savedSound());
        assertEquals("Звук выключен", CMidlet.MenuMain[1]);
    }
}
