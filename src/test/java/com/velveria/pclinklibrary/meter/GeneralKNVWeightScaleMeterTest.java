package com.velveria.pclinklibrary.meter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.GenderType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.MeterUsers;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.WeightScaleRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A low-energy scale, through Robolectric's GATT shadow, notifies a user frame and a measurement
 * frame; the meter hands one record to its handler.
 */
@RunWith(RobolectricTestRunner.class)
public class GeneralKNVWeightScaleMeterTest {

    @Test
    public void notifiedFramesBecomeOneWeightScaleRecord() throws Exception {
        final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        final AndroidBluetoothConnection connection = new AndroidBluetoothConnection(RuntimeEnvironment.getApplication(),
                new Handler(Looper.getMainLooper()), device);
        connection.connect();

        final BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        final ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        final BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(characteristic);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);

        assertSame(gatt, AndroidBluetoothConnection.getBluetoothGatt());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowGatt.getLatestWrittenBytes());

        final BlockingQueue<AbstractRecord> received = new ArrayBlockingQueue<>(2);
        final AtomicInteger ends = new AtomicInteger();
        new GeneralKNVWeightScaleMeter(connection, MeterUsers.SingleUserTypeOne, 0, 0, 1000, 1, record -> {
            if (record == null) ends.incrementAndGet(); else received.add(record);
        });

        // A stray byte is dropped; an end marker is dropped once it has reported no record.
        notify(gatt, characteristic, 0x12);
        notify(gatt, characteristic, 0x56);

        // User 3, male, 40 years, 175 cm; then 70.0 kg, fat 18.5 %, BMR 1650, water not measured,
        // muscle 32.0 kg, bone 3.0 kg.
        notify(gatt, characteristic, 0x33, 3, 1, 40, 175);
        notify(gatt, characteristic, 0x55, 0x02, 0xBC, 0x00, 0xB9, 0x06, 0x72, 0xFF, 0xFF, 0x01, 0x40, 0x1E);

        final WeightScaleRecord record = (WeightScaleRecord) received.poll(5, TimeUnit.SECONDS);
        assertEquals(3, record.getUserId());
        assertEquals(GenderType.Male, record.getGender());
        assertEquals(40, record.getAge());
        assertEquals(175, record.getHeight());
        assertEquals(70.0, record.getWeight(), 1e-4);
        assertEquals(18.5, record.getBf(), 1e-4);
        assertEquals(1650, record.getBmr());
        assertEquals(0.0, record.getBodyWater(), 0);
        assertEquals(32.0, record.getMuscleWeight(), 1e-4);
        assertEquals(3.0, record.getBoneWeight(), 1e-4);
        assertEquals(22.9, record.getBmi(), 1e-9);
        assertNull(received.poll(100, TimeUnit.MILLISECONDS));
        assertEquals(1, ends.get());

        connection.disconnect();
        assertNull(AndroidBluetoothConnection.getBluetoothGatt());
    }

    private static void notify(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int... frame) {
        final byte[] value = new byte[frame.length];
        for (int i = 0; i < frame.length; i++) {
            value[i] = (byte) frame[i];
        }
        characteristic.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
    }
}
