/*
 * Turns three parallel per-sample lists into RR intervals and grades them for AF. PrepareRR builds
 * the BPWave list, finds flagged peaks and valleys, drops pairs whose swing is dwarfed by a
 * neighbouring pair, converts peak spacing into intervals and filters outliers. It then sets the
 * public statistics (rrMean, rrStd, rrCount, signalQuality) and the IHB flag. AFAnalysis scores
 * the most recent 11 to 23 filtered intervals with four variability measures and returns 0 to 3.
 * AFDiagnosis chains the two and keeps a counter and the AF and IHB flags in a named
 * SharedPreferences file, so a positive result needs repeated alarms across calls. PrepareRR must
 * run before the interval list or statistics are read, and each call replaces the previous call's
 * lists.
 */
package com.velveria.pclinklibrary.af;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds the working lists of one PrepareRR run, the statistics it derives and the flags
 * AFDiagnosis saves; the lists are cleared at the start of each PrepareRR, while rrMean and rrStd
 * are only overwritten when intervals survive to recompute them.
 */
public class RRAnalysis {
    /**
     * Null until the first PrepareRR; afterwards one BPWave per input sample, in input order.
     */
    public List<BPWave> BPWaveArray;
    /**
     * Detected peaks and valleys in detection order, each with its sample position and value.
     */
    private List<RRPoint> RRLocationArray;
    /**
     * Copy of RRLocationArray with low-amplitude peak/valley pairs removed; interval extraction
     * reads only this list.
     */
    private List<RRPoint> RRLocationArray_Denoise;
    /**
     * One entry per gap in sequence numbers, holding the sample position where the gap starts and
     * the estimated number of missing samples.
     */
    private List<LossPoint> DataLossArray;
    /**
     * Intervals between consecutive denoised peaks, in seconds; its entries are the same objects
     * as in RRIntervalArray_Denoise, so merges there change them too.
     */
    private List<RRInterval> RRIntervalArray;
    /**
     * Intervals left after removing ones above 1.8 times rrMean and merging short neighbours;
     * AFDiagnosis passes this list to AFAnalysis.
     */
    public List<RRInterval> RRIntervalArray_Denoise;

    private Context context;
    private String shared_preference_name;

    /**
     * Keys of the three values AFDiagnosis keeps between calls; all three are stored as strings.
     */
    public static final String AF_PROB_ACC = "AF_PROB_ACC";
    public static final String IS_AF = "IS_AF";
    public static final String PPIS_IHB = "PPIS_IHB";
    /**
     * The defaults are strings, so getValueFromSharedPreferences takes its getString branch;
     * AFDiagnosis parses the results with Double.valueOf and Integer.valueOf.
     */
    public static final String DEFAULT_AF_PROB_ACC = "0";
    public static final String DEFAULT_IS_AF = "0";
    public static final String DEFAULT_PPIS_IHB = "0";

    /**
     * Samples per second; dividing a peak-to-peak distance in samples by it gives seconds, e.g. 96
     * samples is 0.75 s.
     */
    private final int SAMPLE_RATE = 128;
    /**
     * Mean, sample standard deviation and count of the kept intervals, all set by PrepareRR; the
     * mean and standard deviation are in seconds.
     */
    public double rrMean;
    public double rrStd;
    public int rrCount;
    /**
     * Set to 0.95, 0.85 or 0.7 at the end of PrepareRR from the interval count, BTQuality and the
     * outlier count.
     */
    public double signalQuality;
    /**
     * Set at the end of each PrepareRR and saved by AFDiagnosis under PPIS_IHB as "1" or "0".
     */
    private boolean isIHB;
    /**
     * Loaded from preferences at the start of AFDiagnosis and updated by its counter logic; once 1
     * it stays 1 until a call whose AFCheck is 0.
     */
    private int isAF;

    /**
     * Only stores the context and the preference file name; no list exists until PrepareRR runs.
     */
    public RRAnalysis (Context context, String ShareName)
    {
        this.context = context;
        this.shared_preference_name = ShareName;
    }

