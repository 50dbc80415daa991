/*
 * Groups the protocol's enums as nested types. Those that carry a number keep it in a final field
 * set by the constructor, so getValue() never changes. CmdType, MeasurementType and MeterModel
 * have only their names and ordinals.
 */
package com.velveria.pclinklibrary.constant;

/**
 * Enumerations of the meter protocol. Where a constant goes into a frame or a log, getValue() is
 * the number the meter uses.
 */
public class PCLinkLibraryEnum {

    /**
     * How many users a meter keeps records for, as byte 5 of the 0x24 reply gives it.
     */
    public enum MeterUsers {
        /**
         * No constant has value 3, so values()[n] does not match the meter's number from FourUsers
         * on (FourUsers has ordinal 3 but value 4); look a constant up by getValue().
         */
        SingleUserTypeZero(0), SingleUserTypeOne(1), TwoUsers(2), FourUsers(4);

        private final int value;

        MeterUsers(final int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The user a request is for. Ordinal and value agree, so User.values()[n] is user n.
     */
    public enum User {
        CurrentUser(0), User1(1), User2(2), User3(3), User4(4), AllUser(5);

        private final int value;

        User(final int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * What a 0x22 request asks for.
     */
    public enum CmdType {
        WakeUpMeter, ProjectCode, GetsSystemClockYear, GetsSystemClockMonthAndDay, GetsSystemClockHourAndMinute
    }

    public enum BloodGlucoseType {
        /**
         * Ordinal equals value here, from General at 0 to UNKNOWN at 7.
         */
        General(0), AC(1), PC(2), QC(3), KETONE(4), UA(5), CHOL(6), UNKNOWN(7);

        private final int value;

        BloodGlucoseType(final int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum GenderType {
        /**
         * Ordinal and value agree, from 0 to 2.
         */
        Female(0), Male(1), NotDefined(2);

        private final int value;

        GenderType(final int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Whether a 0x25/0x26 pair holds a blood glucose or a blood pressure reading.
     */
    public enum MeasurementType {
        BG, BP
    }

    /**
     * Where a thermometer took a temperature.
     */
    public enum ObjectType {
        /**
         * The values skip 2 and 3, so Body has ordinal 2 but value 4; convert with getValue(), not
         * ordinal().
         */
        Ear(0), ForeHead(1), Body(4);

        private final int value;

        ObjectType(final int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The models MeterManager knows, named "TD" and their project code.
     */
    public enum MeterModel {
        TD3252, TD3261, TD3250, TD3132, TD1261, TD4256, TD4272, TD4283, TD2551, TD8002, TD3258, TD8201
    }
}
