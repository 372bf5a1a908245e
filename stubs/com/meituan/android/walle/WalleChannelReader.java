// Replacement for the Walle channel reader (not served by any registry here): a small reader of
// the install channel written into the APK. Walle keeps it in the APK Signing Block, the block
// just before the ZIP central directory that ends with the magic "APK Sig Block 42", as the entry
// with id 0x71777777 whose value is JSON such as {"channel":"store"}.
package com.meituan.android.walle;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Only getChannel(Context) exists here; Walle's reader also offers getChannel with a default
 * value, get by key, and getChannelInfo with extra keys.
 */
public final class WalleChannelReader {

    private static final int CHANNEL_BLOCK_ID = 0x71777777;
    private static final int EOCD_SIGNATURE = 0x06054b50;
    private static final int EOCD_SIZE = 22;
    private static final byte[] MAGIC = "APK Sig Block 42".getBytes(StandardCharsets.US_ASCII);

    private WalleChannelReader() {
    }

    /** The channel of the app's installed APK, null when it has none or can't be read. */
    public static String getChannel(Context context) {
        try (RandomAccessFile apk = new RandomAccessFile(context.getApplicationInfo().sourceDir, "r")) {
            String json = readChannelBlock(apk);
            if (json == null) {
                return null;
            }
            JSONObject values = new JSONObject(json);
            // Only the channel key is read here; any other keys in the JSON are dropped, whereas
            // Walle returns them as extras through getChannelInfo.
            return values.has("channel") ? values.getString("channel") : null;
        } catch (IOException | JSONException | RuntimeException e) {
            return null;
        }
    }

    private static String readChannelBlock(RandomAccessFile apk) throws IOException {
        long centralDirectory = findCentralDirectoryOffset(apk);
        if (centralDirectory < MAGIC.length + 8) {
            return null;
        }
        ByteBuffer footer = read(apk, centralDirectory - MAGIC.length - 8, MAGIC.length + 8);
        byte[] magic = new byte[MAGIC.length];
        footer.position(8);
        footer.get(magic);
        if (!Arrays.equals(magic, MAGIC)) {
            return null;
        }
        long blockSize = footer.getLong(0);
        long blockStart = centralDirectory - blockSize - 8;
        if (blockSize < MAGIC.length + 8 || blockStart < 0 || blockSize > Integer.MAX_VALUE) {
            return null;
        }
        // The pairs lie between the leading size and the trailing size and magic.
        ByteBuffer pairs = read(apk, blockStart + 8, (int) blockSize - MAGIC.length - 8);
        while (pairs.remaining() >= 12) {
            long length = pairs.getLong();
            if (length < 4 || length > pairs.remaining()) {
                return null;
            }
            int id = pairs.getInt();
            int valueLength = (int) length - 4;
            if (id == CHANNEL_BLOCK_ID) {
                byte[] value = new byte[valueLength];
                pairs.get(value);
                return new String(value, StandardCharsets.UTF_8);
            }
            pairs.position(pairs.position() + valueLength);
        }
        return null;
    }

    /** Finds the End of Central Directory record, searching back over a possible comment. */
    private static long findCentralDirectoryOffset(RandomAccessFile apk) throws IOException {
        long fileSize = apk.length();
        if (fileSize < EOCD_SIZE) {
            return -1;
        }
        int tailSize = (int) Math.min(fileSize, EOCD_SIZE + 0xffff);
        ByteBuffer tail = read(apk, fileSize - tailSize, tailSize);
        for (int i = tailSize - EOCD_SIZE; i >= 0; i--) {
            if (tail.getInt(i) == EOCD_SIGNATURE && (tail.getShort(i + 20) & 0xffff) == tailSize - EOCD_SIZE - i) {
                return tail.getInt(i + 16) & 0xffffffffL;
            }
        }
        return -1;
    }

    private static ByteBuffer read(RandomAccessFile apk, long offset, int size) throws IOException {
        byte[] bytes = new byte[size];
        apk.seek(offset);
        apk.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
