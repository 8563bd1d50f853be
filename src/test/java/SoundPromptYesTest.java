/*
 * Answers the first-run sound prompt, which shows its question and YES, with the left soft key.
 * Sound must then be on in the saved record and in the menu row.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoundPromptYesTest
{
    @Test
    public void leftSoftKeyTurnsSoundOnAndSavesIt() throws Exception
    {
        Phone.launch();
        Phone.showsText("ENABLE SOUND?", 60, 150, 120, 20);
        Phone.showsText("YES", 0, 300, 40, 20);
        Phone.press(MainCanvas.softKeyLeft);
        Phone.toMainMenu();
        assertEquals(true, SoundRowTest.savedSound());
        assertEquals("Звук включен", CMidlet.MenuMain[1]);
    }
}
