/*
 * Sets the player count with the arrow and keypad keys, edits two names through the phone's
 * TextBox, checks that an empty name falls back to Player 2, and starts the game. editName holds
 * SELECT down while the box is open and releases it only after OK, so the canvas sees a complete
 * press.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletAccess;

// Job 3: the players screen: the number of players, names edited in the phone's text box.
public class PlayersTest {

    @Test
    public void countAndNamesThenStart() throws Exception {
        Phone.toMainMenu(false);
        Phone.choose("Play");
        Phone.choose("Classic");
        assertEquals(8, Phone.menuScreen());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        // Two presses right from one player give three.
        assertEquals(3, GameCanvas.playerCount);
        Phone.press('4');
        assertEquals("keypad 4 lowers the count", 2, GameCanvas.playerCount);

        Phone.press(Phone.DOWN);
        editName("Name of player 1", "Ann");
        Phone.press(Phone.DOWN);
        // An empty entry leaves the default name.
        editName("Name of player 2", "");
        assertArrayEquals(new String[] {"Ann", "Player 2"}, new String[] {GameCanvas.playerNames[0], GameCanvas.playerNames[1]});

        // Three presses up from the second name row reach the row above the count, which starts
        // the game.
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.SELECT);
        Phone.waitState(2);
        assertEquals(2, GameCanvas.playerState.length);
        assertEquals("Ann", GameCanvas.playerNames[GameCanvas.currentPlayer]);
    }

    // selects the name under the cursor, types the name into the text box and presses its OK
    private static void editName(String title, String name) throws Exception {
        Phone.pause(150);
        GameCanvas.instance.keyPressed(Phone.SELECT);
        Phone.waitFor("the text box", () -> GameMidlet.display.getCurrent() instanceof TextBox);
        TextBox box = (TextBox) GameMidlet.display.getCurrent();
        assertEquals(title, box.getTitle());
        assertEquals("a default name is cleared", "", box.getString());
        // the emulator's window minimised and restored: the MIDlet paused and started again
        MIDletAccess midlet = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        // Pausing and restarting the MIDlet must not replace the TextBox with the canvas.
        midlet.pauseApp();
        midlet.startApp();
        Phone.pause(300);
        assertSame("the text box stays", box, GameMidlet.display.getCurrent());
        box.setString(name);
        // Presses OK by calling commandAction with the canvas's private prompt command, the way
        // the emulator would on the soft key.
        GameCanvas.instance.commandAction((Command) Phone.field("promptCommand"), box);
        GameCanvas.instance.keyReleased(Phone.SELECT);
        // Waits until the canvas is shown again and every queued key has been handled before the
        // next press.
        Phone.waitFor("the players screen", () -> GameMidlet.display.getCurrent() == GameCanvas.instance && GameCanvas.keyQueueLen == 0);
    }
}
