/*
 * Decodes 8-byte packets carried as pulses in 16-bit audio samples and passes them to a
 * ReceiveCommandListener. After startRead, callers queue sample chunks with addData. A background
 * ReadThread takes one chunk per 50 ms pass and feeds it to soundDecode, which filters it with
 * preProcess and appends it to recordbuf. soundDecode first waits for more than 2000 quiet samples
 * in a row to set noise thresholds, then locks onto an edge, reads 37-sample bit slots into bytes,
 * and checks the 0x51 header and the trailing checksum. It resets to the quiet search after each
 * packet or header error, and all decoder state lives in fields that persist between calls.
 */
package com.velveria.pclinklibrary.connection;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

public class AudioProcess 
{
	/**
	 * Posted by the read thread when its loop ends; ReadHandler then drops the thread and handler
	 * references.
	 */
	private final int MESSAGE_STOP_THREAD = 1;
	private final int kOutputBus = 0;
	private final int kInputBus  = 1;
	private final int SAMPLE_RATE      = 44100;
	private final int OUT_SAMPLE_RATE  = 44100;
	private final int kSineFrequency   = 21000;
	private final int AMPLITUDE        = 32768;
	
	private final int MAXBUFSIZE = 1024;
	
	private final int OUTCHNUM         = 2;
	private final int CH_NUM           = 1;
	private final int DISPLAY_DOWNSAMPLE = 1; 
	/**
	 * Number of chunks whose peaks are collected in pkt_max_array and pkt_min_array before the
	 * noise levels are recomputed from them.
	 */
	private final int PKT_PER_SEC       = 44;
	/**
	 * Samples per bit slot; decoding also keeps 20 spare samples so reads at index i+2 stay in
	 * range.
	 */
	private final int POINT_PER_BIT     = 37;
	/**
	 * Multiplier on diff_max_n giving the edge threshold; with diff_max_n clamped to at most -300
	 * the threshold is at most -2400.
	 */
	private final int ONE_EDGE_DEFAULT  = 8;
	private final int ZERO_EDGE_DEFAULT = 5;
	
	private final int NOISE_LEVEL_P = 2000;
	private final int NOISE_LEVEL_N = -2000;
	/**
	 * The edge search starts only after more than this many quiet samples in a row.
	 */
	private final int SILENT_TIME   = 2000; // initial time to collect noise
	private final int DIFF_P_MIN    = 300;
	private final int DIFF_N_MIN    = -300;
	/**
	 * The quiet band is never narrower than ±300, even when noiseStd_P and noiseStd_N are smaller.
	 */
	private final int NOISE_MIN_P   = 300;
	private final int NOISE_MIN_N   = -300;
	
	private final boolean NOTCH_FILTER = true;
	
	/**
	 * The first decoded byte of each packet must equal this or the decoder resets.
	 */
	private final int TDBUS_HEADER     = 81; // 0x51
	
	private float theta;
	private float gain;
	private short [] soundwave;              //the array used for display
	private short [] debugwave;              //the array used for display
	
	/**
	 * Filtered samples not yet consumed by decoding; leftovers carry over to the next soundDecode
	 * call.
	 */
	private List<Short> recordbuf;           //list for processing
	private List<Short> recordbuf_pre;
	
	private ReceiveCommandListener mReceiveCommandListener;
	
	private List<Byte> decodeBit;
	private List<Byte> decodeByteBuf;
	private List<Byte> decodeByteArray;
	/**
	 * Rolling window of the newest 2048 filtered samples, used to capture the samples around the
	 * sync edge into debugwave.
	 */
	private List<Short> triggerBuffer;
	private boolean trigger_flag;
	
	private int decode_num;
	/**
	 * Position in the bit frame: 1 to 8 are data bits, 9 is the slot after them, and 0 means
	 * waiting for the edge that starts the next byte.
	 */
	private int bit_num;
	
	/**
	 * Decoder phases: detectStart after a quiet period, clockSync after the first edge,
	 * headerMatch after the first byte equals TDBUS_HEADER.
	 */
	private boolean detectStart;
	private boolean clockSync;
	private boolean headerMatch;
	
