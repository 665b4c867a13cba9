/*
 * CRC32 check codes of byte content, used as short keys of long texts.
 */
package kd.macc.iba.faf.util;

import java.util.zip.CRC32;

public class CRC32CodeUtils {

    private CRC32CodeUtils() {
    }

    public static Long encode(byte[] bytes) {
        CRC32 crc32 = new CRC32();
        crc32.update(bytes);
        return crc32.getValue();
    }
}
