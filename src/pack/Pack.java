// Packs the resource files that GameCanvas reads (i, l0, p, g0..g5, s) from texts.txt and art.txt;
// run by the build: java Pack.java <folder of texts.txt and art.txt> <output folder>
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the game's packed data files from two plain-text sources in a single run of main, which
 * sets the output folder before the first write call, since write resolves every name against it.
 * Texts are read into one array that spans 39 groups, and the placeholder question sets then
 * overwrite their groups. The whole array is coded as l0 while a character map grows alongside it.
 * The palette, image and sound lines of art.txt become p, g0 upward and s, and each stage leaves
 * lookup tables of counts, first indexes, offsets and lengths. Those tables, with the character
 * map and the group starts, are written to i last, in a fixed order.
 */
public class Pack {

    // text group of each question set: six categories, six sets each (as GameCanvas.questionSets)
    static final int[][] SET_GROUPS = {
        {28, 25, 24, 23, 22, 21}, {37, 35, 34, 32, 30, 27}, {7, 6, 5, 4, 3, 2},
        {17, 15, 13, 11, 10, 9}, {38, 36, 33, 31, 29, 26}, {20, 19, 18, 16, 14, 12}
    };
    /**
     * Count of text groups; groupStart(39) = 1521 gives both the size of the text array and the
     * end of the last group.
     */
    static final int TEXT_GROUPS = 39;

    /**
     * Output folder, set once at the start of main and used by every call to write.
     */
    static Path out;

    // first text index of a text group: groups 0 and 1 split [0, 79), group 8 is [319, 321), the others hold 40
    static int groupStart(int group) {
        // Worked values: group 1 starts at 30, so it holds 49 texts, 30 to 78. Group 2 starts at
        // 79, group 8 at 79 + 40 * 6 = 319, group 9 at 321, and group 39, one past the last, at
        // 321 + 40 * 30 = 1521.
        if (group < 2) {
            return group * 30;
        }
        if (group <= 8) {
            return 79 + 40 * (group - 2);
        }
        return 321 + 40 * (group - 9);
    }

    public static void main(String[] args) throws IOException {
        Path src = Paths.get(args[0]);
        out = Paths.get(args[1]);
        Files.createDirectories(out);

        // Every index up to 1520 gets a slot, and the fill means any index that texts.txt leaves
        // out is still written to l0 as a zero-length string.
        String[] texts = new String[groupStart(TEXT_GROUPS)];
        Arrays.fill(texts, "");
        for (String line : Files.readAllLines(src.resolve("texts.txt"), StandardCharsets.UTF_8)) {
            // Every other line must be a decimal index, one space, then the escaped text; a later
            // line for the same index replaces an earlier one.
            if (!line.isEmpty() && !line.startsWith("#")) {
                int space = line.indexOf(' ');
                texts[Integer.parseInt(line.substring(0, space))] = unescape(line.substring(space + 1));
            }
        }
        // Runs after texts.txt is read, because each question is built from the text at 72 +
        // category, and it replaces whatever texts.txt held in the 36 question groups. Each group
        // takes ten questions of four texts: the question, the right answer, then two wrong ones.
        // Set 6 of category 2 is group 2, starting at 79, so its question 3 (q = 2) fills 87 to
        // 90.
        for (int category = 0; category < 6; category++) {
            for (int set = 0; set < 6; set++) {
                int first = groupStart(SET_GROUPS[category][set]);
                for (int q = 0; q < 10; q++) {
                    texts[first + 4 * q] = texts[72 + category] + ", set " + (set + 1) + ", question " + (q + 1)
                            + ": which answer is right?";
                    texts[first + 4 * q + 1] = "Right answer";
                    texts[first + 4 * q + 2] = "Wrong answer";
                    texts[first + 4 * q + 3] = "Another wrong answer";
                }
            }
        }

        // l0: every text group, one after the other; each string a length, then a char map index a char
        Map<Character, Integer> charMap = new LinkedHashMap<>();
        // The character map hands out codes in order of first use, so the first distinct character
        // met in group 0 gets code 0; each character of a text is then stored as its code byte.
        ByteArrayOutputStream textBytes = new ByteArrayOutputStream();
        DataOutputStream l0 = new DataOutputStream(textBytes);
        int[] groupOffsets = new int[TEXT_GROUPS];
        // One entry more than there are groups, so the end of group 38 (1521) is stored too.
        short[] groupStarts = new short[TEXT_GROUPS + 1];
        for (int group = 0; group <= TEXT_GROUPS; group++) {
            groupStarts[group] = (short) groupStart(group);
        }
        for (int group = 0; group < TEXT_GROUPS; group++) {
            // Byte offset in l0 of the group's first length byte.
            groupOffsets[group] = l0.size();
            for (int i = groupStart(group); i < groupStart(group + 1); i++) {
                String text = texts[i];
                // Lengths up to 254 take one byte; 255 marks a two-byte length that follows, so a
                // 300-character text is written as 255, 0x01, 0x2C.
                if (text.length() < 255) {
                    l0.writeByte(text.length());
                } else {
                    l0.writeByte(255);
                    l0.writeShort(text.length());
                }
                for (char ch : text.toCharArray()) {
                    charMap.putIfAbsent(ch, charMap.size());
                    l0.writeByte(charMap.get(ch));
                }
            }
        }
        write("l0", textBytes.toByteArray());
        // chars[code] is the char value that a code stands for, the map turned the other way
        // round.
        short[] chars = new short[charMap.size()];
        for (Map.Entry<Character, Integer> entry : charMap.entrySet()) {
            chars[entry.getValue()] = (short) entry.getKey().charValue();
        }

        // art.txt: the palette, the transform table, the placeholder images and sounds
        List<Integer> palette = new ArrayList<>();
        // Stays null unless art.txt has a transforms line, and the table loop that writes i needs
        // it set.
        short[] transforms = null;
        List<int[]> imageLines = new ArrayList<>();
        List<int[]> soundLines = new ArrayList<>();
        for (String line : Files.readAllLines(src.resolve("art.txt"), StandardCharsets.UTF_8)) {
            // Lines are trimmed and split on runs of whitespace; a blank line gives one empty word
            // and, like any line with another first word, matches no keyword.
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("palette")) {
                for (int i = 1; i < words.length; i++) {
                    // Palette colours are hexadecimal 24-bit RGB; all other numbers in art.txt are
                    // decimal.
                    palette.add(Integer.parseInt(words[i], 16));
                }
            } else if (words[0].equals("transforms")) {
                // A second transforms line replaces the first.
                transforms = new short[words.length - 1];
                for (int i = 1; i < words.length; i++) {
                    transforms[i - 1] = Short.parseShort(words[i]);
                }
            } else if (words[0].equals("image") || words[0].equals("sound")) {
                int[] numbers = new int[words.length - 1];
                for (int i = 1; i < words.length; i++) {
                    numbers[i - 1] = Integer.parseInt(words[i]);
                }
                (words[0].equals("image") ? imageLines : soundLines).add(numbers);
            }
        }

