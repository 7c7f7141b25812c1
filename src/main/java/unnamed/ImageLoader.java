package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Loads images. A path /spakdata_N.png is file N of the pak that GameScreen.openPakIndex opened;
 * any other path is an image resource. A failed load gives null.
 */
final class ImageLoader {
    private static final String PAK_PREFIX = "/spakdata_";

    static Image load(String path) {
        try {
            if (!path.startsWith(PAK_PREFIX)) {
                return Image.createImage(path);
            }
            int n = Integer.parseInt(path.substring(PAK_PREFIX.length(), path.length() - 4));
            return loadPakFile(GameRenderer.gameState, n);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Files are read in rising N from the one pak stream. pakReadIndex is the file the stream
     * stands at; offsets count from the first byte after the index, and a file runs to the next
     * file's offset, the last one to the end of the stream.
     */
    private static Image loadPakFile(GameScreen pak, int n) throws IOException {
        DataInputStream in = pak.pakStream;
        if (n < pak.pakReadIndex) {
            return null;
        }
        in.skipBytes(offset(pak, n) - offset(pak, pak.pakReadIndex));
        int length;
        if (n + 1 < pak.pakFileCount) {
            length = offset(pak, n + 1) - offset(pak, n);
            in.readFully(pak.readBuffer, 0, length);
        } else {
            length = 0;
            int read;
            while ((read = in.read(pak.readBuffer, length, pak.readBuffer.length - length)) > 0) {
                length += read;
            }
        }
        pak.pakReadIndex = (short) (n + 1);
        return Image.createImage(pak.readBuffer, 0, length);
    }

    private static int offset(GameScreen pak, int n) {
        return pak.pakOffsets[n] & 0xFFFF;
    }
}
