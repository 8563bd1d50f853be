/*
 * Checks that the 2 key wraps the cursor from the first row up to the last, Exit, and that
 * pressing 5 there destroys the MIDlet.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
    @Test
    public void exitRowClosesTheMidlet()
    {
        Phone.start();
        Phone.toMainMenu();
        assertNotNull(MIDletBridge.getMIDletContext(CMidlet.Instance));
        Phone.press('2');
        Phone.down('5');
        assertNull("the MIDlet is destroyed", MIDletBridge.getMIDletContext(CMidlet.Instance));
    }
}
