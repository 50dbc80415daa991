/*
 * Links a meter to the phone through the headset jack. A write thread streams a generated
 * 10-second sine tone to the stereo output. A read thread records mono microphone input and sends
 * each block both to the ReadDataListener, through readHandler, and to AudioProcess. Commands that
 * AudioProcess reports reach mParseDataListener through AudioVelveriaCmdProc when they are 8 bytes
 * long; each callback stores readings, notifies audioConnectionListener and sets the processor's
 * next MeasureStatus. Powering on raises the music stream volume, and a StopTimer keeps power on
 * locked for a while after a power off or a headset plug. A watchdog thread reports a timeout when
 * the processor status stays unchanged too long.
 */
package com.velveria.pclinklibrary.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.velveria.pclinklibrary.connection.AudioVelveriaCmdProc.MeasureStatus;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.BloodGlucoseType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.User;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.business.service.MeterCmdService;
import com.velveria.pclinklibrary.util.StopTimer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Bridges a meter on the headset jack. A high-frequency tone is played on the output while powered
 * on, and microphone input is handed to AudioProcess. Each 8-byte command it decodes drives the
 * AudioVelveriaCmdProc state machine, and results go to audioConnectionListener.
 */
public class AudioConnection {

    private static final String TAG = "AudioConnection";

    // feature switch
    private final boolean PCLINKLIB_DEBUG = false;          // default:false  show debug message log switch. suggest:false

    // parameter
    private final int POWER_ON_DELAY = 2000;
    /**
     * HCT readings above this count as out of range in OnReadValue; they are stored as 0, or only
     * flagged, never reported as is.
     */
    private final int HCT_VALUE_MAX = 80;
    /**
     * Hb is derived as (int)(HCT * 0.34); for example HCT 42 gives 14.28, truncated to 14.
     */
    private final float HCT_TO_HB_FACTOR = 0.34f;
    /**
     * Firmware build date threshold: OnFWVersion sets fw_ver to 1 only for dates strictly after
     * it, and a date equal to it keeps 0.
     */
    private final int FW_TH_YEAR = 2015;
    private final int FW_TH_MONTH = 12;
    private final int FW_TH_DAY = 3;

    // handler
    private final int MESSAGE_RECV_DATA = 1;
    /**
     * Bundle keys for one recorded block: the shorts array and its length.
     */
    private final String MESSAGE_RECV_DATA_PARAM1 = "MESSAGE_RECV_DATA_PARAM1";
    private final String MESSAGE_RECV_DATA_PARAM2 = "MESSAGE_RECV_DATA_PARAM2";
    /**
     * Shares the value 1 with MESSAGE_RECV_DATA without clashing, because it goes to
     * measureHandler and never to readHandler.
     */
    private final int MESSAGE_TIMEOUT = 1;
    private final int MESSAGE_STOP = 2;
    /**
     * Posted by MusicIntentReceiver to readHandler for headset state extras 0 and 1.
     */
    private final int MESSAGE_HEADSET_UNPLUGGED = 91;
    private final int MESSAGE_HEADSET_PLUGGED = 92;
    private final String HEADSET_NAME = "HEADSET_NAME";
    private final String HEADSET_MICROPHONE = "HEADSET_MICROPHONE";

    // prepare POW_ON lock timer
    private StopTimer mPowerOnTimer;
    /**
     * Starts false and becomes true only when a lock timer finishes in mStopTimerListener; both
     * powerOn(false) and preparePowerOn check it.
     */
    private boolean mCanPowerOn;
    /**
     * At most one pending listener, which preparePowerOn parks while power on is locked; the
     * timer's onFinish calls it once with true and clears it, and powerOff drops it.
     */
    public PowerOnListener mPowerOnHandler;

    private AudioProcess mAudioProcess;
    private AudioVelveriaCmdProc mAudioVelveriaCmdProc;

    /**
     * 0 or 1 as set by OnFWVersion; 1 turns on the stricter HCT-first and auto-QC acceptance rules
     * in OnReadValue.
     */
    private int fw_ver;
    /**
     * Bit mask of readings received in the current result: 0x01 glucose, 0x02 ketone, 0x04 UA,
     * 0x08 CHOL, 0x10 HCT taken, 0x20 out-of-range HCT seen before any value. It is cleared by
     * init, powerOff and a completed pair.
     */
    private int HCTCombine;
    /**
     * Set by OnCodeCard and cleared by OnCodeCardRemove; while true, OnStripType decodes the code
     * number as a code-card id.
     */
    private boolean isCodeCard;
    /**
     * isError blocks further error handling until a strip pull-out. isErrorReStart allows only one
     * restart per error.
     */
    private boolean isError;
    private boolean isErrorReStart;

    /**
     * Latest stored readings; mUaValue holds tenths converted to a float, so a raw 65 becomes 6.5.
     */
    private int mHctValue;
    private float mUaValue;
    private int mCholValue;
    private int mHbValue;
    private int mBgValue;
    private int mKetoneValue;
    private BloodGlucoseType mStripType;

    /**
     * True only when the strip type byte is 0x36; when false, HCT and Hb are reported as 0.
     */
    private boolean enHCT;
    /**
     * Set by the first out-of-range HCT after a value arrives, so that HCT is skipped once;
     * cleared when an HCT is taken.
     */
    private boolean isHCTErr;
    /**
     * Type passed to the listener with each value: AC and PC are reported as General, and other
     * data types pass through.
     */
    private BloodGlucoseType mBgMachineOrgType;
    /**
     * Set by setDataType and defaulted to General on the first reading. A QC reading overwrites it
     * with QC, and it stays QC until setDataType changes it.
     */
    private BloodGlucoseType mBgDataType;
    /**
     * Set when an HCT reading equals 0xA55A and cleared by OnFWVersion; with fw_ver 1 it decides
     * whether normal or QC readings are accepted.
     */
    private boolean isAutoQC;

    // measure timeout thread
    private measureThread mMeasureThread;
    /**
     * Created together with mMeasureThread and cleared by its own handleMessage, so a non-null
     * mMeasureThread means a watchdog is still running or about to post.
     */
    private measureHandler mMeasureHandler;
    /**
     * Seconds taken from byte 4 of the strip type reply; 0 selects the watchdog's 10 s default and
     * a StripType status in OnStripType.
     */
    private int measureTime;
    /**
     * Counts measure values accepted since the last OnResultAvailable, which resets it to 0.
     */
    private int wait_count;

