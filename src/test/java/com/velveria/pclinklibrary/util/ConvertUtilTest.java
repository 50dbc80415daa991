/*
 * Checks ConvertUtil's mg/dL-to-mmol/L conversions, which floor to one decimal, so -1 mg/dL of
 * lactate gives -0.2 rather than -0.1.
 */
package com.velveria.pclinklibrary.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConvertUtilTest {

    @Test
    public void convertsMgdlToMmolFlooredToOneDecimal() {
        assertEquals(3.3, ConvertUtil.convertKetoneMgdlToMmol(100), 1e-9);
        assertEquals(9.9, ConvertUtil.convertLacMgdlToMmol(90), 1e-9);
        assertEquals(-0.2, ConvertUtil.convertLacMgdlToMmol(-1), 1e-9);
    }
}
