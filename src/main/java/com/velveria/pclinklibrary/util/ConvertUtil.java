package com.velveria.pclinklibrary.util;

public class ConvertUtil {

    /**
     * Converts mg/dL to mmol/L:
     * Divide by 30 for ketones
     *
     * For any BG/capillary test results that have different measurement units
     * @param mgdlValue       Value to be converted to mmol/L
     * @return mmol/L
     */
    public static double convertKetoneMgdlToMmol(final double mgdlValue) {

        final double KETONE_MOLECULAR_WEIGHT = 30.0;
        final int DOT_INDICATOR = 1;

        // convert
        double mmoL = mgdlValue / KETONE_MOLECULAR_WEIGHT;
        // truncate
        mmoL *= 10 * DOT_INDICATOR;
        // Floors to one decimal: 100 mg/dL / 30 = 3.333, times 10 = 33.33, floor 33, giving 3.3.
        mmoL = Math.floor(mmoL);
        mmoL /= 10 * DOT_INDICATOR;

        return mmoL;
    }

    /**
     * Converts mg/dL to mmol/L:
     * Divide by 9.008 for Lac
     *
     * For any BG/capillary test results that have different measurement units
     * @param mgdlValue       Value to be converted to mmol/L
     * @return mmol/L
     */
    public static double convertLacMgdlToMmol(final double mgdlValue) {

        final double LACTATE_MOLECULAR_WEIGHT = 9.008;
        final int DOT_INDICATOR = 1;

        // convert
        double mmoL = mgdlValue / LACTATE_MOLECULAR_WEIGHT;
        // truncate
        mmoL *= 10 * DOT_INDICATOR;
        // 90 mg/dL / 9.008 = 9.991, giving 9.9. Negative input rounds down: -1 gives -0.2.
        mmoL = Math.floor(mmoL);
        mmoL /= 10 * DOT_INDICATOR;

        return mmoL;
    }

}
