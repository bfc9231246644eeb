/*
 * Calls single GameCanvas rules directly rather than playing through screens. These cover answer
 * matching after a shuffle, points and wedges in both modes, life loss leading to game over, and
 * high-score insertion. Every test starts from one reset player named Ann, so its scores and
 * wedges begin at zero.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The answer check against the shuffle, points and wedges, lives, and the high-score table.
public class ScoreRulesTest {

    @BeforeClass
    public static void start() {
        Phone.toMainMenu(false);
    }

    /**
     * Running before each test keeps scores, lives and wedges from leaking from one test into the
     * next.
     */
    @Before
    public void onePlayer() {
        GameCanvas.playerCount = 1;
        GameCanvas.resetPlayers();
        GameCanvas.playerNames = new String[] {"Ann"};
    }

    @Test
    public void theRightAnswerIsFoundWhereverTheShuffleShowsIt() {
        // Entry 1 of the first chosen question set is used as the card text, and its choices are
        // then shuffled by cardSeed.
        GameCanvas.cardTextIndex = GameCanvas.questionSets[GameCanvas.questionSetIndex[0]][1];
        for (int seed = 0; seed < 3; seed++) {
            GameCanvas.cardSeed = seed;
            GameCanvas.showCardChoices();
            for (int kind = 0; kind < 3; kind++) {
                GameCanvas.chosenKind = kind;
                // For every seed and every slot, isCardMatch must be true exactly when the chosen
                // line is the one ending in "Right answer".
                assertEquals(GameCanvas.lines[kind], GameCanvas.lines[kind].endsWith("Right answer"), GameCanvas.isCardMatch());
            }
        }
        // A chosenKind of -1 stands for no answer, which must never match.
        GameCanvas.chosenKind = -1;
        assertFalse("no answer in time", GameCanvas.isCardMatch());
    }

    @Test
    public void scoreModePointsBySpeedDoubledOnHeadquarters() {
        GameCanvas.scoreMode = true;
        GameCanvas.currentCard = 2;
        GameCanvas.playerState[0][2] = 3;
        GameCanvas.moveStartTime = GameCanvas.gameTime;
        GameCanvas.awardPoints();
        assertEquals(5000, GameCanvas.playerScore[0]);
        assertEquals("a wedge off the headquarters too", 1 << 2, GameCanvas.playerState[0][3]);
        GameCanvas.moveStartTime = GameCanvas.gameTime - 3500;
        GameCanvas.awardPoints();
        assertEquals(5000 + 3000, GameCanvas.playerScore[0]);
        GameCanvas.playerState[0][2] = 6;
        GameCanvas.moveStartTime = GameCanvas.gameTime;
        GameCanvas.awardPoints();
        assertEquals(5000 + 3000 + 10000, GameCanvas.playerScore[0]);
    }

    @Test
    public void classicWedgeOnlyOnHeadquarters() {
        GameCanvas.scoreMode = false;
        GameCanvas.currentCard = 4;
        GameCanvas.playerState[0][2] = 3;
        GameCanvas.awardPoints();
        assertEquals(0, GameCanvas.playerState[0][3]);
        GameCanvas.playerState[0][2] = 6;
        GameCanvas.awardPoints();
        assertEquals(1 << 4, GameCanvas.playerState[0][3]);
        assertEquals(0, GameCanvas.playerScore[0]);
    }

    @Test
    public void theLastLifeLostEndsTheGame() {
        GameCanvas.scoreMode = true;
        GameCanvas.chosenKind = -1;
        GameCanvas.playerLives[0] = 2;
        // stateLocked is cleared before each resolveAnswer call, as this test needs both calls to
        // move the state.
        GameCanvas.stateLocked = false;
        GameCanvas.resolveAnswer();
        assertEquals(1, GameCanvas.playerLives[0]);
        assertEquals("the next turn", 2, GameCanvas.nextState);
        GameCanvas.stateLocked = false;
        GameCanvas.resolveAnswer();
        assertEquals(17, GameCanvas.nextState);
        GameCanvas.enterState(17);
        assertEquals("Game over\n\nScore: 0\n", Phone.shownText());
    }

    @Test
    public void highScoresInsertShareRanksAndRefuseTooLow() {
        GameCanvas.initScores(1);
        assertEquals(5, GameCanvas.addHighScore(1, "Ann", 55000, 0, 0, null));
        assertEquals("an equal score goes below", 6, GameCanvas.addHighScore(1, "Bob", 55000, 0, 0, null));
        assertEquals(-1, GameCanvas.addHighScore(1, "Cy", 30000, 0, 0, null));
        String table = GameCanvas.getScoresTable(1);
        assertTrue(table, table.contains("\u00146. Ann\u001555000\n\u00146. Bob\u001555000\n\u00148. Max\u001550000\n"));
        assertTrue(table, table.endsWith("\u001410. Max\u001530000\n"));
    }
}