	private int silent_count;
	private int pktCount;
	private int [] pkt_max_array;
	private int [] pkt_min_array;
	
	private int initialTime;
	
	/**
	 * Upper and lower quiet-band limits, recomputed every 44 chunks and again when detection
	 * starts.
	 */
	private int noiseStd_P;
	private int noiseStd_N;
	
	/**
	 * Largest and smallest sample of the current run of quiet samples; any loud sample resets both
	 * to 0.
	 */
	private int diff_max_p;
	private int diff_max_n;
	
    private int diff_max_temp;  
	private int diff_sum;
	private double diff_mean;
	private int envNoise;
	
	//HISTORY record
	private int missCount;
	private float SNR;
	private int decodeCount;
	private int HdErrCount;
	private boolean micPresent;
	
    /**
     * Filter history holding the last three inputs and outputs, kept across preProcess calls so
     * filtering runs on continuously over chunk boundaries.
     */
    private double[] buffer_x;
    private double[] buffer_y;
    
    private ReadThread mReadThread;
    private ReadHandler mReadHandler;
    
    
    
    /**
     * Receives an 8-byte list when the checksum matches, or those 8 bytes plus a trailing 2 when
     * it does not; it is invoked from soundDecode on the read thread.
     */
    public interface ReceiveCommandListener 
    {
		public void onReceiveCommand(List<Byte> buff);
    }
    
    public AudioProcess(ReceiveCommandListener listener)
    {
    	mReceiveCommandListener = listener;
    	
		soundwave  = new short[MAXBUFSIZE];
		debugwave  = new short[2048];
		
		recordbuf      = new ArrayList<Short>();
		recordbuf_pre  = new ArrayList<Short>();
		decodeBit      = new ArrayList<Byte>();
		decodeByteBuf  = new ArrayList<Byte>();
		decodeByteArray = new ArrayList<Byte>();
		
		triggerBuffer = new ArrayList<Short>();
		trigger_flag  = false;
		
		decode_num   = 0;
		bit_num      = 0;
		detectStart  = false;
		clockSync    = false;
		headerMatch  = false;
		silent_count = 0;
		
		pktCount = 0;
		pkt_max_array = new int[PKT_PER_SEC]; 
		pkt_min_array = new int[PKT_PER_SEC]; 
		
		initialTime = 0;
		diff_max_p  = 0;
		diff_max_n  = 0;
		diff_max_temp = 0;
		diff_sum = 0;
		diff_mean = 0;
		
	    buffer_x = new double [] {0, 0, 0};
	    buffer_y = new double [] {0, 0, 0};	 
    }
    
