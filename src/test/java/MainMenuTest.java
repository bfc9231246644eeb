/*
 * Checks that SOFT_RIGHT backs out of a submenu and, on the main menu, raises the Exit prompt. In
 * that prompt SOFT_RIGHT declines and keeps the game thread, while SOFT_LEFT ends the MIDlet,
 * which the last wait sees as both canvas and thread cleared.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job 2: the main menu's Back, and Exit with its confirmation.
public class MainMenuTest {

    @Test
    public void backThenExitAsksFirst() {
        Phone.toMainMenu(false);
        Phone.choose("Options");
        assertEquals(1, Phone.menuScreen());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, Phone.menuScreen());

        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(GameCanvas.pendingText, (Boolean) Phone.field("inItemPrompt"));
        assertEquals("Exit?", GameCanvas.pendingText);
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse((Boolean) Phone.field("inItemPrompt"));
        assertNotNull(GameCanvas.gameThread);

        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the MIDlet's end", () -> GameMidlet.canvas == null && GameCanvas.gameThread == null);
    }
}
