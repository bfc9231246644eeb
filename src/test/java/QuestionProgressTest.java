/*
 * Checks that question sets advance per category and are saved in the "TRC_Q" record. The record
 * holds two bytes per category: the set at index 2*category and the question within it at
 * 2*category+1. Opening the main menu and then starting a game gives each category set 1. The test
 * then marks every category's questions as used and asks one question to see the next set stored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job 10: each category walks through its six question sets, kept in RMS "TRC_Q".
public class QuestionProgressTest {

    @Test
    public void aUsedUpSetGivesWayToTheNext() {
        Phone.toMainMenu(false);
        byte[] kept = GameCanvas.loadRecord("TRC_Q");
        for (int category = 0; category < 6; category++) {
            // Stored sets count from zero on screen: a stored 1 becomes the displayed "set 2", and
            // the stored 2 asserted below matches the "set 3" text.
            assertEquals("a start moves each category to its next set", 1, kept[2 * category]);
        }
        Phone.startGame(false, 1);
        // Raising every questionNumber to 9 is what makes the current set count as used up,
        // whichever category the turn lands on.
        java.util.Arrays.fill(GameCanvas.questionNumber, 9);
        Phone.toQuestion();
        int category = GameCanvas.currentCard;
        Phone.press(Phone.SOFT_RIGHT);
        // Newlines are flattened to spaces so the category, set and question prefix can be matched
        // as one line.
        String question = Phone.shownText().replace('\n', ' ');
        assertTrue(question, question.startsWith(GameCanvas.texts[72 + category] + ", set 3, question 1:"));
        kept = GameCanvas.loadRecord("TRC_Q");
        assertEquals(2, kept[2 * category]);
        assertEquals(0, kept[2 * category + 1]);
    }
}
