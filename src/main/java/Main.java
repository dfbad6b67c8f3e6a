/*
 * MIDlet entry point and a set of static services for the game. It sets up the bitmap font and a
 * character-to-glyph table, which drawText and wrapText use to measure and draw strings. It also
 * keeps the high-score table and a level counter in record stores, and reads length-prefixed
 * binary entries and lines of text from resources. startLoad and run load a list of fonts on a
 * background thread while progress and loadFailed report state to the caller. The rest handles
 * MIDI playback through a single current player.
 */
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class Main
extends MIDlet
implements Runnable {
    public static Main instance;
    private static Random random;
    public static Canvas canvas;
    public static String[] scoreNames;
    public static int[] scoreValues;
    private static Object currentMusic;
    private static String[] loadNames;
    private static int[] loadFlags;
    public static int loadCount;
    public static int progress;
    public static boolean loadFailed;
    public static BitmapFont font;
    /**
     * Maps a character code to a glyph frame index in font. Characters not in the set map to 0,
     * the first glyph.
     */
    private static byte[] charCodes;
    /**
     * Pixel advance for a space, which drawText handles without a glyph.
     */
    public static int spaceWidth;
    public Thread loadThread;
    public static boolean paused;
    public boolean started = false;

    /**
     * Constructed by the platform. It publishes itself for static callers and loads the font
     * before startApp runs.
     */
    public Main() {
        instance = this;
        Main.init();
    }

    /**
     * Returns a value in [0, bound) for positive bound, and returns 0 for a bound of 0 to avoid
     * dividing by zero.
     */
    public static final int randomInt(int bound) {
        if (bound == 0) {
            return 0;
        }
        return Math.abs(random.nextInt()) % bound;
    }

    public static final void collectGarbage() {
        try {
            System.gc();
        }
        catch (Exception exception) {
            return;
        }
    }

    /**
     * MIDP calls startApp again after a pause, so the started flag keeps the canvas from being
     * recreated.
     */
    protected final void startApp() {
        if (!this.started) {
            this.started = true;
            canvas = new GameCanvas(1);
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    /**
     * Stores the level as a single byte offset from 65, so level 2 is saved as 67.
     */
    public static final void saveCounter(int level) {
        GameScreen.maxLevel = level;
        byte[] data = new byte[]{(byte)(65 + level)};
        Main.writeRecord("CNT", data);
    }

    /**
     * Only sets the flag. Nothing in this class clears it.
     */
    protected final void pauseApp() {
        paused = true;
    }

    /**
     * Clears the display before notifyDestroyed so the canvas is released.
     */
    protected final void destroyApp(boolean unconditional) {
        canvas = null;
        Display.getDisplay(this).setCurrent(canvas);
        this.notifyDestroyed();
    }

    public static final void exit() {
        instance.destroyApp(true);
    }

    /**
     * Fills in defaults and then overlays whatever the "PHI" record holds. Each entry uses 16
     * characters: an 8-character name field and an 8-character score field. A blank field keeps
     * its default, and an unparsable score keeps the default value for that entry.
     */
    public static final void loadScores() {
        scoreNames = new String[]{"FEAR", "FACTOR", "FEAR", "FACTOR", "FEAR", "FACTOR", "FEAR", "FACTOR", "FEAR", "FACTOR"};
        scoreValues = new int[]{10000, 8000, 6000, 4000, 2000, 1000, 800, 600, 400, 100};
        int offset = 0;
        // Each entry is stored as an 8-character name field followed by an 8-character score field
        String stored = new String(Main.readRecord("PHI"));
        for (int i = 0; i < scoreNames.length; ++i) {
            try {
                // A missing record reads as an empty string, so every default survives.
                if (offset < stored.length()) {
                    String name = stored.substring(offset, offset + 8).trim();
                    offset += 8;
                    String value = stored.substring(offset, offset + 8).trim();
                    offset += 8;
                    if (name.length() > 0) {
                        scoreNames[i] = name;
                    }
                    if (value.length() > 0) {
                        scoreValues[i] = Integer.parseInt(value);
                    }
                }
            }
            catch (NumberFormatException numberFormatException) {
            }
        }
    }

    /**
     * Inserts the new entry above the first score strictly lower, so it ranks below equal scores.
     * With the defaults, 700 lands at index 7: 600 and 400 move down and 100 drops off.
     */
    public static final void insertScore(String name, int score) {
        for (int i = 0; i < scoreNames.length; ++i) {
            if (scoreValues[i] >= score) continue;
            // Shift the remaining entries down, dropping the last one
            for (; i < scoreNames.length; ++i) {
                String shiftedName = scoreNames[i];
                int shiftedScore = scoreValues[i];
                scoreNames[i] = name;
                scoreValues[i] = score;
                name = shiftedName;
                score = shiftedScore;
            }
        }
    }

    /**
     * Pads each name and each score with spaces to the next multiple of 8 characters, matching the
     * 8-character fields loadScores reads.
     */
    public static final void saveScores() {
        String data = "";
        for (int i = 0; i < scoreNames.length; ++i) {
            data = data + scoreNames[i];
            while (data.length() % 8 > 0) {
                data = data + ' ';
            }
            data = data + scoreValues[i];
            while (data.length() % 8 > 0) {
                data = data + ' ';
            }
        }
        Main.writeRecord("PHI", data.getBytes());
    }

    /**
     * The last entry is the smallest, because insertScore keeps the table in descending order.
     */
    public static final int lowestScore() {
        return scoreValues[scoreValues.length - 1];
    }

    /**
     * Deleting the store first leaves exactly one record after the add. A delete failure, such as
     * a store that does not yet exist, is ignored.
     */
    public static final void writeRecord(String name, byte[] data) {
        try {
            RecordStore.deleteRecordStore(name);
        }
        catch (Exception exception) {
        }
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(name, true);
            recordStore.addRecord(data, 0, data.length);
            recordStore.closeRecordStore();
        }
        catch (Exception exception) {
            try {
                recordStore.closeRecordStore();
            }
            catch (Exception closing) {
            }
        }
    }

    /**
     * Returns the first enumerated record, or an empty array if the store is missing or empty, so
     * callers never receive null.
     */
    public static final byte[] readRecord(String name) {
        byte[] data = null;
        try {
            RecordStore recordStore = RecordStore.openRecordStore(name, false);
            RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
            if (recordEnumeration.hasNextElement()) {
                data = recordStore.getRecord(recordEnumeration.nextRecordId());
            }
            recordStore.closeRecordStore();
        }
        catch (Exception exception) {
        }
        if (data == null) {
            data = new byte[0];
        }
        return data;
    }

    /**
     * Returns entry index (0-based) from a resource of concatenated entries, each prefixed by a
     * big-endian 16-bit length. It returns null on any failure.
     */
    public static final byte[] loadBinary(String path, int index) {
        byte[] data;
        try {
            InputStream inputStream = Runtime.getRuntime().getClass().getResourceAsStream(path);
            // Entries are prefixed by a 16-bit big-endian length; skip the first `index` entries
            int length = (inputStream.read() & 0xFF) << 8 | inputStream.read() & 0xFF;
            for (; index > 0; --index) {
                inputStream.skip(length);
                length = (inputStream.read() & 0xFF) << 8 | inputStream.read() & 0xFF;
            }
            data = new byte[length];
            BitmapFont.readFully(inputStream, data);
            inputStream.close();
        }
        catch (Exception exception) {
            return null;
        }
        return data;
    }

    /**
     * Returns line number line (0-based) of the resource, split on '\n' and with '\r' dropped, or
     * the whole text if line is negative. Each byte becomes one char, with no charset decoding. A
     * line past the end gives "", and null is returned on error.
     */
    public static final String readTextResource(String path, int line) {
        String text;
        try {
            InputStream inputStream;
            text = "";
            if (path == null) {
                path = "/text.txt";
            }
            inputStream = Runtime.getRuntime().getClass().getResourceAsStream(path);
            // A negative line number returns the whole resource
            for (int read = inputStream.read(); read >= 0; read = inputStream.read()) {
                char c = (char)read;
                if (line < 0) {
                    text = text + c;
                    continue;
                }
                // The target line ends at its '\n'. Lines before it are counted down and their
                // characters discarded.
                if (c == '\n') {
                    --line;
                    if (line >= 0) continue;
                    break;
                } else if (line != 0 || c == '\r') continue;
                text = text + c;
            }
            inputStream.close();
            Main.collectGarbage();
        }
        catch (Exception exception) {
            return null;
        }
        return text;
    }

    /**
     * Glyph i of the font draws chars[i]. The copy from 65 to 97 makes lowercase letters draw with
     * the uppercase glyphs.
     */
    public static final void init() {
        charCodes = new byte[256];
        char[] chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ.<>%-, () 0123456789:!".toCharArray();
        font = BitmapFont.load("/font.bin", 0);
        for (int i = 0; i < chars.length; ++i) {
            Main.charCodes[chars[i]] = (byte)i;
        }
        System.arraycopy(charCodes, 65, charCodes, 97, 26);
    }

    /**
     * Returns the pixel width of text. With null graphics it only measures, which the centring
     * path and wrapText rely on. Each glyph advances x by its image width plus its x offset.
     */
    public static final int drawText(Graphics graphics, String text, int x, int y) {
        byte glyph;
        // An x of -1024 centres the text horizontally
        if (x == -1024) {
            x = (canvas.getWidth() - Main.drawText(null, text, 0, 0)) / 2;
        }
        int startX = x;
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            char c = chars[i];
            if (c == ' ') {
                x += spaceWidth;
                continue;
            }
            glyph = charCodes[c & 0xFF];
            if (graphics != null) {
                font.drawFrame(graphics, glyph, x, y);
            }
            x += font.frames[glyph].getWidth() + font.offsetX[glyph];
        }
        return x - startX;
    }

    /**
     * Splits text into lines no wider than maxWidth pixels, with '|' forcing a break. Each pass
     * skips leading spaces and takes at most 25 characters, cuts at a newline, then shortens to a
     * word boundary until the line fits. Empty text returns one empty line.
     */
    public static final String[] wrapText(String text, int maxWidth) {
        int position = 0;
        Vector vector = new Vector();
        int chunkLength = 25;
        String source = text.replace('|', '\n');
        while (true) {
            if (position < source.length() && source.charAt(position) == ' ') {
                ++position;
                continue;
            }
            String line = source.substring(position, Math.min(position + chunkLength, source.length()));
            int consumedBreak = 0;
            int newline = line.indexOf("\n");
            if (newline >= 0) {
                consumedBreak = 1;
                line = line.substring(0, newline);
            }
            // Shorten back to a word boundary until the line fits
            while (Main.drawText(null, line, 0, 0) > maxWidth) {
                // Once the line is shortened the newline is no longer reached, so it must not be
                // consumed. Shortening stops after a trailing space, or when no inner space is
                // left.
                do {
                    consumedBreak = 0;
                    line = line.substring(0, line.length() - 1);
                } while (line.indexOf(" ") > 0 && line.length() > 1 && !line.endsWith(" "));
            }
            // Advances past the line, and past the newline when one ended it, so the next pass
            // starts at the next line.
            position += line.length() + consumedBreak;
            vector.addElement(line.trim());
            if (position >= source.length()) {
                String[] lines = new String[vector.size()];
                for (int i = 0; i < lines.length; ++i) {
                    lines[i] = (String)vector.elementAt(i);
                }
                return lines;
            }
        }
    }

    /**
     * Hands the names and flags to run on a new thread. Callers poll progress (0–100) and
     * loadFailed.
     */
    public static final void startLoad(String[] names, int[] flags, int count) {
        loadNames = names;
        loadFlags = flags;
        loadCount = count;
        progress = 0;
        loadFailed = false;
        instance.loadThread = new Thread(instance);
        instance.loadThread.start();
    }

    /**
     * Only the loading thread performs loads, so run does nothing else if called from any other
     * thread.
     */
    public final void run() {
        try {
            Thread thread = Thread.currentThread();
            if (thread == this.loadThread) {
                for (int i = 0; i < loadCount; ++i) {
                    BitmapFont.load(loadNames[i], loadFlags[i]);
                    // Reported before reaching 100. With 4 fonts, progress reads 0, 25, 50 and 75,
                    // then becomes 100 below.
                    progress = i * 100 / loadCount;
                    Thread.yield();
                }
                loadNames = null;
                loadFlags = null;
            }
        }
        catch (Exception exception) {
            loadFailed = true;
        }
        // Set even after an exception, so a poller always sees completion and must check
        // loadFailed.
        progress = 100;
    }

    public static final String[] buildScoreLabels(boolean flag) {
        String[] labels = new String[33];
        labels[0] = "";
        labels[1] = Main.readTextResource(null, 1);
        labels[2] = "-";
        for (int i = 0; i < 10; ++i) {
            labels[i * 3 + 3] = (i + 1) + ". " + scoreNames[i];
            labels[i * 3 + 4] = "" + scoreValues[i];
            labels[i * 3 + 5] = "";
        }
        return labels;
    }

    /**
     * Returns a realized, prefetched MIDI player for name + ".mid", or null when sound is off or
     * creation fails. Realize and prefetch errors are only printed, and the player is still
     * returned.
     */
    public static final Object createMidi(String name) {
        if (Menu.soundOn) {
            try {
                Player player = Manager.createPlayer(canvas.getClass().getResourceAsStream(name + ".mid"), "audio/midi");
                try {
                    player.realize();
                }
                catch (Exception exception) {
                    System.out.println("ERROR: realize (" + name + ")");
                }
                try {
                    player.prefetch();
                }
                catch (Exception exception) {
                    System.out.println("ERROR: prefetch (" + name + ")");
                }
                return player;
            }
            catch (Exception exception) {
                return null;
            }
        }
        return null;
    }

    /**
     * Stops whatever is stored as the current music, not the argument, and clears it.
     */
    public static final void stopPlayer(Object player) {
        if (currentMusic != null) {
            try {
                ((Player)currentMusic).stop();
            }
            catch (Exception exception) {
            }
        }
        currentMusic = null;
    }

    /**
     * Makes player the single current music, rewinds it and starts it with the given loop count.
     * Every failure is ignored.
     */
    public static final void playMusic(Object player, int loopCount) {
        if (Menu.soundOn) {
            try {
                // MMAPI rejects setLoopCount on a started player, so the previous music is stopped
                // first. This matters when the same player is replayed.
                Main.stopPlayer(player);
                currentMusic = player;
                ((Player)player).setLoopCount(loopCount);
                try {
                    ((Player)player).prefetch();
                }
                catch (Exception exception) {
                }
                try {
                    ((Player)player).setMediaTime(0L);
                }
                catch (Exception exception) {
                }
                ((Player)player).start();
            }
            catch (Exception exception) {
            }
        }
    }

    public static final void stopMusic(Object player) {
        Main.stopPlayer(player);
    }

    static {
        // Sound starts off with no current player, and spaces advance 8 pixels.
        random = new Random();
        currentMusic = null;
        spaceWidth = 8;
        paused = false;
    }
}