    /**
     * Engineer mode readings, reset to -1 by OnResultAvailable and filled from OnReadValue types
     * 4, 5, 6, the measure values and HCT.
     */
    private int eng_Mdata;
    private int eng_dcCurrent;
    private int eng_acCurrent;
    private int eng_rcode;
    private int eng_HCT;

    /**
     * While false, the read and write loops only sleep for 1 s per pass, so no tone is played and
     * no input is processed.
     */
    private boolean mIsPowerOn;

    /**
     *  customer should implement ReadDataListener,
     *  this will get informed when audio connection is plugged or un-plugged.
     */
    private ReadDataListener mReadDataListener;

    /**
     * onReceive, onPlugged and onUnPlugged arrive through readHandler on the looper of the thread
     * that ran init. onReceiveCommand is called directly from the AudioProcess callback.
     */
    public interface ReadDataListener {

        /**
         * when one block of audio data is received.
         * @param data   -
         * @param size   -
         */
        void onReceive(final short[] data, final int size);

        /**
         * when one command block is received.
         * @param cmd   -
         */
        void onReceiveCommand(final List<Byte> cmd);

        /**
         * customer should implement this to decide what to do when audio connection is plugged.
         * @param name  - HEADSET_NAME
         * @param microphone    - HEADSET_MICROPHONE
         */
        void onPlugged(final String name, final int microphone);

        /**
         * customer should implement this to decide what to do when audio connection is un-plugged.
         */
        void onUnPlugged();
    }

    private audioConnectionListener mAudioConnectionListener;

    /**
     * OnBgmMeasuring receives 0 to 3 from the meter's measuring reply and 4 when the watchdog
     * times out; OnError receives the meter's error number unchanged.
     */
    public interface audioConnectionListener {
        public void OnSerialNo(String sn);
        public void OnProjectCode(String prjCode);
        public void OnStripType(int code_no, BloodGlucoseType type, boolean code_card);
        public void OnStripInsert();
        public void OnReadTemperatureValue(float value);
        public void OnBgmMeasuring(int status);
        public void OnReadValue(float value, int HCT, int Hb, BloodGlucoseType type);
        public void OnCodeCard();
        public void OnCodeCardRemove();
        public void OnBpMeasureResult(AbstractRecord record);
        public void OnError(int err);
    }

    public interface PowerOnListener {
        void onResult(final boolean isOk);
    }

    // AudioIO
    private AudioTrack audioTrack;
    private AudioRecord audioRecord;
    /**
     * Minimum track buffer for 44.1 kHz stereo 16-bit output; the track itself is created with
     * eight times this size.
     */
    private int trackBufferSize;
    /**
     * Bytes per microphone read and the recorder buffer size; 8192 bytes become 4096 shorts.
     */
    private int recordBufferSize;
    private WriteThread writeThread;
    private ReadThread readThread;
    private ReadHandler readHandler;
    /**
     * Loop flags for the write and read threads; clearing them ends each loop on its next check.
     */
    private boolean isWriting;
    private boolean isReading;

    // Generator
    private final int duration = 10; // seconds
    private final int sampleRate = 44100;
    private final int frequency = 20000;
    /**
     * Read by the write loop on every pass, so setFrequency takes effect from the next generated
     * buffer.
     */
    private int mFreq = 20000;
    /**
     * duration * sampleRate, that is 10 s * 44100 Hz = 441000 samples.
     */
    private final int numSamples = 441000;
    private final double[] sample = new double[numSamples];
    // stereo 16 bit pcm: 4 bytes per sample
    private final byte[] generatedSnd = new byte[4 * numSamples];

    // for headset
    private MusicIntentReceiver myReceiver;
    private Context mContext;

    /**
     * User index for BP results, taken signed from byte 5 of the project code reply for project
     * "3026"; set to -1 otherwise.
     */
    private int mBpUser;
    /**
     * The whole BpMeasureTime reply, kept so that OnBpMeasureResult can combine it with the result
     * reply.
     */
    private List<Byte> mBpMeasureTimeList;

    /**
     * init runs only while audioTrack is null, so a single instance creates its audio objects and
     * registers its receiver once.
     */
    public AudioConnection(final Context context, final ReadDataListener readDataListener, final audioConnectionListener audioConnectionListener) {
        mContext = context;
        mReadDataListener = readDataListener;
        mAudioConnectionListener = audioConnectionListener;
        if (audioTrack == null)
            init();
    }
    /**
     * Calling this after destroy, when audioTrack is null again, rebuilds all audio objects and
     * registers a new headset receiver.
     */
    public void setAudioConnectionListener(final audioConnectionListener audioConnectionListener)
    {
        mAudioConnectionListener = audioConnectionListener;
        if (audioTrack == null)
            init();
    }

