/*
 * Runs NFCTool in a Robolectric Activity with NFC on and NfcV calls answered by ShadowNfcVTag,
 * recording every onSuccess payload or onFailure message in one list. Setup fills the shadow's
 * static uid, password and memory, then builds a mock tag with the same UID. read() hands that tag
 * to onNewIntent and takes the first result.
 */
package com.velveria.pclinklibrary.tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.velveria.pclinklibrary.util.NFCUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * NFCTool as an Activity uses it, with a stand-in ISO 15693 tag.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNfcVTag.class)
public class NFCToolTest {

    /**
     * Shared by the shadow and the mock tag; the shadow rejects any request whose eight address
     * bytes differ from these.
     */
    private static final byte[] UID = { 1, 2, 3, 4, 5, 6, 7, (byte) 0xE0 };

    /**
     * Holds a byte[] for each success and a String for each failure, in call order; tests read
     * index 0, so it is cleared first.
     */
    private final List<Object> results = new ArrayList<>();
    private Activity activity;
    private NfcAdapter adapter;
    private NFCTool nfcTool;
    private Tag tag;

    @Before
    public void nfcDevice() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Both flags are set before getDefaultAdapter is asked for the adapter; the adapter's
        // enabled state is what init and NFCReady report on in the first test.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        adapter = NfcAdapter.getDefaultAdapter(activity);
        shadowOf(adapter).setEnabled(true);
        nfcTool = new NFCTool(activity, new NFCUtil.onResult() {
            @Override
            public void onSuccess(final byte[] data) {
                results.add(data);
            }

            @Override
            public void onFailure(final String message) {
                results.add(message);
            }
        });

        ShadowNfcVTag.uid = UID;
        ShadowNfcVTag.password = new byte[] { 0x0A, 0x0B, 0x0C, 0x0D };
        // 640 four-byte blocks filled with i * 7 kept to a byte; byte 37, for example, holds 259 &
        // 0xFF = 3.
        ShadowNfcVTag.memory = new byte[2560];
        for (int i = 0; i < ShadowNfcVTag.memory.length; i++) {
            ShadowNfcVTag.memory[i] = (byte) (i * 7);
        }
        final Bundle extras = new Bundle();
        // NfcV takes the response flags and DSFID from these extras when it is built from the tag.
        extras.putByte(NfcV.EXTRA_RESP_FLAGS, (byte) 0);
        extras.putByte(NfcV.EXTRA_DSFID, (byte) 0);
        tag = Tag.createMockTag(UID, new int[] { TagTechnology.NFC_V }, new Bundle[] { extras }, 0);
    }

    /**
     * Reads results right after onNewIntent, so the callback must already have run inside it; a
     * failure message here throws ClassCastException.
     */
    private byte[] read(final NFCTool.NewIntendType type) {
        results.clear();
        nfcTool.onNewIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag), type.getValue(), null);
        return (byte[]) results.get(0);
    }

    @Test
    public void listensForTheThreeDiscoveryActionsWhileNfcIsOn() {
        assertTrue(nfcTool.init());
        assertTrue(nfcTool.NFCReady());
        nfcTool.startListen();
        final List<String> actions = new ArrayList<>();
        for (int i = 0; i < shadowOf(adapter).getFilters().length; i++) {
            actions.add(shadowOf(adapter).getFilters()[i].getAction(0));
        }
        assertEquals(Arrays.asList(NfcAdapter.ACTION_NDEF_DISCOVERED, NfcAdapter.ACTION_TAG_DISCOVERED,
                NfcAdapter.ACTION_TECH_DISCOVERED), actions);
        assertSame(activity, shadowOf(adapter).getEnabledActivity());
        nfcTool.stopListen();
        assertSame(activity, shadowOf(adapter).getDisabledActivity());

        shadowOf(adapter).setEnabled(false);
        assertFalse(nfcTool.init());
        assertFalse(nfcTool.NFCReady());
    }

    @Test
    public void readsTheTag() {
        // Every read starts at byte 0: first 2048 bytes, then 48 bytes, then all 2560.
        assertArrayEquals(Arrays.copyOf(ShadowNfcVTag.memory, 2048), read(NFCTool.NewIntendType.NFC_NEW_INTENT_2048));
        assertArrayEquals(Arrays.copyOf(ShadowNfcVTag.memory, 48), read(NFCTool.NewIntendType.NFC_NEW_INTENT_48));
        assertArrayEquals(ShadowNfcVTag.memory, read(NFCTool.NewIntendType.NFC_READ_AREA_MEMORY));
    }

    @Test
    public void writesWithThePasswordAndRefusesAWrongOne() {
        final byte[] payload = { 9, 8, 7, 6, 5, 4, 3, 2 };
        // The hex text of the shadow's password. On success the tool hands back the very payload
        // array, which is written to blocks 0 and 1.
        nfcTool.onNewIntent(tag, "0A0B0C0D", UID, payload);
        assertSame(payload, results.get(0));
        assertArrayEquals(payload, Arrays.copyOf(read(NFCTool.NewIntendType.NFC_NEW_INTENT_48), 8));

        // With a wrong password the shadow stays locked, so memory must not change and a String
        // failure is expected.
        final byte[] before = ShadowNfcVTag.memory.clone();
        results.clear();
        nfcTool.onNewIntent(tag, "01020304", UID, new byte[] { 1, 1, 1, 1 });
        assertTrue(results.get(0) instanceof String);
        assertArrayEquals(before, ShadowNfcVTag.memory);
    }
}