    /**
     * Rebuilds every working list from the input, then runs detection, loss counting, pair
     * denoising, interval extraction and interval filtering in that order, each stage reading what
     * the previous one filled. readBPWave indexes all three lists by snList's positions, so
     * peakList and pointList must be at least as long as snList.
     */
    public void PrepareRR(List<Integer> snList, List<Integer> peakList, List<Integer> pointList)
    {
        // Lists are created once and cleared on later calls, so a caller holding BPWaveArray or
        // RRIntervalArray_Denoise sees them emptied and refilled.
        if (BPWaveArray == null)
        {
            BPWaveArray = new ArrayList<BPWave>();
            RRLocationArray = new ArrayList<RRPoint>();
            RRLocationArray_Denoise = new ArrayList<RRPoint>();
            DataLossArray = new ArrayList<LossPoint>();
            RRIntervalArray = new ArrayList<RRInterval>();
            RRIntervalArray_Denoise = new ArrayList<RRInterval>();
        }
        else
        {
            BPWaveArray.clear();
            RRLocationArray.clear();
            RRLocationArray_Denoise.clear();
            DataLossArray.clear();
            RRIntervalArray.clear();
            RRIntervalArray_Denoise.clear();
        }
        readBPWave(BPWaveArray, snList, peakList, pointList);
        BPWave databp1;
        BPWave databp2;
        BPWave databpwave_1;
        BPWave databpwave_2;
        BPWave databpwave_temp;
        boolean isvalley;
        boolean ispeak;
        int local_max;
        int local_min;
        int maxpoint;
        int minpoint;
        int buffer_max;
        int buffer_min;
        int buffer_min2;
        // Reset before the empty check so empty input reports zero intervals; rrMean, rrStd,
        // signalQuality and isIHB then keep their values from the previous call.
        rrCount = 0;
        if (BPWaveArray.size() == 0) return;

        int loss_pkt_sum = 0;
        int recover_pt_sum = 0;
        int peak_sum = 0;

        // searchPeak stops the rising-edge branch from recording a second peak until a valley has
        // been recorded.
        boolean searchPeak = true;
        boolean searchValley = true;
        // Both windows span 13 samples, 6 before and 6 after the candidate, since 13/2 is 6.
        int peak_buffer_num = 13;
        int valley_buffer_num = 13;
        int buffer_index_offset;

        // Stopping 13 samples before the end keeps every forward read inside the list: candidates
        // lie at or before i-1 for valleys and i+1 for peaks, so the farthest index read is at
        // most i+5.
        for (int i=0;i<BPWaveArray.size()-peak_buffer_num;i++)
        {
            BPWave databpwave1 = BPWaveArray.get(i);

            //check data peak and valley (the first sample has no previous one to compare)
            if (databpwave1.getIsExtreme()==1 && i>0)
            {
                // Previous sample unflagged means the flag has just switched on; a run of flagged
                // samples goes to the else-if branch below instead.
                databpwave_1 = BPWaveArray.get(i-1);

                if (databpwave_1.getIsExtreme()==0) //there is a peak around i
                {
                    // maxpoint is at least i-6, so from i = 12 on its window starts inside the list.
                    if (i-12>=0)
                    {
                        //check the peak location
                        databp1 = BPWaveArray.get(i-6);
                        databp2 = BPWaveArray.get(i-5);
                        // The larger of samples i-6 and i-5 becomes the peak candidate; a tie
                        // picks i-6.
                        if (databp1.getValue() < databp2.getValue())
                        {
                            local_max = databp2.getValue();
                            maxpoint = i-5;
                        }
                        else
                        {
                            local_max = databp1.getValue();
                            maxpoint = i-6;
                        }
                        buffer_max = local_max;
                        buffer_min = local_max;
                        buffer_min2 = local_max;
                        buffer_index_offset = peak_buffer_num / 2;

                        // Window maxpoint-6..maxpoint+6: k 0..5 feed the left minimum, k 6..12
                        // (including the candidate) the right minimum, all 13 the maximum.
                        for (int k=0;k<peak_buffer_num;k++)
                        {
                            databpwave_temp = BPWaveArray.get(maxpoint-buffer_index_offset+k);
                            buffer_max = processBigForBPWaveArray(databpwave_temp, buffer_max);

                            if (k < (peak_buffer_num/2))
                            {
                                buffer_min = processLessForBPWaveArray(databpwave_temp, buffer_min);
                            }
                            else
                            {
                                buffer_min2 = processLessForBPWaveArray(databpwave_temp, buffer_min2);
                            }
                        }
                        // A peak must be the window maximum and strictly above the lowest sample
                        // on each side, so a flat top fails; e.g. local_max 120 with side minima
                        // 100 and 105 and window maximum 120 passes.
                        ispeak = ((local_max>buffer_min) & (local_max==buffer_max) & (local_max>buffer_min2));

                        if (ispeak) //record RR peak
                        {
                            if (searchPeak)
                            {
                                RRPoint dataRR = new RRPoint(maxpoint, local_max, true);
                                RRLocationArray.add(dataRR);
                                // Adding 8 plus the loop's own increment moves 9 samples ahead, so
                                // the same edge is not detected twice.
                                i = i + 8;
                                searchPeak = false;
                                searchValley = true;
                            }
                        }
                        else //check valley
                        {
                            databp1 = BPWaveArray.get(i-2);
                            databp2 = BPWaveArray.get(i-1);

                            //check leading edge
                            if (databp1.getValue() > databp2.getValue())
                            {
                                // The lower of samples i-2 and i-1 becomes the valley candidate; a
                                // tie picks i-2.
                                local_min = databp2.getValue();
                                minpoint = i-1;
                            }
                            else
                            {
                                local_min = databp1.getValue();
                                minpoint = i-2;
                            }

                            buffer_max = local_min;
                            buffer_min = local_min;
                            buffer_index_offset = valley_buffer_num / 2;

                            // The 13-sample window runs from minpoint-6 to minpoint+6, which
                            // starts at index 4 or later because i is at least 12 here.
                            isvalley = isValley(valley_buffer_num, minpoint, buffer_index_offset, buffer_min, buffer_max, local_min);
                            if (isvalley)
                            {
                                RRPoint dataRR = new RRPoint(minpoint, local_min, false);
                                RRLocationArray.add(dataRR);
                                i = i + 8;
                                // After a valley the rising-edge branch may record a peak again.
                                searchPeak = true;
                                searchValley = false;
                            }
                        }
                    }
                }
                else if (i-18>=0)
                {
                    // The previous sample is also flagged, so the highest value among samples i-5
                    // down to i-12 is taken as the peak. Its window reaches i-18, so this starts at
                    // i = 18.
                    databpwave_1 = BPWaveArray.get(i-5);
                    local_max = databpwave_1.getValue();
                    maxpoint = i-5;
                    // Only a strictly higher value replaces the candidate, so on ties the sample
                    // closest to i wins.
                    for (int k=0;k<8;k++)
                    {
                        databpwave_2 = BPWaveArray.get(i-5-k);
                        if (local_max < databpwave_2.getValue())
                        {
                            local_max = databpwave_2.getValue();
                            maxpoint = i-5-k;
                        }
                    }

                    buffer_max = local_max;
                    buffer_min = local_max;
                    buffer_min2 = local_max;
                    buffer_index_offset = peak_buffer_num / 2;

                    // Same 13-sample peak test as the rising-edge branch, centred on the chosen
                    // maximum.
                    for (int k=0;k<peak_buffer_num;k++)
                    {
                        databpwave_temp = BPWaveArray.get(maxpoint-buffer_index_offset+k);
                        buffer_max = processBigForBPWaveArray(databpwave_temp, buffer_max);

                        if (k < (peak_buffer_num/2))
                        {
                            buffer_min = processLessForBPWaveArray(databpwave_temp, buffer_min);
                        }
                        else
                        {
                            buffer_min2 = processLessForBPWaveArray(databpwave_temp, buffer_min2);
                        }
                    }
                    ispeak = ((local_max>buffer_min) & (local_max>buffer_min2) & (local_max==buffer_max));

                    if (ispeak) //record RR peak
                    {
                        // processIsExtreme records the point and returns two values through this
                        // list: the index at the end of the flagged run and the sample there.
                        List<Object> result = new ArrayList<Object>();
                        processIsExtreme(maxpoint, local_max, true, databpwave1, i, result);
                        // Jumping to the first unflagged sample, or to the list end, skips the
                        // rest of this run; the loop increment then moves one further.
                        i = (int)result.get(0);
                        databpwave1 = (BPWave)result.get(1);

                        searchPeak = false;
                        searchValley = true;
                    }
                    else //check valley
                    {
                        // Valley candidate is the lowest of samples i-1 down to i-8; on ties the
                        // sample closest to i is kept.
                        databpwave_2 = BPWaveArray.get(i-1);
                        local_min = databpwave_2.getValue();
                        minpoint = i-1;

                        for (int k=0;k<8;k++)
                        {
                            databpwave_2 = BPWaveArray.get(i-1-k);
                            if (local_min > databpwave_2.getValue())
                            {
                                local_min = databpwave_2.getValue();
                                minpoint = i-1-k;
                            }
                        }

                        buffer_max = local_min;
                        buffer_min = local_min;
                        buffer_index_offset = valley_buffer_num/2;

                        isvalley = isValley(valley_buffer_num, minpoint, buffer_index_offset, buffer_min, buffer_max, local_min);
                        if (isvalley)
                        {
                            List<Object> result = new ArrayList<Object>();
                            processIsExtreme(minpoint, local_min, false, databpwave1, i, result);
                            i = (int)result.get(0);
                            databpwave1 = (BPWave)result.get(1);

                            searchPeak = true;
                            searchValley = false;
                        }
                    }
                }
            }
        }

        //check peak packet count(RR miss?) and data loss counts
        for (int i=0;i<BPWaveArray.size()/2-1;i++)
        {
            // Samples are read two per step and sequence numbers are compared between positions 2i
            // and 2i+2; stopping at size/2-1 keeps 2i+2 inside the list.
            BPWave databpwave1 = BPWaveArray.get(2*i);
            BPWave databpwave2 = BPWaveArray.get(2*i+1);
            BPWave databpwave3 = BPWaveArray.get(2*i+2);

            // Adding 128 and masking with 127 takes the difference modulo 128, so a wrap from 127
            // to 0 still reads as 1. Any step above 1 is a gap: from 127 to 2 gives 3, logged as
            // 2*(3-1) = 4 lost samples starting at position 2i.
            if ((127 & (databpwave3.getSN()-databpwave1.getSN()+128)) > 1) //check loss
            {
                LossPoint dataloss = new LossPoint(2*i, 2*(127 & (databpwave3.getSN()-databpwave1.getSN()-1+128))); //record data loss
                DataLossArray.add(dataloss);

                loss_pkt_sum += dataloss.getCount();
            }

            //record pulse peak wave and recovered wave
            if (databpwave1.getIsExtreme() == -1) //check recover
            {
                recover_pt_sum += 2;
            }
            else if (databpwave1.getIsExtreme() == 1) //check peak
            {
                peak_sum += 2;
            }
        }

        // Share of samples not lost; e.g. 40 lost out of 1000 gives 0.96. It only feeds the
        // signalQuality thresholds.
        double BTQuality = 1 - (double)loss_pkt_sum / BPWaveArray.size() ; //data quality

        //RR interval detection
        if (RRLocationArray.size() > 0)
        {
            int search_state = 0; //reset search state 0: search valley, 1: search peak, 2: search valley. 3:search peak
            int peak1=0, peak1_index=0, peak2=0, peak2_index=0;
            int valley1=0, valley1_index=0, valley2=0, valley2_index=0;
            int search_index = 0;
            RRPoint rrdata;

            //denoise RRlocation by peak & valley threshold
            RRLocationArray_Denoise.addAll(RRLocationArray);
            // The size is re-read on each pass because entries are removed inside the loop.
            for (int i=0;i<RRLocationArray_Denoise.size();i++)
            {
                rrdata = RRLocationArray_Denoise.get(i);

                switch (search_state)
                {
                    case 0:
                        // Peaks before the first valley are skipped, so every compared pair is a
                        // valley followed by a peak.
                        if (rrdata.getIsPeak()==false) //get valley
                        {
                            valley1 = rrdata.getValue();
                            valley1_index = i;
                            search_state = 1; //search state changed
                        }
                        break;
                    case 1:
                        if (rrdata.getIsPeak()==true) //get peak
                        {
                            peak1 = rrdata.getValue();
                            peak1_index = i;
                            search_state = 2; //search state changed
                        }
                        break;
                    case 2:
                        if (rrdata.getIsPeak() == false) //need valley
                        {
                            valley2 = rrdata.getValue();
                            valley2_index = i;
                            search_state = 3; //search state changed
                        }
                        break;
                    case 3:
                        if (rrdata.getIsPeak()==true) //get peak
                        {
                            peak2 = rrdata.getValue();
                            peak2_index = i;
                            // Amplitude is peak minus the valley before it; e.g. first pair 100 to
                            // 110 (10) and second 100 to 150 (50): since 50 > 3*10, the first pair
                            // is dropped.
                            if ((peak2-valley2) > 3*(peak1-valley1)) //check fake peak
                            {
                                // The peak is removed before its valley because it sits at the
                                // higher index; removing the valley first would shift the peak
                                // down one place and remove the wrong entry.
                                RRLocationArray_Denoise.remove(peak1_index); //remove old peak
                                RRLocationArray_Denoise.remove(valley1_index); //remove old valley
                                // The new pair has moved two places down with everything after it.
                                peak1 = peak2;
                                peak1_index = peak2_index-2;
                                valley1 = valley2;
                                valley1_index = valley2_index-2;
                                // i now points at peak2's new position, so the next pass continues
                                // just after it.
                                i=i-2;
                            }
                            else if ((peak1-valley1) > 3*(peak2-valley2)) //check fake peak
                            {
                                RRLocationArray_Denoise.remove(peak2_index); //remove new peak
                                RRLocationArray_Denoise.remove(valley2_index); //remove new valley
                                // After both removals, i-2 plus the loop increment lands on the
                                // entry that followed the removed peak.
                                i=i-2;
                            }
                            else
                            {
                                peak1 = peak2;
                                peak1_index = peak2_index;
                                valley1 = valley2;
                                valley1_index = valley2_index;
                            }
                            // State 2 always follows, so each later pair is compared with the last
                            // kept pair.
                            search_state = 2; //search state changed
                        }
                        break;
                    default:
                        break;
                }
            }

            //calculate RR interval
            int peak_location1 = 0;
            // Intervals are measured between consecutive peaks of the denoised list, skipping
            // valleys; e.g. peaks at samples 300 and 428 are 128 samples apart, giving 1.0 s.
            for (int i=0;i<RRLocationArray_Denoise.size();i++)
            {
                rrdata = RRLocationArray_Denoise.get(i);

                if (rrdata.getIsPeak()==true) //search peak to calculate RRI
                {
                    // Zero means no earlier peak yet; detected positions are at least 6, so a real
                    // peak never reads as zero.
                    if (peak_location1 > 0)
                    {
                        RRInterval rr_interval = new RRInterval(  (double)(rrdata.getLocation()-peak_location1)/ SAMPLE_RATE,
                                                                    rrdata.getLocation()-peak_location1,
                                                                    rrdata.getLocation(),
                                                                    rrdata.getLocation());

                        RRIntervalArray.add(rr_interval); //add RR interval
                    }
                    peak_location1 = rrdata.getLocation();
                }
            }
        }

        List<Double> rrArray = new ArrayList<Double>();
        RRInterval dataRR;
        double old_rrvalue=0;
        int peak_miss=0;
        if (RRIntervalArray.size() > 0)
        {
            //RRI data denoise
            for (int i = 0; i < RRIntervalArray.size(); i++)
            {
                dataRR = RRIntervalArray.get(i);

                // The first interval is always kept; each later one only if strictly between 0.4
                // and 1.8 times the interval before it. E.g. after 0.8 s, 1.6 s exceeds 1.44 and
                // is dropped.
                if ((old_rrvalue==0) || (dataRR.getValue() < 1.8*old_rrvalue && dataRR.getValue() > 0.4*old_rrvalue))
                {
                    rrArray.add(dataRR.getValue());
                }

                // Each rejected interval counts as a miss; one exactly at 0.4 or 1.8 times the
                // previous is neither kept nor counted.
                if ((old_rrvalue>0) && (dataRR.getValue() > 1.8 * old_rrvalue ||
                        dataRR.getValue() < 0.4 * old_rrvalue)) //denoise duplicated peak & data loss
                {
                    peak_miss++;
                }
                // The comparison base is the previous raw interval, even when that one was
                // rejected.
                old_rrvalue = dataRR.getValue();
            }
        }

        if (rrArray.size()>1) //if RRI count >1
        {
            // The rule above always keeps the first interval, so it gets this separate check: if
            // it is over 1.5 times the second it is dropped and counted as a miss.
            if (rrArray.get(0) > rrArray.get(1)*1.5)
            {
                rrArray.remove(0);
                peak_miss++;
            }
            //calculate RR mean and std
            rrStd = standardDeviation(rrArray);
            rrMean = average (rrArray);
        }
        rrCount = rrArray.size();
        rrArray.clear();

        //denoise the big RR interval
        RRIntervalArray_Denoise.addAll(RRIntervalArray);
        if (RRIntervalArray_Denoise.size() > 0)
        {
            RRInterval dataRR2;

            // Stops one before the end because each step also reads the next entry; the last entry
            // is checked separately below.
            for (int i = 0; i < RRIntervalArray_Denoise.size()-1; i++)
            {
                dataRR = RRIntervalArray_Denoise.get(i);
                dataRR2 = RRIntervalArray_Denoise.get(i+1);

                // E.g. with rrMean 0.8, any interval above 1.44 is removed, and i-- makes the loop
                // recheck the entry that moved into position i.
                if (dataRR.getValue() > 1.8 * rrMean) //denoise big RRI
                {
                    RRIntervalArray_Denoise.remove(i);
                    i--;
                }
                else if (dataRR.getValue() + dataRR2.getValue() < 1.1*rrMean) //combine two continuance point
                {
                    dataRR2.setValue(dataRR.getValue()+dataRR2.getValue());
                    dataRR2.setInterval(dataRR.getInterval() + dataRR2.getInterval());
                    RRIntervalArray_Denoise.remove(i);
                }
            }

            //check last big RRI
            if (RRIntervalArray_Denoise.size() > 0)
            {
                dataRR = RRIntervalArray_Denoise.get(RRIntervalArray_Denoise.size()-1);
                // The loop never tests the last entry against the big-interval limit, so it is
                // checked here.
                if (dataRR.getValue() > 1.8 * rrMean)
                {
                    RRIntervalArray_Denoise.remove(RRIntervalArray_Denoise.size()-1);
                }
            }
        }

        // The final statistics come from the denoised intervals, the same ones IHBAnalysis and
        // AFAnalysis work on.
        for (int i = 0; i < RRIntervalArray_Denoise.size(); i++)
        {
            dataRR = RRIntervalArray_Denoise.get(i);
            rrArray.add(dataRR.getValue());
        }
        rrCount = rrArray.size();
        if (rrCount > 0)
        {
            //calculate RR mean and std
            rrStd = standardDeviation(rrArray);
            rrMean = average (rrArray);
        }

        //signal quality calculation
        if (rrCount>=11 & BTQuality>0.9 & peak_miss<=2){
            signalQuality = 0.95; //for PPG data
        } else if (rrCount>=11 & BTQuality>0.85 & peak_miss<=1){
            signalQuality = 0.85; //for PPG data
        }else{
            signalQuality = 0.7; //for PPG data
        }

        //run IHB Analysis (one interval or none gives no irregular beat)
        isIHB = rrCount>1 && IHBAnalysis(rrArray);
    }

