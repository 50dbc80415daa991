/*
 * Gives an activity its NFC setup and the tag reads and writes: the adapter checks and initNFC
 * prepare the activity, then techDiscovered and techWrite each connect to the tag, do their work
 * and always close it. Every exchange goes through command, which frames flags, code, an optional
 * manufacturer byte, uid and parameters and turns an error reply into IOException; read and
 * memorySize build on it. Results reach the caller's onResult on the calling thread, never as a
 * return value.
 */
package com.velveria.pclinklibrary.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.os.Build;
import android.provider.Settings;

import com.velveria.pclinklibrary.tool.NFCTool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * NFC steps of NFCTool. The meter's tag is an ISO 15693 (NfcV) memory tag: it is read and written
 * in 4-byte blocks with addressed commands, and writing needs the tag's password presented first.
 * Its memory holds more than 256 blocks, so every command sets the protocol extension flag and
 * block numbers take two bytes, low byte first.
 */
public class NFCUtil {

    /**
     * Receives what was read from or written to the tag, or why it failed.
     */
    public interface onResult {
        void onSuccess(byte[] data);

        void onFailure(String message);
    }

    /**
     * 0x20 + 0x08 + 0x02; because the address bit is set, every request carries a uid right after
     * the command code, or after the manufacturer byte.
     */
    private static final int FLAGS = 0x2A; // addressed, protocol extension, high data rate
    private static final int CMD_READ_SINGLE_BLOCK = 0x20;
    private static final int CMD_WRITE_SINGLE_BLOCK = 0x21;
    private static final int CMD_GET_SYSTEM_INFO = 0x2B;
    /**
     * Falls in the custom command range, so command puts IC_MANUFACTURER after it; it is the only
     * command here that passes one.
     */
    private static final int CMD_PRESENT_PASSWORD = 0xB3;
    private static final int IC_MANUFACTURER = 0x02;
    private static final int PASSWORD_NUMBER = 0x01;
    /**
     * Bits of the info flags byte in the system information reply; memorySize uses them to find
     * the memory size field.
     */
    private static final int INFO_FLAG_DSFID = 0x01;
    private static final int INFO_FLAG_AFI = 0x02;
    private static final int INFO_FLAG_MEMORY_SIZE = 0x04;

    /**
     * True while NFC cannot be used yet: the device has no adapter, or NFC is switched off.
     */
    public static boolean needOpenNFCFunction(final Activity activity) {
        final NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        return adapter == null || !adapter.isEnabled();
    }

    /**
     * Returns the adapter, or null without one. When NFC is off, the NFC settings are opened so
     * the user can switch it on.
     */
    public static NfcAdapter checkNFCFunction(final Activity activity) {
        final NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        if (adapter != null && !adapter.isEnabled()) {
            // Only opens the settings screen and returns at once, so the adapter returned may
            // still be off.
            activity.startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
        }
        return adapter;
    }

    /**
     * Fills filters with the NDEF, tag and tech discovery actions, and returns the intent that
     * brings a discovered tag back to the activity.
     */
    public static PendingIntent initNFC(final Activity activity, final IntentFilter[] filters) {
        // filters must have room for at least three entries, or this throws.
        filters[0] = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        filters[1] = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        filters[2] = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
        final Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The system adds the tag to this intent, so from Android 12 it must be mutable.
        final int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        return PendingIntent.getActivity(activity, 0, intent, flags);
    }

    /**
     * Reads size bytes from byte offset of the discovered tag.
     */
    public static void techDiscovered(final Activity activity, final Intent intent, final int offset, final int size,
            final onResult handler) {
        readTag(intent, offset, size, handler);
    }

    /**
     * Reads the area memory (NFC_READ_AREA_MEMORY, the type NFCTool passes): the whole memory the
     * tag reports in its system information.
     */
    public static void techDiscovered(final Activity activity, final Intent intent, final NFCTool.NewIntendType type,
            final onResult handler) {
        // type is not inspected: every call reads from offset 0 for the full reported size.
        readTag(intent, 0, -1, handler);
    }

    /**
     * A size below 0 reads the whole memory.
     */
    private static void readTag(final Intent intent, final int offset, final int size, final onResult handler) {
        final Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // A missing tag or one without NfcV technology both end in the failure below, without
        // connecting.
        final NfcV nfcV = tag == null ? null : NfcV.get(tag);
        if (nfcV == null) {
            handler.onFailure("not an NfcV tag");
            return;
        }
        try {
            nfcV.connect();
            // With a negative size the system information is fetched first, over the same
            // connection, to size the read.
            handler.onSuccess(read(nfcV, offset, size < 0 ? memorySize(nfcV) : size));
        } catch (IOException e) {
            handler.onFailure("read failed: " + e.getMessage());
        } finally {
            close(nfcV);
        }
    }

    private static int memorySize(final NfcV nfcV) throws IOException {
        // Reply layout: byte 0 response flags, byte 1 info flags, bytes 2 to 9 the uid.
        final byte[] info = command(nfcV, CMD_GET_SYSTEM_INFO, null);
        final int infoFlags = info[1];
        if ((infoFlags & INFO_FLAG_MEMORY_SIZE) == 0) {
            throw new IOException("tag reports no memory size");
        }
        // After the flags and the 8-byte uid come the optional DSFID and AFI, then the block count
        // (two bytes) and block size, each less one.
        final int index = 10 + ((infoFlags & INFO_FLAG_DSFID) != 0 ? 1 : 0) + ((infoFlags & INFO_FLAG_AFI) != 0 ? 1 : 0);
        final int blocks = (info[index] & 0xFF) + ((info[index + 1] & 0xFF) << 8) + 1;
        // Only the low five bits hold the block size; the upper bits are masked off.
        return blocks * ((info[index + 2] & 0x1F) + 1);
    }

