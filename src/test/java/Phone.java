import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

// Test helper: runs the real GameMidlet in MicroEmulator's headless mode (one MIDlet a test JVM)
// and presses the phone's keys as the emulator does, through keyPressed and keyReleased.
public class Phone {
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int SELECT = -5;
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;

    /**
     * Headless.main runs once a JVM; a later call only waits for the prompt.
     */
    private static boolean started;

    // starts the MIDlet and waits for the "enable sound?" prompt
    public static void start() {
        if (!started) {
            started = true;
            Headless.main(new String[] {"--usesystemclassloader", "--quiet", "GameMidlet"});
        }
        waitFor("the sound prompt", () -> GameCanvas.pendingText != null && GameCanvas.pendingText.equals("Enable sound?"));
    }

    // starts the MIDlet, answers the prompt and leaves the title for the main menu
    public static void toMainMenu(boolean sound) {
        start();
        // SOFT_LEFT answers yes to sound, SOFT_RIGHT no.
        press(sound ? SOFT_LEFT : SOFT_RIGHT);
        // A running intro timer means the title is shown.
        waitFor("the title", () -> GameCanvas.introTimer > 0);
        press(SOFT_LEFT);
        waitFor("the main menu", () -> inMenus() && menuScreen() == 0);
    }

    // from the main menu: Play, the mode, the number of players, Start game; waits for the first state
    public static void startGame(boolean scoreMode, int players) {
        choose("Play");
        choose(scoreMode ? "Score mode" : "Classic");
        // DOWN to the count row, RIGHT raises the count from one, UP back to Start game.
        press(DOWN);
        for (int i = 1; i < players; i++) {
            press(RIGHT);
        }
        press(UP);
        press(SELECT);
        // Score mode starts at state 1, Classic at 2.
        waitState(scoreMode ? 1 : 2);
    }

    // from the roll screen: roll, move to the cell under the cursor, then the question's answers
    public static void toQuestion() {
        waitState(2);
        press(SOFT_LEFT);
        // State 3 after a move means a new roll; rolls again until a question (8) comes.
        do {
            waitState(5);
            press(SELECT);
            waitFor("the question or a new roll", () -> GameCanvas.gameState == 8 || GameCanvas.gameState == 3);
        } while (GameCanvas.gameState != 8);
        // Lets the game's early-key guard pass before the question is opened.
        pause(600);
        press(SOFT_LEFT);
        waitState(9);
    }

    // picks the right answer, or a wrong one, by its number on the keypad; waits for the result
    public static void answer(boolean right) {
        int pick = 0;
        for (int i = 0; i < 3; i++) {
            if (GameCanvas.lines[i].endsWith("Right answer") == right) {
                pick = i + 1;
            }
        }
        press((char) ('0' + pick));
        waitState(10);
    }

    public static boolean inMenus() {
        return !(Boolean) field("inTitle") && !(Boolean) field("inGame") && !(Boolean) field("inItemPrompt");
    }

    // a private field of GameCanvas
    public static Object field(String name) {
        try {
            Field field = GameCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void press(int key) {
        pause(150);
        GameCanvas.instance.keyPressed(key);
        // Waits until the game has taken the key, or its thread has ended on exit.
        waitFor("the key's press", () -> GameCanvas.keyQueueLen == 0 || GameCanvas.gameThread == null);
        GameCanvas.instance.keyReleased(key);
        waitFor("the key's release", () -> GameCanvas.keyQueueLen == 0 || GameCanvas.gameThread == null);
    }

    public static int menuScreen() {
        // -1 when no menu is open.
        return GameCanvas.menuDepth < 0 ? -1 : GameCanvas.menuStack[GameCanvas.menuDepth];
    }

    // the text of the highlighted menu entry
    public static String menuItem() {
        // Three entries per item; the third is its text index.
        return GameCanvas.texts[GameCanvas.itemData[GameCanvas.menuVisible[GameCanvas.menuCursor] * 3 + 2]];
    }

    // moves the menu cursor down to the entry with this text and selects it
    public static void choose(String item) {
        // At most menuCount presses, so a missing entry fails the assertion rather than looping.
        for (int i = 0; i < GameCanvas.menuCount && !item.equals(menuItem()); i++) {
            press(DOWN);
        }
        assertTrue("menu entry " + item, item.equals(menuItem()));
        press(SELECT);
    }

    // the lines that the message box or the text screen shows, one string
    public static String shownText() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < GameCanvas.lineCount; i++) {
            sb.append(GameCanvas.lines[i]);
            if (GameCanvas.lineSecond[i] != null) {
                sb.append(' ').append(GameCanvas.lineSecond[i]);
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    // waits for a game state, then for the game's guard against keys pressed too early
    public static void waitState(int state) {
        waitFor("game state " + state, () -> GameCanvas.gameState == state);
        pause(600);
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        // Fails after 30 s, polling every 20 ms.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            pause(20);
        }
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