    /**
     * Picks a window of the most recent intervals and computes four measures: v1 from all
     * successive differences, v2 after trimming outliers from the sorted values, v3 after a
     * 3-point median filter, and v4 as a ratio of matching-difference counts. Returns 0 for
     * non-AF, 1 when all four reach the base thresholds, 2 when they also reach the stricter set,
     * and 3 with fewer than 11 intervals.
     */
    public int AFAnalysis(List<RRInterval> rrInputArray)
    {
        int AFCheck;
        double dist_matrix_array=0;
        double tolerance;
        RRInterval datarr1, datarr2;

        List<Double> rrArray = new ArrayList<Double>();
        List<Double> deltaRRArray = new ArrayList<Double>();
        int window_length = rrInputArray.size(); //number of RR intervals available

        //thresholds depend on the analysed window length (11, 15, 19 or 23 RR intervals)
        double deltaRRTh, deltaRRFT, medianRRTh;
        double RRbig, RRbig_2, RRbig_3, dist_matrix_array_bigthres; //strict thresholds for the high AF alarm
        double rrmean;

        if (window_length >= 11) //10 RR entry + 1 entry
        {
            //adaptive parameter setting
            double window_tolerance;
            // Input counts 11-14 use the last 11, 15-18 the last 15, 19-22 the last 19, and 23 or
            // more the last 23; window_length is then overwritten with the size used, and all
            // later indexing relies on it.
            if (window_length >= 11 && window_length < (14+1))
            {
                deltaRRTh = 0.084;
                deltaRRFT = 18;
                medianRRTh= 0.015;
                tolerance = 0.0748;
                dist_matrix_array = 1.5;
                window_tolerance = 0.039;

                // Reads the most recent intervals in time order; deltaRRArray then holds one fewer
                // successive difference than the window has intervals.
                for (int i = (window_length-11); i < window_length; i++) //read last 11 RRI
                {
                    datarr1 = rrInputArray.get(i);
                    rrArray.add(datarr1.getValue()); //read RR value
                }

                for (int i = 0; i < 10; i++) //delta RR array
                {
                    deltaRRArray.add(rrArray.get(i+1)-rrArray.get(i));
                }

                window_length = 11;
                RRbig = 0.099;
                RRbig_2 = 0.075;
                RRbig_3 = 0.032;
                dist_matrix_array_bigthres = 2.0;
            }
            else if (window_length >= (14+1) && window_length < (18+1))
            {
                deltaRRTh = 0.104;
                deltaRRFT = 13.2;
                medianRRTh= 0.021;
                tolerance = 0.051000000000000004;
                dist_matrix_array = 1.9;
                window_tolerance = 0.038;

                for (int i = (window_length-15); i < window_length; i++) //read last 15 RRI
                {
                    datarr1 = rrInputArray.get(i);
                    rrArray.add(datarr1.getValue()); //read RR value
                }

                for (int i = 0; i < 14; i++) //delta RR array
                {
                    deltaRRArray.add(rrArray.get(i+1)-rrArray.get(i));
                }

                window_length = 15;
                RRbig = 0.11;
                RRbig_2 = 0.077;
                RRbig_3 = 0.035;
                dist_matrix_array_bigthres = 3.0;
            }
            else if (window_length >= (18+1) && window_length < (22+1))
            {
                deltaRRTh = 0.114;
                deltaRRFT = 10.3;
                medianRRTh= 0.029;
                tolerance = 0.0442;
                dist_matrix_array = 2.0;
                window_tolerance = 0.040;

                for (int i = (window_length-19); i < window_length; i++) //read last 19 RRI
                {
                    datarr1 = rrInputArray.get(i);
                    rrArray.add(datarr1.getValue()); //read RR value
                }

                for (int i = 0; i < 18; i++) //delta RR array
                {
                    deltaRRArray.add(rrArray.get(i+1)-rrArray.get(i));
                }

                window_length = 19;
                RRbig = 0.122;
                RRbig_2 = 0.078;
                RRbig_3 = 0.038;
                dist_matrix_array_bigthres = 3.4;
            }
            else
            {
                deltaRRTh = 0.122;
                deltaRRFT = 8.6;
                medianRRTh= 0.032;
                tolerance = 0.0408;
                dist_matrix_array = 2.3;
                window_tolerance = 0.042;

                for (int i = (window_length-23); i < window_length; i++) //read last 23 RRI
                {
                    datarr1 = rrInputArray.get(i);
                    rrArray.add(datarr1.getValue()); //read RR value
                }

                for (int i = 0; i < 22; i++) //delta RR array
                {
                    deltaRRArray.add(rrArray.get(i+1)-rrArray.get(i));
                }

                window_length = 23;
                RRbig = 0.123;
                RRbig_2 = 0.078;
                RRbig_3 = 0.041;
                dist_matrix_array_bigthres = 4.0;
            }

            //step1: RRI variability check
            //STD of delta RRI
            double std_deltaRR = standardDeviation(deltaRRArray);

            //get mean RR
            double mean_RR = average(rrArray);

            //calculate delta RR variability
            double v1 = std_deltaRR / mean_RR; //Variability of the change in adjacent normalized RR intervals

            //in-window RRI
            double rr_S, rr_E;
            double medianValue;
            double tmp_a, tmp_b, tmp_c;

            // Each entry is built with its window position i, which later code reads back through
            // getIndex to restore time order after sorting.
            List<RRInterval> sourceArray = new ArrayList<RRInterval>();
            List<RRInterval> sortedArray = new ArrayList<RRInterval>();

            //STEP2: RR windowing
            RRInterval datarr;
            for (int i=0;i<rrArray.size();i++) //RRI index sorting
            {
                datarr = new RRInterval(rrArray.get(i), 0, i, 0);
                sourceArray.add(datarr);
            }
            // sortingRR returns a new list ordered by value, ascending.
            sortedArray = sortingRR(sourceArray); //sorting the list

            //get median value
            datarr = sortedArray.get(window_length/2);
            medianValue = datarr.getValue();
            //median deviation
            List<RRInterval> sortedArrayMedian = new ArrayList<RRInterval>();
            sortedArrayMedian.addAll(sortedArray);
            // Entries become distances from the median: negative below it, zero at it, positive
            // above.
            for (int i=0;i<sortedArrayMedian.size();i++)
            {
                datarr = new RRInterval(sortedArrayMedian.get(i));
                datarr.setValue(datarr.getValue()-medianValue); //recalculate delta RR
                sortedArrayMedian.set(i, datarr); //assign new delta RR buffer
            }

            int ff, bb, fff, bbb;
            // rr_S is the most negative deviation (shortest interval); rr_E below is the most
            // positive one.
            datarr = sortedArrayMedian.get(0);
            rr_S = datarr.getValue();
            // Walks down from the median towards the lower quarter for a value deep in the short
            // tail (below 0.75*rr_S and below -0.05). For 11 intervals it tests indices 5 and 4; a
            // hit at 5 ends with ff = 7 and no hit with ff = 4, because both the break and the
            // exit add one.
            for (ff=(int)(Math.floor(window_length/2)); ff>(int)(Math.ceil(window_length/4.0)); ff--)
            {
                datarr=sortedArrayMedian.get(ff);
                if (datarr.getValue() < rr_S*0.75 && datarr.getValue() < -0.05)
                {
                    ff=ff+1;
                    break;
                }
            }
            ff=ff+1;

            datarr = sortedArrayMedian.get(window_length-1);
            rr_E = datarr.getValue();
            // Walks up from the median towards the upper quarter for a value beyond 0.75*rr_E and
            // 0.05; for 11 intervals it tests indices 5 to 7, ending at bb = hit index minus 2, or
            // 7 with no hit.
            for (bb=(int)(Math.floor(window_length/2.0)); bb<=(int)(Math.ceil(window_length*3/4.0))-2; bb++)
            {
                datarr=sortedArrayMedian.get(bb);
                if (datarr.getValue() > rr_E*0.75 && datarr.getValue() > 0.05)
                {
                    bb=bb-1;
                    break;
                }
            }
            bb=bb-1;

            double RRItoleranceAdapt;
            double v2;

            //segment tolerance_stop window
            if ((bb-ff) >= 3) {
                List<Double> tempArray = new ArrayList<Double>();

                for (int i = ff; i <= bb; i++) {
                    datarr = sortedArray.get(i);
                    tempArray.add(datarr.getValue()); //get RRI in segmented window
                }
                // Sample standard deviation of the core window; it scales both extension tests
                // below.
                RRItoleranceAdapt = standardDeviation(tempArray);

                //lower bound of the surviving RRI window
                for (fff = ff - 1; fff >= 0; fff--) {
                    datarr = sortedArrayMedian.get(fff);
                    datarr1 = sortedArray.get(fff);
                    datarr2 = sortedArray.get(fff + 1);
                    tmp_a = deltaRRFT * RRItoleranceAdapt * (rr_S / (rr_E - rr_S));
                    tmp_b = datarr2.getValue() - datarr1.getValue();
                    tmp_c = 0.75 * deltaRRFT * RRItoleranceAdapt * (rr_S / (rr_S - rr_E));
                    if (datarr.getValue() < tmp_a && tmp_b > tmp_c) {
                        fff = fff + 1;
                        break;
                    }
                }
                fff = fff + 1;

                //upper bound of the surviving RRI window
                for (bbb = 1; bbb < window_length; bbb++) {
                    datarr = sortedArrayMedian.get(bbb);
                    datarr1 = sortedArray.get(bbb - 1);
                    datarr2 = sortedArray.get(bbb);
                    tmp_a = deltaRRFT * RRItoleranceAdapt * (rr_E / (rr_E - rr_S));
                    tmp_b = datarr2.getValue() - datarr1.getValue();
                    tmp_c = 0.75 * deltaRRFT * RRItoleranceAdapt * (rr_E / (rr_E - rr_S));
                    if (datarr.getValue() > tmp_a && tmp_b > tmp_c) {
                        bbb = bbb - 1;
                        break;
                    }
                }
                bbb = bbb - 1;

                //RRI variability calculation
                List<RRInterval> RRIsurvival = new ArrayList<RRInterval>();
                List<Double> survivalDeltaRR = new ArrayList<Double>();
                List<Integer> RRIsurvivalIndex = new ArrayList<Integer>();
                List<Integer> sortedIndex = new ArrayList<Integer>();

                // Survivors are collected in sorted order, then their window positions are sorted
                // so RRIsurvival is back in time order.
                for (int i = fff; i <= bbb; i++) {
                    datarr = sortedArray.get(i);
                    RRIsurvivalIndex.add(datarr.getIndex());
                }
                sortedIndex = sorting(RRIsurvivalIndex);

                for (int i = 0; i < sortedIndex.size(); i++) {
                    // A sourceArray slot number equals the window position, so this lookup returns
                    // each surviving interval in time order.
                    datarr = new RRInterval(sourceArray.get(sortedIndex.get(i)));
                    RRIsurvival.add(datarr); //recovery sorted RR interval
                }

                for (int i = 0; i < RRIsurvival.size()-1; i++) {
                    datarr1 = RRIsurvival.get(i);
                    datarr2 = RRIsurvival.get(i+1);
                    // Dividing by the position gap spreads a change across skipped intervals: 0.8
                    // at position 2 and 0.9 at position 5 give 0.1/3, about 0.033.
                    survivalDeltaRR.add((datarr2.getValue() - datarr1.getValue()) / (datarr2.getIndex() - datarr1.getIndex()));
                }
                std_deltaRR = standardDeviation(survivalDeltaRR);

                rrmean=0;
                for (int i=0;i<RRIsurvival.size();i++){
                    datarr = RRIsurvival.get(i);
                    rrmean = rrmean+datarr.getValue();
                }
                rrmean = rrmean/RRIsurvival.size();

                v2 = std_deltaRR / rrmean; //Variability of the change in adjacent normalized RR intervals
            } else {
                // The fallback reaches the v2 base threshold only for the 11-interval window,
                // whose deltaRRTh is 0.084 (the others need 0.104 or more), and it is above every
                // RRbig_2.
                v2 = 0.1;
            }

            //Variability of Nonspecific Segments using Median Filter
            List<Double> filteredRRI = new ArrayList<Double>();
            List<Double> deltafilteredRRI = new ArrayList<Double>();

            // Each of the window_length-2 medians covers three consecutive intervals, e.g. 0.8,
            // 1.2 and 0.9 give 0.9, which damps single outliers.
            int mod_size = window_length - 2;
            for (int i = 0; i < mod_size; i++) {
                List<Double> inputNSArray = new ArrayList<Double>();
                double median;

                inputNSArray.addAll(rrArray.subList(i, i + 3));
                List<Double> sorted = sortDoubleList(inputNSArray);
                int middle = sorted.size() / 2;
                median = sorted.get(middle);
                filteredRRI.add(median);
            }

            // v3 uses the successive differences of the filtered series, divided by that series'
            // mean.
            for (int i = 0; i < filteredRRI.size() - 1; i++) {
                double deltarr2 = filteredRRI.get(i + 1);
                double deltarr1 = filteredRRI.get(i);
                deltafilteredRRI.add(deltarr2 - deltarr1);
            }

            //calculate std
            double std_deltafilterRR = standardDeviation(deltafilteredRRI);
            double mean_filterRR = average(filteredRRI);
            double v3 = std_deltafilterRR / mean_filterRR; //Variability of the change in adjacent normalized RR intervals

            //rrVariability
            int numset1 = 0;
            int numset2 = 0;
            // tolerance becomes an absolute value in seconds, e.g. 0.0748 times a 0.8 s mean gives
            // about 0.060.
            tolerance = tolerance * mean_RR; //Absolute tolerance for acceptance in cases of identical rrIntervals.
            // deltaRRArray has window_length-1 entries, so these loops visit every unordered pair
            // of differences once and count pairs closer than tolerance.
            for (int i = 0; i < window_length-2; i++) {
                for (int j = i + 1; j < window_length-1; j++) {
                    if (Math.abs(deltaRRArray.get(i)-deltaRRArray.get(j)) < tolerance) {
                        numset1++;
                    }
                }
            }
            // numset2 counts pairs of positions where two consecutive differences both match, i.e.
            // repeated two-step patterns.
            for (int i = 0; i < window_length-3; i++) { //continuous sequence matching
                for (int j = i + 1; j < window_length-2; j++) {
                    double deltarr1 = Math.abs(deltaRRArray.get(i) - deltaRRArray.get(j));
                    double deltarr2 = Math.abs(deltaRRArray.get(i+1) - deltaRRArray.get(j+1));
                    if (Math.max(deltarr1, deltarr2)<tolerance){
                        numset2++;
                    }
                }
            }
            double v4;
            // With no matching two-step pattern v4 is 4, which meets every dist_matrix_array and
            // every big threshold (4.0 at most).
            if (numset2 == 0){
                v4=4;
            }else{
                v4 = (double)numset1 / numset2;
            }

            //step4: make decision
            if (v1>=deltaRRTh & v2>=deltaRRTh & v3>=medianRRTh & v4>=dist_matrix_array){
                if (v1>=RRbig & v2>=RRbig_2 & v3>=RRbig_3 & v4>=dist_matrix_array_bigthres){
                    AFCheck=2; //AF high alarm
                }else{
                    AFCheck=1; //AF alarm
                }
            }else{
                AFCheck=0; //Non-AF
            }
        }
        else
        {
            AFCheck = 3; //No need to process
        }

        return AFCheck;
    }

