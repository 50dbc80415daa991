/*
 * Holds the decoded tele-medical profile as nine final strings, stored exactly as given and read
 * back through getters; nothing here parses, trims or checks them.
 */
package com.velveria.pclinklibrary.meter.record;

import java.util.List;

/**
 * The tele-medical gateway profile held by the meter.
 */
public class TeleMedicalProfileRecord extends AbstractRecord {

    private final String gatewayType;
    private final String gatewayId;
    private final String deviceType;
    private final String deviceId;
    /**
     * apn and the four address strings get no format check of any kind.
     */
    private final String apn;
    private final String dataPostAddress;
    private final String timePostAddress;
    private final String dataGetsAddress;
    private final String timeGetsAddress;

    /**
     * All nine arguments are Strings taken by position, in the order of the fields above, so
     * swapping two still compiles and quietly stores each under the wrong name.
     */
    public TeleMedicalProfileRecord(final List<int[]> rawRxCmdList, final String gatewayType, final String gatewayId, final String deviceType, final String deviceId, final String apn, final String dataPostAddress, final String timePostAddress, final String dataGetsAddress, final String timeGetsAddress) {
        super(rawRxCmdList);
        this.gatewayType = gatewayType;
        this.gatewayId = gatewayId;
        this.deviceType = deviceType;
        this.deviceId = deviceId;
        this.apn = apn;
        this.dataPostAddress = dataPostAddress;
        this.timePostAddress = timePostAddress;
        this.dataGetsAddress = dataGetsAddress;
        this.timeGetsAddress = timeGetsAddress;
    }

    public String getGatewayType() {
        return gatewayType;
    }

    public String getGatewayId() {
        return gatewayId;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getApn() {
        return apn;
    }

    public String getDataPostAddress() {
        return dataPostAddress;
    }

    public String getTimePostAddress() {
        return timePostAddress;
    }

    public String getDataGetsAddress() {
        return dataGetsAddress;
    }

    public String getTimeGetsAddress() {
        return timeGetsAddress;
    }
}
