package com.velveria.pclinklibrary.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.BloodGlucoseType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.User;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.BloodPressureRecord;
import com.velveria.pclinklibrary.standin.StandInAudioMeter;
import com.velveria.pclinklibrary.standin.StandInMeter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * A headset-jack meter, through a stand-in that turns its frames into microphone samples.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioConnectionTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final StandInAudioMeter meter = new StandInAudioMeter();
    /**
     * Each callback appends one string here, so a test checks both which callbacks came and in
     * what order.
     */
    private final List<String> events = new ArrayList<>();
    private final List<AbstractRecord> bpRecords = new ArrayList<>();
    private final List<short[]> blocks = new ArrayList<>();
    private final List<List<Byte>> commands = Collections.synchronizedList(new ArrayList<>());
    private AudioConnection audio;

    @Before
    public void plugIn() {
        ShadowAudioRecord.setSource(meter);
        audio = new AudioConnection(context, new AudioConnection.ReadDataListener() {
            @Override
            public void onReceive(final short[] data, final int size) {
                // Each block is handed over whole: its array length is the reported size.
                assertEquals(data.length, size);
                blocks.add(data);
            }

            @Override
            public void onReceiveCommand(final List<Byte> cmd) {
                commands.add(cmd);
            }

            @Override
            public void onPlugged(final String name, final int microphone) {
                events.add("plugged " + name + " " + microphone);
            }

            @Override
            public void onUnPlugged() {
                events.add("unplugged");
            }
        }, new AudioConnection.audioConnectionListener() {
            public void OnSerialNo(final String sn) {
                events.add("serial " + sn);
            }

            public void OnProjectCode(final String prjCode) {
                events.add("project " + prjCode);
            }

            public void OnStripType(final int code_no, final BloodGlucoseType type, final boolean code_card) {
                events.add("strip " + code_no + " " + type + " " + code_card);
            }

            public void OnStripInsert() {
                events.add("insert");
            }

            public void OnReadTemperatureValue(final float value) {
                events.add("temperature " + value);
            }

            public void OnBgmMeasuring(final int status) {
                events.add("measuring " + status);
            }

            public void OnReadValue(final float value, final int HCT, final int Hb, final BloodGlucoseType type) {
                events.add("value " + value + " HCT " + HCT + " Hb " + Hb + " " + type);
            }

            public void OnCodeCard() {
                events.add("code card");
            }

            public void OnCodeCardRemove() {
                events.add("code card removed");
            }

            public void OnBpMeasureResult(final AbstractRecord record) {
                bpRecords.add(record);
            }

            public void OnError(final int err) {
                events.add("error " + err);
            }
        });
        // A plug broadcast with state 1 must give exactly one event. The list is then cleared so
        // each test sees only its own events.
        headset(1);
        assertEquals(Arrays.asList("plugged jack 1"), events);
        events.clear();
    }

    @After
    public void destroy() {
        audio.stopRead();
        audio.stopWrite();
        audio.destroy();
        // Removing the source keeps this test's meter from feeding the next test's microphone.
        ShadowAudioRecord.clearSource();
    }

    private void headset(final int state) {
        // The extras become onPlugged's arguments, hence "plugged jack 1".
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state).putExtra("name", "jack")
                .putExtra("microphone", 1));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the frames be read and decoded, handing the callbacks over on the main Looper. */
    private void awaitFrames(final int eventCount) throws InterruptedException {
        final long deadline = System.currentTimeMillis() + 20000;
        // Keeps going while the meter is still sending or fewer than eventCount callbacks have
        // landed, capped at 20 s. Each pass idles the main Looper to deliver what the reading side
        // posted.
        while ((meter.isSending() || events.size() + bpRecords.size() < eventCount) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // A short extra wait and idle let callbacks still in flight land, so stray ones show up in
        // the list comparisons.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Powers the meter on and sends a measurement up to its result, on a strip of the given type. */
    private void measureOn(final int stripType) {
        audio.startWrite();
        // A plugged meter may be powered on only once the power-on delay has passed.
        assertFalse(audio.powerOn(false));
        // 2000 ms of main-Looper time is enough for the power-on delay to pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(audio.powerOn(false));
        audio.startRead();

        // Each frame is a command byte and four data bytes, with multi-byte fields low byte first.
        // For example, 0xB8, 0x0D is 0x0DB8 = 3512, and 0xFA, 0x00 is 250, read as 25.0 degrees.
        meter.send(0x29, 0x83, 0x1F, 0, 0);       // firmware of 2015-12-03
        meter.send(0x27, 0x78, 0x56, 0x34, 0x12); // serial number, first half
        meter.send(0x28, 0xF0, 0xDE, 0xBC, 0x9A); // second half
        meter.send(0x24, 0x83, 0x42, 1, 1);       // project code 4283
        meter.send(0x2C, 0xB8, 0x0D, 5, stripType); // strip code 3512, 5 s
        meter.send(0x21, 0, 0, 0x41, 0);          // strip inserted
        meter.send(0x44, 0xFA, 0x00, 0, 0);       // 25.0 degrees
        meter.send(0x42, 0x1A, 0, 0, 0);          // measuring
        meter.send(0x21, 0, 0, 0x42, 0);          // result available
    }

    @Test
    public void glucoseMeasurementReachesTheListener() throws Exception {
        measureOn(0x36);                          // HCT strip
        meter.send(0x26, 123, 0, 0, 0);           // 123 mg/dL
        // The fourth data byte, 0x36 << 2, marks this reading as HCT rather than glucose.
        meter.send(0x26, 45, 0, 0, 0x36 << 2);    // HCT 45 %
        meter.send(0x2E, 5, 0, 0, 0);             // error 5
        // Eight entries: everything from the serial number to the error.
        awaitFrames(8);

        // Hb 15 comes with HCT 45 though no frame carries it, and the firmware frame 0x29 gives no
        // event.
        assertEquals(Arrays.asList("serial 123456789abcdef0", "project 4283", "strip 3512 General false", "insert",
                "temperature 25.0", "measuring 0", "value 123.0 HCT 45 Hb 15 General", "error 5"), events);

        headset(0);
        // Unplugging adds its event after all the measurement ones.
        assertEquals("unplugged", events.get(events.size() - 1));
    }

    @Test
    public void aUricAcidValueIsReportedWhenItsHctComesSecond() throws Exception {
        measureOn(0x38);                          // UA strip
        // 0x08 << 2 marks a uric acid reading, and 65 is reported as 6.5.
        meter.send(0x26, 65, 0, 0, 0x08 << 2);    // 6.5 mg/dL
        meter.send(0x26, 45, 0, 0, 0x36 << 2);    // HCT 45 %
        // Seven entries: the six setup events and the final value.
        awaitFrames(7);

        // The HCT frame that follows is not attached: the value carries HCT 0 and Hb 0.
        assertEquals("value 6.5 HCT 0 Hb 0 General", events.get(events.size() - 1));
    }

    @Test
    public void anHctRetakenAfterAnOutOfRangeOneClosesTheMeasurement() throws Exception {
        measureOn(0x36);
        meter.send(0x26, 123, 0, 0, 0);
        // 90 is read as out of range, so no value is reported yet.
        meter.send(0x26, 90, 0, 0, 0x36 << 2);    // HCT out of range: waits for another
        meter.send(0x26, 45, 0, 0, 0x36 << 2);
        meter.send(0x42, 0, 0, 0, 0);             // the meter is done: the next strip is read
        meter.send(0x2C, 0xB8, 0x0D, 5, 0x36);
        // Eight entries: six setup events, the value and the second strip.
        awaitFrames(8);

        assertEquals(Arrays.asList("value 123.0 HCT 45 Hb 15 General", "strip 3512 General false"),
                events.subList(events.size() - 2, events.size()));
    }

    @Test
    public void chunksShorterThanTheScanAreTakenWhileSilenceIsSought() {
        // Decodes directly, without a connection; any frames would go straight into commands.
        final AudioProcess process = new AudioProcess(commands::add);
        // 100 zero samples and then an empty chunk are both accepted, and neither yields a frame.
        process.soundDecode(new short[100], 100);
        process.soundDecode(new short[0], 0);
        assertTrue(commands.isEmpty());
    }

    @Test
    public void destroyEndsReadingAndWriting() throws Exception {
        audio.startWrite();
        assertTrue(audio.powerOn(true));
        audio.startRead();
        audio.destroy();

        // Reading and writing run on inner thread classes, found here by name among all live
        // threads.
        final String prefix = AudioConnection.class.getName() + "$";
        boolean running = true;
        // Polls up to 300 times 10 ms apart, about 3 s, for both threads to end.
        for (int i = 0; i < 300 && running; i++) {
            Thread.sleep(10);
            running = Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.isAlive()
                    && (thread.getClass().getName().equals(prefix + "WriteThread") || thread.getClass().getName().equals(prefix + "ReadThread")));
        }
        assertFalse(running);
        // Set again, the listener brings a destroyed connection back.
        audio.setAudioConnectionListener(null);
    }

    @Test
    public void bloodPressureMeterGivesARecord() throws Exception {
        // Unlike powerOn(false) in measureOn, this call succeeds without startWrite or any wait on
        // the Looper.
        assertTrue(audio.powerOn(true));
        audio.startRead();

        meter.send(0x29, 0x83, 0x1F, 0, 0);
        meter.send(0x27, 0x78, 0x56, 0x34, 0x12);
        meter.send(0x28, 0xF0, 0xDE, 0xBC, 0x9A);
        meter.send(0x24, 0x26, 0x30, 1, 2);       // project code 3026, user 2
        meter.send(0x25, 0x65, 0x30, 45, 7);      // 2024-03-05 07:45
        meter.send(0x26, 128, 99, 84, 71);        // 128/84 mmHg, MAP 99, pulse 71
        // Three entries: the serial and project events and the one record.
        awaitFrames(3);

        // The firmware and date frames add no event here; the date ends up in the record.
        assertEquals(Arrays.asList("serial 123456789abcdef0", "project 3026"), events);
        assertEquals(1, bpRecords.size());
        final BloodPressureRecord record = (BloodPressureRecord) bpRecords.get(0);
        assertEquals(128, record.getSystolicValue());
        assertEquals(84, record.getDiastolicValue());
        assertEquals(99, record.getMapValue());
        assertEquals(71, record.getPulseValue());
        assertEquals(User.User2, record.getUser());
        // Calendar months count from zero, hence Calendar.MARCH for the third month.
        assertEquals(new GregorianCalendar(2024, Calendar.MARCH, 5, 7, 45).getTime(), record.getMeasureTime());

        // The caller is handed each block of samples, pulses included, and each decoded frame.
        assertTrue(blocks.stream().anyMatch(block -> block.length == 4096 && block[2500] == -12000));
        // One decoded frame per send: firmware, the two serial halves, project code, date and
        // result. Index 1 is the first serial half.
        assertEquals(6, commands.size());
        final List<Byte> serialFrame = new ArrayList<>();
        // StandInMeter.frame builds the bytes of one frame as ints. Each is narrowed to a byte to
        // match the List<Byte> that onReceiveCommand got.
        for (final int b : StandInMeter.frame(0x27, 0x78, 0x56, 0x34, 0x12)) {
            serialFrame.add((byte) b);
        }
        assertEquals(serialFrame, commands.get(1));
    }
}
