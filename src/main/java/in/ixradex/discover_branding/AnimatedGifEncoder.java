package in.ixradex.discover_branding;
// Writes an animated GIF89a (fixed 6x6x6 colour palette, LZW-compressed frames, NETSCAPE loop block) to an OutputStream.

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public class AnimatedGifEncoder {

    private static final int MIN_CODE_SIZE = 8;
    private static final int MAX_CODE_SIZE = 12;
    private static final int MAX_CODES = 1 << MAX_CODE_SIZE;
    private static final int CLEAR_CODE = 1 << MIN_CODE_SIZE;
    private static final int END_CODE = CLEAR_CODE + 1;
    private static final int HASH_SIZE = 8192;

    /**
     * 4x4 ordered-dither thresholds, so gradients do not break into flat bands of the 216 colours.
     */
    private static final int[] BAYER = {
            0, 8, 2, 10,
            12, 4, 14, 6,
            3, 11, 1, 9,
            15, 7, 13, 5
    };

    private OutputStream out;
    private boolean started = false;
    private boolean firstFrame = true;
    private int width, height;
    /** Frame delay in hundredths of a second. */
    private int delay = 0;
    /** -1 writes no loop block; 0 loops forever. */
    private int repeat = -1;

    private final int[] hashKeys = new int[HASH_SIZE];
    private final int[] hashCodes = new int[HASH_SIZE];
    private final byte[] block = new byte[255];
    private int blockLength;
    private int bitBuffer;
    private int bitCount;

    public AnimatedGifEncoder() {
    }

    /**
     * Delay for the frames added after this call, in milliseconds.
     */
    public void setDelay(int ms) {
        delay = Math.round(ms / 10.0f);
    }

    /**
     * Number of times the animation plays again; 0 means forever. Must be set before the first frame.
     */
    public void setRepeat(int iter) {
        if (iter >= 0) {
            repeat = iter;
        }
    }

    public boolean start(OutputStream os) {
        if (os == null) return false;
        out = os;
        firstFrame = true;
        try {
            writeString("GIF89a");
            started = true;
        } catch (IOException e) {
            e.printStackTrace();
            started = false;
        }
        return started;
    }

    /**
     * The first frame fixes the image size; later frames of another size are scaled to it.
     */
    public boolean addFrame(Bitmap frame) {
        if (frame == null || !started) return false;
        try {
            if (firstFrame) {
                width = frame.getWidth();
                height = frame.getHeight();
                writeScreenDescriptor();
                writePalette();
                if (repeat >= 0) {
                    writeLoopExtension();
                }
                firstFrame = false;
            }
            Bitmap image = frame;
            if (frame.getWidth() != width || frame.getHeight() != height) {
                image = Bitmap.createScaledBitmap(frame, width, height, true);
            }
            byte[] indexedPixels = quantize(image);
            writeGraphicControl();
            writeImageDescriptor();
            writePixels(indexedPixels);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Writes the trailer and flushes. The stream is left open for the caller.
     */
    public boolean finish() {
        if (!started) return false;
        started = false;
        try {
            out.write(0x3B);
            out.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void writeScreenDescriptor() throws IOException {
        writeShort(width);
        writeShort(height);
        // Global colour table present, 8 bits per primary, 256 entries (2^(7+1)).
        out.write(0x80 | 0x70 | 0x07);
        out.write(0);
        out.write(0);
    }

    /**
     * 216 colours, index = r * 36 + g * 6 + b with each level 0..5 (step 51); the last 40 entries are black.
     */
    private void writePalette() throws IOException {
        byte[] palette = new byte[256 * 3];
        for (int r = 0; r < 6; r++) {
            for (int g = 0; g < 6; g++) {
                for (int b = 0; b < 6; b++) {
                    int index = (r * 36 + g * 6 + b) * 3;
                    palette[index] = (byte) (r * 51);
                    palette[index + 1] = (byte) (g * 51);
                    palette[index + 2] = (byte) (b * 51);
                }
            }
        }
        out.write(palette);
    }

    private void writeLoopExtension() throws IOException {
        out.write(0x21);
        out.write(0xFF);
        out.write(11);
        writeString("NETSCAPE2.0");
        out.write(3);
        out.write(1);
        writeShort(repeat);
        out.write(0);
    }

    private void writeGraphicControl() throws IOException {
        out.write(0x21);
        out.write(0xF9);
        out.write(4);
        // No disposal, no user input, no transparent colour.
        out.write(0);
        writeShort(delay);
        out.write(0);
        out.write(0);
    }

    private void writeImageDescriptor() throws IOException {
        out.write(0x2C);
        writeShort(0);
        writeShort(0);
        writeShort(width);
        writeShort(height);
        // No local colour table, not interlaced.
        out.write(0);
    }

    private byte[] quantize(Bitmap image) {
        int[] pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] indexed = new byte[pixels.length];
        int i = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int color = pixels[i];
                // Threshold 8..248 added before dividing by 255 rounds each channel to one of 6 levels.
                int d = BAYER[((y & 3) << 2) | (x & 3)] * 16 + 8;
                int r = (((color >> 16) & 0xFF) * 5 + d) / 255;
                int g = (((color >> 8) & 0xFF) * 5 + d) / 255;
                int b = ((color & 0xFF) * 5 + d) / 255;
                indexed[i] = (byte) (r * 36 + g * 6 + b);
                i++;
            }
        }
        return indexed;
    }

    /**
     * LZW with variable code size (9 to 12 bits), a clear code at the start and whenever the
     * 4096-entry table is full, packed least significant bit first into 255-byte sub-blocks.
     */
    private void writePixels(byte[] pixels) throws IOException {
        out.write(MIN_CODE_SIZE);
        blockLength = 0;
        bitBuffer = 0;
        bitCount = 0;

        int codeSize = MIN_CODE_SIZE + 1;
        int nextCode = END_CODE + 1;
        Arrays.fill(hashKeys, -1);
        writeCode(CLEAR_CODE, codeSize);

        int prefix = pixels[0] & 0xFF;
        for (int i = 1; i < pixels.length; i++) {
            int k = pixels[i] & 0xFF;
            int key = (k << MAX_CODE_SIZE) | prefix;
            int slot = hashSlot(key);
            if (hashKeys[slot] == key) {
                prefix = hashCodes[slot];
                continue;
            }
            writeCode(prefix, codeSize);
            if (nextCode < MAX_CODES) {
                hashKeys[slot] = key;
                hashCodes[slot] = nextCode++;
                if (nextCode > (1 << codeSize) && codeSize < MAX_CODE_SIZE) {
                    codeSize++;
                }
            } else {
                writeCode(CLEAR_CODE, codeSize);
                Arrays.fill(hashKeys, -1);
                codeSize = MIN_CODE_SIZE + 1;
                nextCode = END_CODE + 1;
            }
            prefix = k;
        }
        writeCode(prefix, codeSize);
        writeCode(END_CODE, codeSize);

        if (bitCount > 0) {
            writeByte(bitBuffer & 0xFF);
        }
        flushBlock();
        out.write(0);
    }

    /**
     * Linear probing from a multiplicative hash; returns the slot holding the key or the first empty one.
     */
    private int hashSlot(int key) {
        int slot = (key * 0x9E3779B1) >>> 19;
        while (hashKeys[slot] != -1 && hashKeys[slot] != key) {
            slot = (slot + 1) & (HASH_SIZE - 1);
        }
        return slot;
    }

    private void writeCode(int code, int codeSize) throws IOException {
        bitBuffer |= code << bitCount;
        bitCount += codeSize;
        while (bitCount >= 8) {
            writeByte(bitBuffer & 0xFF);
            bitBuffer >>>= 8;
            bitCount -= 8;
        }
    }

    private void writeByte(int b) throws IOException {
        block[blockLength++] = (byte) b;
        if (blockLength == 255) {
            flushBlock();
        }
    }

    private void flushBlock() throws IOException {
        if (blockLength > 0) {
            out.write(blockLength);
            out.write(block, 0, blockLength);
            blockLength = 0;
        }
    }

    private void writeShort(int value) throws IOException {
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
    }

    private void writeString(String s) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            out.write((byte) s.charAt(i));
        }
    }
}