    /**
     * Handler() binds readHandler to the current thread's Looper, so init must run on a thread
     * that has one. ACTION_HEADSET_PLUG is a sticky broadcast, so registering can deliver the
     * current headset state at once.
     */
    private void init () {
        // The track is created with eight times this minimum for 44.1 kHz stereo 16-bit output.
        trackBufferSize = AudioTrack.getMinBufferSize(sampleRate,
                AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        if (audioTrack == null) {
            audioTrack = new AudioTrack (AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT, 8 * trackBufferSize, AudioTrack.MODE_STREAM);
        }

        recordBufferSize = 8192;
        if (audioRecord == null) {
            audioRecord = new AudioRecord (MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, recordBufferSize);
        }

        // A fresh AudioProcess and command processor are created on each init, which discards any
        // partly parsed state.
        mAudioProcess = new AudioProcess (mReceiveCommandListener);

        mAudioVelveriaCmdProc = new AudioVelveriaCmdProc (mParseDataListener);

        HCTCombine = 0;
        // readHandler must exist before the receiver is registered, because the receiver posts to
        // it.
        readHandler = new ReadHandler ();
        // Register for broadcasts when a headset is plugged in or unplugged
        myReceiver = new MusicIntentReceiver ();
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        // This registration is undone only by unregisterReceiver in destroy.
        mContext.registerReceiver (myReceiver, filter);
    }

    public void destroy () {
        // The read and write loops end first, so neither runs on without its recorder or track.
        stopWrite ();
        stopRead ();

        if (audioTrack != null) {
            audioTrack.stop ();
            audioTrack.release ();
            audioTrack = null;
        }

        if (audioRecord != null) {
            audioRecord.stop ();
            audioRecord.release ();
            audioRecord = null;
        }

        // Stops AudioProcess even when no read thread ran, then drops it, so startRead cannot be
        // used after destroy.
        if (mAudioProcess != null) {
            mAudioProcess.stopRead ();
            mAudioProcess = null;
        }

        // This only sets the stop flag; the watchdog notices within its 1 s sleep and posts
        // MESSAGE_STOP, which clears the fields.
        if (mMeasureThread != null) {
            stopMeasureThread ();
        }

        // Pairs with the registerReceiver in init; destroy is meant to run once per init.
        mContext.unregisterReceiver(myReceiver);
    }

    /**
     * called by customer when it's time to set the type of bg data.
     * @param type  - type of bg data
     */
    public void setDataType (final BloodGlucoseType type) {
        // AC and PC are still sent to the listener as General; see mBgMachineOrgType.
        mBgDataType = type;
    }

    /**
     * Does nothing while a write thread exists. Sound is heard only after powerOn(false) sets the
     * volume and mIsPowerOn.
     */
    public void startWrite () {
        if (writeThread == null) {
            isWriting = true;
            writeThread = new WriteThread ();
            writeThread.start ();
        }
    }

    /**
     * AudioProcess starts before the read thread, so the first block passed to addData already has
     * a running consumer.
     */
    public void startRead () {
        if (readThread == null) {
            isReading = true;
            mAudioProcess.startRead ();
            readThread = new ReadThread ();
            readThread.start ();
        }
    }

    /**
     * The interrupt cuts the loop's current sleep short; the loop then ends on its isWriting
     * check.
     */
    public void stopWrite () {
        isWriting = false;
        if (writeThread != null) {
            writeThread.interrupt ();
            writeThread = null;
        }
    }

    /**
     * join blocks the caller until the read loop returns, which can take up to a 1 s idle sleep or
     * one 50 ms sleep plus a read.
     */
    public void stopRead () {
        if (isReading) {
            isReading = false;
            if (mAudioProcess != null) {
                try {
                    mAudioProcess.stopRead();
                    readThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                readThread = null;
            }
        }
    }

    /**
     * Returns true and calls l at once when power on is unlocked. While locked, it keeps l for
     * mStopTimerListener and returns false. It also returns false, without ever calling l, when l
     * is null or another listener is already pending.
     */
    public boolean preparePowerOn (PowerOnListener l) {
        if (l == null) { return false; }
        if (mPowerOnHandler == null) {
            mPowerOnHandler = l;
        }else
            return false;

        // check if can power on or not
        if (!mCanPowerOn) return false;

        mPowerOnHandler.onResult(true);

        mPowerOnHandler = null;
        return true;
    }

    /**
     * power on action.
     * sets the volume to 15, then it's possible to transfer data.
     * @return <b>true</b>	- powered on, it's possible to transfer data now,<br>
     * 		   <b>false</b>	- cannot power on, the power-on delay has not passed yet or no write thread is running.
     */
    public boolean powerOn (boolean isBP) {
        // add message function
        if (isBP) {
            // BP mode only sets the flag; it ignores the power-on lock and the volume.
            mIsPowerOn = true;
            return true;
        }

        // Non-BP power on needs a running write thread and an expired lock; it then sets stream
        // volume 15.
        if (writeThread != null) {
            // check if can power on or not
            if (!mCanPowerOn) return false;

            mIsPowerOn = true;
            return writeThread.setStereoVolume (15);
        } else {
            return false;
        }
    }

    /**
     * power off action.
     * make volume to 0, then it's not allowed to transfer data.
     * power on is locked until POWER_ON_DELAY has passed.
     * @return <b>true</b>	- success, it's not allowed to transfer data now,<br>
     *         <b>false</b>	- fail, no write thread or no audio track.
     */
    public boolean powerOff (boolean isBP) {
        // add message function
        if (isBP) {
            // BP mode only clears the flag, without resetting results or locking power on.
            mIsPowerOn = false;
            return true;
        }

        if (writeThread != null) {
            mIsPowerOn = false;
            boolean result = writeThread.setStereoVolume (0);
            // Discards any partly collected value and HCT pair, so readings never span a power
            // cycle.
            HCTCombine = 0;

            mAudioVelveriaCmdProc.reInit();
            // Dropping the pending listener keeps the next lock timer from reporting success to a
            // caller from before this power off.
            mPowerOnHandler = null;
            // Power on stays locked for POWER_ON_DELAY (2000 ms) after each power off.
            lockPowerOn();

            return result;
        } else {
            return false;
        }
    }

    /**
     * Locks power on until POWER_ON_DELAY has passed. A timer still running is stopped, so only
     * the newest one unlocks it.
     */
    private void lockPowerOn () {
        mCanPowerOn = false;
        if (mPowerOnTimer != null) {
            mPowerOnTimer.stopTimer();
        }
        // Each timer gets the shared mStopTimerListener, which sets mCanPowerOn and fires any
        // pending listener.
        mPowerOnTimer = new StopTimer (POWER_ON_DELAY, mStopTimerListener);
        mPowerOnTimer.startTimer ();
    }

    public int getFrequency () {
        return mFreq;
    }

    public void setFrequency (int freq) {
        mFreq = freq;
    }

    /**
     * Fills sample with sin(2*pi*i*freq/44100); at 20000 Hz that is about 2.2 samples per cycle.
     * Each value is scaled to 16-bit full scale and written little-endian to both channels, 4
     * bytes per frame. For example, 1.0 becomes 32767, giving bytes 0xFF, 0x7F, and -1.0 becomes
     * -32767, giving 0x01, 0x80.
     */
    private void genTone (int freq) {
        int idx = 0;
        for (int i = 0; i < numSamples; ++i) {
            // Fill the sample array
            sample[i] = Math.sin(2 * Math.PI * i * freq / sampleRate);
        }

        // convert to 16 bit pcm sound array
        // assumes the sample buffer is normalised.
        for (final double dVal : sample) {
            // scale to maximum amplitude
            final short val = (short) ((dVal * 32767));
            // in 16 bit wav PCM, first byte is the low order byte
            generatedSnd[idx++] = (byte) (val & 0x00ff);
            generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);

            // The same two bytes again form the right channel, so both channels carry an identical
            // tone.
            generatedSnd[idx++] = (byte) (val & 0x00ff);
            generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);

        }
    }

