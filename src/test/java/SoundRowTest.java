import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SoundRowTest
{
    /** The sound setting as the record store "Set" holds it, after the five scores. */
    static boolean savedSound() throws Exception
    {
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(RecordStore.openRecordStore("Set", false).getRecord(1)));
        // Skip 5 * 4 = 20 bytes, the five int scores.
        saved.skip(5 * 4);
        return saved.readBoolean();
    }

    @Test
    public void soundRowSwitchesTheSettingAndSavesIt() throws Exception
    {
        Phone.start();
        Phone.toMainMenu();
        // Phone.start turned sound on, so choosing this row, which presses 5, turns it off.
        Phone.choose(CMidlet.MenuMain[1]);
        assertEquals("Звук выключен", MainCanvas.menuItems[1]);
        assertEquals(false, savedSound());
        Phone.press('5');
        assertEquals("Звук включен", MainCanvas.menuItems[1]);
        assertEquals(true, savedSound());

        // The pause menu shows the setting switched in the main menu.
        Phone.press('5');
        Phone.play(0);
        Phone.press(MainCanvas.softKeyLeft);
        Phone.waitFor("the pause menu", () -> MainCanvas.screenState == 2);
        // Row 2 in the pause menu, because Continue comes first.
        assertEquals("Звук выключен", MainCanvas.menuItems[2]);
    }
}