    /**
     * Filters one chunk and advances the decoder as far as the buffered samples allow; a packet
     * can span many calls.
     */
    public void soundDecode(short[] data, int len)
    {
		//decode process
    	int diff_energy = 0;
		
		boolean one_edge  = false;
		boolean zero_edge = false;
		
		byte one = 0x01;
		byte  zero  = 0x00;
		int one_edge_th  = ONE_EDGE_DEFAULT;
		int zero_edge_th = ZERO_EDGE_DEFAULT;
		int i, k, j;

		recordbuf_pre = preProcess(data, len);
	    recordbuf.addAll(recordbuf_pre);
     
		// Before sync, triggerBuffer keeps the newest 2048 samples. After the sync edge trims it,
		// it refills to 2048, and each later call copies it into debugwave.
		if(trigger_flag == false) {			
		    addToListEnd(triggerBuffer, recordbuf_pre, 0, recordbuf_pre.size(), 2048);
		}
		else if(trigger_flag == true){
			if(triggerBuffer.size() < 2048){
				addToListEnd(triggerBuffer, recordbuf_pre, 0, recordbuf_pre.size(), 2048);
			}
			else {
				addListToArray(debugwave, triggerBuffer, 0, 2048);
			}
		}
        recordbuf_pre.clear();
	

		if(detectStart == true){
		    	
			// Clamping keeps the edge threshold at least 8 × 300 = 2400 below zero even after a
			// very quiet period.
			if (this.diff_max_p < DIFF_P_MIN) {
				this.diff_max_p = DIFF_P_MIN;
			}
			if (this.diff_max_n > this.DIFF_N_MIN) {
				this.diff_max_n = this.DIFF_N_MIN;
			}
			
				// More than 57 samples are needed so that index i+2, with i up to 36, stays inside
				// recordbuf.
				while((recordbuf.size() > POINT_PER_BIT + 20)){
					if (mReadThread != null) {
						if (!mReadThread.isAlive()) {
							return;
						}
					}
					if(clockSync == false){
						//Clock Sync
						
						diff_energy = recordbuf.get(0+1).shortValue() + recordbuf.get(0+2).shortValue() - Math.abs(recordbuf.get(0).shortValue()*2);
						if(diff_max_temp > diff_energy) diff_max_temp = diff_energy;
						if(diff_energy < 0 && diff_energy < one_edge_th * this.diff_max_n) {
							clockSync = true;
							bit_num++;
							trigger_flag = true;
							// Keeps only the triggerBuffer samples after its first 1500;
							// clearListRange removes nothing if it holds fewer.
							clearListRange(triggerBuffer, 0, 1500); // clear rest
							
							// Skips 18 samples, half a slot past the edge, before the first data
							// slot is searched; without an edge the search slides on by 2 samples.
							clearListRange(recordbuf, 0, (int)Math.floor(POINT_PER_BIT * 0.5));
						}
						else{
							clearListRange(recordbuf, 0, 2);
						}
					}
					else { // clockSync = ture
						one_edge  = false;
						zero_edge = false;
						// Looks for an edge within one 37-sample slot; because i is incremented
						// after the hit, i ends one past the edge position.
						for(i = 0; !one_edge & !zero_edge & (i < POINT_PER_BIT); i++){	
							if (mReadThread != null) {
								if (!mReadThread.isAlive()) {
									return;
								}
							}

							diff_energy = recordbuf.get(i+1).shortValue() + recordbuf.get(i+2).shortValue() - Math.abs(recordbuf.get(i).shortValue());
							if(diff_energy < 0 && diff_energy < one_edge_th * this.diff_max_n) {
								one_edge = true;
							}

						}
						if(one_edge == true) {
							if(bit_num >= 1 && bit_num <= 8){
								decodeBit.add(one);
								decode_num++;
							}
							// At bit_num 0 the edge starts a new byte frame, so the decoder
							// realigns to half a slot past it.
							if(bit_num == 0){
								clearListRange(recordbuf, 0, (int)(i+Math.floor(POINT_PER_BIT*0.5)));
							}						else{
								// An edge found in the first 27 positions realigns the same way,
								// while a later one advances a full slot. Example: an edge at
								// index 4 leaves i at 5 and drops 5 + 18 = 23 samples.
								if(i < POINT_PER_BIT*0.75) clearListRange(recordbuf, 0, (int)(i+Math.floor(POINT_PER_BIT*0.5)));
								else clearListRange(recordbuf, 0, POINT_PER_BIT);
							}
							bit_num++;
						}
						else{
							if(bit_num >= 1 && bit_num <= 8) {
								decodeBit.add(zero);
								decode_num++;
							}
							// With no edge, bit_num 0 stays 0, so the decoder keeps waiting slot
							// by slot for a start edge.
							if(bit_num > 0) bit_num++;
							clearListRange(recordbuf, 0, POINT_PER_BIT);
						}
						if(bit_num > 9) {
							bit_num = 0;
						}
					}		    	   
					if(decodeBit.size() >= 8) {
						byte byte_convert = 0;
						for (j = 0; j < 8; j++) {
							if (mReadThread != null) {
								if (!mReadThread.isAlive()) {
									return;
								}
							}
							// Bits arrive least significant first: 1,0,0,0,1,0,1,0 gives 1 + 16 +
							// 64 = 81, the header value.
							byte_convert += decodeBit.get(j)<<j;
						}
						decodeByteArray.add(byte_convert);
						clearListRange(decodeBit, 0, 8);
						decode_num -= 8;

						// On a wrong first byte every buffer and phase flag is reset, so the next
						// packet again needs a quiet period first.
						if(headerMatch == false) {
							if((decodeByteArray.get(0).byteValue() & 0xFF) == TDBUS_HEADER) headerMatch = true;
							else {   //Header error => initialization
								HdErrCount++;
	
								clearListRange(decodeBit, 0, decodeBit.size());
								clearListRange(decodeByteArray, 0, decodeByteArray.size());
								clearListRange(recordbuf, 0, recordbuf.size());
								this.detectStart = false;
								this.clockSync   = false;
								this.bit_num = 0;
								this.decode_num = 0;
							}
						}
						else {   // header is correct
							// A packet is 8 bytes, header first and checksum last. sendBuff is a
							// fresh list, so the listener can keep it after the buffers are
							// cleared.
							if(decodeByteArray.size() == 8) {					   			  
								if(confirmCheckSum(decodeByteArray) == true) {
									List<Byte> sendBuff = new ArrayList<Byte>();
									decodeByteBuf.clear();
									decodeByteBuf.addAll(decodeByteArray);
									sendBuff.addAll(decodeByteArray);
									mReceiveCommandListener.onReceiveCommand(sendBuff);
								}
								else {
									List<Byte> sendBuff = new ArrayList<Byte>();
									sendBuff.addAll(decodeByteArray);
									sendBuff.add((byte)2);
									mReceiveCommandListener.onReceiveCommand(sendBuff);
								}
								// After either outcome the decoder returns to quiet-period
								// detection, and any samples still in recordbuf are discarded.
								clearListRange(decodeBit, 0, decodeBit.size());
								clearListRange(decodeByteArray, 0, decodeByteArray.size());
								clearListRange(recordbuf, 0, recordbuf.size());
								this.detectStart = false;
								this.clockSync   = false;
								this.headerMatch = false;
								this.bit_num     = 0;
								this.decode_num  = 0;
							}
						}
					}
				}

		}
		else { // detect start == false, find start point
			// A chunk may hold fewer than 1024 samples, or none.
			if (recordbuf.isEmpty()) return;
			// Update STD Threshold
			int pkt_max = recordbuf.get(0).shortValue();
			int pkt_min = recordbuf.get(0).shortValue();
			
			// Scans at most 1024 samples, no more than the buffer holds, and stops early once more
			// than 2000 quiet samples in a row have been seen.
			for(i=0; i<MAXBUFSIZE & i<recordbuf.size() & this.silent_count <= this.SILENT_TIME; i++){
				if (mReadThread != null) {
					if (!mReadThread.isAlive()) {
						return;
					}
				}
				int diff_temp = recordbuf.get(i).shortValue();
				int noiselevel_p = 0;
				int noiselevel_n = 0;
				
				if (this.noiseStd_P > this.NOISE_MIN_P)
					noiselevel_p = this.noiseStd_P;
				else
				    noiselevel_p = this.NOISE_MIN_P;
				
				if (this.noiseStd_N < this.NOISE_MIN_N)
					noiselevel_n = this.noiseStd_N;
				else
					noiselevel_n = this.NOISE_MIN_N;		
				
				// A quiet sample extends the run and its extremes, while a loud one restarts the
				// count, so only consecutive quiet samples count toward SILENT_TIME.
				if(recordbuf.get(i).shortValue() <= noiselevel_p & recordbuf.get(i).shortValue() >= noiselevel_n){
					this.silent_count++;
					this.diff_sum += Math.abs(diff_temp);
					if(this.diff_max_p < diff_temp) this.diff_max_p = diff_temp;
					if(this.diff_max_n > diff_temp) this.diff_max_n = diff_temp;
				}
				else{
					this.silent_count = 0;
					this.diff_sum     = 0; 
					this.diff_max_p    = 0;
					this.diff_max_n    = 0;
				}
				
				if(recordbuf.get(i).shortValue() > pkt_max) pkt_max = recordbuf.get(i).shortValue();
				if(recordbuf.get(i).shortValue() < pkt_min) pkt_min = recordbuf.get(i).shortValue();

			}
			
			// Removes only the scanned samples; when the scan stopped early on silence, the rest
			// stay for the edge search on the next call.
			clearListRange(recordbuf, 0, i); // clear this section

			pkt_max_array[this.pktCount] = pkt_max;
			pkt_min_array[this.pktCount] = pkt_min;
			int max_p_signal;
			int min_p_signal;
			int max_n_signal;
			int min_n_signal;
			// Every 44 chunks, each pair of neighbouring chunks j and j+1 yields a higher peak (at
			// least 0) and a lower trough (at most 0). The smallest pair peak and the trough
			// closest to zero, each widened by 250, become the new quiet band.
			if(this.pktCount >= this.PKT_PER_SEC - 1){
				if(this.initialTime >= 0){
					max_p_signal = pkt_max_array[0];
				    min_p_signal = pkt_max_array[0];
				    max_n_signal = pkt_min_array[0];
				    min_n_signal = pkt_min_array[0];
				    
				    for(j=0; j<this.PKT_PER_SEC-1; j++)
				    {
				    	if (mReadThread != null) {
							if (!mReadThread.isAlive()) {
								return;
							}
						}
				    	pkt_max = 0;
				    	pkt_min = 0;
				    	for(k=0; k<2; k++)
				    	{
				    		if (mReadThread != null) {
								if (!mReadThread.isAlive()) {
									return;
								}
							}
				    		if(pkt_max < pkt_max_array[j+k]) pkt_max = pkt_max_array[j+k]; 
				    		if(pkt_min > pkt_min_array[j+k]) pkt_min = pkt_min_array[j+k];
				    	}
				    	if(max_p_signal < pkt_max) max_p_signal = pkt_max;
				    	if(min_p_signal >  pkt_max) min_p_signal = pkt_max;
				    	if(max_n_signal >  pkt_min) max_n_signal = pkt_min;
				    	if(min_n_signal < pkt_min) min_n_signal = pkt_min;
				    }
				    
				    this.noiseStd_P = min_p_signal + this.NOISE_LEVEL_P/8;
				    if (this.noiseStd_P > 10000) this.noiseStd_P = 10000;

				    this.noiseStd_N = min_n_signal - this.NOISE_LEVEL_P/8;
				    if (this.noiseStd_N < -10000) this.noiseStd_N = -10000;
				    // envNoise is half the band width less 250 per side: limits 550 and -550 give
				    // (1100 - 500) / 2 = 300. SNR uses integer division, so 3000 / 300 and 3100 /
				    // 300 both give 10.
				    this.envNoise = (this.noiseStd_P - this.noiseStd_N - this.NOISE_LEVEL_P/4) / 2;
				    if (this.envNoise == 10000) 
				    	this.SNR = 1;
				    else if (this.envNoise != 0)
				    	this.SNR = max_p_signal / this.envNoise;
				}
				else this.initialTime++;
				// pktCount cycles from 0 to 43, so it always indexes inside the 44-slot arrays;
				// missCount counts full windows that passed without a start.
				this.pktCount = 0;
				this.missCount++;
			}
			else this.pktCount++;
			    			
			// More than 2000 quiet samples in a row start detection, with the band taken from that
			// run's extremes plus 250. Example: extremes 400 and -350 give 650 and -600.
			if(this.silent_count > this.SILENT_TIME){
				this.detectStart = true;
				this.pktCount = 0;
				this.silent_count = 0;
				this.diff_mean  = this.diff_sum / (double)this.SILENT_TIME;

				this.noiseStd_P = this.diff_max_p + this.NOISE_LEVEL_P/8;
				this.noiseStd_N = this.diff_max_n - this.NOISE_LEVEL_P/8;
				if (this.noiseStd_P > 10000) this.noiseStd_P = 10000;
				if (this.noiseStd_N < -10000) this.noiseStd_N = -10000;
				this.envNoise = (this.noiseStd_P - this.noiseStd_N - this.NOISE_LEVEL_P/4) / 2;

				// SNR is set to 20 only when detection starts before any 44-chunk window has
				// completed.
				if(missCount==0) this.SNR = 20;
				if(this.diff_mean < 200) this.diff_mean = 200;
			}
		}
	}
	
