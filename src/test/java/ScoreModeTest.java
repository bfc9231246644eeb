/*
 * Plays one score-mode game through its whole path: the intro screen, a right answer, a time-up, a
 * bonus round and the high-score entry. Phone drives key presses and waits for game states, and
 * the test reads GameCanvas fields directly in between. Each step relies on the lives, wedges and
 * score left by the step before it, so the order matters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job 5: score mode: the intro, points by speed, time up, the bonus round, the end and the high score.
public class ScoreModeTest {

    @Test
    public void pointsTimeUpBonusRoundAndHighScore() {
        Phone.toMainMenu(false);
        Phone.startGame(true, 1);
        assertTrue(Phone.shownText(), Phone.shownText().startsWith("Score mode"));
        Phone.press(Phone.SOFT_LEFT);

        Phone.toQuestion();
        Phone.answer(true);
        int score = GameCanvas.playerScore[0];
        // Points depend on answer speed, so the test accepts any value from 1000 to 10000.
        assertTrue("points by speed: " + score, score >= 1000 && score <= 10000);
        // Wedges are bits of playerState[0][3], one bit per category, with currentCard as the bit
        // number.
        assertTrue("a right answer wins the wedge", (GameCanvas.playerState[0][3] & 1 << GameCanvas.currentCard) != 0);
        Phone.press(Phone.SOFT_LEFT);

        Phone.toQuestion();
        // Answering nothing until state 10 lets the question timer run out.
        Phone.waitState(10);
        assertEquals("Time is up!\n", Phone.shownText());
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(2);
        // The time-up costs a life, and these four remaining lives are what the bonus round pays
        // for later.
        assertEquals(4, GameCanvas.playerLives[0]);

        // all six wedges: a right answer starts the bonus round, 5000 points a life
        Phone.toQuestion();
        // 63 sets all six wedge bits, so this right answer counts as completing the set.
        GameCanvas.playerState[0][3] = 63;
        Phone.answer(true);
        score = GameCanvas.playerScore[0];
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(12);
        // Four lives at 5000 each add 20000 on top of the score taken just before.
        assertEquals(score + 4 * 5000, GameCanvas.playerScore[0]);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(13);
        assertEquals("Bonus round\n\n4 lives x 5000 points\n", Phone.shownText());
        for (int question = 1; question <= 6; question++) {
            Phone.waitState(14);
            assertTrue(Phone.shownText(), Phone.shownText().startsWith("Bonus question " + question));
            Phone.press(Phone.SOFT_LEFT);
            Phone.waitState(15);
            // Bonus questions go through the categories in order, so question 1 uses category 0
            // and question 6 uses category 5.
            assertEquals(question - 1, GameCanvas.currentCard);
            Phone.press(Phone.SOFT_LEFT);
            Phone.waitState(16);
            Phone.answer(true);
            Phone.press(Phone.SOFT_LEFT);
        }
        Phone.waitState(17);
        score = GameCanvas.playerScore[0];
        assertEquals("All six wedges!\n\nScore: " + score + "\n", Phone.shownText());
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(18);
        assertTrue(Phone.shownText().startsWith("New high score for Player 1!"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the main menu", () -> Phone.inMenus() && Phone.menuScreen() == 0);
        assertTrue(GameCanvas.getScoresTable(1), GameCanvas.getScoresTable(1).contains("Player 1\u0015" + score));
    }
}
