/*
 * Inflates gzip data into a caller-owned buffer and reads the uncompressed size stored in a gzip
 * trailer, so a caller can size the buffer with readGzipSize before calling gunzipInto.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public class GzipUtil {
    private GzipUtil() {
        //インスタンス化禁止
    }

    /**
     * 指定したバイト配列をgunzipし、output の length[0] の位置から書き込む。
     * length[0] は書き込んだ分だけ進められる。
     *
     * @param output
     * @param length
     * @param input
     * @throws IOException output に収まらない場合も含む
     */
    public static void gunzipInto(byte[] output, int[] length, byte[] input) throws IOException {
        GZIPInputStream is = null;
        try {
            is = new GZIPInputStream(new ByteArrayInputStream(input));

            // Data is inflated in 16 KiB chunks (4 * 4 * 1024 = 16384), and each chunk is
            // bounds-checked before it is copied. With output.length 100, length[0] 90 and a
            // 20-byte chunk, 110 > 100 throws; output keeps only the earlier bytes, and length[0]
            // still matches them.
            byte[] temp = new byte[4 * 4 * 1024];
            while (true) {
                int read = is.read(temp);
                if (read != -1) {
                    if (length[0] + read > output.length) {
                        throw new IOException("Buffer overflow: " + output.length + " < " + (read + length[0]));
                    }
                    System.arraycopy(temp, 0, output, length[0], read);
                    length[0] += read;
                } else {
                    break;
                }
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * GZIP圧縮されたバイナリからの、元データサイズを読み取ります。
     *
     * @param gzipped Gzip圧縮されたバイナリ
     * @return 元データのサイズ。読み取れない場合は -1
     */
    public static int readGzipSize(final byte[] gzipped) {
        if (gzipped != null && gzipped.length >= 4) {
            // The last four bytes are the gzip ISIZE field, stored little-endian: trailing bytes
            // 0x10 0x00 0x00 0x00 give 16.
            return ((gzipped[gzipped.length - 1] & 0xFF) << 24
                    | (gzipped[gzipped.length - 2] & 0xFF) << 16
                    | (gzipped[gzipped.length - 3] & 0xFF) << 8
                    | (gzipped[gzipped.length - 4] & 0xFF));
        } else {
            return -1;
        }
    }
}