    /**
     * Counts intervals above 1.25 times rrMean or below 0.833 times it, and reports IHB when more
     * than two are found; e.g. rrMean 0.8 gives bounds of about 0.666 and 1.0 s. It reads the
     * rrMean and rrCount fields, so PrepareRR must have set them, and it counts nothing unless
     * rrCount exceeds 11.
     */
    private boolean IHBAnalysis(List<Double> array)
    {
        double ihbTh_H, ihbTh_L;
        int ihb_count = 0;
        boolean is_ihb=false;
        ihbTh_L = rrMean * 0.833;
        ihbTh_H = rrMean * 1.25;

        if (rrCount > 11) {
            for (int i = 0; i < array.size(); i++) {
                if (array.get(i) > ihbTh_H |array.get(i) < ihbTh_L){
                    ihb_count++;
                }
            }
        }

        if (ihb_count > 2){
            is_ihb = true;
        }
        return is_ihb;
    }

    /**
     * Runs PrepareRR and, if any interval survived, AFAnalysis, then advances a counter kept in
     * preferences: an alarm (1) steps it 0, 1, 2 and on the next alarm sets isAF and resets it; a
     * strong alarm (2) adds one, or at 2 sets isAF; result 3 steps 2 back to 1; result 0 clears
     * the counter and isAF. Returns true while the counter is 1 or 2, meaning more readings are
     * wanted.
     */
    public boolean AFDiagnosis(List<Integer> snList, List<Integer> peakList, List<Integer> pointList)
    {
        // Stored as strings, e.g. a counter of 1 is saved as "1.0" and parsed back with
        // Double.valueOf.
        double AF_acc = Double.valueOf(getValueFromSharedPreferences(context, AF_PROB_ACC, DEFAULT_AF_PROB_ACC).toString());
        isAF = Integer.valueOf(getValueFromSharedPreferences(context, IS_AF, DEFAULT_IS_AF).toString());

        int AFCheck=0;
        // PrepareRR refills RRIntervalArray_Denoise and sets rrCount, which the next lines read.
        PrepareRR(snList, peakList, pointList);

        // With no surviving interval AFCheck stays 0, which clears the counter and isAF.
        if (rrCount > 0)
        {
            AFCheck = AFAnalysis(RRIntervalArray_Denoise);
        }

        switch(AFCheck)
        {
            case 0: //Non-AF
                AF_acc = 0.0;
                isAF = 0;
                break;
            case 1: //AF alarm
                // An alarm leaves counter values other than 0, 1 and 2 unchanged.
                if (AF_acc == 0)
                {
                    AF_acc = 1;
                }
                else if (AF_acc == 1)
                {
                    AF_acc = 2;
                }
                else if (AF_acc == 2)
                {
                    AF_acc = 0;
                    isAF = 1;
                }
                break;
            case 2: //AF alarm (big threshold)
                if (AF_acc == 2)
                {
                    isAF = 1;
                    AF_acc = 0;
                }
                else
                {
                    AF_acc += 1;
                }
                break;
            case 3: //No need to process
                // A reading too short to judge only steps a counter of 2 back to 1, so it can
                // never complete a detection.
                if (AF_acc == 2)
                {
                    AF_acc = 1;
                }
                break;
        }

        // All three values are rewritten on every call; commit stores each one synchronously.
        setValueToSharedPreferences(context, AF_PROB_ACC, String.valueOf(AF_acc));
        setValueToSharedPreferences(context, IS_AF, String.valueOf(isAF));
        setValueToSharedPreferences(context, PPIS_IHB, (isIHB) ? "1" : "0");

        //re-detect while the AF probability is still accumulating
        return (AF_acc>0 && AF_acc<3);
    }

