/*
 * Adds a classic score, reads both tables as shown text, then resets all scores through the
 * confirmation and checks that the classic table is back to its defaults and has room for a new
 * entry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job 7: the two high-score tables, and Options > Reset scores with its confirmation.
public class HighScoresTest {

    @Test
    public void tablesShowThenResetAsksFirst() {
        Phone.toMainMenu(false);
        // Table 0 is the one that Classic shows, so 99 tops it above the default 80.
        GameCanvas.addHighScore(0, "Ann", 99, 0, 0, null);
        Phone.choose("High scores");
        Phone.choose("Score mode");
        assertTrue(Phone.shownText(), Phone.shownText().startsWith("1. Max 100000\n2. Max 90000\n"));
        assertTrue(Phone.shownText(), Phone.shownText().endsWith("10. Max 10000\n"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.choose("Classic");
        assertTrue(Phone.shownText(), Phone.shownText().startsWith("1. Ann 99%\n2. Max 80%\n"));
        Phone.press(Phone.SOFT_RIGHT);
        // Two backs: out of the table, then out of the high-scores menu.
        Phone.press(Phone.SOFT_RIGHT);

        Phone.choose("Options");
        Phone.choose("Reset scores");
        assertEquals("Reset scores?", GameCanvas.pendingText);
        Phone.press(Phone.SOFT_LEFT);
        // the classic table, shown last, takes a new high score after the reset
        assertEquals(1, GameCanvas.addHighScore(0, "Bea", 75, 0, 0, null));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.choose("High scores");
        Phone.choose("Classic");
        assertTrue(Phone.shownText(), Phone.shownText().startsWith("1. Max 80%\n2. Bea 75%\n3. Max 72%\n"));
    }
}
