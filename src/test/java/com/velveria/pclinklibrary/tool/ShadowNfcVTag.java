/*
 * The static fields, set by the test, are shared by every NfcV the tool opens, so writes persist
 * across connections. The unlocked flag belongs to one shadow and connect clears it, so the
 * password has to be presented on each connection before writing.
 */
package com.velveria.pclinklibrary.tool;

import android.nfc.tech.NfcV;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.IOException;
import java.util.Arrays;

/**
 * Test-side shadow of NfcV: the stand-in for an ISO 15693 memory tag, which Robolectric does not
 * shadow. It holds the tag's uid, memory and password and answers the addressed commands with the
 * protocol extension flag (two-byte block numbers): read and write single block, get system
 * information and present password. Writing is refused until the right password is presented.
 */
@Implements(NfcV.class)
public class ShadowNfcVTag extends ShadowBasicTagTechnology {

    static byte[] uid;
    static byte[] memory;
    static byte[] password;

    private boolean unlocked;

    @Override
    @Implementation
    protected void connect() throws IOException {
        super.connect();
        unlocked = false;
    }

    @Implementation
    protected byte[] transceive(final byte[] request) throws IOException {
        // Codes from 0xA0 carry one extra byte before the UID, which therefore starts at index 3
        // instead of 2.
        final int cmd = request[1] & 0xFF;
        final int at = cmd >= 0xA0 ? 3 : 2;
        if ((request[0] & 0x08) == 0 || !Arrays.equals(uid, Arrays.copyOfRange(request, at, at + 8))) {
            throw new IOException("Tag was lost.");
        }
        // The block number comes from the two bytes after the UID, low byte first, times four for
        // a byte offset: 0x02 0x01 gives block 258, offset 1032. A request too short to hold them,
        // such as get system information, gets 0.
        final int block = (request.length > at + 9 ? (request[at + 8] & 0xFF) | (request[at + 9] & 0xFF) << 8 : 0) * 4;
        switch (cmd) {
        case 0x20:
            return concat(new byte[] { 0 }, Arrays.copyOfRange(memory, block, block + 4));
        case 0x21:
            if (!unlocked) {
                // While locked the reply is an error and memory is untouched.
                return new byte[] { 0x01, 0x15 };
            }
            System.arraycopy(request, at + 10, memory, block, 4);
            return new byte[] { 0 };
        case 0x2B: {
            // With 2560 bytes of memory this is 639, sent as 0x7F 0x02; the trailing 3 is the
            // block size less one, as ISO 15693 encodes it.
            final int blocks = memory.length / 4 - 1;
            return concat(new byte[] { 0, 0x04 }, uid, new byte[] { (byte) blocks, (byte) (blocks >> 8), 3 });
        }
        case 0xB3:
            // A wrong password locks the tag again, even after an earlier right one.
            unlocked = Arrays.equals(password, Arrays.copyOfRange(request, at + 9, at + 13));
            return unlocked ? new byte[] { 0 } : new byte[] { 0x01, 0x0F };
        default:
            return new byte[] { 0x01, 0x01 };
        }
    }

    private static byte[] concat(final byte[]... parts) {
        byte[] all = new byte[0];
        for (final byte[] part : parts) {
            final int start = all.length;
            all = Arrays.copyOf(all, start + part.length);
            System.arraycopy(part, 0, all, start, part.length);
        }
        return all;
    }
}