    /**
     * Presents the password (8 hex digits) to the tag addressed by uid, then writes payload from
     * byte offset, block by block; offset and payload cover whole 4-byte blocks. A refused
     * password writes nothing.
     */
    public static void techWrite(final Activity activity, final Tag tag, final String password, final byte[] uid,
            final int offset, final byte[] payload, final onResult handler) {
        final NfcV nfcV = tag == null ? null : NfcV.get(tag);
        if (nfcV == null) {
            handler.onFailure("not an NfcV tag");
            return;
        }
        try {
            nfcV.connect();
            final byte[] passwordBytes = new byte[5];
            passwordBytes[0] = (byte) PASSWORD_NUMBER;
            for (int i = 0; i < 4; i++) {
                // Each pair of hex digits gives one byte, so 0A1B2C3D yields 0A 1B 2C 3D; fewer
                // than eight characters or a non-hex digit throws a RuntimeException that the
                // catch below turns into onFailure.
                passwordBytes[i + 1] = (byte) Integer.parseInt(password.substring(2 * i, 2 * i + 2), 16);
            }
            // Sent with the caller's uid rather than the tag's own id, so that uid must match the
            // tag for the addressed request to be answered.
            command(nfcV, uid, CMD_PRESENT_PASSWORD, IC_MANUFACTURER, passwordBytes);
            for (int i = 0; i < payload.length; i += 4) {
                // Example: offset 8 and a 10-byte payload write blocks 2, 3 and 4, the last with 2
                // payload bytes and 2 zero bytes.
                final int block = (offset + i) / 4;
                // Two block-number bytes then four data bytes; a fresh zeroed array each time pads
                // a short last block with zeros.
                final byte[] blockData = new byte[6];
                blockData[0] = (byte) block;
                blockData[1] = (byte) (block >> 8);
                System.arraycopy(payload, i, blockData, 2, Math.min(4, payload.length - i));
                // -1 leaves out the manufacturer byte; a refused block throws and stops the loop,
                // while blocks already written stay written.
                command(nfcV, uid, CMD_WRITE_SINGLE_BLOCK, -1, blockData);
            }
            handler.onSuccess(payload);
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too, so bad password text or a null payload reach
            // onFailure rather than the caller.
            handler.onFailure("write failed: " + e.getMessage());
        } finally {
            close(nfcV);
        }
    }

    /**
     * Reads the blocks that hold bytes offset to offset + size - 1 and returns just those bytes.
     */
    private static byte[] read(final NfcV nfcV, final int offset, final int size) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final int firstBlock = offset / 4;
        // Example: offset 6 and size 5 give blocks 1 and 2, 8 bytes in all; start is 2, so bytes 2
        // to 6 of those are returned. Size 0 at offset 0 still reads block 0, because -1 / 4 is 0
        // in Java.
        final int lastBlock = (offset + size - 1) / 4;
        for (int block = firstBlock; block <= lastBlock; block++) {
            final byte[] reply = command(nfcV, CMD_READ_SINGLE_BLOCK, new byte[] { (byte) block, (byte) (block >> 8) });
            // Byte 0 of each reply is the response flags, so only the rest is kept.
            out.write(reply, 1, reply.length - 1);
        }
        final int start = offset - firstBlock * 4;
        // If the tag returned fewer bytes than asked, copyOfRange pads the end with zeros instead
        // of failing.
        return Arrays.copyOfRange(out.toByteArray(), start, start + size);
    }

    private static byte[] command(final NfcV nfcV, final int cmd, final byte[] params) throws IOException {
        return command(nfcV, nfcV.getTag().getId(), cmd, -1, params);
    }

    /**
     * Sends an addressed command (flags, code, the manufacturer code of a custom command, uid,
     * parameters) and returns the reply; a reply whose error flag is set throws.
     */
    private static byte[] command(final NfcV nfcV, final byte[] uid, final int cmd, final int manufacturer, final byte[] params)
            throws IOException {
        final ByteArrayOutputStream request = new ByteArrayOutputStream();
        request.write(FLAGS);
        request.write(cmd);
        if (manufacturer >= 0) {
            request.write(manufacturer);
        }
        request.write(uid);
        if (params != null) {
            request.write(params);
        }
        final byte[] reply = nfcV.transceive(request.toByteArray());
        // Bit 0 of the response flags is the error flag; the error code follows in byte 1, and an
        // empty or null reply is reported with code 0.
        if (reply == null || reply.length == 0 || (reply[0] & 0x01) != 0) {
            throw new IOException(String.format("command 0x%02X refused, error 0x%02X", cmd,
                    reply != null && reply.length > 1 ? reply[1] : 0));
        }
        return reply;
    }

    private static void close(final NfcV nfcV) {
        try {
            // A close failure is only logged, so it never replaces the result already sent to
            // onResult.
            nfcV.close();
        } catch (IOException e) {
            LogUtil.warn(NFCUtil.class, "close failed", e);
        }
    }
}