    /**
     * writes the generated tone continuously to the output stream while powered on.
     */
    private class WriteThread extends Thread {

        private int leftVo = 0;
        private int rightVo = 0;

        public WriteThread () {
            powerOff (false);
        }

        /**
         * set volume for both left and right channel.
         * @param vo    - volume
         * @return <b>true</b> when success,<br>
         * 		   <b>false</b> when fail.
         */
        private boolean setStereoVolume (int vo) {
            // Success depends only on audioTrack existing; the AudioManager calls return nothing
            // to check.
            if (audioTrack != null) {
                leftVo = vo;
                rightVo = vo;
                AudioManager am = (AudioManager) mContext.getSystemService (Context.AUDIO_SERVICE);
                // The ringer goes to normal mode and the music stream volume is set directly, with
                // no UI flags.
                am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                am.setStreamVolume(AudioManager.STREAM_MUSIC, vo, 0);
                return true;
            } else { return false; }
        }

        @Override
        public void run () {
            Process.setThreadPriority (Process.THREAD_PRIORITY_AUDIO);
            // play is called once per thread start; later passes only write.
            if (audioTrack != null) { audioTrack.play (); }
            while (isWriting) {
                if (!mIsPowerOn) {
                    try {
                        Thread.sleep(1000);
                        continue;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // The whole 10 s buffer is regenerated on every pass so that a changed mFreq takes
                // effect; a blocking stream write then paces the loop at playback speed.
                genTone(mFreq);

                if (audioTrack != null) {
                    audioTrack.write(generatedSnd, 0, generatedSnd.length);
                }
                try {
                    sleep (200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    private class ReadThread extends Thread {

        private short bytesToShort (final byte[] bytes) {
            return ByteBuffer.wrap(bytes).order (ByteOrder.LITTLE_ENDIAN).getShort ();
        }

        private byte[] shortToBytes (final short value) {
            return ByteBuffer.allocate (2).order(ByteOrder.LITTLE_ENDIAN).putShort (value).array ();
        }

        /**
         * every 2 little endian bytes create 1 short.
         * @param bytes
         * @param len
         * @return
         */
        private short[] bytesToShorts (final byte[] bytes, final int len) {
            // Pairs bytes little-endian; an odd trailing byte is dropped, so len 5 gives 2 shorts
            // and byte 4 is ignored.
            short[] shorts = new short[len/2];
            int j = 0;
            for (int i = 0; i + 1 < len; i += 2, j++) {
                byte[] tmpBytes = {
                        bytes[i], bytes[i+1]
                };
                shorts[j] = bytesToShort (tmpBytes);
            }
            return shorts;
        }

        @Override
        public void run () {
            Process.setThreadPriority (Process.THREAD_PRIORITY_AUDIO);
            final byte[] buffer = new byte[recordBufferSize];
            // Recording starts once per thread and continues during powered-off passes, which skip
            // only the read.
            audioRecord.startRecording ();

            while (isReading) {
                if (!mIsPowerOn) {
                    try {
                        Thread.sleep(1000);
                        continue;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // read returns the number of bytes read or a negative error code; only a positive
                // count is passed on.
                final int len = audioRecord.read (buffer, 0, recordBufferSize);
                if (len > 0) {

                    // A new array is built on each read, so neither the handler message nor
                    // AudioProcess sees it overwritten by a later read.
                    final short[] shorts = bytesToShorts (buffer, len);
                    Message msg = readHandler.obtainMessage (MESSAGE_RECV_DATA);
                    Bundle bundle = new Bundle ();
                    bundle.putShortArray(MESSAGE_RECV_DATA_PARAM1, shorts);
                    bundle.putInt(MESSAGE_RECV_DATA_PARAM2, shorts.length);
                    msg.setData (bundle);
                    readHandler.sendMessage (msg);

                    mAudioProcess.addData (shorts);
                }

                try { sleep (50); }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Runs on the looper thread that ran init, so ReadDataListener callbacks and lockPowerOn
     * happen there.
     */
    private class ReadHandler extends Handler {
        @Override
        public void handleMessage (Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MESSAGE_RECV_DATA:
                    mReadDataListener.onReceive (msg.getData().getShortArray(MESSAGE_RECV_DATA_PARAM1),
                            msg.getData().getInt(MESSAGE_RECV_DATA_PARAM2));
                    break;
                case MESSAGE_HEADSET_PLUGGED:
                    // Plugging in locks power on for 2000 ms, so powerOn(false) right after a plug
                    // returns false until the timer fires.
                    lockPowerOn();

                    final String name = msg.getData().getString(HEADSET_NAME);
                    final int microphone = msg.getData().getInt(HEADSET_MICROPHONE);
                    mReadDataListener.onPlugged (name, microphone);
                    break;
                case MESSAGE_HEADSET_UNPLUGGED:
                    mReadDataListener.onUnPlugged ();
                    break;
            }
        }
    }

    /**
     * forwards headset plug and unplug broadcasts to the read handler.
     */
    private class MusicIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                int state = intent.getIntExtra("state", -1);
                String name = intent.getStringExtra("name");
                int microphone = intent.getIntExtra("microphone", -1);
                // Stays -1 for any state other than 0 or 1, and then nothing is posted.
                int msgId = -1;
                switch (state) {
                    case 0:
                        Log.d (TAG, "Headset is unplugged");
                        msgId = MESSAGE_HEADSET_UNPLUGGED;
                        break;
                    case 1:
                        msgId = MESSAGE_HEADSET_PLUGGED;
                        Log.d (TAG, "Headset is plugged");
                        break;
                    default:
                        Log.d (TAG, "I have no idea what the headset state is");
                        break;
                }
                if (msgId != -1) {
                    Message msg = readHandler.obtainMessage (msgId);
                    Bundle bundle = new Bundle ();
                    bundle.putString(HEADSET_NAME, name);
                    bundle.putInt(HEADSET_MICROPHONE, microphone);
                    msg.setData (bundle);
                    readHandler.sendMessage (msg);
                }
            }
        }
    }

    /**
     * Watchdog polled every 1 s. Each change of the processor status restarts its clock, and when
     * one status lasts longer than measureTime seconds, or 10 s when that is 0, it posts
     * MESSAGE_TIMEOUT. stopThread makes it post MESSAGE_STOP instead at its next wake-up.
     */
    private class measureThread extends Thread {

        private boolean stop;

        public measureThread() {
            this.stop = false;
        }

        public void stopThread () {
            this.stop = true;
        }

        @Override public void run() {
            long startTime = System.currentTimeMillis ();
            long currentTime = 0L;
            int timeoutInMillis;
            // lastStatus starts null, so the first poll normally counts as a change and starts the
            // clock about 1 s after the thread starts.
            MeasureStatus currentStatus = null;
            MeasureStatus lastStatus = null;

            while (true) {
                try {
                    Thread.sleep (1000);
                } catch (InterruptedException e) {
                }
                if (stop) {
                    mMeasureHandler.sendEmptyMessage (MESSAGE_STOP);
                    return;
                }
                currentStatus = mAudioVelveriaCmdProc.getStatus ();
                if (currentStatus != lastStatus) {
                    lastStatus = currentStatus;
                    startTime = System.currentTimeMillis ();
                    continue;
                }
                // For example, measureTime 5 gives 5000 ms: the timeout is posted on the first
                // poll more than 5 s after the last status change.
                timeoutInMillis = (measureTime != 0) ? measureTime * 1000 : 10000;
                currentTime = System.currentTimeMillis ();
                if ((currentTime - startTime) > timeoutInMillis) {
                    break;
                }
            }
            mMeasureHandler.sendEmptyMessage (MESSAGE_TIMEOUT);
        }
    }

    /**
     * Only one watchdog runs at a time. The fields are cleared by measureHandler, not by
     * stopMeasureThread, so a restart is possible only after the old thread has posted its last
     * message. The handler binds to the calling thread's Looper.
     */
    private void startMeasureThread () {
        if (mMeasureThread == null) {
            mMeasureHandler = new measureHandler ();
            mMeasureThread = new measureThread ();
            mMeasureThread.start();
        }
    }

    private void stopMeasureThread () {
        if (mMeasureThread != null) {
            mMeasureThread.stopThread ();
        }
    }

    /**
     * Both messages clear the thread and handler fields first; only a timeout reports status 4 to
     * the listener.
     */
    private class measureHandler extends Handler {
        @Override
        public void handleMessage (Message msg) {
            super.handleMessage(msg);
            mMeasureThread = null;
            mMeasureHandler = null;
            switch (msg.what) {
                case MESSAGE_TIMEOUT:
                    // measure timeout
                    mAudioConnectionListener.OnBgmMeasuring (4);
                    break;
                case MESSAGE_STOP:
                    break;
            }
        }
    }

    /**
     * Unlocks power on and fires the pending preparePowerOn listener once, with true.
     */
    private StopTimer.onResult mStopTimerListener = new StopTimer.onResult() {

        @Override
        public void onFinish() {
            mCanPowerOn = true;
            mPowerOnTimer = null;
            if (mPowerOnHandler != null) {
                mPowerOnHandler.onResult(true);
                mPowerOnHandler = null;
            }
        }
    };

    /**
     * Every command goes raw to the ReadDataListener; only 8-byte commands drive the state
     * machine.
     */
    private AudioProcess.ReceiveCommandListener mReceiveCommandListener =
            new AudioProcess.ReceiveCommandListener () {

                @Override
                public void onReceiveCommand(List<Byte> cmd) {
                    mReadDataListener.onReceiveCommand (cmd);
                    if (cmd.size () == 8) {
                        mAudioVelveriaCmdProc.parseData(cmd);
                    }
                }
            };

    /**
     * Each callback generally ends by setting the processor's next MeasureStatus, which decides
     * the next step of the exchange with the meter.
     */
    private AudioVelveriaCmdProc.parseDataListener mParseDataListener = new AudioVelveriaCmdProc.parseDataListener() {

        @Override
        public void OnStripType(List<Byte> data) {
            // Bytes 2 and 3 form a little-endian code number, byte 4 gives the measure time in
            // seconds and byte 5 the strip type. For example, low 0xB8 and high 0x0D give 13 * 256
            // + 184 = 3512.
            int low = AudioVelveriaCmdProc.byteToInt (data.get(2));
            int high = AudioVelveriaCmdProc.byteToInt (data.get(3));
            int time = AudioVelveriaCmdProc.byteToInt (data.get(4));
            int type = AudioVelveriaCmdProc.byteToInt (data.get(5));
            int code_type = 0;

            enHCT = (type == 0x36);
            measureTime = time;
            code_type = (high << 8) + low;

            BloodGlucoseType t = BloodGlucoseType.UNKNOWN;
            if (!isCodeCard) {
                // Without a code card, code 0 returns early: no status change and no listener
                // call, although enHCT and measureTime are already updated.
                if (code_type == 0) {
                    return;
                }
                // Type bytes not listed leave the type UNKNOWN, and it is still stored and
                // reported.
                switch (type) {
                    case 0x0:
                    case 0x36:
                        t = BloodGlucoseType.General;
                        break;
                    case 0x37:
                        t = BloodGlucoseType.KETONE;
                        break;
                    case 0x38:
                        t = BloodGlucoseType.UA;
                        break;
                    case 0x39:
                        t = BloodGlucoseType.CHOL;
                        break;
                }
            } else {
                // Integer division floors, so 3512 / 1000 is 3, which maps to KETONE. Numbers
                // below 3000 or from 6000 up map to General.
                int strip_type_id = code_type / 1000;
                switch (strip_type_id) {
                    case 3:
                        t = BloodGlucoseType.KETONE;
                        break;
                    case 4:
                        t = BloodGlucoseType.UA;
                        break;
                    case 5:
                        t = BloodGlucoseType.CHOL;
                        break;
                    default:
                        t = BloodGlucoseType.General;
                        break;
                }
            }
            mStripType = t;
            // Without a code card, a nonzero measure time sets Idle and zero sets StripType; with
            // a code card the status becomes CodeCard.
            if ( !isCodeCard) {
                if (measureTime > 0)
                    mAudioVelveriaCmdProc.setStatus(MeasureStatus.Idle);
                else
                    mAudioVelveriaCmdProc.setStatus(MeasureStatus.StripType);
            } else
                mAudioVelveriaCmdProc.setStatus(MeasureStatus.CodeCard);

            mAudioConnectionListener.OnStripType (code_type, t, isCodeCard);

        }

        @Override
        public void OnStripInsert(List<Byte> data, boolean showMsg) {
            // With showMsg false, the listener is skipped but the status still advances to
            // RequestTemperature.
            if (showMsg) {
                mAudioConnectionListener.OnStripInsert ();
            }
            mAudioVelveriaCmdProc.setStatus(MeasureStatus.RequestTemperature);
        }

        @Override
        public void OnStripPullOut(List<Byte> data, boolean pullout) {
            // After an error has moved the status to PullOutStrip, the first pull-out restarts at
            // Idle and isErrorReStart prevents a second restart; otherwise only a code card leads
            // to Idle.
            if (isError)
                isError = false;
            if (mAudioVelveriaCmdProc.getStatus () == MeasureStatus.PullOutStrip && !isErrorReStart) {
                isErrorReStart = true;
                mAudioVelveriaCmdProc.setStatus(MeasureStatus.Idle);
            } else {
                if (isCodeCard)
                    mAudioVelveriaCmdProc.setStatus(MeasureStatus.Idle);
            }
        }

        @Override
        public void OnError(List<Byte> data, int err_no) {
            mAudioConnectionListener.OnError (err_no);
            // Only the first nonzero error moves to PullOutStrip. Later errors are still reported
            // but change nothing until a strip pull-out clears isError; error 0 is reported and
            // otherwise ignored. Each such error may restart once on its pull-out.
            if (!isError) {
                switch (err_no) {
                    default:
                        if (err_no != 0) {
                            isError = true;
                            isErrorReStart = false;
                            mAudioVelveriaCmdProc.setStatus(MeasureStatus.PullOutStrip);
                        }
                        break;
                }
            }
        }

        @Override
        public void OnResultAvailable(List<Byte> data) {
            // The watchdog stop is only flagged and takes effect within 1 s. Only mBgValue among
            // the readings is reset, and HCTCombine keeps any bits already set.
            stopMeasureThread ();
            wait_count = 0;
            mAudioVelveriaCmdProc.setStatus(MeasureStatus.ReadMeasureValue);
            mBgValue = 0;

            eng_Mdata = -1;
            eng_dcCurrent = -1;
            eng_acCurrent = -1;
            eng_rcode = -1;
            eng_HCT = -1;
        }

        @Override
        public void OnCodeCard(List<Byte> data) {
            // isCodeCard is set before the StripType request, so the next OnStripType decodes a
            // code-card id.
            mAudioConnectionListener.OnCodeCard ();
            isCodeCard = true;
            mAudioVelveriaCmdProc.setStatus(MeasureStatus.StripType);
        }

        @Override
        public void OnBgmWakeUp(List<Byte> data) {
            // Starts the identification chain: serial number 1, serial number 2, project code.
            mAudioVelveriaCmdProc.setStatus(MeasureStatus.GetSerialNumber1);
        }

        @Override
        public void OnSleep(List<Byte> data) {
        }

        @Override
        public void OnSerialNumber1(List<Byte> data, String msg) {
            // The first serial number part is not reported; only the second part's text reaches
            // OnSerialNo.
            mAudioVelveriaCmdProc.setStatus(MeasureStatus.GetSerialNumber2);
        }

        @Override
        public void OnSerialNumber2(List<Byte> data, String msg) {
            mAudioConnectionListener.OnSerialNo (msg);
            mAudioVelveriaCmdProc.setStatus(MeasureStatus.GetProjectCode);
        }

        @Override
        public void OnProjectCode(List<Byte> data, String prj_no,
                                      String subMod, int tmp_board_ver) {
            mAudioConnectionListener.OnProjectCode (prj_no);

            // Only project "3026" takes the BP path: the user byte is kept and the measure time is
            // requested next. Other projects go to Idle.
            if (prj_no.equals ("3026")) {
                mBpUser = data.get(5);
                mAudioVelveriaCmdProc.setStatus (MeasureStatus.BpMeasureTime);
            } else {
                mBpUser = -1;
                mAudioVelveriaCmdProc.setStatus (MeasureStatus.Idle);
            }
        }

        @Override
        public void OnFWVersion(List<Byte> data) {
            // Bytes 2 and 3 pack the date: bits 7 to 1 of high hold the year offset from 2000, bit
            // 0 of high is the top bit of the month, bits 7 to 5 of low are the month's lower 3
            // bits and bits 4 to 0 of low the day.
            int low = AudioVelveriaCmdProc.byteToInt (data.get(2));
            int high = AudioVelveriaCmdProc.byteToInt (data.get(3));
            int year = (high >> 1) + 2000;
            int month = (low >> 5) + ((high & 0x1) << 3);
            int date = low & 0x1f;

            fw_ver = 0;

            if (year > FW_TH_YEAR) {
                fw_ver = 1;
            } else if (year == FW_TH_YEAR && month > FW_TH_MONTH) {
                fw_ver = 1;
            } else if (year == FW_TH_YEAR && month == FW_TH_MONTH && date > FW_TH_DAY) {
                fw_ver = 1;
            }

            // isAutoQC is cleared here, so an auto-QC marker lasts only until the next firmware
            // version reply.
            isAutoQC = false;
            mAudioVelveriaCmdProc.setStatus(MeasureStatus.GetSerialNumber1);
        }

        @Override
        public void OnReadValue(List<Byte> data, int value, int type) {
            boolean report_flag = false;

            // Type codes: 0 and 2 glucose, 1 and 9 ketone, 11 and 13 UA, 12 and 14 CHOL, 8 HCT, 4
            // to 6 engineer values. A value is reported once both it and an HCT have arrived, in
            // either order.
            if (mBgDataType == null)
                mBgDataType = BloodGlucoseType.General;
            if (mBgDataType == BloodGlucoseType.AC || mBgDataType == BloodGlucoseType.PC)
                mBgMachineOrgType = BloodGlucoseType.General;
            else
                mBgMachineOrgType = mBgDataType;

            switch (type) {
                case 4:	// engineer mode
                    eng_dcCurrent = value;
                    break;
                case 5:	// engineer mode
                    eng_acCurrent = value;
                    break;
                case 6:	// engineer mode
                    eng_rcode = value;
                    break;
                case 0:	// normal data
                case 2:	// QC data
                    // With fw_ver 0 every reading is accepted. With fw_ver 1 an HCT bit (0x10 or
                    // 0x20) must already be set and the type must match isAutoQC; for example,
                    // type 2 is dropped while isAutoQC is false.
                    if (fw_ver == 0) {
                        if (type == 2)
                            mBgDataType = mBgMachineOrgType = BloodGlucoseType.QC;
                    } else {
                        if ((HCTCombine & 0x30) <= 0
                                || (isAutoQC && (type == 0))
                                || (!isAutoQC && (type == 2))) {
                            break;
                        }
                        if (type == 2)
                            mBgDataType = mBgMachineOrgType = BloodGlucoseType.QC;
                    }

                    HCTCombine |= 0x01;
                    mBgValue = value;

                    // When an HCT came first, the value is reported now; otherwise the later HCT
                    // case reports it.
                    if ((HCTCombine & 0x10) > 0) {
                        if ((mBgDataType == BloodGlucoseType.QC) || !enHCT) {
                            mHctValue = 0;
                            mHbValue = 0;
                        }
                        report_flag = true;
                        mAudioConnectionListener.OnReadValue(mBgValue, mHctValue, mHbValue, mBgMachineOrgType);
                    }

                    // get engineer command
                    wait_count++;
                    eng_Mdata = value;
                    break;
                case 1:	// ketone data
                case 9:	// ketone QC data
                    if (fw_ver == 0) {
                        if (type == 9) {
                            mBgDataType = mBgMachineOrgType = BloodGlucoseType.QC;
                        }
                    } else {
                        if ((HCTCombine & 0x30) <= 0
                                || (isAutoQC && (type == 1))
                                || (!isAutoQC && (type == 9))) {
                            break;
                        }
                        if (type == 9)
                            mBgDataType = mBgMachineOrgType = BloodGlucoseType.QC;
                    }
                    HCTCombine |= 0x02;
                    // Unlike the other cases, this copies mBgDataType as it stands, so AC and PC
                    // reach the listener unmapped for ketone.
                    mBgMachineOrgType = mBgDataType;
                    mKetoneValue = value;
                    if ((HCTCombine & 0x10) > 0) {
                        if ((mBgDataType == BloodGlucoseType.QC) || !enHCT) {
                            mHctValue = 0;
                            mHbValue = 0;
                        }
                        report_flag = true;
                        mAudioConnectionListener.OnReadValue(mKetoneValue, mHctValue, mHbValue, mBgMachineOrgType);
                    }

                    // get engineer command
                    eng_Mdata = value;
                    wait_count++;
                    break;
                case 11:	// UA data
                case 13:	// UA QC data
                    // UA未處理Auto QC
                    if ((type == 11 && mBgDataType == BloodGlucoseType.QC)
                            || (type == 13 && mBgDataType != BloodGlucoseType.QC)) {
                        break;
                    }

                    HCTCombine |= 0x04;
                    mUaValue = value / 10.0f;
                    if ((HCTCombine & 0x10) > 0) {
                        if ((mBgDataType == BloodGlucoseType.QC) || !enHCT) {
                            mHctValue = 0;
                            mHbValue = 0;
                        }
                        report_flag = true;
                        mAudioConnectionListener.OnReadValue(mUaValue, mHctValue, mHbValue, mBgMachineOrgType);
                    }

                    // get engineer command
                    eng_Mdata = value;
                    wait_count++;
                    break;
                case 12:	// CHOL data
                case 14:	// CHOL QC data
                    if (fw_ver == 0) {
                        if (type == 14)
                            mBgDataType = mBgMachineOrgType = BloodGlucoseType.QC;
                    } else {
                        // With fw_ver 1, CHOL drops only type 12 during auto QC; type 14 is
                        // accepted either way but switches to QC only when not in auto QC.
                        if ((HCTCombine & 0x30) <= 0
                                || (isAutoQC && (type == 12))) {
                            break;
                        }
                        if (!isAutoQC && (type == 14))
                            mBgDataType = mBgMachineOrgType = BloodGlucoseType.QC;
                    }

                    HCTCombine |= 0x08;
                    mCholValue = value;
                    if ((HCTCombine & 0x10) > 0) {
                        if ((mBgDataType == BloodGlucoseType.QC) || !enHCT) {
                            mHctValue = 0;
                            mHbValue = 0;
                        }
                        report_flag = true;
                        mAudioConnectionListener.OnReadValue(mCholValue, mHctValue, mHbValue, mBgMachineOrgType);
                    }

                    // get engineer command
                    eng_Mdata = value;
                    wait_count++;
                    break;
                case 8:	// HCT data
                    // The value 0xA55A only sets isAutoQC and then goes on like an out-of-range
                    // HCT: it is stored as 0 and sets 0x10.
                    if (value == 0xA55A) {
                        isAutoQC = true;
                    } else if (value > HCT_VALUE_MAX) {
                        // An out-of-range HCT before any value only sets 0x20 and leaves, so a
                        // later value still passes the 0x30 check. After a value, the first bad
                        // non-QC HCT other than 0xFFFF only sets isHCTErr; a further one goes on
                        // and is stored as 0, and the HCT taken clears isHCTErr.
                        if ((HCTCombine & 0x0f) <= 0) {
                            HCTCombine |= 0x20;
                            break;
                        }
                        if (mBgDataType != BloodGlucoseType.QC && !isHCTErr && value != 0xFFFF) {
                            isHCTErr = true;
                            break;
                        }
                    }

                    isHCTErr = false;
                    if ((value > HCT_VALUE_MAX) | (value == 0xFFFF)) {
                        mHctValue = 0;
                        mHbValue = 0;
                    } else {
                        mHctValue = value;
                        // For example, an HCT of 42 gives Hb (int)(42 * 0.34) = 14.
                        mHbValue = (int)(mHctValue * HCT_TO_HB_FACTOR);
                    }

                    HCTCombine |= 0x10;
                    // Glucose, UA or CHOL take priority; a stored ketone value is reported only
                    // when none of them is present.
                    if ((HCTCombine & 0x01) == 0x01
                            || (HCTCombine & 0x04) == 0x04
                            || (HCTCombine & 0x08) == 0x08) {
                        if ((mBgDataType == BloodGlucoseType.QC) || !enHCT) {
                            mHctValue = 0;
                            mHbValue = 0;
                        }

                        // The value of the bit set: glucose, else UA, else CHOL.
                        mAudioConnectionListener.OnReadValue((HCTCombine & 0x01) == 0x01 ? mBgValue
                                : (HCTCombine & 0x04) == 0x04 ? mUaValue : mCholValue,
                                mHctValue, mHbValue, mBgMachineOrgType);
                        report_flag = true;
                    } else {
                        if ((HCTCombine & 0x02) == 0x02) {
                            if ((mBgDataType == BloodGlucoseType.QC) || !enHCT) {
                                mHctValue = 0;
                                mHbValue = 0;
                            }
                            report_flag = true;
                            mAudioConnectionListener.OnReadValue(mKetoneValue, mHctValue, mHbValue, mBgMachineOrgType);
                        }
                    }

                    // get engineer command
                    eng_HCT = value;

                    break;
            }
            // The masked value is above 0x10 only when the HCT bit and at least one value bit are
            // set; for example, 0x11 passes but 0x10 or 0x01 alone do not. When a value was
            // reported but the pair is incomplete, the status is left unchanged.
            if ((HCTCombine & 0x1f) > 0x10 && !isHCTErr) {
                // HCT and a measure value were both received
                HCTCombine = 0;
                mAudioVelveriaCmdProc.setStatus(MeasureStatus.FWVersion);
            } else if (!report_flag) {
                mAudioVelveriaCmdProc.setStatus(MeasureStatus.ReadMeasureValue);
            }
        }

        @Override
        public void OnReadValueTimeout() {
            float value = 0.0f;
            // Reports the value stored for the strip type even when it is 0, then goes on to
            // FWVersion; HCTCombine is not reset here.
            switch (mStripType) {
                case KETONE:
                    value = mKetoneValue;
                    break;
                case UA:
                    value = mUaValue;
                    break;
                case CHOL:
                    value = mCholValue;
                    break;
                default:
                    value = mBgValue;
                    break;
            }
            if (value > 0.0f) {
                mAudioConnectionListener.OnReadValue(value, mHctValue, mHbValue, mBgMachineOrgType);
                mAudioVelveriaCmdProc.setStatus(MeasureStatus.FWVersion);
            } else {
                mAudioConnectionListener.OnReadValue(value, mHctValue, mHbValue, mBgMachineOrgType);
                mAudioVelveriaCmdProc.setStatus(MeasureStatus.FWVersion);
            }
        }

        @Override
        public void OnReadTemperatureValue(List<Byte> data, float value,
                                               int adValue) {
            mAudioConnectionListener.OnReadTemperatureValue (value);
            // Readings strictly between 0 and 600 lead to the measurement; any other reading
            // queries the meter's error instead.
            if (value > 0 && value < 600)
                mAudioVelveriaCmdProc.setStatus(MeasureStatus.BgmMeasure);
            else
                mAudioVelveriaCmdProc.setStatus(MeasureStatus.QueryError);
        }

        @Override
        public void OnBgmMeasuring(List<Byte> data) {
            // Byte 2 is mapped to listener statuses 0 to 3; only code 0x1A starts the watchdog,
            // and unknown codes also trigger an error query.
            int code = AudioVelveriaCmdProc.byteToInt (data.get(2));

            switch (code) {
                case 0x00:
                    mAudioConnectionListener.OnBgmMeasuring (2);
                    break;
                case 0x1A:
                    mAudioConnectionListener.OnBgmMeasuring (0);
                    startMeasureThread ();
                    break;
                case 0x2C:
                    mAudioConnectionListener.OnBgmMeasuring (1);
                    break;
                default:
                    mAudioConnectionListener.OnBgmMeasuring (3);
                    mAudioVelveriaCmdProc.setStatus (MeasureStatus.QueryError);
                    break;
            }
        }

        @Override
        public void OnClear(List<Byte> data) {
        }

        @Override
        public void OnReset(List<Byte> data) {
        }

        @Override
        public void OnCodeCardRemove (List<Byte> data) {
            mAudioConnectionListener.OnCodeCardRemove ();
            // Clears code-card mode so that the next strip type is decoded from the type byte
            // again.
            isCodeCard = false;
            mAudioVelveriaCmdProc.setStatus(MeasureStatus.FWVersion);
        }

        @Override
        public void OnStripPullOut(List<Byte> data) {
            if (isError)
                isError = false;
            if (mAudioVelveriaCmdProc.getStatus () == MeasureStatus.PullOutStrip && !isErrorReStart) {
                isErrorReStart = true;
                mAudioVelveriaCmdProc.setStatus(MeasureStatus.FWVersion);
            } else {
                if (isCodeCard)
                    mAudioVelveriaCmdProc.setStatus(MeasureStatus.FWVersion);
            }
        }

        @Override
        public void OnBpMeasureTime(List<Byte> data) {
            if (mBpMeasureTimeList == null) {
                mBpMeasureTimeList = new ArrayList<Byte>();
            } else {
                mBpMeasureTimeList.clear();
            }

            // The whole reply is copied into the kept list, replacing the previous one.
            mBpMeasureTimeList.addAll(data.subList(0, data.size()));
            mAudioVelveriaCmdProc.setStatus(MeasureStatus.BpMeasureResult);
        }

        @Override
        public void OnBpMeasureResult(List<Byte> data) {
            // Both replies are widened to unsigned ints in 8-slot arrays, so a byte 0xC8 becomes
            // 200 rather than -56. Any exception while the record is built is swallowed: the
            // listener is then not called, but the status still moves to FWVersion.
            try {
                int[] rx25Cmd = new int[8];
                int[] rx26Cmd = new int[8];
                for (int i = 0; i < mBpMeasureTimeList.size (); i++) {
                    rx25Cmd[i] = mBpMeasureTimeList.get(i) & 0xFF;
                }

                for (int i = 0; i < data.size (); i++) {
                    rx26Cmd[i] = data.get(i) & 0xFF;
                }

                // convert to BPRecord(AbstractRecord)
                AbstractRecord record = MeterCmdService.parseRx25CmdAndRx26CmdToBloodPressureRec (
                        User.values()[mBpUser], rx25Cmd, rx26Cmd);

                mAudioConnectionListener.OnBpMeasureResult (record);
            } catch (Exception e) {
            }
            mAudioVelveriaCmdProc.setStatus(MeasureStatus.FWVersion);
        }

    };

}
