package com.zalvivan.android.hs2btlib.core.utils;

import android.text.TextUtils;

import java.nio.ByteBuffer;
import java.util.UUID;

/*
    Converts between a MAC address and a UUID whose last six bytes hold the MAC address.
 */
@SuppressWarnings({"SpellCheckingInspection", "JavaDoc"})
public class UuidHelper {

    public static String convertFromMac(final String mac) {

        if (TextUtils.isEmpty(mac)) {
            return null;
        }

        final String[] blocks = mac.split(":");

        // Fast check on MAC structure
        if (blocks.length != 6) {
            return null;
        }

        // Bytes 0 to 9 stay zero, and the six MAC blocks fill bytes 10 to 15. Integer.parseInt
        // throws NumberFormatException on a block that is not hex. Example: "AA:BB:CC:DD:EE:FF"
        // gives "00000000-0000-0000-0000-aabbccddeeff".
        final byte[] generalRoom = new byte[16];
        for (int i=10; i<16; ++i) {
            generalRoom[i] = Integer.valueOf(Integer.parseInt(blocks[i-10],16)).byteValue();
        }

        return _getUUIDFromBytes(generalRoom).toString();
    }

    public static String convertToMac(final String fromUuid) {

        if (TextUtils.isEmpty(fromUuid)) {
            return null;
        }

        final String[] blocks = fromUuid.split("-");

        // Fast check on UUID structure
        if (blocks.length != 5) {
            return null;
        }

        final char[] generalRoom = blocks[4].toCharArray();

        // The last UUID block must hold the 12 hex digits of the MAC address
        if (generalRoom.length != 12) {
            return null;
        }

        final StringBuilder mac = new StringBuilder();
        // Digits are uppercased, with a colon after every second digit except the last:
        // "aabbccddeeff" becomes "AA:BB:CC:DD:EE:FF". The first four UUID blocks are ignored.
        for (int i=0; i<generalRoom.length;++i) {

            mac.append((""+generalRoom[i]).toUpperCase());

            if (i % 2 == 1 && i != generalRoom.length-1) {
                mac.append(':');
            }
        }

        return mac.toString();
    }

    private static UUID _getUUIDFromBytes(final byte[] bytes) {

        // ByteBuffer reads big-endian by default, so bytes 0 to 7 become the most significant half
        // and bytes 8 to 15 the least.
        ByteBuffer bb = ByteBuffer.wrap(bytes);

        Long high = bb.getLong();
        Long low = bb.getLong();

        return new UUID(high, low);
    }
}
