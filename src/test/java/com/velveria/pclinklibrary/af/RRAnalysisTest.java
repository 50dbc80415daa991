/*
 * Builds synthetic pulse waves into three parallel sample lists and checks RRAnalysis against
 * them. AFDiagnosis is checked for its verdict and for what it stores in the "af"
 * SharedPreferences, PrepareRR for the cleaned interval list and signal quality, and AFAnalysis
 * for the alarm level. Every test rebuilds the lists through wave, then changes flags or
 * amplitudes to steer one case.
 */
package com.velveria.pclinklibrary.af;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * AF diagnosis on pulse waves made here: 128 samples a second, a serial number that steps every
 * two samples, and the extreme flag set where the meter sets it, five samples after each peak and
 * one after each valley.
 */
@RunWith(RobolectricTestRunner.class)
public class RRAnalysisTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The same index in sn, flag and value describes one sample.
     */
    private final List<Integer> sn = new ArrayList<>();
    private final List<Integer> flag = new ArrayList<>();
    private final List<Integer> value = new ArrayList<>();

    /** One beat per length, in samples: a valley, a cosine rise to the peak and back. */
    private void wave(final int[] beatLengths) {
        wave(beatLengths, new int[0]);
    }

    /** As above; the first beats take the given amplitudes, the others 1000. */
    private void wave(final int[] beatLengths, final int[] amplitudes) {
        // Cleared so each call describes a whole new recording rather than appending to the last
        // one.
        sn.clear();
        flag.clear();
        value.clear();
        for (int beat = 0; beat < beatLengths.length; beat++) {
            final int length = beatLengths[beat];
            final int amplitude = beat < amplitudes.length ? amplitudes[beat] : 1000;
            final int start = value.size();
            for (int t = 0; t < length; t++) {
                // Two samples per serial step, wrapping at 128: sample 300 gets 150 % 128 = 22.
                sn.add(value.size() / 2 % 128);
                flag.add(0);
                // Minus cosine starts each beat at its valley: with length 102 the value is -1000
                // at t = 0 and +1000 at t = 51.
                value.add((int) Math.round(-amplitude * Math.cos(2 * Math.PI * t / length)));
            }
            flag.set(start + 1, 1);
            // For length 102 the flags land at start + 1 and start + 56. Beats shorter than 11
            // samples put the peak flag past the beat's end.
            flag.set(start + length / 2 + 5, 1);
        }
    }

    /**
     * The same preference name as the one handed to RRAnalysis, so the test reads what the
     * analysis wrote.
     */
    private SharedPreferences preferences() {
        return context.getSharedPreferences("af", Context.MODE_PRIVATE);
    }

    @Test
    public void steadyRhythmIsNoAf() {
        final int[] beats = new int[30];
        java.util.Arrays.fill(beats, 102);
        wave(beats);
        final RRAnalysis analysis = new RRAnalysis(context, "af");

        assertFalse(analysis.AFDiagnosis(sn, flag, value));
        // 102 samples at 128 a second is 0.796875 s per beat.
        assertEquals(0.797, analysis.rrMean, 0.001);
        assertEquals("0.0", preferences().getString(RRAnalysis.AF_PROB_ACC, null));
        assertEquals("0", preferences().getString(RRAnalysis.IS_AF, null));
        assertEquals("0", preferences().getString(RRAnalysis.PPIS_IHB, null));
    }

    @Test
    public void irregularRhythmRaisesTheAlarmCountUntilAf() {
        final Random random = new Random(7);
        final int[] beats = new int[30];
        for (int i = 0; i < beats.length; i++) {
            // Seed 7 fixes the draw; lengths run from 70 to 149 samples, about 0.55 to 1.16 s.
            beats[i] = 70 + random.nextInt(80);
        }
        wave(beats);
        final RRAnalysis analysis = new RRAnalysis(context, "af");

        assertTrue(analysis.AFDiagnosis(sn, flag, value));
        assertEquals("1.0", preferences().getString(RRAnalysis.AF_PROB_ACC, null));
        assertEquals("1", preferences().getString(RRAnalysis.PPIS_IHB, null));
        // The same wave again on the same preferences: the stored count goes on from 1 to 2.
        assertTrue(analysis.AFDiagnosis(sn, flag, value));
        assertEquals("2.0", preferences().getString(RRAnalysis.AF_PROB_ACC, null));
        assertEquals("0", preferences().getString(RRAnalysis.IS_AF, null));

        // The third alarm in a row sets AF and starts the count again.
        assertFalse(analysis.AFDiagnosis(sn, flag, value));
        assertEquals("1", preferences().getString(RRAnalysis.IS_AF, null));
        assertEquals("0.0", preferences().getString(RRAnalysis.AF_PROB_ACC, null));
    }

    @Test
    public void repeatedBeatToBeatChangesLowerTheAlarmFromHighToAf() {
        // Mostly 75 to 82 samples, broken by short beats of 46 to 52.
        wave(new int[] { 81, 80, 52, 81, 50, 81, 76, 82, 76, 80, 81, 80, 75, 46, 81, 82, 78, 75, 78, 80, 82, 50, 50, 81, 77 });
        final RRAnalysis analysis = new RRAnalysis(context, "af");
        analysis.PrepareRR(sn, flag, value);
        assertEquals(1, analysis.AFAnalysis(analysis.RRIntervalArray_Denoise));
    }

    @Test
    public void flaggedSamplesAtTheStartAreSkipped() {
        final int[] beats = new int[30];
        java.util.Arrays.fill(beats, 102);
        wave(beats);
        // These extra flags at samples 0 and 8 come before the wave's own first flags at 1 and 56.
        flag.set(0, 1);
        flag.set(8, 1);
        final RRAnalysis analysis = new RRAnalysis(context, "af");

        assertFalse(analysis.AFDiagnosis(sn, flag, value));
        assertEquals(0.797, analysis.rrMean, 0.001);
    }

    @Test
    public void intervalsFarOutsideTheLastOneLowerTheSignalQuality() {
        final int[] beats = new int[30];
        java.util.Arrays.fill(beats, 102);
        wave(beats);
        // Three peaks the meter missed: each leaves an interval twice the one before.
        for (final int beat : new int[] { 6, 14, 22 }) {
            // Sample beat * 102 + 56 holds that beat's peak flag; clearing it joins two 102-sample
            // intervals into one of 204.
            flag.set(beat * 102 + 56, 0);
        }
        final RRAnalysis analysis = new RRAnalysis(context, "af");
        analysis.PrepareRR(sn, flag, value);

        assertEquals(0.7, analysis.signalQuality, 0);
    }

    @Test
    public void eachPairMoreThanThreeTimesTheLastRemovesTheSmallerOne() {
        final int[] beats = new int[30];
        java.util.Arrays.fill(beats, 102);
        // Beats 0 and 1 are small and beat 2 is five times taller; the rest stay at 1000.
        wave(beats, new int[] { 60, 60, 300 });
        final RRAnalysis analysis = new RRAnalysis(context, "af");
        analysis.PrepareRR(sn, flag, value);

        // The pairs of beats 1 and 2 go, so intervals run from the peak of beat 3 (at 357) on.
        assertEquals(26, analysis.RRIntervalArray_Denoise.size());
        // 4 * 102 + 51 = 459 is the peak sample of beat 4, one beat after 357.
        assertEquals(4 * 102 + 51, analysis.RRIntervalArray_Denoise.get(0).getIndex());
    }
}
