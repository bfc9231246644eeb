/*
 * Tests text decoding against the source file, the PNG that encodePng builds, line wrapping and
 * placeholder filling. All four read the GameCanvas buffers or results directly, after one run to
 * the main menu loads the texts and images.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// Decoding the texts, the PNGs that encodePng builds, drawWrappedText and formatString.
public class TextRulesTest {

    @BeforeClass
    public static void start() {
        Phone.toMainMenu(false);
    }

    @Test
    public void aStringPast254CharsAndTheOneAfterItDecode() throws Exception {
        // Each line of the source file starts with its text number and a space, so substring(3) is
        // the expected text for numbers 25 and 27.
        for (String line : Files.readAllLines(Paths.get("src/pack/texts.txt"), StandardCharsets.UTF_8)) {
            if (line.startsWith("25 ")) {
                // Text 25 is longer than 254 characters; text 27 is checked too, because it
                // follows that long entry.
                assertTrue(GameCanvas.texts[25].length() > 254);
                assertEquals(line.substring(3), GameCanvas.texts[25]);
            }
            if (line.startsWith("27 ")) {
                assertEquals(line.substring(3), GameCanvas.texts[27]);
            }
        }
    }

    @Test
    public void encodePngMakesAPngTheHostDecodes() throws Exception {
        byte[] packed = {0, 3, 0, 2, 0, 0, 1, 2, 2, 1, 0};
        // The packed input is copied to end one byte before the end of pngBuf, and encodePng is
        // given that offset. The finished PNG is then read from index 0 for pngLength bytes.
        int off = GameCanvas.pngBuf.length - packed.length - 1;
        System.arraycopy(packed, 0, GameCanvas.pngBuf, off, packed.length);
        GameCanvas.encodePng(off);
        Image image = Image.createImage(GameCanvas.pngBuf, 0, GameCanvas.pngLength);
        int[] rgb = new int[6];
        image.getRGB(rgb, 0, 3, 0, 0, 3, 2);
        assertEquals("palette index 0 is transparent", 0, rgb[0] >>> 24);
        assertEquals(0xff000000, rgb[1]);
        assertEquals("white through RGB565", 0xfff8fcf8, rgb[2]);
        assertEquals(0xfff8fcf8, rgb[3]);
        assertEquals(0xff000000, rgb[4]);

        // a splash screen is stored in several deflate blocks
        Image splash = GameCanvas.images[73];
        rgb = new int[splash.getWidth() * splash.getHeight()];
        splash.getRGB(rgb, 0, splash.getWidth(), 0, 0, splash.getWidth(), splash.getHeight());
        // With one extra byte per row, the splash image's raw data is larger than 2 × 4087 bytes,
        // so decoding it must span more than one deflate block.
        assertTrue((splash.getWidth() + 1) * splash.getHeight() > 4087 * 2);
        for (int pixel : rgb) {
            // Every pixel must have the one colour, so any block decoded wrongly would show up as
            // a mismatch.
            assertEquals(0xff203060, pixel);
        }
    }

    @Test
    public void wrappedTextKeepsWordsColumnsAndAlignment() {
        String sentence = "A right answer lets you play again, and on a category's headquarters it wins that wedge.";
        GameCanvas.drawWrappedText(0, "\u0014Left\u0015Right\n" + sentence + "\n\u0016Centre\n\u0015Right", 144, 100);
        assertEquals("Left", GameCanvas.lines[0]);
        assertEquals("Right", GameCanvas.lineSecond[0]);
        // The Left/Right column line, the centred line and the right-aligned line each receive a
        // distinct lineFlags value, checked here and below.
        assertEquals(-65535, GameCanvas.lineFlags[0]);
        StringBuilder joined = new StringBuilder(GameCanvas.lines[1]);
        int line = 2;
        for (; !GameCanvas.lines[line].equals("Centre"); line++) {
            // Every wrapped line must be narrower than the 144-pixel width passed in.
            assertTrue(GameCanvas.lines[line], GameCanvas.stringWidth(0, GameCanvas.lines[line]) < 144);
            joined.append(' ').append(GameCanvas.lines[line]);
        }
        assertTrue(line > 2);
        // Rejoining the lines with single spaces must give back the sentence, so breaks fall only
        // at spaces and no word is cut or lost.
        assertEquals(sentence, joined.toString());
        assertEquals(17, GameCanvas.lineFlags[line]);
        assertEquals("Right", GameCanvas.lines[line + 1]);
        assertEquals(24, GameCanvas.lineFlags[line + 1]);
        // lineCount counts the column line, the wrapped lines, the centred line and the
        // right-aligned line.
        assertEquals(line + 2, GameCanvas.lineCount);
    }

    @Test
    public void formatStringFillsEachPlaceholder() {
        assertEquals("3 wedges\n\nScore: 12000", GameCanvas.formatString(GameCanvas.texts[65], new String[] {"3", "12000"}));
        // Text 61 has no placeholder, so the extra argument is ignored.
        assertEquals("Right!", GameCanvas.formatString(GameCanvas.texts[61], new String[] {"3"}));
    }
}
