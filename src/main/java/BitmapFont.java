/*
 * Builds images from a custom binary glyph file by wrapping each frame's raw pixel rows in a PNG,
 * which the platform can decode. load keeps a process-wide cache keyed by resource path and flags.
 * On a cache miss it runs the constructor, which reads the header and settles the palette. The
 * palette can come from the file, be recoloured from the key tables, or be replaced by an entry of
 * /bytes.bin. buildImage then runs once per frame and wraps the palette chunk, the pixel rows and
 * the checksums stored in the stream into a complete PNG.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    /**
     * Number of frames read from the stream. offsetX, offsetY, advances and frames are all sized
     * to it and indexed by frame number.
     */
    public byte frameCount;
    /**
     * Per-frame draw offset inside the imageWidth by imageHeight cell. It is mirrored when the
     * matching flip is applied, so drawFrame needs no flip logic.
     */
    public byte[] offsetX;
    public byte[] offsetY;
    public Image[] frames;
    /**
     * Per-frame 16-bit value stored little-endian in the stream. It stays 0 for frames with zero
     * width or height.
     */
    public short[] advances;
    public int imageWidth;
    public int imageHeight;
    /**
     * Complete palette chunk (length, type, colours, CRC) that is copied verbatim into every frame
     * image. The constructor sets it before its first buildImage call.
     */
    private byte[] paletteChunk;
    // RGB triples: colours of keyA are replaced by the matching colours of keyB, keyC or keyD
    public static final byte[] keyA;
    public static final byte[] keyB;
    public static final byte[] keyC;
    public static final byte[] keyD;
    /**
     * cacheNames, cache and cacheFlags are parallel arrays that share one index. An entry matches
     * only when both the normalised path and the exact flags agree.
     */
    public static String[] cacheNames;
    public static BitmapFont[] cache;
    public static int[] cacheFlags;
    /**
     * Static, and overwritten from each file's header byte by the constructor. buildImage reads
     * them, so they describe whichever file is being parsed at the moment.
     */
    public static boolean flipX;
    public static boolean flipY;

    /**
     * Returns the cached font for the path and flags, or builds and caches a new one. Paths are
     * compared after upper-casing and trimming, so "/font.bin" and " /FONT.BIN" share an entry.
     * The same path with different flags gets its own entry.
     */
    public static final BitmapFont load(String path, int flags) {
        for (int i = 0; i < cacheNames.length; ++i) {
            if (path.toUpperCase().trim().compareTo(cacheNames[i]) != 0 || flags != cacheFlags[i]) continue;
            return cache[i];
        }
        // The cache grows by exactly one slot per miss, by copying into arrays one larger and
        // swapping them in.
        int count = cacheNames.length;
        String[] names = new String[count + 1];
        BitmapFont[] fonts = new BitmapFont[count + 1];
        int[] allFlags = new int[count + 1];
        try {
            System.arraycopy(cacheNames, 0, names, 0, count);
            System.arraycopy(cache, 0, fonts, 0, count);
            System.arraycopy(cacheFlags, 0, allFlags, 0, count);
        }
        catch (Exception exception) {
        }
        cacheNames = names;
        cache = fonts;
        cacheFlags = allFlags;
        cacheNames[count] = path.toUpperCase().trim();
        cache[count] = new BitmapFont(path, flags, null);
        cacheFlags[count] = flags;
        Main.collectGarbage();
        return cache[count];
    }

    /**
     * Returns only the colour bytes of the palette stored in the file: 4 header bytes, a colour
     * count n, then an 8-byte chunk prefix and 3n colour bytes. It returns null if the resource
     * cannot be read.
     */
    public static final byte[] readPalette(String path) {
        byte[] palette = null;
        try {
            InputStream inputStream = Runtime.getRuntime().getClass().getResourceAsStream(path);
            inputStream.skip(4L);
            // Colour count times 3 bytes, e.g. 16 colours gives a 48-byte palette.
            int length = inputStream.read() * 3;
            inputStream.skip(8L);
            palette = new byte[length];
            BitmapFont.readFully(inputStream, palette);
            inputStream.close();
        }
        catch (Exception exception) {
        }
        return palette;
    }

    /**
     * A non-null palette argument replaces the file's palette. flags bits 1 and 2 apply the file's
     * X/Y flips, and bit 4 drops transparency. Bits 0x08–0x20 recolour the palette, and bits
     * 0x40–0x200 load one from /bytes.bin. Any read error is swallowed and leaves the remaining
     * fields unset.
     */
    public BitmapFont(String path, int flags, byte[] palette) {
        try {
            InputStream inputStream = Runtime.getRuntime().getClass().getResourceAsStream(path);
            byte[] header = new byte[4];
            BitmapFont.readFully(inputStream, header);
            if (header[0] != 74 && header[1] != 73 && header[2] != 80) {
                throw new Exception();
            }
            // Header bit 0 means flipped X variants exist, bit 1 flipped Y, and bit 2 that the
            // file carries no palette chunk.
            flipX = (header[3] & 1) == 1;
            flipY = (header[3] & 2) == 2;
            boolean paletteOmitted = (header[3] & 4) == 4;
            // Recolouring reads the file's palette and replaces each colour equal to an entry of
            // keyA with the entry at the same position in the target table. The target is keyB by
            // default, keyC if bit 0x10 is set, and keyD if bit 0x20 is set, and keyD wins over
            // keyC.
            if ((flags & 0x38) > 0) {
                palette = BitmapFont.readPalette(path);
                byte[] from = keyA;
                byte[] to = keyB;
                if ((flags & 0x10) > 0) {
                    to = keyC;
                }
                if ((flags & 0x20) > 0) {
                    to = keyD;
                }
                for (int i = 0; i < from.length; i += 3) {
                    for (int j = 0; j < palette.length; j += 3) {
                        if (palette[j] == from[i] && palette[j + 1] == from[i + 1] && palette[j + 2] == from[i + 2]) {
                            palette[j] = to[i];
                            palette[j + 1] = to[i + 1];
                            palette[j + 2] = to[i + 2];
                        }
                    }
                }
            }
            // Checked in order, so when several bits are set the last one (0x200, entry 0) wins.
            // loadBinary returns null on failure, and then the file's own palette is used.
            if ((flags & 0x40) > 0) {
                palette = Main.loadBinary("/bytes.bin", 3);
            }
            if ((flags & 0x80) > 0) {
                palette = Main.loadBinary("/bytes.bin", 1);
            }
            if ((flags & 0x100) > 0) {
                palette = Main.loadBinary("/bytes.bin", 2);
            }
            if ((flags & 0x200) > 0) {
                palette = Main.loadBinary("/bytes.bin", 0);
            }
            if (palette == null) {
                if (!paletteOmitted) {
                    // Reads the stored chunk whole: with n = 16 colours that is 8 + 48 + 4 = 60
                    // bytes.
                    this.paletteChunk = new byte[8 + 3 * inputStream.read() + 4];
                    BitmapFont.readFully(inputStream, this.paletteChunk);
                }
            } else {
                // Build a PNG PLTE chunk around the replacement palette
                this.paletteChunk = new byte[8 + palette.length + 4];
                this.writeInt(this.paletteChunk, 0, palette.length);
                this.paletteChunk[4] = 80;
                this.paletteChunk[5] = 76;
                this.paletteChunk[6] = 84;
                this.paletteChunk[7] = 69;
                System.arraycopy(palette, 0, this.paletteChunk, 8, palette.length);
                this.writeInt(this.paletteChunk, 8 + palette.length, BitmapFont.crc(this.paletteChunk, 4, 8 + palette.length));
                if (!paletteOmitted) {
                    // Skips the file's palette chunk so the stream is positioned at the image
                    // dimensions, just as in the other branch.
                    inputStream.skip(8 + 3 * inputStream.read() + 4);
                }
            }
            // Cell size, used only to mirror frame offsets when flipping.
            this.imageWidth = inputStream.read();
            this.imageHeight = inputStream.read();
            this.frameCount = (byte)inputStream.read();
            this.offsetX = new byte[this.frameCount];
            this.offsetY = new byte[this.frameCount];
            this.advances = new short[this.frameCount];
            this.frames = new Image[this.frameCount];
            for (int i = 0; i < this.frameCount; ++i) {
                this.offsetX[i] = (byte)inputStream.read();
                this.offsetY[i] = (byte)inputStream.read();
                int width = inputStream.read();
                int height = inputStream.read();
                // Frames with zero width or height carry no advance or pixel data, so their image
                // stays null and drawFrame skips them.
                if (width > 0 && height > 0) {
                    this.advances[i] = (short)(inputStream.read() & 0xFF);
                    this.advances[i] = (short)(this.advances[i] + ((inputStream.read() & 0xFF) << 8));
                    this.frames[i] = this.buildImage(inputStream, width, height, palette, flags);
                    if (flipX && (flags & 1) != 0) {
                        // Mirrors the frame inside the cell: imageWidth 16, offsetX 2, width 5
                        // gives a new offsetX of 16 − 2 − 5 = 9.
                        this.offsetX[i] = (byte)(this.imageWidth - this.offsetX[i] - width);
                    }
                    if (flipY && (flags & 2) != 0) {
                        this.offsetY[i] = (byte)(this.imageHeight - this.offsetY[i] - height);
                    }
                }
            }
            inputStream.close();
        }
        catch (Exception exception) {
        }
        Main.collectGarbage();
    }

    /**
     * Big-endian, as PNG length, size and CRC fields require.
     */
    private void writeInt(byte[] buffer, int offset, int value) {
        buffer[offset++] = (byte)(value >> 24);
        buffer[offset++] = (byte)(value >> 16);
        buffer[offset++] = (byte)(value >> 8);
        buffer[offset] = (byte)value;
    }

    /**
     * CRC-32 over buffer[start, end) using the reflected polynomial PNG uses. The 256-entry table
     * is rebuilt on every call. Callers pass the range from the chunk type to the end of the data,
     * which excludes the length field.
     */
    public static final int crc(byte[] buffer, int start, int end) {
        long[] table = new long[256];
        for (int i = 0; i < 256; ++i) {
            long value = i;
            for (int j = 7; j >= 0; --j) {
                value = (value & 1L) == 0L ? value >> 1 : 0xEDB88320L ^ value >> 1;
            }
            table[i] = value;
        }
        long checksum = 0xFFFFFFFFL;
        for (int i = start; i < end; ++i) {
            checksum = table[(int)((checksum ^ buffer[i]) & 0xFFL)] ^ checksum >> 8;
        }
        return (int)(checksum ^ 0xFFFFFFFFL);
    }

    /**
     * Returns a PNG for one frame, or null on failure. The stream must be positioned at the
     * frame's pixel rows: height rows of width + 1 bytes, each starting with a filter byte. The
     * flip variant's checksum pairs follow. paletteChunk must already be set.
     */
    public final Image buildImage(InputStream inputStream, int width, int height, byte[] palette, int flags) {
        Image image = null;
        try {
            // Signature, a 25-byte header chunk, palette, IDAT length and type, 7 bytes of zlib
            // and block headers, rows, Adler-32, CRC, and a 12-byte end chunk. For width 5 and
            // height 3 the rows take 18 bytes, and 13 more are added for the tRNS chunk.
            int size = 8 + 25 + this.paletteChunk.length + 4 + 4 + 7 + height * (width + 1) + 4 + 4 + 4 + 4 + 4;
            if ((flags & 4) == 0) {
                size += 13;
            }
            byte[] png = new byte[size];
            int pos = 0;
            png[pos++] = -119;
            png[pos++] = 80;
            png[pos++] = 78;
            png[pos++] = 71;
            png[pos++] = 13;
            png[pos++] = 10;
            png[pos++] = 26;
            png[pos++] = 10;
            this.writeInt(png, pos, 13);
            pos += 4;
            int headerStart = pos;
            png[pos++] = 73;
            png[pos++] = 72;
            png[pos++] = 68;
            png[pos++] = 82;
            this.writeInt(png, pos, width);
            pos += 4;
            this.writeInt(png, pos, height);
            pos += 4;
            // Bit depth 8 and colour type 3 (indexed), with default compression, filter and no
            // interlace.
            png[pos++] = 8;
            png[pos++] = 3;
            png[pos++] = 0;
            png[pos++] = 0;
            png[pos++] = 0;
            this.writeInt(png, pos, BitmapFont.crc(png, headerStart, pos));
            pos += 4;
            System.arraycopy(this.paletteChunk, 0, png, pos, this.paletteChunk.length);
            pos += this.paletteChunk.length;
            if ((flags & 4) == 0) {
                // tRNS chunk making palette index 0 transparent, with its precomputed CRC
                this.writeInt(png, pos, 1);
                pos += 4;
                png[pos++] = 116;
                png[pos++] = 82;
                png[pos++] = 78;
                png[pos++] = 83;
                png[pos++] = 0;
                this.writeInt(png, pos, 1088870502);
                pos += 4;
            }
            this.writeInt(png, pos, 7 + height * (width + 1) + 4);
            pos += 4;
            png[pos++] = 73;
            png[pos++] = 68;
            png[pos++] = 65;
            png[pos++] = 84;
            // zlib header followed by a single stored (uncompressed) deflate block
            png[pos++] = 120;
            png[pos++] = -38;
            png[pos++] = 1;
            // A stored deflate block holds at most 65535 bytes. Width and height each come from a
            // single read(), so at most 256 × 255 = 65280 bytes fit. NLEN is the ones' complement
            // of LEN.
            int dataLength = (width + 1) * height;
            png[pos++] = (byte)(dataLength & 0xFF);
            png[pos++] = (byte)(dataLength >> 8 & 0xFF);
            int inverted = 65535 - dataLength;
            png[pos++] = (byte)(inverted & 0xFF);
            png[pos++] = (byte)(inverted >> 8 & 0xFF);
            BitmapFont.readFullyAt(inputStream, png, pos, (width + 1) * height);
            int skip = 0;
            // Reverses the pixels of each row after its filter byte. Width 5 swaps 2 pairs per row
            // and leaves the middle pixel in place.
            if (flipX && (flags & 1) != 0) {
                int rowStart = pos + 1;
                int halfWidth = width / 2 - 1;
                for (int row = height - 1; row >= 0; --row) {
                    int left = rowStart;
                    int right = rowStart + width - 1;
                    for (int k = halfWidth; k >= 0; --k) {
                        byte swap = png[left];
                        png[left++] = png[right];
                        png[right--] = swap;
                    }
                    rowStart += width + 1;
                }
                skip += 8;
            }
            // Swaps whole rows from the outside inward. The filter bytes stay where they are, and
            // with an odd height the middle row is untouched.
            if (flipY && (flags & 2) != 0) {
                int top = pos + 1;
                int bottom = pos + 1 + (height - 1) * (width + 1);
                for (int row = height / 2 - 1; row >= 0; --row) {
                    int upper = top;
                    int lower = bottom;
                    for (int k = width - 1; k >= 0; --k) {
                        byte swap = png[upper];
                        png[upper++] = png[lower];
                        png[lower++] = swap;
                    }
                    top += width + 1;
                    bottom -= width + 1;
                }
                // skip ends up as the offset of the wanted pair among up to four stored 8-byte
                // pairs: unflipped, X, Y, then both, with each present only if the header allows
                // it.
                skip += flipX ? 16 : 8;
            }
            // The stream stores the Adler-32 and CRC pair for every flip variant; read the matching one
            int tail = pos + (width + 1) * height;
            inputStream.skip(skip);
            BitmapFont.readFullyAt(inputStream, png, tail, 4);
            tail += 4;
            BitmapFont.readFullyAt(inputStream, png, tail, 4);
            tail += 4;
            // Skips the pairs after the chosen one. For a file with both flips and only flag 2,
            // skip is 16: the third pair is read, then 24 − 16 = 8 bytes are skipped.
            inputStream.skip(0 + (flipX ? 8 : 0) + (flipY ? 8 : 0) + (flipX && flipY ? 8 : 0) - skip);
            // Zero-length end chunk with its fixed CRC.
            this.writeInt(png, tail, 0);
            tail += 4;
            png[tail++] = 73;
            png[tail++] = 69;
            png[tail++] = 78;
            png[tail++] = 68;
            this.writeInt(png, tail, -1371381630);
            tail += 4;
            image = Image.createImage(png, 0, png.length);
        }
        catch (Exception exception) {
        }
        return image;
    }

    /**
     * Draws by the frame's top-left corner, shifted by the per-frame offset.
     */
    public final void drawFrame(Graphics graphics, int index, int x, int y) {
        if (this.frames[index] != null) {
            graphics.drawImage(this.frames[index], x + this.offsetX[index], y + this.offsetY[index], Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Loops because InputStream.read may return fewer bytes than asked for. It stops at end of
     * stream or once length bytes are read.
     */
    public static final void readFullyAt(InputStream inputStream, byte[] buffer, int offset, int length) {
        try {
            int read;
            do {
                read = inputStream.read(buffer, offset, length);
                offset += read;
            } while (read != -1 && (length -= read) > 0);
        }
        catch (Exception exception) {
        }
    }

    public static final void readFully(InputStream inputStream, byte[] buffer) {
        BitmapFont.readFullyAt(inputStream, buffer, 0, buffer.length);
    }

    static {
        // Each key table holds four RGB colours, matched position by position during recolouring.
        // The cache starts empty.
        keyA = new byte[]{-68, 70, 92, -31, 70, 92, -4, 94, 92, -4, -114, -124};
        keyB = new byte[]{-16, 81, 7, -11, -128, 57, -6, -81, 108, -1, -34, -97};
        keyC = new byte[]{26, 81, 41, 71, 121, 82, 117, -94, 124, -93, -53, -90};
        keyD = new byte[]{111, 67, 103, -118, 99, 126, -91, -125, -106, -64, -93, -82};
        cacheNames = new String[0];
        cache = new BitmapFont[0];
        cacheFlags = new int[0];
        flipX = false;
        flipY = false;
    }
}