	public List<Short>  preProcess(short[] data, int len)
	{
		List<Short> dspSignal = new ArrayList<Short>();
		double [] iir_b = {0.8704, 1.7214, 0.8704};
		double [] iir_a = {1.0000, 1.7214, 0.7409};
		
		double dspsignaltmp;
		short dsp_signal = 0;
		
		for(int i = 0; i < len; i++){
			buffer_x[0] = buffer_x[1];
			buffer_x[1] = buffer_x[2];
			buffer_x[2] = data[i];
			buffer_y[0] = buffer_y[1];
			buffer_y[1] = buffer_y[2];
			
			if(NOTCH_FILTER)
				 buffer_y[2] = (iir_b[0] * buffer_x[2]) + (iir_b[1] * buffer_x[1]) + (iir_b[2] * buffer_x[0]) - (iir_a[1] * buffer_y[1]) - (iir_a[2] * buffer_y[0]);   
			else buffer_y[2] = buffer_x[2];
			
			dspsignaltmp = buffer_y[2]+0.5; 
			dsp_signal = (short)Math.floor(dspsignaltmp);
			dspSignal.add(dsp_signal);
		}	

		return dspSignal;
	}
	
    /**
     * Adds every element but the last as a signed byte and compares the low 8 bits with the last
     * element; signed and unsigned sums agree in those bits. Example: 0x51, 0x01 and five zeros
     * sum to 0x52. A null list returns false.
     */
    public static boolean confirmCheckSum(List<Byte> list) 
    {
    	boolean result = false;
    	
    	int check_sum = 0;
    	
    	if(list != null)
    	{
    		for(int i = 0; i < list.size()-1; i++)
    		{
                    check_sum += list.get(i);
    		}
    		
    		if((byte)(check_sum & 0xFF) == list.get(list.size()-1)) result = true;    		
            
            return result;
    	}
    	else
    	{
    		return result;
    	}
    }

