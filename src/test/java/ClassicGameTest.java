/*
 * Drives one two-player classic game through real key presses, reading GameCanvas state between
 * them. The question and answer texts it looks for are the placeholders the pack step writes for
 * every question, so Phone.answer can find the right answer by its text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job 4: a classic game of two players: roll, move, questions, the win, high score and ranking.
public class ClassicGameTest {

    @Test
    public void rightPlaysAgainWrongPassesThenWinAtTheCentre() {
        Phone.toMainMenu(false);
        Phone.startGame(false, 2);
        assertEquals("Player 1", GameCanvas.playerNames[GameCanvas.currentPlayer]);

        // from the centre every side is reachable: keypad 6 moves the cursor right, keypad 4 left
        Phone.waitState(2);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(5);
        // One reachable cell on each side, six in all.
        assertEquals(6, GameCanvas.pathLength);
        int x = cursorX();
        Phone.press('6');
        assertTrue("keypad 6 moves right", cursorX() > x);
        // Two presses left after one right put the cursor left of where it began.
        Phone.press('4');
        Phone.press('4');
        assertTrue("keypad 4 moves left", cursorX() < x);
        Phone.press(Phone.SELECT);
        Phone.waitState(8);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(9);
        assertTrue(Phone.shownText(), Phone.shownText().contains("Right answer"));
        Phone.answer(true);
        assertEquals("Right!\n", Phone.shownText());
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(2);
        assertEquals("a right answer plays again", 0, GameCanvas.currentPlayer);

        Phone.toQuestion();
        Phone.answer(false);
        assertEquals("Wrong!\n", Phone.shownText());
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(2);
        assertEquals("a wrong answer passes the turn", 1, GameCanvas.currentPlayer);
        // One right answer out of two tries: 1 * 100 / 2 = 50.
        assertEquals(50, GameCanvas.playerHits[0] * 100 / GameCanvas.playerTries[0]);

        // the second player has all six wedges and moves to the centre
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(5);
        // 63 sets the six low bits, one for each wedge.
        GameCanvas.playerState[1][3] = 63;
        // The chosen target is rewritten to the centre, 0:0, before it is selected, whatever the
        // roll reached.
        GameCanvas.pathCells[GameCanvas.selectedTarget][0] = 0;
        GameCanvas.pathCells[GameCanvas.selectedTarget][1] = 0;
        Phone.press(Phone.SELECT);
        Phone.waitState(8);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(9);
        Phone.answer(true);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(17);
        assertEquals("Player 2 wins with 100% right answers!", Phone.shownText().replace('\n', ' ').trim());
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(18);
        assertEquals("New high score for Player 2!", Phone.shownText().replace('\n', ' ').trim());
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(19);
        // Lists both players with their percentages of right answers; doubled spaces in the shown
        // lines are squeezed before comparing.
        assertEquals("1. Player 1 50\n2. Player 2 100\n", Phone.shownText().replace("  ", " "));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the main menu", () -> Phone.inMenus() && Phone.menuScreen() == 0);
        assertNull("a finished game is not kept", GameCanvas.loadRecord("TRC_S"));
        // Classic table 0 now has Player 2 at 100% in first place.
        assertTrue(GameCanvas.getScoresTable(0).startsWith("\u00141. Player 2\u0015100%"));
    }

    private static int cursorX() {
        return GameCanvas.boardCells[GameCanvas.pathCells[GameCanvas.selectedTarget][0]][GameCanvas.pathCells[GameCanvas.selectedTarget][1]][1];
    }
}
