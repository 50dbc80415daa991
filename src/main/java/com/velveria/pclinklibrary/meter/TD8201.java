/*
 * Model class that adds nothing to GeneralBgmAndBpmMeter; it takes only connection and users and
 * leaves timing and retries to the parent's two-argument constructor.
 */
package com.velveria.pclinklibrary.meter;

import com.velveria.pclinklibrary.connection.AbstractConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;

/**
 * Behaves as GeneralBgmAndBpmMeter.
 */
public class TD8201 extends GeneralBgmAndBpmMeter {

    public TD8201(final AbstractConnection connection, final PCLinkLibraryEnum.MeterUsers meterUsers) {
        super(connection, meterUsers);
    }
}
