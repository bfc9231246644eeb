/*
 * Plays one score-mode game until a turn starts, then pauses and resumes. It leaves through Main
 * menu and its prompt, continues from the main menu and checks the restored players.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job 6: the pause menu, the game saved at each turn, Continue from the main menu.
public class PauseSaveTest {

    @Test
    public void pauseResumeMainMenuThenContinue() {
        Phone.toMainMenu(false);
        Phone.startGame(true, 2);
        // Values that a new game would not give, so the restored game can match them only by
        // loading the save; 40000 does not fit a signed short.
        GameCanvas.playerScore[0] = 40000;
        GameCanvas.playerLives[1] = 3;
        GameCanvas.playerState[1][3] = 5;
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(2);

        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the pause menu", () -> Phone.inMenus() && Phone.menuScreen() == 2);
        assertEquals("Paused", GameCanvas.texts[GameCanvas.menuTitleIndex]);
        Phone.choose("Resume");
        // inGame turning true shows that the pause menu has closed.
        Phone.waitFor("the game", () -> (Boolean) Phone.field("inGame"));

        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the pause menu", () -> Phone.inMenus());
        Phone.choose("Main menu");
        assertEquals("Main menu?", GameCanvas.pendingText);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the main menu", () -> Phone.inMenus() && Phone.menuScreen() == 0 && !(Boolean) Phone.field("inMenu"));
        assertEquals("Continue", Phone.menuItem());

        // Cleared so that the score checked below has to come from the loaded save, not from the
        // array left in memory.
        GameCanvas.playerScore = null;
        Phone.choose("Continue");
        Phone.waitState(2);
        assertTrue(GameCanvas.scoreMode);
        assertEquals(2, GameCanvas.playerState.length);
        assertEquals("a score past 32767 comes back whole", 40000, GameCanvas.playerScore[0]);
        assertEquals(3, GameCanvas.playerLives[1]);
        assertEquals(5, GameCanvas.playerState[1][3]);
        assertEquals("Player 2", GameCanvas.playerNames[1]);
    }
}