    /**
     * Sample standard deviation with an n-1 divisor: [1, 2, 3] has mean 2 and squared deviations
     * summing to 2, and 2/2 under the root gives 1.
     */
    private double standardDeviation(List<Double> array) //calculate standard deviation
    {
        int arraycount = array.size();
        double mean = average(array);
        double square_diff_sum = 0;
        double std;
        double data;

        for (int i=0;i<arraycount;i++)
        {
            data = array.get(i);
            square_diff_sum += (data-mean)*(data-mean); //square sum of difference to mean value
        }
        std = Math.sqrt(square_diff_sum / (arraycount-1));

        return std;
    }

    /**
     * Arithmetic mean; an empty list gives 0.0/0, which in double arithmetic is NaN.
     */
    private double average(List<Double> array) //calculate mean value
    {
        int arraycount = array.size();
        double sum = 0;
        double mean;

        for (int i=0;i<arraycount;i++)
        {
            sum = array.get(i)+sum; //value sum
        }
        mean = sum / arraycount;

        return mean;
    }

    /**
     * Bubble sort by value, ascending: arraycount full passes, each swapping out-of-order
     * neighbours by exchanging value, interval and index through rrdata_buf and storing both back.
     * Equal values never swap, so ties keep input order, and only the new list's slots are
     * reassigned.
     */
    private List<RRInterval> sortingRR(List<RRInterval> sourceArray)
    {
        RRInterval rrdata1, rrdata2, rrdata_buf = new RRInterval();
        List<RRInterval> sortedArray = new ArrayList<RRInterval>();

        sortedArray.addAll(sourceArray);
        int arraycount = sourceArray.size();

        for (int k=0;k<arraycount;k++)
        {
            for (int i=0;i<arraycount-1;i++)
            {
                rrdata1 = new RRInterval(sortedArray.get(i));
                rrdata2 = new RRInterval(sortedArray.get(i+1));
                if (rrdata1.getValue() > rrdata2.getValue())
                {
                    //swap
                    rrdata_buf.setValue(rrdata1.getValue());
                    rrdata_buf.setInterval(rrdata1.getInterval());
                    rrdata_buf.setIndex(rrdata1.getIndex());
                    rrdata1.setValue(rrdata2.getValue());
                    rrdata1.setInterval(rrdata2.getInterval());
                    rrdata1.setIndex(rrdata2.getIndex());
                    rrdata2.setValue(rrdata_buf.getValue());
                    rrdata2.setInterval(rrdata_buf.getInterval());
                    rrdata2.setIndex(rrdata_buf.getIndex());

                    sortedArray.set(i, rrdata1);
                    sortedArray.set(i+1, rrdata2);
                }
            }
        }

        return sortedArray;
    }

