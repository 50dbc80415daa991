/*
 * Runs the library end to end under Robolectric. A StandInMeter is given a serial number and three
 * glucose readings and is wired to the streams of a shadow RFCOMM socket. An
 * AndroidBluetoothConnection then connects to the same device, MeterManager picks a meter class,
 * and the model, serial number, clock and every stored record of the current user are printed. The
 * meter is started before connect(), and no request goes out until the connection reports
 * STATE_CONNECTED, because send() throws NotConnectSerialPortException before then.
 */
package com.velveria.pclinklibrary.example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.User;
import com.velveria.pclinklibrary.meter.AbstractMeter;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.BloodGlucoseRecord;
import com.velveria.pclinklibrary.meter.record.DeviceModelRecord;
import com.velveria.pclinklibrary.meter.util.MeterManager;
import com.velveria.pclinklibrary.standin.StandInMeter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.UUID;

/**
 * Detects a Bluetooth glucose meter and prints its model and records. Robolectric stands in for
 * Android, and a stand-in meter answers on the far end of the RFCOMM socket.
 * Run it with: mvn -q -P example test
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothMeterExample {

    @Test
    public void run() throws Exception {
        // The meter: a TD4283 glucose meter holding three readings.
        final StandInMeter standIn = new StandInMeter("4283", 1, false);
        standIn.setSerialNumber("0102030405060708");
        standIn.addGlucose(1, new GregorianCalendar(2024, Calendar.MARCH, 5, 7, 45).getTime(), 98, 1, 12, 24);
        standIn.addGlucose(1, new GregorianCalendar(2024, Calendar.MARCH, 5, 9, 15).getTime(), 141, 2, 12, 25);
        standIn.addGlucose(1, new GregorianCalendar(2024, Calendar.MARCH, 6, 7, 30).getTime(), 104, 1, 12, 24);
        final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // The socket is built with the same UUID as AndroidBluetoothConnection's SPP_UUID, the one
        // ConnectThread uses for a classic device.
        final ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
        standIn.start(socket.getOutputStreamSink(), socket.getInputStreamFeeder());

        // The caller: connect, detect the meter, read it.
        final AndroidBluetoothConnection connection = new AndroidBluetoothConnection(RuntimeEnvironment.getApplication(),
                new Handler(Looper.getMainLooper()), device);
        // connect() only starts ConnectThread and returns, so the loop below polls every 10 ms
        // until that thread has stored the streams and set STATE_CONNECTED.
        connection.connect();
        while (connection.getState() != AndroidBluetoothConnection.STATE_CONNECTED) {
            Thread.sleep(10);
        }
        final AbstractMeter meter = MeterManager.detectConnectedMeter(connection);
        final DeviceModelRecord model = meter.getDeviceModel();
        System.out.println("Meter: " + meter.getClass().getSimpleName() + ", project code " + model.getProjectCode()
                + ", revision " + model.getRevisionNo() + ", " + model.getUser());
        System.out.println("Serial number: " + meter.getSerialNumberRecord().getSerialNumber());
        System.out.println("Clock: " + meter.getSystemClock().getSystemClockTime());
        for (final AbstractRecord record : meter.getAllStorageDataRecord(User.CurrentUser)) {
            // The cast holds only while every stored record is a glucose record; any other record
            // type would throw ClassCastException here.
            final BloodGlucoseRecord glucose = (BloodGlucoseRecord) record;
            System.out.println("Record: " + glucose.getMeasureTime() + "  " + glucose.getGlucoseValue() + " mg/dL  "
                    + glucose.getType() + "  code " + glucose.getCodeNo());
        }
        // Closes the socket and posts STATE_NONE to the main-looper handler.
        connection.disconnect();
    }
}