	/**
	 * Removes len elements from start only when the list is an ArrayList holding at least start +
	 * len elements. Otherwise it removes nothing and returns false, so a count that is too large
	 * or zero does nothing.
	 */
	private boolean clearListRange(Object list, int start, int len)
	{
		boolean result = false;
		
		if(start >= 0 & len > 0)
		{
			if(list.getClass().equals(new ArrayList<Byte>().getClass()))
			{
				List<Byte> tmpList = (List<Byte>)list;
				
				if(tmpList.size() > (start + len - 1))
				{
					result = true;
					
					tmpList.subList(start, start+len).clear();
				}
			}
			else if(list.getClass().equals(new ArrayList<Short>().getClass()))
			{
				List<Short> tmpList = (List<Short>)list;
				
				if(tmpList.size() > (start + len - 1))
				{
					result = true;
					
					tmpList.subList(start, start+len).clear();
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Appends the source range and drops the oldest elements beyond max_len: 2000 held plus 100
	 * new leaves the newest 2048. An empty range appends nothing.
	 */
	private boolean addToListEnd(List<Short> dest, List<Short> source, int start, int len, int max_len)
	{
		boolean result = false;
		
		if(source != null & dest != null & start >= 0 && len > 0)
		{
	        dest.addAll(source.subList(start, start+len));
	        
	        if(dest.size() > max_len)
	        {	        	
	        	dest.subList(0, dest.size()-max_len).clear();	        	
	        }
	        
	        result = true;
		}
		
		return result;
	}
	
	/**
	 * Copies len elements from source, starting at start, into dest from index 0; source must hold
	 * start + len elements and dest must have len slots.
	 */
	private boolean addListToArray(short[] dest, List<Short> source, int start, int len)
	{
	    boolean result = false;
		
		if(source != null & start >= 0 && len > 0)
		{
			for(int i = 0; i < len; i++)
			{
				dest[i] = source.get(start + i);
			}
			
			result = true;
			
			return result;
		}
		else
		{
			return result;
		}		
	}
	
	/**
	 * Overwrites the first len elements of dest with set, so dest must already contain at least
	 * len elements.
	 */
	private boolean addArrayToList(List<Short> dest, short[] source, int start, int len)
	{
	    boolean result = false;
		
		if(dest != null & start >= 0 && len > 0)
		{
			for(int i = 0; i < len; i++)
			{
				dest.set(i, source[start + i]);
			}
			
			result = true;
			
			return result;
		}
		else
		{
			return result;
		}		
	}
	
    /**
     * Creates the thread and handler once. The no-argument Handler binds to the calling thread's
     * Looper, so this must run on a thread that has one, and the stop message is handled there.
     */
    public void startRead()
    {
    	if(mReadThread == null)
    	{
    		mReadThread = new ReadThread();
    		mReadHandler = new ReadHandler();
    		
    		mReadThread.start();
    	}
    }
    
    /**
     * Chunks passed before startRead, or after the thread is cleared, are dropped. The array is
     * queued by reference, so the caller must not refill it.
     */
    public void addData(short[] data)
    {
    	if(mReadThread != null)
    	{
    		while(mReadThread.isSync())
    		{
    			Thread.yield();
    		}
    		
    		mReadThread.setData(data);
    	}
    }
    
    /**
     * Only ends the loop; the thread finishes its current pass, including up to 50 ms of sleep,
     * before posting MESSAGE_STOP_THREAD.
     */
    public void stopRead()
    {
    	if(mReadThread != null)
    	{
    		mReadThread.stopRun();
    	}	
    }
    
    private class ReadThread extends Thread
    {
        /**
         * Set while setData or getData runs; addData and run spin on it before calling them.
         */
        private boolean             sync      = false;
    	private volatile boolean    isReading = false;
    	private List<short[]>       mDatas    = new ArrayList<short[]>();
    	
    	public ReadThread()
    	{
    		
    	}  	  	
    	
    	public boolean isSync()
    	{
    		return sync;
    	}
    	
    	public void stopRun()
    	{
    		isReading = false;
    	}
    	
    	public synchronized void setData(short[] data)
    	{
    		sync = true;
    		mDatas.add(data);
    		sync = false;
    	}
    	
        /**
         * Takes the oldest chunk, so chunks are decoded in the order addData queued them.
         */
        private synchronized short[] getData()
        {
        	sync = true;
        	
        	if(mDatas.size() == 0)
        	{
        		return null;
        	}
        	else
        	{
        		short[] result = mDatas.get(0);
        		mDatas.remove(0);
        		
        		sync = false;
        		return result;
        	}
        }
    	
    	@Override
    	public void run()
    	{
    		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
    		
    		isReading = true;
    		
    		// Decodes at most one chunk per pass and then sleeps 50 ms, so the queue grows if
    		// chunks arrive more than 20 times a second.
    		while(isReading)
    		{
    			if(mDatas.size() > 0)
    			{
    				while(sync)
    				{
    					Thread.yield();
    				}
    				
    				short[] data = getData();
    				
    				if(data != null)
    				{
    					soundDecode(data, data.length); 
    				}
    			}
    			
    			try 
    			{
					Thread.sleep(50);
				}
    			catch (InterruptedException e) 
				{
					e.printStackTrace();
				}	
    		}
    		
    		mReadHandler.sendEmptyMessage(MESSAGE_STOP_THREAD);
    	}
    }
    
    private class ReadHandler extends Handler
    {
    	@Override
    	public void handleMessage(Message msg)
    	{
    		super.handleMessage(msg);
    		
    		switch(msg.what)
    		{
    		// Clearing both references lets a later startRead create a new thread.
    		case MESSAGE_STOP_THREAD:
    			mReadThread = null;
    			mReadHandler = null;
    			break;
    			
    		default:
    			break;
    		}
    	}
    }   
}
