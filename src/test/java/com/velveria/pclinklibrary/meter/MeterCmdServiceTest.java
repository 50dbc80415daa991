package com.velveria.pclinklibrary.meter;

import static com.velveria.pclinklibrary.standin.StandInMeter.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.BloodGlucoseType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.MeterUsers;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.User;
import com.velveria.pclinklibrary.exception.meter.CheckSumErrException;
import com.velveria.pclinklibrary.exception.meter.MeterCmdWrongException;
import com.velveria.pclinklibrary.meter.business.service.MeterCmdService;
import com.velveria.pclinklibrary.meter.record.BloodGlucoseRecord;
import com.velveria.pclinklibrary.meter.record.DeviceModelRecord;
import com.velveria.pclinklibrary.meter.record.SystemClockRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Frames built and replies checked and decoded by MeterCmdService.
 */
@RunWith(RobolectricTestRunner.class)
public class MeterCmdServiceTest {

    @Test
    public void requestFramesCarryCodeIndexUserAndChecksum() {
        assertArrayEquals(new int[] { 0x51, 0x24, 0, 0, 0, 0, 0xA3, 0x18 }, MeterCmdService.createTx24Cmd());
        // Index 300 is 0x012C, sent low byte first; user 2 in byte 5.
        assertArrayEquals(new int[] { 0x51, 0x25, 0x2C, 0x01, 0, 0x02, 0xA3, 0x48 }, MeterCmdService.createTx25Cmd(300, User.User2));
    }

    @Test
    public void clockFrameRoundTripsThroughTheReplyDecoder() {
        final Calendar date = new GregorianCalendar(2015, Calendar.DECEMBER, 25, 13, 45);
        final int[] tx33 = MeterCmdService.createTx33Cmd(date.getTime());
        assertEquals(0x99, tx33[2]);
        assertEquals(0x1F, tx33[3]);

        final SystemClockRecord clock = MeterCmdService.parseRx23Cmd(frame(0x23, tx33[2], tx33[3], tx33[4], tx33[5]));
        assertEquals(date.getTime(), clock.getSystemClockTime());

        // The clock read in three 0x22 replies: year, month and day, hour and minute.
        assertEquals(date.getTime(), MeterCmdService.parseRx22Cmd(frame(0x22, 0x02, 0, 0, 15),
                frame(0x22, 0x04, 0, 12, 25), frame(0x22, 0x06, 0, 13, 45)).getSystemClockTime());
    }

    @Test
    public void decodesModelAndGlucoseReplies() {
        final DeviceModelRecord model = MeterCmdService.parseRx24Cmd(frame(0x24, 0x83, 0x42, 0x01, 0x02));
        assertEquals("4283", model.getProjectCode());
        assertEquals("A", model.getRevisionNo());
        assertEquals(MeterUsers.TwoUsers, model.getUser());

        // 0x25: 2015-12-25 08:30, transmitted flag in byte 5; 0x26: 123 mg/dL, ambient 25, PC, code 5.
        final BloodGlucoseRecord record = MeterCmdService.parseRx25CmdAndRx26CmdToBloodGlucoseRec(User.User1,
                frame(0x25, 0x99, 0x1F, 30, 0x40 | 8), frame(0x26, 123, 0, 25, 0x85));
        assertEquals(new GregorianCalendar(2015, Calendar.DECEMBER, 25, 8, 30).getTime(), record.getMeasureTime());
        assertTrue(record.isTxed());
        assertEquals(123, record.getGlucoseValue());
        assertEquals(25, record.getAmbientValue());
        assertEquals(BloodGlucoseType.PC, record.getType());
        assertEquals(5, record.getCodeNo());
        assertEquals(User.User1, record.getUser());
    }

    @Test
    public void eitherRecordFollowsTheReplysOwnFlag() {
        final int[] rx26 = frame(0x26, 120, 93, 80, 70);
        assertTrue(MeterCmdService.parseRx25CmdAndRx26CmdToBloodGlucoseRecOrBloodPressureRec(User.CurrentUser,
                frame(0x25, 0x99, 0x1F, 30, 8), rx26) instanceof BloodGlucoseRecord);
        assertFalse(MeterCmdService.parseRx25CmdAndRx26CmdToBloodGlucoseRecOrBloodPressureRec(User.CurrentUser,
                frame(0x25, 0x99, 0x1F, 0x80 | 30, 8), rx26) instanceof BloodGlucoseRecord);
    }

    @Test
    public void rejectsBadChecksumAndWrongCommandCode() {
        final int[] badChecksum = frame(0x24, 0x83, 0x42, 0x01, 0x02);
        badChecksum[7] ^= 0x01;
        assertThrows(CheckSumErrException.class, () -> MeterCmdService.parseRx24Cmd(badChecksum));
        assertThrows(MeterCmdWrongException.class, () -> MeterCmdService.parseRx24Cmd(frame(0x23, 0x99, 0x1F, 0, 0)));
        // The pair must come in order: a 0x26 reply where the 0x25 one belongs is wrong.
        assertThrows(MeterCmdWrongException.class, () -> MeterCmdService.parseRx27CmdAndRx28Cmd(
                frame(0x28, 1, 2, 3, 4), frame(0x27, 1, 2, 3, 4)));
    }

    @Test
    public void rejectsIndexOutOfRangeAndSerialNumberTooLong() {
        MeterCmdService.createTx25Cmd(0xFFFF, User.CurrentUser);
        final RuntimeException index = assertThrows(RuntimeException.class,
                () -> MeterCmdService.createTx25Cmd(0x10000, User.CurrentUser));
        assertEquals("Data index must between 0 and 65535.", index.getMessage());
        assertThrows(RuntimeException.class, () -> MeterCmdService.createTx26Cmd(-1, User.CurrentUser));

        assertEquals(2, MeterCmdService.createTx37CmdAndTx38Cmd("ABCDEFGH").size());
        assertThrows(RuntimeException.class, () -> MeterCmdService.createTx37CmdAndTx38Cmd("ABCDEFGHI"));
        MeterCmdService.createTx87Cmd("0123456789ABCDEF");
        assertThrows(RuntimeException.class, () -> MeterCmdService.createTx87Cmd("0123456789ABCDEFG"));
    }
}
