/*
 * Checks board movement through GameCanvas's static state, with no key presses. reach places
 * player 0 at a side and cell, sets the roll and runs recalcPath, and steps picks one of the cells
 * just found and runs buildPath. Cells are written side:cell, and each steps call must follow the
 * reach whose cells it searches.
 */
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

// The cells a roll reaches (recalcPath) and the steps to the one chosen (buildPath).
public class BoardRulesTest {

    @BeforeClass
    public static void start() {
        // The MIDlet is brought to the main menu once for the class, and one player is set up so
        // that playerState row 0 exists.
        Phone.toMainMenu(false);
        GameCanvas.playerCount = 1;
        GameCanvas.resetPlayers();
    }

    @Test
    public void fromTheCentreEverySpoke() {
        assertEquals(cells("0:3 1:3 2:3 3:3 4:3 5:3"), reach(0, 0, 3));
        assertEquals(Arrays.asList("2:1", "2:2", "2:3"), steps("2:3"));
    }

    @Test
    public void fromASpokeThroughTheCentreOrOutToTheRing() {
        assertEquals(cells("0:2 1:2 3:2 4:2 5:2 2:6"), reach(2, 2, 4));
        // past the headquarters both ways round the ring, each roll-again cell with its stand-in headquarters
        assertEquals(cells("0:1 1:1 3:1 4:1 5:1 2:9 1:9 0:6 5:6"), reach(2, 4, 5));
        // Checked straight after the second reach, so it counts that call's cells.
        assertEquals(2, GameCanvas.specialCount);
    }

    @Test
    public void fromTheRimBothWaysAndIntoTheSpoke() {
        assertEquals(cells("5:10 0:4 0:10"), reach(0, 7, 3));
        assertEquals(Arrays.asList("0:6", "5:11", "5:10"), steps("5:10"));
        assertEquals(cells("0:10 1:4 2:6"), reach(1, 8, 4));
        assertEquals(Arrays.asList("1:9", "1:10", "1:11", "2:6"), steps("2:6"));
        assertEquals(cells("3:6 4:8 4:4"), reach(3, 10, 4));
    }

    private static TreeSet<String> reach(int side, int cell, int roll) {
        GameCanvas.currentPlayer = 0;
        GameCanvas.playerState[0][1] = side;
        GameCanvas.playerState[0][2] = cell;
        GameCanvas.stepCount = roll;
        GameCanvas.recalcPath();
        TreeSet<String> reached = new TreeSet<>();
        for (int i = 0; i < GameCanvas.pathLength; i++) {
            reached.add(GameCanvas.pathCells[i][0] + ":" + GameCanvas.pathCells[i][1]);
        }
        // A cell listed twice would make the set smaller than pathLength and fail here.
        assertEquals("no cell twice", GameCanvas.pathLength, reached.size());
        return reached;
    }

    // the steps that buildPath lays from the player's cell to one that recalcPath reached
    private static List<String> steps(String target) {
        for (int i = 0; i < GameCanvas.pathLength; i++) {
            if (target.equals(GameCanvas.pathCells[i][0] + ":" + GameCanvas.pathCells[i][1])) {
                // With no break, a repeated cell would leave the last match, but reach has already
                // ruled repeats out; an unknown target leaves selectedTarget as it was.
                GameCanvas.selectedTarget = i;
            }
        }
        GameCanvas.buildPath();
        List<String> path = new ArrayList<>();
        // buildPath leaves stepCount entries in playerPath, so a roll of 3 yields three cells
        // ending at the target, such as 2:1, 2:2, 2:3 from the centre.
        for (int i = 0; i < GameCanvas.stepCount; i++) {
            path.add(GameCanvas.playerPath[i][0] + ":" + GameCanvas.playerPath[i][1]);
        }
        return path;
    }

    private static TreeSet<String> cells(String list) {
        return new TreeSet<>(Arrays.asList(list.split(" ")));
    }
}