    /**
     * Returns an ascending copy; the input list itself is not reordered.
     */
    private List<Integer> sorting(List<Integer> sourceArray)
    {
        List<Integer> sortedArray = new ArrayList<Integer>();
        sortedArray.addAll(sourceArray);
        sortArray(sortedArray);

        return sortedArray;
    }

    private void sortArray(List<Integer> array)
    {
        Collections.sort(array);
    }

    /**
     * Returns an ascending copy of the doubles, leaving the input list's order as it was.
     */
    private List<Double> sortDoubleList(List<Double> array)
    {
        List<Double> list = new ArrayList<Double>();
        list.addAll(array);
        Collections.sort(list);

        return list;
    }

    /**
     * Builds one BPWave per snList position from the same position of all three lists; if peakList
     * or pointList is shorter, get throws IndexOutOfBoundsException.
     */
    private void readBPWave(List<BPWave> readWaveArray, List<Integer> snList, List<Integer> peakList, List<Integer> pointList)
    {
        if (readWaveArray == null) return;

        for (int i=0;i<snList.size();i++)
        {
            BPWave bpwavedata = new BPWave(snList.get(i), pointList.get(i), peakList.get(i));
            readWaveArray.add(bpwavedata);
        }
    }

    /**
     * Returns the larger of the sample's value and the running maximum.
     */
    private int processBigForBPWaveArray(BPWave databpwave_temp, int originalValue) {
        if (databpwave_temp.getValue() > originalValue) {
            return databpwave_temp.getValue();
        } else {
            return originalValue;
        }
    }

