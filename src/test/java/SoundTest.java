/*
 * Follows one score-mode game with sound on and checks the currentMusic index after each event.
 * Some wedges and lives are set directly so the game reaches the bonus round and then game over
 * quickly.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Job 11: the sound that each event plays (the index that the game hands to the host's player).
public class SoundTest {

    @Test
    public void eachEventPlaysItsSound() {
        Phone.toMainMenu(true);
        assertSound("title", 4);
        Phone.startGame(true, 1);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(2);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(3);
        assertSound("spinner", 7);
        Phone.waitState(4);
        assertSound("die", 8);
        Phone.waitState(5);
        Phone.press(Phone.SELECT);
        assertSound("not now", 11);
        // After SELECT the game may show a card (state 8) or return to state 3. Either branch ends
        // at the question, where the timer sound is checked.
        Phone.waitFor("the question", () -> GameCanvas.gameState == 8 || GameCanvas.gameState == 3);
        Phone.pause(600);
        if (GameCanvas.gameState == 3) {
            Phone.toQuestion();
        } else {
            assertSound("card", 13);
            Phone.press(Phone.SOFT_LEFT);
            Phone.waitState(9);
        }
        assertSound("question timer", 12);
        // Setting all six wedge bits makes this right answer lead into the bonus round.
        GameCanvas.playerState[0][3] = 63;
        Phone.answer(true);
        assertSound("right", 9);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(12);
        assertSound("bonus round", 5);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(14);
        // With one life left, the wrong bonus answer below ends the game, which is what the
        // game-over sound check needs.
        GameCanvas.playerLives[0] = 1;
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(15);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(16);
        Phone.answer(false);
        assertSound("wrong", 14);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(17);
        assertSound("game over", 6);
    }

    /**
     * Phone.field reads the private currentMusic field, which holds -1 when nothing plays.
     */
    private static void assertSound(String event, int sound) {
        assertEquals(event, sound, Phone.field("currentMusic"));
    }
}
