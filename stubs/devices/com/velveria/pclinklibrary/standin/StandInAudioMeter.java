/*
 * Stand-in for a headset-jack meter (a device, which is not rebuilt here). It turns the frames it
 * is given into the microphone samples that the library's AudioProcess decodes, and serves them to
 * Robolectric's AudioRecord as its source. Each frame (0x51, the five bytes given, 0xA5 and the
 * checksum) is sent after a stretch of silence; every byte is a start pulse followed by eight bit
 * slots, least significant bit first, a pulse for 1 and silence for 0, then a silent stop slot.
 */
package com.velveria.pclinklibrary.standin;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.ArrayDeque;

public class StandInAudioMeter implements ShadowAudioRecord.AudioRecordSource {

    /** Samples per bit slot at 44100 Hz. */
    private static final int BIT = 37;
    /** Quiet samples before a frame; the decoder wants more than 2000. */
    private static final int SILENCE = 2500;
    /** AudioConnection reads 8192 bytes, 4096 samples, at a time. */
    private static final int CHUNK = 4096;
    /**
     * The decoder drops what follows a frame in the chunk it ends in, and may need two chunks of
     * silence to find the next one, so each frame fills three whole chunks.
     */
    private static final int FRAME_SAMPLES = 3 * CHUNK;
    private static final short PULSE = -12000;
    private static final int PULSE_WIDTH = 4;

    private final ArrayDeque<short[]> chunks = new ArrayDeque<>();

    /** Queues one frame: cmd, data1, data2, subCmd, data3. */
    public synchronized void send(int... body) {
        int[] frame = StandInMeter.frame(body);
        short[] samples = new short[FRAME_SAMPLES];
        int start = SILENCE;
        for (int b : frame) {
            pulse(samples, start);
            for (int bit = 0; bit < 8; bit++) {
                if ((b >> bit & 1) == 1) {
                    pulse(samples, start + (bit + 1) * BIT);
                }
            }
            start += 10 * BIT;
        }
        for (int i = 0; i < FRAME_SAMPLES; i += CHUNK) {
            short[] chunk = new short[CHUNK];
            System.arraycopy(samples, i, chunk, 0, CHUNK);
            chunks.add(chunk);
        }
    }

    /** True while queued frames have not all been read. */
    public synchronized boolean isSending() {
        return !chunks.isEmpty();
    }

    private static void pulse(short[] samples, int at) {
        for (int i = 0; i < PULSE_WIDTH; i++) {
            samples[at + i] = PULSE;
        }
    }

    /** Little-endian 16-bit samples: the next queued chunk, or silence. */
    @Override
    public synchronized int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        short[] chunk = chunks.isEmpty() || sizeInBytes != 2 * CHUNK ? new short[sizeInBytes / 2] : chunks.poll();
        for (int i = 0; i < chunk.length; i++) {
            audioData[offsetInBytes + 2 * i] = (byte) chunk[i];
            audioData[offsetInBytes + 2 * i + 1] = (byte) (chunk[i] >> 8);
        }
        return sizeInBytes;
    }
}
