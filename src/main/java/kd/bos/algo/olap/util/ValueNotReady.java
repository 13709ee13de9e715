package kd.bos.algo.olap.util;

import java.math.BigDecimal;

public class ValueNotReady {

    // singleton value indicating that value is not ready.
    public static final Object instance =
            new java.math.BigDecimal("0.0");


}