    /**
     * Returns the smaller of the sample's value and the running minimum.
     */
    private int processLessForBPWaveArray(BPWave databpwave_temp, int originalValue) {
        if (databpwave_temp.getValue() < originalValue) {
            return databpwave_temp.getValue();
        } else {
            return originalValue;
        }
    }

    /**
     * Scans valley_buffer_num samples from minpoint-offset with the running minimum and maximum
     * starting at local_min. The candidate is a valley when it is the window minimum and the
     * window maximum is higher; a window that is 90 everywhere fails.
     */
    private boolean isValley(int valley_buffer_num, int minpoint, int buffer_index_offset, int buffer_min, int buffer_max, int local_min) {
        BPWave databpwave_temp;
        boolean isvalley;

        for (int k=0;k<valley_buffer_num;k++)
        {
            databpwave_temp = BPWaveArray.get(minpoint-buffer_index_offset + k);
            {
                buffer_min = processLessForBPWaveArray(databpwave_temp, buffer_min);
                buffer_max = processBigForBPWaveArray(databpwave_temp, buffer_max);
            }
        }
        isvalley = ((local_min==buffer_min) & (local_min<buffer_max));
        return isvalley;
    }

    /**
     * Records the point, then advances i while the sample at i is flagged 1 or -1 and i is inside
     * the list, returning the new i and the last sample read through result. If the run reaches
     * the end, i equals BPWaveArray.size(), which ends the caller's loop.
     */
    private void processIsExtreme(int location, int value, boolean peak,
                                  BPWave databpwave1, int i, List<Object> result) //result size => 2
    {
        RRPoint dataRR = new RRPoint(location, value, peak);
        RRLocationArray.add(dataRR);
        while ((databpwave1.getIsExtreme()==1 || databpwave1.getIsExtreme()==(-1)) && i<BPWaveArray.size())
        {
            i=i+1;
            if (i<BPWaveArray.size())
            {
                databpwave1 = BPWaveArray.get(i);
            }
        }

        result.add(i);
        result.add(databpwave1);
    }

