/*
 * Walks the volume meter on the Options menu's Sound entry and, after each key, checks that the on
 * flag and the volume match both in memory and in the saved ropt record.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Job 8: the sound volume meter with sound on and off, kept in RMS "ropt".
public class OptionsTest {

    @Test
    public void volumeMeterTurnsSoundOnAndOff() {
        Phone.toMainMenu(true);
        Phone.choose("Options");
        assertEquals("Sound", Phone.menuItem());
        assertEquals("yes to the sound prompt: volume 40", 40, ((byte[]) Phone.field("options"))[1]);
        Phone.press(Phone.RIGHT);
        // Each press moves the volume by 8: 40 up to 48, then down twice to 32.
        assertVolume(1, 48);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        assertVolume(1, 32);
        Phone.press(Phone.SELECT);
        assertVolume(0, 0);
        // With sound off, LEFT turns it back on at 64, and RIGHT at 64 turns it off again.
        Phone.press(Phone.LEFT);
        assertVolume(1, 64);
        Phone.press(Phone.RIGHT);
        assertVolume(0, 0);
        Phone.press(Phone.SELECT);
        assertVolume(1, 64);
    }

    private static void assertVolume(int on, int volume) {
        byte[] options = (byte[]) Phone.field("options");
        assertEquals(on, options[0]);
        assertEquals(volume, options[1]);
        byte[] kept = GameCanvas.loadRecord("ropt");
        assertEquals(on, kept[0]);
        assertEquals(volume, kept[1]);
    }
}
