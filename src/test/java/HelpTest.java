/*
 * Opens each help topic from the Help menu in turn and checks its title, its body text, that the
 * text wraps to more than one line, and that it scrolls one line when it can. SOFT_RIGHT returns
 * to the help menu, screen 12, before the next topic.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job 9: the six help topics, each a scrolling text.
public class HelpTest {

    @Test
    public void sixTopicsEachShowItsText() {
        Phone.toMainMenu(false);
        Phone.choose("Help");
        String[] topics = {"How to play", "Keys", "Classic", "Score mode", "About", "Credits"};
        // Index into GameCanvas.texts of each topic's body, in the same order as topics.
        int[] texts = {25, 26, 27, 28, 0, 2};
        assertEquals(topics.length, GameCanvas.menuCount);
        for (int i = 0; i < topics.length; i++) {
            Phone.choose(topics[i]);
            assertEquals(1, GameCanvas.menuType);
            assertEquals(topics[i], GameCanvas.texts[GameCanvas.menuTitleIndex]);
            assertEquals(GameCanvas.texts[texts[i]], GameCanvas.menuText);
            assertTrue(GameCanvas.lineCount > 1);
            if (GameCanvas.maxScroll > 0) {
                Phone.press(Phone.DOWN);
                assertEquals(1, GameCanvas.textScroll);
            }
            Phone.press(Phone.SOFT_RIGHT);
            assertEquals(12, Phone.menuScreen());
        }
    }
}
