/*
 * Checks the default records table and how it is stored. The store "Set" holds one record whose
 * first five ints are the scores, and a new canvas reads an updated table back from it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class RecordsTest
{
    @Test
    public void recordsShowTheDefaultsAndAreKeptInTheStore() throws Exception
    {
        Phone.start();
        Phone.toMainMenu();
        Phone.choose(CMidlet.MenuMain[3]);
        assertEquals(3, MainCanvas.screenState);
        // The defaults: 4999, 3999, 2999, 1999 and 999.
        assertArrayEquals(new int[]{ 4999, 3999, 2999, 1999, 999 }, MainCanvas.scores);
        Phone.showsText("the scores", 35, 125, 60, 95);
        Phone.press(Phone.LEFT);
        assertEquals(1, MainCanvas.screenState);

        RecordStore store = RecordStore.openRecordStore("Set", false);
        assertEquals(1, store.getNumRecords());
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        for(int i = 0; i < 5; i++)
            assertEquals(MainCanvas.scores[i], saved.readInt());

        // The next run reads the table back from the store.
        MainCanvas.addScore(3500);
        MainCanvas.scores = new int[5];
        new MainCanvas();
        // 3500 lands third, and 999 drops off.
        assertArrayEquals(new int[]{ 4999, 3999, 3500, 2999, 1999 }, MainCanvas.scores);
    }
}
