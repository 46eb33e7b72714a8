package com.calrevia.sdkbase.walle;

import android.content.Context;

import com.calrevia.sdkbase.util.JoyLogger;

import org.json.JSONObject;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Reads the walle channel, a JSON object stored under id 0x71777777 in the APK Signing Block of
 * the installed APK. Any failure gives null.
 */
public class WalleChannelReader {

    private static final int CHANNEL_BLOCK_ID = 0x71777777;
    private static final int EOCD_SIGNATURE = 0x06054b50;
    private static final int EOCD_MIN_SIZE = 22;
    private static final byte[] SIG_BLOCK_MAGIC = "APK Sig Block 42".getBytes(StandardCharsets.US_ASCII);

    public static String getChannel(Context context) {
        ChannelInfo info = getChannelInfo(context);
        return info == null ? null : info.getChannel();
    }

    public static ChannelInfo getChannelInfo(Context context) {
        try {
            String json = readBlockValue(context.getApplicationInfo().sourceDir, CHANNEL_BLOCK_ID);
            if (json == null) {
                JoyLogger.w(WalleChannelReader.class, "no walle channel in the APK");
                return null;
            }
            JSONObject object = new JSONObject(json);
            String channel = null;
            Map<String, String> extraInfo = new HashMap<>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if ("channel".equals(key))
                    channel = object.getString(key);
                else
                    extraInfo.put(key, object.getString(key));
            }
            return new ChannelInfo(channel, extraInfo);
        } catch (Exception e) {
            JoyLogger.e(WalleChannelReader.class, "getChannelInfo()", e);
            return null;
        }
    }

    /**
     * The value of the ID-value pair with the given id as UTF-8 text, or null when absent.
     */
    private static String readBlockValue(String apkPath, int id) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(apkPath, "r")) {
            // End of Central Directory, allowing a comment of up to 65535 bytes after it.
            long fileSize = raf.length();
            if (fileSize < EOCD_MIN_SIZE)
                return null;
            int tailSize = (int) Math.min(fileSize, EOCD_MIN_SIZE + 0xffff);
            ByteBuffer tail = read(raf, fileSize - tailSize, tailSize);
            long cdOffset = -1;
            for (int i = tailSize - EOCD_MIN_SIZE; i >= 0; i--) {
                if (tail.getInt(i) == EOCD_SIGNATURE && (tail.getShort(i + 20) & 0xffff) == tailSize - EOCD_MIN_SIZE - i) {
                    cdOffset = tail.getInt(i + 16) & 0xffffffffL;
                    break;
                }
            }
            if (cdOffset < 24 || cdOffset > fileSize)
                return null;

            // The block ends with its size (uint64) and the 16-byte magic, right before the
            // central directory. The size counts everything after the leading size field.
            ByteBuffer footer = read(raf, cdOffset - 24, 24);
            byte[] magic = new byte[16];
            footer.position(8);
            footer.get(magic);
            if (!Arrays.equals(magic, SIG_BLOCK_MAGIC))
                return null;
            long blockSize = footer.getLong(0);
            if (blockSize < 24 || blockSize > cdOffset - 8 || blockSize > Integer.MAX_VALUE)
                return null;

            // ID-value pairs: uint64 length, then uint32 id and the value (length - 4 bytes).
            ByteBuffer pairs = read(raf, cdOffset - blockSize, (int) blockSize - 24);
            while (pairs.remaining() >= 12) {
                long length = pairs.getLong();
                if (length < 4 || length > pairs.remaining())
                    return null;
                int pairId = pairs.getInt();
                byte[] value = new byte[(int) length - 4];
                pairs.get(value);
                if (pairId == id)
                    return new String(value, StandardCharsets.UTF_8);
            }
            return null;
        }
    }

    private static ByteBuffer read(RandomAccessFile raf, long position, int size) throws IOException {
        byte[] bytes = new byte[size];
        raf.seek(position);
        raf.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