        // p: one palette of RGB565 entries; entry 0, the transparent one, is not stored
        ByteArrayOutputStream paletteBytes = new ByteArrayOutputStream();
        DataOutputStream p = new DataOutputStream(paletteBytes);
        // The palette count, then the entry count, which adds one for the unstored entry 0, so
        // three listed colours give 4.
        p.writeByte(1);
        p.writeByte(palette.size() + 1);
        for (int rgb : palette) {
            // Keeps the top 5, 6 and 5 bits of red, green and blue: 0xFF8040 gives 31, 32 and 8,
            // packed as 0xFC08.
            p.writeShort((rgb >> 19 & 31) << 11 | (rgb >> 10 & 63) << 5 | (rgb >> 3 & 31));
        }
        write("p", paletteBytes.toByteArray());

        // g<N>: image lines "image group first last width height colours...", a plain rectangle an image,
        // colours taken in turn from the list
        int groups = imageLines.get(imageLines.size() - 1)[0] + 1;
        short[] imageCounts = new short[groups];
        short[] imageFirsts = new short[groups];
        int[] imageSizes = new int[imageLines.get(imageLines.size() - 1)[2] + 1];
        DataOutputStream[] imageFiles = new DataOutputStream[groups];
        ByteArrayOutputStream[] imageBytes = new ByteArrayOutputStream[groups];
        for (int[] image : imageLines) {
            int group = image[0];
            // A group's first line opens its stream and sets its first index; later lines for the
            // same group append after it, and only that first index is recorded.
            if (imageFiles[group] == null) {
                imageBytes[group] = new ByteArrayOutputStream();
                imageFiles[group] = new DataOutputStream(imageBytes[group]);
                imageFirsts[group] = (short) image[1];
            }
            // Each index from first to last becomes one image of the same size.
            for (int index = image[1]; index <= image[2]; index++) {
                int w = image[3];
                int h = image[4];
                DataOutputStream g = imageFiles[group];
                g.writeShort(w);
                g.writeShort(h);
                // Each image is a 5-byte header (short width, short height, a zero byte), then one
                // palette index per pixel; an 8 by 8 image takes 5 + 64 = 69 bytes, the size
                // recorded below.
                g.writeByte(0);
                byte[] pixels = new byte[w * h];
                // Colours cycle over the line's list: "image 0 3 6 8 8 1 2" fills images 3, 4, 5
                // and 6 with colours 1, 2, 1 and 2.
                Arrays.fill(pixels, (byte) image[5 + (index - image[1]) % (image.length - 5)]);
                g.write(pixels);
                imageSizes[index] = 5 + w * h;
                imageCounts[group]++;
            }
        }
        for (int group = 0; group < groups; group++) {
            write("g" + group, imageBytes[group].toByteArray());
        }

