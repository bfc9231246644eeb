/*
 * Starts the application fresh, declines sound with the right soft key, and waits through the
 * title until the main menu opens by itself. It then reads the visible menu items back as text.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Job 1: loading, the "enable sound?" prompt, the title, the main menu by itself after 8 s.
public class StartTest {

    @Test
    public void noSoundThenTitleThenMainMenuByItself() {
        Phone.start();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the title", () -> GameCanvas.introTimer > 0);
        // Declining stores 0 in options[0], and with sound off the title sets no music, leaving
        // -1.
        assertEquals(0, ((byte[]) Phone.field("options"))[0]);
        assertEquals("no title sound with sound off", -1, Phone.field("currentMusic"));
        Phone.waitFor("the main menu", () -> Phone.inMenus());
        assertEquals("Main menu", GameCanvas.texts[GameCanvas.menuTitleIndex]);
        String[] items = new String[GameCanvas.menuCount];
        for (int i = 0; i < items.length; i++) {
            // Each item takes three entries in itemData, and the third is its index into texts.
            items[i] = GameCanvas.texts[GameCanvas.itemData[GameCanvas.menuVisible[i] * 3 + 2]];
        }
        assertArrayEquals(new String[] {"Play", "High scores", "Options", "Help"}, items);
    }
}