    /**
     * Writes one value with the putter matching its runtime type and commit, which blocks until
     * stored; any other type throws RuntimeException. Each call opens the file named by
     * shared_preference_name in private mode.
     */
    private void setValueToSharedPreferences(Context context, String configName, Object configValue) {
        if (configValue instanceof Boolean) {
            context.getSharedPreferences(shared_preference_name, Context.MODE_PRIVATE).edit().putBoolean(configName, (Boolean) configValue).commit();
        } else if (configValue instanceof Float) {
            context.getSharedPreferences(shared_preference_name, Context.MODE_PRIVATE).edit().putFloat(configName, (Float) configValue).commit();
        } else if (configValue instanceof Integer) {
            context.getSharedPreferences(shared_preference_name, Context.MODE_PRIVATE).edit().putInt(configName, (Integer) configValue).commit();
        } else if (configValue instanceof Long) {
            context.getSharedPreferences(shared_preference_name, Context.MODE_PRIVATE).edit().putLong(configName, (Long) configValue).commit();
        } else if (configValue instanceof String) {
            context.getSharedPreferences(shared_preference_name, Context.MODE_PRIVATE).edit().putString(configName, (String) configValue).commit();
        } else {
            throw new RuntimeException("Save fail");
        }
    }

    /**
     * Reads with the getter matching the default's class. A stored value of another type raises
     * ClassCastException and the default is returned; any other exception also returns the
     * default, so a null default yields null. A default of an unsupported class reaches the
     * RuntimeException.
     */
    private Object getValueFromSharedPreferences(Context context, String configName, Object configDefaultValue) {
        try
        {
            if (configDefaultValue.getClass() == Boolean.class) {
                return context.getSharedPreferences(shared_preference_name, Context.MODE_PRIVATE).getBoolean(configName, (Boolean) configDefaultValue);
            } else if (configDefaultValue.getClass() == Float.class) {
                return context.getSharedPreferences(shared_preference_name, Context.MODE_PRIVATE).getFloat(configName, (Float) configDefaultValue);
            } else if (configDefaultValue.getClass() == Integer.class) {
                return context.getSharedPreferences(shared_preference_name, Context.MODE_PRIVATE).getInt(configName, (Integer) configDefaultValue);
            } else if (configDefaultValue.getClass() == Long.class) {
                return context.getSharedPreferences(shared_preference_name, Context.MODE_PRIVATE).getLong(configName, (Long) configDefaultValue);
            } else if (configDefaultValue.getClass() == String.class) {
                return context.getSharedPreferences(shared_preference_name, Context.MODE_PRIVATE).getString(configName, (String) configDefaultValue);
            }
        }
        catch(ClassCastException cce)
        {
            return configDefaultValue;
        }
        catch(Exception e)
        {
            return configDefaultValue;
        }
        throw new RuntimeException("Restore fail");
    }
}