        // s: sound lines "sound group first last type"; type 3 is a short silent WAV, type 0 no sound
        int sounds = soundLines.get(soundLines.size() - 1)[2] + 1;
        int soundGroups = soundLines.get(soundLines.size() - 1)[0] + 1;
        byte[] soundTypes = new byte[sounds];
        short[] soundCounts = new short[soundGroups];
        short[] soundFirsts = new short[soundGroups];
        short[] soundSlots = new short[sounds];
        int[] soundOffsets = new int[sounds];
        int[] soundLengths = new int[sounds];
        // -1 marks a group with no sound yet, so the first index met in each group is kept; a
        // group with no lines stays at -1.
        Arrays.fill(soundFirsts, (short) -1);
        ByteArrayOutputStream soundBytes = new ByteArrayOutputStream();
        int players = 0;
        int tones = 0;
        for (int[] sound : soundLines) {
            int group = sound[0];
            for (int index = sound[1]; index <= sound[2]; index++) {
                if (soundFirsts[group] == -1) {
                    soundFirsts[group] = (short) index;
                }
                soundCounts[group]++;
                soundTypes[index] = (byte) sound[3];
                // Type 2 and the other non-zero types are numbered separately, so types 3, 2, 3
                // get slots 0, 0, 1; type 0 gets slot 0.
                soundSlots[index] = (short) (sound[3] == 0 ? 0 : sound[3] == 2 ? tones++ : players++);
                // Only type 3 stores data; every other type records a zero length at the current
                // offset.
                byte[] data = sound[3] == 3 ? silentWav() : new byte[0];
                soundOffsets[index] = soundBytes.size();
                soundLengths[index] = data.length;
                soundBytes.write(data);
            }
        }
        write("s", soundBytes.toByteArray());

        // i: the tables that loadIndex reads
        ByteArrayOutputStream indexBytes = new ByteArrayOutputStream();
        DataOutputStream i = new DataOutputStream(indexBytes);
        // A count of 39 followed by 39 zero bytes leads the file.
        writeBytes(i, new byte[TEXT_GROUPS]);
        writeBytes(i, soundTypes);
        // Eight short tables, then four int tables, each behind its own short count, in the order
        // the reader expects; moving one table shifts everything after it.
        for (short[] table : new short[][] {groupStarts, chars, imageCounts, imageFirsts, transforms, soundCounts,
                soundFirsts, soundSlots}) {
            i.writeShort(table.length);
            for (short value : table) {
                i.writeShort(value);
            }
        }
        for (int[] table : new int[][] {groupOffsets, imageSizes, soundOffsets, soundLengths}) {
            i.writeShort(table.length);
            for (int value : table) {
                i.writeInt(value);
            }
        }
        write("i", indexBytes.toByteArray());
    }

    /**
     * A short length prefix, then the raw bytes, the same framing the tables use.
     */
    static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException {
        out.writeShort(bytes.length);
        out.write(bytes);
    }

    // 0.1 s of silence: 8 kHz, 8-bit mono PCM
    static byte[] silentWav() throws IOException {
        // DataOutputStream writes big-endian, so every WAV number goes through reverseBytes to
        // come out little-endian, as RIFF requires.
        int n = 800;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream wav = new DataOutputStream(bytes);
        wav.writeBytes("RIFF");
        // The RIFF size counts everything after this field: 4 bytes of WAVE, 24 of the fmt chunk
        // and 8 of the data header make 36, plus 800 samples gives 836, for a file of 844 bytes.
        wav.writeInt(Integer.reverseBytes(36 + n));
        wav.writeBytes("WAVEfmt ");
        wav.writeInt(Integer.reverseBytes(16));
        // Format 1 (PCM), one channel, 8000 samples a second, 8000 bytes a second, block align 1
        // and 8 bits per sample.
        wav.writeShort(Short.reverseBytes((short) 1));
        wav.writeShort(Short.reverseBytes((short) 1));
        wav.writeInt(Integer.reverseBytes(8000));
        wav.writeInt(Integer.reverseBytes(8000));
        wav.writeShort(Short.reverseBytes((short) 1));
        wav.writeShort(Short.reverseBytes((short) 8));
        wav.writeBytes("data");
        wav.writeInt(Integer.reverseBytes(n));
        byte[] silence = new byte[n];
        // 8-bit PCM is unsigned, so 0x80 is the midpoint and plays as silence.
        Arrays.fill(silence, (byte) 0x80);
        wav.write(silence);
        return bytes.toByteArray();
    }

    // \n and \\uXXXX as in Java source
    static String unescape(String text) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // Other backslash pairs are copied as they stand; a backslash as the last character
            // makes charAt throw.
            if (ch == '\\' && text.charAt(i + 1) == 'n') {
                sb.append('\n');
                i++;
            } else if (ch == '\\' && text.charAt(i + 1) == 'u') {
                sb.append((char) Integer.parseInt(text.substring(i + 2, i + 6), 16));
                i += 5;
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    static void write(String name, byte[] bytes) throws IOException {
        // Relies on main having set out; the file is created or overwritten.
        Files.write(out.resolve(name), bytes);
    }
}
