/*
 * Reads one body-composition measurement from a scale over a Bluetooth connection by scanning the
 * connection's shared mKNVData byte buffer on a background thread. ImportThread looks at the first
 * buffered byte: a 0x33 frame (user, gender, age, height) is parsed and consumed first, and a
 * later 0x55 frame (weight and body-composition values) is combined with it into a
 * WeightScaleRecord. The record is delivered through getStorageDataRecordInterface.onFinish and
 * kept for getRecord, so getStorageDataRecord itself only starts the thread and returns null.
 */
package com.velveria.pclinklibrary.meter;

import android.os.Looper;

import com.velveria.pclinklibrary.connection.AbstractConnection;
import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.interfaces.getStorageDataRecordInterface;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.WeightScaleRecord;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class GeneralKNVWeightScaleMeter extends AbstractMeter {

    /**
     * Created by the first getStorageDataRecord call and never cleared, so each instance starts at
     * most one import thread.
     */
    private ImportThread mImportThread;
    private boolean sImportThreadStarted;
    /**
     * Payload of the last 0x33 frame, unsigned 0-255: user id, gender flag, age, height in cm;
     * processCmd55 reads it, so a 0x33 frame must come first.
     */
    private List<Integer> mKNVData33;
    private List<Integer> mKNVData55;
    /**
     * Stays null until a full 0x55 frame is parsed; once set, the import loop stops.
     */
    private WeightScaleRecord mWSRecord;
    private getStorageDataRecordInterface mHandler;
    /**
     * Field initializers run after the superclass constructor returns; this is null when the
     * connection is not an AndroidBluetoothConnection, and processCmd33 then returns false.
     */
    private final AndroidBluetoothConnection mConnection = connection instanceof AndroidBluetoothConnection ? (AndroidBluetoothConnection) connection : null;

    public static final int MESSAGE_GET_KNV_RECORD = 1;
    public static final int MESSAGE_GET_KNV_RECORD_FAILED = 2;

    public GeneralKNVWeightScaleMeter(AbstractConnection connection, PCLinkLibraryEnum.MeterUsers numOfUsers) {
        super(connection, numOfUsers);
    }

    /**
     * mHandler is assigned before getStorageDataRecord starts the thread, so the thread's onFinish
     * calls see it; the two-argument constructor starts no thread.
     */
    public GeneralKNVWeightScaleMeter(AbstractConnection connection, PCLinkLibraryEnum.MeterUsers numOfUsers, int txOneByteDelayInMillis, int txCommandDelayInMillis, int rxTimeoutInMillis, int rxCommandRetries, getStorageDataRecordInterface handler) {
        super(connection, numOfUsers, txOneByteDelayInMillis, txCommandDelayInMillis, rxTimeoutInMillis, rxCommandRetries);
        mHandler = handler;
        getStorageDataRecord(0, PCLinkLibraryEnum.User.User1);
    }

    @Override
    public boolean clearMeasureRecords(PCLinkLibraryEnum.User user) {
        return false;
    }

    @Override
    public AbstractRecord getStorageDataRecord(int recordCount, PCLinkLibraryEnum.User user) {
        checkUserType(user);

        if(mImportThread==null && !sImportThreadStarted) {
            mImportThread = new ImportThread();
            mImportThread.start();
        }

        return null;
    }

    public WeightScaleRecord getRecord(){
        return this.mWSRecord;
    }

    /**
     * Needs the 0x33 header plus four payload bytes; with fewer it returns false and leaves the
     * buffer as is, so the loop retries once more bytes arrive.
     */
    private boolean processCmd33(){
        try {
            if (mConnection == null)
                return false;
            if (mConnection.mKNVData.size()<5)
                return false;
            mKNVData33 = new ArrayList();
            for (byte b : mConnection.mKNVData.subList(1, 5)) {
                // Masking makes signed bytes unsigned, e.g. byte -56 becomes 200.
                mKNVData33.add(b & 0xFF);
            }
            // Removes the header and payload so the next frame starts at index 0.
            mConnection.mKNVData.subList(0, 5).clear();
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }
    private boolean processCmd55(){

        // Needs the 0x55 header plus eleven payload bytes; the frame is not removed because the
        // thread stops once mWSRecord is set.
        if (mConnection.mKNVData.size()>=12) {
            mKNVData55 = new ArrayList();
            for (byte b : mConnection.mKNVData.subList(1, 12)) {
                mKNVData55.add(b & 0xFF);
            }
            List<List<Integer>> bytearrayList = new ArrayList();
            bytearrayList.add(mKNVData33);
            bytearrayList.add(mKNVData55);
            List<int[]> intRawRxCmdList = new ArrayList();

            for (List<Integer> list : bytearrayList) {
                int[] ints = new int[list.size()];
                for (int i = 0; i < list.size(); i++) {
                    ints[i] = list.get(i).intValue();
                }
                intRawRxCmdList.add(ints);
            }

            Date measureTime = Calendar.getInstance().getTime();
            int measureUserNumber=0;
            PCLinkLibraryEnum.GenderType genderType = mKNVData33.get(1) == 0 ? PCLinkLibraryEnum.GenderType.Female : PCLinkLibraryEnum.GenderType.Male;
            int heightCm =mKNVData33.get(3);
            // Big-endian tenths of a kilogram: bytes 0x02, 0xBC give 700, about 70.0 kg.
            double weightKg = (float) ((mKNVData55.get(0) << 8) | mKNVData55.get(1)) * 0.1f;
            int age = mKNVData33.get(2);
            double bmi = calculateBmi((float) weightKg, heightCm);
            // 0xFFFF marks a value the scale did not measure
            int bmrCal = (mKNVData55.get(4) == 0xFF) && (mKNVData55.get(5) == 0xFF) ? 0
                    : (mKNVData55.get(4) << 8) | (mKNVData55.get(5));
            double bfPercentage = ((mKNVData55.get(2) == 0xFF) && (mKNVData55.get(3) == 0xFF)) ? 0
                    : (float) ((mKNVData55.get(2) << 8) | (mKNVData55.get(3))) * 0.1f;

            int user_id = mKNVData33.get(0);
            double bodyWater = ((mKNVData55.get(6) == 0xFF) && (mKNVData55.get(7) == 0xFF)) ? 0
                    : (float) ((mKNVData55.get(6) << 8) | (mKNVData55.get(7))) * 0.1f;
            double muscleWeight = ((mKNVData55.get(8) == 0xFF) && (mKNVData55.get(9) == 0xFF)) ? 0
                    : (float) ((mKNVData55.get(8) << 8) | (mKNVData55.get(9))) * 0.1f;
            // Bone weight is one byte in tenths; 0xFF alone means not measured.
            double boneWeight = ((mKNVData55.get(10) == 0xFF)) ? 0
                    : (float) (mKNVData55.get(10)) * 0.1f;

            mWSRecord=new WeightScaleRecord(intRawRxCmdList,measureTime,measureUserNumber,genderType,heightCm,weightKg,age,bmi,bmrCal,bfPercentage,user_id,bodyWater,muscleWeight,boneWeight);
            return true;
        }
        else
            return false;
    }

    /**
     * Rounds to one decimal: 70.0 kg at 175 cm gives 70 / 3.0625 = 22.857, times 10 is 228.57,
     * rounded to 229, so 22.9. A height of 0 gives 0.
     */
    private double calculateBmi(float bodyWeight, int bodyHeight) {
        double bmi = 0;
        if (bodyHeight > 0) {
            bmi = bodyWeight / Math.pow(bodyHeight / 100.0, 2);
            bmi = bmi * 10;
            bmi = Math.round(bmi);
            bmi = bmi / 10;
        }

        return bmi;
    }


    private class ImportThread extends Thread {

        @Override
        public void run() {
            // Gives this thread a Looper; without it Looper.myLooper() at the end would be null.
            Looper.prepare();

            // Runs while a GATT connection exists or the connection is in V3 KNV mode, yielding
            // rather than sleeping between checks.
            while (AndroidBluetoothConnection.getBluetoothGatt() != null || (mConnection != null && mConnection.mV3KNV)) {
                if (mConnection.mKNVData.size() > 0) {
                    switch (mConnection.mKNVData.get(0)) {
                        case 0x33:
                            processCmd33();
                            break;
                        case 0x55:
                            processCmd55();
                            break;
                        case 0x00:
                        case 0x56:
                            if (mHandler != null) mHandler.onFinish(null);
                        default:
                            // A byte that starts no frame, an end marker included, is dropped.
                            mConnection.mKNVData.remove(0);
                            break;
                    }

                    if(mWSRecord!=null)
                        break;
                }
                Thread.yield();
            }

            // Sends the built record, or null when the loop ended without one.
            if (mHandler != null) mHandler.onFinish(mWSRecord);
            // Runs what the report queued on this thread's Looper, then the thread ends.
            Looper.myLooper().quitSafely();
            Looper.loop();
        }
    }

}
