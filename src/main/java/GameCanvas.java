/*
 * Runs a board-based trivia game on a 176x208 full-screen canvas. A single game thread (run) loads
 * packed resources and builds the menus, then loops: it updates the frame clock, drains the key
 * queue, and advances either the menu system or the numbered game state machine. After that it
 * asks for a repaint and waits for it to finish. All state is static and shared between that
 * thread and the platform's paint, key and command callbacks; paint dispatches on the
 * inPaintRequest and inGame flags. Images are rebuilt as PNG bytes in memory from packed resource
 * data, and texts and sounds are loaded in groups through an index resource. Options, high scores,
 * question progress and a saved game persist in record stores.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable, CommandListener
{

    /**
     * Each key table holds queued key codes, which are the raw platform codes plus 50 as stored by
     * keyPressed. For example, '1' (49) matches raw code -1 and 100 matches raw code 50. indexOf
     * tests a queued code against a table.
     */
    public static int keysUp[] = {'1', 100};
    public static int keysDown[] = {'0', 106};
    public static int keysFire[] = {44, 40, 45, 103};
    public static int keysSelect[] = {44, 43};
    public static int keysConfirm[] = {103, 44, 40, 43, 45};
    public static int keysChoose[] = {44, 103, 45};
    public static int keysOk[] = {44, 45, 103};
    public static int keysLeft[] = {'/', 102};
    public static int keysRight[] = {'.', 104};
    public static int keysLeftAlt[] = {'/', 102};
    public static int keysRightAlt[] = {'.', 104};
    /**
     * Created lazily by randomInt on first use and shared by every random choice in the game.
     */
    public static Random random;

    /**
     * Timer outputs written by updateFrameTimer. timeMs is a smoothed millisecond clock,
     * frameDelta is its step for the last frame, gameTime advances only while inGame is set and
     * paused is not, and blinkOn flips every 300 ms of timeMs.
     */
    public static int frameCount;
    public static int timeMs;
    public static int gameTime;
    public static int frameDelta;
    public static boolean blinkOn;
    public static int blinkTimer;
    public static boolean paused;
    /**
     * Raw timer inputs. elapsedMs is wall time since startTimeMs. frameTimes keeps the last four
     * elapsedMs samples, oldest first, and sampleCount (at most 4) says how many are valid for
     * averaging.
     */
    private static int elapsedMs;
    private static int lastTimeMs;
    private static int sampleCount;
    private static int averageDelta;
    private static int startTimeMs;
    private static int frameTimes[] = new int[4];

    /**
     * Persistent option bytes stored in record "ropt". Index 0 gates playSound (0 plays nothing),
     * and index 1 holds the volume level 0..64 in steps of 8 as kept by adjustVolume. Menu items
     * of action 4 also toggle options[target] between 0 and 1.
     */
    private static byte options[];
    /**
     * The only resource stream open at a time: openResource closes any previous one before
     * assigning the new stream, and it stays null if opening failed.
     */
    public static DataInputStream resourceStream;

    /**
     * Fonts are addressed by small ids in getFont and getFontHeight: 0 is this small bold font, 1
     * medium, 2 large and 16 the small plain system font.
     */
    private static Font fontSmallBold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static Font fontMedium = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private static Font fontLarge = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static Font fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Cache for applyFont. Graphics.setFont is skipped when the same Graphics object, frame number
     * and font id were already applied.
     */
    private static int cachedFontId = -1;
    private static int cachedFontFrame = -1;
    private static Graphics cachedGraphics = null;

    /**
     * Filled once by loadPalette. Each palette stores 16-bit colours from index 1 onwards, which
     * encodePng splits as 5-6-5 bit red, green and blue fields; index 0 is never read from the
     * resource.
     */
    public static short palettes[][];
    private static boolean palettesLoaded = false;

    /**
     * Decoded images by global index. Slots are filled by decodeImage within a group's range and
     * drawn by index through drawSprite; an empty slot means its group is not loaded or decoding
     * failed.
     */
    public static Image[] images = new Image[77];
    /**
     * CRC-32 state for the PNG writer. writeChunk resets crcValue to -1 before each chunk, and
     * pngPos/pngLength track the write position and final size inside pngBuf.
     */
    public static int crcTable[];
    public static int crcValue;
    public static int pngPos;
    public static int pngLength;
    public static final byte chunkIhdr[] = "IHDR".getBytes();
    public static final byte chunkPlte[] = "PLTE".getBytes();
    public static final byte chunkTrns[] = "tRNS".getBytes();
    public static final byte chunkIend[] = "IEND".getBytes();
    public static final byte chunkIdat[] = "IDAT".getBytes();
    /**
     * chunkBuf stages the payload of one PNG chunk (4096 bytes caps an IDAT block). pngBuf serves
     * two purposes: decodeImage reads the packed source into its tail, and encodePng writes the
     * PNG from index 0 while still reading that source, so output must stay behind the unread
     * input.
     */
    public static byte chunkBuf[] = new byte[4096];
    public static byte pngBuf[] = new byte[33556];

    /**
     * Mirrors the last clip passed to setClipRect; the defaults are the full 176x208 screen.
     */
    private static int clipX = 0;
    private static int clipY = 0;
    private static int clipWidth = 176;
    private static int clipHeight = 208;

    /**
     * scoreValues has five blocks of ten ints per loaded slot: scores at 0..9, shared ranks at
     * 10..19, level at 20..29, a timestamp in seconds at 30..39 and a flag at 40..49. scoreNames
     * holds names at 0..9 and extra text at 10..19. scoreSlot is the slot currently held in
     * memory, or -1 when none is loaded.
     */
    public static int scoreValues[];
    public static String scoreNames[];
    public static int scoreSlot = -1;

    /**
     * Tables read by loadIndex, used as follows. indexShorts[0] holds the first text of each text
     * group, [1] is the byte-to-char map, [2] and [3] give image group size and first image, [4]
     * holds draw transforms, [5] and [6] give sound group size and first entry, and [7] gives each
     * sound's player slot. indexBytes[0] holds text file suffixes and [1] sound types. indexInts
     * holds text offsets, image sizes, sound offsets and sound lengths.
     */
    public static byte indexBytes[][] = new byte[2][];
    public static short indexShorts[][] = new short[8][];
    public static int indexInts[][] = new int[4][];

    /**
     * Sound state. soundLoaded marks which of the two groups were read. players holds entries of
     * types 1, 3 and 4, and sounds holds type 2. currentMusic and currentSfx store the entry index
     * now playing of each kind, or -1.
     */
    private static boolean[] soundLoaded;
    private static VolumeControl volumeControl;
    private static Player[] players;
    /**
     * Attached to every created player; it ignores all events.
     */
    private static PlayerListener playerListener = new PlayerListener() {
        public final void playerUpdate(Player player, String s, Object object) {
        }
    };
    private static int currentMusic;
    private static Sound[] sounds;
    private static int currentSfx;
    private static boolean soundsReady = false;

    /**
     * All game strings by global index. loadTextGroup fills one group's range, and a null first
     * entry is how a group is detected as not loaded.
     */
    public static String texts[] = new String[1521];

    /**
     * Key events queued by the platform callbacks and replayed on the game thread by
     * processKeyQueue. keyPressedFlags marks press versus release per slot, and keyState keeps
     * held keys by queued code 0..109, which is raw codes -50..59.
     */
    private static int keyQueue[] = new int[20];
    public static boolean keyState[] = new boolean[110];
    public static boolean keyPressedFlags[] = new boolean[20];
    public static int keyQueueLen = 0;
    /**
     * Set by every accepted key callback. The run loop keeps yielding while it is set, so a burst
     * of keys is absorbed before the next update.
     */
    public static boolean keyEvent;

    /**
     * Captured at the start of paint; drawing helpers that use screenGraphics are only valid while
     * paint is running.
     */
    public static DirectGraphics directGraphics;
    public static Graphics screenGraphics;
    /**
     * needsPaint makes paint draw only when requested through requestRepaint. frameDrawn turns
     * true when that paint completes, and waitForFrame and run spin on it.
     */
    private static boolean needsPaint = false;
    private static boolean frameDrawn;
    /**
     * True while the name TextBox from promptText is shown, so hideNotify does not pause the game
     * when the canvas is hidden by that box.
     */
    private static boolean inNameEntry = false;
    private static Command promptCommand;
    /**
     * inGame selects the game state machine over the menus. inMenu stays true from the start of a
     * game until it finishes, so the menu shown on pause is the in-game one. inPaintRequest makes
     * paint draw the loading screen.
     */
    private static boolean inMenu;
    private static boolean inGame;
    private static boolean inPaintRequest;
    /**
     * frameReady asks the run loop to repaint after the current update.
     */
    public static boolean frameReady;
    public static boolean needsRedraw;

    public static GameMidlet midlet;
    public static Thread gameThread;
    public static GameCanvas instance;

    // text group and first text index of each question set, six sets per category
    public static int questionSets[][] = {
        {28, 1081}, {25, 961}, {24, 921}, {23, 881}, {22, 841}, {21, 801},
        {37, 1441}, {35, 1361}, {34, 1321}, {32, 1241}, {30, 1161}, {27, 1041},
        {7, 279}, {6, 239}, {5, 199}, {4, 159}, {3, 119}, {2, 79},
        {17, 641}, {15, 561}, {13, 481}, {11, 401}, {10, 361}, {9, 321},
        {38, 1481}, {36, 1401}, {33, 1281}, {31, 1201}, {29, 1121}, {26, 1001},
        {20, 761}, {19, 721}, {18, 681}, {16, 601}, {14, 521}, {12, 441}
    };
    /**
     * Per category, the position 0..5 within its six question sets and the question number 0..9
     * within that set. Both are persisted as twelve bytes in record "TRC_Q".
     */
    public static int questionSetIndex[] = new int[6];
    public static int questionNumber[] = new int[6];
    /**
     * Category shown for the current cell or card: 0..5 for normal categories, 6 or 7 for the cell
     * indices 0 and 9 in moveCursorToCell, and -1 right after a full wedge set is cleared in score
     * mode.
     */
    public static int currentCard = 0;
    /**
     * Each question occupies four consecutive texts: the question, then three answers. For
     * example, category 0 at set 0 and question 1 gives 1081 + 1*4 = 1085.
     */
    public static int cardTextIndex = 0;
    /**
     * Rotation 0..2 applied to the answer order. Displayed choice k shows texts[cardTextIndex + 1
     * + (k + cardSeed) % 3], and isCardMatch accepts k only when (k + cardSeed) % 3 == 0, so the
     * first stored answer is the one counted as right. With seed 2, choice 1 is the match.
     */
    public static int cardSeed = 0;
    /**
     * Pixel offsets of the six wedge sprites relative to the corner point computed in drawWedges.
     */
    public static int wedgePositions[][] = {{19, 3}, {34, 5}, {34, 15}, {19, 15}, {6, 15}, {5, 5}};

    /**
     * Packed menu items, four ints each: item index, code, flags and text index, copied into
     * itemData by loadMenuData. In a code the high 16 bits are the target and the low 16 bits the
     * action, so 327681 = 5 << 16 | 1 means action 1 (open menu) with target 5.
     */
    public static int baseItemData[] = {
        0, 3, 2, 46, 1, 3, 0, 3, 2, 65537, 0, 40, 3, 327681, 0, 4,
        4, 65538, 0, 41, 5, 196609, 0, 5, 6, 262145, 0, 6, 7, 5, 0, 47,
        8, 65538, 0, 319, 9, 2, 0, 43, 10, 65539, 0, 44, 11, 2, 0, 34,
        14, 65538, 0, 8, 12, 2, 0, -1, 13, 2, 0, -1
    };
    /**
     * Packed menu screens read by parseMenu. Each entry is screen, type and title. Type 0 adds an
     * item count, a spare-slot count and the items; type 1 adds one content code. The first entry,
     * 0,0,7,6,2 followed by six items, defines screen 0 with six items and two empty slots and
     * uses 11 values.
     */
    public static int baseMenuData[] = {
        0, 0, 7, 6, 2, 0, 1, 3, 2, 6, 5, 1, 0, 40, 2, 2, 7, 4, 2,
        0, 45, 3, 2, 9, 2, 10, 3, 1, 5, 1, 4, 1, 6, 65537, 5, 1, 4, 2
    };
    /**
     * Menu flow flags. menuDone ends updateMenu so run starts or resumes a game. inTitle shows the
     * intro animation. inItemPrompt shows a yes/no prompt for pendingItem. defaultsLoaded makes
     * loadDefaults run only once.
     */
    private static boolean menuDone;
    private static boolean inTitle;
    private static boolean inItemPrompt;
    private static boolean titleShown = false;
    private static boolean defaultsLoaded = false;
    public static int pendingItem;
    public static String pendingText;
    /**
     * Item triples: code, flags and text index. Flags 0 means selectable, 1 means shown in another
     * colour and skipped by the cursor, and 2 means hidden by setupMenu.
     */
    public static int itemData[] = new int[96];
    /**
     * Per screen: [0] type (0 list, 1 text, 2 custom), [1] title text, then item indices with -1
     * for empty slots, or a single content code for text screens.
     */
    public static int menuData[][] = new int[26][];
    /**
     * Screens along the current menu path. menuScroll keeps the cursor of each lower level so
     * popMenu can restore it; there are five levels, depth 0..4.
     */
    public static int menuStack[] = new int[5];
    public static int menuScroll[] = new int[5];
    public static int menuDepth;
    public static int menuCursor;
    public static int menuCount;
    public static int menuType;
    public static int menuTitleIndex;
    public static int menuFirst;
    public static String menuText;
    /**
     * Maps each visible row of a list screen to its item index, after hidden items and empty slots
     * are skipped.
     */
    public static int menuVisible[] = new int[8];
    public static int selectedItem;
    public static int pendingSelect;
    /**
     * Scroll position and layout of text screens. visibleRows is the list height in rows, arrowY
     * the cursor row's y or -1, and rowsPerPage, lineCount, pageCount and maxScroll are results of
     * drawWrappedText.
     */
    public static int textScroll;
    public static int visibleRows;
    public static int arrowY;
    public static int rowsPerPage;
    public static int lineCount;
    public static int pageCount;
    public static int maxScroll;
    /**
     * Output of drawWrappedText, one entry per line. lineFlags holds the text anchor, or -65535
     * for a two-column line whose right part is in lineSecond. lineGroup counts the newlines seen
     * before each line, so every answer of a card gets its own group.
     */
    public static int lineFlags[] = new int[100];
    public static String lines[] = new String[100];
    public static String lineSecond[] = new String[100];
    public static int highlightKind;
    public static byte lineGroup[];
    /**
     * drawTextLines uses highlightColor for lines whose lineGroup equals highlightKind and
     * normalColor for the rest.
     */
    public static int normalColor = 11184810;
    public static int highlightColor = 16777215;
    private static int lineWidth;
    public static int introTimer;
    /**
     * Final positions of the 14 title letter sprites (images 1..14), relative to the logo
     * placement in drawLogo and drawTitleAnimation.
     */
    public static int titleLetterX[] = {0, 25, 34, 41, 49, 56, 67, 64, 94, 107, 113, 122, 134, 139};
    public static int titleLetterY[] = {31, 28, 28, 28, 28, 28, 28, 37, 28, 28, 28, 28, 28, 28};
    /**
     * timeMs of the last forced loading-screen frame, used by throttleFrame.
     */
    public static int throttleTime = 0;
    /**
     * Per-sector pixel offsets for the six arcs on the loading screen.
     */
    public static int bobOffsetX[] = {-2, 0, 2, 2, 0, -2};
    public static int bobOffsetY[] = {1, 2, 1, -1, -2, -1};
    public static int bobPhase = 0;

    /**
     * Further items in the same four-int format as baseItemData, merged by loadDefaults when the
     * main menu is first built.
     */
    public static int extraItemData[] = {
        15, 393217, 0, 9, 16, 524291, 0, 10, 17, 524291, 0, 11, 18, 1, 0, -1,
        18, 1, 0, -1, 22, 786433, 0, 6, 23, 851969, 0, 23, 24, 917505, 0, 24,
        25, 983041, 0, 10, 26, 1048577, 0, 11, 27, 1114113, 0, 5, 28, 1179649, 0, 22,
        19, 589825, 0, 4, 20, 655361, 0, 10, 21, 720897, 0, 11
    };
    /**
     * Screen definitions in parseMenuEntry format. For example, helpTopic1Screen is screen 13,
     * type 1, title 23 and code 1638401 = 25 << 16 | 1, which shows texts[25].
     */
    public static int helpTopic1Screen[] = {13, 1, 23, 1638401};
    public static int helpTopic2Screen[] = {14, 1, 24, 1703937};
    public static int classicHelpScreen[] = {15, 1, 10, 1769473};
    public static int scoreModeHelpScreen[] = {16, 1, 11, 1835009};
    public static int aboutScreen[] = {17, 1, 5, 1};
    public static int creditsScreen[] = {18, 1, 22, 131073};
    /**
     * List screen 12 with title 6, six items (23..28) and no spare slots.
     */
    public static int helpMenu[] = {12, 0, 6, 6, 0, 23, 24, 25, 26, 27, 28};
    public static int playMenu[] = {6, 0, 9, 2, 0, 16, 17};
    public static int highScoresMenu[] = {9, 0, 4, 2, 0, 20, 21};
    /**
     * Type 1 screens with content code 3, showing the score table of slot 0 (code 3) and slot 1
     * (code 65539 = 1 << 16 | 3).
     */
    public static int classicScoresScreen[] = {10, 1, 4, 3};
    public static int scoreModeScoresScreen[] = {11, 1, 4, 65539};
    /**
     * Custom screen 8, which drawMenuScreen, handleMenuKey and initMenuScreen route to the
     * name-entry code.
     */
    public static int playersScreen[] = {8, 2, 14, 0, 0};

    /**
     * Name-entry state. nameCursorItem is -2 for the start row, -1 for the player-count row and
     * 0..playerCount-1 for a name. nameMode 1 is the only mode in which handleNameEntry reacts to
     * keys.
     */
    public static String playerNames[];
    public static int playerCount;
    public static int nameCursorItem;
    public static int nameMode;
    public static int nameEditIndex;
    public static int nameTimer;
    public static byte nameCharIndex;
    public static final char keypadChars[][] = {
        {' ', '0'},
        {'.', ',', '?', '!', '\'', '1', '-', '/', ':', '_', '+', '&', '*', '<', '>'},
        {'a', 'b', 'c', '2', 132},
        {'d', 'e', 'f', '3'},
        {'g', 'h', 'i', '4'},
        {'j', 'k', 'l', '5'},
        {'m', 'n', 'o', '6', 148},
        {'p', 'q', 'r', 's', '7'},
        {'t', 'u', 'v', '8'},
        {'w', 'x', 'y', 'z', '9'}
    };
    /**
     * Built once by buildSinTable; sinTable[d] is the sine of d degrees scaled so that 1.0 is
     * 16384.
     */
    public static short sinTable[];
    /**
     * Extra rows scrolled past the page start so that every line of the highlighted answer stays
     * visible.
     */
    public static int answerScrollRows = 0;
    /**
     * Screen position of the board's centre cell. updateCamera moves it linearly from cameraStart
     * to cameraTarget over 250 ms of gameTime, starting at cameraMoveStart.
     */
    public static int cameraX = 88;
    public static int cameraY = 104;
    /**
     * Panel geometry and text origin set by showMessage; hasMessage says whether drawMessagePanel
     * also draws text.
     */
    public static boolean hasMessage = false;
    public static int messageMarginX = 0;
    public static int messageMarginY = 0;
    public static int messageWidth = 0;
    public static int messageHeight = 0;
    public static int messageTextX = 0;
    public static int messageTextY = 0;
    public static int cameraTargetX = 0;
    public static int cameraTargetY = 0;
    public static int cameraStartX = 0;
    public static int cameraStartY = 0;
    public static long cameraMoveStart = 0L;
    public static String resultText;
    /**
     * Animation state of the spinning piece drawn in state 3.
     */
    public static int spinnerFrame = 0;
    public static int spinnerX = 0;
    public static int spinnerY = 0;
    public static int spinnerStep = 1;
    /**
     * In states 9 and 16, true while the question text is shown in place of the answer list.
     */
    public static boolean questionShown = false;

    // per side of the board: {category, x offset, y offset} of each of the 12 cells
    public static int[][][] boardCells = {
        {
            {6, 0, 0}, {5, 0, -13}, {1, 0, -19}, {2, 0, -25}, {4, 0, -31}, {3, 0, -37},
            {0, 0, -42}, {3, 16, -41}, {2, 28, -40}, {6, 39, -37}, {5, 49, -34}, {4, 58, -30}
        },
        {
            {6, 0, 0}, {0, 19, -6}, {2, 29, -9}, {3, 39, -12}, {5, 49, -15}, {4, 59, -18},
            {1, 69, -22}, {4, 77, -15}, {3, 82, -7}, {6, 86, 1}, {0, 87, 8}, {5, 85, 16}
        },
        {
            {6, 0, 0}, {1, 19, 7}, {3, 30, 11}, {4, 42, 15}, {0, 53, 18}, {5, 64, 22},
            {2, 81, 26}, {5, 71, 36}, {4, 61, 42}, {6, 49, 48}, {1, 35, 52}, {0, 20, 55}
        },
        {
            {6, 0, 0}, {2, 0, 13}, {4, 0, 21}, {5, 0, 28}, {1, 0, 37}, {0, 0, 45},
            {3, 0, 57}, {0, -22, 55}, {5, -38, 52}, {6, -51, 48}, {2, -64, 43}, {1, -74, 36}
        },
        {
            {6, 0, 0}, {3, -21, 7}, {5, -33, 11}, {0, -44, 15}, {2, -54, 18}, {1, -66, 22},
            {4, -82, 26}, {1, -88, 17}, {0, -89, 8}, {6, -88, 1}, {3, -85, -8}, {2, -80, -15}
        },
        {
            {6, 0, 0}, {4, -20, -6}, {0, -30, -9}, {1, -40, -12}, {3, -50, -15}, {2, -60, -18},
            {5, -71, -23}, {2, -59, -30}, {1, -49, -34}, {6, -39, -37}, {4, -28, -40}, {3, -17, -41}
        }
    };
    /**
     * Animated position of the moving piece, relative to the camera, interpolated from pieceFrom
     * to pieceTo in state 6.
     */
    public static int pieceX = 0;
    public static int pieceY = 0;
    public static int pieceToX = 0;
    public static int pieceToY = 0;
    public static int pieceFromX = 0;
    public static int pieceFromY = 0;
    /**
     * Cells visited one per step by buildPath; a die roll gives at most 6 steps.
     */
    public static int playerPath[][] = new int[6][2];
    /**
     * Reachable target cells for the current roll, filled by recalcPath. Entries appended for
     * cell-9 targets sit at the tail and are counted by specialCount.
     */
    public static int pathCells[][] = new int[10][2];
    public static int pathLength = 0;
    public static int specialCount = 0;
    /**
     * True when the next game start should load record "TRC_S" instead of starting fresh.
     */
    public static boolean savedGame = false;
    public static boolean scoreMode;
    public static int roundNumber;
    public static int currentPlayer;
    public static int textPage;
    public static int chosenKind;
    public static long moveStartTime;
    public static int selectedTarget;
    public static int stepCount;
    public static boolean cardAdded;
    /**
     * Per player: [0] player index, [1] board side 0..5, [2] cell 0..11 and [3] a bit mask of won
     * categories, with bit i for category i.
     */
    public static int playerState[][];
    public static int playerScore[];
    public static int playerLives[];
    public static int playerHits[];
    public static int playerTries[];
    /**
     * playerDone marks players whose game ended; nextPlayer skips them. playerSpecial marks
     * score-mode players who completed all six categories and now answer cards in sequence.
     */
    public static boolean playerDone[];
    public static boolean playerSpecial[];
    public static boolean exitRequested;
    /**
     * State machine inputs. pendingState fires once gameTime passes eventTime. nextState is
     * applied by updateGame at the next update. stateChangeTime stamps the last setNextState for
     * the 400 ms key guard.
     */
    public static int pendingState = -1;
    public static int gameState = 0;
    public static long eventTime = 0L;
    public static long eventStart = 0L;
    public static int nextState = 0;
    public static long stateChangeTime = 0L;
    /**
     * actionLocked allows one game key action per updateGame. stateLocked keeps the first
     * setNextState request until enterState applies it.
     */
    public static boolean actionLocked = false;
    public static boolean stateLocked = false;

    /**
     * Negating Integer.MIN_VALUE overflows, so that one input is returned unchanged and negative.
     */
    public static int abs(int i) {
        if (i < 0) {
            return -i;
        }
        return i;
    }

    /**
     * Callers take the result modulo a small count, for example randomInt() % 6 for a die face.
     */
    public static int randomInt() {
        if (random == null) {
            random = new Random();
        }
        return abs(random.nextInt());
    }

    /**
     * Restarts the clock at the current time with empty averaging history. Called before a new
     * game and after one ends, so gameTime starts from 0.
     */
    public static void resetTimers() {
        frameCount = 0;
        elapsedMs = 0;
        lastTimeMs = 0;
        sampleCount = 0;
        startTimeMs = (int) System.currentTimeMillis();
        frameDelta = 0;
        gameTime = 0;
        timeMs = 0;
        paused = false;
        for (int i = 0; i < 4; i++) {
            frameTimes[i] = 0;
        }
        blinkOn = true;
        blinkTimer = 0;
    }

    /**
     * Advances the smoothed clock once per call. Elapsed time is averaged over up to four samples,
     * then timeMs is pulled a quarter of the way towards real elapsed time.
     */
    private static final void updateFrameTimer() {
        frameCount++;
        lastTimeMs = timeMs;
        elapsedMs = (int) System.currentTimeMillis() - startTimeMs;
        int diff = elapsedMs - lastTimeMs;
        // A jump of more than one second in either direction, such as a stall or a system clock
        // change, moves startTimeMs so that elapsedMs falls back to about lastTimeMs, and the jump
        // is not fed into the game clock.
        if (diff < -1000 || diff > 1000) {
            startTimeMs += diff;
            elapsedMs = (int) System.currentTimeMillis() - startTimeMs;
        }
        for (int i = 0; i < 3; i++) {
            frameTimes[i] = frameTimes[i + 1];
        }
        frameTimes[3] = elapsedMs;
        if (sampleCount < 4) {
            sampleCount++;
        }
        // Average step across the stored samples. With four samples 0, 40, 80 and 120 the step is
        // (120 - 0) / 4 = 30.
        averageDelta = (elapsedMs - frameTimes[4 - sampleCount]) / sampleCount;
        timeMs += averageDelta;
        // Subtraction binds before the shift, so this adds (elapsedMs - timeMs) >> 2. From
        // lastTimeMs 80, a step of 30 gives 110; with elapsedMs 124 the correction adds 14 >> 2 =
        // 3, giving timeMs 113 and frameDelta 33.
        timeMs += elapsedMs - timeMs >> 2;
        frameDelta = timeMs - lastTimeMs;
        if (inGame && !paused) {
            gameTime += frameDelta;
        }
        if (timeMs - blinkTimer > 300) {
            blinkOn = !blinkOn;
            blinkTimer = timeMs;
        }
    }

    /**
     * Returns record 1 of the named store, or null when the store does not exist or cannot be
     * read; the store is closed in both cases.
     */
    public static byte[] loadRecord(String name) {
        RecordStore record = null;
        byte[] data = null;
        try {
            record = RecordStore.openRecordStore(name, false);
            data = record.getRecord(1);
        } catch (Exception e) {
        }
        try {
            if (record != null) {
                record.closeRecordStore();
            }
        } catch (Exception e2) {
        }
        return data;
    }

    /**
     * The store is deleted and recreated, so record 1 is normally added fresh. Returns false when
     * opening or writing fails, including when data is null.
     */
    public static boolean saveRecord(String name, byte[] data) {
        RecordStore record = null;
        boolean result = true;
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
        try {
            record = RecordStore.openRecordStore(name, true);
            if (record.getNumRecords() == 0) {
                record.addRecord(data, 0, data.length);
            } else {
                record.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e2) {
            result = false;
        }
        try {
            if (record != null) {
                record.closeRecordStore();
            }
        } catch (Exception e3) {
        }
        return result;
    }

    public static void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    /**
     * Falls back to nine zero bytes with options[0] = 1 and volume 0 when record "ropt" is
     * missing. A stored record is used at whatever length it has.
     */
    public static void loadOptions() {
        options = loadRecord("ropt");
        if (options == null) {
            options = new byte[9];
            for (int i = 0; i < 9; i++) {
                options[i] = 0;
            }
            options[0] = 1;
            options[1] = 0;
        }
    }

    public static void saveOptions() {
        saveRecord("ropt", options);
    }

    public static void closeResourceStream() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception e) {
            }
            resourceStream = null;
        }
    }

    /**
     * Calls updateFrame first, so a long load can still paint the loading screen. The skip loop
     * repeats because InputStream.skip may skip fewer bytes than asked. Any failure is swallowed
     * and leaves resourceStream null.
     */
    public static void openResource(String name, long skip) {
        try {
            updateFrame(4, (int) skip);
            closeResourceStream();
            DataInputStream is = new DataInputStream(instance.getClass().getResourceAsStream("/" + name));
            while (skip > 0L) {
                skip -= is.skip(skip);
            }
            resourceStream = is;
        } catch (Exception e) {
        }
    }

    /**
     * Reads exactly len bytes into b starting at off, repeating reads that return fewer bytes.
     */
    public static void readFully(int off, int len, byte b[]) throws IOException {
        while (len > 0) {
            int r = resourceStream.read(b, off, len);
            off += r;
            len -= r;
        }
    }

    /**
     * Anchors use the Graphics bit values. HCENTER (1) shifts left by half the width and RIGHT (8)
     * by the full width; for anchor 3 and width 20 this gives 10.
     */
    public static int horizontalOffset(int anchor, int width) {
        if ((anchor & 1) != 0) {
            return width >> 1;
        }
        if ((anchor & 8) != 0) {
            return width;
        }
        return 0;
    }

    /**
     * VCENTER (2) shifts up by half the height and BOTTOM (32) by the full height; other anchors
     * give 0, meaning top.
     */
    public static int verticalOffset(int anchor, int height) {
        if ((anchor & 2) != 0) {
            return height >> 1;
        }
        if ((anchor & 32) != 0) {
            return height;
        }
        return 0;
    }

    /**
     * All text drawing is expected to pass through here, so the applyFont cache matches the font
     * actually set on the Graphics.
     */
    public static void drawText(Graphics g, int fontId, String str, int x, int y, int anchor) {
        applyFont(g, fontId);
        g.drawString(str, x, y, anchor);
    }

    public static int stringWidth(int fontId, String str) {
        return getFont(fontId).stringWidth(str);
    }

    /**
     * Unknown ids return null, matching the -1 returned by getFontHeight.
     */
    private static final Font getFont(int font) {
        switch (font) {
        case 0:
            return fontSmallBold;
        case 1:
            return fontMedium;
        case 2:
            return fontLarge;
        case 16:
            return fontSmall;
        default:
            return null;
        }
    }

    /**
     * Skips setFont when the same Graphics object, frame number and font id were already applied.
     * The frame number makes the cache expire each frame.
     */
    private static final void applyFont(Graphics g, int font) {
        if (cachedGraphics == g && cachedFontFrame == frameCount && cachedFontId == font) {
            return;
        }
        cachedGraphics = g;
        cachedFontFrame = frameCount;
        cachedFontId = font;
        g.setFont(getFont(font));
    }

    public static int getFontHeight(int font) {
        switch (font) {
        case 0:
            return fontSmallBold.getHeight();
        case 1:
            return fontMedium.getHeight();
        case 2:
            return fontLarge.getHeight();
        case 16:
            return fontSmall.getHeight();
        default:
            return -1;
        }
    }

    /**
     * Reads resource "p": an unsigned palette count, then for each palette an unsigned size byte
     * followed by size - 1 shorts stored from index 1. The flag is set only after a full read, so
     * a failed read is retried on the next call.
     */
    public static void loadPalette() {
        if (palettesLoaded) {
            return;
        }
        try {
            openResource("p", 0L);
            int count = resourceStream.readByte();
            if (count < 0) {
                count += 256;
            }
            palettes = new short[count][];
            for (int i = 0; i < count; i++) {
                int size = resourceStream.readByte();
                if (size < 0) {
                    size += 256;
                }
                palettes[i] = new short[size];
                for (int j = 1; j < size; j++) {
                    palettes[i][j] = resourceStream.readShort();
                }
            }
            palettesLoaded = true;
        } catch (Exception e) {
        }
    }

    /**
     * Builds the standard reflected CRC-32 table used by PNG chunks.
     */
    public static void initCrcTable() {
        crcTable = new int[256];
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                if ((c & 1) != 0) {
                    c = 0xedb88320 ^ c >>> 1;
                } else {
                    c >>>= 1;
                }
            }
            crcTable[n] = c;
        }
    }

    public static void updateCrc(byte[] buf, int len) {
        if (crcTable == null) {
            initCrcTable();
        }
        for (int n = 0; n < len; n++) {
            // >>> binds before ^, so each byte computes table[(crc ^ b) & 0xff] ^ (crc >>> 8); &
            // 0xff also removes the sign of negative bytes.
            crcValue = crcTable[(crcValue ^ buf[n]) & 0xff] ^ crcValue >>> 8;
        }
    }

    /**
     * Writes value big-endian at chunkBuf[offset..offset+3], as PNG integers require.
     */
    public static void writeIntToChunk(int offset, int value) {
        chunkBuf[offset] = (byte) (value >>> 24);
        chunkBuf[offset + 1] = (byte) (value >>> 16 & 0xff);
        chunkBuf[offset + 2] = (byte) (value >>> 8 & 0xff);
        chunkBuf[offset + 3] = (byte) (value & 0xff);
    }

    public static void writeBytes(byte[] buf, int len) {
        for (int i = 0; i < len; i++) {
            pngBuf[pngPos++] = buf[i];
        }
    }

    public static void writeInt(int value) {
        pngBuf[pngPos++] = (byte) (value >>> 24);
        pngBuf[pngPos++] = (byte) (value >>> 16);
        pngBuf[pngPos++] = (byte) (value >>> 8);
        pngBuf[pngPos++] = (byte) value;
    }

    /**
     * Emits one PNG chunk: length, four-byte type, the first len bytes of chunkBuf, then the CRC
     * over type and data. The CRC starts at -1 and is inverted at the end.
     */
    public static void writeChunk(byte[] name, int len) {
        crcValue = -1;
        writeInt(len);
        writeBytes(name, 4);
        writeBytes(chunkBuf, len);
        updateCrc(name, 4);
        updateCrc(chunkBuf, len);
        writeInt(~crcValue);
    }

    // Builds an indexed PNG with stored (uncompressed) zlib blocks from the packed image at off
    public static int encodePng(int off) throws Exception {
        // PNG file signature.
        pngPos = 0;
        writeBytes(new byte[] {
                     -119, 80, 78, 71, 13, 10, 26, 10
        }, 8);
        // The packed image starts with big-endian width and height.
        int w = readShortBE(off);
        off += 2;
        int h = readShortBE(off);
        off += 2;
        writeIntToChunk(0, w);
        writeIntToChunk(4, h);
        // IHDR: bit depth 8, colour type 3 (indexed), with default compression, filter and no
        // interlace.
        chunkBuf[8] = 8;
        chunkBuf[9] = 3;
        chunkBuf[10] = 0;
        chunkBuf[11] = 0;
        chunkBuf[12] = 0;
        writeChunk(chunkIhdr, 13);
        // The next packed byte selects the palette, read as unsigned.
        int pal = pngBuf[off];
        off++;
        if (pal < 0) {
            pal += 256;
        }
        // Each 5-6-5 entry is widened to three 8-bit channels by shifting left. Entry 0xFFFF
        // becomes 248, 252, 248.
        for (int i = 1; i < palettes[pal].length; i++) {
            short p = palettes[pal][i];
            chunkBuf[i * 3] = (byte) ((p >> 11 & 31) << 3);
            chunkBuf[i * 3 + 1] = (byte) ((p >> 5 & 63) << 2);
            chunkBuf[i * 3 + 2] = (byte) ((p & 31) << 3);
        }
        writeChunk(chunkPlte, palettes[pal].length * 3 + 3);
        // One transparency byte covering palette entry 0. chunkBuf[0] still holds width >>> 24
        // from the IHDR step, which is 0 for any 16-bit width, so entry 0 has alpha 0.
        writeChunk(chunkTrns, 1);
        // The two-byte zlib header is sent as its own IDAT chunk, since PNG allows the zlib stream
        // to be split across consecutive IDAT chunks.
        chunkBuf[0] = 120;
        chunkBuf[1] = -38;
        writeChunk(chunkIdat, 2);
        int s1 = 1;
        int s2 = 0;
        // Each row gets a leading filter byte 0 before its w pixels. For w = 3 and h = 2 that is 8
        // bytes, and positions 0 and 4 (where n % 4 == 0) are filter bytes written without
        // consuming input.
        int bytesLeft = (w + 1) * h;
        int n = 0;
        do {
            int len = bytesLeft;
            // Caps each stored block so that 5 header bytes plus data fit the 4096-byte chunkBuf.
            if (len > 4087) {
                len = 4087;
            }
            bytesLeft -= len;
            for (int j = 0; j < len; j++) {
                int b = 0;
                if (n % (w + 1) != 0) {
                    b = pngBuf[off];
                    off++;
                }
                n++;
                chunkBuf[j + 5] = (byte) b;
                if (b < 0) {
                    b += 256;
                }
                // Running Adler-32 over the uncompressed bytes, with both sums reduced modulo
                // 65521 each step.
                s1 = s1 + b;
                s2 = s2 + s1;
                s1 = s1 % 65521;
                s2 = s2 % 65521;
            }
            // Stored deflate block header: the final-block bit alone in the first byte, then LEN
            // and its complement NLEN little-endian. For len 4087 this gives bytes F7 0F 08 F0 in
            // hex.
            if (bytesLeft == 0) {
                chunkBuf[0] = 1;
            } else {
                chunkBuf[0] = 0;
            }
            chunkBuf[1] = (byte) (len & 255);
            chunkBuf[2] = (byte) (len >>> 8 & 255);
            chunkBuf[3] = (byte) (65535 - len & 255);
            chunkBuf[4] = (byte) (65535 - len >>> 8 & 255);
            writeChunk(chunkIdat, len + 5);
        } while (bytesLeft > 0);
        // Adler-32 trailer, big-endian, closing the zlib stream.
        writeIntToChunk(0, (s2 << 16) + s1);
        writeChunk(chunkIdat, 4);
        writeChunk(chunkIend, 0);
        // Returns the offset just past the packed pixels; the caller only needs pngLength.
        pngLength = pngPos;
        return off;
    }

    public static int readShortBE(int off) {
        int a = pngBuf[off];
        int b = pngBuf[off + 1];
        if (a < 0) {
            a += 256;
        }
        if (b < 0) {
            b += 256;
        }
        return (a << 8) + b;
    }

    public static int getImageHeight(int i) {
        return images[i].getHeight();
    }

    public static int getImageWidth(int i) {
        return images[i].getWidth();
    }

    /**
     * Loads a group only when its first image slot is empty. The group's images are read in order
     * from resource "g" + group, and each is decoded into the next slot.
     */
    public static void loadImageGroup(int group) {
        short count = indexShorts[2][group];
        int index = indexShorts[3][group];
        if (images[index] != null) {
            return;
        }
        loadPalette();
        try {
            openResource("g" + group, 0L);
            for (int i = 0; i < count; i++) {
                updateFrame(2, index);
                decodeImage(index);
                index++;
            }
            closeResourceStream();
        } catch (Exception e) {
        }
    }

    public static void clearImageCache(int group) {
    }

    /**
     * Places the packed bytes at the end of pngBuf so encodePng can write the PNG from index 0. A
     * failed read or decode leaves the slot null.
     */
    public static void decodeImage(int index) {
        try {
            int size = indexInts[1][index];
            int off = pngBuf.length - size - 1;
            readFully(off, size, pngBuf);
            encodePng(off);
            images[index] = Image.createImage(pngBuf, 0, pngLength);
        } catch (Exception e) {
        }
    }

    /**
     * Converts the anchor to a top-left corner before drawing. Transform index 0 draws plainly;
     * other indices look up a DirectGraphics transform in indexShorts[4].
     */
    public static void drawSprite(Graphics g, int index, int x, int y, int anchor, int transformIndex) {
        int w = getImageWidth(index);
        int h = getImageHeight(index);
        int left = x - horizontalOffset(anchor, w);
        int top = y - verticalOffset(anchor, h);
        if (transformIndex == 0) {
            g.drawImage(images[index], left, top, 0);
        } else {
            short transform = indexShorts[4][transformIndex];
            DirectUtils.getDirectGraphics(g).drawImage(images[index], left, top, 0, transform);
        }
    }

    /**
     * Stores the clip so later code can reapply it with applyClip.
     */
    public static void setClipRect(Graphics g, int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipWidth = w;
        clipHeight = h;
        applyClip(g);
    }

    private static final void applyClip(Graphics g) {
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Inserts score into the loaded table for slot and returns its row, or -1 when it does not
     * qualify. A new score goes below equal ones. With a non-zero flag, an existing row with that
     * flag is replaced rather than duplicated, and nothing changes when that row already ranks
     * higher.
     */
    public static int addHighScore(int slot, String name, int score, int level, int flag, String extra) {
        if (scoreSlot != slot || scoreValues == null) {
            loadScores(slot);
        }
        int entryIndex = -1;
        int pos = 0;
        while (pos < 10) {
            // Scores equal to or below the stored one move on, so the new entry lands after
            // existing ties.
            if (score <= scoreValues[pos]) {
                pos++;
                continue;
            }
            if (flag == 0) {
                // Shifts rows pos..8 down by one in all five value blocks and both name blocks;
                // row 9 falls off.
                for (int i = 8; i >= pos; i--) {
                    for (int k = 0; k < 5; k++) {
                        scoreValues[i + 1 + 10 * k] = scoreValues[i + 10 * k];
                    }
                    for (int k = 0; k < 2; k++) {
                        scoreNames[i + 1 + 10 * k] = scoreNames[i + 10 * k];
                    }
                }
            } else {
                int oldIndex = -1;
                // Finds the existing row carrying the same flag; if several match, the last one
                // wins.
                for (int j = 0; j < 10; j++) {
                    if (scoreValues[j + 40] == flag) {
                        oldIndex = j;
                    }
                }
                if (oldIndex == -1) {
                    for (int i = 8; i >= pos; i--) {
                        for (int k = 0; k < 5; k++) {
                            scoreValues[i + 1 + 10 * k] = scoreValues[i + 10 * k];
                        }
                        for (int k = 0; k < 2; k++) {
                            scoreNames[i + 1 + 10 * k] = scoreNames[i + 10 * k];
                        }
                    }
                } else {
                    if (oldIndex < pos) {
                        break;
                    }
                    // Shifts only the rows between the new position and the old row, so the old
                    // row is overwritten and the others keep their order.
                    if (oldIndex > pos) {
                        for (int i = oldIndex - 1; i >= pos; i--) {
                            for (int k = 0; k < 5; k++) {
                                scoreValues[i + 1 + 10 * k] = scoreValues[i + 10 * k];
                            }
                            for (int k = 0; k < 2; k++) {
                                scoreNames[i + 1 + 10 * k] = scoreNames[i + 10 * k];
                            }
                        }
                    }
                }
            }
            // With no name, the current date is stored as day/month/two-digit year, for example
            // 5/3/07.
            if (name == null) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date());
                int year = cal.get(Calendar.YEAR) - 2000;
                name = cal.get(Calendar.DATE) + "/" + (cal.get(Calendar.MONTH) + 1) + "/" + (year < 10 ? "0" + year : "" + year);
            }
            scoreValues[pos] = score;
            scoreValues[pos + 10] = pos;
            scoreValues[pos + 20] = level;
            scoreValues[pos + 30] = (int) (System.currentTimeMillis() / 1000L);
            scoreValues[pos + 40] = flag;
            scoreNames[pos] = name;
            scoreNames[pos + 10] = (extra == null) ? "" : extra;
            entryIndex = pos;
            break;
        }
        if (entryIndex < 0) {
            return -1;
        }
        // Rebuilds ranks so equal consecutive scores share one. Scores 90, 80, 80, 70 get ranks 1,
        // 2, 2, 4.
        int rank = 1;
        int prev = -1;
        for (int i2 = 0; i2 < 10; i2++) {
            if (scoreValues[i2] == prev) {
                scoreValues[i2 + 10] = rank;
            } else {
                scoreValues[i2 + 10] = i2 + 1;
                rank = i2 + 1;
                prev = scoreValues[i2];
            }
        }
        saveScores();
        return entryIndex;
    }

    /**
     * Reads record "420" + slot, which holds 50 ints then 20 UTF strings. A missing record writes
     * and keeps the defaults and returns false. A read error keeps whatever was read so far and
     * still returns true.
     */
    public static boolean loadScores(int slot) {
        if (scoreValues == null) {
            scoreValues = new int[50];
            scoreNames = new String[20];
        }
        scoreSlot = slot;
        byte[] data = loadRecord("420" + scoreSlot);
        if (data == null) {
            initScores(slot);
            return false;
        }
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            for (int i = 0; i < scoreValues.length; i++) {
                scoreValues[i] = dis.readInt();
            }
            for (int i = 0; i < scoreNames.length; i++) {
                scoreNames[i] = dis.readUTF();
            }
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Writes the format loadScores expects. Returns false with no slot loaded or when serialising
     * fails.
     */
    public static boolean saveScores() {
        if (scoreSlot < 0) {
            return false;
        }
        ByteArrayOutputStream baos;
        try {
            baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            for (int i = 0; i < scoreValues.length; i++) {
                dos.writeInt(scoreValues[i]);
            }
            for (int i = 0; i < scoreNames.length; i++) {
                dos.writeUTF(scoreNames[i]);
            }
        } catch (Exception e) {
            return false;
        }
        return saveRecord("420" + scoreSlot, baos.toByteArray());
    }

    /**
     * Rewrites both slots with defaults, then reloads the slot that was loaded before.
     */
    public static void resetScores() {
        int oldSlot = scoreSlot;
        for (int i = 0; i < 2; i++) {
            initScores(i);
        }
        loadScores(oldSlot);
    }

    /**
     * Default table: ranks 1..10 with scores from getInitialScore, empty extras and the current
     * time, saved at once.
     */
    public static void initScores(int slot) {
        if (scoreValues == null) {
            scoreValues = new int[50];
            scoreNames = new String[20];
        }
        scoreSlot = slot;
        for (int j = 0; j < 10; j++) {
            scoreValues[j + 10] = j + 1;
            scoreValues[j] = getInitialScore(slot, j);
            scoreValues[j + 20] = getInitialCount(slot, j);
            scoreNames[j] = getPlayerName(slot, j);
            scoreValues[j + 40] = 0;
            scoreValues[j + 30] = (int) (System.currentTimeMillis() / 1000L);
            scoreNames[j + 10] = "";
        }
        saveScores();
    }

    public static String getScoresText(int slot) {
        if (scoreSlot != slot) {
            loadScores(slot);
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 10; i++) {
            sb.append('\u0014');
            sb.append(scoreValues[i + 10]);
            sb.append(' ');
            sb.append(scoreNames[i]);
            sb.append('\u0015');
            sb.append(scoreValues[i]);
        }
        return sb.toString();
    }

    /**
     * Resource "i" holds 2 byte arrays, 8 short arrays and 4 int arrays in that order, each
     * preceded by a short length.
     */
    public static void loadIndex() {
        try {
            openResource("i", 0L);
            for (int i = 0; i < 2; i++) {
                short l = resourceStream.readShort();
                indexBytes[i] = new byte[l];
                readFully(0, l, indexBytes[i]);
            }
            for (int i = 0; i < 8; i++) {
                short l = resourceStream.readShort();
                indexShorts[i] = new short[l];
                for (int j = 0; j < l; j++) {
                    indexShorts[i][j] = resourceStream.readShort();
                }
            }
            for (int i = 0; i < 4; i++) {
                short l = resourceStream.readShort();
                indexInts[i] = new int[l];
                for (int j = 0; j < l; j++) {
                    indexInts[i][j] = resourceStream.readInt();
                }
            }
            closeResourceStream();
        } catch (IOException e) {
        }
    }

    /**
     * Applies the level only to the music entry that is currently playing.
     */
    public static void applyVolume(int level) {
        if (currentMusic != -1) {
            setPlayerVolume(level, indexShorts[7][currentMusic]);
        }
    }

    /**
     * Maps level 0..64 to a 0..100 player volume. For level 40, 40 * 100 >> 6 = 62, and the * 256
     * >> 8 step leaves 62.
     */
    public static void setPlayerVolume(int level, int index) {
        if (players != null && players[index] != null) {
            int volume = (level * 100 >> 6) * 256 >> 8;
            if (volume > 100) {
                volume = 100;
            } else if (volume < 0) {
                volume = 0;
            }
            try {
                volumeControl = (VolumeControl) players[index].getControl("VolumeControl");
                volumeControl.setLevel(volume);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Sizes the tables for 2 groups, 11 players and 7 tone sounds, with nothing playing.
     */
    public static void initSound() {
        soundLoaded = new boolean[2];
        players = new Player[11];
        currentMusic = -1;
        sounds = new Sound[7];
        currentSfx = -1;
        for (int i = 0; i < 2; i++) {
            soundLoaded[i] = false;
        }
        soundsReady = true;
    }

    /**
     * Reads a group's entries consecutively from resource "s", starting at the first entry's
     * offset. The group is marked loaded before reading, so a failed entry is not retried. Types
     * 1, 3 and 4 become prefetched players; type 2 becomes a Sound.
     */
    public static void loadSoundGroup(int group) {
        if (!soundsReady) {
            initSound();
        }
        if (soundLoaded[group]) {
            return;
        }
        soundLoaded[group] = true;
        short index = indexShorts[6][group];
        short count = indexShorts[5][group];
        openResource("s", indexInts[2][index]);
        for (int i = index; i < index + count; i++) {
            updateFrame(3, i);
            byte type = indexBytes[1][i];
            int len = indexInts[3][i];
            short s = indexShorts[7][i];
            byte[] buffer = new byte[len];
            try {
                readFully(0, len, buffer);
                boolean created = false;
                String contentType = null;
                switch (type) {
                case 1:
                    contentType = "audio/midi";
                    created = true;
                    break;

                case 2:
                    sounds[s] = new Sound(buffer, 1);
                    break;

                case 3:
                    contentType = "audio/x-wav";
                    created = true;
                    break;

                case 4:
                    contentType = "audio/amr";
                    created = true;
                    break;

                default:
                    break;
                }
                if (created) {
                    players[s] = Manager.createPlayer(new ByteArrayInputStream(buffer, 0, len), contentType);
                    players[s].prefetch();
                    players[s].addPlayerListener(playerListener);
                }
            } catch (Exception e) {
            }
        }
    }

    public static void stopSoundGroup(int group) {
        if (!soundsReady) {
            return;
        }
        stopGroup(group);
    }

    /**
     * Does nothing while options[0] is 0. Otherwise stops every loaded sound, then starts the
     * entry from its beginning at the stored volume option, or plays a tone sound with the given
     * loop count.
     */
    public static void playSound(int index, int volume, int loop) {
        if (options[0] == 0) {
            return;
        }
        stopAllSounds();
        byte type = indexBytes[1][index];
        short s = indexShorts[7][index];
        if (type == 1 || type == 4 || type == 3) {
            if (currentMusic != -1) {
                stopSound(currentMusic);
            }
            try {
                setPlayerVolume(options[1], s);
                players[s].setMediaTime(0L);
                players[s].start();
            } catch (Exception e) {
            }
            currentMusic = index;
        }
        if (type == 2) {
            if (currentSfx != -1) {
                stopSound(currentSfx);
            }
            try {
                sounds[s].play(loop);
            } catch (Exception e) {
            }
            currentSfx = index;
        }
    }

    /**
     * Stops the entry only if it is the one recorded as playing for its kind, and clears that
     * record.
     */
    public static void stopSound(int index) {
        short s = indexShorts[7][index];
        byte type = indexBytes[1][index];
        if ((type == 1 || type == 4 || type == 3) && index == currentMusic) {
            currentMusic = -1;
            try {
                players[s].stop();
            } catch (Exception e) {
            }
        }
        if (type == 2 && index == currentSfx) {
            currentSfx = -1;
            try {
                sounds[s].stop();
            } catch (Exception e) {
            }
        }
    }

    public static void stopGroup(int group) {
        if (soundLoaded[group]) {
            short index = indexShorts[6][group];
            short count = indexShorts[5][group];
            for (int i = index; i < index + count; i++) {
                stopSound(i);
            }
        }
    }

    public static void stopAllSounds() {
        for (int i = 0; i < 2; i++) {
            stopGroup(i);
        }
    }

    public static void unloadTextGroup(int group) {
    }

    /**
     * Loads texts indexShorts[0][group] up to the next group's first index from file "l" +
     * indexBytes[0][group], at offset indexInts[0][group]. Each string is a length byte (255 means
     * an unsigned short follows), then one byte per char mapped through indexShorts[1].
     */
    public static void loadTextGroup(int group) {
        if (texts[indexShorts[0][group]] != null) {
            return;
        }
        try {
            openResource("l" + indexBytes[0][group], indexInts[0][group]);
            for (int i = indexShorts[0][group]; i < indexShorts[0][group + 1]; i++) {
                int len = resourceStream.readUnsignedByte();
                if (len == 255) {
                    len = resourceStream.readUnsignedShort();
                }
                char[] str = new char[len];
                for (int j = 0; j < len; j++) {
                    int idx = resourceStream.readUnsignedByte();
                    str[j] = (char) indexShorts[1][idx];
                }
                texts[i] = new String(str);
            }
            closeResourceStream();
        } catch (Exception e) {
        }
    }

    /**
     * Replaces only the first "%" + index and removes exactly two characters, so only single-digit
     * placeholders are removed whole. Replacing "%1" in "%1 wins" with "Ann" gives "Ann wins".
     */
    public static String replacePlaceholder(String text, String value, int index) {
        int pos = text.indexOf("%" + index);
        if (pos == -1) {
            return text;
        }
        return text.substring(0, pos) + value + text.substring(pos + 2, text.length());
    }

    public static String formatString(String text, String values[]) {
        for (int i = 0; i < values.length; i++) {
            text = replacePlaceholder(text, values[i], i + 1);
        }
        return text;
    }

    /**
     * Drops queued events and marks every key as released.
     */
    public static void clearKeyQueue() {
        keyQueueLen = 0;
        for (int i = 0; i < keyState.length; i++) {
            keyState[i] = false;
        }
    }

    /**
     * Runs on the platform event thread; it only queues the event. Raw codes -50..59 are accepted
     * and stored plus 50. A queue holding 19 events is cleared first, dropping them.
     */
    public void keyPressed(int keyCode) {
        if (keyCode + 50 >= keyState.length | keyCode < -50) {
            return;
        }
        keyEvent = true;
        if (keyQueueLen >= 19) {
            clearKeyQueue();
        }
        keyCode += 50;
        keyQueue[keyQueueLen] = keyCode;
        keyPressedFlags[keyQueueLen] = true;
        keyQueueLen++;
    }

    public void keyReleased(int keyCode) {
        if (keyCode + 50 >= keyState.length | keyCode < -50) {
            return;
        }
        keyEvent = true;
        if (keyQueueLen >= 19) {
            clearKeyQueue();
        }
        keyCode += 50;
        keyQueue[keyQueueLen] = keyCode;
        keyPressedFlags[keyQueueLen] = false;
        keyQueueLen++;
    }

    /**
     * Replays queued events in order on the game thread. A press sets keyState and dispatches; a
     * release dispatches only if that key is marked held. handleGameKey clears the queue, which
     * ends this loop, so only one game key is handled per pass.
     */
    public void processKeyQueue() {
        for (int i = 0; i < keyQueueLen; i++) {
            int keyCode = keyQueue[i];
            if (keyPressedFlags[i]) {
                keyState[keyCode] = true;
                if (!inGame) {
                    handleKeyDown(keyCode);
                } else {
                    handleGameKey(keyCode);
                }
            } else if (keyState[keyCode]) {
                keyState[keyCode] = false;
                if (!inGame) {
                    handleKeyUp(keyCode);
                } else {
                    handleGameKeyUp(keyCode);
                }
            }
        }
        keyQueueLen = 0;
    }

    public static boolean equalsInt(int i, int i2) {
        return i == i2;
    }

    public static boolean indexOf(int key, int keys[]) {
        for (int i = 0; i < keys.length; i++) {
            if (key == keys[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * serviceRepaints blocks until the requested paint has run, so the frame is on screen when
     * this returns.
     */
    public void requestRepaint() {
        frameDrawn = false;
        needsPaint = true;
        repaint();
        serviceRepaints();
    }

    /**
     * Paints only frames requested through requestRepaint, then sets frameDrawn for the waiting
     * thread.
     */
    public void paint(Graphics g) {
        if (!needsPaint) {
            return;
        }
        needsPaint = false;
        directGraphics = DirectUtils.getDirectGraphics(g);
        screenGraphics = g;
        if (inPaintRequest) {
            drawLoadingScreen();
        } else if (!inGame) {
            paintMenu();
        } else {
            paintGame();
        }
        frameDrawn = true;
    }

    /**
     * Used during loading to show a loading-screen frame. It does nothing while a previous frame
     * is unfinished, and otherwise yields until paint has drawn the new one.
     */
    public static void waitForFrame() {
        if (!frameDrawn) {
            return;
        }
        frameReady = false;
        inPaintRequest = true;
        instance.requestRepaint();
        do {
            try {
                Thread.yield();
            } catch (Exception e) {
            }
        } while (!frameDrawn);
        inPaintRequest = false;
    }

    /**
     * Blocks the calling thread on promptCommand until commandAction notifies it, then restores
     * the canvas and returns the text. An interrupted wait returns "".
     */
    public static String promptText(String title, String text, String okLabel, int maxSize) {
        inNameEntry = true;
        TextBox textBox = new TextBox(title, text, maxSize, TextField.ANY);
        promptCommand = new Command(okLabel, Command.OK, 0);
        textBox.addCommand(promptCommand);
        textBox.setCommandListener(instance);
        GameMidlet.display.setCurrent(textBox);
        try {
            synchronized (promptCommand) {
                promptCommand.wait();
            }
        } catch (InterruptedException e) {
            inNameEntry = false;
            return "";
        }
        GameMidlet.display.setCurrent(instance);
        promptCommand = null;
        inNameEntry = false;
        clearKeyQueue();
        return textBox.getString();
    }

    /**
     * Startup order matters: options come before sound, since playSound reads them, and the index
     * comes before any text, sound or image group. The loop then alternates updates with repaints
     * until stopGame nulls gameThread, which is checked after each stage.
     */
    public void run() {
        frameDrawn = true;
        loadOptions();
        loadIndex();
        loadTextGroup(1);
        loadSoundGroup(0);
        resetMenus();
        initAll();
        inMenu = false;
        inGame = false;
        inPaintRequest = false;
        frameReady = false;
        needsRedraw = true;
        startMenu();
        clearKeyQueue();
        while (gameThread != null) {
            updateFrameTimer();
            processKeyQueue();
            if (gameThread == null) {
                return;
            }
            if (inGame) {
                // A false result ends the game, and control returns to the main menu with inMenu
                // cleared.
                if (!updateGame()) {
                    if (gameThread == null) {
                        return;
                    }
                    finishGame();
                    resetTimers();
                    inMenu = false;
                    inGame = false;
                    needsRedraw = true;
                    frameReady = false;
                    startMenu();
                    clearKeyQueue();
                }
            } else if (!updateMenu()) {
                if (gameThread == null) {
                    return;
                }
                frameReady = false;
                needsRedraw = true;
                if (!inMenu) {
                    clearMessages();
                    resetTimers();
                    startNewGame();
                }
                inMenu = true;
                inGame = true;
                clearKeyQueue();
            }
            if (gameThread == null) {
                return;
            }
            // After requesting the frame, the thread waits until it is drawn and until a yield
            // passes with no new key event, so key bursts settle before the next update.
            if (frameReady) {
                instance.requestRepaint();
                do {
                    keyEvent = false;
                    try {
                        Thread.yield();
                    } catch (Exception e) {
                    }
                } while (!frameDrawn || keyEvent);
                frameReady = false;
                continue;
            }
            if (gameThread == null) {
                return;
            }
            try {
                Thread.yield();
            } catch (Exception e3) {
            }
        }
    }

    /**
     * Called from loaders so the clock keeps running and throttleFrame can still push loading
     * frames.
     */
    public static void updateFrame(int type, int index) {
        updateFrameTimer();
        throttleFrame(type, index);
        needsRedraw = true;
    }

    /**
     * Pauses a running game when the canvas is hidden, except while the name TextBox is shown.
     */
    public void hideNotify() {
        needsRedraw = true;
        if (inGame && !inNameEntry) {
            pauseGame();
        }
    }

    public void showNotify() {
        needsRedraw = true;
        frameReady = true;
    }

    /**
     * Nulling gameThread makes run return at its next check; sounds stop and options are saved.
     */
    public static void stopGame() {
        gameThread = null;
        stopAllSounds();
        saveOptions();
    }

    public static void exitMidlet() {
        midlet.quit();
    }

    public static void pauseGame() {
        inGame = false;
        needsRedraw = true;
        startMenu();
    }

    /**
     * Wakes promptText when its OK command is chosen.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == promptCommand) {
            synchronized (promptCommand) {
                promptCommand.notifyAll();
            }
        }
    }

    /**
     * Reads six pairs of set index and question number from "TRC_Q"; a missing record leaves the
     * arrays unchanged.
     */
    public static void loadQuestionProgress() {
        byte[] data = loadRecord("TRC_Q");
        if (data != null) {
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                for (int i = 0; i < 6; i++) {
                    questionSetIndex[i] = bais.read();
                    questionNumber[i] = bais.read();
                }
            } catch (Exception e) {
            }
        }
    }

    public static void saveQuestionProgress() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        for (int i = 0; i < 6; i++) {
            baos.write(questionSetIndex[i]);
            baos.write(questionNumber[i]);
        }
        try {
            saveRecord("TRC_Q", baos.toByteArray());
        } catch (Exception e) {
        }
    }

    /**
     * Moves category to its next set (5 wraps to 0), loads that set's texts and restarts at
     * question 0. initAll calls this with isTemporary true for every category, so each launch
     * begins one set after the saved one; saving is skipped on those calls.
     */
    public static void nextQuestionSet(int category, boolean isTemporary) {
        if (!isTemporary) {
            unloadTextGroup(questionSets[category * 6 + questionSetIndex[category]][0]);
        }
        questionSetIndex[category]++;
        if (questionSetIndex[category] > 5) {
            questionSetIndex[category] = 0;
        }
        loadTextGroup(questionSets[category * 6 + questionSetIndex[category]][0]);
        questionNumber[category] = 0;
        if (!isTemporary) {
            saveQuestionProgress();
        }
    }

    /**
     * Chooses the category from the player's cell: a random one at cell 0, the next one for
     * special players, else the cell's category. The counter is incremented before use, so a fresh
     * set serves questions 1..9; the tenth card rolls over to the next set and uses its question
     * 0.
     */
    public static void pickNextCard() {
        cardAdded = false;
        textPage = 0;
        if (playerSpecial[currentPlayer]) {
            currentCard++;
        } else if (playerState[currentPlayer][2] == 0) {
            currentCard = randomInt() % 6;
        } else {
            currentCard = boardCells[playerState[currentPlayer][1]][playerState[currentPlayer][2]][0];
        }
        questionNumber[currentCard]++;
        if (questionNumber[currentCard] > 9) {
            nextQuestionSet(currentCard, false);
        }
        int set = questionSetIndex[currentCard];
        cardTextIndex = questionSets[currentCard * 6 + set][1] + questionNumber[currentCard] * 4;
        showCardTitle();
        cardSeed = randomInt() % 3;
    }

    public static void showCardTitle() {
        showMessage("\u0014" + texts[cardTextIndex], 2);
    }

    public static void showCardChoices() {
        questionShown = false;
        textPage = 0;
        showMessage("\u00141. " + texts[cardTextIndex + 1 + cardSeed % 3]
                + "\n\u00142. " + texts[cardTextIndex + 1 + (1 + cardSeed) % 3]
                + "\n\u00143. " + texts[cardTextIndex + 1 + (2 + cardSeed) % 3], 3);
        highlightKind = 0;
        highlightColor = 16763672;
    }

    /**
     * No choice (chosenKind -1) never matches.
     */
    public static boolean isCardMatch() {
        if (chosenKind != -1 && (chosenKind + cardSeed) % 3 == 0) {
            return true;
        }
        return false;
    }

    /**
     * Draws the up and down triangles at the bottom centre twice: once in colour 0, then in
     * 16777215 one pixel right and up. The fill colour is masked to 24 bits and given full alpha
     * for DirectGraphics.
     */
    public static void drawArrows(boolean up, boolean down) {
        screenGraphics.setColor(0);
        int y = 207 - fontSmallBold.getHeight() + (fontSmallBold.getHeight() >> 1);
        int arrowHeight = fontSmallBold.getHeight() >> 1;
        int centerX = 88;
        if (up) {
            DirectUtils.getDirectGraphics(screenGraphics).fillPolygon(new int[] { centerX - arrowHeight, centerX, centerX + arrowHeight }, 0, new int[] { y - 1, y - arrowHeight - 1, y - 1 }, 0, 3, screenGraphics.getColor() & 16777215 | -16777216);
        }
        if (down) {
            DirectUtils.getDirectGraphics(screenGraphics).fillPolygon(new int[] { centerX - arrowHeight, centerX, centerX + arrowHeight }, 0, new int[] { y + 1, y + arrowHeight + 1, y + 1 }, 0, 3, screenGraphics.getColor() & 16777215 | -16777216);
        }
        screenGraphics.setColor(16777215);
        centerX++;
        y--;
        if (up) {
            DirectUtils.getDirectGraphics(screenGraphics).fillPolygon(new int[] { centerX - arrowHeight, centerX, centerX + arrowHeight }, 0, new int[] { y - 1, y - arrowHeight - 1, y - 1 }, 0, 3, screenGraphics.getColor() & 16777215 | -16777216);
        }
        if (down) {
            DirectUtils.getDirectGraphics(screenGraphics).fillPolygon(new int[] { centerX - arrowHeight, centerX, centerX + arrowHeight }, 0, new int[] { y + 1, y + arrowHeight + 1, y + 1 }, 0, 3, screenGraphics.getColor() & 16777215 | -16777216);
        }
    }

    /**
     * Text index -1 leaves that corner empty. Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT, placing
     * the labels one font height above the bottom edge.
     */
    public static void drawSoftKeys(int leftText, int rightText) {
        screenGraphics.setColor(16777215);
        if (leftText != -1) {
            drawText(screenGraphics, 0, texts[leftText], 2, 207 - fontSmallBold.getHeight(), 20);
        }
        if (rightText != -1) {
            drawText(screenGraphics, 0, texts[rightText], 174, 207 - fontSmallBold.getHeight(), 24);
        }
    }

    /**
     * The shadow is drawn first, one pixel left and down.
     */
    public static void drawShadowText(Graphics g, int font, String text, int shadowColor, int color, int x, int y, int anchor) {
        g.setColor(shadowColor);
        drawText(g, font, text, x - 1, y + 1, anchor);
        g.setColor(color);
        drawText(g, font, text, x, y, anchor);
    }

    /**
     * Draws either the yes/no prompt, the title animation, or the current list, text or custom
     * screen. On list screens the left soft key appears only when the cursor is on a selectable
     * item. The right soft key depends on depth and on whether a game is in progress.
     */
    public static void paintMenu() {
        setClipRect(screenGraphics, 0, 0, 176, 208);
        if (menuType == 0) {
            arrowY = 78 + (menuCursor - menuFirst) * (fontSmallBold.getHeight() + 1);
        } else {
            arrowY = -1;
        }
        if (inItemPrompt) {
            arrowY = -1;
            drawPanel();
            drawShadowText(screenGraphics, 0, pendingText, 0, 16777215, 88, 104, 33);
            drawSoftKeys(30, 31);
            return;
        }
        if (inTitle) {
            drawTitleAnimation();
            drawSoftKeys(320, -1);
            return;
        }
        drawPanel();
        int y = 78;
        int leftSoftKey = -1;
        boolean upArrow = false;
        boolean downArrow = false;
        int softKeyRight;
        if (menuDepth > 0) {
            softKeyRight = 34;
        } else if (inMenu) {
            softKeyRight = 37;
        } else {
            softKeyRight = 36;
        }
        switch (menuType) {
        case 0:
            for (int i = menuFirst; i < menuCount && i - menuFirst < visibleRows; i++) {
                int offset = menuVisible[i] * 3;
                int code = itemData[offset];
                // For list items, the code's high half is the option slot and the low half the
                // action. Action 4 shows an on/off suffix from options[slot]; action 5 draws a
                // volume meter.
                int type = code >> 16;
                int action = code & 65535;
                int flags = itemData[offset + 1];
                int textIndex = itemData[offset + 2];
                String text = texts[textIndex];
                int color = 12239322;
                if (action == 4) {
                    String base = text + " : ";
                    if (options[type] == 1) {
                        text = base + texts[38];
                    } else {
                        text = base + texts[39];
                    }
                }
                int textX = 88;
                if (action == 5) {
                    text = text + " : ";
                    int w1 = stringWidth(0, text);
                    // Centres text plus meter as one block. With text width 60 and meter width 44,
                    // pos = 88 - 52 + 60 = 96 and textX = 66, so the text spans 36..96 and the
                    // meter 96..140.
                    int pos = 88 - (w1 + getMeterWidth(type) >> 1) + w1;
                    textX = pos - (w1 >> 1);
                    if (type == 0) {
                        drawMeter(screenGraphics, pos, y, getMeterWidth(1), fontSmallBold.getHeight(), options[1], 1);
                    } else {
                        drawMeter(screenGraphics, pos, y, getMeterWidth(type), fontSmallBold.getHeight(), options[type], type);
                    }
                }
                if (flags == 1) {
                    color = 14277081;
                } else if (i == menuCursor) {
                    color = 16763672;
                    if (action == 4) {
                        leftSoftKey = 35;
                    } else {
                        leftSoftKey = 33;
                    }
                }
                drawShadowText(screenGraphics, 0, text, 0, color, textX, y, 17);
                y += fontSmallBold.getHeight() + 1;
            }
            if (menuFirst > 0) {
                upArrow = true;
            }
            // The down arrow shows while rows remain below the visible window.
            if (menuFirst < menuCount - visibleRows) {
                downArrow = true;
            }
            drawArrows(upArrow, downArrow);
            drawSoftKeys(leftSoftKey, softKeyRight);
            break;
        case 1: {
            screenGraphics.setColor(12239322);
            drawTextLines(screenGraphics, 0, 11, 78, textScroll);
            if (textScroll > 0) {
                upArrow = true;
            }
            if (textScroll < maxScroll) {
                downArrow = true;
            }
            drawArrows(upArrow, downArrow);
            drawSoftKeys(leftSoftKey, softKeyRight);
            break;
        }
        case 2:
            drawMenuScreen(menuStack[menuDepth]);
            break;
        default:
            break;
        }
    }

    /**
     * loadMenus nulls the base tables after parsing them, so this can run only once per process.
     */
    public static void resetMenus() {
        loadMenus();
        inTitle = true;
        selectedItem = -1;
        pendingSelect = -1;
        arrowY = -1;
        inItemPrompt = false;
    }

    /**
     * The title path loads title resources and turns sound off. canUseItem(8) then opens the
     * yes/no prompt, whose yes answer re-enables sound through handleSpecialCode(8). Otherwise the
     * function resets the menu stack and opens the pause menu (2) or a pending submenu during a
     * game, or the main menu (0) outside one.
     */
    public static void startMenu() {
        if (inTitle) {
            loadImageGroup(4);
            loadTextGroup(8);
            options[0] = 0;
            canUseItem(8);
        } else {
            // Rows that fit between y = 78 and the soft-key line. A 14-pixel font gives (207 - 14
            // - 78) / 14 = 8, matching the size of menuVisible.
            visibleRows = (207 - fontSmallBold.getHeight() - 78) / fontSmallBold.getHeight();
            menuDone = false;
            clearSelection();
            if (inMenu) {
                if (pendingSelect != -1) {
                    pushMenu(pendingSelect);
                    pendingSelect = -1;
                } else {
                    pushMenu(2);
                }
            } else {
                loadTextGroup(0);
                if (!defaultsLoaded) {
                    loadDefaults();
                    defaultsLoaded = true;
                }
                pushMenu(0);
                if (selectedItem != -1) {
                    pushMenu(selectedItem);
                    selectedItem = -1;
                }
            }
        }
    }

    public static void clearMessages() {
        unloadTextGroup(0);
        menuText = null;
        pendingText = null;
    }

    /**
     * On the title screen it starts the intro once and always returns true. Elsewhere it returns
     * false once menuDone is set, and first scrolls menuFirst so that the cursor row is visible.
     */
    public static boolean updateMenu() {
        if (inTitle) {
            if (!titleShown && !inItemPrompt) {
                startGameIntro();
                titleShown = true;
            }
            frameReady = true;
            return true;
        }
        if (menuDone) {
            return false;
        }
        while (menuFirst > menuCursor) {
            menuFirst--;
        }
        while (menuFirst + visibleRows <= menuCursor) {
            menuFirst++;
        }
        frameReady = true;
        return true;
    }

    /**
     * Items whose code high half equals 1 first open a yes/no prompt: the call returns false and
     * stores pendingItem. The confirmed replay arrives with inItemPrompt still true and returns
     * true.
     */
    public static boolean canUseItem(int item) {
        int count = itemData[item * 3] >> 16;
        if (!inItemPrompt && count == 1) {
            inItemPrompt = true;
            pendingItem = item;
            pendingText = replacePlaceholder(texts[32], texts[itemData[item * 3 + 2]], 1);
            return false;
        }
        return true;
    }

    /**
     * direction 1 is select, and 2 and 3 come from queued keys 46 and 47. Low-half actions: 1
     * opens menu target, 4 toggles options[target], 5 adjusts volume, 2 runs handleSpecialCode and
     * 3 runs handleStageKey, both with the item index as code.
     */
    public static void handleItemAction(int item, int direction) {
        int code = itemData[item * 3];
        int target = code >> 16;
        int type = code & 65535;
        if (type == 1 && direction == 1) {
            pushMenu(target);
        }
        if (type == 4 && direction == 1) {
            options[target] = (byte) (1 - options[target]);
            saveOptions();
            if (target == 0) {
                stopAllSounds();
            }
        }
        if (type == 5) {
            if (direction == 1) {
                adjustVolume(target, 100);
            }
            if (direction == 2) {
                adjustVolume(target, 1);
            }
            if (direction == 3) {
                adjustVolume(target, -1);
            }
            if (target == 0 && options[target] == 0) {
                stopAllSounds();
            }
            saveOptions();
        }
        if (type == 2 && direction == 1 && canUseItem(item)) {
            handleSpecialCode(item);
        }
        if (type == 3 && direction == 1 && canUseItem(item)) {
            handleStageKey(item);
        }
    }

    /**
     * Codes are item indices. 9 resumes or starts play, 14 quits, 11 goes back, 12 and 13 answer
     * the yes/no prompt, 4 resets scores, and 8 turns sound on with volume 40 when it was 0.
     */
    public static void handleSpecialCode(int code) {
        if (code == 9) {
            menuDone = true;
        }
        if (code == 14) {
            exitMidlet();
        }
        if (code == 11) {
            popMenu();
        }
        // Replays the pending item; its canUseItem check passes because inItemPrompt is still true
        // at this point.
        if (code == 12) {
            handleItemAction(pendingItem, 1);
            inItemPrompt = false;
        }
        if (code == 13) {
            inItemPrompt = false;
        }
        if (code == 4) {
            resetScores();
        }
        if (code == 8) {
            if (options[1] == 0) {
                options[1] = 40;
            }
            options[0] = 1;
            applyVolume(options[1]);
        }
    }

    /**
     * Menu keys. In the prompt, fire answers yes and queued key 43 answers no. On the title screen
     * a confirm key leaves the animation. List screens move the cursor, text screens scroll, and
     * custom screens get their own handler.
     */
    public static void handleKeyDown(int keyCode) {
        if (inItemPrompt) {
            if (indexOf(keyCode, keysFire)) {
                handleItemAction(12, 1);
            }
            if (equalsInt(keyCode, 43)) {
                handleItemAction(13, 1);
            }
            return;
        }
        if (inTitle) {
            if (indexOf(keyCode, keysConfirm)) {
                inTitle = false;
                clearImageCache(4);
                unloadTextGroup(8);
                startMenu();
            }
            return;
        }
        switch (menuType) {
        case 0: {
            int scrollDir = 0;
            if (indexOf(keyCode, keysUp)) {
                scrollDir = -1;
            }
            if (indexOf(keyCode, keysDown)) {
                scrollDir = 1;
            }
            // The cursor wraps at both ends and skips rows whose flag is not 0. At least one
            // selectable row must exist, or this loop never ends.
            while (scrollDir != 0) {
                blinkOn = true;
                blinkTimer = timeMs;
                menuCursor += scrollDir;
                if (menuCursor < 0) {
                    menuCursor = menuCount - 1;
                }
                if (menuCursor >= menuCount) {
                    menuCursor = 0;
                }
                if (itemData[menuVisible[menuCursor] * 3 + 1] == 0) {
                    scrollDir = 0;
                }
            }
            int selectedIndex = menuVisible[menuCursor];
            if (!indexOf(keyCode, keysFire) && !equalsInt(keyCode, 46) && !equalsInt(keyCode, 47)) {
                break;
            }
            int action = 1;
            if (!indexOf(keyCode, keysFire)) {
                if (equalsInt(keyCode, 46)) {
                    action = 2;
                } else if (equalsInt(keyCode, 47)) {
                    action = 3;
                }
            }
            handleItemAction(selectedIndex, action);
            break;
        }
        case 1:
            if (indexOf(keyCode, keysDown)) {
                textScroll++;
            }
            if (indexOf(keyCode, keysUp)) {
                textScroll--;
            }
            if (textScroll > maxScroll) {
                textScroll = maxScroll;
            }
            if (textScroll < 0) {
                textScroll = 0;
            }
            break;
        case 2:
            handleMenuKey(keyCode, menuStack[menuDepth]);
            if (indexOf(keyCode, keysUp) || indexOf(keyCode, keysDown)) {
                blinkOn = true;
                blinkTimer = timeMs;
            }
            return;
        default:
            break;
        }
        // Queued key 43 backs out: at depth 0 it resumes the game (item 9) or quits (item 14), and
        // deeper it pops one level (item 11).
        if (equalsInt(keyCode, 43)) {
            if (menuDepth == 0) {
                if (inMenu) {
                    handleItemAction(9, 1);
                } else {
                    handleItemAction(14, 1);
                }
            } else {
                handleItemAction(11, 1);
            }
        }
    }

    public static void handleKeyUp(int keyCode) {
        if (menuType == 2 && !equalsInt(keyCode, 43)) {
            onMenuRelease(keyCode, menuStack[menuDepth]);
        }
    }

    public static void loadMenus() {
        loadMenuData(baseItemData);
        baseItemData = null;
        parseMenu(baseMenuData);
        baseMenuData = null;
    }

    /**
     * Depth -1 makes the next pushMenu start at depth 0 without saving a cursor.
     */
    public static void clearSelection() {
        menuDepth = -1;
    }

    /**
     * Prepares the screen on top of the stack. Lists collect visible items. Text screens resolve
     * their code (1 a text, 2 score list, 3 score table, target below 256) and wrap it into the
     * area below y = 78. Custom screens run their init.
     */
    public static void setupMenu() {
        int screen = menuStack[menuDepth];
        menuType = menuData[screen][0];
        menuTitleIndex = menuData[screen][1];
        menuCount = 0;
        menuFirst = 0;
        if (menuType == 0) {
            for (int i = 2; i < menuData[screen].length; i++) {
                int item = menuData[screen][i];
                if (item != -1 && itemData[item * 3 + 1] != 2) {
                    menuVisible[menuCount] = item;
                    menuCount++;
                }
            }
            return;
        }
        if (menuType == 1) {
            int code = menuData[screen][2];
            int target = code >> 16;
            switch (code & 65535) {
            case 1:
                menuText = texts[target];
                if (screen == 3) {
                    menuText = menuText + "\n\n" + texts[2];
                }
                break;
            case 2:
                if (target < 256) {
                    menuText = getScoresText(target);
                }
                break;
            case 3:
                if (target < 256) {
                    menuText = getScoresTable(target);
                }
                break;
            default:
                break;
            }
            drawWrappedText(0, menuText, 154, 207 - fontSmallBold.getHeight() - 78);
            textScroll = 0;
            menuCount++;
        } else if (menuType == 2) {
            initMenuScreen(screen);
        }
    }

    /**
     * Saves the current cursor for the level being left, then opens screen at cursor 0.
     */
    public static void pushMenu(int screen) {
        if (menuDepth >= 0) {
            menuScroll[menuDepth] = menuCursor;
        }
        menuDepth++;
        menuStack[menuDepth] = screen;
        menuCursor = 0;
        setupMenu();
    }

    /**
     * Restores the cursor saved when this level was left.
     */
    public static void popMenu() {
        menuDepth--;
        menuCursor = menuScroll[menuDepth];
        setupMenu();
    }

    /**
     * Returns the item's position after the two header ints, or -1 when absent.
     */
    public static int indexOfMenuItem(int screen, int item) {
        int menu[] = menuData[screen];
        for (int i = 2; i < menu.length; i++) {
            if (menu[i] == item) {
                return i - 2;
            }
        }
        return -1;
    }

    /**
     * Shifts items from the target's position right by one, dropping the last slot, then writes
     * item where the target was.
     */
    public static void insertMenuItem(int screen, int item, int target) {
        int index = indexOfMenuItem(screen, target);
        int menu[] = menuData[screen];
        for (int i = menu.length - 2; i >= index + 2; i--) {
            menu[i + 1] = menu[i];
        }
        menu[index + 2] = item;
    }

    /**
     * Puts item in the target's place: insert before it, then remove it.
     */
    public static void addMenuItem(int screen, int item, int target) {
        insertMenuItem(screen, item, target);
        removeMenuItem(screen, target);
    }

    /**
     * Closes the gap left by the item and fills the last slot with -1.
     */
    public static void removeMenuItem(int screen, int item) {
        int index = indexOfMenuItem(screen, item);
        int menu[] = menuData[screen];
        for (int i = 2 + index; i < menu.length - 1; i++) {
            menu[i] = menu[i + 1];
        }
        menu[menu.length - 1] = -1;
    }

    public static void setItemData(int index, int data, int type, int extra) {
        itemData[index * 3] = data;
        itemData[index * 3 + 1] = type;
        itemData[index * 3 + 2] = extra;
    }

    public static void setMenuData(int screen, int[] items) {
        menuData[screen] = items;
    }

    /**
     * Builds menuData for one packed entry and returns how many ints it used. A list uses item
     * count + 5 and gets its spare slots filled with -1; a text screen uses 4; any other type uses
     * 3.
     */
    public static int parseMenuEntry(int[] data, int offset) {
        int type = data[offset + 1];
        int len = 2;
        int itemCount = 0;
        if (type == 0) {
            itemCount = data[offset + 3];
            len += itemCount + data[offset + 4];
        } else if (type == 1) {
            len++;
        }
        int[] items = new int[len];
        items[0] = type;
        items[1] = data[offset + 2];
        if (type == 0) {
            for (int i = 2; i < len; i++) {
                if (i - 2 < itemCount) {
                    items[i] = data[offset + 3 + i];
                } else {
                    items[i] = -1;
                }
            }
        } else if (type == 1) {
            items[2] = data[offset + 3];
        }
        setMenuData(data[offset], items);
        if (type == 0) {
            return itemCount + 5;
        }
        return len + 1;
    }

    /**
     * Entries are read back to back until the array ends.
     */
    public static void parseMenu(int data[]) {
        int offset = 0;
        while (offset < data.length) {
            offset += parseMenuEntry(data, offset);
        }
    }

    public static void loadMenuData(int data[]) {
        for (int i = 0; i < data.length; i += 4) {
            setItemData(data[i], data[i + 1], data[i + 2], data[i + 3]);
        }
    }

    /**
     * Only slot 0 is handled. Direction 100 toggles between 0 and 64; the others step by 8 and
     * wrap, so 64 + 8 becomes 0 and 0 - 8 becomes 64. Sound is on exactly when the level is
     * non-zero.
     */
    public static void adjustVolume(int type, int direction) {
        if (type == 0) {
            if (direction == 100) {
                if (options[1] > 0) {
                    options[1] = 0;
                } else {
                    options[1] = 64;
                }
            } else if (direction > 0) {
                options[1] = (byte) (options[1] + 8);
                if (options[1] > 64) {
                    options[1] = 0;
                }
            } else {
                options[1] = (byte) (options[1] - 8);
                if (options[1] < 0) {
                    options[1] = 64;
                }
            }
            if (options[1] == 0) {
                options[0] = 0;
            } else {
                options[0] = 1;
            }
            applyVolume(options[1]);
        }
    }

    public static int getMeterWidth(int slot) {
        return 44;
    }

    /**
     * Eight slots, filled for level * 8 >> 6 of them; level 40 fills 5. Slot width is kept in 8.8
     * fixed point: (44 << 8) / 8 = 1408, which is 5 pixels, drawn 4 wide.
     */
    public static void drawMeter(Graphics g, int x, int y, int w, int h, int level, int slot) {
        int slotWidth = (w << 8) / 8;
        for (int i = 0; i < 8; i++) {
            if (level * 8 >> 6 > i) {
                g.setColor(-1);
            } else {
                g.setColor(1717986918);
            }
            g.fillRect(x + i * (slotWidth >> 8), y + 1, (slotWidth >> 8) - 1, h - 2);
        }
    }

    // Splits text into lines; \u0014, \u0016 and \u0015 switch alignment, \u0015 after \u0014 starts a right column
    public static void drawWrappedText(int font, String text, int width, int height) {
        // Wraps text to width pixels and fills lines, lineSecond, lineFlags and lineGroup.
        // lineStart is the index just before the current line, so each line is substring(lineStart
        // + 1, breakPos).
        int pos = 0;
        int lineStart = -1;
        int lastSpace = -1;
        int flags = 17;
        for (int i = 0; i < 100; i++) {
            lines[i] = null;
            lineSecond[i] = null;
        }
        System.gc();
        lineWidth = width;
        // Rows per page come from the available height, with a minimum of 1.
        rowsPerPage = height / getFontHeight(font);
        if (rowsPerPage < 1) {
            rowsPerPage = 1;
        }
        lineCount = 0;
        boolean column2 = false;
        String columnText = null;
        int columnPos = -1;
        boolean hasText = false;
        highlightKind = -1;
        int rowIndex = 0;
        lineGroup = new byte[100];
        for (; pos < text.length(); pos++) {
            char ch = text.charAt(pos);
            boolean breakNow = false;
            boolean backStep = false;
            int breakPos = pos;
            int newFlags = -1;
            if (ch == '\n') {
                breakNow = true;
                rowIndex++;
            } else if (ch == '\u0014') {
                breakNow = true;
                newFlags = 20;
            } else if (ch == '\u0016') {
                breakNow = true;
                newFlags = 17;
            } else if (ch == '\u0015') {
                if (flags == 20) {
                    column2 = true;
                    columnText = text.substring(lineStart + 1, pos);
                    columnPos = pos;
                    ch = ' ';
                } else {
                    breakNow = true;
                    newFlags = 24;
                }
            } else {
                hasText = true;
            }
            if (!hasText && newFlags != -1) {
                flags = newFlags;
                breakNow = false;
                newFlags = -1;
                lineStart++;
            } else if (!breakNow) {
                // When the text so far reaches the width, the break goes at the column split, at
                // the last space, or one character back when the word has no space.
                if (stringWidth(font, text.substring(lineStart + 1, pos)) >= lineWidth) {
                    breakNow = true;
                    if (column2) {
                        column2 = false;
                        breakPos = columnPos;
                        newFlags = 24;
                    } else if (lastSpace != -1) {
                        breakPos = lastSpace;
                    } else {
                        breakPos = pos - 1;
                        backStep = true;
                    }
                }
            }
            if (ch == ' ') {
                lastSpace = pos;
            }
            if (!breakNow && pos == text.length() - 1) {
                breakNow = true;
                breakPos = text.length();
            }
            // On a break, pos jumps to breakPos and the next line starts after it. lineGroup of
            // the next line records how many newlines were seen so far.
            if (breakNow) {
                if (column2) {
                    lines[lineCount] = columnText;
                    lineSecond[lineCount] = text.substring(columnPos + 1, breakPos);
                    lineFlags[lineCount] = -65535;
                    column2 = false;
                } else {
                    lines[lineCount] = text.substring(lineStart + 1, breakPos);
                    lineFlags[lineCount] = flags;
                }
                lineStart = breakPos;
                pos = breakPos;
                if (backStep) {
                    lineStart--;
                }
                lineCount++;
                lastSpace = -1;
                hasText = false;
                if (newFlags != -1) {
                    flags = newFlags;
                }
                lineGroup[lineCount] = (byte) rowIndex;
            }
        }
        // pageCount rounds up: 11 lines at 5 rows give 3 pages. maxScroll is negative when
        // everything fits on one page.
        pageCount = 0;
        while (pageCount * rowsPerPage < lineCount) {
            pageCount++;
        }
        maxScroll = lineCount - rowsPerPage;
        System.gc();
    }

    /**
     * Draws up to rowsPerPage lines from startLine. HCENTER anchors are placed at mid-width and
     * RIGHT at full width. A two-column line draws its left part left-aligned and its right part
     * right-aligned at x + lineWidth.
     */
    public static void drawTextLines(Graphics g, int font, int x, int y, int startLine) {
        int i = startLine;
        while (i < startLine + rowsPerPage && i < lineCount) {
            if (i >= 0 && i < lines.length) {
                int flags = lineFlags[i];
                int startX = x;
                boolean secondColumn = false;
                if (flags == -65535) {
                    flags = 20;
                    secondColumn = true;
                }
                if ((flags & 1) != 0) {
                    startX = x + (lineWidth >> 1);
                }
                if ((flags & 8) != 0) {
                    startX = x + lineWidth;
                }
                if (lineGroup[i] == highlightKind) {
                    g.setColor(highlightColor);
                } else {
                    g.setColor(normalColor);
                }
                drawText(g, font, lines[i], startX, y, flags);
                if (secondColumn) {
                    drawText(g, font, lineSecond[i], startX + lineWidth, y, 24);
                }
                y += getFontHeight(font);
            }
            i++;
        }
    }

    /**
     * Draws letter sprites 1..14 back to front at their final positions, plus sprite 0 below them
     * when drawText is set.
     */
    public static void drawLogo(int centerX, int centerY, boolean drawText) {
        for (int i = 13; i >= 0; i--) {
            drawSprite(screenGraphics, 1 + i, titleLetterX[i] + 13 + (centerX - 88), titleLetterY[i] + centerY + 1, 36, 0);
        }
        if (drawText) {
            drawSprite(screenGraphics, 0, centerX, centerY + 38 - 9 + 2, 17, 0);
        }
    }

    /**
     * Resets the intro clock, ensures the sine table exists and starts sound 4.
     */
    public static void startGameIntro() {
        introTimer = 0;
        buildSinTable();
        playSound(4, 128, 1);
    }

    public static int clamp(int min, int max, int value) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    /**
     * Integer blend from a (t = 0) to b (t = total); lerp(0, 30, 600, 1200) = 15.
     */
    public static int lerp(int a, int b, int t, int total) {
        return (b * t + a * (total - t)) / total;
    }

    /**
     * Three still frames each last 800 ms. Letters then move over 5000 ms from sine-driven
     * positions near the centre to their final places. Sprite 0 slides down from 74 to 104,
     * clipped to the band 104..134, between 6200 and 7400 ms.
     */
    public static void drawTitleAnimation() {
        if (introTimer > 8000) {
            // Past 8000 ms a fire press is queued. The -50 undoes the +50 that keyPressed adds, so
            // the title leaves as if fire was pressed.
            instance.keyPressed(keysFire[0] - 50);
        }
        screenGraphics.setColor(3224655);
        screenGraphics.fillRect(0, 0, 176, 208);
        if (introTimer < 800) {
            drawSprite(screenGraphics, 73, 88, 104, 3, 0);
        } else if (introTimer < 1600) {
            drawSprite(screenGraphics, 74, 88, 104, 3, 0);
        } else if (introTimer < 2400) {
            drawSprite(screenGraphics, 75, 88, 104, 3, 0);
        } else {
            int revealProgress = clamp(0, 1200, introTimer - 2400 - 5000 + 1200);
            int roofY = lerp(0, 30, revealProgress, 1200);
            setClipRect(screenGraphics, 0, 104, 176, 30);
            drawSprite(screenGraphics, 0, 88, 74 + roofY, 17, 0);
            setClipRect(screenGraphics, 0, 0, 176, 208);
            int spawnProgress = clamp(0, 5000, introTimer - 2400);
            for (int i = 13; i >= 0; i--) {
                // Starting offsets come from sinTable >> 7, up to 128 pixels. Indexing with +90
                // gives a cosine for x, and introTimer >> 4 advances the wobble by one degree
                // every 16 ms.
                int ex = lerp(88 + (sinTable[(150 + i * 26 + (introTimer >> 4) + 90) % 360] >> 7), titleLetterX[i], spawnProgress, 5000);
                int ey = lerp(104 + (sinTable[(150 + i * 20 + (introTimer >> 4)) % 360] >> 7), titleLetterY[i], spawnProgress, 5000);
                drawSprite(screenGraphics, 1 + i, 13 + ex, 75 + ey, 36, 0);
            }
        }
        introTimer += frameDelta;
    }

    /**
     * Forces a loading-screen frame at most once per 100 ms of timeMs. If the clock went
     * backwards, throttleTime is moved 1000 ms into the past so a frame is allowed at once.
     */
    public static void throttleFrame(int type, int index) {
        if (throttleTime > timeMs) {
            throttleTime = timeMs - 1000;
        }
        if (timeMs - throttleTime > 100) {
            waitForFrame();
            throttleTime = timeMs;
        }
    }

    /**
     * Draws nothing until sinTable exists. Each call highlights the next of six 60-degree sectors
     * through bobPhase.
     */
    public static void drawLoadingScreen() {
        if (sinTable == null) {
            return;
        }
        screenGraphics.setColor(2632518);
        screenGraphics.fillRect(0, 0, 176, 208);
        for (int i = 0; i < 6; i++) {
            int c = i + bobPhase;
            int y = -bobOffsetY[i];
            int x = -bobOffsetX[i];
            screenGraphics.setColor(c % 6 == 0 ? 9014952 : 4474722);
            screenGraphics.fillArc(55 + x, 71 + y, 66, 66, i * 60, 60);
        }
        screenGraphics.setColor(0);
        drawText(screenGraphics, 0, texts[48], 87, 144, 17);
        screenGraphics.setColor(16777215);
        drawText(screenGraphics, 0, texts[48], 88, 143, 17);
        bobPhase++;
    }

    /**
     * Extends the main menu once: it drops item 5 and adds the extra items and screens. It then
     * replaces items 1, 6 and 3 of screen 0 with 15, 22 and 19, leaving the items 0, 15, 19, 2,
     * 22. Item 0 becomes selectable when a saved game record exists.
     */
    public static void loadDefaults() {
        removeMenuItem(0, 5);
        loadMenuData(extraItemData);
        parseMenuEntry(playMenu, 0);
        parseMenuEntry(helpMenu, 0);
        parseMenuEntry(helpTopic1Screen, 0);
        parseMenuEntry(helpTopic2Screen, 0);
        parseMenuEntry(classicHelpScreen, 0);
        parseMenuEntry(scoreModeHelpScreen, 0);
        parseMenuEntry(aboutScreen, 0);
        parseMenuEntry(creditsScreen, 0);
        parseMenuEntry(playersScreen, 0);
        parseMenuEntry(highScoresMenu, 0);
        parseMenuEntry(classicScoresScreen, 0);
        parseMenuEntry(scoreModeScoresScreen, 0);
        addMenuItem(0, 15, 1);
        addMenuItem(0, 22, 6);
        addMenuItem(0, 19, 3);
        if (loadRecord("TRC_S") != null) {
            itemData[1] = 0;
        }
    }

    /**
     * Code 17 starts score mode and 16 classic mode, both through name-entry screen 8. Code 0
     * resumes the saved game, 10 requests exit and 9 ends the menu.
     */
    public static void handleStageKey(int code) {
        if (code == 17) {
            scoreMode = true;
        } else {
            scoreMode = false;
        }
        if (code == 17 || code == 16) {
            pushMenu(8);
            savedGame = false;
        }
        if (code == 0) {
            savedGame = true;
            menuDone = true;
        }
        if (code == 10) {
            menuDone = true;
            requestExit();
        }
        if (code == 9) {
            menuDone = true;
        }
    }

    /**
     * In a game the screen title is drawn plainly; outside one the logo is drawn, with its
     * subtitle only on the main screen and otherwise a shadowed title.
     */
    public static void drawPanel() {
        screenGraphics.setColor(3224655);
        screenGraphics.fillRect(0, 0, 176, 208);
        if (inMenu) {
            screenGraphics.setColor(16777215);
            drawText(screenGraphics, 1, texts[menuTitleIndex], 88, 49, 17);
        }
        if (!inMenu && !inItemPrompt) {
            if (menuStack[menuDepth] == 0) {
                drawLogo(88, 5, true);
            } else {
                drawLogo(88, 5, false);
                drawShadowText(screenGraphics, 1, texts[menuTitleIndex], 0, 16777215, 88, 49, 17);
            }
        }
    }

    public static void drawMenuScreen(int screen) {
        if (screen == 8) {
            drawNameEntry();
        }
    }

    public static void handleMenuKey(int keyCode, int screen) {
        if (screen == 8) {
            handleNameEntry(keyCode);
        }
    }

    public static void onMenuRelease(int keyCode, int screen) {
    }

    public static void initMenuScreen(int screen) {
        if (screen == 8) {
            initNameEntry();
        }
    }

    /**
     * Slot 0 values are shown with a percent sign. Any slot other than 0 and 1 returns null.
     */
    public static String getScoresTable(int slot) {
        if (slot != 0 && slot != 1) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        loadScores(slot);
        for (int i = 0; i < 10; i++) {
            sb.append('\u0014');
            sb.append(scoreValues[i + 10]);
            sb.append(". ");
            sb.append(scoreNames[i]);
            sb.append('\u0015');
            sb.append(scoreValues[i]);
            if (slot == 0) {
                sb.append("%");
            }
            sb.append("\n");
        }
        return sb.toString();
    }

    public static void drawLabel(int x, int y, int color, String text) {
        screenGraphics.setColor(0);
        drawText(screenGraphics, 0, text, x - 1, y + 1, 17);
        screenGraphics.setColor(color);
        drawText(screenGraphics, 0, text, x, y, 17);
    }

    /**
     * Starts with one player on the start row; names default to texts[13] plus the player number.
     */
    public static void initNameEntry() {
        playerNames = new String[6];
        nameCursorItem = -2;
        nameMode = 1;
        nameEditIndex = -1;
        nameTimer = timeMs;
        playerCount = 1;
        for (int i = 0; i < 6; i++) {
            playerNames[i] = texts[13] + (i + 1);
        }
    }

    public static void drawNameEntry() {
        screenGraphics.setColor(3224655);
        screenGraphics.fillRect(0, 0, 176, 208);
        // h is five row heights, and h >> 2 shifts the block down. With a 14-pixel font, rows are
        // 16 pixels and h = 80, giving the title at y 25, the start row at 52, the count row at 68
        // and names from 84.
        int h = 7 * (getFontHeight(0) + 2) - 2 * (getFontHeight(0) + 2);
        int startY = 5 + (h >> 2);
        drawLabel(88, startY, 16777215, texts[14]);
        h = 7 * (getFontHeight(0) + 2) - 2 * (getFontHeight(0) + 2);
        startY = 2 * (getFontHeight(0) + 2) + (h >> 2);
        if (nameCursorItem == -2) {
            drawLabel(88, startY, 16763672, texts[12]);
        } else {
            drawLabel(88, startY, 12239322, texts[12]);
        }
        h = 7 * (getFontHeight(0) + 2) - 2 * (getFontHeight(0) + 2);
        startY = 3 * (getFontHeight(0) + 2) + (h >> 2);
        if (nameCursorItem == -1) {
            drawLabel(88, startY, 16763672, "< " + texts[15] + playerCount + " >");
        } else {
            drawLabel(88, startY, 12239322, "< " + texts[15] + playerCount + " >");
        }
        int y = 4 * (getFontHeight(0) + 2);
        for (int i = 0; i < 6; i++) {
            String label;
            if (i < playerCount) {
                label = playerNames[i];
            } else {
                label = null;
            }
            if (nameMode != 2 || i != nameCursorItem) {
                if (label == null) {
                    label = "--------";
                }
            }
            // Names are laid out in two columns at x 44 and 132, two per row.
            int x = (i & 1) != 0 ? 132 : 44;
            if (nameMode == 2 && i == nameCursorItem) {
                screenGraphics.setColor(14277081);
            } else if (i == nameCursorItem) {
                screenGraphics.setColor(16763672);
            } else {
                screenGraphics.setColor(12239322);
            }
            h = 7 * (getFontHeight(0) + 2) - 2 * (getFontHeight(0) + 2);
            startY = h >> 2;
            drawText(screenGraphics, 0, label, x, y + startY, 17);
            if ((i & 1) == 1) {
                y += getFontHeight(0) + 2;
            }
        }
        if (nameCursorItem == -2) {
            drawSoftKeys(3, 34);
        } else if (nameCursorItem == -1) {
            drawSoftKeys(20, 34);
        } else {
            drawSoftKeys(21, 34);
        }
    }

    /**
     * Up and down, and left and right except on the count row, move the cursor through start,
     * count and the name rows with wrapping. On the count row left and right change the count,
     * wrapping within 1..6. OK on the start row ends the menu; on a name row it opens a TextBox of
     * up to 8 characters.
     */
    public static void handleNameEntry(int keyCode) {
        if (nameMode == 1) {
            if (equalsInt(keyCode, 43)) {
                handleItemAction(11, 1);
            } else if (equalsInt(keyCode, '1') || nameCursorItem != -1 && indexOf(keyCode, keysLeftAlt)) {
                nameCursorItem--;
                if (nameCursorItem < -2) {
                    nameCursorItem = playerCount - 1;
                }
            } else if (equalsInt(keyCode, '0') || nameCursorItem != -1 && indexOf(keyCode, keysRightAlt)) {
                nameCursorItem++;
                if (nameCursorItem == playerCount) {
                    nameCursorItem = -2;
                }
            } else if (nameCursorItem == -1) {
                if (indexOf(keyCode, keysLeftAlt)) {
                    if (--playerCount == 0) {
                        playerCount = 6;
                    }
                } else if (indexOf(keyCode, keysRightAlt) || indexOf(keyCode, keysChoose)) {
                    if (++playerCount > 6) {
                        playerCount = 1;
                    }
                }
            } else if (indexOf(keyCode, keysOk)) {
                if (nameCursorItem == -2) {
                    menuDone = true;
                } else if (nameCursorItem >= 0) {
                    // A default name is cleared so the TextBox opens empty, and an empty result
                    // restores the default.
                    if (playerNames[nameCursorItem].startsWith(texts[13])) {
                        playerNames[nameCursorItem] = "";
                    }
                    nameEditIndex = -1;
                    nameCharIndex = 0;
                    playerNames[nameCursorItem] = promptText(formatString(texts[18], new String[] {
                                "" + (nameCursorItem + 1)
                            }), playerNames[nameCursorItem], texts[19], 8);
                    if (playerNames[nameCursorItem].length() == 0) {
                        playerNames[nameCursorItem] = texts[13] + (nameCursorItem + 1);
                    }
                }
            }
        }
    }

    // Fixed-point cosine table (1.0 = 16384) built from a recurrence, one entry per degree
    public static void buildSinTable() {
        if (sinTable != null) {
            return;
        }
        // arr[i] holds cos(i degrees) * 65536. The recurrence cos(n+1) = 2 cos(1) cos(n) -
        // cos(n-1) fills 0..89, and symmetry fills the other three quadrants.
        int[] arr = new int[360];
        long prev2 = 1073741824L;
        long prev1 = 1073578287L;
        arr[0] = (int) (prev2 >> 14);
        arr[1] = (int) (prev1 >> 14);
        for (int i = 2; i < 90; i++) {
            long v = (prev1 * 2147156574L >> 30) - prev2;
            arr[i] = (int) (v >> 14);
            prev2 = prev1;
            prev1 = v;
        }
        arr[90] = 0;
        for (int i = 89; i > 0; i--) {
            arr[i + 90] = -arr[90 - i];
        }
        arr[180] = -65536;
        for (int i = 179; i > 0; i--) {
            arr[i + 180] = arr[180 - i];
        }
        sinTable = new short[360];
        for (int i = 0; i < arr.length; i++) {
            // Reading arr at i + 270 gives cos(i + 270) = sin(i), and >> 2 rescales to 16384. For
            // example sinTable[90] = arr[0] >> 2 = 16384.
            sinTable[i] = (short) (arr[(i + 270) % 360] >> 2);
        }
        arr = null;
    }

    /**
     * Moves selectedTarget to another candidate strictly in the pressed direction. The first pass
     * accepts cells whose main-axis distance times 0.8 exceeds the cross distance and picks the
     * nearest along the axis. If none qualifies, the smallest Manhattan distance wins.
     */
    public static void moveCursorNearest(int dx, int dy) {
        int[] candidates = new int[10];
        int startX = cameraX + boardCells[pathCells[selectedTarget][0]][pathCells[selectedTarget][1]][1];
        int startY = cameraY + boardCells[pathCells[selectedTarget][0]][pathCells[selectedTarget][1]][2];
        int cellCount = 0;
        for (int i = 0; i < pathLength; i++) {
            if (i == selectedTarget) {
                continue;
            }
            if (dx != 0) {
                int x = cameraX + boardCells[pathCells[i][0]][pathCells[i][1]][1];
                if (dx < 0) {
                    if (x < startX) {
                        candidates[cellCount++] = i;
                    }
                } else if (dx > 0 && x > startX) {
                    candidates[cellCount++] = i;
                }
            } else {
                int y = cameraY + boardCells[pathCells[i][0]][pathCells[i][1]][2];
                if (dy < 0) {
                    if (y < startY) {
                        candidates[cellCount++] = i;
                    }
                } else if (dy > 0 && y > startY) {
                    candidates[cellCount++] = i;
                }
            }
        }
        if (cellCount == 0) {
            return;
        }
        int bestDist = 10000;
        for (int j = 0; j < cellCount; j++) {
            int x = cameraX + boardCells[pathCells[candidates[j]][0]][pathCells[candidates[j]][1]][1];
            int y = cameraY + boardCells[pathCells[candidates[j]][0]][pathCells[candidates[j]][1]][2];
            int deltaX = Math.abs(x - startX);
            int deltaY = Math.abs(y - startY);
            // For dx = 1, a cell 20 right and 10 down qualifies (16 > 10) at distance 20. A cell
            // 10 right and 12 down does not (8 > 12 fails) and can only win in the fallback pass.
            if (dx != 0 && 8 * deltaX / 10 > deltaY && deltaX < bestDist) {
                bestDist = deltaX;
                selectedTarget = candidates[j];
            }
            if (dy != 0 && 8 * deltaY / 10 > deltaX && deltaY < bestDist) {
                bestDist = deltaY;
                selectedTarget = candidates[j];
            }
        }
        if (bestDist != 10000) {
            return;
        }
        for (int j = 0; j < cellCount; j++) {
            int x = cameraX + boardCells[pathCells[candidates[j]][0]][pathCells[candidates[j]][1]][1];
            int y = cameraY + boardCells[pathCells[candidates[j]][0]][pathCells[candidates[j]][1]][2];
            int dist = Math.abs(x - startX) + Math.abs(y - startY);
            if (dist < bestDist) {
                bestDist = dist;
                selectedTarget = candidates[j];
            }
        }
    }

    /**
     * One action per update through actionLocked. Queued key 43 pauses, except while an answer
     * list is shown, where it shows the question. Choose keys in states 8 and 9 are ignored for
     * 400 ms after a state change. Message states page with '1' and '0'. Any state that does not
     * return advances to gameState + 1 on choose.
     */
    public static void handleGameKey(int keyCode) {
        clearKeyQueue();
        if (actionLocked) {
            return;
        }
        actionLocked = true;
        if (equalsInt(keyCode, 43) && (gameState != 9 && gameState != 16 || questionShown)) {
            pauseGame();
            return;
        }
        if (gameState != 9 && gameState != 8 || !indexOf(keyCode, keysChoose) || stateChangeTime + 400L <= gameTime) {
            switch (gameState) {
            case 1:
            case 8:
            case 12:
            case 13:
            case 14:
            case 15:
            case 17:
            case 18:
            case 19:
                if (equalsInt(keyCode, '1') && textPage > 0) {
                    textPage--;
                }
                if (equalsInt(keyCode, '0') && textPage < pageCount - 1) {
                    textPage++;
                }
                if (gameState == 18) {
                    if (indexOf(keyCode, keysChoose)) {
                        resolveCard();
                    }
                    return;
                }
                break;
            case 5:
                // Choosing a target plays sound 11 and breaks out to the common advance into state
                // 6.
                if (indexOf(keyCode, keysChoose)) {
                    playSound(11, 128, 1);
                    break;
                }
                if (indexOf(keyCode, keysLeft)) {
                    moveCursorNearest(-1, 0);
                }
                if (indexOf(keyCode, keysRight)) {
                    moveCursorNearest(1, 0);
                }
                if (equalsInt(keyCode, '1')) {
                    moveCursorNearest(0, -1);
                }
                if (equalsInt(keyCode, '0')) {
                    moveCursorNearest(0, 1);
                }
                // Every direction key ends by refreshing the category, camera and path for the
                // selected cell.
                moveCursorToCell();
                return;
            case 9:
            case 16:
                if (equalsInt(keyCode, 43)) {
                    showCardTitle();
                    questionShown = true;
                    return;
                }
                if (equalsInt(keyCode, '1')) {
                    if (questionShown) {
                        if (textPage > 0) {
                            textPage--;
                        }
                    } else if (--highlightKind < 0) {
                        highlightKind = 2;
                    }
                }
                if (equalsInt(keyCode, '0')) {
                    if (questionShown) {
                        if (textPage < pageCount - 1) {
                            textPage++;
                        }
                    } else if (++highlightKind > 2) {
                        highlightKind = 0;
                    }
                }
                if (!questionShown) {
                    // scroll so that the highlighted answer is visible
                    textPage = 0;
                    // Finds the page holding the first line of the highlighted answer. It then
                    // adds one scroll row for each further line of that answer lying at or past
                    // the bottom of the view, so the whole answer is shown.
                    answerScrollRows = 0;
                    int rowOnPage = 0;
                    for (int i2 = 0; i2 < lineCount; i2++) {
                        rowOnPage++;
                        if (rowOnPage > rowsPerPage) {
                            rowOnPage = 0;
                            textPage++;
                        }
                        if (lineGroup[i2] == highlightKind) {
                            i2++;
                            for (; i2 < lineCount && lineGroup[i2] == highlightKind
                                    && i2 >= (textPage + 1) * rowsPerPage + answerScrollRows; i2++) {
                                answerScrollRows++;
                            }
                            break;
                        }
                    }
                }
                if (indexOf(keyCode, keysChoose)) {
                    if (questionShown) {
                        showCardChoices();
                        return;
                    }
                    chosenKind = highlightKind;
                    setNextState(10);
                    return;
                }
                // Raw codes 49..51 are Canvas.KEY_NUM1..KEY_NUM3, which pick the three answers
                // directly.
                if (equalsInt(keyCode, 99)) {
                    chosenKind = 0;
                    setNextState(10);
                    return;
                }
                if (equalsInt(keyCode, 100)) {
                    chosenKind = 1;
                    setNextState(10);
                    return;
                }
                if (equalsInt(keyCode, 101)) {
                    chosenKind = 2;
                    setNextState(10);
                    return;
                }
                return;
            case 11:
                return;
            default:
                break;
            }
            if (indexOf(keyCode, keysChoose)) {
                setNextState(gameState + 1);
            }
        }
    }

    public static void handleGameKeyUp(int keyCode) {
    }

    /**
     * Updates the camera first, then draws the screen for the current state. States that break out
     * of the switch share the default soft key.
     */
    public static void paintGame() {
        updateCamera();
        switch (gameState) {
        case 1:
            clearScreen();
            drawMessagePanel();
            break;

        case 2:
            drawPlayerInfo();
            drawBoardBackground();
            drawWedges(currentPlayer, -1);
            drawSoftKeys(56, -1);
            return;

        case 3:
            clearScreen();
            drawBoard();
            drawSpinner();
            drawSoftKeys(-1, -1);
            return;

        case 4:
            drawResult();
            return;

        case 5:
            clearScreen();
            drawBoard();
            drawBoardBackground();
            drawPlayers();
            drawPathSteps();
            drawWedges(currentPlayer, -1);
            drawPathCells();
            drawHud();
            drawSoftKeys(58, -1);
            return;

        case 6:
            clearScreen();
            drawBoard();
            drawBoardBackground();
            drawPathSteps();
            interpolatePiece();
            drawPlayers();
            drawHud();
            drawSoftKeys(46, -1);
            return;

        case 7:
            clearScreen();
            drawBoard();
            drawBoardBackground();
            drawPlayers();
            drawHud();
            return;

        case 8:
        case 15:
            drawQuestion();
            return;

        case 9:
        case 16:
            drawAnswers();
            return;

        case 10:
        case 11:
            drawGameScreen();
            if (cardAdded) {
                drawWedges(currentPlayer, currentCard);
            } else {
                drawWedges(currentPlayer, -1);
            }
            drawSoftKeys(46, -1);
            return;

        case 12:
        case 13:
            clearScreen();
            drawMessagePanel();
            drawSoftKeys(46, 50);
            return;

        case 14:
            clearScreen();
            drawMessagePanel();
            break;

        case 17:
        case 18:
        case 19:
            clearScreen();
            drawMessagePanel();
            drawSoftKeys(46, 50);
            return;

        default:
            break;
        }
        drawSoftKeys(46, -1);
    }

    public static void drawCell(int imageIndex, int side, int cell) {
        drawSprite(screenGraphics, imageIndex, cameraX + boardCells[side][cell][1], cameraY + boardCells[side][cell][2], 3, 0);
    }

    public static void drawCellOffset(int imageIndex, int side, int cell, int dx, int dy) {
        drawSprite(screenGraphics, imageIndex, cameraX + boardCells[side][cell][1] + dx, cameraY + boardCells[side][cell][2] + dy, 3, 0);
    }

    /**
     * Background sprite 76 with bars of height 13 at the top and bottom.
     */
    public static void drawBars() {
        drawSprite(screenGraphics, 76, 88, 104, 3, 0);
        int barHeight = 26 >> 1;
        screenGraphics.setColor(4606308);
        screenGraphics.fillRect(0, 0, 176, barHeight);
        screenGraphics.setColor(798);
        screenGraphics.fillRect(0, 208 - barHeight, 176, barHeight);
    }

    public static void drawBoardBackground() {
        drawTopRow();
        drawBottomRow();
    }

    /**
     * Tiles sprite 17 every 24 pixels along the top edge (TOP|LEFT); drawBottomRow does the same
     * along the bottom edge with BOTTOM|LEFT.
     */
    public static void drawTopRow() {
        for (int x = 0; x < 176; x += 24) {
            drawSprite(screenGraphics, 17, x, 0, 20, 0);
        }
    }

    public static void drawBottomRow() {
        for (int x = 0; x < 176; x += 24) {
            drawSprite(screenGraphics, 17, x, 208, 36, 0);
        }
    }

    public static void showFormattedMessage(String text, String text2, int type) {
        showMessage(formatString(text, new String[] {
                                     text2
                                                 }), type);
    }

    /**
     * Type 1 uses a smaller panel. Text type 2 starts lower with a larger bottom margin; text
     * wraps to 176 - 32 = 144 pixels. A null text keeps the panel geometry but hides the text.
     */
    public static void showMessage(String text, int type) {
        normalColor = 12239322;
        switch (type) {
        case 1:
            messageMarginX = 20;
            messageMarginY = 40;
            messageWidth = 136;
            messageHeight = 128;
            break;

        default:
            messageMarginX = 5;
            messageMarginY = 25;
            messageWidth = 166;
            messageHeight = 156;
            break;
        }
        if (text != null) {
            textPage = 0;
            hasMessage = true;
            int bottomMargin;
            switch (type) {
            case 2:
                messageTextX = 16;
                messageTextY = 62;
                bottomMargin = 100;
                break;

            default:
                messageTextX = 16;
                messageTextY = 42;
                bottomMargin = 84;
                break;
            }
            drawWrappedText(0, text, 176 - 2 * messageTextX, 208 - bottomMargin);
        } else {
            hasMessage = false;
        }
    }

    /**
     * Draws the background clipped inside the panel, triple-line borders 8 pixels in from the
     * corners, and corner sprite 65 in four orientations, then the current page of text.
     */
    public static void drawMessagePanel() {
        int x1 = messageMarginX;
        int y1 = messageMarginY;
        int w = messageWidth;
        int h = messageHeight;
        setClipRect(screenGraphics, x1 + 2, y1 + 2, w - 4, h - 4);
        drawBars();
        int x2 = w + x1;
        int y2 = h + y1;
        setClipRect(screenGraphics, x1, y1, x2, y2);
        x1 += 8;
        x2 -= 8;
        screenGraphics.setColor(0);
        screenGraphics.drawLine(x1, y1, x2, y1);
        screenGraphics.drawLine(x1, y1 + 2, x2, y1 + 2);
        screenGraphics.setColor(9079434);
        screenGraphics.drawLine(x1, y1 + 1, x2, y1 + 1);
        screenGraphics.setColor(0);
        screenGraphics.drawLine(x1, y2 - 1, x2, y2 - 1);
        screenGraphics.drawLine(x1, y2 - 3, x2, y2 - 3);
        screenGraphics.setColor(9079434);
        screenGraphics.drawLine(x1, y2 - 2, x2, y2 - 2);
        x1 -= 8;
        x2 += 8;
        y1 += 8;
        y2 -= 8;
        screenGraphics.setColor(0);
        screenGraphics.drawLine(x1, y1, x1, y2);
        screenGraphics.drawLine(x1 + 2, y1, x1 + 2, y2);
        screenGraphics.setColor(9079434);
        screenGraphics.drawLine(x1 + 1, y1, x1 + 1, y2);
        screenGraphics.setColor(0);
        screenGraphics.drawLine(x2 - 1, y1, x2 - 1, y2);
        screenGraphics.drawLine(x2 - 3, y1, x2 - 3, y2);
        screenGraphics.setColor(9079434);
        screenGraphics.drawLine(x2 - 2, y1, x2 - 2, y2);
        y1 -= 8;
        y2 += 8;
        drawSprite(screenGraphics, 65, x1, y1, 20, 0);
        drawSprite(screenGraphics, 65, x2, y1, 24, 4);
        drawSprite(screenGraphics, 65, x1, y2, 36, 5);
        drawSprite(screenGraphics, 65, x2, y2, 40, 2);
        setClipRect(screenGraphics, 0, 0, 176, 208);
        if (hasMessage) {
            drawBoardBackground();
            screenGraphics.setColor(16777215);
            int rowY = messageTextY;
            // Short texts are centred vertically, except in question and answer states. Two lines
            // of a 14-pixel font in the default panel give (156 - 25 - 28) >> 1 = 51, so text
            // starts at 42 + 51 = 93.
            if (lineCount < rowsPerPage && gameState != 8 && gameState != 9 && gameState != 15 && gameState != 16) {
                int textHeight = getFontHeight(0) * lineCount;
                rowY = messageTextY + (messageHeight - messageMarginY - textHeight >> 1);
            }
            drawTextLines(screenGraphics, 0, messageTextX, rowY, textPage * rowsPerPage + answerScrollRows);
            if (pageCount > 0) {
                drawScrollArrows();
            }
        }
    }

    /**
     * Draws the player's wedge holder as two halves at the bottom right, then a wedge for each won
     * category. The wedge of blinkingCard is hidden during the blink-off phase.
     */
    public static void drawWedges(int player, int blinkingCard) {
        int x = 145;
        int y = 208;
        drawSprite(screenGraphics, 36 + player, x, y, 40, 0);
        drawSprite(screenGraphics, 36 + player, x, y, 36, 4);
        x -= 31;
        y -= 47;
        for (int i = 0; i < 6; i++) {
            if ((playerState[player][3] & 1 << i) != 0 && (i != blinkingCard || blinkOn)) {
                drawSprite(screenGraphics, 45 + i, x + wedgePositions[i][0], y + wedgePositions[i][1], 20, 0);
            }
        }
    }

    public static void drawDot(int x, int y) {
        drawSprite(screenGraphics, 70, x, y, 3, 0);
    }

    /**
     * The face is drawn top-centred; dots are placed around a centre 22 pixels lower, 11 pixels
     * apart.
     */
    public static void drawDice(int value, int x, int y) {
        drawSprite(screenGraphics, 69, x, y, 1, 0);
        y += 22;
        int d = 11;
        switch (value) {
        case 1:
            drawDot(x, y);
            break;
        case 2:
            drawDot(x + d, y - d);
            drawDot(x - d, y + d);
            break;
        case 3:
            drawDot(x + d, y - d);
            drawDot(x, y);
            drawDot(x - d, y + d);
            break;
        case 4:
            drawDot(x - d, y - d);
            drawDot(x + d, y - d);
            drawDot(x - d, y + d);
            drawDot(x + d, y + d);
            break;
        case 5:
            drawDot(x - d, y - d);
            drawDot(x + d, y - d);
            drawDot(x, y);
            drawDot(x - d, y + d);
            drawDot(x + d, y + d);
            break;
        case 6:
            drawDot(x - d, y - d);
            drawDot(x + d, y - d);
            drawDot(x - d, y);
            drawDot(x + d, y);
            drawDot(x - d, y + d);
            drawDot(x + d, y + d);
            break;
        default:
            break;
        }
    }

    public static void clearScreen() {
        screenGraphics.setColor(4536652);
        screenGraphics.fillRect(0, 0, 176, 208);
    }

    public static void drawHud() {
        drawCategoryIcon(3, 2);
        drawCategoryName(35, 5);
    }

    /**
     * An extra overlay appears when the selected target is cell 6, where addCardMark can award a
     * wedge in classic mode.
     */
    public static void drawCategoryIcon(int x, int y) {
        drawSprite(screenGraphics, 51 + currentCard, x, y, 20, 0);
        if (pathCells[selectedTarget][1] == 6) {
            drawSprite(screenGraphics, 59 + currentCard, x + 8, y + 5, 20, 0);
        }
    }

    /**
     * Linear pan over 250 ms of gameTime. Halfway, at 125 ms, a move from 88 to 58 shows 88 + 125
     * * (-30) / 250 = 73.
     */
    public static void updateCamera() {
        if (gameTime < cameraMoveStart + 250L) {
            cameraX = cameraStartX + (int) (gameTime - cameraMoveStart) * (cameraTargetX - cameraStartX) / 250;
            cameraY = cameraStartY + (int) (gameTime - cameraMoveStart) * (cameraTargetY - cameraStartY) / 250;
        } else {
            cameraX = cameraTargetX;
            cameraY = cameraTargetY;
        }
    }

    /**
     * Targets a camera that brings board point (x, y) a third of the way towards the screen
     * centre; x = 60 gives target 68.
     */
    public static void setCameraTarget(int x, int y) {
        cameraStartX = cameraX;
        cameraStartY = cameraY;
        int dx = x / 3;
        int dy = y / 3;
        cameraTargetX = 88 - dx;
        cameraTargetY = 104 - dy;
        cameraMoveStart = gameTime;
    }

    /**
     * Snaps the camera to (x, y) and targets a third of the way back towards the centre.
     */
    public static void setCameraPosition(int x, int y) {
        cameraX = x;
        cameraY = y;
        setCameraTarget(88 - x, 104 - y);
    }

    public static void drawScrollArrows() {
        if (textPage > 0 && blinkOn) {
            drawSprite(screenGraphics, 43, 83, 203, 33, 0);
        }
        if (textPage < pageCount - 1 && blinkOn) {
            drawSprite(screenGraphics, 44, 93, 203, 33, 0);
        }
    }

    /**
     * The bar shrinks over 7000 ms of gameTime and disappears at 15% or less. Below 60% it
     * switches to the sprites 3 indices later. At 3500 ms the bar is at 50%, 88 pixels wide, using
     * the later sprites.
     */
    public static void drawTimerBar() {
        int percent = 100 - (int) ((gameTime - moveStartTime) * 100L / 7000L);
        if (percent > 15) {
            int width = percent * 176 / 100;
            int offset = 0;
            if (percent < 60) {
                offset = 3;
            }
            setClipRect(screenGraphics, 3, 4, width - 6 - 8, 14);
            for (int x = 11; x < width - 8; x += 8) {
                drawSprite(screenGraphics, 19 + offset, x, 4, 20, 0);
            }
            setClipRect(screenGraphics, 3, 4, width - 6, 14);
            drawSprite(screenGraphics, 18 + offset, 3, 4, 20, 0);
            drawSprite(screenGraphics, 20 + offset, width - 3, 4, 24, 0);
        }
        setClipRect(screenGraphics, 0, 0, 176, 208);
    }

    public static void drawGameScreen() {
        clearScreen();
        drawMessagePanel();
    }

    /**
     * Marks every candidate cell and blinks the cursor sprite 8 pixels above the selected one.
     */
    public static void drawPathCells() {
        for (int i = 0; i < pathLength; i++) {
            drawCell(15, pathCells[i][0], pathCells[i][1]);
        }
        if (blinkOn) {
            drawCellOffset(42, pathCells[selectedTarget][0], pathCells[selectedTarget][1], 0, -8);
        }
    }

    /**
     * Score mode shows lives as icons and the score; classic mode shows the hit percentage, 0
     * before any try.
     */
    public static void drawPlayerInfo() {
        clearScreen();
        drawMessagePanel();
        int x = 16;
        int y = 41;
        int lineHeight = 23;
        screenGraphics.setColor(16777215);
        drawText(screenGraphics, 0, playerNames[currentPlayer], x, y, 20);
        screenGraphics.setColor(12239322);
        drawText(screenGraphics, 0, texts[52] + ' ' + roundNumber, x, y + lineHeight, 20);
        if (scoreMode) {
            drawText(screenGraphics, 0, texts[53], x, y + 2 * lineHeight, 20);
            drawText(screenGraphics, 0, texts[55] + ' ' + playerScore[currentPlayer], x, y + 3 * lineHeight, 20);
            for (int i = 0; i < playerLives[currentPlayer]; i++) {
                drawSprite(screenGraphics, 24 + currentPlayer, 2 + stringWidth(0, texts[53]) + x + i * 14, y + 2 * lineHeight, 20, 0);
            }
            return;
        }
        int percent;
        if (playerTries[currentPlayer] == 0) {
            percent = 0;
        } else {
            percent = playerHits[currentPlayer] * 100 / playerTries[currentPlayer];
        }
        drawText(screenGraphics, 0, texts[54] + ' ' + percent + '%', x, y + 2 * lineHeight, 20);
    }

    /**
     * Two halves of the board, anchored left and right of a point 10 pixels below the centre cell.
     */
    public static void drawBoard() {
        drawSprite(screenGraphics, 72, cameraX + boardCells[0][0][1], cameraY + boardCells[0][0][2] + 10, 10, 0);
        drawSprite(screenGraphics, 71, cameraX + boardCells[0][0][1], cameraY + boardCells[0][0][2] + 10, 6, 0);
    }

    /**
     * The active piece blinks in state 7 and is framed otherwise. Pieces drawn where y * 176 / 100
     * < 44 (y up to 24) use the alternate sprite set starting at 30.
     */
    public static void drawPlayerPiece(int player, int x, int y, boolean active) {
        if (active) {
            if (gameState == 7) {
                if (blinkOn) {
                    return;
                }
            } else {
                screenGraphics.setColor(16777215);
                screenGraphics.drawRect(x - 7, y - 5, 14, 10);
            }
        }
        if (y * 176 / 100 < 44) {
            drawSprite(screenGraphics, 30 + player, x, y, 3, 0);
        } else {
            drawSprite(screenGraphics, 24 + player, x, y, 3, 0);
        }
    }

    /**
     * Counts lower-numbered players on the same cell; drawPlayers raises each piece 3 pixels per
     * such player.
     */
    public static int countStackedBelow(int player) {
        int count = 0;
        for (int i = 0; i < player; i++) {
            if (player != i && playerState[i][1] == playerState[player][1] && playerState[i][2] == playerState[player][2]) {
                count++;
            }
        }
        return count;
    }

    public static void drawPlayers() {
        for (int i = 0; i < playerCount; i++) {
            if (i != currentPlayer) {
                drawPlayerPiece(i, cameraX + boardCells[playerState[i][1]][playerState[i][2]][1],
                        cameraY + boardCells[playerState[i][1]][playerState[i][2]][2] - 3 * countStackedBelow(i), false);
            }
        }
        if (gameState == 6) {
            drawPlayerPiece(currentPlayer, cameraX + pieceX, cameraY + pieceY, true);
        } else {
            drawPlayerPiece(currentPlayer, cameraX + boardCells[playerState[currentPlayer][1]][playerState[currentPlayer][2]][1],
                    cameraY + boardCells[playerState[currentPlayer][1]][playerState[currentPlayer][2]][2], true);
        }
    }

    public static void drawPathSteps() {
        for (int i = 0; i < stepCount; i++) {
            drawSprite(screenGraphics, 16, cameraX + boardCells[playerPath[i][0]][playerPath[i][1]][1],
                    cameraY + boardCells[playerPath[i][0]][playerPath[i][1]][2], 3, 0);
        }
    }

    /**
     * Splits the screen width into 1 + 1 + 2 + 4 + 8 = 16 units; spinnerStep = 176 / 16 = 11.
     */
    public static void initSpinner() {
        moveStartTime = gameTime;
        spinnerX = 176;
        spinnerY = 104;
        spinnerStep = 1;
        for (int i = 0; i < 4; i++) {
            spinnerStep += 1 << i;
        }
        spinnerStep = 176 / spinnerStep;
    }

    /**
     * angle grows by 720 degrees over 2100 ms, and each 180 degrees starts a new hop. For hop 1,
     * the base x is 11 * (1 + 2 + 4) = 77 and the radius 11 * 8 / 2 = 44. The piece follows a half
     * arc, with a shadow mirrored below spinnerY.
     */
    public static void drawSpinner() {
        if (++spinnerFrame > 2) {
            spinnerFrame = 0;
        }
        int angle = (int) (gameTime - moveStartTime) * 720 / 2100;
        if (angle < 0) {
            angle = 0;
        }
        int bounce = 1 + angle / 180;
        spinnerX = 0;
        for (int i = 0; i < 4 - bounce; i++) {
            spinnerX += spinnerStep * (1 << i);
        }
        int radius = spinnerStep * (1 << (4 - bounce)) / 2;
        int phase = angle % 180;
        int x = spinnerX + (sinTable[phase + 90] * (radius / 2) >> 14);
        int y = spinnerY - (sinTable[phase] * radius >> 14);
        int tilt;
        if (phase > 90) {
            tilt = phase - 90;
        } else {
            tilt = 90 - phase;
        }
        tilt += 90;
        int shadowWidth = (tilt >> 1) * 10 / 100;
        int shadowY = spinnerY - (sinTable[phase + 180] * radius >> 14);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(70 + x, shadowY, shadowWidth, 9 * shadowWidth / 10);
        drawSprite(screenGraphics, 66 + spinnerFrame, 70 + x, y, 3, 0);
    }

    public static void drawResult() {
        drawBoard();
        drawMessagePanel();
        screenGraphics.setColor(16777215);
        drawText(screenGraphics, 0, texts[57], 88, 60, 17);
        drawDice(stepCount, 88, 90);
    }

    public static void drawCategoryName(int x, int y) {
        screenGraphics.setColor(16777215);
        if (currentCard < 6) {
            drawText(screenGraphics, 0, texts[72 + currentCard], x, y, 20);
        }
    }

    public static void drawQuestion() {
        clearScreen();
        drawMessagePanel();
        drawCategoryIcon(14, 33);
        drawCategoryName(48, 39);
        drawSoftKeys(59, 50);
    }

    public static void drawAnswers() {
        if (questionShown) {
            drawQuestion();
            drawSoftKeys(59, 50);
        } else {
            clearScreen();
            drawMessagePanel();
            drawSoftKeys(33, 34);
        }
        if (scoreMode) {
            drawTimerBar();
        }
    }

    /**
     * Sets currentCard from the selected cell's category, with 6 for cell 0 and 7 for cell 9. It
     * then pans towards the cell and rebuilds the walked path.
     */
    public static void moveCursorToCell() {
        currentCard = boardCells[pathCells[selectedTarget][0]][pathCells[selectedTarget][1]][0];
        if (pathCells[selectedTarget][1] == 0) {
            currentCard = 6;
        } else if (pathCells[selectedTarget][1] == 9) {
            currentCard = 7;
        }
        setCameraTarget(boardCells[pathCells[selectedTarget][0]][pathCells[selectedTarget][1]][1],
                boardCells[pathCells[selectedTarget][0]][pathCells[selectedTarget][1]][2]);
        buildPath();
    }

    /**
     * Walks stepCount cells from the player's cell towards the target, recording each. A tail
     * entry from recalcPath is mapped back to its cell-9 square on the linked side. From cell 0
     * the walk enters the target side at cell 1; on spokes it moves inwards or outwards; on the
     * ring (6..11) it steps around, wrapping between sides.
     */
    public static void buildPath() {
        int side = playerState[currentPlayer][1];
        int cell = playerState[currentPlayer][2];
        int targetSide = pathCells[selectedTarget][0];
        int targetCell = pathCells[selectedTarget][1];
        if (selectedTarget >= pathLength - specialCount) {
            targetCell = 9;
            targetSide = mapSpokeSide(targetSide);
        }
        boolean backwards = false;
        if (targetSide == 5 && side == 0) {
            backwards = true;
        } else if (targetSide < side) {
            backwards = true;
        }
        if (side == 5 && targetSide == 0) {
            backwards = false;
        }
        for (int i = 0; i < stepCount; i++) {
            if (side != targetSide) {
                if (cell == 0) {
                    side = targetSide;
                    cell = 1;
                } else if (cell < 6 && targetCell < 6) {
                    if (cell > 0) {
                        cell--;
                    }
                } else if (cell < 6) {
                    cell++;
                } else if (backwards) {
                    if (--cell < 6) {
                        cell = 11;
                        if (--side < 0) {
                            side = 5;
                        }
                    }
                } else if (++cell > 11) {
                    cell = 6;
                    if (++side > 5) {
                        side = 0;
                    }
                }
            } else if (targetCell > cell) {
                cell++;
            } else {
                cell--;
            }
            playerPath[i][0] = side;
            playerPath[i][1] = cell;
        }
    }

    /**
     * The animation runs from the current cell to the target, with tail entries mapped to their
     * cell-9 square like in buildPath.
     */
    public static void initPieceMove() {
        int side = pathCells[selectedTarget][0];
        int cell = pathCells[selectedTarget][1];
        if (selectedTarget >= pathLength - specialCount) {
            cell = 9;
            side = mapSpokeSide(side);
        }
        pieceX = boardCells[playerState[currentPlayer][1]][playerState[currentPlayer][2]][1];
        pieceY = boardCells[playerState[currentPlayer][1]][playerState[currentPlayer][2]][2];
        pieceFromX = pieceX;
        pieceFromY = pieceY;
        pieceToX = boardCells[side][cell][1];
        pieceToY = boardCells[side][cell][2];
    }

    /**
     * Straight-line motion lasting 100 ms per step; for 3 steps the piece arrives after 300 ms.
     */
    public static void interpolatePiece() {
        pieceX = pieceFromX + (int) (gameTime - moveStartTime) * (pieceToX - pieceFromX) / (100 * stepCount);
        pieceY = pieceFromY + (int) (gameTime - moveStartTime) * (pieceToY - pieceFromY) / (100 * stepCount);
    }

    /**
     * Side -1 wraps to 5 and 6 wraps to 0.
     */
    public static void addPathCell(int side, int cell) {
        if (side < 0) {
            side = 5;
        }
        if (side > 5) {
            side = 0;
        }
        pathCells[pathLength][0] = side;
        pathCells[pathLength][1] = cell;
        pathLength++;
    }

    /**
     * Lists every cell exactly stepCount away. From cell 0 it is that cell on all six sides. From
     * spoke cell 4 with 4 steps on side 2 it is cell 0, ring cell 8 on side 2 and cell 10 on side
     * 1. From ring cell 10 with 4 steps it includes cells 8 and 4 of the next side.
     */
    public static void recalcPath() {
        pathLength = 0;
        int side = playerState[currentPlayer][1];
        int cell = playerState[currentPlayer][2];
        int reach = stepCount + cell;
        if (cell == 0) {
            for (int i = 0; i < 6; i++) {
                addPathCell(i, stepCount);
            }
        } else if (cell < 6) {
            if (stepCount > cell) {
                for (int i = 0; i < 6; i++) {
                    if (i != side) {
                        addPathCell(i, stepCount - cell);
                    }
                }
            } else {
                addPathCell(side, cell - stepCount);
            }
            if (stepCount + cell > 6) {
                addPathCell(side, reach);
                addPathCell(side - 1, 12 - (reach - 6));
            } else {
                addPathCell(side, reach);
            }
        } else {
            int inward = 6 - (cell - stepCount);
            int overflow = reach - 12;
            if (inward > 0) {
                addPathCell(side - 1, 12 - inward);
            }
            addPathCell(side, cell - stepCount);
            if (overflow < 0) {
                addPathCell(side, 12 + overflow);
            } else if (overflow == 0) {
                addPathCell(side + 1, 6);
            } else {
                addPathCell(side + 1, 6 + overflow);
                addPathCell(side + 1, 6 - overflow);
            }
        }
        // Each cell-9 candidate adds a linked cell 6 on another side and counts it in
        // specialCount. The loop bound grows as entries are appended, but appended cells are 6, so
        // they add nothing more.
        specialCount = 0;
        for (int i = 0; i < pathLength; i++) {
            if (pathCells[i][1] == 9) {
                switch (pathCells[i][0]) {
                case 0:
                    addPathCell(4, 6);
                    break;
                case 1:
                    addPathCell(5, 6);
                    break;
                case 2:
                    addPathCell(0, 6);
                    break;
                case 3:
                    addPathCell(1, 6);
                    break;
                case 4:
                    addPathCell(2, 6);
                    break;
                case 5:
                    addPathCell(3, 6);
                    break;
                default:
                    break;
                }
                specialCount++;
            }
        }
    }

    /**
     * Inverse of the table above: for example, tail entry side 4 maps back to side 0, whose cell 9
     * linked to it.
     */
    public static int mapSpokeSide(int side) {
        switch (side) {
        case 0:
            return 2;
        case 1:
            return 3;
        case 2:
            return 4;
        case 3:
            return 5;
        case 5:
            return 1;
        default:
            return 0;
        }
    }

    /**
     * Allocates per-player arrays for the current playerCount and clears the state machine; player
     * names are left as they are.
     */
    public static void resetPlayers() {
        playerState = new int[playerCount][4];
        playerScore = new int[playerCount];
        playerLives = new int[playerCount];
        playerHits = new int[playerCount];
        playerTries = new int[playerCount];
        playerDone = new boolean[playerCount];
        playerSpecial = new boolean[playerCount];
        roundNumber = 0;
        currentPlayer = 0;
        textPage = 0;
        chosenKind = 0;
        moveStartTime = 0L;
        selectedTarget = 0;
        stepCount = 0;
        cardAdded = false;
        pendingState = -1;
        gameState = 0;
        eventTime = 0L;
        eventStart = 0L;
        nextState = 0;
        stateChangeTime = 0L;
        actionLocked = false;
    }

    /**
     * Loads game images and sounds and gives each player 5 lives. A saved game may then replace
     * players and mode. A new score-mode game starts at the intro message (state 1), everything
     * else at the turn screen (2).
     */
    public static void startNewGame() {
        System.gc();
        clearImageCache(0);
        loadImageGroup(3);
        loadImageGroup(5);
        loadImageGroup(2);
        loadImageGroup(1);
        loadSoundGroup(1);
        exitRequested = false;
        resetPlayers();
        roundNumber = 1;
        currentPlayer = 0;
        for (int i = 0; i < playerCount; i++) {
            playerState[i][0] = i;
            playerLives[i] = 5;
        }
        if (savedGame) {
            loadGameState();
        }
        if (scoreMode && !savedGame) {
            setNextState(1);
        } else {
            setNextState(2);
        }
    }

    /**
     * State 666 means every player is done: the saved game is deleted and its resume item hidden.
     * 667 keeps the save for later.
     */
    public static void finishGame() {
        gameState = 666;
        for (int i = 0; i < playerCount; i++) {
            if (!playerDone[i]) {
                gameState = 667;
                break;
            }
        }
        if (gameState == 666) {
            savedGame = false;
            itemData[1] = 2;
            deleteRecord("TRC_S");
        }
        playerState = null;
        playerScore = null;
        playerLives = null;
        playerHits = null;
        playerTries = null;
        playerDone = null;
        clearImageCache(3);
        stopSoundGroup(1);
        clearImageCache(5);
        clearImageCache(2);
        clearImageCache(1);
        loadImageGroup(0);
        System.gc();
    }

    public static void requestExit() {
        exitRequested = true;
    }

    /**
     * Builds the sine table, advances question sets, stores the progress, and loads the main image
     * group.
     */
    public static void initAll() {
        buildSinTable();
        loadQuestionProgress();
        for (int i = 0; i < 6; i++) {
            nextQuestionSet(i, true);
        }
        saveQuestionProgress();
        loadImageGroup(0);
    }

    /**
     * Runs a due scheduled state, then applies any requested state. A state above 19, such as 666,
     * ends the game.
     */
    public static boolean updateGame() {
        actionLocked = false;
        if (exitRequested) {
            return false;
        }
        checkScheduledEvent();
        if (nextState != 0) {
            enterState(nextState);
        }
        frameReady = true;
        if (gameState > 19) {
            return false;
        }
        return true;
    }

    /**
     * Delays are in gameTime, so scheduled states wait while the game is paused.
     */
    public static void scheduleState(int delay, int state) {
        eventStart = gameTime;
        eventTime = eventStart + delay;
        pendingState = state;
    }

    public static void checkScheduledEvent() {
        // Fires on the first update after eventTime has passed.
        if (pendingState > -1 && eventTime < gameTime) {
            nextState = pendingState;
            pendingState = -1;
        }
    }

    /**
     * The first request before the next update wins; it also cancels any scheduled state.
     */
    public static void setNextState(int state) {
        if (stateLocked) {
            return;
        }
        stateLocked = true;
        nextState = state;
        pendingState = -1;
        stateChangeTime = gameTime;
    }

    /**
     * Entry actions for each game state. Most states then wait for a key or a scheduled state.
     */
    public static void enterState(int state) {
        nextState = 0;
        gameState = state;
        pendingState = -1;
        stateLocked = false;
        switch (gameState) {
        case 1:
            showMessage(texts[49], 0);
            highlightColor = 16777215;
            highlightKind = 0;
            return;
        case 2:
            showMessage(null, 0);
            saveGameState();
            saveQuestionProgress();
            setCameraTarget(0, 0);
            return;
        case 3:
            // Snaps to (44, 104) and then pans to 88 + 14 = 102 and 104 + 4 = 108; the second
            // target call replaces the first.
            setCameraPosition(44, 104);
            setCameraTarget(-44, -13);
            initSpinner();
            scheduleState(1500, 4);
            playSound(7, 128, 1);
            return;
        case 4:
            rollDie();
            showMessage(null, 1);
            scheduleState(1700, 5);
            playSound(8, 128, 1);
            return;
        case 5:
            selectedTarget = 0;
            pathLength = 0;
            recalcPath();
            moveCursorToCell();
            buildPath();
            return;
        case 6:
            initPieceMove();
            // The player's recorded cell becomes the chosen entry, which for a tail entry is its
            // linked cell 6 while the animation ends on cell 9.
            playerState[currentPlayer][1] = pathCells[selectedTarget][0];
            playerState[currentPlayer][2] = pathCells[selectedTarget][1];
            moveStartTime = gameTime;
            scheduleState(100 * stepCount, 7);
            return;
        case 7:
            setCameraTarget(boardCells[playerState[currentPlayer][1]][playerState[currentPlayer][2]][1],
                    boardCells[playerState[currentPlayer][1]][playerState[currentPlayer][2]][2]);
            // Landing on cell 9 rolls again; any other cell shows a question after (steps + 2) *
            // 250 ms.
            if (playerState[currentPlayer][2] == 9) {
                setNextState(3);
            } else {
                scheduleState((stepCount + 2) * 250, 8);
            }
            return;
        case 8:
            pickNextCard();
            setCameraTarget(0, 0);
            playSound(13, 128, 1);
            if (scoreMode) {
                scheduleState(6000, 9);
            }
            return;
        case 9:
        case 16:
            showCardChoices();
            if (scoreMode) {
                playSound(12, 128, 1);
            }
            moveStartTime = gameTime;
            resultText = texts[60];
            chosenKind = -1;
            if (scoreMode) {
                // In score mode, an unanswered list times out into state 10 with chosenKind still
                // -1.
                scheduleState(7000, 10);
            }
            return;
        case 10:
            answerScrollRows = 0;
            if (chosenKind == -1) {
                resultText = texts[60];
                playSound(14, 128, 1);
            } else if (isCardMatch()) {
                awardPoints();
                resultText = texts[61];
                playSound(9, 128, 1);
            } else {
                resultText = texts[62];
                playSound(14, 128, 1);
            }
            showMessage(resultText, 0);
            normalColor = 16777215;
            return;
        case 11:
            resolveAnswer();
            return;
        case 12:
            playSound(5, 128, 1);
            showMessage(texts[78], 0);
            return;
        case 13:
            showMessage(formatString(texts[70], new String[] {
                        "" + playerLives[currentPlayer], "5000"
                    }), 0);
            scheduleState(5000, 14);
            // Lives are set to 6 after the message is built, so state 14 shows 7 - 6 = 1.
            playerLives[currentPlayer] = 6;
            return;
        case 14:
            showFormattedMessage(texts[68], (7 - playerLives[currentPlayer]) + "\n\n" + texts[55] + ' '
                    + playerScore[currentPlayer], 0);
            return;
        case 15:
            pickNextCard();
            scheduleState(6000, 16);
            return;
        case 17:
            playSound(6, 128, 1);
            if (scoreMode) {
                if (playerSpecial[currentPlayer]) {
                    // 63 means all six category bits are set.
                    if ((playerState[currentPlayer][3] & 0x3f) != 63) {
                        int wedges = 0;
                        int bits = playerState[currentPlayer][3];
                        int i = 0;
                        while (i < 6) {
                            if ((bits & 1) == 1) {
                                wedges++;
                            }
                            i++;
                            bits >>= 1;
                        }
                        showMessage(formatString(texts[65], new String[] {
                                    "" + wedges, "" + playerScore[currentPlayer]
                                }), 0);
                    } else {
                        playerScore[currentPlayer] += 50000;
                        showFormattedMessage(texts[64], "" + playerScore[currentPlayer], 0);
                    }
                } else {
                    showFormattedMessage(texts[63], "" + playerScore[currentPlayer], 0);
                }
            } else {
                // Assumes at least one try has been counted.
                int percent = playerHits[currentPlayer] * 100 / playerTries[currentPlayer];
                if (playerCount == 1) {
                    showFormattedMessage(texts[66], "" + percent, 0);
                } else {
                    showFormattedMessage(playerNames[currentPlayer] + ' ' + texts[67], "" + percent, 0);
                }
            }
            playerDone[currentPlayer] = true;
            if (!scoreMode) {
                for (int i = 0; i < playerCount; i++) {
                    playerDone[i] = true;
                }
            }
            return;
        case 18:
            if (submitHighScore()) {
                showFormattedMessage(texts[69], playerNames[currentPlayer], 0);
            } else {
                resolveCard();
            }
            return;
        case 19:
            // With several players, lists a ranking of scores or hit percentages; with one, the
            // game ends at once (666).
            if (playerCount > 1) {
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < playerCount; i++) {
                    sb.append("\u0014" + (i + 1) + ". ");
                    sb.append(playerNames[i]);
                    if (scoreMode) {
                        sb.append(" " + playerScore[i]);
                    } else {
                        int percent;
                        if (playerTries[i] == 0) {
                            percent = 0;
                        } else {
                            percent = playerHits[i] * 100 / playerTries[i];
                        }
                        sb.append("\u0015 " + percent);
                    }
                }
                showMessage(sb.toString(), 0);
                highlightColor = 16777215;
                highlightKind = 0;
                return;
            }
            setNextState(666);
            return;
        default:
            return;
        }
    }

    /**
     * Marks currentCard won when the player is on cell 6, or always in score mode, unless it is
     * already won.
     */
    public static void addCardMark() {
        if ((playerState[currentPlayer][2] == 6 || scoreMode) && (playerState[currentPlayer][3] & 1 << currentCard) == 0) {
            cardAdded = true;
            playerState[currentPlayer][3] = playerState[currentPlayer][3] | 1 << currentCard;
        }
    }

    /**
     * Score mode pays 5000 minus up to 4000 for elapsed answer time, doubled for special players
     * or cell 6. An answer at 3500 ms on cell 6 earns (1000 + 4000 - 2000) * 2 = 6000.
     */
    public static void awardPoints() {
        if (scoreMode) {
            int points = 1000 + (4000 - (int) ((gameTime - moveStartTime) * 4000L / 7000L));
            if (playerSpecial[currentPlayer] || playerState[currentPlayer][2] == 6) {
                points <<= 1;
            }
            playerScore[currentPlayer] += points;
        }
        addCardMark();
    }

    /**
     * Score mode: a right answer keeps the turn, and with all six wedges makes the player special
     * with a lives bonus; a wrong one costs a life, ending at zero. Classic mode counts tries and
     * hits, and a right answer at cell 0 with all wedges wins.
     */
    public static void resolveAnswer() {
        if (scoreMode) {
            if (!playerSpecial[currentPlayer]) {
                if (isCardMatch()) {
                    if ((playerState[currentPlayer][3] & 0x3f) == 63) {
                        playerSpecial[currentPlayer] = true;
                        playerScore[currentPlayer] += playerLives[currentPlayer] * 5000;
                        resultText = playerLives[currentPlayer] + " x 5000";
                        setNextState(12);
                        currentCard = -1;
                        playerState[currentPlayer][3] = 0;
                        return;
                    }
                    setNextState(2);
                } else {
                    playerLives[currentPlayer]--;
                    if (playerLives[currentPlayer] < 1) {
                        setNextState(17);
                        return;
                    }
                    nextPlayer();
                }
            } else {
                playerLives[currentPlayer]--;
                if (playerLives[currentPlayer] < 1) {
                    setNextState(17);
                } else {
                    setNextState(14);
                }
            }
        } else {
            playerTries[currentPlayer]++;
            if (isCardMatch()) {
                playerHits[currentPlayer]++;
                if (playerState[currentPlayer][2] == 0 && (playerState[currentPlayer][3] & 0x3f) == 63) {
                    setNextState(17);
                    return;
                }
                setNextState(2);
            } else {
                nextPlayer();
            }
        }
    }

    /**
     * Classic games go straight to the ranking. Score mode passes to the next unfinished player,
     * or ranks when everyone is done.
     */
    public static void resolveCard() {
        if (!scoreMode) {
            setNextState(19);
            return;
        }
        for (int i = 0; i < playerCount; i++) {
            if (!playerDone[i]) {
                nextPlayer();
                return;
            }
        }
        setNextState(19);
    }

    /**
     * Cycles to the next player not done, counting a round on each wrap. At least one player must
     * be unfinished or the loop never ends.
     */
    public static void nextPlayer() {
        do {
            if (currentPlayer < playerCount - 1) {
                currentPlayer++;
            } else {
                currentPlayer = 0;
                roundNumber++;
            }
        } while (playerDone[currentPlayer]);
        rollDie();
        setNextState(2);
    }

    /**
     * A face from 1 to 6, stored as the number of steps.
     */
    public static void rollDie() {
        stepCount = 1 + randomInt() % 6;
    }

    /**
     * Reads fields in exactly the order saveGameState writes them and resets players for the
     * stored count first. Returns false when the record is missing or cannot be read.
     */
    public static boolean loadGameState() {
        byte[] data = loadRecord("TRC_S");
        if (data != null) {
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                playerCount = dis.readByte();
                resetPlayers();
                playerNames = new String[playerCount];
                for (int i = 0; i < playerCount; i++) {
                    playerNames[i] = dis.readUTF();
                    playerDone[i] = dis.readBoolean();
                    playerSpecial[i] = dis.readBoolean();
                    playerScore[i] = dis.readInt();
                    playerLives[i] = dis.readByte();
                    playerHits[i] = dis.readShort();
                    playerTries[i] = dis.readShort();
                    playerState[i][0] = dis.readByte();
                    playerState[i][1] = dis.readByte();
                    playerState[i][2] = dis.readByte();
                    playerState[i][3] = dis.readByte();
                }
                roundNumber = dis.readShort();
                scoreMode = dis.readBoolean();
                currentPlayer = dis.readByte();
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Byte fields limit lives, sides, cells and the wedge mask to -128..127, and shorts hold hits,
     * tries and the round. A successful save makes the resume item selectable.
     */
    public static void saveGameState() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeByte(playerCount);
            for (int i = 0; i < playerCount; i++) {
                dos.writeUTF(playerNames[i]);
                dos.writeBoolean(playerDone[i]);
                dos.writeBoolean(playerSpecial[i]);
                dos.writeInt(playerScore[i]);
                dos.writeByte(playerLives[i]);
                dos.writeShort(playerHits[i]);
                dos.writeShort(playerTries[i]);
                dos.writeByte(playerState[i][0]);
                dos.writeByte(playerState[i][1]);
                dos.writeByte(playerState[i][2]);
                dos.writeByte(playerState[i][3]);
            }
            dos.writeShort(roundNumber);
            dos.writeBoolean(scoreMode);
            dos.writeByte(currentPlayer);
            saveRecord("TRC_S", baos.toByteArray());
            itemData[1] = 0;
            savedGame = true;
        } catch (Exception e) {
        }
    }

    /**
     * Score mode uses slot 1 with the score; classic mode uses slot 0 with the hit percentage and
     * needs at least one try.
     */
    public static boolean submitHighScore() {
        if (scoreMode) {
            if (addHighScore(1, playerNames[currentPlayer], playerScore[currentPlayer], 0, 0, null) > -1) {
                return true;
            }
        } else {
            int percent = playerHits[currentPlayer] * 100 / playerTries[currentPlayer];
            if (addHighScore(0, playerNames[currentPlayer], percent, 0, 0, null) > -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Slot 0 defaults run 80, 72, ... 8; slot 1 runs 100000 down to 10000.
     */
    public static int getInitialScore(int slot, int rank) {
        if (slot == 0) {
            return (10 - rank) * 8;
        }
        if (slot == 1) {
            return (10 - rank) * 10000;
        }
        return 0;
    }

    public static int getInitialCount(int slot, int rank) {
        return 0;
    }

    public static String getPlayerName(int slot, int rank) {
        return "Max";
    }

    /**
     * Registers this canvas as the shared instance and creates the game thread without starting
     * it.
     */
    public GameCanvas(GameMidlet holder) {
        midlet = holder;
        instance = this;
        gameThread = new Thread(this);
    }
}
